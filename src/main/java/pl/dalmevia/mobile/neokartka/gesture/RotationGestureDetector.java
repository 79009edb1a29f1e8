package pl.dalmevia.mobile.neokartka.gesture;

import android.view.MotionEvent;

/**
 * Two-finger rotation. getAngle() is the angle in degrees that the line between the two fingers
 * has turned since the second finger went down, counter-clockwise positive; callers set
 * {@code startRotation - getAngle()} on a view.
 */
public class RotationGestureDetector {
	private static final int INVALID_POINTER_ID = -1;

	public interface OnRotationGestureListener {
		void onRotationBegin(RotationGestureDetector detector);

		void onRotation(RotationGestureDetector detector);
	}

	private final OnRotationGestureListener listener;
	private int pointerId1 = INVALID_POINTER_ID;
	private int pointerId2 = INVALID_POINTER_ID;
	private float startLineAngle;
	private float angle;

	public RotationGestureDetector(OnRotationGestureListener listener) {
		this.listener = listener;
	}

	public float getAngle() {
		return angle;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerId1 = event.getPointerId(event.getActionIndex());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (pointerId1 != INVALID_POINTER_ID && pointerId2 == INVALID_POINTER_ID) {
					pointerId2 = event.getPointerId(event.getActionIndex());
					startLineAngle = lineAngle(event);
					angle = 0;
					listener.onRotationBegin(this);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (pointerId1 != INVALID_POINTER_ID && pointerId2 != INVALID_POINTER_ID
						&& event.findPointerIndex(pointerId1) >= 0 && event.findPointerIndex(pointerId2) >= 0) {
					float diff = lineAngle(event) - startLineAngle;
					// Kept within (-180, 180] so crossing the atan2 seam does not flip the view.
					while (diff > 180) diff -= 360;
					while (diff <= -180) diff += 360;
					angle = diff;
					listener.onRotation(this);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int id = event.getPointerId(event.getActionIndex());
				if (id == pointerId1 || id == pointerId2) {
					pointerId2 = INVALID_POINTER_ID;
					if (id == pointerId1) {
						pointerId1 = INVALID_POINTER_ID;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				pointerId1 = INVALID_POINTER_ID;
				pointerId2 = INVALID_POINTER_ID;
				break;
		}
		return true;
	}

	/** Screen y grows downward, so it is negated to get a counter-clockwise angle. */
	private float lineAngle(MotionEvent event) {
		int i1 = event.findPointerIndex(pointerId1);
		int i2 = event.findPointerIndex(pointerId2);
		double dx = event.getX(i2) - event.getX(i1);
		double dy = event.getY(i2) - event.getY(i1);
		return (float) Math.toDegrees(Math.atan2(-dy, dx));
	}
}
