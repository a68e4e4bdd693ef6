/*
 * Logs error messages under a fixed tag and never throws.
 */
package libs;

import android.util.Log;

/**
 * Reports errors; the caller decides whether to throw afterwards.
 */
public final class Errors {

    private Errors() {
    }

    /**
     * Logs the message as an error.
     */
    public static void fail(String pMessage) {
        // Only logs; a caller that must stop has to throw on its own.
        Log.e("ERRORS", pMessage);
    }
}
