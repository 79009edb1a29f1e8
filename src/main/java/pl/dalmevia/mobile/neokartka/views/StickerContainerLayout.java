/*
 * Keeps a list of sticker image views as children and marks at most one as active by its index, so
 * the user can drag, pinch-scale and rotate it. Each touch first goes to the scale and rotation
 * detectors. When no pinch is in progress, a single-pointer move shifts the sticker's translation.
 * Every change calls updateButtonsPosition, which keeps the delete and transformations views on
 * the sticker's top corners and turned with it. setDeleteBtn and setTransformationsBtn must be
 * called before any sticker is activated or deactivated, because those paths use both views
 * without null checks.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

import pl.dalmevia.mobile.neokartka.gesture.RotationGestureDetector;

public class StickerContainerLayout extends FrameLayout implements Transformable {

	/**
	 * Marker stored in activePosition while no sticker is active; hasActiveTransformView and every
	 * gesture path test against it.
	 */
	private static final int POSITION_NONE = -1;
	private static final int INVALID_POINTER_ID = -1;

	private ArrayList<StickerTransformView> transformViews = new ArrayList<>();
	; //arraylist zawierająca stickery
	/**
	 * Index into transformViews, not a view reference, so it is only meaningful while the list
	 * keeps the order it had when the sticker was activated.
	 */
	private int activePosition = POSITION_NONE; // ustawiona pozycja aktywnego stickera

	/*
		 * Change the type of gestures to be detected - object allowa they ZOOM, ROTATION, change size
		 */
	private ScaleGestureDetector scaleDetector;
	/**
	 * Fed every touch event alongside scaleDetector; its callbacks go to rotationGestureListener
	 * below.
	 */
	private RotationGestureDetector rotationDetector;
	private View deleteBtn;
	private View transformationsBtn;

	// obsługa dotyku
	private int pointer = INVALID_POINTER_ID;
	/**
	 * Previous touch coordinates; each move adds only the difference from these to the sticker's
	 * translation.
	 */
	private float lastX = 0;
	private float lastY = 0;
	/**
	 * Offsets added to every button translation in updateButtonsPosition; set together through
	 * setMargins.
	 */
	private float collageHorizontalMargin;
	private float collageVerticalMargin;

	public StickerContainerLayout(Context context) {
		super(context);
		init(context);
	}

	public StickerContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public StickerContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * The listeners reference transformViews and activePosition, so they read the current active
	 * sticker on each callback instead of a captured one.
	 */
	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
		rotationDetector = new RotationGestureDetector(rotationGestureListener);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Measured sizes used by updateButtonsPosition are only known after layout; the guard
		// covers layouts that run before both buttons are set.
		if (deleteBtn != null && transformationsBtn != null) {
			updateButtonsPosition();
		}
	}

	public int addStickerView(StickerTransformView view) {
		//add new sticker
		transformViews.add(view);
		addView(view);
		// The returned index is the value activateTransformView expects for this sticker.
		return transformViews.indexOf(view);
	}

	public void removeActiveStickerView() {
		// jesli pozycja jest niewazna 
		if (activePosition == POSITION_NONE) {
			return;
		}
		// The view is fetched before activePosition is cleared, because the index is the only link
		// to it.
		StickerTransformView view = transformViews.get(activePosition);
		//set active invalid
		activePosition = POSITION_NONE;
		transformViews.remove(view);
		removeView(view);
	}

	public void activateTransformView(int position) {
		//just make sticker active
		activePosition = position;
		// position must be a valid list index; the sticker starts its border animation, then the
		// buttons are placed before being shown so they don't appear at a stale spot.
		transformViews.get(position).activate();
		updateButtonsPosition();
		deleteBtn.setVisibility(VISIBLE);
		transformationsBtn.setVisibility(VISIBLE);
	}

	public void deactivateTransformView() {
		// The buttons are hidden even when nothing is active, so this is also usable as a plain
		// reset of the controls.
		deleteBtn.setVisibility(INVISIBLE);
		transformationsBtn.setVisibility(INVISIBLE);


		// if active sticker is invalid 
		if (activePosition == POSITION_NONE) {
			return;
		}
		transformViews.get(activePosition).deactivate();
		activePosition = POSITION_NONE;
	}

	public ArrayList<StickerTransformView> getStickersList() {
		return transformViews;
	}

	public boolean hasActiveTransformView() {
		return activePosition != POSITION_NONE;
	}

	@Override
	public StickerTransformView getActiveTransformView() {
		// Returns null for no selection, so callers must check before using the result.
		if (activePosition == POSITION_NONE || transformViews.get(activePosition) == null) {
			return null;
		}
		return transformViews.get(activePosition);
	}


	@Override
	public void onTransformationStart() {

	}

	@Override
	public void onTransformationFinish() {

	}


	/**
	 * Scale is clamped to 0.5..2.0, e.g. 3.1 becomes 2.0 and 0.2 becomes 0.5; rotation is applied
	 * as an absolute angle. Scale and rotation go to the container's active view, while the stroke
	 * update uses this layout's activePosition, so an active sticker is required.
	 */
	@Override
	public void onTransform(Transformable container, float scale, float rotation) {
		// set sticker view
		if (scale < 0.5f) {
			scale = 0.5f;
		}
		if (scale > 2.0f) {
			scale = 2.0f;
		}
		container.getActiveTransformView().setScaleX(scale);
		container.getActiveTransformView().setScaleY(scale);
		container.getActiveTransformView().setRotation(rotation);
		transformViews.get(activePosition).onScaleChanged();
		updateButtonsPosition();
	}

	public void setDeleteBtn(View deleteBtn) {
		this.deleteBtn = deleteBtn;
	}

	public void setTransformationsBtn(View transformationsBtn) {
		this.transformationsBtn = transformationsBtn;
		this.transformationsBtn.setOnTouchListener(new OnTransformButtonTouchListener(this));
	}

	/**
	 * A view scales around its pivot, by default its centre, so the scaled left edge moves by W/2
	 * - scale*W/2. With width 200 and scale 1.5 that is -50. The delete view is centred on the
	 * top-left corner at tx-50-20 for a 40-wide button. Its pivot 1.5*100+20 = 170 puts the
	 * rotation centre at tx+100, the sticker centre, so the button circles the sticker as it
	 * rotates. The transformations view sits on the top-right corner, and its negative pivotX
	 * points back to that same centre.
	 */
	public void updateButtonsPosition() {
		if (transformViews != null && transformViews.size() >= 1 && activePosition != POSITION_NONE) {
			//sticker position 
			View activeTextEditText = transformViews.get(activePosition);

			//position after scaling
			float scaledSpaceW = -activeTextEditText.getScaleX() * ((float) activeTextEditText.getMeasuredWidth() / 2) + ((float) activeTextEditText.getMeasuredWidth() / 2);
			float scaledSpaceH = -activeTextEditText.getScaleY() * ((float) activeTextEditText.getMeasuredHeight() / 2) + ((float) activeTextEditText.getMeasuredHeight() / 2);

			deleteBtn.setTranslationX(activeTextEditText.getTranslationX() + scaledSpaceW - deleteBtn.getMeasuredWidth() / 2.0f + collageHorizontalMargin);
			deleteBtn.setTranslationY(activeTextEditText.getTranslationY() + scaledSpaceH - deleteBtn.getMeasuredHeight() / 2.0f + collageVerticalMargin);
			deleteBtn.setPivotX(activeTextEditText.getScaleX() * ((float) activeTextEditText.getMeasuredWidth() / 2) + deleteBtn.getMeasuredWidth() / 2.0f);
			deleteBtn.setPivotY(activeTextEditText.getScaleY() * ((float) activeTextEditText.getMeasuredHeight() / 2) + deleteBtn.getMeasuredHeight() / 2.0f);
			deleteBtn.setRotation(activeTextEditText.getRotation());


			transformationsBtn.setTranslationX(activeTextEditText.getTranslationX() + scaledSpaceW + activeTextEditText.getMeasuredWidth() * activeTextEditText.getScaleX() - transformationsBtn.getMeasuredWidth() / 2.0f + collageHorizontalMargin);
			transformationsBtn.setTranslationY(activeTextEditText.getTranslationY() + scaledSpaceH - transformationsBtn.getMeasuredHeight() / 2.0f + collageVerticalMargin);
			transformationsBtn.setPivotX(-activeTextEditText.getScaleX() * ((float) activeTextEditText.getMeasuredWidth() / 2) + transformationsBtn.getMeasuredWidth() / 2.0f);
			transformationsBtn.setPivotY(activeTextEditText.getScaleY() * ((float) activeTextEditText.getMeasuredHeight() / 2) + transformationsBtn.getMeasuredHeight() / 2.0f);
			transformationsBtn.setRotation(activeTextEditText.getRotation());
		}
	}

	/**
	 * First value feeds collageHorizontalMargin, second collageVerticalMargin.
	 */
	public void setMargins(float margin, float collageVerticalMargin) {
		//margins from border card to sticker
		collageHorizontalMargin = margin;
		this.collageVerticalMargin = collageVerticalMargin;
	}

	/**
	 * Each sticker is detached from the layout before the list is emptied.
	 */
	public void removeAllTransformViews() {
		for (StickerTransformView view : transformViews) {
			removeView(view);
		}
		transformViews.clear();
	}

	/**
	 * With no active sticker it returns false so touches go elsewhere; otherwise it consumes every
	 * event. The start translation is read before the detectors run so a move adds to the current
	 * position.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (activePosition == POSITION_NONE) {
			return false;
		}

		StickerTransformView activeTextEditText = transformViews.get(activePosition);

		float startX = activeTextEditText.getTranslationX();
		float startY = activeTextEditText.getTranslationY();

		// Both detectors see every event, so pinch and twist can happen in the same gesture.
		scaleDetector.onTouchEvent(event);
		rotationDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					int pointerIndex = event.getActionIndex();
					pointer = event.getPointerId(pointerIndex);

					lastX = event.getX();
					lastY = event.getY();

					break;
				case MotionEvent.ACTION_UP:
					pointer = INVALID_POINTER_ID;
					break;
				case MotionEvent.ACTION_MOVE:
					// A move counts only if the pointer id at the action index equals the one
					// saved on ACTION_DOWN; other pointers are consumed but ignored.
					int pIndex = event.getPointerId(event.getActionIndex());
					if (pointer != pIndex) {
						return true;
					}

					float currentX = event.getX();
					float currentY = event.getY();

					// Translation grows by the finger's step, e.g. tx 100, last x 50, current x 58
					// gives 108.
					float x = startX + (currentX - lastX);
					float y = startY + (currentY - lastY);

					lastX = currentX;
					lastY = currentY;

					activeTextEditText.setTranslationX(x);
					activeTextEditText.setTranslationY(y);
					updateButtonsPosition();
					break;
			}
		} else {
			// While pinching, the last position keeps tracking the finger so the first drag after
			// the pinch doesn't jump by the whole distance moved.
			lastX = event.getX();
			lastY = event.getY();
		}


		return true;
	}


	/**
	 * Scale is computed against the values at gesture start rather than compounded per event:
	 * start scale 1.2 and start span 300 with current span 450 give 1.8; span 600 gives 2.4,
	 * clamped to 2.0.
	 */
	private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		private float startScale = 1f;
		private float startSpan = 1f;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float currentSpan = detector.getCurrentSpan();
			float spanDiff = currentSpan / startSpan;
			float scale = startScale * spanDiff;

			if (scale < 0.5f) {
				scale = 0.5f;
			}
			if (scale > 2.0f) {
				scale = 2.0f;
			}
			transformViews.get(activePosition).setScaleX(scale);
			transformViews.get(activePosition).setScaleY(scale);
			// The stroke and dash sizes are recomputed so the border keeps its on-screen thickness
			// at the new scale.
			transformViews.get(activePosition).onScaleChanged();
			updateButtonsPosition();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			startScale = transformViews.get(activePosition).getScaleX();
			startSpan = scaleDetector.getCurrentSpan();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
	}

	/**
	 * The detector's angle is subtracted from the rotation the sticker had when the twist began,
	 * giving an absolute angle each callback.
	 */
	private RotationGestureDetector.OnRotationGestureListener rotationGestureListener = new RotationGestureDetector.OnRotationGestureListener() {
		private float startAngle = 0;

		@Override
		public void onRotationBegin(RotationGestureDetector detector) {
			startAngle = transformViews.get(activePosition).getRotation();
		}

		@Override
		public void onRotation(RotationGestureDetector detector) {
			float angle = detector.getAngle();

			angle = startAngle - angle;

			transformViews.get(activePosition).setRotation(angle);
			updateButtonsPosition();
		}
	};
}
