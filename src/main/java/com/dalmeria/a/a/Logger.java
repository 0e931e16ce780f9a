package com.dalmeria.a.a;

import android.util.Log;

public class Logger {
    /**
     * Writes the parts, joined by spaces, to Android's debug log under the tag.
     */
    public static void log(String tag, String... parts) {
        Log.d(tag, String.join(" ", parts));
    }
}
