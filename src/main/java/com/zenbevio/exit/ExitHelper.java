package com.zenbevio.exit;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExitHelper {
    /**
     * Finishes the context when it is an Activity, then ends the process on the main looper.
     */
    public static void exitApp(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        new Handler(Looper.getMainLooper()).post(new ExitHelper$1());
    }
}
