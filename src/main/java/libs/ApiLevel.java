/*
 * Reports the API level of the running device and whether it is Lollipop or later.
 */
package libs;

import android.os.Build;

/**
 * The API level of the running device.
 */
public final class ApiLevel {

    private ApiLevel() {
    }

    /**
     * Returns the running API level.
     */
    public static int sdkInt() {
        // Read on every call, so a test that rewrites Build.VERSION.SDK_INT through reflection
        // changes the result and the Lollipop check.
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns whether the running API level is Lollipop (21) or later.
     */
    public static boolean isAtLeastLollipop() {
        return sdkInt() >= Build.VERSION_CODES.LOLLIPOP;
    }
}
