/*
 * Touch listener for a handle that scales and rotates the Transformable's active view. On
 * ACTION_DOWN it records the view's scale and rotation, computes a pivot point and the touch's
 * angle and distance from it; each ACTION_MOVE compares the new raw touch position with those
 * starting values and reports the derived scale and rotation through onTransform. While there is
 * no active view the event is not consumed.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class OnTransformButtonTouchListener implements View.OnTouchListener {

    private Transformable transformable;

    /**
     * Snapshot of scaleX and rotation taken at ACTION_DOWN; every move is computed from these, not
     * from the live values.
     */
    private float scaleStart;
    private float rotationStart;

    private float distanceStart;
    private float angleStart;

    private boolean isTouching;
    private PointF pivot;

    public OnTransformButtonTouchListener(Transformable transformable) {
        this.transformable = transformable;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(transformable.getActiveTransformView()==null){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                scaleStart = transformable.getActiveTransformView().getScaleX();
                rotationStart = transformable.getActiveTransformView().getRotation();

                // The pivot must be computed after scaleStart and rotationStart are set, because
                // calculatePivotPoint reads them.
                pivot = calculatePivotPoint(event);

                angleStart = calculateAngle(event.getRawX(), pivot.x, event.getRawY(), pivot.y);
                distanceStart = Math.abs(calculateDistance(event.getRawX(), pivot.x, event.getRawY(), pivot.y));
                transformable.onTransformationStart();
                break;

            case MotionEvent.ACTION_MOVE:
                // Without a preceding DOWN, pivot and the start values would be unset.
                if (isTouching) {
                    float currentDistance = Math.abs(calculateDistance(event.getRawX(), pivot.x, event.getRawY(), pivot.y));
                    // Scale follows distance from the pivot: starting 100 px away at scale 1.0 and
                    // dragging to 150 px gives 1.5.
                    float scale = (scaleStart) * (currentDistance / distanceStart);

                    float currentAngle = calculateAngle(event.getRawX(), pivot.x, event.getRawY(), pivot.y);
                    // Adds the angle swept around the pivot: start rotation 30, with the angle
                    // moving from 10 to 55, gives 75 degrees.
                    float rotation = (rotationStart + (currentAngle - angleStart));

                    transformable.onTransform(transformable, scale, rotation);
                }
                break;

            case MotionEvent.ACTION_UP:
                isTouching = false;
                transformable.onTransformationStart();
                break;

        }

        return true;
    }

    private float calculateDistance(float x, float Cx, float y, float Cy) {
        return (float) Math.sqrt(Math.pow(x - Cx, 2)
                + Math.pow(y - Cy, 2));
    }

    public float calculateAngle(float x, float Cx, float y, float Cy) {
        // atan2 of the pivot-minus-touch offset, in degrees from -180 to 180; only the difference
        // between two such angles is used.
        return (float) Math.toDegrees(Math.atan2(Cy - y, Cx - x));
    }

    /**
     * Moves the touch point half the scaled width left and half the scaled height down, then
     * rotates that result by the starting rotation around the touch point itself.
     */
    public PointF calculatePivotPoint(MotionEvent event) {
        Matrix matrix = new Matrix();
        float startX = event.getRawX();
        float startY = event.getRawY();

        float scaledWidth = scaleStart * transformable.getActiveTransformView().getMeasuredWidth();
        float scaledHeight = scaleStart * transformable.getActiveTransformView().getMeasuredHeight();

        matrix.postTranslate(-(scaledWidth / 2), (scaledHeight / 2));

        matrix.postRotate(rotationStart, event.getRawX(), event.getRawY());

        float[] cSmartImage = new float[]{startX, startY};
        matrix.mapPoints(cSmartImage);

        return new PointF(cSmartImage[0], cSmartImage[1]);
    }
}
