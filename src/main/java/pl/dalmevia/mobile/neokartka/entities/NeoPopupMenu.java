/*
 * PopupMenu that also stores one int, which callers set and read through the getter and setter.
 */
package pl.dalmevia.mobile.neokartka.entities;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

public class NeoPopupMenu extends PopupMenu {

	private int passedPosition;

	public NeoPopupMenu(Context context, View anchor) {
		super(context, anchor);
	}

	/**
	 * The PopupMenu constructor that takes a gravity exists only from API 19, so callers must
	 * check the version first.
	 */
	@TargetApi(19)
	public NeoPopupMenu(Context context, View anchor, int gravity) {
		super(context, anchor, gravity);
	}

	public int getPassedPosition() {
		return passedPosition;
	}

	public void setPassedPosition(int passedPosition) {
		this.passedPosition = passedPosition;
	}
}
