/*
 * Holds one piece of on-screen text together with its color, size and typeface, an anti-aliased
 * Paint set up from them, and the pixel box that the string measures with that paint. Whenever the
 * text or the size changes, the box is measured again, so getVisibleX, getVisibleY and
 * setVisiblePoint always work from the current string. textX and textY are the drawing origin, and
 * the visible point is the top-left corner of the measured box relative to that origin.
 */
package pl.dalmevia.mobile.neokartka.entities;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.Serializable;

public class MovedText implements Serializable {

	private Typeface typeface;

	/**
	 * Drawing origin of the text; the corners of bounds are offsets from this point.
	 */
	public float textX, textY;

	public Paint paint;
	/**
	 * Measured by Paint.getTextBounds with the origin at (0,0), so top is usually negative for
	 * text above the baseline.
	 */
	public Rect bounds;

    private String text;

	private int textColor;
	public int colorIndex;
	private float textSize;

	public boolean isToDraw = false;

	public MovedText(String text, int textColor, float textSize, Typeface typeface) {
		this.text = text;
		this.textColor = textColor;
		this.textSize = textSize;
		this.typeface = typeface;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		bounds = new Rect();
		// The text must be non-null, because length() is called on it here and in every setter
		// that measures.
		paint.getTextBounds(this.text, 0, this.text.length(), bounds);
		recalculatBounds();
	}

	/**
	 * Color does not change the measured size, so bounds are left as they are.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		this.paint.setColor(this.textColor);
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		paint.setTextSize(this.textSize);
		bounds = new Rect();
		paint.getTextBounds(this.text, 0, this.text.length(), bounds);
		recalculatBounds();
	}

	public String getText() {
		return text;
	}

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

	public void setText(String text) {
		this.text = text;
		bounds = new Rect();
		paint.getTextBounds(this.text, 0, this.text.length(), bounds);
		recalculatBounds();
	}


	public void setTextAtributs(String text, float textSize) {
		this.text = text;
		this.textSize = textSize;
		paint.setTextSize(this.textSize);
		bounds = new Rect();
		paint.getTextBounds(this.text, 0, this.text.length(), bounds);
		recalculatBounds();
	}

	/**
	 * The color is applied before measuring, but only the text and the size affect the result.
	 */
	public void setTextAtributs(String txt, float sizeText, int textColor){
		this.textColor = textColor;
		paint.setColor(this.textColor);
		this.text = txt;
		this.textSize = sizeText;
		paint.setTextSize(this.textSize);
		bounds = new Rect();
		paint.getTextBounds(this.text, 0, this.text.length(), bounds);
		recalculatBounds();
	}

	public float getVisibleX(){
		return bounds.left + textX;
	}

	/**
	 * For example, bounds.top = -30 and textY = 100 give a visible top of 70.
	 */
	public float getVisibleY(){
		return bounds.top + textY;
	}

    /**
     * The inverse of getVisibleX and getVisibleY: with p.y = 70 and bounds.top = -30, textY
     * becomes 100.
     */
    public void setVisiblePoint(PointF p){
        this.textX = p.x - bounds.left;
        this.textY = p.y - bounds.top;
    }

	private void recalculatBounds(){
	}

}
