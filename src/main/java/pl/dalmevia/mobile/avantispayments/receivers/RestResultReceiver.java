/*
 * Relays every result sent to this ResultReceiver to a swappable Receiver callback, on the Handler
 * given to the constructor; while no callback is set, results are dropped.
 */
package pl.dalmevia.mobile.avantispayments.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class RestResultReceiver extends ResultReceiver {
	public Receiver callback;
	
	public RestResultReceiver(Handler handler) {
		super(handler);
	}

	public void setCallback(Receiver callback) {
		this.callback = callback;
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		if (callback != null) {
			callback.onReceiveResult(resultCode, resultData);
		}
	}
}
