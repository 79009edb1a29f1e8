package pl.renririo.cyvarix.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import pl.renririo.cyvarix.R;

/**
 * Draws the round pins of marker groups: a circle with the number of markers it stands for.
 * Bitmaps are kept per count, so each size is drawn once.
 */
public class PinFactory {

    private final float density;
    private final int color;
    private final android.util.SparseArray<Bitmap> cache = new android.util.SparseArray<>();

    public PinFactory(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        color = context.getResources().getColor(R.color.cyvarix_red);
    }

    /**
     * The pin grows with the number of digits, e.g. 7 gives a 36 dp circle and 1234 a 54 dp one.
     */
    public Bitmap getPin(int count) {
        Bitmap pin = cache.get(count);
        if (pin != null) {
            return pin;
        }
        String text = String.valueOf(count);
        int size = (int) ((30 + 6 * text.length()) * density);
        pin = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        cache.put(count, pin);
        return pin;
    }
}
