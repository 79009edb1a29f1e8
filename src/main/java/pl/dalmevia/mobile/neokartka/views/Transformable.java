package pl.dalmevia.mobile.neokartka.views;

import android.view.View;

/**
 * A container whose active view is scaled and rotated by a drag on its transform handle
 * (OnTransformButtonTouchListener).
 */
public interface Transformable {

	View getActiveTransformView();

	void onTransformationStart();

	void onTransformationFinish();

	void onTransform(Transformable container, float scale, float rotation);
}
