package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics framework's start-up: logs the kits it is given.
 */
public class Fabric {
    /**
     * This stub only logs the count, while Fabric itself initializes each kit it is given.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", kits.length + " kits started");
    }
}
