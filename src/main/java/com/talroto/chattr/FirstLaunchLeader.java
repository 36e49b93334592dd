/*
 * Guides first-run setup through three stages: becoming the default SMS app, verifying the phone
 * number through a Norvizo instance, then opening the conversation list. onResume reads the
 * current state, enables only the button for the next stage and reports a matching analytics
 * screen. The verify button leads through registerAndVerify to startRegisterAndVerify, whose
 * progress dialog is closed by background threads. Its cancel listener then calls
 * verifyDialogFinished, which refreshes the buttons and picks the follow-up dialog or screen. The
 * default shared preferences hold the date of the last verification SMS and whether setup should
 * be shown again.
 */
package com.talroto.chattr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.mms.MmsApp;
import com.android.mms.MmsConfig;
import com.android.mms.ui.ConversationList;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvizo.api.GcmUtils;
import com.norvizo.api.Norvizo;
import com.talroto.mms.R;

import java.util.Date;

public class FirstLaunchLeader extends Activity {

	/**
	 * Public so the same key can be read elsewhere; this class only ever writes false to it.
	 */
	public static final String PREF_KEY_SHOW_SETUP = "pref_key_show_setup";

	private static final String TAG = "FirstLaunchLeader";
	/**
	 * Length of the verification wait in seconds, used both as the progress dialog's maximum and
	 * as the poll loop's bound.
	 */
	private static int MAX_VERIFY_WAIT = 300;

	private Norvizo norvizo = null;
	/** The verification wait's dialog, dismissed with this screen. */
	private ProgressDialog verifyDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "In onCreate()");

		// One Norvizo per activity instance, shared by the dialogs and both background threads.
		norvizo = new Norvizo(this); // only create this once here

		setContentView(R.layout.first_launch_leader_activity);

	}

	@Override
	protected void onDestroy() {
		// Its poll stops once the dialog is gone.
		if (verifyDialog != null) {
			verifyDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG, "In onResume()");

		final ImageButton activateButton = (ImageButton) findViewById(R.id.first_launch_leader_activate);
		final ImageButton verifyButton = (ImageButton) findViewById(R.id.first_launch_leader_verify);
		final ImageButton useButton = (ImageButton) findViewById(R.id.first_launch_leader_use);
		final TextView skipText = (TextView) findViewById(R.id.first_launch_leader_skip);

		// The stages are checked in order, so an app that is not the default SMS app always shows
		// the activate stage, even if it is already verified.
		if (!MmsConfig.isSmsEnabled(this)) {
			activateButton.setEnabled(true);
			verifyButton.setEnabled(false);
			verifyButton.setSelected(false);
			useButton.setEnabled(false);
			skipText.setVisibility(View.VISIBLE);

			Tracker t = ((MmsApp) getApplication()).getTracker();
			t.setScreenName("First Launch Activate");
			t.send(new HitBuilders.AppViewBuilder().build());
		} else if (norvizo.isRegistered() && norvizo.isVerified()) {
			activateButton.setEnabled(false);
			verifyButton.setEnabled(false);
			verifyButton.setSelected(true);
			useButton.setEnabled(true);
			skipText.setVisibility(View.GONE);

			Tracker t = ((MmsApp) getApplication()).getTracker();
			t.setScreenName("First Launch Use");
			t.send(new HitBuilders.AppViewBuilder().build());
		} else {
			activateButton.setEnabled(false);
			verifyButton.setEnabled(true);
			verifyButton.setSelected(false);
			useButton.setEnabled(false);
			skipText.setVisibility(View.VISIBLE);

			Tracker t = ((MmsApp) getApplication()).getTracker();
			t.setScreenName("First Launch Verify");
			t.send(new HitBuilders.AppViewBuilder().build());
		}

	}

	public void setDefault(View view) {

		Log.d(TAG, "In setDefault()");
		// The returned intent asks the user to make this app the default. The new state is picked
		// up when onResume runs again after the system screen closes.
		Intent intent = MmsConfig.getRequestDefaultSmsAppActivity();
		startActivity(intent);

	}

	/**
	 * This is the call back for the activation button. If the device number is
	 * not available a help AlertDialog is shown.
	 */
	public void registerAndVerify(View view) {
		// Nothing happens unless the Play services check passes.
		if (GcmUtils.checkPlayServices(this, true)) {
			
			final String phoneNumber = norvizo.getDeviceNumber();
			if (phoneNumber == null) {
				
				AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage("Your phone number was not automatically detected. View help for a possible solution.")
				.setNegativeButton("Cancel", null)
				.setPositiveButton("View Help",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("http://messaging.example/view/help"));
								startActivity(intent);
							}
						}).create();
				alert.show();
				
			} else if (norvizo.isRegistered() && getLastSMSDate() != null) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName(this, "com.talroto.chattr.VerificationActivity");
				startActivity(intent);
			} else {
				final String countryCode = norvizo.getSimCountryIso();
				// Formats the number with the SIM's country when it is known and falls back to
				// default formatting otherwise; the message prefixes the result with '+'.
				String formattedPhoneNumber = phoneNumber;
				if (countryCode != null) {
					formattedPhoneNumber = PhoneNumberUtils
							.formatNumber(phoneNumber, countryCode);
				} else {
					formattedPhoneNumber = PhoneNumberUtils
							.formatNumber(phoneNumber);
				}
				AlertDialog alert = new AlertDialog.Builder(this)
				.setMessage(
						"Chattr will send you a one time SMS message at\n+"
								+ formattedPhoneNumber
								+ " to verify your phone number.\n\nCarrier SMS charges may apply.")
								.setNegativeButton("Cancel", null)
								.setPositiveButton("Ok",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Registration starts only when the user confirms
												// the SMS charge notice; Cancel just closes the
												// dialog.
												startRegisterAndVerify();
											}
										}).create();
				alert.show();
			}
		}
		
	}

	/**
	 * Method is called after phone dialog is shown. A progress dialog is shown
	 * while the device tries to register.
	 * 
	 */
	public void startRegisterAndVerify() {

		final ProgressDialog verifyDialog = new ProgressDialog(this);
		// Kept in the field so onDestroy can dismiss it, while the threads and listener use the
		// local copy.
		this.verifyDialog = verifyDialog;
		// The user cannot dismiss this dialog. Only the cancel() calls in the two threads close
		// it, and that triggers verifyDialogFinished through the cancel listener, unless this
		// screen is already destroyed.
		verifyDialog.setCancelable(false);
		verifyDialog.setMessage("Verifying Phone Number");
		verifyDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		verifyDialog.setProgressNumberFormat("%1d/%2d sec");
		verifyDialog.setMax(MAX_VERIFY_WAIT);
		verifyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Skipped after destruction, since verifyDialogFinished shows dialogs and starts
				// activities from this screen.
				if (!isDestroyed()) {
					verifyDialogFinished();
				}
			}
		});
		verifyDialog.show();

		// Registers if needed, otherwise requests verification. The SMS date is stored only on
		// success, and registerAndVerify uses it to avoid sending again. A failure ends the wait.
		Thread requestThread = new Thread(new Runnable() {

			public void run() {
				// When the number is already registered and verified, neither branch runs and
				// nothing is stored; the poll thread alone closes the dialog.
				if(!norvizo.isRegistered()) {
					boolean success = norvizo.register(true);
					if (success) {
						setLastSMSDate(new Date());
					} else {
						verifyDialog.cancel();
					}
				} else if(!norvizo.isVerified()) {
					boolean success = norvizo.requestVerify();
					if (success) {
						setLastSMSDate(new Date());
					} else {
						verifyDialog.cancel();
					}
				}

			}
		});

		requestThread.start();

		// Polls once per second after an initial one-second wait. It stops early once registered
		// and either verified or flagged as needing an invite, or once the dialog is gone. The
		// register thread is not stopped on timeout.
		Thread pollThread = new Thread(new Runnable() {

			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.w(TAG, e);
				}
				// With MAX_VERIFY_WAIT at 300, i runs from 1 to 299 with about one second of sleep
				// before each check. A run without success therefore lasts roughly 300 seconds
				// before the final cancel.
				for (int i = 1; i < MAX_VERIFY_WAIT && verifyDialog.isShowing(); i++) {
					verifyDialog.setProgress(i);
					// needsInviteFlag is static on Norvizo. It is read as soon as registration is
					// done, so verifyDialogFinished can offer an invite instead of the help
					// dialog.
					if (norvizo.isRegistered() && (norvizo.isVerified() || Norvizo.needsInviteFlag)) {
						Log.i(TAG, "Successfully registered and verified OR needs invite for verification.");
						verifyDialog.cancel();
						return;
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.w(TAG, e);
						}
						continue;
					}
				}
				Log.i(TAG, "Failed to register and verify.");
				verifyDialog.cancel();
			}
		});

		pollThread.start();
	}

	/**
	 * Calls onResume directly to refresh the buttons, which also sends another analytics hit. An
	 * invite requirement takes priority, then a failed registration shows help, then a registered
	 * but unverified number opens VerificationActivity. Once verified, the refreshed buttons are
	 * the only result.
	 */
	private void verifyDialogFinished() {
		onResume();
		if (Norvizo.needsInviteFlag) {
			final String countryCode = norvizo.getSimCountryIso();
			String phoneNumber = norvizo.getDeviceNumber();
			// The number without its country prefix goes into the invite link. A null result
			// counts as no number, and the phoneNumber parameter is then left out.
			phoneNumber = norvizo.stripCountryCode(phoneNumber, countryCode);
			final boolean phoneNumberExists = phoneNumber != null;

			String email = null;
			boolean emailExists = false;

			StringBuilder inviteUrlBuffer = new StringBuilder(
					"http://messaging.example/invite?country=");
			// The country code is appended as is, so a null value becomes the text "null".
			inviteUrlBuffer.append(countryCode);
			if (phoneNumberExists) {
				inviteUrlBuffer
						.append("&phoneNumber=")
						.append(PhoneNumberUtils
								.formatNumber(phoneNumber, countryCode));
			}
			if (emailExists) {
				inviteUrlBuffer.append("&email=").append(email);
			}
			final String inviteUrl = inviteUrlBuffer.toString();
			
			AlertDialog alert = new AlertDialog.Builder(this)
					.setMessage(
							"This phone does not have an invite for Chattr free messaging.")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("Request Invite",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(inviteUrl));
									startActivity(intent);
								}
							}).create();
			alert.show();
		} else if (!norvizo.isRegistered()) {
			AlertDialog alert = new AlertDialog.Builder(this)
					.setMessage(
							"Unable to auto-verify your phone number. View help?")
					.setNegativeButton("Cancel", null)
					.setPositiveButton("View Help",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse("http://messaging.example/view/help#verification"));
									startActivity(intent);
								}
							}).create();
			alert.show();
		} else if(!norvizo.isVerified()) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(this, "com.talroto.chattr.VerificationActivity");
			startActivity(intent);
		}
	}

	/**
	 * Clears the setup flag, then opens the conversation list and closes this screen.
	 */
	public void useChattr(View view) {

		setShowSetup(false);

		launchConversationList();

	}

	private void launchConversationList() {
		Intent intent = new Intent();
		intent.setClass(this, ConversationList.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from the conversation list
		// does not return here.
		finish();
	}

	public void skip(View view) {

		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle("Skip Setup?")
				.setMessage(
						"If you skip setup some Chattr functionality may not be available.")
				.setCancelable(false)
				.setNeutralButton("Cancel", null)
				.setPositiveButton("Skip",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								setShowSetup(false);
								launchConversationList();
							}
						}).create();
		alert.show();

	}

	private void setShowSetup(boolean show) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean(PREF_KEY_SHOW_SETUP, show).apply();
	}

	public void setLastSMSDate(Date date) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// 0 marks the absence of a date, so a null date is stored as 0 and getLastSMSDate turns it
		// back into null. A date at epoch 0 would read back as null too.
		long dateLong = date == null ? 0 : date.getTime();
		prefs.edit().putLong("last_sms_date", dateLong).apply();
	}

	public Date getLastSMSDate() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A missing key defaults to 0 and yields null, the same as after a null was stored.
		long dateLong = prefs.getLong("last_sms_date", 0);
		return dateLong == 0 ? null : new Date(dateLong);
	}

}
