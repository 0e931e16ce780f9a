/*
 * Shared singleton that owns one copy run. startCopy sets the copying flag, resets the byte
 * counter, reads the total size, tells the listener and starts a CopyObbThread, which updates
 * copiedSize and posts messages to a handler on the main looper. stop() only clears the flag, and
 * the thread notices it between chunks. Static helpers scan the app's own APK for obb, data and
 * sdcard entries and pick a cache folder.
 */
package com.dalmeria.installer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ObbCopier {
	private static volatile ObbCopier instance = null;
	/**
	 * Bytes copied in the current run; reset to 0 at each start and advanced by the copy thread.
	 */
	long copiedSize = 0;
	long totalSize = 0;
	ObbCopyListener listener;
	/**
	 * volatile so that stop() on the UI thread is seen by the copy thread.
	 */
	volatile boolean copying = false;
	Handler handler = new CopyHandler(this, Looper.getMainLooper());

	/**
	 * Double-checked locking; the volatile field makes the new instance visible to other threads
	 * once assigned.
	 */
	public static ObbCopier getInstance() {
		if (instance == null) {
			synchronized (ObbCopier.class) {
				if (instance == null) {
					instance = new ObbCopier();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns {obb, data}; a failure while reading the zip keeps whatever flags were set before
	 * it.
	 */
	public static boolean[] checkObbAndDataEntries(Context context) {
		boolean obb = false;
		boolean data = false;

		ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
		try {
			for (FileHeader entry : zipFile.getFileHeaders()) {
				String entryName = entry.getFileName();
				if (entryName.startsWith("assets/sdcard/Android/obb")) {
					obb = true;
				} else if (entryName.startsWith("assets/sdcard/Android/data")) {
					data = true;
				}
			}
		} catch (Exception e) {
		}
		return new boolean[] { obb, data };
	}

	/**
	 * Keyed by file name alone, so entries with the same name in different folders keep only the
	 * last one listed.
	 */
	public static Map<String, FileHeader> getSdcardEntries(Context context) throws ZipException {
		Map<String, FileHeader> entries = new HashMap<String, FileHeader>();
		ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
		for (FileHeader entry : zipFile.getFileHeaders()) {
			String entryName = entry.getFileName();
			if (entryName.startsWith("assets/sdcard/")) {
				File file = new File(entryName);
				entries.put(file.getName(), entry);
			}
		}
		return entries;
	}

	static String getCacheDirPath(Context context) {
		String cachePath = "";
		// With storage mounted or not removable, the external cache is used, but "" is returned
		// when that folder is null or missing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			final File externalCacheDir = context.getExternalCacheDir();
			if ((externalCacheDir != null) && (externalCacheDir.exists())) {
				cachePath = externalCacheDir.getPath();
			}
		} else {
			final File cacheDir = context.getCacheDir();
			cachePath = cacheDir.getPath();

		}
		return cachePath;
	}

	public ObbCopier setListener(ObbCopyListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * A call made while a run is active is ignored; copyOptional becomes the thread's overwrite
	 * flag.
	 */
	public void startCopy(Context context, boolean copyOptional) {
		if (!copying) {
			copying = true;
			copiedSize = 0;
			totalSize = SizeCalculator.getTotalSize(context);
			if (listener != null) {
				listener.onStart(totalSize);
			}
			new CopyObbThread(this, context, copyOptional).start();
		}
	}

	public void stop() {
		copying = false;
	}
}
