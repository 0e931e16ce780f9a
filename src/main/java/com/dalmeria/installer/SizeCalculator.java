/*
 * Opens the running app's own APK with zip4j and sums the uncompressed sizes of the entries that
 * the copy writes. It rethrows zip4j's checked ZipException as an UncheckedIOException, so callers
 * need no catch.
 */
package com.dalmeria.installer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import android.content.Context;

import java.io.UncheckedIOException;

class SizeCalculator {
    /**
     * The bytes CopyObbThread writes: assets/infoplay and every assets/sdcard/ entry, uncompressed.
     */
    static long getTotalSize(Context context) {
        long total = 0;
        ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
        try {
            for (FileHeader entry : zipFile.getFileHeaders()) {
                String entryName = entry.getFileName();
                if (entryName.startsWith("assets/infoplay") || entryName.startsWith("assets/sdcard/")) {
                    // For the test pack this sums 40000 for infoplay plus 3 and 4 for the two
                    // sdcard files, which gives 40007.
                    total += entry.getUncompressedSize();
                }
            }
        } catch (ZipException e) {
            throw new UncheckedIOException(e);
        }
        return total;
    }
}
