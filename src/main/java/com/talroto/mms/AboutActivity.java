/*
 * Shows the app's version under its name. On Continue it records that the about screen has been
 * seen and moves on to the conversation list.
 */
package com.talroto.mms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.mms.ui.ConversationList;

/**
 * Shows the app's name and version on first launch. Continue marks it seen.
 */
public class AboutActivity extends Activity {

	public static final String PREF_KEY_SHOW_ABOUT = "pref_key_show_about";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		String versionName;
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package info cannot be found, the placeholder "?" is shown instead of
			// failing the screen.
			versionName = "?";
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, versionName));
	}

	public void onContinue(View view) {
		// apply writes the flag in the background, and finish removes this screen from the back
		// stack.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(PREF_KEY_SHOW_ABOUT, false).apply();

		Intent intent = new Intent();
		intent.setClass(this, ConversationList.class);
		startActivity(intent);
		finish();
	}
}
