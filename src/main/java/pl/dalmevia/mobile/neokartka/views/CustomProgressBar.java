/*
 * Image view that animates a loader by drawing ten progressively cropped copies of one image, cut
 * once in init. Auto-run mode steps a frame index down from 9 to 0 and wraps, drawing one frame
 * per pass and calling invalidate() to request the next. finishAnimation and startAnimation switch
 * between that sequence and the full image.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import pl.renririo.neokartka.R;

public class CustomProgressBar extends ImageView {

    private Paint paint;
    private int progress = 9;
    private boolean modeAutoRun = true;
    private Bitmap[] bitmapAnimation;
    private int bitmapHeight;
    private int animationPeriod;
    private boolean lastDraw = false;

    public CustomProgressBar(Context context) {
        super(context);

        init();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init()
    {
        paint = new Paint();
        paint.setAntiAlias(true);
        // cache full animation image
        Bitmap bitmap =  BitmapFactory.decodeResource(getResources(), R.drawable.loader_full);
        while (bitmap.getHeight() < 0 || bitmap.getWidth() < 0 ) {
        }
        // slice full for separate animation images
        bitmapAnimation = new Bitmap[10];
        animationPeriod = 10;

        for (int i = 0; i < bitmapAnimation.length; i++) {
            // Frame i drops the top i tenths of the image: with a height of 200, frame 3 starts at
            // row 60 and is 140 rows tall.
            bitmapAnimation[i] = Bitmap.createBitmap(bitmap, 0, animationPeriod * i * bitmap.getHeight() / 100 , bitmap.getWidth(), bitmap.getHeight() - animationPeriod * i * bitmap.getHeight() / 100);
        }

        bitmapHeight = bitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(modeAutoRun) { // auto run animation
            // Counts down, then wraps to the last frame, so 0 becomes 9.
            if (progress > 0) {
                --progress;
            } else {
                progress = bitmapAnimation.length - 1;
            }

            if(lastDraw) {
                canvas.drawBitmap(bitmapAnimation[0], 0, 0, paint);
            } else {
                // Each cropped frame is drawn at the row it was cut from, so its bottom stays
                // aligned with the bottom of the full image.
                canvas.drawBitmap(bitmapAnimation[progress], 0, progress * animationPeriod * bitmapHeight / 100, paint);
            }

            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            invalidate();
        } else { // draw current frame without advancing

            if(lastDraw) {
                canvas.drawBitmap(bitmapAnimation[0], 0, 0, paint);
            } else {
                canvas.drawBitmap(bitmapAnimation[progress], 0, progress * animationPeriod * bitmapHeight / 100, paint);
            }
        }
    }

    /**
     * Replaces the frames; period and height feed the same offset formula. progress is not reset,
     * so the new array needs more entries than the current progress.
     */
    public void setCustomAnimation(Bitmap[] animation, int period, int height) {
        bitmapAnimation = animation;
        animationPeriod = period;
        bitmapHeight = height;
    }

    /**
     * Later draws show frame 0, the whole image, at the origin.
     */
    public synchronized void finishAnimation() {
        lastDraw = true;
    }

    public synchronized void startAnimation() {
        lastDraw = false;
    }
}
