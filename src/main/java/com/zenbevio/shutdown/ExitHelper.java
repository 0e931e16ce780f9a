package com.zenbevio.shutdown;

import android.content.Context;

public class ExitHelper {
    /**
     * Has no effect; the context argument is never read.
     */
    public static void exitApp(Context context) {}
}
