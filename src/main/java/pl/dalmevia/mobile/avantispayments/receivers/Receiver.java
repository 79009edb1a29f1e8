/*
 * Callback for results reported by the payments service, with the status codes used as resultCode.
 */
package pl.dalmevia.mobile.avantispayments.receivers;

import android.os.Bundle;

public interface Receiver {
public void onReceiveResult(int resultCode, Bundle resultData);
	
	public static final int STATUS_RUNNING = 0;
	public static final int STATUS_FINISHED = 1;
	public static final int STATUS_ERROR = 2;
}
