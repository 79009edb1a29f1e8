/*
 * ImageView that measures itself to the largest size with its drawable's intrinsic aspect ratio
 * that fits inside the offered width and height, always passing EXACTLY specs to super. Without a
 * usable drawable it measures 0x0.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PredefinedImageView extends ImageView {
    public PredefinedImageView(Context context) {
        super(context);
    }

    public PredefinedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PredefinedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero intrinsic side would divide by zero below, so such drawables take the 0x0 branch.
        if (getDrawable() != null && getDrawable().getIntrinsicWidth() != 0 && getDrawable().getIntrinsicHeight() != 0) {

            float optimalDiameter = getDrawable().getIntrinsicWidth();
            float optimalHeight = getDrawable().getIntrinsicHeight();

            // If the image is relatively taller than the space, height is kept and width shrinks;
            // otherwise width is kept. A 200x100 drawable in 300x300 gives 0.5, not above 1.0, so
            // height becomes (int)(300/200*100)=150.
            if (optimalHeight / optimalDiameter > (float) height / (float) width) {
                width = (int) (((float) height / (float) optimalHeight) * optimalDiameter);
            } else {
                height = (int) (((float) width / (float) optimalDiameter) * optimalHeight);
            }

            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        }
    }
}
