package pl.dalmevia.mobile.neokartka.listener;

import android.view.View;

/**
 * A click on a button inside a list row.
 */
public interface OnListButtonClickListener {
	void onButtonClick(int position, View v, int viewId);
}
