/*
 * Closes a Closeable without letting an IOException escape. A null argument does nothing, and a
 * failed close is only logged as a warning through L.
 */
package com.galratix.android.lib.coresdk.utility;

import java.io.Closeable;
import java.io.IOException;

public final class ResourceUtil {

    private ResourceUtil() {
        throw new UnsupportedOperationException();
    }

    /** null は無視し、close() の例外は握りつぶす */
    public static void safetyClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            L.w("close failed", e);
        }
    }
}
