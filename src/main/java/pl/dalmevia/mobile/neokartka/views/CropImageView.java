/*
 * Recomputes its image matrix each time its frame is set, so that the drawable fills the view with
 * a fixed margin cut from every edge. The margin is PRINT_MARGIN units of a WIDTH by HEIGHT
 * reference size. It is converted into the drawable's own pixels separately for each axis before
 * the scale and offset are applied.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView  extends ImageView {

    public static final int PRINT_MARGIN = 53;
    private static final float WIDTH = 2676;
    private static final float HEIGHT = 1947;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Skipped in the editor preview and when the new frame has no width or height. Uses the
        // size of the new frame.
        if (!isInEditMode() && getDrawable() != null && (r - l) != 0 && (b - t) != 0) {
            Matrix matrix = getImageMatrix();
            // sx and sy convert reference units to drawable pixels. For example, a 1338-pixel-wide
            // drawable gives sx 0.5, so 26.5 pixels are cut from each side and the remaining 1285
            // are scaled to the view width.
            float sx = getDrawable().getIntrinsicWidth() / WIDTH;
            float sy = getDrawable().getIntrinsicHeight() / HEIGHT;

            matrix.setScale(
                    (r - l) / (getDrawable().getIntrinsicWidth() - (sx * 2 * PRINT_MARGIN)),
                    (b - t) / (getDrawable().getIntrinsicHeight() - (sy * 2 * PRINT_MARGIN)),
                    0, 0
            );
            // preTranslate applies this shift before the scale, so the margin is removed in
            // drawable pixels and the remaining image is then scaled to the frame.
            matrix.preTranslate(-PRINT_MARGIN * sx, -PRINT_MARGIN * sy);
            setImageMatrix(matrix);
        }
        return super.setFrame(l, t, r, b);
    }
}
