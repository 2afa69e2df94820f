/*
 * Tests where the app starts. The launcher intent must resolve to CombineScreen. With
 * "pick_contact" unset, that screen stays and shows the contact picker; with the flag false, it
 * forwards to MainActivity and finishes. The other test classes reuse launch, so the whole suite
 * starts the app through the manifest's launcher entry.
 */
package com.quarador.intercomapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the app as the launcher does: the manifest's LAUNCHER entry, in MyApplication. */
    static ActivityController<CombineScreen> launch() {
        // The cast fails unless the manifest's application class is MyApplication.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CombineScreen.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(CombineScreen.class, launch).setup();
    }

    @Test
    public void firstStartShowsContactPick() {
        CombineScreen screen = launch().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contact_pick).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pairedStartOpensMainActivity() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pick_contact", false).commit();
        CombineScreen screen = launch().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // MainActivity is built from the forwarded intent to show that it can start from it.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
