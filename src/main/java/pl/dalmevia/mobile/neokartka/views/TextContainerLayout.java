/*
 * Keeps a list of text views and one active view by reference, letting the user drag, pinch and
 * rotate it. Dragging uses the same pointer-tracking scheme as the sticker container. A pinch
 * changes text size, clamped to 35..300, not view scale. Activation copies an item's properties
 * into the chosen view, shows the delete and transformations views and starts a 50 ms redraw loop
 * that deactivation or removal cancels. Both buttons must be set before activation, deactivation
 * or removal, because those paths use them directly.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import pl.dalmevia.mobile.neokartka.cardmodels.CollageTextItem;
import pl.dalmevia.mobile.neokartka.gesture.RotationGestureDetector;
import pl.renririo.neokartka.R;

public class TextContainerLayout extends FrameLayout implements Transformable {
	private View transformationsBtn;
	private List<TextTransformView> textTransformViewsList = new ArrayList<>(); //list of text
	/**
	 * Null means nothing is selected; onTouchEvent and onLayout check it, while most other methods
	 * assume it is set.
	 */
	private TextTransformView activeTextTransformView; //active text edit
	private Handler handler = new Handler();
	private Runnable animationRunnable;
	private static final int ANIMATION_DELAY = 50;
	private ImageButton deleteBtn;
	private float collageHorizontalMargin;
	private float collageVerticalMargin;

	/**
	 * Change the type of gestures to be detected - object allows ZOOM, ROTATION, change size
	 */
	private ScaleGestureDetector mScaleDetector;
	private RotationGestureDetector mRotationDetector;
	/**
	 * Text size captured in onTransformationStart, the base that onTransform multiplies.
	 */
	private float startTextSize;


	private static final int INVALID_POINTER_ID = -1;

	//touch
	private int pointer = INVALID_POINTER_ID;
	private float lastX = 0;
	private float lastY = 0;

	public TextContainerLayout(Context context) {
		super(context);
		init(context);
	}

	public TextContainerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TextContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// updateButtonsPosition reads the active view without a check, so layout passes with no
		// selection skip it.
		if (deleteBtn != null && transformationsBtn != null && activeTextTransformView != null) updateButtonsPosition();
	}

	public void addTransformView(TextTransformView transformView) { //add new text
		addView(transformView);
		textTransformViewsList.add(transformView);
	}

	public List<TextTransformView> getTextTransformViewsList() {
		return textTransformViewsList;
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context, scaleGestureListener);
		mRotationDetector = new RotationGestureDetector(rotationGestureListener);
		// FrameLayout skips its own drawing by default; clearing that flag lets this layout draw
		// itself when invalidated.
		setWillNotDraw(false);
	}

	public void removeAllTransformViews() { //del all text
		for (TextTransformView view : textTransformViewsList) {
			removeView(view);
		}
		textTransformViewsList.clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unselected state lets touches pass through; the rest mirrors the sticker container's
		// drag logic.
		if (activeTextTransformView == null) {
			return false;
		}

		float startX = activeTextTransformView.getTranslationX();
		float startY = activeTextTransformView.getTranslationY();

		mScaleDetector.onTouchEvent(event);
		mRotationDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {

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

					// Only moves from the pointer recorded on ACTION_DOWN shift the text; others
					// are swallowed.
					int pIndex = event.getPointerId(event.getActionIndex());
					if (pointer != pIndex) {
						return true;
					}

					float currentX = event.getX();
					float currentY = event.getY();

					float x = startX + (currentX - lastX);
					float y = startY + (currentY - lastY);

					lastX = currentX;
					lastY = currentY;

					activeTextTransformView.setTranslationX(x);
					activeTextTransformView.setTranslationY(y);
					updateButtonsPosition();
					break;
			}
		} else {
			lastX = event.getX();
			lastY = event.getY();
		}

		return true;
	}

	private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is relative to the previous scale event, so it compounds on the current
			// size: 100 times 1.1 gives 110, and 320 would be cut to 300.
			float spanDiff = detector.getScaleFactor();
			float newSize = activeTextTransformView.getTextSize() * spanDiff;
			newSize = Math.min(newSize, 300f);
			newSize = Math.max(newSize, 35f);
			activeTextTransformView.setTextSize(newSize);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
	};

	private RotationGestureDetector.OnRotationGestureListener rotationGestureListener = new RotationGestureDetector.OnRotationGestureListener() {
		private float startAngle = 0;

		@Override
		public void onRotationBegin(RotationGestureDetector detector) {
			// The rotation at twist start is the base from which each detector angle is
			// subtracted.
			startAngle = activeTextTransformView.getRotation();
		}

		@Override
		public void onRotation(RotationGestureDetector detector) {
			float angle = detector.getAngle();

			angle = startAngle - angle;

			activeTextTransformView.setRotation(angle);
			updateButtonsPosition();
		}
	};

	@Override
	public TextTransformView getActiveTransformView() {
		return activeTextTransformView;
	}

	/**
	 * Requires an active view; both it and the layout are invalidated so the new properties appear
	 * at once.
	 */
	public void setCollageTextItem(CollageTextItem textItem, float viewProportion) { //set text properties
		activeTextTransformView.setCollageTextItem(textItem, viewProportion);
		activeTextTransformView.invalidate();
		this.invalidate();
	}

	public void activateTransformTextView(int position, CollageTextItem textItem, float viewProportion) {
		// The active view is set first, because setCollageTextItem writes into it.
		activeTextTransformView = textTransformViewsList.get(position);
		setCollageTextItem(textItem, viewProportion);
		//draw active text
		activeTextTransformView.setActive(true);
		activeTextTransformView.setBackgroundColor(getResources().getColor(R.color.collage_red_selection_bg));
		deleteBtn.setVisibility(VISIBLE);
		transformationsBtn.setVisibility(VISIBLE);
		startAnimateEdit();
		updateButtonsPosition();
	}

	public void deactivateTransformTextView() {
		//turn off activate text
		if (activeTextTransformView != null) {
			// An empty text field is given the placeholder string before it loses selection.
			if (activeTextTransformView.getText() != null && activeTextTransformView.getText().equals(""))
				activeTextTransformView.setText(getContext().getString(R.string.insert_text));
			// Stops the redraw loop started in activateTransformTextView.
			handler.removeCallbacks(animationRunnable);
			activeTextTransformView.setActive(false);
			activeTextTransformView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			deleteBtn.setVisibility(INVISIBLE);
			transformationsBtn.setVisibility(INVISIBLE);
		}
		// Cleared even when nothing was active, so a second call is harmless.
		activeTextTransformView = null;
	}

	public void removeActiveTransformView() {
		//delete active text
		deleteBtn.setVisibility(GONE);
		transformationsBtn.setVisibility(GONE);
		handler.removeCallbacks(animationRunnable);
		textTransformViewsList.remove(activeTextTransformView);
		removeView(activeTextTransformView);
		activeTextTransformView = null;
	}

	public ImageButton getClearTextFieldBtn() {
		return deleteBtn;
	}

	public void setDeleteBtn(ImageButton deleteBtn) {
		this.deleteBtn = deleteBtn;
	}

	public void setTransformationsBtn(View transformationsBtn) {
		this.transformationsBtn = transformationsBtn;
		this.transformationsBtn.setOnTouchListener(new OnTransformButtonTouchListener(this));
	}

	/**
	 * Text is resized rather than scaled, so no scale correction is needed. With a 160-wide view
	 * whose pivot is 80 and a 40-wide button, the delete view's left is tx-20 and its pivot 100
	 * lands at tx+80. The transformations view's left is tx+140 and pivot -80+20 lands at the same
	 * tx+80, so both buttons rotate around the text's pivot.
	 */
	public void updateButtonsPosition() {
		deleteBtn.setTranslationX(activeTextTransformView.getTranslationX() - deleteBtn.getMeasuredWidth() / 2.0f + collageHorizontalMargin);
		deleteBtn.setTranslationY(activeTextTransformView.getTranslationY() - deleteBtn.getMeasuredHeight() / 2.0f + collageVerticalMargin);
		deleteBtn.setPivotX(activeTextTransformView.getPivotX() + deleteBtn.getMeasuredWidth() / 2.0f);
		deleteBtn.setPivotY(activeTextTransformView.getPivotY() + deleteBtn.getMeasuredHeight() / 2.0f);
		deleteBtn.setRotation(activeTextTransformView.getRotation());


		transformationsBtn.setTranslationX(activeTextTransformView.getTranslationX() + activeTextTransformView.getMeasuredWidth() - transformationsBtn.getMeasuredWidth() / 2.0f + collageHorizontalMargin);
		transformationsBtn.setTranslationY(activeTextTransformView.getTranslationY() - transformationsBtn.getMeasuredHeight() / 2.0f + collageVerticalMargin);
		transformationsBtn.setPivotX(-activeTextTransformView.getPivotX() + transformationsBtn.getMeasuredWidth() / 2.0f);
		transformationsBtn.setPivotY(activeTextTransformView.getPivotY() + transformationsBtn.getMeasuredHeight() / 2.0f);
		transformationsBtn.setRotation(activeTextTransformView.getRotation());
	}

	/**
	 * The runnable reposts itself after invalidating the active view; handler.removeCallbacks in
	 * deactivate and remove stops it.
	 */
	private void startAnimateEdit() {
		animationRunnable = new Runnable() {
			@Override
			public void run() {
				activeTextTransformView.invalidate();
				handler.postDelayed(animationRunnable, ANIMATION_DELAY);
			}
		};
		handler.postDelayed(animationRunnable, ANIMATION_DELAY);
	}

	public void setCollageHorizontalMargin(float margin) {
		this.collageHorizontalMargin = margin;
	}

	public void setCollageVerticalMargin(float margin) {
		this.collageVerticalMargin = margin;
	}

	/**
	 * Recording the start size makes onTransform absolute rather than compounding.
	 */
	@Override
	public void onTransformationStart() {
		startTextSize = activeTextTransformView.getTextSize();
	}

	@Override
	public void onTransform(Transformable container, float scale, float rotation) {
		// Start size 60 with scale 2.5 gives 150; scale 0.5 gives 30, raised to 35.
		float newSize = startTextSize * scale;
		newSize = Math.min(newSize, 300f);
		newSize = Math.max(newSize, 35);
		activeTextTransformView.setTextSize(newSize);
		activeTextTransformView.setRotation(rotation);
		updateButtonsPosition();
	}

	@Override
	public void onTransformationFinish() {

	}
}
