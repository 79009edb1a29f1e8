package pl.dalmevia.mobile.neokartka.listener;

/**
 * A click on one of the editor's text slots.
 */
public interface OnTextClickListener {
	void onTextClick(int slot);
}
