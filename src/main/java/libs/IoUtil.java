/*
 * Closes streams and other closeables while ignoring any exception from closing.
 */
package libs;

import java.io.Closeable;

/**
 * Helpers for streams and other closeables.
 */
public final class IoUtil {

    private IoUtil() {
    }

    /**
     * Closes the closeable, if any; a failure to close is swallowed, since the caller has nothing
     * left to do with it.
     */
    public static void closeQuietly(Closeable pCloseable) {
        // A null closeable is skipped, so a caller may pass a variable that was never assigned.
        if (pCloseable != null) {
            try {
                pCloseable.close();
            } catch (Exception e) {
            }
        }
    }
}
