/*
 * Drives the first-launch setup activity and the verification activity through Robolectric,
 * talking to the relay server that HostTestCase starts. Setup has three steps: becoming the
 * default SMS app, verifying the number and starting to use the app. The tests check which step
 * buttons are enabled and the last analytics line logged for each state. Tapping verify leads
 * through confirmation dialogs, a background registration and a polling wait dialog, then on to
 * VerificationActivity. The wait's length is set by reflection before each test. Background tasks
 * each get their own thread, and await pumps the main looper until the expected dialog or started
 * activity appears. The verification tests cover the call-me button, code entry and cancelling.
 */
package com.talroto.chattr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.mms.ui.ConversationList;
import com.norvizo.api.Norvizo;
import com.talroto.mms.R;

import host.HostTestCase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

public class SetupScreensTest extends HostTestCase {

    @Before
    public void quickerAndUnblocked() {
        // The setup's five-minute poll, shortened by its field.
        ReflectionHelpers.setStaticField(FirstLaunchLeader.class, "MAX_VERIFY_WAIT", 3);
        // A thread for each AsyncTask, so that the call button's redraw loop blocks no other.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            // Daemon threads, so a redraw loop still running after its test cannot keep the JVM
            // alive.
            thread.setDaemon(true);
            thread.start();
        });
    }

    private FirstLaunchLeader setup() {
        // Each call builds and resumes a new activity, so it reads the device and account state as
        // it is at that moment.
        return Robolectric.buildActivity(FirstLaunchLeader.class).setup().get();
    }

    private static boolean enabled(FirstLaunchLeader setup, int id) {
        return setup.findViewById(id).isEnabled();
    }

    private static String lastScreenHit() {
        // The newest line logged under the "Analytics" tag; if nothing was logged, get(-1) throws.
        return ShadowLog.getLogsForTag("Analytics").get(ShadowLog.getLogsForTag("Analytics").size() - 1).msg;
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog, so after a click that opens a new dialog this returns
        // the new one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Click handlers post work such as dismissing or showing the next dialog; idling runs that
        // work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Explicit intents are identified by class name, implicit ones by action.
        // getNextStartedActivity consumes the intent and gives null if none was started.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void buttonsFollowTheDefaultSmsAppAndTheAccount() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("other.sms.app");
        FirstLaunchLeader setup = setup();
        // With another package as the default SMS app, only the activate step is enabled.
        assertTrue(enabled(setup, R.id.first_launch_leader_activate));
        assertFalse(enabled(setup, R.id.first_launch_leader_verify));
        assertFalse(enabled(setup, R.id.first_launch_leader_use));
        assertTrue(lastScreenHit().endsWith("First Launch Activate"));
        setup.findViewById(R.id.first_launch_leader_activate).performClick();
        Intent request = shadowOf(setup).getNextStartedActivity();
        // Activating asks the system to make this package the default SMS app.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, request.getAction());
        assertEquals(app.getPackageName(), request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // A new instance is needed, because the buttons reflect the state read at creation.
        setup = setup();
        assertFalse(enabled(setup, R.id.first_launch_leader_activate));
        assertTrue(enabled(setup, R.id.first_launch_leader_verify));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.first_launch_leader_skip).getVisibility());
        assertTrue(lastScreenHit().endsWith("First Launch Verify"));

        verifiedDevice();
        setup = setup();
        ImageButton verify = (ImageButton) setup.findViewById(R.id.first_launch_leader_verify);
        // Once the device is verified, the verify step shows as selected, use is enabled and skip
        // is hidden.
        assertTrue(verify.isSelected());
        assertTrue(enabled(setup, R.id.first_launch_leader_use));
        assertEquals(View.GONE, setup.findViewById(R.id.first_launch_leader_skip).getVisibility());
        assertTrue(lastScreenHit().endsWith("First Launch Use"));
    }

    @Test
    public void verifyWithoutNumberOffersHelp() {
        // With no line number on the SIM, verify offers help instead of registering.
        setDeviceNumber(null);
        setup().findViewById(R.id.first_launch_leader_verify).performClick();
        assertTrue(message(dialog()).startsWith("Your phone number was not automatically detected"));
    }

    @Test
    public void verifyAfterAnSmsWasSentOpensVerification() {
        assertTrue(new Norvizo(app).register(false));
        FirstLaunchLeader setup = setup();
        // Marks an SMS as just sent, so verify goes straight to VerificationActivity without the
        // confirm dialog.
        setup.setLastSMSDate(new Date());
        setup.findViewById(R.id.first_launch_leader_verify).performClick();
        assertEquals(VerificationActivity.class.getName(), started(setup));
    }

    @Test
    public void confirmedVerifyRegistersThenOpensVerification() {
        FirstLaunchLeader setup = setup();
        setup.findViewById(R.id.first_launch_leader_verify).performClick();
        assertTrue(message(dialog()).contains("to verify your phone number"));
        // Confirming starts registration in the background; the test waits for the next activity
        // to be started.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(setup).peekNextStartedActivity() != null);
        assertEquals(VerificationActivity.class.getName(), started(setup));
        assertTrue(new Norvizo(app).isRegistered());
        // A successful request records when the SMS was sent.
        assertTrue(setup.getLastSMSDate() != null);
    }

    @Test
    public void refusedVerifyRequestEndsTheWaitAtOnce() throws Exception {
        // Raised a hundredfold from the value set before each test, so the wait cannot end on its
        // own within await's ten-second limit; only the refusal can end it in time.
        ReflectionHelpers.setStaticField(FirstLaunchLeader.class, "MAX_VERIFY_WAIT", 300);
        Norvizo norvizo = new Norvizo(app);
        assertTrue(norvizo.register(false));
        // The server forgets the device, so it refuses to send a new SMS.
        assertEquals(200, post("unregister", new JSONObject().put("number", NUMBER).put("appId", 1)
                .put("appKey", norvizo.getAppKey())));
        FirstLaunchLeader setup = setup();
        setup.findViewById(R.id.first_launch_leader_verify).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> shadowOf(setup).peekNextStartedActivity() != null);
        assertEquals(VerificationActivity.class.getName(), started(setup));
        // No date is recorded, since the server refused to send the SMS.
        assertNull(setup.getLastSMSDate());
    }

    @Test
    public void destroyedSetupDropsItsWait() {
        // A long wait, so the wait dialog is still showing when the activity is destroyed.
        ReflectionHelpers.setStaticField(FirstLaunchLeader.class, "MAX_VERIFY_WAIT", 300);
        assertTrue(new Norvizo(app).register(false));
        ActivityController<FirstLaunchLeader> controller = Robolectric.buildActivity(FirstLaunchLeader.class).setup();
        FirstLaunchLeader setup = controller.get();
        setup.findViewById(R.id.first_launch_leader_verify).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog wait = dialog();
        assertTrue(wait.isShowing());
        controller.pause().stop().destroy();
        // Destroying the activity dismisses its wait dialog.
        assertFalse(wait.isShowing());
        // As the wait's poll does when it ends.
        wait.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling after destroy must not start VerificationActivity from a dead activity.
        assertNull(shadowOf(setup).peekNextStartedActivity());
    }

    @Test
    public void confirmedVerifyWithoutInviteOffersTheInvite() {
        // This number is not on the server's invite list, which holds only NUMBER and OTHER.
        setDeviceNumber("+15551239999");
        FirstLaunchLeader setup = setup();
        setup.findViewById(R.id.first_launch_leader_verify).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        await(() -> message(dialog()).startsWith("This phone does not have an invite"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The invite link carries the country from the SIM's "us" ISO code and the number
        // formatted for that country.
        Intent invite = shadowOf(setup).getNextStartedActivity();
        assertEquals("http://messaging.example/invite?country=US&phoneNumber=(555) 123-9999",
                invite.getDataString());
    }

    @Test
    public void useAndSkipFinishSetup() {
        FirstLaunchLeader setup = setup();
        setup.findViewById(R.id.first_launch_leader_skip).performClick();
        // Skip asks for confirmation first; confirming opens the conversation list and clears the
        // show-setup flag.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConversationList.class.getName(), started(setup));
        assertTrue(setup.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(FirstLaunchLeader.PREF_KEY_SHOW_SETUP, true));

        // Clearing the preferences makes the second half start with the flag unset; getBoolean's
        // default of true would then fail the last check unless use writes false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        setup = setup();
        // Called as a click handler would be, with a null View.
        setup.useChattr(null);
        assertEquals(ConversationList.class.getName(), started(setup));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(FirstLaunchLeader.PREF_KEY_SHOW_SETUP, true));
    }

    private VerificationActivity verification() {
        return Robolectric.buildActivity(VerificationActivity.class).setup().get();
    }

    @Test
    public void callMeRequestsACallThenWaitsFiveMinutes() {
        assertTrue(new Norvizo(app).register(false));
        VerificationActivity verification = verification();
        Button call = (Button) verification.findViewById(R.id.verification_call_button);
        assertTrue(call.isEnabled());
        call.performClick();
        await(() -> call.getText().toString().equals("Call me in 5 minutes"));
        assertFalse(call.isEnabled());
        // The server console must show a code sent by call to this number.
        assertTrue(lastCode("Call", NUMBER) != null);
    }

    @Test
    public void sixDigitsShowVerifyAndTheRightCodeCompletes() {
        assertTrue(new Norvizo(app).register(false));
        VerificationActivity verification = verification();
        EditText code = (EditText) verification.findViewById(R.id.verification_code_text);
        Button verify = (Button) verification.findViewById(R.id.verification_verify_button);
        String right = lastCode("SMS", NUMBER);
        // A wrong code of the right length: one more than the right code, modulo 1,000,000,
        // zero-padded; for example "999999" becomes "000000" and "012345" becomes "012346".
        code.setText(String.format("%06d", (Integer.parseInt(right) + 1) % 1000000));
        assertEquals(View.VISIBLE, verify.getVisibility());
        // Six digits swap the call button for the verify button.
        assertEquals(View.GONE, verification.findViewById(R.id.verification_call_button).getVisibility());
        verify.performClick();
        await(() -> "Verification Failed".equals(shadowOf(dialog()).getTitle().toString()));

        code.setText(right);
        verify.performClick();
        // The right code ends in a completion dialog; confirming it finishes the activity and
        // leaves the account verified.
        await(() -> "Verification Complete".equals(message(dialog())));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(verification.isFinishing());
        assertTrue(new Norvizo(app).isVerified());
    }

    @Test
    public void cancelAsksFirst() {
        VerificationActivity verification = verification();
        verification.findViewById(R.id.verification_cancel_button).performClick();
        // Cancel only asks at first; the activity finishes once the positive button is pressed.
        assertEquals("Cancel Verification?", shadowOf(dialog()).getTitle().toString());
        assertFalse(verification.isFinishing());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(verification.isFinishing());
    }
}
