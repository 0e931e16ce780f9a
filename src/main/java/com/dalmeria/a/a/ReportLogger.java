/*
 * Keeps one eagerly built instance whose log writes the message to Android's info log under the
 * given tag.
 */
package com.dalmeria.a.a;

import android.util.Log;

public class ReportLogger {
    private static final ReportLogger instance = new ReportLogger();

    public static ReportLogger getInstance() {
        return instance;
    }

    public void log(String tag, String message) {
        Log.i(tag, message);
    }
}
