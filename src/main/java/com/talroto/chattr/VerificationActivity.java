/*
 * Runs phone-number verification: the user asks for a verification call, then types the
 * six-character code and submits it. A new call is refused while the last successful request is
 * under CALL_FREQUENCY_SECONDS old. That request time is kept in the default shared preferences
 * and is read by onCreate, updateLayout and the countdown text. updateLayout recomputes
 * callBlockedWait from the stored time and shows either the call button with its wait text or the
 * verify button, and RedrawTask keeps calling it while the wait lasts. Network calls run in
 * AsyncTasks behind a modal spinner, and a successful verification ends the activity.
 */
package com.talroto.chattr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvizo.api.Norvizo;
import com.talroto.mms.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class VerificationActivity extends Activity {
	/**
	 * 300 seconds; the same value sets the wait window in onCreate and in updateLayout's
	 * countdown, so the two checks stay in step.
	 */
	private static final int CALL_FREQUENCY_SECONDS = 5 * 60;	// 5 minutes
    /**
     * Bundle key under which the typed code survives recreation of the activity.
     */
    private static final String KEY_CODE_VALUE = "verification_code";
    private static final String TAG = "FirstLaunchLeader";
	
	private Norvizo norvizo = null;
	private String number = null;
	/**
	 * True while a call may not be requested. The RedrawTask loop reads it on a background thread,
	 * and updateLayout rewrites it on each redraw.
	 */
	private boolean callBlockedWait = false;
	
	private TextView firstText = null;
	private EditText codeText = null;
	private Button callButton = null;
	private Button verifyButton = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_activity);
        
        norvizo = new Norvizo(this);
        // The '+' is placed in front of whatever the formatter returns; the result appears in the
        // intro text, which updateLayout matches against.
        number = "+" + PhoneNumberUtils.formatNumber(norvizo.getDeviceNumber());
        
        firstText = (TextView)findViewById(R.id.verification_first_text);
        codeText = (EditText)findViewById(R.id.verification_code_text);
        // Every edit to the code runs updateLayout again, which swaps in the verify button once
        // six characters are present.
        codeText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateLayout();
			}
		});
        callButton = (Button)findViewById(R.id.verification_call_button);
        verifyButton = (Button)findViewById(R.id.verification_verify_button);
        
        // Restoring happens after both buttons are looked up, because setText fires the watcher
        // and updateLayout uses the buttons.
        if(savedInstanceState != null) {
	        codeText.setText(savedInstanceState.getString(KEY_CODE_VALUE));
        }
        
        Date lastCallDate = getLastCallDate();
        if(lastCallDate != null){
        	GregorianCalendar gc = new GregorianCalendar();
        	// Example: with the 300-second window, a call made two minutes ago is after the limit
        	// of five minutes ago, so the call stays blocked and the countdown task starts.
        	gc.add(Calendar.SECOND, -CALL_FREQUENCY_SECONDS);
        	Date limitDate = gc.getTime();
        	if(lastCallDate.after(limitDate))
        		callBlockedWait = true;
        }
        if(callBlockedWait)
        	new RedrawTask().execute();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(KEY_CODE_VALUE, codeText.getText().toString());
    }

    @Override
    protected void onResume() {
    	super.onResume();
   		// The layout is refreshed on every return to the foreground, so an elapsed wait shows even
   		// without RedrawTask.
   		updateLayout();
    }

	private void updateLayout() {
		Log.i(TAG, "callBlockedWait = " + callBlockedWait);
		// The intro text is replaced only when it does not already contain the number, so repeated
		// redraws leave it alone.
		if(!firstText.getText().toString().contains(number))
			firstText.setText("We can also call you at " + number + " to provide a verification code.");
		String callWaitString = getTimeUntilString(getLastCallDate(), CALL_FREQUENCY_SECONDS);
		// An empty wait string means the window has passed or no call was recorded. Clearing the
		// flag here is also what ends the RedrawTask loop.
		callBlockedWait = (callWaitString.length() > 0);
		
		String callButtonText = "Call me" + callWaitString;
		callButton.setText(callButtonText);
		callButton.setEnabled(!callBlockedWait);
		// Code entry opens as soon as any call has been recorded, or while a wait is running.
		codeText.setEnabled(callBlockedWait || (getLastCallDate() != null));
		
		// Length is the only check, so any six characters bring up the verify button.
		if(codeText.getText().length() == 6) {
			// show verify button instead of call button
			callButton.setVisibility(View.GONE);
			verifyButton.setEnabled(true);
			verifyButton.setVisibility(View.VISIBLE);
		}
		else {
			// show call button
			callButton.setVisibility(View.VISIBLE);
			verifyButton.setEnabled(false);
			verifyButton.setVisibility(View.GONE);
		}
	}

	public void requestCall(View view) {
		// The flag is set before the background request so that a second tap during the request
		// does nothing.
		if(!callBlockedWait) {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Requesting phone call...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			callBlockedWait = true;
			
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Only a successful request records the time. On failure, updateLayout in
					// onPostExecute finds no recent stored time, clears the flag and enables the
					// button again.
					if(norvizo.requestVerificationCall()) {
						setLastCallDate(new Date());
						new RedrawTask().execute();
					}
					try {
						// The two-second pause runs on success and failure alike, so the spinner
						// stays up at least that long after the request returns.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						Log.e(TAG, "Exception caught:", e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
			   		updateLayout();
			   		progressDialog.cancel();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	public void verify(View view) {
		// Checks the same six-character length that shows the verify button.
		if(codeText.length() == 6){
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Verifying phone number...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			
			// The button stays disabled for the whole request and is enabled again only on
			// failure, so a code cannot be submitted twice at once.
			verifyButton.setEnabled(false);
			new AsyncTask<String, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(String... code) {
					return norvizo.verify(codeText.getText().toString());
				}
				
				@Override
				protected void onPostExecute(Boolean success) {
					Log.i(TAG, "Verify result = " + success);
					super.onPostExecute(success);
					// A true result shows the non-cancelable success alert, whose only button
					// finishes the activity.
					if(success) {
						showSuccessAlert();
					}
					else {
						verifyButton.setEnabled(true);
						showFailureAlert();
					}
					progressDialog.cancel();
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, codeText.getText().toString());
		}
	}
	
	private void showFailureAlert() {
		// Okay only dismisses the alert; View Help opens the help page with an ACTION_VIEW intent
		// and leaves this activity underneath.
		AlertDialog alert = new AlertDialog.Builder(VerificationActivity.this)
			.setTitle("Verification Failed")
			.setMessage("Please check the code you entered and try again.")
			.setNeutralButton("View Help", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("http://messaging.example/view/help#verification"));
					startActivity(intent);
				}
			})
			.setPositiveButton("Okay", null)
			.create();
		alert.show();
	}
	
	private void showSuccessAlert() {
		AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage("Verification Complete")
			.setCancelable(false)
			.setPositiveButton("Okay", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
		alert.show();
	}

	public void cancel(View view) {
		// The dialog cannot be cancelled, so the user must choose: Go Back only dismisses it, and
		// confirming finishes the activity without verifying.
		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle("Cancel Verification?")
				.setMessage("If you skip verification, free messaging will not be available.")
				.setCancelable(false)
				.setNeutralButton("Go Back", null)
				.setPositiveButton("Cancel Verification", new DialogInterface.OnClickListener(){
		
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.create();
			alert.show();
	}

	public void setLastCallDate(Date date) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Null is stored as 0, the value that getLastCallDate treats as no call, so passing null
		// clears the record.
		long lastCallMillis = (date == null) ? 0 : date.getTime();
		sp.edit().putLong("last_call_date", lastCallMillis).apply();
	}
	
	public Date getLastCallDate() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		long dateLong = sp.getLong("last_call_date", 0);
		// A missing key and a stored 0 both come back as null.
		return (dateLong == 0) ? null : new Date(dateLong);
	}
	
	private String getTimeUntilString (Date sinceDate, int limitSeconds) {
		String result = "";
		if(sinceDate != null){
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(sinceDate);
			gc.add(Calendar.SECOND, limitSeconds);
			
			Date now = new Date();
			// Integer division truncates, so less than one second left gives 0 and an empty
			// string. Example: 200 seconds left is under an hour, and ceil(200 / 60.0) = 4 gives '
			// in 4 minutes'; 3,601 seconds would give ceil(1.0003) = 2 hours.
			long timeSeconds = (gc.getTimeInMillis() - now.getTime())/1000; 
			if (timeSeconds <= 0)
				result = "";
			else if (timeSeconds >= (60 * 60))
				result = " in " + (int)Math.ceil(timeSeconds / 3600.0) + " hours";
			else
				result = " in " + (int)Math.ceil(timeSeconds / 60.0) + " minutes";
		}
		return result;
	}
	
	/**
	 * Polls every ten seconds and redraws on the main thread through publishProgress, until the
	 * window ends or the activity is destroyed. An interrupt is logged and the loop continues.
	 */
	public class RedrawTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The loop stops once updateLayout clears callBlockedWait because the wait string has
			// emptied, or once the activity is destroyed.
			while(callBlockedWait && !isDestroyed()) {
				try {
					Thread.sleep(10000);
					publishProgress();
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception caught:", e);
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			updateLayout();
		}
	}
}
