/*
 * Frame layout whose height follows its width at a fixed ratio, so children get a box of that
 * shape whatever height the parent offers.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import pl.renririo.neokartka.R;

public class CustomFrameLayout extends FrameLayout {

    /**
     * Width divided by height; a value of 0 turns the sizing off.
     */
    private float ratio = 1.3744222f;

    public CustomFrameLayout(Context context) {
        super(context);
    }

    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFrameLayout);
        a.recycle();
    }

    public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFrameLayout);
        a.recycle();
    }

    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        if(ratio == 0.0f) {
            super.onMeasure(wMeasureSpec, hMeasureSpec);
            return;
        }

        super.onMeasure(wMeasureSpec, hMeasureSpec);
        int fragmentWidth = getMeasuredWidth();

        // With no width yet, the measurement stays as the parent allowed.
        if(fragmentWidth<=0)
        {
            super.onMeasure(wMeasureSpec, hMeasureSpec);
            return;
        }

        // For example, a width of 1000 gives a height of 727, truncated.
        int newHeight = (int)(fragmentWidth / ratio);
        setMeasuredDimension(fragmentWidth, newHeight);
        // Measures again with the computed height as an exact spec, so children are laid out
        // within that height.
        super.onMeasure(wMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY));
        return;
    }

}
