/*
 * Drives the installer's single screen. onCreate reads the pack's assets/sdcard entries to find
 * the game's package, builds a message line, a progress line, the main button and a storage
 * button, and listens for package broadcasts. The main button's label follows step, while
 * pendingState holds the step to come back to: 4 at start and 1 after a copy. The ObbCopyListener
 * callbacks move the steps: a finished copy records the APK path and moves to install, while a
 * stopped or failed copy shows a message and returns to 4.
 */
package com.dalmeria.installer;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.a.a.PermissionUtil;
import com.dalmeria.i.p.DocumentHelper;

import java.io.File;
import java.io.UncheckedIOException;

/**
 * The installer's screen. step is what the main button does next: 5 start, 4 copy the data,
 * 1 install, 2 installing, 3 open the game.
 */
public class WelcomeActivity extends Activity implements ObbCopyListener {
	/**
	 * Indexed by step, so step 1 shows the second word and step 5 the last one.
	 */
	static final String[] STEP_WORDS = { "", "安装游戏", "正在安装", "打开游戏", "复制数据", "开始" };
	Context context;
	/** The game's package. */
	String packageName = "";
	int step;
	/**
	 * The step that setPendingState last set; the tests show that step 5 falls back to it when the
	 * game is not installed.
	 */
	int pendingState;
	/**
	 * Set once checkPermissions has run, even if the user then declines every request.
	 */
	boolean checked;
	/**
	 * True from onStart until onFinish or onError; the tests poll it to know when a copy has
	 * ended.
	 */
	boolean copyStarted;
	boolean installing;
	String apkPath;
	TextView messageView;
	TextView progressView;
	Button button;
	final PackageReceiver receiver = new PackageReceiver(this);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The game's package is the folder right under Android/obb/ or Android/data/.
		try {
			// For an entry such as assets/sdcard/Android/obb/com.example.game/main.obb, the split
			// gives six parts, with "obb" at index 3 and the package at index 4. A bare folder
			// entry with a trailing slash has only five parts and is skipped. The last match wins,
			// and when there is none packageName stays empty until onFinish reads it from the APK.
			for (FileHeader entry : ObbCopier.getSdcardEntries(this).values()) {
				String[] parts = entry.getFileName().split("/");
				if (parts.length > 5 && (parts[3].equals("obb") || parts[3].equals("data"))) {
					packageName = parts[4];
				}
			}
		} catch (ZipException e) {
			throw new UncheckedIOException(e);
		}
		I.APK_PACKAGE_NAME = packageName;

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		messageView = new TextView(this);
		progressView = new TextView(this);
		button = new Button(this);
		button.setOnClickListener(new ButtonClickListener(this));
		Button permissionButton = new Button(this);
		permissionButton.setText("存储权限");
		permissionButton.setOnClickListener(new PermissionClickListener(this));
		layout.addView(messageView);
		layout.addView(progressView);
		layout.addView(button);
		layout.addView(permissionButton);
		setContentView(layout);

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addDataScheme("package");
		// Package broadcasts carry a package: data URI, so without this data scheme the filter
		// would match none of them.
		registerReceiver(receiver, filter);

		if (!TextUtils.isEmpty(I.getHanHuaInfo())) {
			showMessage(I.getHanHuaInfo());
		}
		// The screen starts on step 5 with 4 as the fallback step, so the data copy is the first
		// real job.
		pendingState = 4;
		setStep(5);
	}

	protected void onDestroy() {
		// The receiver is unregistered and the copy is stopped before the activity goes, so no
		// broadcast or copy result reaches a destroyed screen.
		unregisterReceiver(receiver);
		ObbCopier.getInstance().stop();
		super.onDestroy();
	}

	/**
	 * Changes only the current step and its label; use setPendingState when the fallback step must
	 * change too.
	 */
	void setStep(int step) {
		this.step = step;
		button.setText(STEP_WORDS[step]);
	}

	void setPendingState(int state) {
		pendingState = state;
		setStep(state);
	}

	/** null clears the message. */
	void showMessage(String text) {
		messageView.setText(text);
	}

	/**
	 * Asks for the storage permissions and, from Android 11 on, for the Android/obb and
	 * Android/data folders, each when it is flagged and missing.
	 */
	void checkPermissions(boolean storage, boolean obb, boolean data) {
		// Both permissions are requested together whenever either one is missing, in the order
		// READ and then WRITE.
		String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (storage && !PermissionUtil.checkPermissions(this, permissions)) {
			requestStoragePermissions(permissions);
		}
		// R is API 30, the first level where the obb and data folders of another package are
		// reached only through granted document trees.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (obb) {
				requestFolder(DocumentHelper.OBB_TREE);
			}
			if (data) {
				requestFolder(DocumentHelper.DATA_TREE);
			}
		}
		checked = true;
	}

	void requestStoragePermissions(String[] permissions) {
		requestPermissions(permissions, 0);
	}

	private void requestFolder(String treeId) {
		Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentHelper.AUTHORITY, treeId);
		// A folder counts as granted only when a persisted grant's URI equals this exact tree URI,
		// which is the URI that onActivityResult persists from the picker's result.
		for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
			if (permission.getUri().equals(tree)) {
				return;
			}
		}
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// The initial URI opens the picker on the wanted folder; every picker uses request code 1.
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(DocumentHelper.AUTHORITY, treeId));
		startActivityForResult(intent, 1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			// Persisting the grant keeps it across restarts; requestFolder checks for exactly that
			// before it opens the picker again. Any OK result with a URI is persisted, whatever
			// the request code.
			getContentResolver().takePersistableUriPermission(data.getData(),
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
	}

	/**
	 * True when the game is another package, whose files go to its own folders; false when the
	 * pack's game is this app, whose files go to this app's folders.
	 */
	boolean needsObbCopy() {
		return !getPackageName().equals(packageName);
	}

	void requestInstall() {
		installing = true;
		setStep(2);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	void launchGame() {
		startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
	}

	public void onStart(long total) {
		copyStarted = true;
		// Reports zero of the total, so the progress line shows "0 / total" before the first chunk
		// arrives.
		onProgress(0, total);
	}

	public void onProgress(long copied, long total) {
		progressView.setText(copied + " / " + total);
	}

	public void onFinish(String path) {
		copyStarted = false;
		// An empty or null path means the copy was stopped, so the user is sent back to step 4 to
		// copy again.
		if (TextUtils.isEmpty(path)) {
			showMessage("复制已停止，请重新复制数据");
			setPendingState(4);
			return;
		}
		apkPath = path;
		// packageName is empty only when no sdcard entry named a package, so the package is taken
		// from the extracted APK itself.
		if (TextUtils.isEmpty(packageName)) {
			PackageInfo info = getPackageManager().getPackageArchiveInfo(path, 0);
			if (info != null) {
				packageName = I.APK_PACKAGE_NAME = info.packageName;
			}
		}
		// Both the current step and the fallback step become 1, so step 5 later falls back to
		// install rather than to a second copy.
		setPendingState(1);
	}

	public void onError() {
		copyStarted = false;
		showMessage("复制数据失败，请检查存储空间后重试");
		// The step goes back to 4, so the next press retries the copy.
		setPendingState(4);
	}
}
