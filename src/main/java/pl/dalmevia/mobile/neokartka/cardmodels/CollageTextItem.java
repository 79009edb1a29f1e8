package pl.dalmevia.mobile.neokartka.cardmodels;

import android.graphics.Color;

import java.io.Serializable;

import pl.dalmevia.mobile.neokartka.views.TextTransformView;

/**
 * One text on the card front. Position and text size are in format pixels; the view shows them
 * multiplied by the view's proportion.
 */
public class CollageTextItem implements Serializable {

	/** Palette colour color_picker_15, the editor's default button. */
	public static final int DEFAULT_TEXT_COLOR = Color.BLACK;
	public static final float DEFAULT_TEXT_SIZE = 120f;

	private String text = "";
	private int textColor = DEFAULT_TEXT_COLOR;
	private float textSize = DEFAULT_TEXT_SIZE;
	private float posX = 0;
	private float posY = 0;
	private float angle = 0;

	public CollageTextItem() {
	}

	public CollageTextItem(CollageTextItem toClone) {
		this.text = toClone.text;
		this.textColor = toClone.textColor;
		this.textSize = toClone.textSize;
		this.posX = toClone.posX;
		this.posY = toClone.posY;
		this.angle = toClone.angle;
	}

	/**
	 * Translation and text size are divided into unscaled units.
	 */
	public void getParamsFromTransformView(TextTransformView textView, float scaleFactor) {
		this.text = textView.getText();
		this.textColor = textView.getCurrentTextColor();
		this.textSize = textView.getTextSize() / scaleFactor;
		this.posX = textView.getTranslationX() / scaleFactor;
		this.posY = textView.getTranslationY() / scaleFactor;
		this.angle = textView.getRotation();
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getTextColor() {
		return textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public float getPosX() {
		return posX;
	}

	public float getPosY() {
		return posY;
	}

	public float getAngle() {
		return angle;
	}
}
