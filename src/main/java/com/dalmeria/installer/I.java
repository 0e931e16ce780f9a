/*
 * Holds a mutable target package name, empty until assigned, and constant size figures returned as
 * decimal strings.
 */
package com.dalmeria.installer;

public class I {
	public static String APK_PACKAGE_NAME="";
	public static final String getITotalSize() {
		return "" + 123849032;
	}

	public static final String getIApkSize() {
		return "" + 28607212;
	}
	
	public static final String getHanHuaInfo() {
		return "";
	}
}
