/*
 * Listens for package broadcasts and acts only for the activity's packageName: on an install it
 * clears the installing flag, shows a success message and moves the activity to step 3.
 */
package com.dalmeria.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmeria.a.a.Logger;

public class PackageReceiver extends BroadcastReceiver {
	final WelcomeActivity activity;

	public PackageReceiver(WelcomeActivity activity) {
		this.activity = activity;
	}

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.log("InstallerActivity", "PackageReceiver action:" + action);
		// Package broadcasts carry the package name as the scheme-specific part of a "package:"
		// data URI.
		String packageName = intent.getData().getSchemeSpecificPart();
		Logger.log("InstallerActivity", "PackageReceiver packageName:" + packageName);
		if (!packageName.equals(this.activity.packageName))
			return;
		// Only an install of the game acts. Removal and replacement change nothing.
		if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
			this.activity.installing = false;
			this.activity.showMessage("您已成功安装游戏，祝您游戏愉快~");
			this.activity.setStep(3);
		}
	}
}
