package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the transform view of the collage field being edited.
 */
public class CollageItemView extends FrameLayout {

	public CollageItemView(Context context) {
		super(context);
	}

	public CollageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
