/*
 * Lets the user drag, pinch-scale and rotate a single bitmap. The transform is held as position,
 * scale and angle fields, and the bitmap is drawn through a matrix built from them. Every touch
 * goes to a ScaleGestureDetector and a RotationGestureDetector first; one-finger moves translate
 * the bitmap only while no scale is in progress. Every rebuild uses the same order: rotate about
 * the bitmap's centre, scale about the origin, then translate by the position. setBitmap must come
 * before setCollageItem, which reads the bitmap's size without a null check.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import pl.dalmevia.mobile.neokartka.cardmodels.CollageItem;
import pl.dalmevia.mobile.neokartka.gesture.RotationGestureDetector;

public class CollageItemTransformView extends View {

    private ScaleGestureDetector mDetector;
    private RotationGestureDetector mRotationDetector;

    private float mLastX;
    private float mLastY;

    private Bitmap mBitmap;
    private float mPosX;
    private float mPosY;
    /**
     * Starts at 1, meaning no scaling; the scale gesture keeps it between 0.3 and 1.
     */
    private float mScale = 1.f;
    private float mAngle = 0;

    /**
     * Id of the pointer from the latest ACTION_DOWN, reset on ACTION_UP. Moves are applied only
     * while the first pointer still has this id.
     */
    private int pointer = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = -1;
    private Paint paint = new Paint();
    private Matrix mMatrix;
    /**
     * Set by onScaleEnd so that the next tracked move only records the finger position. Otherwise
     * the gap between the point saved before the pinch and the current finger would be added to
     * the position as a jump.
     */
    boolean scaledEnd = false;

    public CollageItemTransformView(Context context) {
        super(context);

        mMatrix = new Matrix();
        mDetector = new ScaleGestureDetector(context, new Listener());
        mRotationDetector = new RotationGestureDetector(rotationGestureListener);
        context.getResources().getDisplayMetrics();
        mPosX = 0;
        mPosY = 0;

    }

    public CollageItemTransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        mDetector = new ScaleGestureDetector(context, new Listener());
        mRotationDetector = new RotationGestureDetector(rotationGestureListener);
    }

    public CollageItemTransformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mMatrix = new Matrix();
        mDetector = new ScaleGestureDetector(context, new Listener());
        mRotationDetector = new RotationGestureDetector(rotationGestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false declines the stream, so this view and its detectors get no further
        // events from that gesture.
        if (mBitmap == null) {
            return false;
        }

        // Both detectors see every event, including those the switch below ignores, so they can
        // follow the second finger.
        mDetector.onTouchEvent(ev);
        mRotationDetector.onTouchEvent(ev);

        // Don't move it while scaling
        if (mDetector.isInProgress()) {
            return true;
        }

        // Unmasked, so ACTION_POINTER_DOWN and ACTION_POINTER_UP carry a pointer index and match
        // no case below.
        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointer = ev.getPointerId(ev.getActionIndex());
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:

                // For ACTION_MOVE the action index is 0, so this compares the first pointer's id
                // with the one saved on down.
                if (pointer != ev.getPointerId(ev.getActionIndex())) {
                    break;
                }
                if (scaledEnd) {
                    scaledEnd = false;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                    break;
                }
                float x = ev.getX();
                float y = ev.getY();

                // The position adds the raw finger delta in view pixels. For example, moving from
                // (100, 100) to (130, 90) adds 30 to mPosX and −10 to mPosY.
                mPosX += x - mLastX;
                mPosY += y - mLastY;

                mLastX = x;
                mLastY = y;
                // intrinsic size of bitmap
                float imageWidth = mBitmap.getWidth();
                float imageHeight = mBitmap.getHeight();

                mMatrix.reset();
                // Rotating about the unscaled centre keeps that centre fixed, so mPosX and mPosY
                // act as the top-left of the scaled, unrotated bounds. Example: a 200x100 bitmap
                // at scale 0.5 and position (40, 60) has its centre at (90, 85).
                mMatrix.postRotate(mAngle, imageWidth / 2, imageHeight / 2);
                mMatrix.postScale(mScale, mScale);
                mMatrix.postTranslate(mPosX, mPosY);

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                pointer = INVALID_POINTER_ID;
                break;
        }

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            int saveCount = canvas.getSaveCount();
            canvas.save();
            // Filtering smooths the bitmap when the matrix scales or rotates it.
            paint.setFilterBitmap(true);
            canvas.drawBitmap(mBitmap, mMatrix, paint);
            canvas.restoreToCount(saveCount);
        }
    }

    private class Listener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true accepts every scale gesture.
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // Keeps the scale between 0.3 and 1. A step past a bound sets the bound and
            // rebuilds the matrix. For example, 0.9 × 1.2 = 1.08 sets the scale to 1.
            if (mScale * scaleFactor > .3f) {
                if (mScale * scaleFactor < 1f) {
                    mScale *= scaleFactor;

                    // intrinsic size of bitmap
                    float imageWidth = mBitmap.getWidth();
                    float imageHeight = mBitmap.getHeight();
                    // focus center to bitmap's top-left corner
                    float sx = detector.getFocusX();
                    float sy = detector.getFocusY();
                    // Shifts the position so the bitmap point under the focus stays put. Example:
                    // position (100, 100), focus (200, 200) and factor 0.9 give px 100, psx 90 and
                    // dtx −10, so mPosX becomes 110, and 110 + 90 is still 200.
                    float px = sx - mPosX;
                    float py = sy - mPosY;
                    // calculate scaled center point (actual size)
                    float psx = px * scaleFactor;
                    float psy = py * scaleFactor;
                    // calculate delta for postTranslate
                    float dtx = psx - px;
                    float dty = psy - py;
                    // subtract and update translation
                    mPosX -= dtx;
                    mPosY -= dty;
                    mMatrix.reset();
                    mMatrix.postRotate(mAngle, imageWidth / 2, imageHeight / 2);
                    mMatrix.postScale(mScale, mScale);
                    mMatrix.postTranslate(mPosX, mPosY);
                    invalidate();
                    return true;
                } else {
                    mScale = 1f;
                    // The clamp branches leave the position unchanged, so the image snaps about
                    // its translated top-left rather than about the focus.
                    rebuildMatrix();
                    return true;
                }
            } else {
                mScale = .3f;
                rebuildMatrix();
                return true;
            }
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaledEnd = true;
        }
    }

    private void rebuildMatrix() {
        float imageWidth = mBitmap.getWidth();
        float imageHeight = mBitmap.getHeight();
        mMatrix.reset();
        mMatrix.postRotate(mAngle, imageWidth / 2, imageHeight / 2);
        mMatrix.postScale(mScale, mScale);
        mMatrix.postTranslate(mPosX, mPosY);
        invalidate();
    }

    public void setBitmap(Bitmap bitmap) {
        // A null argument recycles the current bitmap before dropping it, so callers must not use
        // that bitmap afterwards. A non-null one replaces the old bitmap without recycling it and
        // without redrawing.
        if (bitmap != null) {
            this.mBitmap = bitmap;
        } else {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setCollageItem(CollageItem collageItem, float ratio) {
        // Only the position is multiplied by ratio; scale and angle are used as stored. For
        // example, a stored posX of 400 with ratio 0.5 places the bitmap at 200 view pixels.
        mMatrix = new Matrix();
        mMatrix.reset();
        mPosX = collageItem.getPosX() * ratio;
        mPosY = collageItem.getPosY() * ratio;
        mScale = collageItem.getScale();
        mAngle = collageItem.getAngle();

        float imageWidth = mBitmap.getWidth();
        float imageHeight = mBitmap.getHeight();

        mMatrix.postRotate(mAngle, imageWidth / 2, imageHeight / 2);
        mMatrix.postScale(mScale, mScale);
        mMatrix.postTranslate(mPosX, mPosY);
        invalidate();
    }

    private RotationGestureDetector.OnRotationGestureListener rotationGestureListener =
            new RotationGestureDetector.OnRotationGestureListener() {
                // Angle saved when the gesture begins. Each onRotation sets mAngle to this minus
                // the detector's angle, so that angle is taken as the total since the start; for
                // example, 30 minus 10 gives 20.
                private float startAngle = 0;

                @Override
                public void onRotationBegin(RotationGestureDetector detector) {
                    startAngle = mAngle;
                }

                @Override
                public void onRotation(RotationGestureDetector detector) {
                    mAngle = startAngle - detector.getAngle();
                    // intrinsic size of bitmap
                    float imageWidth = mBitmap.getWidth();
                    float imageHeight = mBitmap.getHeight();

                    mMatrix.reset();
                    mMatrix.postRotate(mAngle, imageWidth / 2, imageHeight / 2);
                    mMatrix.postScale(mScale, mScale);
                    mMatrix.postTranslate(mPosX, mPosY);
                }
            };

    public float getAngle() {
        return mAngle;
    }

    /**
     * In view pixels, after the ratio applied by setCollageItem and any drags.
     */
    public float getPosX() {
        return mPosX;
    }

    public float getPosY() {
        return mPosY;
    }

    public float getScale() {
        return mScale;
    }
}
