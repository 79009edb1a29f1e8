/*
 * FontTextView that, while it has no text, draws light grey horizontal rules spaced one line
 * height apart. The rule count fills the measured height and is capped by the optional linesCount
 * attribute.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import pl.renririo.neokartka.R;

public class LinedFontTextView extends FontTextView {
    private Paint mPaint;
    private Rect mRect;
    private int maxLines;

    public LinedFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LinedFontTextView);
        // -1 means no cap.
        maxLines = attributes.getInteger(R.styleable.LinedFontTextView_linesCount, -1);
        attributes.recycle();

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFFDDDDDD);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(getText())) {
            // Height 300 with line height 40 gives 7 rules; linesCount 5 reduces that to 5, while
            // linesCount 10 leaves 7.
            int count = getMeasuredHeight() / getLineHeight();
            int baseline = getLineBounds(0, mRect);
            count = maxLines == -1 || maxLines >= count ? count : maxLines;

            // Reducing the first baseline modulo the line height puts the first rule inside the
            // top slot: baseline 50 with line height 40 gives 12.
            baseline = baseline % getLineHeight() + 2;

            for (int i = 0; i < count; i++) {

                canvas.drawLine(mRect.left, baseline + i * getLineHeight(), mRect.right, baseline + i * getLineHeight(), mPaint);

            }


        }

        // Rules are drawn first, so any hint text renders over them.
        super.onDraw(canvas);
    }
}
