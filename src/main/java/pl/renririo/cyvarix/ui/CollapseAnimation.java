/*
 * Slides a view up out of sight by animating its top margin from its current value to minus its
 * height, with an accelerating interpolator. The end margin is read on the first frame rather than
 * in the constructor, so it uses the height the view has when the animation starts.
 */
package pl.renririo.cyvarix.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CollapseAnimation extends Animation {
    private View mAnimatedView;
    private int mMarginStart, mMarginEnd;
    private ViewGroup.MarginLayoutParams mViewLayoutParams;

    public CollapseAnimation(View view) {
        mAnimatedView = view;
        mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mMarginStart = mViewLayoutParams.topMargin;
        mViewLayoutParams.topMargin = mMarginStart;
        mAnimatedView.setLayoutParams(mViewLayoutParams);
        setInterpolator(new AccelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime == 0) {
            mMarginEnd = -mAnimatedView.getHeight();
        }
        // Linear blend between start and end margins. With a start of 10 and a height of 100, the
        // end is −100, and at time 0.5 the margin is (−110×0.5)+10 = −45.
        mViewLayoutParams.topMargin = (int) ((mMarginEnd - mMarginStart) * interpolatedTime) + mMarginStart;
        mAnimatedView.setLayoutParams(mViewLayoutParams);
    }

}
