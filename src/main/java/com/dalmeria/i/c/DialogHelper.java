/*
 * Builds and at once shows a one-button alert; pressing the button asks the package manager for
 * that package's launch intent and starts it from the same context.
 */
package com.dalmeria.i.c;

import android.app.AlertDialog;
import android.content.Context;

public class DialogHelper {
    /**
     * Says the game is installed; the positive button opens it.
     */
    public static void showDialog(final Context context, final String packageName) {
        new AlertDialog.Builder(context)
                .setMessage("游戏已安装完成")
                .setPositiveButton("打开游戏", (dialog, which) ->
                        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName)))
                .show();
    }
}
