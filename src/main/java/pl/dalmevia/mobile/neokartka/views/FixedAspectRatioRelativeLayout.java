/*
 * Sizes a RelativeLayout so its width-to-height ratio equals aspectRatio, shrinking whichever side
 * is too long for the space offered. The ratio comes from the aspectRatio XML attribute or from
 * setAspectRatio, and onMeasure reads it on each pass. After measuring, an optional
 * OnMeasureListener gets the width and height taken from the specs handed to super.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import pl.renririo.neokartka.R;

public class FixedAspectRatioRelativeLayout extends RelativeLayout{

    /**
     * Width divided by height; 1.3333f (4:3) when the XML attribute is absent.
     */
    private float aspectRatio;

    private OnMeasureListener onMeasureListener;

    public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FixedAspectRatioRelativeLayout);

        aspectRatio = a.getFloat(R.styleable.FixedAspectRatioRelativeLayout_aspectRatio, 1.3333f);
        a.recycle();
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
        this.onMeasureListener = onMeasureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // A zero side would make the ratio meaningless or divide by zero, so default measurement
        // is used and the listener is not called.
        if (originalWidth == 0 || originalHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int finalWidth, finalHeight;
        // With ratio 1.3333, 800x400 gives 2.0, so width becomes exactly (int)(400*1.3333)=533;
        // 400x800 gives 0.5, so height becomes (int)(400/1.3333)=300 while the width spec is kept.
        boolean widthDriven = (float) originalWidth / originalHeight >= aspectRatio;

        finalWidth = widthMeasureSpec;
        finalHeight = heightMeasureSpec;

        if (widthDriven) {
            finalWidth = MeasureSpec.makeMeasureSpec(
                    (int) (originalHeight * aspectRatio), MeasureSpec.EXACTLY);
        } else {
            finalHeight = MeasureSpec.makeMeasureSpec(
                    (int) (originalWidth / aspectRatio), MeasureSpec.EXACTLY);
        }

        super.onMeasure(finalWidth, finalHeight);
        if (onMeasureListener != null) {
            onMeasureListener.onLayoutMeasured(
                    this, MeasureSpec.getSize(finalWidth), MeasureSpec.getSize(finalHeight));
        }
    }

    public interface OnMeasureListener {
        void onLayoutMeasured(FixedAspectRatioRelativeLayout view, int width, int height);
    }
}
