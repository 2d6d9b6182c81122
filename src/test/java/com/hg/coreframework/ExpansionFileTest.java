/*
 * Tests ExpansionFileManager under Robolectric: where the main and patch files are placed, what
 * checkExpansionFiles() starts when they are missing or present, and how the download screen, the
 * no-read-permission screen and the download notification react. Each test first builds
 * MainActivity, whose onCreate hands it to Platform, and then clears NativeEngine.calls, so the
 * engine's answer is a single fireOnCheckExpansionFilesFinished() entry caused by the test.
 * Screens and services are read back from the application's recorded started activities and
 * services in the order they were started. The manager's settings are static, so each test calls
 * init before it checks anything, and calls it again whenever the versions or the first flag must
 * change.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import nativeengine.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * Expansion files: where they are, the check at start, the download screen and the
 * no-read-permission screen, as ExpansionFileManager.checkExpansionFiles() starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
    /**
     * Robolectric grants neither permission until a test calls grantPermissions, so a fresh test
     * runs without storage access.
     */
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private MainActivity main;

    /**
     * Runs before each test so that a main activity exists before any manager call.
     */
    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.setupActivity(MainActivity.class);
        // Setting up MainActivity happens before this clear, so any engine call it causes is
        // dropped and later string comparisons see only the test's own calls.
        NativeEngine.calls.clear();
    }

    /**
     * Creates an empty file, making the missing obb folders first because createNewFile needs an
     * existing parent; the assertion fails the test if the file is already there.
     */
    private static void createFile(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
    }

    /**
     * Pops the oldest started activity not yet read and fails unless its component is the given
     * class; when nothing was started, the null intent throws.
     */
    private Intent nextStarted(Class<?> activityClass) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void filesAreLocatedUnderTheObbFolderOfThePackage() throws IOException {
        // Main version 5 and patch version 6 appear in the file names as main.5 and patch.6, both
        // under Android/obb/ and the package name.
        ExpansionFileManager.init(true, "KEY", 5, 6);
        String folder = Environment.getExternalStorageDirectory() + "/Android/obb/com.hg.coreframework/";
        assertEquals(folder + "main.5.com.hg.coreframework.obb", ExpansionFileManager.getMainObbFilePath());
        assertEquals(folder + "patch.6.com.hg.coreframework.obb", ExpansionFileManager.getPathObbFilePath());

        // Only the main file exists, so while patch version 6 is set the files are not all valid.
        createFile(ExpansionFileManager.getMainObbFilePath());
        assertTrue(ExpansionFileManager.doesMainObbFileExist());
        assertFalse(ExpansionFileManager.doesPatchObbFileExist());
        assertFalse(ExpansionFileManager.areAllFilesValid());

        // A patch file that is not used may be missing.
        ExpansionFileManager.init(true, "KEY", 5, -1);
        assertTrue(ExpansionFileManager.areAllFilesValid());

        // Deleting the main file makes even the main-only setup invalid again.
        ExpansionFileManager.deleteExistingFiles();
        assertFalse(ExpansionFileManager.doesMainObbFileExist());
        assertFalse(ExpansionFileManager.areAllFilesValid());
    }

    @Test
    public void checkAtStartEndsInTheEngineOrOpensAScreen() throws IOException {
        // Files missing with Play services: the download screen.
        ExpansionFileManager.init(true, "KEY", 5, -1);
        // With the first init argument true and the main file missing, the check opens the
        // download screen and the engine hears nothing yet.
        ExpansionFileManager.checkExpansionFiles();
        nextStarted(ExpansionFileBrigeActivity.class);
        assertTrue(NativeEngine.calls.isEmpty());

        // Without Play services and without the read permission, a file that can't be read asks
        // for it; a denial opens the no-permission screen.
        ExpansionFileManager.init(false, "KEY", 5, -1);
        // With the first argument false and READ not granted, the missing file leads to the
        // permission bridge instead.
        ExpansionFileManager.checkExpansionFiles();
        // Building the bridge with setup runs its onCreate, which is where the request is made.
        PermissionBrigdeActivity bridge = Robolectric.buildActivity(PermissionBrigdeActivity.class,
                nextStarted(PermissionBrigdeActivity.class)).setup().get();
        // Denying READ on the bridge makes the manager open the no-read-permission screen, still
        // without telling the engine.
        bridge.onRequestPermissionsResult(1, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        nextStarted(ExpansionFileNoReadPermissionActivity.class);
        assertTrue(NativeEngine.calls.isEmpty());

        // A file that can be read needs no permission.
        shadowOf(app).clearNextStartedActivities();
        // The leftovers of the earlier steps are cleared first, so the null check below sees only
        // what this check starts.
        createFile(ExpansionFileManager.getMainObbFilePath());
        ExpansionFileManager.init(true, "KEY", 5, -1);
        // The present file ends the check at once: no screen starts and the engine receives
        // exactly one finished event.
        ExpansionFileManager.checkExpansionFiles();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("[fireOnCheckExpansionFilesFinished()]", NativeEngine.calls.toString());
    }

    /**
     * Plays the host: the screen starts ObbDownloaderService, which the host starts and binds.
     */
    private ActivityController<ExpansionFileBrigeActivity> openDownloadScreen() {
        // Both storage permissions are granted before the check, and the manager is set up with
        // main version 5 and no patch.
        shadowOf(app).grantPermissions(READ, WRITE);
        ExpansionFileManager.init(true, "KEY", 5, -1);
        ExpansionFileManager.checkExpansionFiles();
        // Only create() runs here; the screen is not yet resumed and so not yet bound, which is
        // why callers see its initial state until they start and resume it.
        ActivityController<ExpansionFileBrigeActivity> controller =
                Robolectric.buildActivity(ExpansionFileBrigeActivity.class, nextStarted(ExpansionFileBrigeActivity.class)).create();

        // Creating the screen starts ObbDownloaderService, but Robolectric does not run it, so the
        // test builds it, runs onStartCommand with flags 0 and start id 1, and registers its
        // binder for the component so a later bindService from the screen connects to this
        // instance.
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        assertEquals(ObbDownloaderService.class.getName(), serviceIntent.getComponent().getClassName());
        ObbDownloaderService service = Robolectric.buildService(ObbDownloaderService.class, serviceIntent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObbDownloaderService.class), service.onBind(serviceIntent));
        return controller;
    }

    /**
     * Reads the screen's status text as a plain string for comparison with string resources.
     */
    private static String status(ExpansionFileBrigeActivity screen) {
        return ((TextView) screen.findViewById(R.id.expansion_file_status_text)).getText().toString();
    }

    /**
     * Lists the visible controls in a fixed order, separated by single spaces, for example
     * "spinner pause" while downloading or "retry settings" after a denied permission; an empty
     * string means none is visible.
     */
    private static String shown(ExpansionFileBrigeActivity screen) {
        StringBuilder s = new StringBuilder();
        int[] ids = {R.id.expansion_file_progress_bar, R.id.expansion_file_pause_button, R.id.expansion_file_resume_button,
                R.id.expansion_file_retry_button, R.id.expansion_file_settings_button};
        String[] names = {"spinner", "pause", "resume", "retry", "settings"};
        for (int i = 0; i < ids.length; i++) {
            if (screen.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                s.append(s.length() == 0 ? "" : " ").append(names[i]);
            }
        }
        return s.toString();
    }

    @Test
    public void downloadScreenShowsTheStateTheServiceReports() throws IOException {
        ActivityController<ExpansionFileBrigeActivity> controller = openDownloadScreen();
        ExpansionFileBrigeActivity screen = controller.get();
        // Before it is bound, the screen shows the validation-failed text with only the retry
        // button.
        assertEquals(app.getString(R.string.text_validation_failed), status(screen));
        assertEquals("retry", shown(screen));

        // Bound on resume, the service reports that the licence check refused the download.
        controller.start().resume();
        // Idling the main looper delivers the binding and the state the service sends back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_failed_unlicensed), status(screen));
        assertEquals("resume", shown(screen));

        // Back is ignored on this screen, so it stays open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // Retry deletes the files and starts the download again; the screen, still in front, binds
        // at once and shows the service's state.
        createFile(ExpansionFileManager.getMainObbFilePath());
        // Patch version 6 is set before retry, so the files retry deletes are those of main
        // version 5 and patch version 6.
        ExpansionFileManager.init(true, "KEY", 5, 6);
        screen.findViewById(R.id.expansion_file_retry_button).performClick();
        // Retry removed the main file that was just created and started the service again.
        assertFalse(ExpansionFileManager.doesMainObbFileExist());
        assertNotNull(shadowOf(app).getNextStartedService());
        // Until the looper runs, the screen shows the reset validation-failed text; idling lets
        // the newly started download report its refused licence.
        assertEquals(app.getString(R.string.text_validation_failed), status(screen));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.state_failed_unlicensed), status(screen));
    }

    @Test
    public void tappingTheDownloadNotificationOpensTheGame() throws PendingIntent.CanceledException {
        // Opening the download screen makes the downloader post exactly one notification.
        openDownloadScreen();
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // Sending the content intent starts NotificationActivity, which starts MainActivity and
        // finishes itself.
        notification.contentIntent.send();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
                nextStarted(NotificationActivity.class)).setup().get();
        nextStarted(MainActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadScreenFollowsEachState() throws IOException {
        ActivityController<ExpansionFileBrigeActivity> controller = openDownloadScreen();
        ExpansionFileBrigeActivity screen = controller.start().resume().get();
        // Idling delivers the binding and the service's first state before the test sets states by
        // hand.
        shadowOf(Looper.getMainLooper()).idle();

        // State 4 shows the downloading text with the spinner and the pause button.
        screen.onDownloadStateChanged(4);
        assertEquals(app.getString(R.string.state_downloading), status(screen));
        assertEquals("spinner pause", shown(screen));
        // DownloadProgressInfo takes the total first and the progress second: 157286400 / 1048576
        // = 150.0 MB and 52428800 / 1048576 = 50.0 MB, which the screen appends as "(50.0 MB /
        // 150.0 MB)".
        screen.onDownloadProgress(new DownloadProgressInfo(157286400L, 52428800L));
        assertEquals(app.getString(R.string.state_downloading) + " (50.0 MB / 150.0 MB)", status(screen));

        // Paused by request, resume continues at once: the service checks the licence again.
        screen.onDownloadStateChanged(7);
        assertEquals("resume", shown(screen));
        screen.findViewById(R.id.expansion_file_resume_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog appears for a requested pause; the service's new licence check answers with
        // the unlicensed state again.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.state_failed_unlicensed), status(screen));

        // Waiting for cellular consent, resume asks first.
        for (int state : new int[]{8, 9, 12}) {
            screen.onDownloadStateChanged(state);
            assertEquals("resume", shown(screen));
            screen.findViewById(R.id.expansion_file_resume_button).performClick();
            // For these states the resume button opens a dialog first, and the download continues
            // only once its positive button is clicked.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            assertEquals(app.getString(R.string.state_failed_unlicensed), status(screen));
            // Resetting the shadow's latest dialog makes the next state's check read a newly shown
            // dialog.
            ShadowAlertDialog.reset();
        }

        // A denied permission offers retry and the settings page.
        screen.onDownloadStateChanged(20);
        assertEquals(app.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED), status(screen));
        assertEquals("retry settings", shown(screen));
        // The settings button opens the app's details page for this package.
        screen.findViewById(R.id.expansion_file_settings_button).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.hg.coreframework", settings.getDataString());

        // Completed without the files: validation failed.
        screen.onDownloadStateChanged(5);
        assertEquals(app.getString(R.string.text_validation_failed), status(screen));
        assertEquals("retry", shown(screen));

        // Completed with the files: the screen closes after its delay and hands on to the read check.
        createFile(ExpansionFileManager.getMainObbFilePath());
        // The same completed state now shows the completed text but does not finish at once.
        screen.onDownloadStateChanged(5);
        assertEquals(app.getString(R.string.state_completed), status(screen));
        assertFalse(screen.isFinishing());
        // One second of looper time runs the delayed step: the screen finishes and the read check
        // sends the engine its finished event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(screen.isFinishing());
        assertEquals("[fireOnCheckExpansionFilesFinished()]", NativeEngine.calls.toString());
    }

    @Test
    public void noReadPermissionScreenRetriesOpensSettingsAndIgnoresBack() {
        // Built directly, without checkExpansionFiles.
        ExpansionFileNoReadPermissionActivity screen = Robolectric.setupActivity(ExpansionFileNoReadPermissionActivity.class);
        // Back is ignored here as well.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.expansion_file_permission_settings_button).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.hg.coreframework", settings.getDataString());

        // With READ granted and the first init argument false, retry runs the check again, which
        // passes: the engine is told and the screen finishes.
        shadowOf(app).grantPermissions(READ);
        ExpansionFileManager.init(false, "KEY", 5, -1);
        screen.findViewById(R.id.expansion_file_permission_retry_button).performClick();
        assertEquals("[fireOnCheckExpansionFilesFinished()]", NativeEngine.calls.toString());
        assertTrue(screen.isFinishing());
    }
}
