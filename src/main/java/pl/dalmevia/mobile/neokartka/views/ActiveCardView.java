/*
 * Draws its drawable through an image matrix built from a card format. BitmapHelper supplies a
 * matrix that fits the drawable's intrinsic size to the format, and the view then scales that
 * matrix by its measured width over the format's pixel width. The matrix is rebuilt when the
 * format is set, when the drawable changes and after each measure. Nothing is applied until both a
 * drawable and a format exist, so those calls can come in any order.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.dalmevia.mobile.neokartka.utils.BitmapHelper;

public class ActiveCardView extends ImageView {

    private Format format;

    public ActiveCardView(Context context) {
        super(context);
        init();
    }

    public ActiveCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ActiveCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The MATRIX scale type is what makes setImageMatrix take effect; the other scale types
        // compute their own matrix.
        setScaleType(ScaleType.MATRIX);
    }

    public void setFormat(Format format) {
        this.format = format;
        updateMatrix();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Rebuilt here because the ratio below depends on getMeasuredWidth, which is 0 before the
        // first measure.
        updateMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateMatrix();
    }

    private void updateMatrix() {
        if (getDrawable() != null && format != null) {
            Matrix fillingMatrixForFormatCuttingBleeds = BitmapHelper.getFillingMatrixForFormatCuttingBleeds(
                    format,
                    getDrawable().getIntrinsicWidth(),
                    getDrawable().getIntrinsicHeight()
            );
            // Converts format pixels to view pixels. For example, a view measured 540 wide with a
            // format 1080 pixels wide gives 0.5. Only the width is used, and the same factor is
            // applied to both axes. postScale runs after the filling matrix, so it scales the
            // already fitted image.
            float ratio = (float)getMeasuredWidth() / format.getPixelWidth();
            fillingMatrixForFormatCuttingBleeds.postScale(ratio, ratio);
            setImageMatrix(fillingMatrixForFormatCuttingBleeds);
        }
    }
}
