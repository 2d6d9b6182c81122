/*
 * Checks what a refused licence does: GamePassManager, set up after MainActivity with a key and a
 * salt, opens the app's store page from the main activity, finishes that activity and sends the
 * engine nothing.
 */
package com.hg.coreframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import nativeengine.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence check against the licence server stand-in, which always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePassManagerTest {
    @Test
    public void refusedLicenceOpensTheLicensingPageAndClosesTheGame() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Calls caused by setting up MainActivity are cleared, so the final check sees only the
        // licence check's calls.
        NativeEngine.calls.clear();

        GamePassManager.init("PUBLIC-KEY", new byte[]{1, 2, 3});
        GamePassManager.checkLicense();

        // The store page is read from the main activity's own started list, so it was started from
        // that activity.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.hg.coreframework", page.getDataString());
        assertTrue(main.isFinishing());
        assertTrue(NativeEngine.calls.isEmpty());
    }
}
