/*
 * Tests Platform's handling of MainActivity and PermissionManager's checks and requests, which
 * answer through an IPermissionCallback either before the request returns or later from
 * PermissionBrigdeActivity. The callback writes each answer as one string, the callback id
 * followed by permission=granted pairs in the order given, into answers, so a test can compare
 * whole answers. Each test first builds MainActivity so that Platform holds an activity.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The start, and runtime permissions as the engine checks and requests them.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Application app;
    private MainActivity main;
    /**
     * One entry per callback run, in the order the answers arrive.
     */
    private final List<String> answers = new ArrayList<>();

    /**
     * For id 7 with READ granted this writes "7 android.permission.READ_EXTERNAL_STORAGE=true".
     */
    private final IPermissionCallback callback = new IPermissionCallback() {
        @Override
        public void handle(int callbackId, String[] permissions, boolean[] grantResults) {
            StringBuilder s = new StringBuilder().append(callbackId);
            for (int i = 0; i < permissions.length; i++) {
                s.append(' ').append(permissions[i]).append('=').append(grantResults[i]);
            }
            answers.add(s.toString());
        }
    };

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void mainActivityIsHandedToPlatformAndRunsResumeCallbacks() {
        // A one-element array serves as a counter that the anonymous callback can change.
        final int[] resumed = {0};
        Platform.registerOnResumeCallback(new IResumeCallback() {
            @Override
            public void handle() {
                resumed[0]++;
            }
        });
        // setup runs create, start and resume, so the callback has run once when setup returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(controller.get(), Platform.getMainActivity());
        assertEquals(1, resumed[0]);
        // Pause then resume runs the callbacks again, since Platform calls them on every onResume.
        controller.pause().resume();
        assertEquals(2, resumed[0]);
    }

    @Test
    public void checkPermissionAsksTheMainActivity() {
        // Robolectric denies a permission until the test grants it.
        assertFalse(PermissionManager.checkPermission(READ));
        shadowOf(app).grantPermissions(READ);
        assertTrue(PermissionManager.checkPermission(READ));
    }

    @Test
    public void grantedPermissionsAreAnsweredAtOnceWithoutTheBridge() {
        shadowOf(app).grantPermissions(READ);

        // Every permission is already held, so the callback runs before requestPermissions returns
        // and no bridge starts.
        PermissionManager.requestPermissions(7, callback, new String[]{READ});

        assertEquals(List.of("7 " + READ + "=true"), answers);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void missingPermissionsAreAskedOnTheBridgeAndAnsweredThere() {
        shadowOf(app).grantPermissions(READ);
        // READ is held and WRITE is not, so nothing is answered yet and the bridge is started from
        // the main activity.
        PermissionManager.requestPermissions(8, callback, new String[]{READ, WRITE});
        assertTrue(answers.isEmpty());

        // A second request with the same callback id while the first is pending is dropped.
        PermissionManager.requestPermissions(8, callback, new String[]{WRITE});
        // Only one bridge was started, for the first request.
        Intent bridgeIntent = shadowOf(main).getNextStartedActivity();
        assertNull(shadowOf(main).getNextStartedActivity());

        PermissionBrigdeActivity bridge = Robolectric.buildActivity(PermissionBrigdeActivity.class, bridgeIntent).setup().get();
        // The bridge asks only for WRITE, the permission not yet held.
        assertArrayEquals(new String[]{WRITE}, shadowOf(bridge).getLastRequestedPermission().requestedPermissions);
        bridge.onRequestPermissionsResult(PermissionBrigdeActivity.RC_REQUEST_PERMISSIONS,
                new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});

        // One answer covers both permissions: READ true from the earlier check, WRITE false from
        // the bridge's result, after which the bridge finishes.
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).startsWith("8 "));
        assertTrue(answers.get(0).contains(READ + "=true"));
        assertTrue(answers.get(0).contains(WRITE + "=false"));
        assertTrue(bridge.isFinishing());

        // Answered, the callback id can be used again.
        PermissionManager.requestPermissions(8, callback, new String[]{READ});
        assertEquals(2, answers.size());
    }

    @Test
    public void bridgeWithoutExtrasClosesWithoutAsking() {
        // Started without the request's extras, the bridge finishes and requests nothing.
        PermissionBrigdeActivity bridge = Robolectric.buildActivity(PermissionBrigdeActivity.class).setup().get();

        assertTrue(bridge.isFinishing());
        assertNull(shadowOf(bridge).getLastRequestedPermission());
    }
}
