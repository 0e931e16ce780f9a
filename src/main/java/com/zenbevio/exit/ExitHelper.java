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
        // Terminates the process when run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Exit status 0 signals normal termination; this call never returns.
                System.exit(0);
            }
        });
    }
}
