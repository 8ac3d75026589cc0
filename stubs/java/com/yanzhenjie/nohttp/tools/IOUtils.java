// Stand-in for the NoHttp library (not served by the registries): its stream helper.
package com.yanzhenjie.nohttp.tools;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
    private IOUtils() {
    }

    /** Closes the stream if not null, ignoring an IOException. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
