/*
 * Shows a sticker image sized to its drawable's intrinsic size times a proportion. While active,
 * it draws a dashed border that appears to move because a handler redraws it every 50 ms and each
 * draw shifts the dash phase. Border width, dash lengths and phase step are divided by the view's
 * scaleX, so the border keeps roughly the same on-screen look however the container scales the
 * sticker.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.widget.ImageView;

import pl.dalmevia.mobile.neokartka.cardmodels.CollageStickerItem;
import pl.renririo.neokartka.R;

public class StickerTransformView extends ImageView {
	private static final float STROKE = 4;
	/**
	 * Dash pattern in unscaled pixels: 25 drawn, 10 skipped.
	 */
	private static final float[] PATH_DIVIDERS = new float[]{25, 10};
	private static final float PHASE_CHANGE = 3;
	private static final int ANIMATION_DELAY = 50;
	private boolean active = false;
	/**
	 * Scaled copy of PATH_DIVIDERS that onDraw hands to the dash effect, refreshed by
	 * onScaleChanged.
	 */
	private float[] pathDividers = new float[2];
	private float stroke = STROKE;
	private Runnable animationRunnable;
	private Handler handler = new Handler();
	private Paint animationLinePaint;
	private float phase = 0.0f;
	private float phaseChange;

	/**
	 * Multiplier from item coordinates and drawable pixels to this view's pixels, used for both
	 * position and measured size.
	 */
	private final float proportion;

	public StickerTransformView(Context context, float proportion) {
		super(context);

		setDrawingCacheEnabled(true);
		this.proportion = proportion;

		animationLinePaint = createAnimationLinePaint();
		// scaleX is still 1 here, so the working values start equal to the constants.
		onScaleChanged();
		setPadding(4, 4, 4, 4);
	}

	public StickerTransformView(Context context, float proportion, CollageStickerItem stickerItem) {
		this(context, proportion);
		setCollageStickerItem(stickerItem);
	}

	public void setCollageStickerItem(CollageStickerItem stickerItem) {
		this.setTranslationX(stickerItem.posX * proportion);
		this.setTranslationY(stickerItem.posY * proportion);
		this.setScaleX(stickerItem.scale);
		this.setScaleY(stickerItem.scale);
		// Must run after setScaleX: with scale 2 the stroke becomes 2, dashes 12.5 and 5, phase
		// step 1.5.
		onScaleChanged();
		this.setRotation(stickerItem.rotation);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a drawable the view measures 0 by 0.
		int w = 0;
		int h = 0;
		if (getDrawable() != null) {
			w = (int) ((float) getDrawable().getIntrinsicWidth() * proportion);
			h = (int) ((float) getDrawable().getIntrinsicHeight() * proportion);
		}

		// EXACTLY makes the size independent of what the parent offers.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
		);
	}

	public void activate() {
		active = true;
		startAnimateEdit();
	}

	public void deactivate() {
		active = false;
		stopAnimateEdit();
	}

	public void onScaleChanged() {
		stroke = STROKE / getScaleX();
		pathDividers[0] = PATH_DIVIDERS[0] / getScaleX();
		pathDividers[1] = PATH_DIVIDERS[1] / getScaleX();
		phaseChange = PHASE_CHANGE / getScaleX();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (active) {
			// Phase grows on every draw, so the periodic invalidate drives the dash movement.
			phase += phaseChange;
			animationLinePaint.setPathEffect(new DashPathEffect(pathDividers, phase));
			// Stroke width is rounded up to whole pixels; the path below uses the unrounded
			// half-stroke inset to keep the line inside the bounds.
			animationLinePaint.setStrokeWidth((float) Math.ceil(stroke));
			Path path = new Path();
			path.moveTo(stroke / 2, stroke / 2);
			path.lineTo(getMeasuredWidth() - stroke / 2, stroke / 2);
			path.lineTo(getMeasuredWidth() - stroke / 2, getMeasuredHeight() - stroke / 2);
			path.lineTo(stroke / 2, getMeasuredHeight() - stroke / 2);
			path.lineTo(stroke / 2, stroke / 2);
			canvas.drawPath(path, animationLinePaint);
		}
	}


	/**
	 * The runnable reposts itself after each invalidate, so redraws continue until stopAnimateEdit
	 * removes it.
	 */
	private void startAnimateEdit() {
		animationRunnable = new Runnable() {
			@Override
			public void run() {
				invalidate();
				handler.postDelayed(animationRunnable, ANIMATION_DELAY);
			}
		};
		handler.postDelayed(animationRunnable, ANIMATION_DELAY);
	}

	private void stopAnimateEdit() {
		handler.removeCallbacks(animationRunnable);
		// A last redraw with active false erases the border.
		invalidate();
	}


	private Paint createAnimationLinePaint() {
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setColor(getResources().getColor(R.color.collage_red_selection));
		linePaint.setStyle(Paint.Style.STROKE);
		return linePaint;
	}

}
