/*
 * Drives SplashActivity through its launch paths under Robolectric. On a first launch it asks for
 * permissions, shows the terms and takes a typed number. It also covers confirming a number read
 * from the telephony service, refusing a badly formed manual number, and choosing the main or
 * pattern screen from the stored last-launch time. Each test seeds the phone number or preferences
 * through the base class, then answers the dialogs in the order the splash shows them. Every press
 * settles the app before the next dialog is read, so the steps depend on that order.
 */
package jp.co.dorsania.app.dorsania;

import static android.os.Looper.getMainLooper;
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
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends StandInTest {

    private SplashActivity launch() {
        // open() only runs work that is already due, so advancing the main looper one simulated
        // second also runs anything the splash schedules within that second, such as its first
        // dialog or its redirect.
        SplashActivity splash = open(SplashActivity.class);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return splash;
    }

    /** Answers the pending permission request as the system's dialog does, through its activity result. */
    private static void answerPermission(SplashActivity splash) {
        // getNextStartedActivityForResult takes the recorded request off the queue, so each call
        // answers exactly one outstanding request.
        shadowOf(splash).receiveResult(shadowOf(splash).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    @Test
    public void firstLaunchAsksPermissionsAgreesToTermsAndTakesTheTypedNumber() {
        // With no line number on the phone, the flow ends at the manual-entry dialog and not at a
        // confirmation.
        phoneNumber(null);
        SplashActivity splash = launch();
        assertEquals(Manifest.permission.READ_PHONE_NUMBERS, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(splash);
        // Each granted answer leads to the next request, in this fixed order.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(splash);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // The coarse-location request is left unanswered, yet the terms dialog is already the
        // latest dialog, so this step does not wait for that answer.
        AlertDialog terms = dialog();
        assertEquals(splash.getString(R.string.splash_contract_dialog_title), shadowOf(terms).getTitle());
        press(terms, DialogInterface.BUTTON_POSITIVE);
        AlertDialog entry = dialog();
        assertEquals(splash.getString(R.string.dialog_create_title), shadowOf(entry).getTitle());
        ((EditText) entry.findViewById(R.id.dialog_create_input_name)).setText("09033334444");
        press(entry, DialogInterface.BUTTON_POSITIVE);

        // The typed text is passed on unchanged as the lineNumber extra, and the splash finishes
        // so it is not left on the back stack.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(PatternActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("09033334444", next.getStringExtra("lineNumber"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aNumberReadFromThePhoneIsConfirmed() {
        phoneNumber(LINE);
        SplashActivity splash = launch();
        // No permission request is answered here; the press accepts whatever dialog is latest
        // after launch, and the test expects that to be the terms.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = dialog();
        assertEquals(splash.getString(R.string.splash_linenumber_dialog_title), shadowOf(confirm).getTitle());
        assertTrue(message(confirm).contains(LINE));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(".PatternActivity", next(splash));
    }

    @Test
    public void aRefusedManualNumberShowsAnErrorAndAsksAgain() {
        // A number read in international spaced form does not get a confirmation; the entry dialog
        // quotes it in its label instead.
        phoneNumber("+81 90 1111 2222");
        SplashActivity splash = launch();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog entry = dialog();
        assertTrue(((TextView) entry.findViewById(R.id.dialog_create_label)).getText().toString().contains("+81 90 1111 2222"));
        ((EditText) entry.findViewById(R.id.dialog_create_input_name)).setText("03-1234-5678");
        press(entry, DialogInterface.BUTTON_POSITIVE);
        // The error dialog quotes the refused input.
        assertTrue(message(dialog()).contains("03-1234-5678"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Acknowledging the error reopens the entry dialog, and the splash stays open for another
        // try.
        assertEquals(splash.getString(R.string.dialog_create_title), shadowOf(dialog()).getTitle());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void laterLaunchesGoToMainWithinSixtyDaysElseToThePattern() {
        // One day is 86,400,000 ms; 59 days back lies inside the sixty-day window and 61 days
        // outside, so neither case depends on how the exact boundary is handled.
        long day = 24 * 60 * 60 * 1000L;
        prefs().edit().putLong("lastLounch", System.currentTimeMillis() - 59 * day).commit();
        assertEquals(".MainActivity", next(launch()));
        prefs().edit().putLong("lastLounch", System.currentTimeMillis() - 61 * day).commit();
        assertEquals(".PatternActivity", next(launch()));

        // This splash is set up without advancing the clock, so its delayed redirect has not run
        // yet.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // Drops starts recorded during setup so the final check only sees what happens after back
        // is pressed.
        shadowOf(left.get()).clearNextStartedActivities();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // Advancing past the delay after back and destroy must not start any activity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(next(left.get()));
    }
}
