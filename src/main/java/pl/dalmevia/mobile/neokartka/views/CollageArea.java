/*
 * A FrameLayout that renders an editable collage: it sizes itself to the aspect ratio of the
 * Format, paints every collage item shape into a front bitmap, and draws an animated dashed
 * selection outline into a separate edit bitmap. Text and sticker transform views live in
 * containers handed in through assignViews. Touches are sorted on ACTION_DOWN (sticker first, then
 * text, then collage item), and a tap without movement on ACTION_UP opens the touched element for
 * editing. editCollageItem, editSticker and editTextField first end all three kinds of edit, which
 * writes transform view parameters back into the Collage model. Undo snapshots are taken when an
 * edit starts and are restored by undoLastChange.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.ExifInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.List;

import pl.dalmevia.mobile.neokartka.cardmodels.Collage;
import pl.dalmevia.mobile.neokartka.cardmodels.CollageItem;
import pl.dalmevia.mobile.neokartka.cardmodels.CollageStickerItem;
import pl.dalmevia.mobile.neokartka.cardmodels.CollageTextItem;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.dalmevia.mobile.neokartka.rest.entities.Sticker;
import pl.dalmevia.mobile.neokartka.utils.BitmapHelper;
import pl.dalmevia.mobile.neokartka.utils.Utils;
import pl.renririo.neokartka.R;

/**
 * At most one element is edited at a time, tracked by the three edited*Position fields. The
 * expected call order is assignViews, then setFormat and setCollage; the drawing surface is built
 * only once both a collage and a measured size exist.
 */
public class CollageArea extends FrameLayout {

    public static final int MODE_NOTHING_TOUCH = -1;
    public static final int MODE_ITEM_TOUCH = 126;
    public static final int MODE_TEXT_TOUCH = 125;
    public static final int MODE_STICKER_TOUCH = 124;
    public static final int NONE_SELECTED = -1;
    /**
     * Static, so every instance shares it. It holds the classification made on the latest
     * ACTION_DOWN and is reset to MODE_NOTHING_TOUCH after an ACTION_UP is handled.
     */
    public static int MODE_TOUCH = MODE_NOTHING_TOUCH;
    /**
     * Milliseconds between frames of the dashed outline. Each frame shifts the dash phase by
     * DASHED_PATH_PHASE_CHANGE, so the dashes move about 20 × 3 = 60 px per second.
     */
    private static final int ANIMATION_DELAY = 50;
    private static final float DASHED_PATH_PHASE_CHANGE = 3f;
    /**
     * An ACTION_MOVE counts as movement only when it comes more than this many milliseconds after
     * ACTION_DOWN, so small jitter early in a tap does not cancel the tap.
     */
    private static final long TAP_DELAY = 100l;
    /**
     * Listener for the nested interface. It is null-checked before every call, unlike
     * collageEventsListener below.
     */
    public CollageEventsListener eventsListener;
    /**
     * Composed collage surface at content size. While a collage item with an image is being
     * edited, its shape is cleared to transparent here so that only collageItemTransformView shows
     * it.
     */
    private Bitmap frontBitmap;
    private ImageView mFrontImageView;
    private ImageButton mClearFieldBtn;
    /**
     * Overlay bitmap that holds only the selection outline; it is wiped with mTransparentPaint
     * whenever an edit ends.
     */
    private Bitmap editBitmap;
    private ImageView mEditImageView;
    private Paint mTransparentPaint;
    private Paint mEmptyItemPaint;
    private Collage mCollage;
    /**
     * Content size without padding. onMeasure shrinks one side to fit the format's aspect ratio,
     * and both bitmaps are created at this size.
     */
    private int widthWithoutPadding;
    private int heightWithoutPadding;
    /**
     * Each edited*Position is an index into the matching Collage list, or NONE_SELECTED when that
     * kind of element is not being edited.
     */
    private int editedCollageItemPosition = NONE_SELECTED;
    private int editedTextItemPosition = NONE_SELECTED;
    private int editedStickerPosition = NONE_SELECTED;
    /**
     * Must be set before editCollageItem, editTextField or clearTextItemChanges run, because those
     * call it without a null check.
     */
    private pl.dalmevia.mobile.neokartka.listener.CollageEventsListener collageEventsListener;
    /**
     * The touched* positions are recorded on ACTION_DOWN and compared with a fresh hit test on
     * ACTION_UP, so a tap counts only when the finger lifts over the same element it went down on.
     */
    private int mTouchedPosition = NONE_SELECTED;
    private int mTouchedTextPosition = NONE_SELECTED;
    private int mTouchedStickerPosition = NONE_SELECTED;
    /**
     * View pixels per format pixel, computed in onMeasure; every path, size and position derived
     * from the model is multiplied by it.
     */
    private float proportion;
    private Format format;
    private long actionDownTime;
    private boolean isMoved = false;
    private TextContainerLayout mCollageTextView;
    private StickerContainerLayout stickerContainer;
    private Handler handler = new Handler();
    private Runnable editRunnable;
    /**
     * Dash pattern for the selection outline: 25 px drawn, 10 px gap.
     */
    private final float[] editPathDividers = {25f, 10f};
    private float dashedPathPhase = 0f;
    private CollageItemTransformView collageItemTransformView;
    /**
     * Unfiltered copy of the image being edited. Contrast and brightness changes always repaint
     * from it, so successive slider values replace each other rather than stacking.
     */
    private Bitmap imageManipulationTempBitmap;

    private boolean created = false;
    /**
     * Copies taken when an edit starts; a null text or sticker snapshot makes undoLastChange
     * delete that element instead of restoring it.
     */
    private CollageItem undoCollageItem;
    private CollageStickerItem undoSticker;
    private CollageTextItem undoTextItem;

    public CollageArea(Context context) {
        super(context);
    }

    public CollageArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollageArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run before the first layout or setCollage, because createArea and the touch handling
     * use these containers and buttons. It creates the transform view for collage items inside
     * llayout and hands the delete and transformation buttons to the text and sticker containers.
     */
    public void assignViews(ImageView mFrontImageView,
                            ImageView mEditImageView,
                            ImageButton mClearFieldBtn,
                            CollageItemView llayout,
                            TextContainerLayout textContainerLayout,
                            ImageButton textDeleteBtn,
                            StickerContainerLayout stickerContaier,
                            View stickerDeleteBtn,
                            View textTransformationsBtn,
                            View stickerTransformationsBtn
    ) {
        collageItemTransformView = new CollageItemTransformView(getContext());
        llayout.addView(collageItemTransformView);

        this.mFrontImageView = mFrontImageView;
        this.mEditImageView = mEditImageView;
        this.mClearFieldBtn = mClearFieldBtn;
        this.mCollageTextView = textContainerLayout;
        mCollageTextView.setDeleteBtn(textDeleteBtn);
        mCollageTextView.setTransformationsBtn(textTransformationsBtn);
        this.stickerContainer = stickerContaier;
        stickerContaier.setDeleteBtn(stickerDeleteBtn);
        stickerContaier.setTransformationsBtn(stickerTransformationsBtn);
    }

    /**
     * Fits the format into the available space. Example: content 1000×800 and format 2000×3000.
     * The format ratio is 1.5, which exceeds 0.8, so height limits: proportion = 800/3000 ≈ 0.267
     * and width = (int)(2000 × 0.267) = 533. The view is then forced to exactly 533×800 plus
     * padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        widthWithoutPadding = widthSize - getPaddingLeft() - getPaddingRight();
        heightWithoutPadding = heightSize - getPaddingTop() - getPaddingBottom();

        // Without a format the view measures normally and proportion keeps its previous value (0
        // before the first format).
        if (format == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float aspectRatio = (float) heightWithoutPadding / (float) widthWithoutPadding;

        if ((float) format.getPixelHeight() / (float) format.getPixelWidth() > aspectRatio) {
            proportion = (float) heightWithoutPadding / (float) format.getPixelHeight();
            widthWithoutPadding = (int) (format.getPixelWidth() * proportion);
        } else {
            proportion = (float) widthWithoutPadding / (float) format.getPixelWidth();
            heightWithoutPadding = (int) (format.getPixelHeight() * proportion);
        }

        widthSize = widthWithoutPadding + getPaddingRight() + getPaddingLeft();
        heightSize = heightWithoutPadding + getPaddingBottom() + getPaddingTop();

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero-sized content area would make Bitmap.createBitmap fail, so the area is built only
        // after real dimensions are known; createArea itself also returns when no collage is set.
        if (widthWithoutPadding > 0 && heightWithoutPadding > 0) {
            createArea();
        }
    }

    /**
     * Rebuilds everything from the model: fresh front and edit bitmaps, item paths at the current
     * proportion, and new text and sticker views. It runs again on every size change.
     */
    private void createArea() {
        if (mCollage == null) {
            return;
        }

        // The containers receive this view's position within its parent as margins, so their
        // coordinates line up with the collage surface.
        mCollageTextView.setCollageHorizontalMargin(getX());
        mCollageTextView.setCollageVerticalMargin(getY());
        stickerContainer.setMargins(getX(), getY());

        List<CollageItem> list = mCollage.getCollageItemList();

        // Both bitmaps use ARGB_8888 so that the transparent paint can punch fully clear holes in
        // them.
        frontBitmap = Bitmap.createBitmap(widthWithoutPadding, heightWithoutPadding, Bitmap.Config.ARGB_8888);
        editBitmap = Bitmap.createBitmap(widthWithoutPadding, heightWithoutPadding, Bitmap.Config.ARGB_8888);

        mTransparentPaint = BitmapHelper.createTransparentPaint();
        mEmptyItemPaint = BitmapHelper.createEmptyFieldPaint(getContext());

        Canvas canvas = new Canvas(frontBitmap);
        canvas.drawColor(mCollage.getBackgroundColor());
        collageItemTransformView.setBackgroundColor(mCollage.getBackgroundColor());

        for (int i = 0; i < list.size(); i++) {
            CollageItem collageItem = list.get(i);

            // Paths are recomputed in view pixels for the current proportion; hit testing,
            // outlines and clearing all depend on these paths.
            collageItem.setPath(BitmapHelper.createCollageItemPath(format, collageItem, proportion));
            // Three cases follow. With no image and the empty-field color, the field gets the
            // placeholder; with no image and another color, the shape is filled with that color;
            // with an image, the image snippet is drawn.
            if (collageItem.getBitmapFileName() == null) {
                if (getContext().getResources().getColor(R.color.collage_empty_field) == collageItem.getBackgroundColor()) {
                    loadEmptyField(canvas, collageItem);
                } else {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(collageItem.getBackgroundColor());
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(collageItem.getPath(), paint);
                }
            } else {
                BitmapHelper.loadBitmapSnippet(canvas, widthWithoutPadding, heightWithoutPadding, getContext(),
                        collageItem, mTransparentPaint, proportion, mCollage.getBackgroundColor());
            }
        }

        mFrontImageView.setImageBitmap(frontBitmap);
        mEditImageView.setImageBitmap(editBitmap);

        List<CollageTextItem> collageTextItemList = mCollage.getCollageTextItemList();
        // Old text views are dropped and one new view is built per model item, so view indices
        // match model list indices.
        mCollageTextView.removeAllTransformViews();
        // text list
        for (CollageTextItem item : collageTextItemList) {
            TextTransformView textView = new TextTransformView(getContext(), proportion, item);
            mCollageTextView.addTransformView(textView);
        }
        // An edited text keeps its state and is made active again on its new view.
        if (editedTextItemPosition != NONE_SELECTED && mCollageTextView.getActiveTransformView() != null) {
            // The still-active view is read before it is deactivated, using that view's own
            // proportion, so edits made at the old size carry over to the new view.
            CollageTextItem item = collageTextItemList.get(editedTextItemPosition);
            item.getParamsFromTransformView(mCollageTextView.getActiveTransformView(), mCollageTextView.getActiveTransformView().getProportion());
            mCollageTextView.deactivateTransformTextView();
            mCollageTextView.activateTransformTextView(editedTextItemPosition, item, proportion);
        }

        stickerContainer.removeAllTransformViews();
        // stickers list
        for (CollageStickerItem item : mCollage.getCollageStickerItemList()) {
            StickerTransformView stickerView = new StickerTransformView(getContext(), proportion, item);
            stickerContainer.addStickerView(stickerView);
            // Picasso loads the sticker image asynchronously, so a sticker may appear blank for a
            // moment after the area is rebuilt.
            Picasso.with(getContext())
                    .load(item.originalURL)
                    .into(stickerView);
        }

        // Layout of both containers is requested on a later message, 10 ms after this pass, rather
        // than during the current size change.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mCollageTextView.requestLayout();
                stickerContainer.requestLayout();
            }
        }, 10);
        // The created flag is set and onCollageCreated is fired only after all bitmaps and child
        // views exist.
        created = true;
        if (eventsListener != null) {
            eventsListener.onCollageCreated();
        }
    }

    /**
     * Handles only ACTION_UP, using the same logic as the ACTION_UP branch of
     * onInterceptTouchEvent. Every other action returns true, so the view keeps receiving the rest
     * of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // sticker
        if (!isMoved && MODE_TOUCH == MODE_STICKER_TOUCH) {
            // Tapping the sticker that is already being edited does not reopen it; the event goes
            // to the default handling instead.
            if (mTouchedStickerPosition == editedStickerPosition) {
                return super.onInterceptTouchEvent(event);
            }
            int position = getTouchedStickerPosition((int) event.getX(), (int) event.getY());
            // Example: down on sticker 2 and up on sticker 0 gives different indices, so nothing
            // is opened.
            if (mTouchedStickerPosition == position) {
                editSticker(mTouchedStickerPosition, true);
            }
        }
        // text
        if (!isMoved && MODE_TOUCH == MODE_TEXT_TOUCH) {
            if (mTouchedTextPosition == editedTextItemPosition) {
                return super.onInterceptTouchEvent(event);
            }
            int position = getTouchedTextItemPosition((int) event.getX(), (int) event.getY());
            if (mTouchedTextPosition == position) {
                editTextField(mTouchedTextPosition);
            }
        }
        // collage item
        if (!isMoved && MODE_TOUCH == MODE_ITEM_TOUCH) {
            // Re-tapping the item already being edited defers to the default handling only when it
            // shows an image; for an empty field the event is consumed.
            if (mTouchedPosition == editedCollageItemPosition) {
                if (collageItemTransformView.getBitmap() != null) {
                    return super.onInterceptTouchEvent(event);
                } else {
                    return true;
                }
            }
            int position = getTouchedCollageItemPosition((int) event.getX(), (int) event.getY());
            if (mTouchedPosition == position) {
                editCollageItem(mTouchedPosition);
            }
        }

        // Collage item and text touch state is reset after every handled ACTION_UP.
        mTouchedPosition = NONE_SELECTED;
        mTouchedTextPosition = NONE_SELECTED;
        MODE_TOUCH = MODE_NOTHING_TOUCH;
        return true;
    }

    /**
     * ACTION_DOWN only classifies the touch and then falls through to the default, so children
     * still receive the down event. ACTION_UP may open an element and then returns true to take
     * the event. Other actions mark movement and decide whether the active transform view should
     * keep receiving events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                actionDownTime = System.currentTimeMillis();
                isMoved = false;
                // Both text and sticker hit tests always run, but a sticker wins when both are
                // hit. The collage item test runs only when neither is hit.
                mTouchedTextPosition = getTouchedTextItemPosition((int) event.getX(), (int) event.getY());
                mTouchedStickerPosition = getTouchedStickerPosition((int) event.getX(), (int) event.getY());
                if (mTouchedStickerPosition != NONE_SELECTED) {
                    MODE_TOUCH = MODE_STICKER_TOUCH;
                } else if (mTouchedTextPosition != NONE_SELECTED) {
                    MODE_TOUCH = MODE_TEXT_TOUCH;
                } else {
                    mTouchedPosition = getTouchedCollageItemPosition((int) event.getX(), (int) event.getY());
                    if (mTouchedPosition != NONE_SELECTED) {
                        MODE_TOUCH = MODE_ITEM_TOUCH;
                    } else {
                        MODE_TOUCH = MODE_NOTHING_TOUCH;
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:
                // sticker
                if (!isMoved && MODE_TOUCH == MODE_STICKER_TOUCH) {
                    if (mTouchedStickerPosition == editedStickerPosition) {
                        return super.onInterceptTouchEvent(event);
                    }
                    int position = getTouchedStickerPosition((int) event.getX(), (int) event.getY());
                    if (mTouchedStickerPosition == position) {
                        editSticker(mTouchedStickerPosition, true);
                    }
                }
                // text
                if (!isMoved && MODE_TOUCH == MODE_TEXT_TOUCH) {
                    if (mTouchedTextPosition == editedTextItemPosition) {
                        return super.onInterceptTouchEvent(event);
                    }
                    int position = getTouchedTextItemPosition((int) event.getX(), (int) event.getY());
                    if (mTouchedTextPosition == position) {
                        editTextField(mTouchedTextPosition);
                    }
                }
                // collage item
                if (!isMoved && MODE_TOUCH == MODE_ITEM_TOUCH) {
                    if (mTouchedPosition == editedCollageItemPosition) {
                        if (collageItemTransformView.getBitmap() != null) {
                            return super.onInterceptTouchEvent(event);
                        } else {
                            return true;
                        }
                    }
                    int position = getTouchedCollageItemPosition((int) event.getX(), (int) event.getY());
                    if (mTouchedPosition == position) {
                        editCollageItem(mTouchedPosition);
                    }
                }

                mTouchedPosition = NONE_SELECTED;
                mTouchedTextPosition = NONE_SELECTED;
                MODE_TOUCH = MODE_NOTHING_TOUCH;
                return true;

            default:
                // Example: down at t = 0 and a move at t = 80 ms keeps the tap; a move at t = 150
                // ms sets isMoved, so the following ACTION_UP opens nothing.
                if ((event.getAction() == MotionEvent.ACTION_MOVE) && (System.currentTimeMillis() - actionDownTime > TAP_DELAY)) {
                    isMoved = true;
                }

                // While an element is being edited, events pass on to children only when its
                // transform view still exists; otherwise this view consumes them. Stickers are
                // checked first, then text, then collage items.
                if (editedStickerPosition != NONE_SELECTED) {
                    if (stickerContainer.hasActiveTransformView()) {
                        return super.onInterceptTouchEvent(event);
                    } else {
                        return true;
                    }
                } else if (editedTextItemPosition != NONE_SELECTED) {
                    if (mCollageTextView.getActiveTransformView() != null) {
                        return super.onInterceptTouchEvent(event);
                    } else {
                        return true;
                    }
                } else if (editedCollageItemPosition != NONE_SELECTED) {
                    if (collageItemTransformView.getBitmap() != null) {
                        return super.onInterceptTouchEvent(event);
                    } else {
                        return true;
                    }
                }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The item's path is turned into a Region clipped to its bounds, truncated to whole pixels.
     * The first item containing the point wins, so where shapes overlap the lower index is
     * returned. The path is copied so the stored path is not changed.
     */
    private int getTouchedCollageItemPosition(int x, int y) {
        List<CollageItem> collagePathList = mCollage.getCollageItemList();
        for (int i = 0; i < collagePathList.size(); i++) {
            RectF rectF = new RectF();
            Path path = new Path(collagePathList.get(i).getPath());
            path.computeBounds(rectF, true);
            Region region = new Region();
            region.setPath(path,
                    new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
            if (region.contains(x, y)) {
                return i;
            }
        }
        return NONE_SELECTED;
    }

    /**
     * Each sticker view's drawing rectangle is mapped through the view's own transform matrix, so
     * rotated and scaled stickers are hit-tested by their real outline.
     */
    private int getTouchedStickerPosition(int x, int y) {
        for (int i = 0; i < stickerContainer.getStickersList().size(); i++) {
            Rect rectangle = new Rect();
            Path path = new Path();
            stickerContainer.getStickersList().get(i).getDrawingRect(rectangle);
            RectF rectF = new RectF();
            path.addRect(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom, Path.Direction.CW);
            path.transform(stickerContainer.getStickersList().get(i).getMatrix());
            path.computeBounds(rectF, true);
            Region region = new Region();
            region.setPath(path,
                    new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
            if (region.contains(x, y)) {
                return i;
            }
        }
        return NONE_SELECTED;
    }

    /**
     * The text view's rectangle is moved to its translation and rotated about its own center; view
     * scale is not applied here. Example: a 200×50 view translated to (100, 300) rotates around
     * (200, 325).
     */
    private int getTouchedTextItemPosition(int x, int y) {
        for (int i = 0; i < mCollageTextView.getTextTransformViewsList().size(); i++) {
            Rect rectangle = new Rect();
            Path path = new Path();
            mCollageTextView.getTextTransformViewsList().get(i).getDrawingRect(rectangle);
            RectF rectF = new RectF();
            rectangle.offsetTo((int) mCollageTextView.getTextTransformViewsList().get(i).getTranslationX(), (int) mCollageTextView.getTextTransformViewsList().get(i).getTranslationY());
            path.addRect(rectangle.left, rectangle.top, rectangle.right, rectangle.bottom, Path.Direction.CW);
            Matrix matrix = new Matrix();
            matrix.postRotate(mCollageTextView.getTextTransformViewsList().get(i).getRotation(), rectangle.width() / 2 +
                    rectangle.left, rectangle.height() / 2 + rectangle.top);
            path.transform(matrix);
            path.computeBounds(rectF, true);
            Region region = new Region();
            region.setPath(path,
                    new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
            if (region.contains(x, y)) {
                return i;
            }
        }
        return NONE_SELECTED;
    }

    /**
     * Fills the field with the empty-field paint and centers the add-image icon on it. A
     * rectangular path uses its own bounds. Other shapes get the icon only when they have exactly
     * four points; any other shape gets no icon. The icon resource is decoded again on every call.
     */
    private void loadEmptyField(Canvas canvas, CollageItem collageItem) {
        canvas.drawPath(collageItem.getPath(), mEmptyItemPaint);
        RectF rectf = new RectF();
        collageItem.getPath().computeBounds(rectf, true);
        if (collageItem.getPath().isRect(rectf)) {
            Bitmap tmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_add_image);
            canvas.drawBitmap(tmp, (rectf.left + rectf.right) / 2f - tmp.getWidth() / 2,
                    (rectf.top + rectf.bottom) / 2f - tmp.getHeight() / 2, null);
        } else if (collageItem.getPointList().size() == 4) {
            Rect rect = BitmapHelper.findLeastRectangle(format, collageItem.getPointList());
            Bitmap tmp = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_add_image);
            // This rectangle is in format units, so its center is scaled by proportion. Example:
            // left 0 and right 1000 at proportion 0.25 gives a center x of 125.
            canvas.drawBitmap(tmp, (rect.left + rect.right) * proportion / 2f - tmp.getWidth() / 2,
                    (rect.top + rect.bottom) * proportion / 2f - tmp.getHeight() / 2, null);
        }
    }

    /**
     * Selects the whole background: any collage item edit is ended first, then an animated dashed
     * frame is drawn around the full content area. Text and sticker edits are left as they are.
     */
    public void editBackgroundColor() {
        stopAnimateEdit();
        editEndCollageItem();
        dashedPathPhase = 0f;
        Canvas canvas = new Canvas(editBitmap);
        canvas.drawPaint(mTransparentPaint);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.collage_red_selection));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setPathEffect(new DashPathEffect(editPathDividers, dashedPathPhase));
        Path path = new Path();
        // The frame is inset by 3 px so that the 4 px stroke is not clipped at the bitmap edges.
        float padding = 3;
        path.moveTo(padding, padding);
        path.lineTo(padding, heightWithoutPadding - padding);
        path.lineTo(widthWithoutPadding - padding, heightWithoutPadding - padding);
        path.lineTo(widthWithoutPadding - padding, padding);
        path.lineTo(padding, padding);
        path.close();
        canvas.drawPath(path, paint);

        mEditImageView.invalidate();

        startAnimateEdit(canvas, path, paint);
    }

    /**
     * Stops the outline animation and wipes the overlay, leaving the front bitmap untouched.
     */
    public void editBackGroundColorEnd() {
        stopAnimateEdit();
        Canvas canvas = new Canvas(editBitmap);
        canvas.drawPaint(mTransparentPaint);
        mEditImageView.invalidate();
    }

    /**
     * The parameter shadows the field of the same name. For an item with an image, the transform
     * view's position and angle are copied into the model and the snippet is redrawn into the
     * front bitmap, filling the hole that was cleared while the item was edited.
     */
    private void saveChangesInCollageItem(int editedCollageItemPosition) {
        if (editedCollageItemPosition != NONE_SELECTED) {
            CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
            if (collageItem.getBitmapFileName() != null) {
                Canvas canvas = new Canvas(frontBitmap);
                collageItem.getParamsFromTransformView(collageItemTransformView, proportion);
                BitmapHelper.loadBitmapSnippet(canvas, widthWithoutPadding, heightWithoutPadding, getContext(), collageItem, mTransparentPaint, proportion, mCollage.getBackgroundColor());
            }
        }
        mFrontImageView.invalidate();
    }

    /**
     * Equivalent to editCollageItem with isDoublePreview set to false.
     */
    public void editCollageItem(int editedCollageItemPosition) {
        editCollageItem(editedCollageItemPosition, false);
    }

    /**
     * Ends every open edit (which saves it), snapshots the item for undo and starts the animated
     * outline. An item with an image is loaded into collageItemTransformView and its shape is
     * cleared from the front bitmap. For an empty item, isDoublePreview set to true skips clearing
     * the transform view and the onEmptyCollageItemClicked callback.
     */
    public void editCollageItem(int editedCollageItemPosition, boolean isDoublePreview) {

        editEndTextField();
        editEndCollageItem();
        editEndSticker();

        this.editedCollageItemPosition = editedCollageItemPosition;
        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        undoCollageItem = new CollageItem(collageItem);

        // The phase restarts at 0 so every new selection starts its animation from the same dash
        // position.
        dashedPathPhase = 0f;
        Bitmap snippetBitmap;

        Canvas canvas = new Canvas(editBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.collage_red_selection));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setPathEffect(new DashPathEffect(editPathDividers, dashedPathPhase));
        canvas.drawPath(collageItem.getPath(), paint);
        mEditImageView.invalidate();

        startAnimateEdit(canvas, collageItem.getPath(), paint);

        if (collageItem.getBitmapFileName() != null) {
            // The image is decoded again from its file at content scale; the transform view shows
            // this bitmap, not pixels taken from the front bitmap.
            snippetBitmap = BitmapHelper.decodeScaledBitmapFromFile(Utils.getImagePath(getContext(), collageItem.getBitmapFileName()), widthWithoutPadding,
                    heightWithoutPadding, proportion);
            // create bitmap
            createTemporaryBitmap(snippetBitmap);
            // apply stored contrast and brightness
            ColorMatrixColorFilter filter = BitmapHelper.setContrastAndBrightness(collageItem.getContrast(), collageItem.getBrightness());
            // The bitmap is drawn onto itself through the filter after the unfiltered copy was
            // taken, so the stored adjustments show on screen while imageManipulationTempBitmap
            // keeps the original pixels.
            Canvas paintCanvas = new Canvas(snippetBitmap);
            Paint paintBitmap = new Paint();
            paintBitmap.setColorFilter(filter);
            paintCanvas.drawBitmap(snippetBitmap, 0, 0, paintBitmap);
            // set transform data
            collageItemTransformView.setBitmap(snippetBitmap);
            collageItemTransformView.setCollageItem(collageItem, proportion);
            collageEventsListener.onEditCollageItemClicked(collageItem);
            // clearing bitmap
            Canvas canvasStatic = new Canvas(frontBitmap);
            canvasStatic.drawPath(collageItem.getPath(), mTransparentPaint);
            showClearBitmapButton(collageItem);
        } else {
            if (!isDoublePreview) {
                collageItemTransformView.setBitmap(null);
                collageEventsListener.onEmptyCollageItemClicked(collageItem);
            }
        }
        collageItemTransformView.invalidate();
        mFrontImageView.invalidate();

        if (eventsListener != null) {
            eventsListener.onItemActivated(MODE_ITEM_TOUCH, editedCollageItemPosition);
        }

    }

    /**
     * Saving runs before the position is reset, because saveChangesInCollageItem needs the index.
     * editBitmap is null before createArea and after destroyViewContent, hence the check.
     */
    private void editEndCollageItem() {
        saveChangesInCollageItem(editedCollageItemPosition);
        stopAnimateEdit();
        if (editBitmap != null) {
            Canvas canvas = new Canvas(editBitmap);
            canvas.drawPaint(mTransparentPaint);
            mClearFieldBtn.setVisibility(GONE);
        }

        // Deactivation is reported only when an item was actually being edited.
        if (eventsListener != null && editedCollageItemPosition != NONE_SELECTED) {
            eventsListener.onItemDeactivated(MODE_ITEM_TOUCH);
        }
        editedCollageItemPosition = NONE_SELECTED;
    }

    /**
     * Requires an edited item. Choosing a color drops the item's image and resets contrast to 1
     * and brightness to 0, the neutral values used elsewhere, then fills the shape in the front
     * bitmap.
     */
    public void setCollageItemBackgroundColor(int color) {
        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        collageItem.setBackgroundColor(color);
        collageItem.setBitmapFileName(null);
        collageItem.setContrast(1f);
        collageItem.setBrightness(0f);

        Canvas canvas = new Canvas(frontBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(collageItem.getPath(), paint);
    }

    public int getCollageItemBackgroundColor() {
        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        return collageItem.getBackgroundColor();
    }

    /**
     * Repaints the whole front bitmap with the new color and redraws every item with the same
     * three cases as createArea, using the paths already stored.
     */
    public void setCollageBackgroundColor(int color) {
        mCollage.setBackgroundColor(color);
        Canvas canvas = new Canvas(frontBitmap);
        canvas.drawColor(color);
        collageItemTransformView.setBackgroundColor(color);
        List<CollageItem> list = mCollage.getCollageItemList();

        for (int i = 0; i < list.size(); i++) {
            CollageItem collageItem = list.get(i);
            if (collageItem.getBitmapFileName() == null) {
                if (getContext().getResources().getColor(R.color.collage_empty_field) == collageItem.getBackgroundColor()) {
                    loadEmptyField(canvas, collageItem);
                } else {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(collageItem.getBackgroundColor());
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(collageItem.getPath(), paint);
                }
            } else {
                BitmapHelper.loadBitmapSnippet(canvas, widthWithoutPadding, heightWithoutPadding, getContext(),
                        collageItem, mTransparentPaint, proportion, mCollage.getBackgroundColor());
            }
        }
    }

    public int getCollageBackgroundColor() {
        return mCollage.getBackgroundColor();
    }

    /**
     * Returns false when nothing is being edited, when fileName is null (the field is reset to
     * empty first) or when decoding fails. On success the item keeps the empty-field color
     * underneath, so removing the image later restores the placeholder.
     */
    public boolean setCollageItemBitmapFileName(String fileName) {

        if (editedCollageItemPosition == NONE_SELECTED) {
            return false;
        }

        if (fileName == null) {
            removeCollageItemBitmap();
            return false;
        }

        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);

        collageItem.setBackgroundColor(getResources().getColor(R.color.collage_empty_field));

        collageItem.setBitmapFileName(fileName);

        Bitmap tmp;

        Matrix matrix = new Matrix();
        // The fit point is in format units; scaling by proportion gives the item's start position
        // in view pixels.
        float x = BitmapHelper.searchXPointToFit(format, collageItem.getPointList());
        float y = BitmapHelper.searchYPointToFit(format, collageItem.getPointList());
        matrix.postTranslate(x * proportion, y * proportion);
        collageItem.setPosX(x * proportion);
        collageItem.setPosY(y * proportion);
        collageItem.setAngle(0f);
        if (frontBitmap != null) {
            Canvas canvas = new Canvas(frontBitmap);


            try {
                tmp = BitmapHelper.decodeScaledBitmapFromFile(Utils.getImagePath(getContext(), fileName), widthWithoutPadding, heightWithoutPadding, proportion);
            } catch (Exception ex) {
                ex.printStackTrace();
                removeCollageItemBitmap();
                editedTextItemPosition = -1;
                return false;
            }

            try {
                ExifInterface exifInterface = new ExifInterface(Utils.getImagePath(getContext(), fileName));
                // When the tag is missing the default 0 matches no rotation case, so the angle
                // stays at the 0 set above.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                provideRotationIfNeeded(orientation, collageItem);
            } catch (IOException e) {
                Log.d("rotationError", e.getLocalizedMessage());
            }

            collageItemTransformView.setBitmap(tmp);
            collageItemTransformView.setCollageItem(collageItem, proportion);
            createTemporaryBitmap(tmp);
            // The item's shape is cleared in the front bitmap so that the transform view shows the
            // new image through it.
            canvas.drawPath(collageItem.getPath(), mTransparentPaint);

            collageItemTransformView.invalidate();
            mFrontImageView.invalidate();

            showClearBitmapButton(collageItem);
        } else {
            editedTextItemPosition = -1;
        }
        return true;
    }

    /**
     * Only the three plain rotations are mapped, to 90, 180 and 270 degrees; every other EXIF
     * value, mirrored ones included, leaves the angle unchanged.
     */
    private void provideRotationIfNeeded(int exifOrientation, CollageItem collageItem) {
        if (collageItem == null) {
            return;
        }
        switch (exifOrientation) {

            case ExifInterface.ORIENTATION_ROTATE_90: {
                collageItem.setAngle(90f);
                break;
            }

            case ExifInterface.ORIENTATION_ROTATE_180: {
                collageItem.setAngle(180f);
                break;
            }

            case ExifInterface.ORIENTATION_ROTATE_270: {
                collageItem.setAngle(270f);
                break;
            }
        }
    }

    /**
     * Requires an edited item. It turns the field back into an empty placeholder with neutral
     * contrast and brightness and hides the clear button.
     */
    public void removeCollageItemBitmap() {

        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        collageItem.setBackgroundColor(getResources().getColor(R.color.collage_empty_field));
        collageItem.getBitmapFileName();
        collageItem.setBitmapFileName(null);
        collageItem.setContrast(1f);
        collageItem.setBrightness(0f);
        Canvas canvas = new Canvas(frontBitmap);
        loadEmptyField(canvas, collageItem);
        mClearFieldBtn.setVisibility(GONE);
        collageItemTransformView.setBitmap(null);

        collageItemTransformView.invalidate();
        mFrontImageView.invalidate();
    }

    /**
     * Places the clear button centered on the item's point with the smallest x; because the
     * comparison is strict, the first such point wins ties, and its y is used. Example: point at
     * (10, 40), a 48 px icon and getX() of 20 give translationX = 10 − 24 + 20 = 6.
     */
    private void showClearBitmapButton(CollageItem collageItem) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minXY;
        for (int i = 0; i < collageItem.getPointList().size(); i++) {
            if (minX > collageItem.getPointList().get(i).getXinProportion(format, proportion)) {
                minX = collageItem.getPointList().get(i).getXinProportion(format, proportion);
                minXY = collageItem.getPointList().get(i).getYinProportion(format, proportion);
                minY = minXY;
            }
        }
        mClearFieldBtn.setVisibility(VISIBLE);
        mClearFieldBtn.invalidate();

        float clearButtonX = minX - (mClearFieldBtn.getDrawable().getIntrinsicWidth() / 2f) + getX();
        float clearButtonY = minY - (mClearFieldBtn.getDrawable().getIntrinsicHeight() / 2f) + getY();
        mClearFieldBtn.setTranslationX(clearButtonX);
        mClearFieldBtn.setTranslationY(clearButtonY);
        mClearFieldBtn.invalidate();
    }

    /**
     * Keeps the unfiltered pixels that contrast and brightness changes repaint from.
     */
    public void createTemporaryBitmap(Bitmap bitmap) {
        imageManipulationTempBitmap = Bitmap.createBitmap(bitmap);
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    public void removeTemporaryBitmap() {
        if (imageManipulationTempBitmap != null) {
            imageManipulationTempBitmap.recycle();
            imageManipulationTempBitmap = null;
        }
    }

    /**
     * Requires an edited item with an image and a prepared temporary bitmap. The unfiltered copy
     * is redrawn through the new filter onto the displayed bitmap, so setting 1.2 and then 1.5
     * gives contrast 1.5, not both applied in turn.
     */
    public void setCollageItemContrast(float value) {
        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        collageItem.setContrast(value);
        ColorMatrixColorFilter filter = BitmapHelper.setContrastAndBrightness(value, collageItem.getBrightness());

        Bitmap bmp = collageItemTransformView.getBitmap();

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        canvas.drawBitmap(imageManipulationTempBitmap, 0, 0, paint);
    }

    public float getCollageItemContrast() {
        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        return collageItem.getContrast();
    }

    /**
     * Same repaint as setCollageItemContrast, combining the new brightness with the stored
     * contrast.
     */
    public void setCollageItemBrightness(float value) {
        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        collageItem.setBrightness(value);
        ColorMatrixColorFilter filter = BitmapHelper.setContrastAndBrightness(collageItem.getContrast(), value);

        Bitmap bmp = collageItemTransformView.getBitmap();

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        canvas.drawBitmap(imageManipulationTempBitmap, 0, 0, paint);
    }

    public float getCollageItemBrightness() {
        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        return collageItem.getBrightness();
    }

    /**
     * Restores contrast 1 and brightness 0 in the model, then repaints from the unfiltered copy.
     * It stops early when nothing is edited or the item has no bitmap.
     */
    public void undoContrastAndBrightnessChanges() {
        if (editedCollageItemPosition == NONE_SELECTED) {
            return;
        }
        CollageItem collageItem = mCollage.getCollageItemList().get(editedCollageItemPosition);
        if (collageItem == null) {
            return;
        }
        collageItem.setBrightness(0f);
        collageItem.setContrast(1f);
        ColorMatrixColorFilter filter = BitmapHelper.setContrastAndBrightness(collageItem.getContrast(), collageItem.getBrightness());

        Bitmap bmp = collageItemTransformView.getBitmap();
        if (bmp == null) {
            return;
        }

        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        canvas.drawBitmap(imageManipulationTempBitmap, 0, 0, paint);
    }

    // stickers
    public void addSticker(Sticker sticker) {
        StickerTransformView stickerView = new StickerTransformView(getContext(), proportion);
        Picasso.with(getContext())
                .load(sticker.getOriginalURL())
                .into(stickerView);
        int index = stickerContainer.addStickerView(stickerView);
        mCollage.addCollageStickerItem(new CollageStickerItem(sticker.getOriginalURL()));
        undoSticker = null;
        editSticker(index, false);
    }

    /**
     * Ends all open edits before activating the sticker. Despite its name, showKeyboard here only
     * decides whether an undo snapshot is taken; a tap passes true and addSticker passes false.
     */
    public void editSticker(int position, boolean showKeyboard) {

        editEndTextField();
        editEndCollageItem();
        editEndSticker();

        editedStickerPosition = position;

        stickerContainer.activateTransformView(position);

        if (showKeyboard) {
            undoSticker = new CollageStickerItem(mCollage.getCollageStickerItemList().get(editedStickerPosition));
        }

        if (eventsListener != null) {
            eventsListener.onItemActivated(MODE_STICKER_TOUCH, position);
        }
    }

    /**
     * When the container still has an active view, its parameters are saved to the model.
     * Otherwise the view was removed, so the model entry at the same index is removed too, keeping
     * both lists aligned.
     */
    public void editEndSticker() {
        if (editedStickerPosition == NONE_SELECTED) {
            return;
        }

        if (stickerContainer.hasActiveTransformView()) {
            CollageStickerItem collageStickerItem = mCollage.getCollageStickerItemList().get(editedStickerPosition);
            collageStickerItem.getParamsFromTransformView(stickerContainer.getActiveTransformView(), proportion);
        } else {
            mCollage.getCollageStickerItemList().remove(editedStickerPosition);
        }
        stickerContainer.deactivateTransformView();
        if (eventsListener != null) {
            eventsListener.onItemDeactivated(MODE_STICKER_TOUCH);
        }
        editedStickerPosition = NONE_SELECTED;
    }

    /**
     * The view is removed first so that editEndSticker finds no active view and drops the model
     * entry.
     */
    public void removeActiveSticker() {
        stickerContainer.removeActiveStickerView();
        editEndSticker();
    }

    // text field
    public void addTextField() {
        undoTextItem = null;
        List<CollageTextItem> collageTextItemList = mCollage.getCollageTextItemList();
        editedTextItemPosition = collageTextItemList.size();
        CollageTextItem textItem = new CollageTextItem();
        collageTextItemList.add(textItem);

        TextTransformView transformView = new TextTransformView(getContext(), proportion, textItem);
        mCollageTextView.addTransformView(transformView);

        mCollageTextView.activateTransformTextView(editedTextItemPosition, textItem, proportion);


        if (eventsListener != null) {
            eventsListener.onItemActivated(MODE_TEXT_TOUCH, editedTextItemPosition);
        }
    }

    /**
     * Ends all open edits, snapshots the item for undo and activates its view.
     */
    public void editTextField(int position) {
        editEndTextField();
        editEndCollageItem();
        editEndSticker();
        editedTextItemPosition = position;

        CollageTextItem item = mCollage.getCollageTextItemList().get(editedTextItemPosition);

        undoTextItem = new CollageTextItem(item);

        mCollageTextView.activateTransformTextView(editedTextItemPosition, item, proportion);
        collageEventsListener.onEditCollageTextItemClicked(mCollage.getCollageTextItemList().get(editedTextItemPosition));

        if (eventsListener != null) {
            eventsListener.onItemActivated(MODE_TEXT_TOUCH, editedTextItemPosition);
        }
    }

    /**
     * Same save-or-remove rule as editEndSticker. The active view's own proportion is used, which
     * matters when the area was rebuilt at a different size.
     */
    public void editEndTextField() {
        if (editedTextItemPosition == NONE_SELECTED) {
            return;
        }
        if (mCollageTextView.getActiveTransformView() != null) {
            CollageTextItem collageTextItem = mCollage.getCollageTextItemList().get(editedTextItemPosition);
            collageTextItem.getParamsFromTransformView(mCollageTextView.getActiveTransformView(), mCollageTextView.getActiveTransformView().getProportion());
        } else {
            mCollage.getCollageTextItemList().remove(editedTextItemPosition);
        }
        mCollageTextView.deactivateTransformTextView();
        if (eventsListener != null) {
            eventsListener.onItemDeactivated(MODE_TEXT_TOUCH);
        }
        editedTextItemPosition = NONE_SELECTED;
    }

    /**
     * Order matters: removing the view first makes editEndTextField delete the model item.
     */
    public void removeEditedTextField() {
        mCollageTextView.removeActiveTransformView();
        editEndTextField();
    }

    /**
     * Size is given in format units and converted to view pixels. Example: 40 at proportion 0.25
     * gives 10. The button positions are then updated to follow the resized text.
     */
    public void setTextItemSize(int size) {
        float realSize = size * proportion;
        mCollageTextView.getActiveTransformView().setTextSize(realSize);
        mCollageTextView.updateButtonsPosition();
    }

    /**
     * Reads the model item, which editEndTextField refreshes from the view; it requires an edited
     * text.
     */
    public float getTextItemSize() {
        return mCollage.getCollageTextItemList().get(editedTextItemPosition).getTextSize();
    }

    public void setTextItemColor(int color) {
        mCollageTextView.getActiveTransformView().setTextColor(color);
    }

    public int getTextItemColor() {
        return mCollage.getCollageTextItemList().get(editedTextItemPosition).getTextColor();
    }

    public void setTextItemText(String text) {
        mCollageTextView.getActiveTransformView().setText(text);
        mCollageTextView.updateButtonsPosition();
    }

    public String getTextItemText() {
        return mCollage.getCollageTextItemList().get(editedTextItemPosition).getText();
    }

    /**
     * Resets the active text view at the current proportion and then notifies
     * collageEventsListener.
     */
    public void clearTextItemChanges() {
        mCollageTextView.getActiveTransformView().reset(proportion);
        collageEventsListener.onTextFieldParamsRestored();
    }

    public int getTextFieldsCount() {
        return mCollageTextView.getTextTransformViewsList().size();
    }

    /**
     * A field counts as empty only when it has no image and still has the empty-field color;
     * fields filled with another color count as filled.
     */
    public boolean isAnyEmptyField() {
        for (int i = 0; i < mCollage.getCollageItemList().size(); i++) {
            if ((mCollage.getCollageItemList().get(i)).getBitmapFileName() == null &&
                    (mCollage.getCollageItemList().get(i)).getBackgroundColor() == getResources().getColor(R.color.collage_empty_field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Captures the view's drawing cache, child views included, crops away the padding and scales
     * it to a quarter. Example: 533×800 content gives a thumbnail of about 133×200.
     */
    public Bitmap getFrontBitmapThumb() {

        setDrawingCacheEnabled(true);

        Matrix matrix = new Matrix();
        matrix.postScale(.25f, .25f);

        Bitmap bitmap = Bitmap.createBitmap(getDrawingCache(), getPaddingLeft(), getPaddingTop(),
                getDrawingCache().getWidth() - getPaddingRight() - getPaddingLeft(),
                getDrawingCache().getHeight() - getPaddingBottom() - getPaddingTop(), matrix, true);

        setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Saves and closes every open edit and releases the unfiltered image copy.
     */
    public void endAllEditions() {
        editEndTextField();
        editEndCollageItem();
        editEndSticker();
        removeTemporaryBitmap();
        mEditImageView.invalidate();
    }

    /**
     * The runnable reposts itself every ANIMATION_DELAY ms until stopAnimateEdit removes it. It
     * posts the editRunnable field rather than itself, so clearing the field in stopAnimateEdit
     * ends the loop.
     */
    private void startAnimateEdit(final Canvas canvas, final Path path, final Paint paint) {
        editRunnable = new Runnable() {
            @Override
            public void run() {
                animateEdit(canvas, path, paint);
                handler.postDelayed(editRunnable, ANIMATION_DELAY);
            }
        };
        handler.postDelayed(editRunnable, ANIMATION_DELAY);
    }

    /**
     * Each frame wipes the overlay and redraws the path with a shifted dash phase, which makes the
     * dashes appear to move along the outline.
     */
    private void animateEdit(Canvas canvas, Path path, Paint paint) {
        dashedPathPhase += DASHED_PATH_PHASE_CHANGE;
        paint.setPathEffect(new DashPathEffect(editPathDividers, dashedPathPhase));
        canvas.drawPaint(mTransparentPaint);
        canvas.drawPath(path, paint);
        mEditImageView.invalidate();
    }

    private void stopAnimateEdit() {
        if (editRunnable != null) {
            handler.removeCallbacks(editRunnable);
            editRunnable = null;
        }
    }

    /**
     * The animation stops before editBitmap is recycled because the runnable draws into it. Both
     * image views are detached from their bitmaps before recycling.
     */
    public void destroyViewContent() {
        stopAnimateEdit();

        mCollageTextView.removeAllTransformViews();

        removeTemporaryBitmap();

        mFrontImageView.setImageBitmap(null);
        if (frontBitmap != null) {
            frontBitmap.recycle();
            frontBitmap = null;
        }

        mEditImageView.setImageBitmap(null);
        if (editBitmap != null) {
            editBitmap.recycle();
            editBitmap = null;
        }

        if (collageItemTransformView != null) {
            collageItemTransformView.setBitmap(null);
        }
    }

    public Collage getCollage() {
        return mCollage;
    }

    /**
     * Builds at once when the view already has a width; otherwise onSizeChanged builds it after
     * layout.
     */
    public void setCollage(Collage collage) {
        mCollage = collage;

        if (getWidth() > 0) {
            createArea();
        }
    }

    public int getEditedCollageItemPosition() {
        return editedCollageItemPosition;
    }

    /**
     * Sets the raw index only; no edit is ended, no outline is drawn and no view is activated.
     */
    public void setEditedCollageItemPosition(int editedCollageItemPosition) {
        this.editedCollageItemPosition = editedCollageItemPosition;
    }

    public int getEditedTextItemPosition() {
        return editedTextItemPosition;
    }

    public void setEditedTextItemPosition(int editedTextItemPosition) {
        this.editedTextItemPosition = editedTextItemPosition;
    }

    public void setCollageEventsListener(pl.dalmevia.mobile.neokartka.listener.CollageEventsListener collageEventsListener) {
        this.collageEventsListener = collageEventsListener;
    }

    public void setEventsListener(CollageEventsListener l) {
        this.eventsListener = l;
    }

    /**
     * Restores the snapshot of each open edit. Copies are inserted so the snapshot stays intact
     * for a later undo. An image item is reloaded from its file unfiltered. A null text or sticker
     * snapshot, as left by addTextField or addSticker, deletes that element.
     */
    public void undoLastChange() {
        if (editedCollageItemPosition != NONE_SELECTED) {
            CollageItem collageItem = new CollageItem(undoCollageItem);
            mCollage.getCollageItemList().set(editedCollageItemPosition, collageItem);
            Canvas canvas = new Canvas(frontBitmap);

            if (collageItem.getBitmapFileName() == null) {
                if (getContext().getResources().getColor(R.color.collage_empty_field) == collageItem.getBackgroundColor()) {
                    loadEmptyField(canvas, collageItem);
                } else {
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(collageItem.getBackgroundColor());
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(collageItem.getPath(), paint);
                }
                collageItemTransformView.setBitmap(null);
            } else {
                Bitmap bmp = BitmapHelper.decodeScaledBitmapFromFile(Utils.getImagePath(getContext(), collageItem.getBitmapFileName()), widthWithoutPadding, heightWithoutPadding, proportion);
                collageItemTransformView.setBitmap(bmp);
                collageItemTransformView.setCollageItem(collageItem, proportion);
            }
        }

        if (editedTextItemPosition != NONE_SELECTED) {
            if (undoTextItem != null) {
                CollageTextItem item = new CollageTextItem(undoTextItem);
                mCollageTextView.getActiveTransformView().setCollageTextItem(item);
                mCollageTextView.getActiveTransformView().invalidate();
                mCollageTextView.setCollageTextItem(item, proportion);
                mCollage.getCollageTextItemList().set(editedTextItemPosition, item);
            } else {
                removeEditedTextField();
            }
        }

        if (editedStickerPosition != NONE_SELECTED) {
            if (undoSticker != null) {
                CollageStickerItem stickerItem = new CollageStickerItem(undoSticker);
                stickerContainer.getActiveTransformView().setCollageStickerItem(stickerItem);
                mCollage.getCollageStickerItemList().set(editedStickerPosition, stickerItem);
            } else {
                removeActiveSticker();
            }
        }
    }

    /**
     * Requesting layout makes onMeasure recompute the size and proportion for the new format.
     */
    public void setFormat(Format format) {
        this.format = format;
        requestLayout();
    }

    public boolean isCreated() {
        return created;
    }

    /**
     * Receives lifecycle callbacks; the mode argument is one of the MODE_*_TOUCH constants and the
     * position is an index into the matching Collage list.
     */
    public interface CollageEventsListener {

        void onCollageCreated();

        void onItemActivated(int mode, int position);

        void onItemDeactivated(int mode);
    }

}
