package pl.dalmevia.mobile.neokartka.receivers;

import android.os.Bundle;

/**
 * Receiver for internal services communication.
 */
public interface Receiver {

    /**
     * Values for resultCode in onReceiveResult: running, finished or error.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    /**
     * @param resultCode service's result status
     * @param resultData optional bundle with additional data
     */
    public void onReceiveResult(int resultCode, Bundle resultData);
}
