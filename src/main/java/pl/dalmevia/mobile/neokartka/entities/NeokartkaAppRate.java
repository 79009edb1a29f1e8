/*
 * Stores one yes/no flag under "rateApp" in a private preferences file, and it reads as true until
 * it has been written. Reads and writes are synchronized on the instance.
 */
package pl.dalmevia.mobile.neokartka.entities;

import android.content.Context;
import android.content.SharedPreferences;

public class NeokartkaAppRate {

	private static final String PREFS_NAME = "neokartkaRatePrefs";
	private static final String PREFS_RATE = "rateApp";

	private Context context;
	private SharedPreferences mNeokartkaPreferences;

	private SharedPreferences.Editor mEditor;

	private boolean mShowRate;

	public NeokartkaAppRate(Context context) {
		this.context = context;
		// Mode 0 is Context.MODE_PRIVATE.
		mNeokartkaPreferences = context.getSharedPreferences(PREFS_NAME, 0);
		mEditor = mNeokartkaPreferences.edit();
		mShowRate = mNeokartkaPreferences.getBoolean(PREFS_RATE, true);
	}

	public synchronized boolean isShowRate() {
		// Reads the stored value again on every call, so a change made through another instance is
		// seen.
		mShowRate = mNeokartkaPreferences.getBoolean(PREFS_RATE, true);
		return mShowRate;
	}

	public synchronized void setShowRate(boolean showRate) {
		this.mShowRate = showRate;
		// commit() writes to storage synchronously before it returns.
		this.mEditor.putBoolean(PREFS_RATE, this.mShowRate).commit();
	}

}
