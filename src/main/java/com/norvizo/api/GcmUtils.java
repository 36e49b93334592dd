/*
 * Checks whether Play Services is usable and keeps a GCM registration id in the Norvizo
 * preferences next to the app version code it was saved under. registerOnGoogle obtains an id and
 * passes it to storeGcmId, which writes both values. getExistingGcmId reads them back and drops
 * the id once the installed version code differs, so a null result means the caller must register
 * again.
 */
package com.norvizo.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Helpers for the Play Services check and for keeping the GCM registration id in the Norvizo
 * preferences, stored together with the app version code it was obtained under.
 */
public class GcmUtils {
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "CGMUtils";
	public static final String PROPERTY_REG_ID = "gcm_registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	/**
	 * Returns true only on SUCCESS. On failure, a dialog appears only when the context is an
	 * Activity, notify is set and the error is user-recoverable. Any other failure in an Activity
	 * is logged, and a non-Activity context returns false with no log.
	 */
	public static boolean checkPlayServices(Context context, boolean notify) {
		int resultCode = 
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (context instanceof Activity) {
				if (notify && GooglePlayServicesUtil
						.isUserRecoverableError(resultCode)) {
					GooglePlayServicesUtil.getErrorDialog(
							resultCode, (Activity)context,
							PLAY_SERVICES_RESOLUTION_REQUEST).show();
				} else {
					Log.i(TAG, "This device is not supported.");
				}
			}
			return false;
		}
		return true;
	}
	
	static String getExistingGcmId(Context context) {
		final SharedPreferences prefs = Norvizo.getNorvizoPreferences(context);
		String gcmId = prefs.getString(PROPERTY_REG_ID, null);
		if (gcmId == null) {
			Log.i(TAG, "Registration not found.");
		} else {
			int registeredVersion = 
					prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) {
				Log.i(TAG, "App version changed.");
				gcmId = null;
			}
		}
		return gcmId;
	}
	
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	/**
	 * Blocks on the network call, so it must not run on the main thread. True means the new id was
	 * stored; false means register threw IOException and the preferences were not touched.
	 */
	static boolean registerOnGoogle(Context context) {
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(context);
			String gcmId = gcm.register(Norvizo.SENDER_ID);
			Log.i(TAG, "Device registered: gcmId = " + gcmId);
			storeGcmId(context, gcmId);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}
	
	private static void storeGcmId(Context context, String gcmId) {
		final SharedPreferences prefs = Norvizo.getNorvizoPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, gcmId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
}
