/*
 * Reads the default display's width or height in pixels from the activity's window manager.
 */
package pl.dalmevia.mobile.neokartka.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Size of the screen in px.
 */
public class ScreenHelper {

	public static int getScreenWidth(Activity activity) {
		return metrics(activity).widthPixels;
	}

	public static int getScreenHeight(Activity activity) {
		return metrics(activity).heightPixels;
	}

	private static DisplayMetrics metrics(Activity activity) {
		// A fresh query on each call, so the result follows the current rotation.
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
}
