/*
 * Stand-in for the Fabric SDK, which no registry serves: with() only remembers that it was
 * called; the kits report nothing off the device.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }
}
