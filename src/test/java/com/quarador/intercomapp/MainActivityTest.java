/*
 * Tests MainActivity's buttons, the data SMS it sends to the stored number, the resends that
 * follow a failed delivery, the toasts for send errors and the cleanup of its receivers. setUp
 * stores a paired number and sets "pick_contact" to false before it builds the activity.
 * ShadowSmsManager keeps only the last data message. fire clears that record, so it can tell
 * whether a single broadcast caused a send. logged reads the analytics events that the
 * FirebaseAnalytics stub writes to the log.
 */
package com.quarador.intercomapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowSmsManager sms;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("phone_number", "+15550001").putBoolean("pick_contact", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        sms = shadowOf(SmsManager.getDefault());
    }

    /**
     * The stub logs each event as name, a space, then the params. Matching on the name plus a
     * space keeps "call_me" from matching a "call_me_button" line.
     */
    static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.startsWith(event + " ")) {
                return true;
            }
        }
        return false;
    }

    /** Fires one of the app's own SMS PendingIntents with a result code, as the phone does; true if an SMS went out. */
    private boolean fire(PendingIntent intent, int resultCode) throws Exception {
        // The record is cleared first, so a non-null result afterwards can only come from this
        // broadcast.
        sms.clearLastSentDataMessageParams();
        // A null fill-in intent delivers the broadcast with just this result code, as the radio
        // does for the sent and delivered intents.
        intent.send(activity, resultCode, null);
        // Idling runs the receiver that the activity registered for this broadcast.
        ShadowLooper.idleMainLooper();
        return sms.getLastSentDataMessageParams() != null;
    }

    @Test
    public void callMeSendsDataSms() {
        activity.findViewById(R.id.call_me).performClick();
        ShadowSmsManager.DataMessageParams sent = sms.getLastSentDataMessageParams();
        assertEquals("+15550001", sent.getDestinationAddress());
        // The SMS goes to data port 8901, and its payload is the bytes of "call_me".
        assertEquals(8901, sent.getDestinationPort());
        assertArrayEquals("call_me".getBytes(), sent.getData());
        // The same two PendingIntents are later fired by hand through fire().
        assertEquals(activity.sentPI, sent.getSentIntent());
        assertEquals(activity.deliveredPI, sent.getDeliveryIntent());
        assertEquals("Intercom call will start shortly!", ShadowToast.getTextOfLatestToast());
        assertTrue(logged("call_me_button"));
    }

    @Test
    public void undeliveredSmsIsResentThreeTimesInARow() throws Exception {
        activity.findViewById(R.id.call_me).performClick();
        assertTrue(fire(activity.deliveredPI, Activity.RESULT_CANCELED));
        assertTrue(fire(activity.deliveredPI, Activity.RESULT_CANCELED));
        assertFalse(fire(activity.deliveredPI, Activity.RESULT_OK));
        for (int i = 0; i < 3; i++) {
            assertTrue(fire(activity.deliveredPI, Activity.RESULT_CANCELED));
        }
        assertFalse(fire(activity.deliveredPI, Activity.RESULT_CANCELED));
        assertTrue(fire(activity.deliveredPI, Activity.RESULT_CANCELED));
        assertArrayEquals("call_me".getBytes(), sms.getLastSentDataMessageParams().getData());
    }

    @Test
    public void sentErrorsAreToasted() throws Exception {
        // SEND errors map to toasts: generic failure and null PDU share one text, and no service
        // and radio off differ only by case. Both are matched exactly.
        int[] codes = {SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_NULL_PDU,
                SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_RADIO_OFF};
        String[] toasts = {"Signal level is too low", "Signal level is too low", "No Signal", "NO Signal"};
        for (int i = 0; i < codes.length; i++) {
            fire(activity.sentPI, codes[i]);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void resetAsksThenPairsAgain() {
        activity.findViewById(R.id.reset).performClick();
        // MainActivity shows the support-library AlertDialog, hence that cast and not
        // android.app.AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.reset_app_dialog),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancelling the dialog sends no SMS.
        assertNull(sms.getLastSentDataMessageParams());

        activity.findViewById(R.id.reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming sends "reset_call_me_app" to the paired number. It then sets "pick_contact"
        // back to true, so the next start shows the contact picker again.
        assertArrayEquals("reset_call_me_app".getBytes(), sms.getLastSentDataMessageParams().getData());
        assertTrue(prefs.getBoolean("pick_contact", false));
        assertEquals(CombineScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(logged("reset_button"));
    }

    @Test
    public void inviteSharesTheStoreLink() {
        activity.findViewById(R.id.invite).performClick();
        assertEquals("Share the app on a click", ShadowToast.getTextOfLatestToast());
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Check Out Intercom App", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=com.quarador.intercomapp",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(logged("invite_button"));
    }

    @Test
    public void destroyUnregistersSmsReceivers() {
        // setup registered the SMS_SENT receiver; after destroy, neither action has a receiver
        // left.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SMS_SENT")).isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SMS_SENT")).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SMS_DELIVERED")).isEmpty());
    }
}
