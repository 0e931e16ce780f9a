/*
 * Builds a small installer pack in a temporary folder, points the app's sourceDir at it, registers
 * the documents provider stub under the platform authority, and drives WelcomeActivity through
 * clicks, broadcasts and activity results. The copy and idleUntilCopied helpers run the main
 * looper while the copy thread posts its messages, so each assertion sees the final state. The
 * tests cover the folder pickers, the permission requests, copying through documents and through
 * direct paths, the stopped and failed ends, the install intent, the package broadcasts and the
 * exit helpers.
 */
package com.dalmeria.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalmeria.i.p.DocumentHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each job, as a user meets it on WelcomeActivity, with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    static final String GAME = "com.example.game";
    /**
     * The tests use this as the app's own package under Robolectric, so a pack built for it makes
     * needsObbCopy false.
     */
    static final String OWN = "com.calmeto.dts.gl";
    /**
     * 40000 zero bytes is more than StreamCopier's 16384-byte buffer, so the APK is copied in
     * several chunks, for example 16384, 16384 and then 7232.
     */
    static final byte[] APK = new byte[40000];
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    File storage;

    @Before
    public void setUp() throws IOException {
        // External storage must be mounted, and the obb and data folders must exist, because the
        // stub's file lookup throws FileNotFoundException for any missing path, and getRoot first
        // looks the package up inside these folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(temp.newFolder("obb").getPath());
        // The stub resolves document IDs under this same directory, so read can check what was
        // written through documents.
        storage = Environment.getExternalStorageDirectory();
        new File(storage, "Android/obb").mkdirs();
        new File(storage, "Android/data").mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = DocumentHelper.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // Registers the stub under the platform authority, with MANAGE_DOCUMENTS as its read and
        // write permission, so DocumentsContract and ContentResolver calls reach it.
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        // Every test starts from an unbroken pack for GAME; a test that needs another pack
        // replaces it.
        usePack(GAME, "main.1." + GAME + ".obb", false);
    }

    /** The installer's own APK: the game's APK as assets/infoplay, the game's files under assets/sdcard/. */
    void usePack(String game, String obbName, boolean broken) throws IOException {
        File pack = new File(temp.getRoot(), "pack.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
            // infoplay is written first, so its local header starts at offset 0; the broken case
            // depends on this.
            put(zip, "assets/infoplay", APK);
            put(zip, "assets/sdcard/Android/obb/" + game + "/" + obbName, "obb".getBytes());
            put(zip, "assets/sdcard/Android/data/" + game + "/files/save/a.txt", "data".getBytes());
        }
        if (broken) {
            // The first byte of infoplay's deflated data becomes an invalid block type.
            try (RandomAccessFile file = new RandomAccessFile(pack, "rw")) {
                // A local file header is 30 bytes plus the entry name, and no extra field is
                // written here, so infoplay's data starts at 30 + 15 = 45.
                file.seek(30 + "assets/infoplay".length());
                file.write(0xff);
            }
        }
        // Both SizeCalculator and the copy open the pack through sourceDir.
        app.getApplicationInfo().sourceDir = pack.getPath();
    }

    /**
     * No closeEntry is needed: the next putNextEntry closes the current entry, and closing the
     * stream closes the last one.
     */
    static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    static WelcomeActivity start() {
        // setup drives the activity through create, start, resume and visible, so onCreate has
        // built the buttons and registered the receiver.
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /** Presses the main button through step 5 to 4, then copies and waits for the result. */
    static WelcomeActivity copy() {
        WelcomeActivity activity = start();
        // The first press at step 5 runs the permission checks; the second one, with checked now
        // set, moves to the fallback step 4.
        activity.button.performClick();
        activity.button.performClick();
        assertEquals(4, activity.step);
        // The third press, at step 4, starts the copy.
        activity.button.performClick();
        idleUntilCopied(activity);
        return activity;
    }

    static void idleUntilCopied(WelcomeActivity activity) {
        // A 20-second cap makes a copy that hangs fail the assertions instead of blocking the run.
        long end = System.currentTimeMillis() + 20000;
        do {
            // Idling runs the messages that the copy thread posted, so CopyHandler updates the
            // activity on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.copyStarted && System.currentTimeMillis() < end);
    }

    void installGame() {
        // Registering a launcher activity for GAME makes getLaunchIntentForPackage return an
        // intent, which the installed-game paths need.
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(storage, path).toPath()));
    }

    @Test
    public void startShowsStepFiveAndAsksForPermissionsAndFolders() {
        WelcomeActivity activity = start();
        assertEquals(GAME, I.APK_PACKAGE_NAME);
        assertEquals("开始", activity.button.getText().toString());
        // checked starts false, so this press asks for the permissions and both folders.
        activity.button.performClick();
        assertTrue(activity.checked);
        // Index 1 is WRITE because checkPermissions lists READ first and WRITE second.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // The tests expect the data picker, started last, to come out before the obb picker.
        for (String tree : new String[] { "data", "obb" }) {
            Intent picker = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            // The folder in the initial URI's document ID is encoded, so the slash appears as %2F.
            assertTrue(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString().endsWith("Android%2F" + tree));
        }
    }

    @Test
    public void aPickedFolderIsKeptAndNotAskedForAgain() {
        WelcomeActivity activity = start();
        // Only the obb flag is set, so exactly one picker is started.
        activity.checkPermissions(false, true, false);
        Uri tree = DocumentsContract.buildTreeDocumentUri(DocumentHelper.AUTHORITY, DocumentHelper.OBB_TREE);
        // Returning the tree URI as the picker's result makes onActivityResult persist the grant.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(tree));
        activity.checkPermissions(false, true, false);
        // null means no second picker was started, since the persisted grant matched.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storageButtonAsksOnlyWhenAPermissionIsMissing() {
        WelcomeActivity activity = start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((android.view.ViewGroup) activity.button.getParent()).getChildAt(3).performClick();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((android.view.ViewGroup) activity.button.getParent()).getChildAt(3).performClick();
        // With only WRITE missing, both permissions are still requested, because the whole array
        // is sent.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void copiesAnotherGamesFilesThroughDocuments() throws IOException {
        new File(storage, "Android/obb/" + GAME).mkdirs();
        // A longer file already exists, to prove that writes truncate: without "wt", writing "obb"
        // over it would read back as "obbolder, longer obb".
        Files.write(new File(storage, "Android/obb/" + GAME + "/main.1." + GAME + ".obb").toPath(), "an older, longer obb".getBytes());
        WelcomeActivity activity = copy();
        assertEquals("obb", read("Android/obb/" + GAME + "/main.1." + GAME + ".obb"));
        assertEquals("data", read("Android/data/" + GAME + "/files/save/a.txt"));
        // The 40000 APK bytes, 3 obb bytes and 4 data bytes make 40007, so the last progress
        // message must show the full total.
        long total = APK.length + 3 + 4;
        assertEquals(total + " / " + total, activity.progressView.getText().toString());
        assertEquals(1, activity.step);
        // The extracted APK must have the same length as the infoplay entry.
        assertEquals(APK.length, new File(activity.apkPath).length());
    }

    @Test
    public void copiesAnotherGamesFilesToTheirPathsBeforeAndroid11() throws IOException {
        // Level 29 takes the path from before Android 11; the finally block sets 35 back so a
        // failing copy cannot leave later tests on 29.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            copy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals("obb", read("Android/obb/" + GAME + "/main.1." + GAME + ".obb"));
        assertEquals("data", read("Android/data/" + GAME + "/files/save/a.txt"));
    }

    @Test
    public void copiesThisAppsOwnPackIntoItsOwnFolders() throws IOException {
        // The obb name carries another package, and the test expects it stored as main.1.<OWN>.obb
        // in the app's own obb folder.
        usePack(OWN, "main.1.com.old.game.obb", false);
        WelcomeActivity activity = copy();
        assertEquals(1, activity.step);
        assertEquals("obb", new String(Files.readAllBytes(new File(app.getObbDir(), "main.1." + OWN + ".obb").toPath())));
        // getExternalFilesDir("files") is <package>/files/files, so two parents up is the
        // package's own data folder.
        File data = app.getExternalFilesDir("files").getParentFile().getParentFile();
        assertEquals("data", new String(Files.readAllBytes(new File(data, "files/save/a.txt").toPath())));
    }

    @Test
    public void aBrokenPackEndsInTheErrorMessage() throws IOException {
        // Corrupting infoplay makes the copy fail, which must lead to onError and not to onFinish.
        usePack(GAME, "main.1." + GAME + ".obb", true);
        WelcomeActivity activity = copy();
        assertEquals("复制数据失败，请检查存储空间后重试", activity.messageView.getText().toString());
        assertEquals(4, activity.step);
        assertFalse(activity.copyStarted);
    }

    @Test
    public void stopEndsTheCopyAsStopped() {
        WelcomeActivity activity = start();
        // Setting step 4 directly lets a single press start the copy.
        activity.setStep(4);
        // Holding the main queue keeps the copy thread at its first progress message until stop().
        synchronized (Looper.getMainLooper().getQueue()) {
            activity.button.performClick();
            assertTrue(activity.copyStarted);
            // stop is called while the copy is still running, so the copy must end as stopped
            // rather than finished.
            ObbCopier.getInstance().stop();
        }
        idleUntilCopied(activity);
        assertEquals("复制已停止，请重新复制数据", activity.messageView.getText().toString());
        assertEquals(4, activity.step);
    }

    @Test
    public void installStartsTheSystemInstallerOnTheExtractedApk() {
        WelcomeActivity activity = copy();
        // After a finished copy the step is 1, so this press must start the system installer.
        activity.button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(new File(activity.apkPath)), intent.getData());
        assertEquals(2, activity.step);
        assertTrue(activity.installing);
    }

    @Test
    public void onlyTheGamesInstallShowsSuccessAndStepThree() {
        WelcomeActivity activity = start();
        // A different package being added and the game being removed must both leave the step at
        // 5.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, activity.step);
        // Only the game's own package being added moves the screen to step 3 with the success
        // message.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, activity.step);
        assertEquals("您已成功安装游戏，祝您游戏愉快~", activity.messageView.getText().toString());
    }

    @Test
    public void stepThreeShowsTheDialogWhoseButtonOpensTheGame() {
        installGame();
        WelcomeActivity activity = start();
        // Step 3 is set directly, since only the click's dialog is under test here.
        activity.setStep(3);
        activity.button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog button's click before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void stepFiveOpensAnInstalledGameElseGoesToThePendingStep() {
        WelcomeActivity activity = start();
        // Marking checked skips the permission requests, so, with the game not installed, the
        // press goes straight to the fallback step 4.
        activity.checked = true;
        activity.button.performClick();
        assertEquals(4, activity.step);
        installGame();
        // With the game now installed, the same step 5 press must launch it instead.
        activity.setStep(5);
        activity.button.performClick();
        assertEquals(GAME, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void exitAppOfBothHelpersFinishesTheActivityAndPostsTheExit() {
        WelcomeActivity first = start();
        WelcomeActivity second = start();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
        // The looper is never idled after this: the posted runnable ends the process.
        com.zenbevio.exit.ExitHelper.exitApp(first);
        // Each exitApp call is expected to post exactly one message to the main queue, which is
        // counted here without running it.
        assertEquals(1, queue.internalGetSize());
        com.zenbevio.shutdown.ExitHelper.exitApp(second);
        assertEquals(2, queue.internalGetSize());
        assertTrue(first.isFinishing() && second.isFinishing());
    }
}
