/*
 * An ImageView that shows a bitmap inside a fixed-proportion frame centred in the view, lets the
 * user pan and pinch-zoom the bitmap through one shared Matrix, and lets them drag up to two text
 * overlays that stay inside the frame. onMeasure calls init to derive the frame size and side gaps
 * from aspectW/aspectH, then initImagePosition to compute the image size at the fitted scale. The
 * touch listener and ScaleListener change the matrix and saveScale, and fixTrans then pulls the
 * translation back so the image keeps covering the frame. onDraw paints the texts and then greys
 * out everything outside the frame. The public getters and setters convert view pixels to and from
 * frame units in which the frame width equals aspectW, so they only give sensible results after
 * init has run with a non-zero size.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import pl.dalmevia.mobile.neokartka.data.PointF;
import pl.dalmevia.mobile.neokartka.entities.MovedText;
import pl.dalmevia.mobile.neokartka.listener.OnTextClickListener;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

public class ImageEditorWSIWIGView extends ImageView
{

    private static final String TAG = ImageEditorWSIWIGView.class.getSimpleName();
    /**
     * Last size for which init ran; onMeasure compares against it and skips re-initialising when
     * the size is unchanged.
     */
    int oldMeasuredHeight, oldMeasuredWidth;
    /**
     * Measured in aspect units; init converts it to pixels for textMargin, e.g. frameW 1338 with
     * aspectW 2676 gives 106 * 0.5 = 53 px.
     */
    public static final int IMAGE_EMPTY_BORDER = 106;

    /**
     * Frame proportions, and also the unit of the public coordinates: a full frame width
     * corresponds to aspectW units on both axes.
     */
    private int aspectW = 2676;
    private int aspectH = 1947;

    /**
     * Size in pixels of the bitmap at the fitted scale (saveScale 1), set by initImagePosition;
     * fixTrans multiplies it by the current scale to get the on-screen content size.
     */
    protected float origWidth, origHeight;
    private int viewWidth, viewHeight;
    
    // border margin for finger manipulated text 
    private float textMargin = 5;
    /**
     * Each slot index is the "counter" taken by the public text methods and passed to onTextClick.
     */
    private Paint textPaint = new Paint();
    private MovedText[] movedTexts = new MovedText[2];

    // modes
    public static final int NONE = 0;
    /**
     * TEXT shares DRAG's value, so a text drag and an image pan are both handled as DRAG.
     */
    public static final int DRAG = 1;
    public static final int TEXT = DRAG;
    public static final int ZOOM = 2;
    /**
     * ACTION_DOWN sets DRAG and onScaleBegin sets ZOOM; ACTION_MOVE only moves something while the
     * mode is DRAG.
     */
    int mode = NONE;

    // Scale
    private ScaleGestureDetector mScaleDetector;
    private Matrix matrix;

    // Remember some things for zooming
    private PointF last = new PointF();
    private PointF start = new PointF();
    /**
     * gapX/gapY are the pixel offsets of the frame from the view's left and top edges;
     * frameW/frameH are the frame size in pixels.
     */
    private float gapX, gapY;
    private float frameW, frameH;
    private float minScale = 1f;
    private float maxScale = 3f;
    /**
     * Zoom relative to the fitted scale; onScale keeps it between minScale and maxScale, and reset
     * sets it back to 1.
     */
    private float saveScale = 1f;
    /**
     * Scratch buffer reused by every method that reads or writes the matrix values.
     */
    private float[] m; 

    /**
     * Counts move events while the image is being panned and wraps to 0 after 3000; text drags do
     * not increment it.
     */
    private int movedDistance = 0;
    private static final int CLICK = 3;
    private OnSizeChangeListener sizeChangeListener;
    private Bitmap mainBitmap = null;
    private boolean isInit;

    /**
     * Used in the public scale mapping: getScale returns saveScale / maxScale * factor and the
     * setters invert it.
     */
    private float factor = 2.0f;
    /**
     * Frame rectangle in view pixels; init rebuilds path from it and onDraw draws its outline.
     */
    public RectF mDrawRect = new RectF(0, 0, 10, 10);
    private final Paint mFocusPaint = new Paint();
    private final Paint mNoFocusPaint = new Paint();
    private final Paint mOutlinePaint = new Paint();
    private Path path = new Path();
    private Rect viewDrawingRect = new Rect();
    private OnTextClickListener mClickTextListener;
    Paint paint = new Paint();

    public ImageEditorWSIWIGView(Context context)
    {
        super(context);
        sharedConstructing(context);
        initLayerType();
    }

    public ImageEditorWSIWIGView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        sharedConstructing(context);
        initLayerType();
    }

    /**
     * Switches the view to matrix scaling so the image position comes only from matrix, then
     * installs the touch handling.
     */
    private void sharedConstructing(Context context)
    {
        super.setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        m = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener()
        {
            // Text hit by the current gesture's ACTION_DOWN, or null when the gesture started on
            // the image; it persists across the events of one gesture.
            private MovedText tempMovedText;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // The scale detector sees every event first, so a second finger can switch the
                // mode to ZOOM before the switch below runs.
                mScaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        last = new PointF(curr.x, curr.y);
                        start = new PointF(curr.x, curr.y);
                        // Hit test: each text's bounds are relative to its drawing origin, so they
                        // are offset by textX/textY; the first slot that contains the point wins
                        // and the loop stops with tempMovedText still set.
                        for (int i = 0; i < movedTexts.length; i++)
                        {
                            tempMovedText = movedTexts[i];
                            if (tempMovedText == null)
                            {
                                continue;
                            }
                            float left = tempMovedText.bounds.left + tempMovedText.textX;
                            float top = tempMovedText.bounds.top + tempMovedText.textY;
                            float right = tempMovedText.bounds.right + tempMovedText.textX;
                            float bottom = tempMovedText.bounds.bottom + tempMovedText.textY;

                            if (curr.x >= left && curr.y >= top && curr.x < right && curr.y < bottom)
                            {
                                break;
                            }
                            else
                            {
                                tempMovedText = null;
                            }
                        }
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG)
                        {
                            {
                                // Deltas are taken from the previous event, not from start, so
                                // each move adds only the step since the last one.
                                float deltaX = curr.x - last.x;
                                float deltaY = curr.y - last.y;
                                if (tempMovedText != null)
                                {
                                    // Moves the text, then clamps it so its bounds stay inside the
                                    // frame minus textMargin.
                                    tempMovedText.textX += deltaX;
                                    tempMovedText.textY += deltaY;
                                    fixTextTrans(tempMovedText);
                                }
                                else
                                {
                                    // Pans the image, then fixTrans pulls the translation back if
                                    // the image would leave part of the frame uncovered.
                                    matrix.postTranslate(deltaX, deltaY);
                                    fixTrans(saveScale);
                                    if (movedDistance > 3000)
                                    {
                                        movedDistance = 0;
                                    }
                                    else
                                    {
                                        movedDistance++;
                                    }
                                    postInvalidate();
                                }
                            }
                            // last is only advanced in DRAG mode; after a zoom the mode stays out
                            // of DRAG until the next ACTION_DOWN, so a remaining finger does
                            // nothing.
                            last.set(curr.x, curr.y);
                        }
                        postInvalidate();

                        break;
                    // Lifting one of several fingers ends the gesture: the selected text is
                    // dropped and panning stops.
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        tempMovedText = null;
                        movedDistance = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        fixTrans(saveScale);
                        // A tap means the finger ended less than CLICK (3) px from where it went
                        // down on each axis.
                        int xDiff = (int) Math.abs(curr.x - start.x);
                        int yDiff = (int) Math.abs(curr.y - start.y);
                        if (tempMovedText != null)
                        {
                            if (xDiff < CLICK && yDiff < CLICK)
                            {
                                // movedDistance is only incremented while panning the image, so
                                // for a gesture that started on a text it is normally 0 here.
                                if (movedDistance < 2 * CLICK)
                                {
                                    if (mClickTextListener != null)
                                    {
                                        for (int i = 0; i < movedTexts.length; i++)
                                        {
                                            // Reports the slot index of the tapped text by
                                            // identity, not by content.
                                            if (movedTexts[i] == tempMovedText)
                                            {
                                                mClickTextListener.onTextClick(i);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // With no listener, the last small movement since the
                                        // previous move event is applied to the text and clamped.
                                        tempMovedText.textX += curr.x - last.x;
                                        tempMovedText.textY += curr.y - last.y;
                                        fixTextTrans(tempMovedText);
                                    }
                                }
                            }
                            else
                            {
                                tempMovedText = null;
                                movedDistance = 0;
                                tempMovedText = null;
                                invalidate();
                            }
                        }
                        else
                        {
                            movedDistance = 0;
                            tempMovedText = null;
                            invalidate();
                        }
                        break;
                }
                // Applied after every event, so changes made by the scale detector and by this
                // handler both take effect.
                setImageMatrix(matrix);
                return true;
            }

        });
    }

    /**
     * super draws the bitmap through the matrix; the texts are then drawn in view pixels, so they
     * do not zoom or pan with the image.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        for (int i = 0; i < movedTexts.length; i++)
        {
            MovedText text = movedTexts[i];
            if (text != null)
            {
                canvas.drawText(text.getText(), text.textX, text.textY, text.paint);
            }
        }
        getDrawingRect(viewDrawingRect);
        mOutlinePaint.setColor(Color.WHITE);
        canvas.save();
        // A DIFFERENCE clip excludes the frame, so the translucent grey only covers the area
        // outside it; restore removes the clip before later drawing.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        canvas.drawRect(viewDrawingRect, hasFocus() ? mFocusPaint : mNoFocusPaint);
        canvas.drawPath(path, mOutlinePaint);
        canvas.restore();
    }

    /**
     * Returns false for a zero size and leaves the previous frame values in place; otherwise
     * rebuilds the paints, the frame size, the gaps and path.
     */
    private boolean init(int w, int h)
    {
        if (w == 0 || h == 0)
        {
            return false;
        }
        viewDrawingRect = new Rect();
        path = new Path();

        mFocusPaint.setARGB(125, 50, 50, 50);
        mNoFocusPaint.setARGB(125, 50, 50, 50);
        mOutlinePaint.setStrokeWidth(2);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setAntiAlias(true);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(10);
        paint.setColor(Color.RED);

        paint.setTypeface(Typeface.DEFAULT);

        // Picks the limiting side, e.g. a 1080x1080 view: 1.0 is not above 2676/1947 ≈ 1.374, so
        // frameW = 1080, frameH ≈ 785.8 and gapY ≈ 147.1.
        if ((float) w / h > (float) aspectW / aspectH)
        { // original frame is "fat" then view
          // height border
            frameH = h;
            frameW = aspectW * frameH / aspectH;
            gapX = (w - frameW) / 2f;
            gapY = 0;
        }
        else
        { // according width border
            frameW = w;
            frameH = aspectH * frameW / aspectW;
            gapX = 0;
            gapY = (h - frameH) / 2f;
        }
        // Both gaps are 0 only when the view has exactly the frame's proportions; then a margin of
        // a tenth of the view (integer division, e.g. 1000 → 100) is used on every side.
        if (gapX == gapY)
        { // border are empty
            gapX = w / 10;
            gapY = h / 10;
            frameW = w - 2 * gapX;
            frameH = h - 2 * gapY;
            mDrawRect = new RectF(gapX, gapY, w - gapX, h - gapY);
        }
        else
        {
            // frame are rectangular
            if (gapX > 0)
            { // higher border
                // The rectangle extends 2 px past the top and bottom, so the 2 px outline stroke
                // on those edges falls outside the view and only the side edges show.
                mDrawRect = new RectF(gapX, -2, w - gapX, h + 2);
            }
            else
            {// wider border
                mDrawRect = new RectF(-2, gapY, w + 2, h - gapY);
            }

        }

        // Converts the aspect-unit border to pixels at the current frame width.
        textMargin = IMAGE_EMPTY_BORDER * frameW / aspectW;

        // path was recreated above, so it holds only the current frame rectangle and rectangles do
        // not pile up across calls.
        path.addRect(mDrawRect, Path.Direction.CW);
        return true;
    }

    @SuppressLint("NewApi")
    private void initLayerType()
    {
        if (Build.VERSION.SDK_INT > 11)
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            DalmeviaLog.w(TAG, "LAYER_TYPE_SOFTWARE");
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }

    /**
     * Example: x = 1.5 with factor 2 gives maxScale 3.
     */
    public void setMaxZoom(float x)
    {
        maxScale = factor * x;
    }

    /**
     * Inverse of the setters' mapping saveScale = scale * maxScale / factor.
     */
    public float getScale()
    {
        return saveScale / maxScale * factor;
    }

    /**
     * Multiplies the current matrix scale by new/old saveScale, so the fitted base scale is kept.
     * setScale clears the translation, so postTranslate sets an absolute position; saveScale *
     * factor / maxScale equals scale, so the offset is gap + trans * frameW / aspectW * scale.
     */
    public void setScaleAndTranslation(float scale, float transX, float transY)
    {
        matrix.getValues(m);
        float scaleX = m[Matrix.MSCALE_X];
        float oldSaveScale = saveScale;
        saveScale = scale * maxScale / factor;
        DalmeviaLog.w(TAG, saveScale + " " + maxScale + " " + scaleX);
        matrix.setScale(saveScale / oldSaveScale * scaleX, saveScale / oldSaveScale * scaleX);
        matrix.postTranslate(gapX + transX * frameW / aspectW * saveScale * factor / maxScale, gapY + transY * frameH / aspectH * saveScale * factor
                / maxScale);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Returns the visible point stored in the slot's MovedText, or null for an out-of-range or
     * empty slot.
     */
    public PointF getTextVisiblePoint(int counter)
    {
        return counter >= 0 && counter < movedTexts.length && movedTexts[counter] != null ? new PointF(movedTexts[counter].getVisibleX(),
                movedTexts[counter].getVisibleY()) : null;
    }

    /**
     * Text origin converted to frame units relative to the frame's top-left corner.
     */
    public PointF getTextRealCoordinates(int counter)
    {
        return counter >= 0 && counter < movedTexts.length && movedTexts[counter] != null ? convertPoint2DscCoordinates(movedTexts[counter].textX,
                movedTexts[counter].textY) : null;
    }

    /**
     * Inverse of convertPoint2DscCoordinates; both axes use frameW / aspectW, e.g. gapX 0, frameW
     * 1080, aspectW 2676, x 1338 → 540 px. No clamping is applied here.
     */
    public void setTextRealCoordinates(int counter, PointF point)
    {
        if (counter >= 0 && counter < movedTexts.length && movedTexts[counter] != null)
        {
            movedTexts[counter].textX = gapX + (point.x / aspectW * frameW);
            movedTexts[counter].textY = gapY + (point.y / aspectW * frameW);
        }
    }

    public void setTextVisiblePoint(int counter, PointF point)
    {
        if (counter >= 0 && counter < movedTexts.length && movedTexts[counter] != null)
        {
            movedTexts[counter].setVisiblePoint(point);
        }
    }

    public float getFactor()
    {
        return factor;
    }

    /**
     * Restores the fitted matrix and also empties both text slots; resetPossition restores the
     * matrix only.
     */
    public void reset()
    {
        initImagePosition(true);
        for (int i = 0; i < movedTexts.length; i++)
        {
            movedTexts[i] = null;
        }
        invalidate();
    }

    public void resetPossition()
    {
        initImagePosition(true);
        invalidate();
    }

    /**
     * Same scaling as setScaleAndTranslation, but the Y offset uses frameW / aspectW like setTrans
     * and getTransY; trans is only logged.
     */
    public void resize(float scale, float transX, float transY)
    {
        matrix.getValues(m);
        float scaleX = m[Matrix.MSCALE_X];
        float trans = m[Matrix.MTRANS_X];
        DalmeviaLog.w(TAG, "trans " + trans);
        float oldSaveScale = saveScale;
        saveScale = scale * maxScale / factor;
        DalmeviaLog.w(TAG, saveScale + " " + maxScale + " " + scaleX);
        matrix.setScale(saveScale / oldSaveScale * scaleX, saveScale / oldSaveScale * scaleX);
        m[Matrix.MTRANS_X] = gapX + (frameW * transX * saveScale * factor / maxScale / aspectW);
        m[Matrix.MTRANS_Y] = gapY + (frameW * transY * saveScale * factor / maxScale / aspectW);
        matrix.postTranslate(m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Performs boundary checking and fixes the image matrix if it is out of bounds.
     */
    void fixTrans(float Scale)
    {
        // Keeps the scaled image over the frame: its left edge may not sit right of gapX, and its
        // right edge may not sit left of gapX + frameW. Example: gapX 0, frameW 1080, width 1620,
        // trans -700 gives a right edge at 920, so the fix is +160 and trans becomes -540.
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];
        float fixTransX = getFixTransX(transX, origWidth * Scale);
        float fixTransY = getFixTransY(transY, origHeight * Scale);
        if (fixTransX != 0 || fixTransY != 0)
        {
            matrix.postTranslate(fixTransX, fixTransY);
        }
        setImageMatrix(matrix);
    }

    /**
     * The left-edge check runs first, so an image narrower than the frame ends up pinned to the
     * frame's left edge; the viewWidth parameter is the scaled content width and hides the field.
     */
    float getFixTransX(float trans, float viewWidth)
    {
        if (trans >= gapX)
        {
            return gapX - trans;
        }
        // set right edge of image to right border of drawing part of canvas
        if (trans + viewWidth <= gapX + frameW)
        {
            return (gapX + frameW) - trans - viewWidth;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Same rule as getFixTransX for the vertical axis, using the top gap and the frame height.
     */
    float getFixTransY(float trans, float viewHeight)
    {
        if (trans > gapY)
        {
            return gapY - trans;
        }
        // set bottom edge of image to bottom border of drawing part of canvas
        if (trans + viewHeight < gapY + frameH)
        {
            return (gapY + frameH) - trans - viewHeight;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Inverse of setTrans: (trans - gap) * aspectW / frameW * maxScale / (saveScale * factor); Y
     * also uses frameW / aspectW.
     */
    public float getTransX()
    {
        matrix.getValues(m);
        return (m[Matrix.MTRANS_X] - gapX) * maxScale * aspectW / frameW / saveScale / factor;
    }

    public float getTransY()
    {
        matrix.getValues(m);
        return (m[Matrix.MTRANS_Y] - gapY) * maxScale * aspectW / frameW / saveScale / factor;
    }

    /**
     * Overwrites only the translation entries, keeping the current scale, and applies no clamping.
     */
    public void setTrans(float x, float y)
    {
        matrix.getValues(m);
        m[Matrix.MTRANS_X] = gapX + (frameW * x * saveScale * factor / maxScale / aspectW);
        m[Matrix.MTRANS_Y] = gapY + (frameW * y * saveScale * factor / maxScale / aspectW);
        matrix.setValues(m);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Both axes divide by the frame width, so x and y share one unit whose value at the frame's
     * right edge is aspectW.
     */
    private PointF convertPoint2DscCoordinates(float x, float y)
    {
        float transX = (x - gapX) * aspectW / frameW;
        float transY = (y - gapY) * aspectW / frameW;
        return new PointF(transX, transY);
    }

    /**
     * Clamps the text bounds inside the frame inset by textMargin. Because of else-if, a text
     * wider than the space is aligned to the left margin and a taller one to the top margin.
     */
    private void fixTextTrans(MovedText mVisibleText)
    {

        // border W fixer
        if (mVisibleText.bounds.left + mVisibleText.textX <= gapX + textMargin)
        {
            mVisibleText.textX = gapX - mVisibleText.bounds.left + textMargin;
        }
        else if (mVisibleText.bounds.right + mVisibleText.textX >= gapX + frameW - textMargin)
        {
            mVisibleText.textX = gapX + frameW - mVisibleText.bounds.right - textMargin;
        }

        // border H fixer
        if (mVisibleText.bounds.top + mVisibleText.textY <= gapY + textMargin)
        {
            mVisibleText.textY = gapY - mVisibleText.bounds.top + textMargin;
        }
        else if (mVisibleText.bounds.bottom + mVisibleText.textY >= gapY + frameH - textMargin)
        {
            mVisibleText.textY = gapY + frameH - mVisibleText.bounds.bottom - textMargin;
        }
    }

    /**
     * Re-clamps every non-empty slot, for example after the text or frame changed.
     */
    public void fixTextTrans()
    {
        for (MovedText mVisibleText : movedTexts)
        {
            if (mVisibleText != null)
            {
                fixTextTrans(mVisibleText);
            }
        }
    }

    /**
     * Performs boundary checking for matrix translation in OnTouch ACTION_MOVE
     * 
     * @param delta
     *            the amount of translation
     */
    float getFixDragTrans(float delta, float pos, float size, float border)
    {
        // Returns 0 when the move would take pos past gapX and the delta otherwise; size and
        // border do not affect the result.
        if (pos + delta > gapX)
        {
            return 0;
        }

        return delta;
    }

    /**
     * Recomputes origWidth/origHeight for the new bitmap without touching the matrix (reset is
     * false).
     */
    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        initImagePosition(false);
    }

    /**
     * Re-initialises only when the measured size changed and is at least 5 px each way, then
     * updates the fitted image size without moving the image.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        DalmeviaLog.d(TAG, "onMeasure  " + widthMeasureSpec + " x " + heightMeasureSpec);
        DalmeviaLog.d(TAG, "onMeasure_ " + getMeasuredWidth() + " x " + getMeasuredHeight());
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        if (!(oldMeasuredWidth == viewWidth && oldMeasuredHeight == viewHeight) && viewWidth >= 5 && viewHeight >= 5)
        {
            init(viewWidth, viewHeight);
            oldMeasuredHeight = viewHeight;
            oldMeasuredWidth = viewWidth;
            initImagePosition(false);
        }

    }

    /**
     * Uses the larger of the two scales so the bitmap covers the whole frame and is centred in the
     * view. Example: frame 1080x786 in a 1080x1080 view, bitmap 2000x1000: scale = max(0.54,
     * 0.786) = 0.786, width 1572, x offset (1080 - 1572) / 2 = -246, y offset (1080 - 786) / 2 =
     * 147.
     */
    private void initImagePosition(boolean reset)
    {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
        {
            return;
        }
        int bmWidth = drawable.getIntrinsicWidth();
        int bmHeight = drawable.getIntrinsicHeight();

        float scaleX = (float) frameW / (float) bmWidth;
        float scaleY = (float) frameH / (float) bmHeight;
        float scale = Math.max(scaleX, scaleY);

        float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
        float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);

        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;

        // orig image size afret resizeing to fit in on frame
        origWidth = viewWidth - 2 * redundantXSpace;
        origHeight = viewHeight - 2 * redundantYSpace;

        // Only a reset replaces the matrix and sets saveScale back to 1; otherwise just the sizes
        // are updated.
        if (reset)
        {
            saveScale = 1.0f;
            matrix.setScale(scale, scale);
            matrix.postTranslate(redundantXSpace, redundantYSpace);
            setImageMatrix(matrix);
        }

    }

    // ==================================
    // TEXT
    // ==================================

    public void addTextNumber(int counter, String text, int color, int number, float size, Typeface tf)
    {
        // For a filled slot, empty text removes it and a negative number keeps the old colour. A
        // new slot, even with empty text, is placed so its bounds are centred at (origWidth/2,
        // origHeight/2); tf is only used for new texts. Every path ends with the texts clamped to
        // the frame.
        if (counter < 0 || counter >= movedTexts.length)
        {
            return;
        }
        if (movedTexts[counter] != null)
        {
            if (text.length() <= 0)
            {
                movedTexts[counter] = null;
            }
            else
            {
                if (number < 0)
                {
                    movedTexts[counter].setTextAtributs(text, size);
                }
                else
                {
                    movedTexts[counter].setTextAtributs(text, size, color);
                    movedTexts[counter].colorIndex = number;
                }

            }
        }
        else
        {
            movedTexts[counter] = new MovedText(text, color, size, tf);
            movedTexts[counter].setText(text);
            movedTexts[counter].textX = (int) (origWidth / 2f) - movedTexts[counter].bounds.left - movedTexts[counter].bounds.width() / 2;
            movedTexts[counter].textY = (int) (origHeight / 2f - movedTexts[counter].bounds.top - movedTexts[counter].bounds.height() / 2);
            movedTexts[counter].colorIndex = number;
        }
        invalidate();
        fixTextTrans();
    }

    /**
     * Only stores the index; it does not redraw.
     */
    public void setTextColorIndex(int colorIndex, int counter)
    {
        if (counter < 0 || counter >= movedTexts.length)
        {
            return;
        }
        if (movedTexts[counter] != null)
        {
            movedTexts[counter].colorIndex = colorIndex;
        }
    }

    /**
     * Like the getters below, this returns a sentinel (null or -1) for an out-of-range or empty
     * slot.
     */
    public String getTextString(int counter)
    {
        if (counter < 0 || counter >= movedTexts.length)
        {
            return null;
        }
        return movedTexts[counter] != null ? movedTexts[counter].getText() : null;

    }

    public float getTextSize(int counter)
    {
        if (counter < 0 || counter >= movedTexts.length)
        {
            return -1;
        }
        return movedTexts[counter] != null ? movedTexts[counter].getTextSize() : -1;

    }

    public int getTextColor(int counter)
    {
        if (counter < 0 || counter >= movedTexts.length)
        {
            return -1;
        }
        return movedTexts[counter] != null ? movedTexts[counter].getTextColor() : -1;

    }

    public int getTextColorIndex(int counter)
    {
        if (counter < 0 || counter >= movedTexts.length)
        {
            return -1;
        }
        return movedTexts[counter] != null ? movedTexts[counter].colorIndex : -1;

    }

    /**
     * Counts the filled slots, from 0 to 2.
     */
    public int getTextCounter()
    {
        int counter = 0;
        for (MovedText movedText : movedTexts)
        {
            if (movedText != null)
            {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Only stored and returned here; what is displayed comes from setImageBitmap.
     */
    public Bitmap getMainBitmap()
    {
        return mainBitmap;
    }

    public void setMainBitmap(Bitmap mainBitmap)
    {
        this.mainBitmap = mainBitmap;
    }

    public float getSaveScale()
    {
        return saveScale;
    }

    /**
     * Changes only the scale used for clamping, not the matrix scale, then clamps the translation
     * with it.
     */
    public void setSaveScale(float scale)
    {
        saveScale = scale;
        fixTrans(scale);
        postInvalidate();
    }

    /**
     * onScale multiplies saveScale by the gesture factor, clamps it to [minScale, maxScale] and
     * recomputes the factor so the matrix follows the clamped value, e.g. 2.8 * 1.2 = 3.36 > 3
     * becomes factor 3 / 2.8 ≈ 1.071. The pivot is the view centre while the scaled image fits the
     * view in either dimension and the finger focus otherwise; fixTrans then clamps.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            if (saveScale > maxScale)
            {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            }
            else if (saveScale < minScale)
            {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;

            }

            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
            {
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            }
            else
            {
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            fixTrans(saveScale);
            return true;
        }
    }

    /**
     * Recomputes the frame for the current size but not the image position or the stored measured
     * size; a zero size leaves the old frame.
     */
    public void setAcpects(int w, int h)
    {
        aspectW = w;
        aspectH = h;
        init(getWidth(), getHeight());
    }

    public OnTextClickListener getOnClickTextListener()
    {
        return mClickTextListener;
    }

    public void setOnClickTextListener(OnTextClickListener mClickTextListener)
    {
        this.mClickTextListener = mClickTextListener;
    }

    public int getFrameH()
    {
        return (int) frameH;
    }

    public int getFrameW()
    {
        return (int) frameW;
    }

    /**
     * Layout measures before calling onSizeChanged, so the frame init computed in onMeasure is the
     * one reported to the listener.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (sizeChangeListener != null)
        {
            sizeChangeListener.resize(this, getFrameW(), getFrameH());
        }
    }

    public static interface OnSizeChangeListener
    {
        public void resize(View view, int w, int h);
    }

    public void setOnFrameSizeChangeListener(OnSizeChangeListener sizeChangeListener)
    {
        this.sizeChangeListener = sizeChangeListener;
    }

    /**
     * Example of the upper bound: view 1000, content 600 gives maxTrans 400 and half 200, so trans
     * 300 returns -100 and lands on 200; content 1600 gives half 300, so trans 400 also returns
     * -100.
     */
    float getFixTrans(float trans, float viewSize, float contentSize)
    {
        float minTrans, maxTrans;

        if (contentSize <= viewSize)
        {
            maxTrans = viewSize - contentSize;
            minTrans = -maxTrans / 2;

        }
        else
        {
            minTrans = (viewSize - contentSize) / 2;
            maxTrans = -(viewSize - contentSize);
        }

        float halfMaxTrans = maxTrans / 2;
        if (trans > halfMaxTrans)
            return -trans + halfMaxTrans;
        if (trans < minTrans)
            return -trans - minTrans;
        return 0;
    }

    /**
     * off is half the absolute size difference. A trans above off is moved to off; a trans below
     * it is moved to (viewSize - fullScaleViewSize) - off.
     */
    float getFixTrans3(float trans, float viewSize, float contentSize, float fullScaleViewSize)
    {
        // half of the difference between view and content size
        float off = (contentSize <= viewSize ? viewSize - contentSize : -(viewSize - contentSize)) / 2;

        if (trans < off)
            return -trans - off + (viewSize - fullScaleViewSize);
        if (trans > off)
            return -trans + off;
        return 0;
    }
}
