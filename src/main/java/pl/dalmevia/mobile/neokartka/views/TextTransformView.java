package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.widget.TextView;

import pl.dalmevia.mobile.neokartka.cardmodels.CollageTextItem;
import pl.renririo.neokartka.R;

/**
 * One text on the collage. Sizes are in px. The text sits PADDING format pixels inside the view,
 * which is the offset Collage.generateBitmap adds when it prints the text.
 */
public class TextTransformView extends TextView {
	private static final float PADDING = 50;
	private static final float STROKE = 4;
	private static final float[] PATH_DIVIDERS = new float[]{25, 10};
	private static final float PHASE_CHANGE = 3;

	private final float proportion;
	private CollageTextItem collageTextItem;
	private boolean active = false;
	private float phase = 0;
	private final Paint animationLinePaint;

	public TextTransformView(Context context, float proportion, CollageTextItem textItem) {
		super(context);
		this.proportion = proportion;
		int padding = Math.round(PADDING * proportion);
		setPadding(padding, padding, padding, padding);
		animationLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		animationLinePaint.setColor(getResources().getColor(R.color.collage_red_selection));
		animationLinePaint.setStyle(Paint.Style.STROKE);
		animationLinePaint.setStrokeWidth(STROKE);
		if (textItem.getText() == null || textItem.getText().isEmpty()) {
			textItem.setText(context.getString(R.string.insert_text));
		}
		setCollageTextItem(textItem, proportion);
	}

	public void setCollageTextItem(CollageTextItem textItem) {
		this.collageTextItem = textItem;
	}

	public void setCollageTextItem(CollageTextItem textItem, float proportion) {
		this.collageTextItem = textItem;
		setText(textItem.getText());
		setTextColor(textItem.getTextColor());
		setTextSize(textItem.getTextSize() * proportion);
		setTranslationX(textItem.getPosX() * proportion);
		setTranslationY(textItem.getPosY() * proportion);
		setRotation(textItem.getAngle());
	}

	/**
	 * Back to a new text's size, colour and straight angle; the position stays.
	 */
	public void reset(float proportion) {
		setTextColor(CollageTextItem.DEFAULT_TEXT_COLOR);
		setTextSize(CollageTextItem.DEFAULT_TEXT_SIZE * proportion);
		setRotation(0);
	}

	/** The proportion this view's translation and text size were set with. */
	public float getProportion() {
		return proportion;
	}

	public CollageTextItem getCollageTextItem() {
		return collageTextItem;
	}

	public void setActive(boolean active) {
		this.active = active;
		invalidate();
	}

	public void setText(String text) {
		super.setText(text);
		// TextView lays out again only when the height changes; the width follows the text too
		requestLayout();
	}

	public String getText() {
		CharSequence text = super.getText();
		return text == null ? null : text.toString();
	}

	/** In px, like getTextSize(). */
	@Override
	public void setTextSize(float size) {
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is the text's with its padding, whatever the parent asks, so the view covers
		// (and is hit tested on) its own text only, not the whole text layer.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
		);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (active) {
			// Advancing the dash phase on every redraw makes the outline crawl.
			phase += PHASE_CHANGE;
			animationLinePaint.setPathEffect(new DashPathEffect(PATH_DIVIDERS, phase));
			float half = STROKE / 2;
			Path path = new Path();
			path.moveTo(half, half);
			path.lineTo(getMeasuredWidth() - half, half);
			path.lineTo(getMeasuredWidth() - half, getMeasuredHeight() - half);
			path.lineTo(half, getMeasuredHeight() - half);
			path.close();
			canvas.drawPath(path, animationLinePaint);
		}
	}
}
