/*
 * Tests pairing on CombineScreen. A click on contact_pick starts ACTION_PICK, and the chosen
 * contact's numbers are read from the ContactsProvider stub. One number is saved as
 * "phone_number", "pick_contact" is cleared, MainActivity is opened with CLEAR_TOP and the screen
 * finishes. Several numbers bring up a chooser dialog, and a contact with none only shows a toast.
 * setUp registers the provider, grants READ_CONTACTS and launches the screen, which must happen in
 * that order before any pick.
 */
package com.quarador.intercomapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.providers.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PairTest {

    private ContactsProvider contacts;
    private SharedPreferences prefs;
    private ActivityController<CombineScreen> controller;
    private CombineScreen screen;

    @Before
    public void setUp() {
        // The stub provider is registered under the contacts authority, so the URIs that
        // contacts.add returns resolve through it.
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Without this grant, the screen could not read the picked contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        controller = StartTest.launch();
        screen = controller.get();
    }

    /** Clicks contact_pick and answers the phone's contact picker with the given result. */
    private void pick(int resultCode, Uri contact) {
        screen.findViewById(R.id.contact_pick).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // receiveResult delivers onActivityResult for the started request, with the contact URI as
        // the data.
        shadowOf(screen).receiveResult(request, resultCode, new Intent().setData(contact));
    }

    @Test
    public void oneNumberPairsAndOpensMainActivity() {
        pick(Activity.RESULT_OK, contacts.add("Kitchen", "+15550001"));
        assertEquals("+15550001", prefs.getString("phone_number", null));
        assertFalse(prefs.getBoolean("pick_contact", true));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP, with no others added.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void paidUserPairsAndOpensMainActivity() {
        // A user who paid to remove ads takes the same path.
        prefs.edit().putBoolean("buy_remove_ads", true).commit();
        pick(Activity.RESULT_OK, contacts.add("Kitchen", "+15550001"));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pickerAnswersScreenRecreatedMeanwhile() {
        screen.findViewById(R.id.contact_pick).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        // The result arrives at a new instance that never started the pick, and it must still save
        // the number and finish.
        screen = controller.recreate().get();
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(contacts.add("Kitchen", "+15550001")));
        assertEquals("+15550001", prefs.getString("phone_number", null));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void severalNumbersAskWhichNumber() {
        Uri contact = contacts.add("Garage", "+15550001", "+15550002");
        pick(Activity.RESULT_OK, contact);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the chooser saves nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(prefs.getString("phone_number", null));

        pick(Activity.RESULT_OK, contact);
        // Items are zero-based, so item 1 is the second number, "+15550002".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("+15550002", prefs.getString("phone_number", null));
        assertFalse(prefs.getBoolean("pick_contact", true));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noNumberOrNoResultSavesNothing() {
        // A contact with a name but no phone number.
        Uri contact = contacts.add("Nobody");
        // A cancelled pick shows no toast at all. Only an OK result for a contact without a number
        // shows one.
        pick(Activity.RESULT_CANCELED, contact);
        assertNull(ShadowToast.getLatestToast());
        pick(Activity.RESULT_OK, contact);
        assertEquals("Pick a contact with a phone number", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("phone_number", null));
        assertFalse(screen.isFinishing());
    }
}
