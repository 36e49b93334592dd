/*
 * Routes each app launch once Play services are available. It opens AboutActivity while
 * pref_key_show_about is true (the default when unset) and the conversation list otherwise, then
 * finishes itself so it stays off the back stack.
 */
package com.talroto.chattr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.android.mms.MmsApp;
import com.android.mms.ui.ConversationList;
import com.talroto.mms.AboutActivity;

public class LauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this check fails, the activity neither starts another screen nor finishes.
		if (MmsApp.ensurePlayServicesAvailable(this)) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean showAbout = prefs.getBoolean("pref_key_show_about", true);

			if (showAbout) {

				Intent intent = new Intent();
				intent.setClass(this, AboutActivity.class);
				startActivity(intent);

				finish();

			} else {
				Intent intent = new Intent();
				intent.setClass(this, ConversationList.class);
				startActivity(intent);

				finish();
			}

		}
	}

}
