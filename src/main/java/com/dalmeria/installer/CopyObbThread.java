/*
 * Reads the app's own APK as a zip on a background thread and copies two kinds of entries out of
 * it: the "assets/infoplay" entry to infoplay.apk under the cache's APK folder, and every
 * "assets/sdcard/" entry to external storage. Each chunk adds to the owner's copiedSize and posts
 * message 100 to the owner's handler. The end posts 101 with the infoplay path, and any exception
 * posts 102. The owner's volatile copying flag is checked between entries and chunks, so stop()
 * ends the run at the next check.
 */
package com.dalmeria.installer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import com.dalmeria.a.a.Logger;
import com.dalmeria.a.a.ReportLogger;
import com.dalmeria.i.p.DocumentFile;
import com.dalmeria.i.p.DocumentHelper;
import com.dalmeria.i.p.StreamCopier;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CopyObbThread extends Thread {
	final ObbCopier owner;
	final Context context;
	/**
	 * False maps obb and own-package data entries into this app's own folders; true writes to the
	 * listed paths, through document files on Android 11 and later.
	 */
	final boolean overwrite;

	CopyObbThread(ObbCopier owner, Context context, boolean overwrite) {
		this.owner = owner;
		this.context = context;
		this.overwrite = overwrite;
	}

	public void run() {
		// The copy yields to the UI.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		try {
			String infoplayPath = "";
			FileHeader infoplayEntry = null;
			// One 16 KB buffer serves the infoplay copy and every plain file copy.
			byte[] buffer = new byte[16384];
			List<FileHeader> files = new ArrayList<FileHeader>();
			ZipFile zipFile = new ZipFile(this.context.getApplicationInfo().sourceDir);
			// A failure while listing headers is only printed, and the copy goes on with the
			// entries gathered before it.
			try {
				for (FileHeader entry : zipFile.getFileHeaders()) {
					String filePath = entry.getFileName();
					Logger.log("ZipFile", "fileName:", filePath);
					// If more than one entry starts with "assets/infoplay", the last one listed is
					// used.
					if (filePath.startsWith("assets/infoplay")) {
						infoplayEntry = entry;
					} else if (filePath.startsWith("assets/sdcard/")) {
						files.add(entry);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			File file = null;
			Logger.log("CopyObbHelper", "copy infoplay "+infoplayEntry);
			if(infoplayEntry!=null){
				ReportLogger.getInstance().log("CopyObbHelper", "copy infoplay");
				String cacheDir = ObbCopier.getCacheDirPath(context);
				file = new File(cacheDir+"/APK", "infoplay.apk");
				// The old file is deleted because RandomAccessFile in "rw" mode does not truncate,
				// so a shorter copy would keep stale trailing bytes.
				if(file.exists()){
					file.delete();
				}
				file.getParentFile().mkdirs();
				infoplayPath = file.getAbsolutePath();
				InputStream input = zipFile.getInputStream(infoplayEntry);
				RandomAccessFile output = new RandomAccessFile(file, "rw");
				int length;
				try {
					// The flag is checked both before and after the read, so a stop during a
					// blocking read drops that chunk instead of writing it.
					while ( owner.copying && ((length = input.read(buffer)) > -1) && owner.copying) {
						output.write(buffer, 0, length);
						owner.copiedSize += length;
						Logger.log("CopyObbHelper", "infoplay read size:" + length);
						ReportLogger.getInstance().log("CopyObbHelper", "infoplay read size:" + length);
						owner.handler.obtainMessage(100).sendToTarget();
					}
				} finally {
					input.close();
					output.close();
				}
			}

			Logger.log("CopyObbHelper", "copy obb data");
			ReportLogger.getInstance().log("CopyObbHelper", "copy obb data");
			
			if ( (owner.copying) && (!files.isEmpty()) ) {
				String packageName = context.getPackageName();
				String dataFilePathPrefix = "Android/data/" + packageName;
				Map<String, DocumentFile> filesMap = new HashMap<String, DocumentFile>();

				Iterator<FileHeader> iterator = files.iterator();
				DocumentFile dataFile = null;
				while ( iterator.hasNext()){
					FileHeader entry = iterator.next();
					if (!owner.copying)
						break;
					Logger.log("CopyObbHelper", "open filePath:"+entry.getFileName() );
					ReportLogger.getInstance().log("CopyObbHelper", "open filePath:"+entry.getFileName() );
					InputStream input = zipFile.getInputStream(entry);
					// Strips the prefix so the rest is relative to external storage, e.g.
					// "assets/sdcard/Android/obb/x/main.1.a.b.obb" becomes
					// "Android/obb/x/main.1.a.b.obb".
					String filePath = entry.getFileName().substring("assets/sdcard/".length());
					if(!overwrite){
						file = new File(Environment.getExternalStorageDirectory(), filePath);
						if (filePath.contains("Android/obb/")) {
							// put this app's package name in place of the one in the obb file name
							String filename = file.getName();
							if (!filename.contains(packageName)) {
								// Trace with package "com.new.app": in "main.3.com.old.game.obb"
								// the first dot is at 4 and the second at 6, so text 7 up to
								// ".obb" is "com.old.game", and the name becomes
								// "main.3.com.new.app.obb". Names without two dots or ".obb" stay
								// unchanged.
								int first = filename.indexOf(".");
								if (first > -1) {
									int second = filename.indexOf(".", first + 1);
	
									if (second > -1) {
										int end = filename.lastIndexOf(".obb");
										if (end > -1) {
											String oldPackageName = filename.substring(second + 1, end);
											if (!TextUtils.isEmpty(oldPackageName))
												filename = filename.replace(oldPackageName, packageName);
										}
									}
								}
							}
							file = new File(context.getObbDir(), filename);
						}else if( filePath.contains(dataFilePathPrefix) ){
							int index = filePath.indexOf(dataFilePathPrefix);
							if (index > -1) {
								String tempPath = filePath.substring(index + dataFilePathPrefix.length());// 截去指定包名之前的字段
								if (!TextUtils.isEmpty(tempPath)){
									File dataDir = context.getExternalFilesDir("files").getParentFile().getParentFile();
									Logger.log("CopyObbHelper", "dataFile: " + dataDir.getAbsolutePath());
									Logger.log("CopyObbHelper", "tempPath: " + tempPath);
									file = new File(dataDir, tempPath);
								}
							}
						}
					}else{
						// Below Android 11, overwrite writes straight to the listed path under
						// external storage.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
							file = new File(Environment.getExternalStorageDirectory(), filePath);
						}else{
							// Android 11 and later: write through document files
							File targetFile = new File(filePath);
							DocumentFile parentPathFile = null;
							DocumentFile targetDocFile = null;
				            // Obb targets are looked up by bare file name in the obb root for
				            // I.APK_PACKAGE_NAME; any folders in the entry path are not rebuilt.
				            if((filePath.contains("Android/obb/"))){
				            	parentPathFile = DocumentHelper.getObbRoot(context, I.APK_PACKAGE_NAME);
								targetDocFile = parentPathFile.findFile(targetFile.getName());
				            }else if(filePath.contains("Android/data/")){
				            	// The data root is fetched once and reused for every later data
				            	// entry.
				            	if(dataFile==null){
				            		dataFile = DocumentHelper.getDataRoot(context, I.APK_PACKAGE_NAME);
				            	}
				            	String tempPath = "Android/data/" + I.APK_PACKAGE_NAME + "/";
								// Removes the prefix by its length, e.g. with package "p" the path
								// "Android/data/p/files/a.dat" becomes "files/a.dat".
								filePath = filePath.substring(tempPath.length());// 截去指定包名之前的字段
								Logger.log("CopyObbHelper", "test filePath: " + filePath);
							
								File parentFile = new File(filePath).getParentFile();
								List<File> pathFolders = new ArrayList<File>();
								if(parentFile!=null){
									// filesMap caches folder documents keyed by the folder's
									// absolute path, so sibling entries reuse folders found or
									// created earlier.
									parentPathFile = filesMap.get(parentFile.getAbsolutePath());
								}
								if (parentPathFile == null) {
									while(parentFile!=null){
										pathFolders.add(parentFile);
										parentFile = parentFile.getParentFile();
									}
									if (pathFolders.isEmpty()) {
										targetDocFile = dataFile.createFile("*/*", targetFile.getName());
										parentPathFile = dataFile;
							        } else {
							            // Ancestors were collected nearest first, so reversing
							            // walks from the top down, e.g. "a/b/c.dat" visits "a"
							            // then "a/b", each found or made inside the one before.
							            Collections.reverse(pathFolders);
							            DocumentFile lastDir = dataFile;
										for (File folder : pathFolders) {
											DocumentFile pathFile = filesMap.get(folder.getAbsolutePath());
											if(pathFile==null){
												pathFile = lastDir.findFile(folder.getName());
												if(pathFile==null){
													pathFile = lastDir.createFile(folder.getName());
												}
												filesMap.put(folder.getAbsolutePath(), pathFile);
											}
											lastDir = pathFile;
											parentPathFile = lastDir;
										}
							            if (parentPathFile == null) {
							            	input.close();
											continue;
							            }else{
							            	targetDocFile = parentPathFile.createFile("*/*", targetFile.getName());
							            }
							        }
								}else{
									targetDocFile = parentPathFile.createFile("*/*", targetFile.getName());
								}
				            }else{
				            	// On this branch, entries that are neither obb nor data are
				            	// skipped, with their stream closed.
				            	input.close();
				            	continue;
				            }
				            // A target that was not found, or does not exist after lookup, is
				            // created under the parent.
				            if (targetDocFile == null || !targetDocFile.exists()) {
				            	targetDocFile = parentPathFile.createFile("*/*", targetFile.getName());
				            }
				            // The total before this entry is captured so the callback can report
				            // it plus the bytes of this entry alone.
				            final long baseSize = owner.copiedSize;
				            ParcelFileDescriptor fd = DocumentHelper.openFileDescriptor(context, targetDocFile);
				            FileOutputStream outputStream = new FileOutputStream(fd.getFileDescriptor());
				            try {
				            	StreamCopier.copy(input, outputStream, new CopyProgressListener(this, baseSize));
				            } finally {
				            	fd.close();
				            	input.close();
				            	outputStream.close();
				            }
				            // Skips the plain file copy below, since this entry was written
				            // through its descriptor.
				            continue;
						}
					}
					if (file.exists()) {
						file.delete();
					}
					Logger.log("CopyObbHelper", "========================================>");
					Logger.log("CopyObbHelper", "filePath:"+filePath );
					Logger.log("CopyObbHelper", "file path:"+file.getAbsolutePath() );
					File parentFile = file.getParentFile();
					Logger.log("CopyObbHelper", "had parent file:"+parentFile.exists()+", "+parentFile.getAbsolutePath() );
					if(!parentFile.exists()){
						boolean mkdir = parentFile.mkdirs();
						Logger.log("CopyObbHelper", "create parent dir:"+mkdir );
					}else{
						// A plain file sitting where the parent folder should be is deleted so the
						// folder can be made.
						if(parentFile.isFile()){
							parentFile.delete();
							parentFile.mkdirs();
						}
					}
					Logger.log("CopyObbHelper", "had parent file after:"+parentFile.exists() );
					Logger.log("<========================================");
					
					RandomAccessFile output = new RandomAccessFile(file, "rw");
					int length;
					try {
						while ((owner.copying) && ((length = input.read(buffer)) > -1) && owner.copying) {
							output.write(buffer, 0, length);
							owner.copiedSize += length;
							Logger.log("CopyObbHelper", "read size:" + length);
							Logger.log("CopyObbHelper", "mCurrentSize:" + owner.copiedSize);
							Logger.log("CopyObbHelper", "copy obb:" + file.getAbsolutePath());
							owner.handler.obtainMessage(100).sendToTarget();
						}
					} finally {
						input.close();
						output.close();
					}
					Logger.log("CopyObbHelper", "aaa:" + file.exists());
				}
			}
			Logger.log("CopyObbHelper", "333:" + (file != null && file.exists()));

			// Reports "" instead of the infoplay path when the run was stopped; a run with no
			// infoplay entry also reports "".
			String result = owner.copying?infoplayPath:"";
			owner.handler.obtainMessage(101, result).sendToTarget();
		} catch (Exception e) {
			Log.i("CopyObbHelper", "startCopy", e);
			e.printStackTrace();
			if(!TextUtils.isEmpty(e.toString())){
				Logger.log("CopyObbHelper", "startCopy Exception:" + e.toString());
				ReportLogger.getInstance().log("CopyObbHelper", "startCopy Exception:" + e.toString());
			}
			// Any exception, including failure to open the zip, ends the run with 102 instead of
			// 101.
			owner.handler.obtainMessage(102).sendToTarget();
		}
	}
}
