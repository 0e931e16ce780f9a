package com.dalmeria.installer;

import a.a.a.a_2;
import a.a.a.e.i;

import android.content.Context;

import java.util.List;

class SizeCalculator {
    /**
     * The bytes CopyObbThread writes: assets/infoplay and every assets/sdcard/ entry, uncompressed.
     */
    static long getTotalSize(Context context) {
        long total = 0;
        a_2 zipFile = new a_2(context.getApplicationInfo().sourceDir);
        for (i entry : (List<i>) zipFile.a()) {
            String entryName = entry.h();
            if (entryName.startsWith("assets/infoplay") || entryName.startsWith("assets/sdcard/")) {
                total += entry.getSize();
            }
        }
        return total;
    }
}
