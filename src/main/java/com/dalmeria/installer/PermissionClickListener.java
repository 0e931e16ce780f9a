/*
 * On a click, asks the activity to request read and write external storage, but only when the
 * permission check for them fails.
 */
package com.dalmeria.installer;

import android.Manifest;
import android.view.View;

import com.dalmeria.a.a.PermissionUtil;

class PermissionClickListener implements View.OnClickListener{
	final WelcomeActivity activity;

	PermissionClickListener(WelcomeActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (!PermissionUtil.checkPermissions(this.activity.context, permissions)) {
			this.activity.requestStoragePermissions(permissions);
		}
	}
}
