/*
 * Tests PlayGamesManager's sign-in, sign-out, avatar, achievement and resume flows, with the
 * device account set through GoogleSignIn and Auth, achievements defined through
 * AchievementsClient, and engine events read from NativeEngine.calls. Each test builds
 * MainActivity and signs out the device account before it runs, and signs the manager out
 * afterwards, so no account carries over. Asynchronous results reach the engine only once idle()
 * runs the main looper. Screens that need an activity run on PlayGamesBridgeActivity, which tests
 * build from the intent the main activity started and answer with receiveResult.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;

import nativeengine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Play Games sign-in, avatar and achievements, through the bridge activity and the Play services
 * stand-in, with the engine's events read from the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesManagerTest {
    /**
     * The unknown scope is dropped, so accounts holding GAMES_LITE and the Drive app-folder scope
     * sign in silently with these.
     */
    private static final String[] GRANTED = {"Drive.SCOPE_APPFOLDER", "Unknown.SCOPE"};

    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Signing the device account out leaves no earlier sign-in for init to find.
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        AchievementsClient.defineAchievements();
    }

    /**
     * Signing out after each test leaves neither the manager nor the device with an account.
     */
    @After
    public void signOut() {
        PlayGamesManager.signOut();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The manager sees Play services through this installed package; tests delete it to take Play
     * services away.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** The host signs an account in on the device, as the sign-in screen would. */
    private static void signInOnDevice(String account, String photoUrl, String... scopes) {
        // The account, photo URL and scopes go in as extras; the result is ignored and only the
        // sign-in it leaves on the device is used.
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ACCOUNT, account)
                .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, photoUrl)
                .putExtra(GoogleSignInApi.EXTRA_SCOPES, scopes));
    }

    /** Play services, an earlier sign-in with every scope, and init. */
    private void initSignedIn(String photoUrl) {
        installPlayServices();
        signInOnDevice("player-1", photoUrl, Scopes.GAMES_LITE, Scopes.DRIVE_APPFOLDER);
        PlayGamesManager.init("user", 0, GRANTED);
        idle();
        assertTrue(PlayGamesManager.isSignedIn());
        // The sign-in events of init are cleared so each test sees only its own.
        NativeEngine.calls.clear();
    }

    /**
     * Returns the recorded events as one string and clears them, so consecutive checks don't
     * overlap.
     */
    private static String events() {
        String s = NativeEngine.calls.toString();
        NativeEngine.calls.clear();
        return s;
    }

    @Test
    public void initSignsInSilentlyWhenAnEarlierSignInHoldsEveryScope() {
        NativeEngine.calls.clear();
        // Play services are not installed yet, so init signs nobody in and reports only that it
        // finished.
        PlayGamesManager.init("user", 0, GRANTED);
        assertEquals("[fireOnInitFinished()]", events());

        // An earlier sign-in without the Drive scope doesn't hold.
        installPlayServices();
        signInOnDevice("player-1", null, Scopes.GAMES_LITE);
        PlayGamesManager.init("user", 0, GRANTED);
        // Idling lets the silent sign-in attempt complete before the events are read.
        idle();
        assertEquals("[fireOnInitFinished()]", events());

        // The unknown scope is left out, so an account with the known ones signs in.
        signInOnDevice("player-1", null, Scopes.GAMES_LITE, Scopes.DRIVE_APPFOLDER);
        PlayGamesManager.init("user", 0, GRANTED);
        idle();
        // A silent sign-in is reported before the finished event, both with the identifier given
        // to init.
        assertEquals("[fireOnSignIn(user), fireOnInitFinished()]", events());
    }

    /**
     * Takes the next activity started from the main activity, fails unless it is the bridge, and
     * idles after setup so the bridge's own start-up work has run.
     */
    private ActivityController<PlayGamesBridgeActivity> openBridge() {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(PlayGamesBridgeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<PlayGamesBridgeActivity> bridge = Robolectric.buildActivity(PlayGamesBridgeActivity.class, intent).setup();
        idle();
        return bridge;
    }

    @Test
    public void signInRunsTheSignInScreenOnTheBridge() {
        installPlayServices();
        PlayGamesManager.init("user", 0, GRANTED);
        idle();
        NativeEngine.calls.clear();

        // signIn starts the bridge from the main activity.
        PlayGamesManager.signIn();
        ActivityController<PlayGamesBridgeActivity> controller = openBridge();
        PlayGamesBridgeActivity bridge = controller.get();
        // The bridge starts the sign-in screen for a result; its intent is kept so the result can
        // be delivered to it.
        Intent signInIntent = shadowOf(bridge).getNextStartedActivityForResult().intent;
        // Returning from the sign-in screen starts the bridge again, which starts nothing more.
        shadowOf(app).clearNextStartedActivities();
        controller.pause().stop().restart();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A second sign-in while one runs starts nothing.
        PlayGamesManager.signIn();
        assertNull(shadowOf(app).getNextStartedActivity());

        // A cancelled sign-in gives one failure event and the bridge finishes.
        shadowOf(bridge).receiveResult(signInIntent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("[fireOnSignInFailed(user)]", events());
        assertTrue(bridge.isFinishing());

        PlayGamesManager.signIn();
        bridge = openBridge().get();
        signInIntent = shadowOf(bridge).getNextStartedActivityForResult().intent;
        // An OK result carrying the account signs player-1 in.
        shadowOf(bridge).receiveResult(signInIntent, Activity.RESULT_OK, new Intent(signInIntent).putExtra(GoogleSignInApi.EXTRA_ACCOUNT, "player-1"));
        idle();
        assertEquals("[fireOnSignIn(user)]", events());
        assertTrue(PlayGamesManager.isSignedIn());
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void signOutForgetsTheAccountOrFailsWithoutPlayServices() {
        initSignedIn(null);
        PlayGamesManager.signOut();
        idle();
        assertEquals("[fireOnSignOut(user)]", events());
        assertFalse(PlayGamesManager.isSignedIn());
        // Signing out also removes the device's last signed-in account.
        assertNull(GoogleSignIn.getLastSignedInAccount(app));

        // With Play services removed and init run again, sign-out fails at once, without idling.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        PlayGamesManager.init("user", 0, GRANTED);
        NativeEngine.calls.clear();
        PlayGamesManager.signOut();
        assertEquals("[fireOnSignOutFailed(user)]", events());
    }

    @Test
    public void avatarIsThePlayersPictureAsPng() throws IOException {
        File picture = new File(app.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 3 by 2 picture saved as PNG; its file URI becomes the player's photo URL.
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        initSignedIn(Uri.fromFile(picture).toString());

        PlayGamesManager.requestAvatar();
        idle();
        // One event: the identifier, width 3, height 2 and PNG bytes that decode back to width 3.
        assertEquals(1, NativeEngine.calls.size());
        NativeEngine.Call call = NativeEngine.calls.get(0);
        assertEquals("fireOnAvatarReceived", call.name);
        assertEquals("user", call.args[0]);
        assertEquals(3, call.args[1]);
        assertEquals(2, call.args[2]);
        byte[] png = (byte[]) call.args[3];
        assertEquals(3, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        NativeEngine.calls.clear();

        // A picture that can't be read, and no player signed in, fail.
        assertTrue(picture.delete());
        PlayGamesManager.requestAvatar();
        idle();
        assertEquals("[fireOnAvatarFailed(user)]", events());
        // After sign-out the failure comes at once, before any idling.
        PlayGamesManager.signOut();
        idle();
        NativeEngine.calls.clear();
        PlayGamesManager.requestAvatar();
        assertEquals("[fireOnAvatarFailed(user)]", events());
    }

    @Test
    public void avatarFailsForAPlayerWithoutPicture() {
        initSignedIn(null);
        // A player with no photo URL gets a failure event.
        PlayGamesManager.requestAvatar();
        idle();
        assertEquals("[fireOnAvatarFailed(user)]", events());
    }

    @Test
    public void achievementsUiRunsOnTheBridgeAndMaySignOut() {
        initSignedIn(null);
        PlayGamesManager.showAchievements();
        PlayGamesBridgeActivity bridge = openBridge().get();
        Intent ui = shadowOf(bridge).getNextStartedActivityForResult().intent;
        // The bridge opens the achievements screen for a result.
        assertEquals(AchievementsClient.ACTION_VIEW_ACHIEVEMENTS, ui.getAction());
        // A cancelled achievements screen still counts as finished.
        shadowOf(bridge).receiveResult(ui, Activity.RESULT_CANCELED, null);
        assertEquals("[fireOnShowAchievementsFinished(user)]", events());
        assertTrue(bridge.isFinishing());

        PlayGamesManager.showAchievements();
        bridge = openBridge().get();
        ui = shadowOf(bridge).getNextStartedActivityForResult().intent;
        // RESULT_SIGN_OUT from the screen reports the finish, then a sign-out, and leaves the
        // player signed out.
        shadowOf(bridge).receiveResult(ui, GamesActivityResultCodes.RESULT_SIGN_OUT, null);
        assertEquals("[fireOnShowAchievementsFinished(user), fireOnSignOut(user)]", events());
        assertFalse(PlayGamesManager.isSignedIn());

        // Signed out, showing achievements fails at once without starting a bridge.
        PlayGamesManager.showAchievements();
        assertEquals("[fireOnShowAchievementsFailed(user)]", events());
    }

    @Test
    public void achievementsAreReportedWithProgressAndUnlocked() {
        // inc has 3 of 7 steps: 3 * 100 / 7 = 42.86, reported as 42, so the percentage is cut off;
        // unlocked std is reported as 100.
        AchievementsClient.defineAchievements(
                new Achievement("inc", "Incremental", Achievement.TYPE_INCREMENTAL, 3, 7, Achievement.STATE_REVEALED),
                new Achievement("std", "Standard", Achievement.TYPE_STANDARD, 1, 1, Achievement.STATE_UNLOCKED));
        initSignedIn(null);

        PlayGamesManager.requestAchievements();
        idle();
        NativeEngine.Call call = NativeEngine.calls.get(0);
        assertEquals("fireOnAchievementsReceived", call.name);
        // Three strings per achievement, in the order they were defined.
        assertArrayEquals(new String[]{"inc", "42", "false", "std", "100", "true"}, (String[]) call.args[1]);

        PlayGamesManager.signOut();
        idle();
        NativeEngine.calls.clear();
        PlayGamesManager.requestAchievements();
        assertEquals("[fireOnAchievementsFailed(user)]", events());
    }

    /**
     * Runs the update on a thread other than the main one and waits for it, so the update is done
     * before the test reads achievements.
     */
    private static void updateFromEngineThread(final String id, final int steps, final int total) throws InterruptedException {
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                PlayGamesManager.updateAchievement(id, steps, total);
            }
        });
        engine.start();
        engine.join();
    }

    /**
     * Clears old events, loads the achievements and returns the data array of the first event.
     */
    private String[] loadAchievements() {
        NativeEngine.calls.clear();
        PlayGamesManager.requestAchievements();
        idle();
        return (String[]) NativeEngine.calls.get(0).args[1];
    }

    @Test
    public void updateAchievementUnlocksOrSetsSteps() throws InterruptedException {
        AchievementsClient.defineAchievements(
                new Achievement("std", "Standard", Achievement.TYPE_STANDARD, 0, 1, Achievement.STATE_REVEALED),
                new Achievement("inc", "Incremental", Achievement.TYPE_INCREMENTAL, 0, 10, Achievement.STATE_REVEALED));
        initSignedIn(null);

        // std at 0 of 1 stays locked at 0; inc at 5 of 10 shows 50.
        updateFromEngineThread("std", 0, 1);
        updateFromEngineThread("inc", 5, 10);
        assertArrayEquals(new String[]{"std", "0", "false", "inc", "50", "false"}, loadAchievements());

        // 1 of 1 unlocks std (100, true); the unknown id changes nothing.
        updateFromEngineThread("std", 1, 1);
        updateFromEngineThread("unknown", 1, 1);
        assertArrayEquals(new String[]{"std", "100", "true", "inc", "50", "false"}, loadAchievements());

        // Signed out, nothing changes.
        PlayGamesManager.signOut();
        idle();
        // This update while signed out is dropped: after signing in again inc still shows 50, not
        // 100.
        updateFromEngineThread("inc", 10, 10);
        signInOnDevice("player-1", null, Scopes.GAMES_LITE, Scopes.DRIVE_APPFOLDER);
        PlayGamesManager.init("user", 0, GRANTED);
        idle();
        assertArrayEquals(new String[]{"std", "100", "true", "inc", "50", "false"}, loadAchievements());
    }

    @Test
    public void resumeReportsAnAccountChangedWhileAway() {
        initSignedIn(null);

        // Another account signs in on the device while the game is in the background.
        signInOnDevice("player-2", null, Scopes.GAMES_LITE, Scopes.DRIVE_APPFOLDER);
        // On resume the manager sees the changed account and reports sign-out of the old one, then
        // sign-in of the new one.
        main.pause().resume();
        idle();
        assertEquals("[fireOnSignOut(user), fireOnSignIn(user)]", events());
        assertTrue(PlayGamesManager.isSignedIn());

        // With the device account gone, resume reports only the sign-out.
        GoogleSignIn.getClient(app, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        main.pause().resume();
        idle();
        assertEquals("[fireOnSignOut(user)]", events());
        assertFalse(PlayGamesManager.isSignedIn());
    }
}
