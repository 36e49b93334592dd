/*
 * Keeps a messaging client's per-device state and the phone-number helpers it needs, backed by a
 * private SharedPreferences file, the app's default preferences and named resources in the host
 * package. onApplicationCreate is the startup path: it reads the stored number and app key, lets
 * checkPropertyStatus reset them when the device number changed, unregisters the old identity in
 * the background and trims the cache at most once a day. register, requestVerify,
 * requestVerificationCall, verify and unregister pass this object to ServerUtilities, which writes
 * back through the package-private setters. getDeviceNumber, normalizeNumber and stripCountryCode
 * reduce numbers to a country code plus national digits, and countryInfoMap supplies the calling
 * codes used for stripping.
 */
package com.norvizo.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import android.provider.Telephony;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;

/**
 * Each instance only wraps a Context, so several instances share all state: every value lives in
 * preferences or resources, apart from the static needsInviteFlag.
 */
public class Norvizo {
	public static final boolean NO_LIVE_DEBUG = false;
	
	// The server's address, set with the system property norvizo.server.url.
	static final String SERVER_URL = System.getProperty("norvizo.server.url", "https://api.messaging.example");
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String PUSH_API_VERSION = "2";

	/**
	 * Keys inside the private preference file; changing any of these string values orphans what is
	 * already stored under the old key, for example the split-MMS flag lives under "SPLIT_MMS",
	 * not under the constant's name.
	 */
	private static final String PROP_APP_KEY = "APP_KEY";
	private static final String PROP_NUMBER = "NUMBER";
	private static final String PROP_REGISTERED = "REGISTERED";
	private static final String PROP_VERIFIED = "VERIFIED";
	private static final String PROP_ALLOW_UNVERIFIED = "ALLOW_UNVERIFIED";
	private static final String PROP_LAST_CACHE_CHECK = "LAST_CACHE_CHECK";
	private static final String PROP_LAST_MSG_PULL = "LAST_MSG_PULL";
	private static final String PROP_SPLIT_MMS_RECIPIENTS = "SPLIT_MMS";
	private static final String PROP_HAS_FREE = "HAS_FREE";
	private static final String PROP_HAS_PAID = "HAS_PAID";
	/**
	 * Opened with mode 0, which is Context.MODE_PRIVATE. getNorvizoPreferences() returns the same
	 * file.
	 */
	private static final String PRIVATE_PREF_FILE_NAME = "com.norvizo.api.Norvizo";

	public static final String TAG = "Norvizo";
	public static final String SERVICE_CENTER_CODE = "0000000000";

	public static final String EXTRA_MESSAGE_SENT_NORVIZO = "EXTRA_MESSAGE_SENT_NORVIZO";
	public static final String MMS_META_TAG = "<meta name=\"norvizo\" content=\"true\"/>";

	/**
	 * These are resource names, not preference keys: isActive, setActive, isSendCarrier and
	 * setSendCarrier look up a string resource with this name in the host package and use its
	 * value as the key in the default preferences.
	 */
	private static final String PREF_ACTIVE = "pref_key_norvizo_active";
	private static final String PREF_SEND_CARRIER = "pref_key_norvizo_send_carrier";
	/**
	 * Name of a string resource in the host package that holds the text shown by
	 * showCarrierDisabledToast.
	 */
	private static final String RESOURCE_NAME_CARRIER_DISABLED_TOAST = "norvizo_carrier_disabled_toast";
	/**
	 * Every preference read and write, resource lookup and system service call goes through this
	 * one context.
	 */
	private final Context context;
	/**
	 * Public and static, so it is shared across instances and threads; register, requestVerify and
	 * requestVerificationCall reset it to false before contacting the server.
	 */
	public static boolean needsInviteFlag = false;

	/**
	 * Keyed by upper-case two-letter ISO country code, each value holding a display name at index
	 * 0 and a calling code at index 1; several keys share a code, such as "1" for US, CA and PR,
	 * or "7" for RU and KZ. It is public, static and mutable, so any change made at runtime
	 * affects every caller.
	 */
	public static Map<String, String[]> countryInfoMap = new HashMap<String, String[]>() {
		{
			put("VU", new String[] { "Vanuatu", "678" });
			put("VN", new String[] { "Vietnam", "84" });
			put("EC", new String[] { "Ecuador", "593" });
			// Codes written with a space, such as "1 340", keep the shared leading "1" apart from
			// the area digits; stripCountryCode removes the space, so this entry strips "1340".
			put("VI", new String[] { "US Virgin Islands", "1 340" });
			put("DZ", new String[] { "Algeria", "213" });
			put("VG", new String[] { "British Virgin Islands", "1 284" });
			put("VE", new String[] { "Venezuela", "58" });
			put("DM", new String[] { "Dominica", "1 767" });
			put("DO", new String[] { "Dominican Republic", "1 809" });
			put("VC", new String[] { "Saint Vincent and the Grenadines", "1 784" });
			put("VA", new String[] { "Holy See (Vatican City)", "39" });
			put("DE", new String[] { "Germany", "49" });
			put("UZ", new String[] { "Uzbekistan", "998" });
			put("UY", new String[] { "Uruguay", "598" });
			put("DK", new String[] { "Denmark", "45" });
			put("DJ", new String[] { "Djibouti", "253" });
			put("US", new String[] { "United States", "1" });
			put("UG", new String[] { "Uganda", "256" });
			put("UA", new String[] { "Ukraine", "380" });
			put("ET", new String[] { "Ethiopia", "251" });
			put("ES", new String[] { "Spain", "34" });
			put("ER", new String[] { "Eritrea", "291" });
			put("EG", new String[] { "Egypt", "20" });
			put("TZ", new String[] { "Tanzania", "255" });
			put("EE", new String[] { "Estonia", "372" });
			put("TT", new String[] { "Trinidad and Tobago", "1 868" });
			put("TW", new String[] { "Taiwan", "886" });
			put("TV", new String[] { "Tuvalu", "688" });
			put("GD", new String[] { "Grenada", "1 473" });
			put("GE", new String[] { "Georgia", "995" });
			put("GF", new String[] { "French Guiana", "594" });
			put("GA", new String[] { "Gabon", "241" });
			put("GB", new String[] { "United Kingdom", "44" });
			put("FR", new String[] { "France", "33" });
			put("FO", new String[] { "Faroe Islands", "298" });
			put("FK", new String[] { "Falkland Islands", "500" });
			put("FJ", new String[] { "Fiji", "679" });
			put("FM", new String[] { "Micronesia", "691" });
			put("FI", new String[] { "Finland", "358" });
			put("WS", new String[] { "Samoa", "685" });
			put("GY", new String[] { "Guyana", "592" });
			put("GW", new String[] { "Guinea-Bissau", "245" });
			put("GU", new String[] { "Guam", "1 671" });
			put("GT", new String[] { "Guatemala", "502" });
			put("GR", new String[] { "Greece", "30" });
			put("GQ", new String[] { "Equatorial Guinea", "240" });
			put("GP", new String[] { "Guadeloupe", "590" });
			put("WF", new String[] { "Wallis and Futuna", "681" });
			put("GN", new String[] { "Guinea", "224" });
			put("GM", new String[] { "Gambia", "220" });
			put("GL", new String[] { "Greenland", "299" });
			put("GI", new String[] { "Gibraltar", "350" });
			put("GH", new String[] { "Ghana", "233" });
			put("RE", new String[] { "R\u00c9UNION", "262" });
			put("RO", new String[] { "Romania", "40" });
			put("AT", new String[] { "Austria", "43" });
			put("AS", new String[] { "American Samoa", "1 684" });
			put("AR", new String[] { "Argentina", "54" });
			put("AQ", new String[] { "Antarctica", "672" });
			put("AW", new String[] { "Aruba", "297" });
			put("QA", new String[] { "Qatar", "974" });
			put("AU", new String[] { "Australia", "61" });
			put("AZ", new String[] { "Azerbaijan", "994" });
			put("BA", new String[] { "Bosnia and Herzegovina", "387" });
			put("PT", new String[] { "Portugal", "351" });
			put("AD", new String[] { "Andorra", "376" });
			put("PW", new String[] { "Palau", "680" });
			put("AG", new String[] { "Antigua and Barbuda", "1 268" });
			put("AE", new String[] { "United Arab Emirates", "971" });
			put("PR", new String[] { "Puerto Rico", "1" });
			put("PS", new String[] { "Palestinian Territories", "970" });
			put("AF", new String[] { "Afghanistan", "93" });
			put("AL", new String[] { "Albania", "355" });
			put("AI", new String[] { "Anguilla", "1 264" });
			put("AO", new String[] { "Angola", "244" });
			put("PY", new String[] { "Paraguay", "595" });
			put("AM", new String[] { "Armenia", "374" });
			put("AN", new String[] { "Netherlands Antilles", "599" });
			put("TG", new String[] { "Togo", "228" });
			put("BW", new String[] { "Botswana", "267" });
			put("BY", new String[] { "Belarus", "375" });
			put("TD", new String[] { "Chad", "235" });
			put("TK", new String[] { "Tokelau", "690" });
			put("BS", new String[] { "Bahamas", "1 242" });
			put("TJ", new String[] { "Tajikistan", "992" });
			put("BR", new String[] { "Brazil", "55" });
			put("TH", new String[] { "Thailand", "66" });
			put("BT", new String[] { "Bhutan", "975" });
			put("TO", new String[] { "Tonga", "676" });
			put("TN", new String[] { "Tunisia", "216" });
			put("TM", new String[] { "Turkmenistan", "993" });
			put("TL", new String[] { "Timor-Leste", "670" });
			put("CA", new String[] { "Canada", "1" });
			put("TR", new String[] { "Turkey", "90" });
			put("BZ", new String[] { "Belize", "501" });
			put("BF", new String[] { "Burkina Faso", "226" });
			put("SV", new String[] { "El Salvador", "503" });
			put("BG", new String[] { "Bulgaria", "359" });
			put("BH", new String[] { "Bahrain", "973" });
			put("BI", new String[] { "Burundi", "257" });
			put("ST", new String[] { "Sao Tome and Principe", "239" });
			put("SY", new String[] { "Syria", "963" });
			put("BB", new String[] { "Barbados", "1 246" });
			put("SZ", new String[] { "Swaziland", "268" });
			put("BD", new String[] { "Bangladesh", "880" });
			put("SX", new String[] { "Sint Maarten", "599" });
			put("BE", new String[] { "Belgium", "32" });
			put("BN", new String[] { "Brunei", "673" });
			put("BO", new String[] { "Bolivia", "591" });
			put("BQ", new String[] { "Bonaire, St. Eustatius, and Saba", "599" });
			put("BJ", new String[] { "Benin", "229" });
			put("TC", new String[] { "Turks and Caicos Islands", "1 649" });
			put("BL", new String[] { "Saint Barthelemy", "590" });
			put("BM", new String[] { "Bermuda", "1 441" });
			put("SD", new String[] { "Sudan", "249" });
			put("CZ", new String[] { "Czech Republic", "420" });
			put("CY", new String[] { "Cyprus", "357" });
			put("SC", new String[] { "Seychelles", "248" });
			put("CX", new String[] { "Christmas Island", "61" });
			put("CW", new String[] { "Cura\u00e7ao", "599" });
			put("SE", new String[] { "Sweden", "46" });
			put("CV", new String[] { "Cape Verde", "238" });
			put("SH", new String[] { "Saint Helena", "290" });
			put("CU", new String[] { "Cuba", "53" });
			put("SG", new String[] { "Singapore", "65" });
			put("SI", new String[] { "Slovenia", "386" });
			put("SL", new String[] { "Sierra Leone", "232" });
			put("SK", new String[] { "Slovakia", "421" });
			put("SN", new String[] { "Senegal", "221" });
			put("SM", new String[] { "San Marino", "378" });
			put("SO", new String[] { "Somalia", "252" });
			put("SR", new String[] { "Suriname", "597" });
			put("CI", new String[] { "Ivory Coast", "225" });
			put("RS", new String[] { "Serbia", "381" });
			put("CG", new String[] { "Republic of the Congo", "242" });
			put("CH", new String[] { "Switzerland", "41" });
			put("RU", new String[] { "Russia", "7" });
			put("CF", new String[] { "Central African Republic", "236" });
			put("RW", new String[] { "Rwanda", "250" });
			put("CC", new String[] { "Cocos (Keeling) Islands", "61" });
			put("CD", new String[] { "Democratic Republic of the Congo", "243" });
			put("CR", new String[] { "Costa Rica", "506" });
			put("CO", new String[] { "Colombia", "57" });
			put("CM", new String[] { "Cameroon", "237" });
			put("CN", new String[] { "China", "86" });
			put("CK", new String[] { "Cook Islands", "682" });
			put("SA", new String[] { "Saudi Arabia", "966" });
			put("CL", new String[] { "Chile", "56" });
			put("SB", new String[] { "Solomon Islands", "677" });
			put("LV", new String[] { "Latvia", "371" });
			put("LU", new String[] { "Luxembourg", "352" });
			put("LT", new String[] { "Lithuania", "370" });
			put("LY", new String[] { "Libya", "218" });
			put("LS", new String[] { "Lesotho", "266" });
			put("LR", new String[] { "Liberia", "231" });
			put("MG", new String[] { "Madagascar", "261" });
			put("MH", new String[] { "Marshall Islands", "692" });
			put("ME", new String[] { "Montenegro", "382" });
			put("MF", new String[] { "Saint Martin", "590" });
			put("MK", new String[] { "Macedonia", "389" });
			put("ML", new String[] { "Mali", "223" });
			put("MC", new String[] { "Monaco", "377" });
			put("MD", new String[] { "Moldova", "373" });
			put("MA", new String[] { "Morocco", "212" });
			put("MV", new String[] { "Maldives", "960" });
			put("MU", new String[] { "Mauritius", "230" });
			put("MX", new String[] { "Mexico", "52" });
			put("MW", new String[] { "Malawi", "265" });
			put("MZ", new String[] { "Mozambique", "258" });
			put("MY", new String[] { "Malaysia", "60" });
			put("MN", new String[] { "Mongolia", "976" });
			put("MM", new String[] { "Burma (Myanmar)", "95" });
			put("MP", new String[] { "Northern Mariana Islands", "1 670" });
			put("MO", new String[] { "Macau", "853" });
			put("MR", new String[] { "Mauritania", "222" });
			put("MQ", new String[] { "Martinique", "596" });
			put("MT", new String[] { "Malta", "356" });
			put("MS", new String[] { "Montserrat", "1 664" });
			put("NG", new String[] { "Nigeria", "234" });
			put("NI", new String[] { "Nicaragua", "505" });
			put("NL", new String[] { "Netherlands", "31" });
			put("NA", new String[] { "Namibia", "264" });
			put("NC", new String[] { "New Caledonia", "687" });
			put("NE", new String[] { "Niger", "227" });
			put("NZ", new String[] { "New Zealand", "64" });
			put("NU", new String[] { "Niue", "683" });
			put("NR", new String[] { "Nauru", "674" });
			put("NP", new String[] { "Nepal", "977" });
			put("NO", new String[] { "Norway", "47" });
			put("OM", new String[] { "Oman", "968" });
			put("PL", new String[] { "Poland", "48" });
			put("PM", new String[] { "Saint Pierre and Miquelon", "508" });
			put("PN", new String[] { "Pitcairn Islands", "64" });
			put("PH", new String[] { "Philippines", "63" });
			put("PK", new String[] { "Pakistan", "92" });
			put("PE", new String[] { "Peru", "51" });
			put("PF", new String[] { "French Polynesia", "689" });
			put("PG", new String[] { "Papua New Guinea", "675" });
			put("PA", new String[] { "Panama", "507" });
			put("HK", new String[] { "Hong Kong", "852" });
			put("ZA", new String[] { "South Africa", "27" });
			put("HN", new String[] { "Honduras", "504" });
			put("HR", new String[] { "Croatia", "385" });
			put("HT", new String[] { "Haiti", "509" });
			put("HU", new String[] { "Hungary", "36" });
			put("ZM", new String[] { "Zambia", "260" });
			put("ZW", new String[] { "Zimbabwe", "263" });
			put("ID", new String[] { "Indonesia", "62" });
			put("IE", new String[] { "Ireland", "353" });
			put("IL", new String[] { "Israel", "972" });
			put("IM", new String[] { "Isle of Man", "44" });
			put("IN", new String[] { "India", "91" });
			put("IQ", new String[] { "Iraq", "964" });
			put("IR", new String[] { "Iran", "98" });
			put("YE", new String[] { "Yemen", "967" });
			put("IS", new String[] { "Iceland", "354" });
			put("IT", new String[] { "Italy", "39" });
			put("YT", new String[] { "Mayotte", "262" });
			put("JP", new String[] { "Japan", "81" });
			put("JO", new String[] { "Jordan", "962" });
			put("JM", new String[] { "Jamaica", "1 876" });
			put("KI", new String[] { "Kiribati", "686" });
			put("KH", new String[] { "Cambodia", "855" });
			put("KG", new String[] { "Kyrgyzstan", "996" });
			put("KE", new String[] { "Kenya", "254" });
			put("KP", new String[] { "North Korea", "850" });
			put("KR", new String[] { "South Korea", "82" });
			put("KM", new String[] { "Comoros", "269" });
			put("KN", new String[] { "Saint Kitts and Nevis", "1 869" });
			put("KW", new String[] { "Kuwait", "965" });
			put("KY", new String[] { "Cayman Islands", "1 345" });
			put("KZ", new String[] { "Kazakhstan", "7" });
			put("LA", new String[] { "Laos", "856" });
			put("LC", new String[] { "Saint Lucia", "1 758" });
			put("LB", new String[] { "Lebanon", "961" });
			put("LI", new String[] { "Liechtenstein", "423" });
			put("LK", new String[] { "Sri Lanka", "94" });
		}
	};

	public Norvizo(Context context) {
		this.context = context;
	}

	/**
	 * Must run once at startup before the other methods rely on the stored number and app key,
	 * since checkPropertyStatus is what first creates them.
	 */
	public void onApplicationCreate() {
		Log.v(TAG, "In Norvizo.onCreate()");

		// Log some published values to help debugging
		Log.v(TAG, "registered = " + isRegistered());
		Log.v(TAG, "verified = " + isVerified());
		Log.v(TAG, "active = " + isActive());
		Log.v(TAG, "gcmId = " + GcmUtils.getExistingGcmId(context));

		// Start listening for carrier service state changes.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		CarrierServiceListener listener = new CarrierServiceListener();
		// Service-state changes are delivered to CarrierServiceListener from here on; this method
		// keeps no field reference to the listener, and nothing here stops it.
		tm.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);

		// Both old values are read before checkPropertyStatus, which overwrites the number and
		// generates a new app key; the server still knows the device by the old pair, so only
		// these copies can unregister it.
		String oldNumber = Norvizo.getNorvizoPreferences(context).getString(PROP_NUMBER, null);
		String oldAppKey = getAppKey(); // after the following call, this key may be set to a new
										// value, while the server still knows us by the old app key.

		boolean numberChanged = checkPropertyStatus();
		// A first run has no stored number, so oldNumber is null and nothing is unregistered even
		// though checkPropertyStatus stores fresh values.
		if (numberChanged && oldNumber != null) {
			Log.i(TAG, "Device Number changed. Unregistering.");
			// The unregister call runs on an AsyncTask worker thread, so the server request stays
			// off the thread that calls onApplicationCreate.
			new AsyncTask<String, Void, Void>() {
				@Override
				protected Void doInBackground(String... params) {
					unregister(params[0], params[1]);
					return null;
				}
			}.execute(oldNumber, oldAppKey);
		}

		// Runs on every startup but only acts once the 24-hour interval checked inside has passed.
		cleanCacheIfDue();
	}

	// Register with the Norvizo server.
	public boolean register(boolean userInitiated) {
		// Without a usable number the server cannot be told who this device is, so registration
		// fails before the Play Services check or any network work.
		if (getDeviceNumber() == null) {
			Log.w(TAG, "Device number is null. Cannot register.");
			return false;
		}

		// Cleared before each attempt. The flag is static, so it is shared by every Norvizo
		// instance.
		needsInviteFlag = false;
		// Passing false to checkPlayServices here; on failure register returns false and the
		// server is not contacted.
		boolean gcmCheckOk = GcmUtils.checkPlayServices(context, false);
		if (gcmCheckOk) {
			String gcmId = GcmUtils.getExistingGcmId(context);
			if (gcmId == null) {
				// When no push id is stored yet, one is requested and then read back; if it is
				// still missing, registration stops and returns false.
				GcmUtils.registerOnGoogle(context);
				gcmId = GcmUtils.getExistingGcmId(context);
				if (gcmId == null) {
					return false;
				}
			}

			// The result is whatever ServerUtilities.register reports for this push id.
			return ServerUtilities.register(context, gcmId, userInitiated);
		}

		return false;
	}

	/**
	 * Clears the invite flag first so a value left by an earlier request is not read as this
	 * request's outcome; requestVerificationCall below does the same.
	 */
	public boolean requestVerify() {
		needsInviteFlag = false;
		return ServerUtilities.requestVerify(this);
	}

	public boolean requestVerificationCall() {
		needsInviteFlag = false;
		return ServerUtilities.requestVerificationCall(this);
	}

	public boolean verify(String verificationKey) {
		return ServerUtilities.verify(this, verificationKey);
	}

	/**
	 * The number and key are the caller's old ones, but the app id comes from the current
	 * resources through getAppId.
	 */
	public void unregister(String oldNumber, String oldAppKey) {
		ServerUtilities.unregister(this, oldNumber, getAppId(), oldAppKey);
	}

	public void activate() {
		setActive(true);
	}

	public void deactivate() {
		setActive(false);
	}

	public boolean isRegistered() {
		// False until ServerUtilities records a successful registration through setRegistered;
		// checkPropertyStatus clears it whenever the device number changes.
		return context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0).getBoolean(PROP_REGISTERED, false);
	}

	public boolean isVerified() {
		return context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0).getBoolean(PROP_VERIFIED, false);
	}

	/**
	 * Reads the default preferences, not the private file, under the key resolved from the host
	 * app's resources; it defaults to false when nothing is stored.
	 */
	public boolean isActive() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		// If the host package has no string resource with this name, getIdentifier returns 0 and
		// getString throws Resources.NotFoundException.
		String key = res.getString(res.getIdentifier(PREF_ACTIVE, "string", packageName));
		return prefs.getBoolean(key, false);
	}

	public void setActive(boolean active) {
		Log.i(TAG, "Set active = " + active);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		String key = res.getString(res.getIdentifier(PREF_ACTIVE, "string", packageName));
		prefs.edit().putBoolean(key, active).commit();
	}

	/**
	 * Defaults to true when nothing is stored, unlike isActive, which defaults to false.
	 */
	public boolean isSendCarrier() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		String key = res.getString(res.getIdentifier(PREF_SEND_CARRIER, "string", packageName));
		return prefs.getBoolean(key, true);
	}

	public void setSendCarrier(boolean sendCarrier) {
		Log.i(TAG, "Set active = " + sendCarrier);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		String key = res.getString(res.getIdentifier(PREF_SEND_CARRIER, "string", packageName));
		prefs.edit().putBoolean(key, sendCarrier).commit();
	}

	public boolean allowUnverified() {
		return context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0).getBoolean(PROP_ALLOW_UNVERIFIED, false);
	}

	public void setAllowUnverified(boolean allowUnverified) {
		Log.i(TAG, "Set allowUnverified = " + allowUnverified);

		final SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		prefs.edit().putBoolean(PROP_ALLOW_UNVERIFIED, allowUnverified).commit();
	}

	/**
	 * Defaults to true until something records otherwise through setHasFree; hasPaid below
	 * defaults to false.
	 */
	public boolean hasFree() {
		return context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0).getBoolean(PROP_HAS_FREE, true);
	}

	void setHasFree(boolean hasFree) {
		Log.i(TAG, "Set hasFree = " + hasFree);

		final SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		prefs.edit().putBoolean(PROP_HAS_FREE, hasFree).commit();
	}

	public boolean hasPaid() {
		return context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0).getBoolean(PROP_HAS_PAID, false);
	}

	void setHasPaid(boolean hasPaid) {
		Log.i(TAG, "Set hasPaid = " + hasPaid);

		final SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		prefs.edit().putBoolean(PROP_HAS_PAID, hasPaid).commit();
	}

	/**
	 * Compares the stored number with the current device number and, on any difference, resets the
	 * identity: a new pull time, number, app key and cleared registered and verified flags. It
	 * returns true only when the old identity had been registered or verified, which is the case
	 * where onApplicationCreate unregisters it.
	 */
	private boolean checkPropertyStatus() {
		SharedPreferences preferences = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		String number = preferences.getString(PROP_NUMBER, null);
		String deviceNumber = getDeviceNumber();
		boolean registered = preferences.getBoolean(PROP_REGISTERED, false);
		boolean verified = preferences.getBoolean(PROP_VERIFIED, false);

		// No device number is stored as "", so it counts as a change once, not on every call. A
		// first run has nothing stored, so it always stores a number, a fresh app key and
		// cleared flags.
		if (deviceNumber == null) {
			deviceNumber = "";
		}
		if (!deviceNumber.equals(number)) {
			// The pull time is committed on its own, before the editor below, so a later pull
			// starts from now instead of the 48-hour default in getLastMsgPull.
			setLastMsgPull(new Date().getTime()); // Don't pull ancient messages

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PROP_NUMBER, deviceNumber);
			// A new key per number, so the server sees a new identity; the previous key is only
			// available from the copy onApplicationCreate took.
			editor.putString(PROP_APP_KEY, generateKey());
			editor.putBoolean(PROP_REGISTERED, false);
			editor.putBoolean(PROP_VERIFIED, false);
			// setActive writes the default preferences and commits at once, separately from the
			// private-file edits committed on the next line.
			setActive(true);
			editor.commit();
			// Uses the flags read before the edit; for example a number change on a device that
			// was registered returns true, while one on a device that never registered returns
			// false.
			return registered || verified; // true if settings changed
		}
		return false; // false if settings unchanged
	}

	/**
	 * The last check is stored in the private file; a missing value reads as 0, so the first run
	 * always cleans.
	 */
	private void cleanCacheIfDue() {
		SharedPreferences preferences = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		long lastCheck = preferences.getLong(PROP_LAST_CACHE_CHECK, 0);
		long now = new Date().getTime();
		long checkInterval = 24 * 60 * 60 * 1000;
		// checkInterval is 86,400,000 ms; with lastCheck 0 the test is 0 < now - 86,400,000, true
		// for any current clock, and once stamped, the next cleaning waits a full day.
		if (lastCheck < now - checkInterval) {
			// The timestamp is written only after cleanCache returns, so if it throws, the check
			// repeats on the next startup.
			DBUtils.cleanCache(context);
			preferences.edit().putLong(PROP_LAST_CACHE_CHECK, now).commit();
		}
	}

	/**
	 * The fallback is computed on each call, so until a pull time is stored it always points
	 * 172,800,000 ms (48 hours) before the current time; the product fits in an int, so it does
	 * not overflow.
	 */
	long getLastMsgPull() {
		SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		// If last pull is missing, look 48 hours in the past
		return prefs.getLong(PROP_LAST_MSG_PULL, System.currentTimeMillis() - (48 * 60 * 60 * 1000));
	}

	void setLastMsgPull(long lastPull) {
		Log.i(TAG, "Set lastPull = " + lastPull);

		SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		prefs.edit().putLong(PROP_LAST_MSG_PULL, lastPull).commit();
	}

	/**
	 * Produces the 10-character app key that checkPropertyStatus stores for each new device
	 * number.
	 */
	private static String generateKey() {
		return RandomUtil.generateRandomAlphaNum(10, false);
	}

	/**
	 * Returns "" rather than null before checkPropertyStatus has stored a key.
	 */
	public String getAppKey() {
		SharedPreferences preferences = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		return preferences.getString(PROP_APP_KEY, "");
	}

	void setVerified(boolean verified) {
		Log.i(TAG, "Set verified = " + verified);

		SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		prefs.edit().putBoolean(PROP_VERIFIED, verified).commit();
	}

	void setRegistered(boolean registered) {
		Log.i(TAG, "Set registered = " + registered);

		SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		prefs.edit().putBoolean(PROP_REGISTERED, registered).commit();
	}

	/**
	 * Returns "" when no number is stored, which getDeviceNumber treats as having no fallback.
	 */
	private String getPropNumber() {
		SharedPreferences preferences = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		return preferences.getString(PROP_NUMBER, "");
	}

	// Tries to determine if the SIM is absent on a GSM device. In other words
	// returns false if the phone type is not GSM or if GSM but the SIM is present.
	private boolean isGsmSimAbsent() {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		boolean result = false;
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			int state = tm.getSimState();
			result = (state == TelephonyManager.SIM_STATE_ABSENT);
		}

		return result;
	}

	// Gets the device phone number from TelephonyManager. If the number is not
	// available and the GSM SIM is absent, the stored number is used instead.
	// The result is prefixed with the calling code unless it already has it.
	public String getDeviceNumber() {
		final TelephonyManager tm = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String deviceNumber = tm.getLine1Number();
		// The '+' test must happen before numberToStandard strips non-digits, because it decides
		// later whether the calling code is prepended.
		boolean startsWithPlus = (deviceNumber != null && deviceNumber.startsWith("+"));
		deviceNumber = numberToStandard(deviceNumber);

		Log.v(TAG, "Got deviceNumber: " + deviceNumber);

		if (deviceNumber != null) {
			// Empty or all-zero results, such as "000000", are treated as no number at all.
			if (deviceNumber.length() == 0 || deviceNumber.matches("0+")) {
				deviceNumber = null;
			}
		}

		String propNumber = getPropNumber();
		// The stored number is used only when the line number is unavailable, the phone is GSM
		// with its SIM absent, and something was stored before.
		if (deviceNumber == null && isGsmSimAbsent() && propNumber.length() > 0) {
			deviceNumber = propNumber;
		}

		// Strip leading zeros
		while (deviceNumber != null && deviceNumber.startsWith("0")) {
			deviceNumber = deviceNumber.substring(1);
		}

		// Numbers shorter than this are treated as unknown
		final int short_number_length_threashold = 5;
		// For example "0061" becomes "61" after the zero stripping above and, at two digits, is
		// dropped to null.
		if (deviceNumber != null && deviceNumber.length() < short_number_length_threashold) {
			deviceNumber = null;
		}

		// If the number had no leading '+' and doesn't already start with the
		// calling code, prefix it with the calling code.
		String CC = NumberingUtils.getCallingCode(context);
		// For example a line number "0612345678" with calling code "31": digits stay "0612345678",
		// the leading zero goes, leaving "612345678", and since it does not start with "31" the
		// result is "31612345678". A number given as "+31 6 1234 5678" becomes "31612345678" and
		// is left as is.
		if (!startsWithPlus && deviceNumber != null && CC != null && !deviceNumber.startsWith(CC)) {
			deviceNumber = CC + deviceNumber;
		}

		return deviceNumber;
	}

	// Returns a number in its canonical form. For now, this method merely
	// removes all non-digit characters.
	static String numberToStandard(String number) {
		Log.v(TAG, "number = " + number);
		// For example "+1 (555) 123-4567" becomes "15551234567"; null passes through as null.
		return (number == null) ? null : number.replaceAll("\\D", "");
	}

	// Adds a message to the Android database.
	//
	// Returns the URI of the inserted message in the database.
	Uri addMessageToDB(Message msg) {
		// Writes into the inbox with a null subject, the message's sent date and both boolean
		// flags false; form feeds in the text become newlines and null text is stored as "".
		return Telephony.Sms.addMessageToUri(context.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI, msg
				.getAddress(), replaceFormFeeds(msg.getText()), null, msg.getSentDate(), false,
				false);
	}

	// Stores an incoming MMS message in the Android MMS database.
	//
	// Returns the URI of the inserted message in the database.
	Uri addMessageToDB(MmsMessage msg) {
		// Parsing happens outside the try block below, so anything it throws reaches the caller
		// instead of being logged.
		PduParser parser = new PduParser(msg.getPduData(), true);
		GenericPdu pdu = parser.parse();

		PduPersister persister = PduPersister.getPduPersister(context);
		Uri uri = Uri.parse("content://mms/inbox");

		try {
			Method persist = null;

			// Java reflection call that first tries persist(GenericPdu, Uri) and
			// falls back to the signature with additional parameters if not found
			try {
				// getMethod only finds public methods on the persister's runtime class; the
				// two-parameter form is tried first and the five-parameter form only if it is
				// missing.
				persist = persister.getClass().getMethod("persist", GenericPdu.class, Uri.class);
			} catch (NoSuchMethodException ignore) {
				Log.v(TAG, "persist(GenericPdu, Uri) not found.", ignore);
			}
			if (persist != null) {
				return (Uri) persist.invoke(persister, pdu, uri);
			}

			// Retry for the five-parameter signature
			try {
				persist = persister.getClass().getMethod("persist", GenericPdu.class, Uri.class,
						boolean.class, boolean.class, HashMap.class);
			} catch (NoSuchMethodException ignore) {
				Log.v(TAG, "persist(GenericPdu, Uri, boolean, boolean, Map) not found.", ignore);
			}
			if (persist != null) {
				// The five-parameter form is invoked with true, false and a null map.
				return (Uri) persist.invoke(persister, pdu, uri, true, false, null);
			}

			// Reached only when neither signature exists, so the caller gets null rather than an
			// exception, the same as when an invoke fails in the catch below.
			return null;
		} catch (Exception ex) {
			Log.w(TAG, "Failed to store MMS PDU", ex);
			return null;
		}
	}

	// Replaces all form feeds \f with newline
	static String replaceFormFeeds(String s) {
		// For example "a\fb" becomes "a\nb"; a null input returns "" rather than null.
		return ((s == null) ? "" : s.replace('\f', '\n'));
	}

	// Strip an international access code (prefixed 00, 011 or +) or
	// local trunk prefix (0) from a telephone number resulting in what
	// could only be a country code + national number.
	public String normalizeNumber(String number, String deviceNumber) {

		// deviceNumber must be non-null whenever number is, because the branches below call
		// startsWith on it.
		if (number == null) {
			return null;
		}

		// Drops characters outside the network portion but keeps a leading '+', so the first
		// branch can still see it.
		number = PhoneNumberUtils.extractNetworkPortion(number);
		if (number.startsWith("+")) {
			number = number.substring(1);
		} else if (deviceNumber.startsWith("1") && number.startsWith("011")) {
			// If running on a US device, remove 011 access code
			number = number.substring(3);
		} else if (!deviceNumber.startsWith("1") && number.startsWith("00")) {
			// If not running on a US device, remove 00 access code
			number = number.substring(2);
		} else {
			// Remove local trunk access code
			if (number.startsWith("0")) {
				number = number.substring(1);
			}

			// Prefix with country code
			if (number.length() > 5 && number.length() < deviceNumber.length()) {
				// Assumes the difference in length is the country code; for example device
				// "31612345678" (11 digits) and number "0201234567": the trunk zero goes, leaving
				// "201234567" (9 digits), so ccLen is 2 and the result is "31201234567". A 5-digit
				// or shorter number, or one not shorter than the device number, is left without a
				// prefix.
				int ccLen = deviceNumber.length() - number.length();
				String cc = deviceNumber.substring(0, ccLen);
				number = cc + number;
			}
		}

		return number;
	}

	// Returns the device two-character ISO country code.
	public String getSimCountryIso() {
		final TelephonyManager tm = (TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simCountryIso = tm.getSimCountryIso();
		// Locale.US keeps the upper-casing independent of the device language, so "us" becomes
		// "US" and matches the keys of countryInfoMap.
		return simCountryIso != null ? simCountryIso.toUpperCase(Locale.US) : simCountryIso;
	}

	// Strip off the country calling code from the raw number.
	// Returns null if the country is unknown.
	public String stripCountryCode(String deviceNumber, String countryIso2Char) {
		String SC = null;
		// An ISO code missing from the map, including null, yields a null result regardless of the
		// number.
		String[] countryInfo = countryInfoMap.get(countryIso2Char);
		if (countryInfo != null) {
			String CC = countryInfo[1];
			// For example with "VI" the code "1 340" becomes "1340", and "13405551234" becomes
			// "5551234"; a number not starting with the code is returned unchanged.
			CC = CC.replaceAll("\\D", "");
			SC = deviceNumber.startsWith(CC) ? deviceNumber.substring(CC.length()) : deviceNumber;
		}
		return SC;
	}

	public int getAppId() {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		// Read from an integer resource named norvizo_app_id in the host package; a missing
		// resource makes the lookup throw, as do the two boolean lookups below.
		return res.getInteger(res.getIdentifier("norvizo_app_id", "integer", packageName));
	}

	public boolean getStoreMessages() {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		return res.getBoolean(res.getIdentifier("norvizo_store_messages", "bool", packageName));
	}

	public boolean getCacheNumbers() {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		return res.getBoolean(res.getIdentifier("norvizo_cache_numbers", "bool", packageName));
	}

	Context getContext() {
		return context;
	}

	private boolean getSplitMmsRecipientsDefault() {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		return res.getBoolean(res.getIdentifier("norvizo_split_mms_recipients_default", "bool",
				packageName));
	}

	public boolean getSplitMmsRecipients() {
		SharedPreferences preferences = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		// A value stored through setSplitMmsRecipients overrides the default from the host app's
		// bool resource; until one is stored, the resource decides.
		return preferences.getBoolean(PROP_SPLIT_MMS_RECIPIENTS, getSplitMmsRecipientsDefault());
	}

	public void setSplitMmsRecipients(boolean splitMmsRecipients) {
		Log.i(TAG, "Set splitMmsRecipients = " + splitMmsRecipients);

		SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
		prefs.edit().putBoolean(PROP_SPLIT_MMS_RECIPIENTS, splitMmsRecipients).commit();
	}

	public MmsSender.MmsSendResult sendMmsPdu(byte[] sendReqPdu) {
		// A new MmsSender is created for every send; nothing is kept between calls.
		MmsSender mmsSender = new MmsSender(context);
		return mmsSender.sendMmsPdu(sendReqPdu);
	}

	public void handleTickle() {
		// Tickles are ignored until the device is registered, so nothing reaches GcmIntentService
		// before registration succeeds.
		if (isRegistered()) {
			GcmIntentService.handleTickle(context, this);
		}
	}

	public void showCarrierDisabledToast() {
		// The resource lookup, the toast creation and the show all happen inside the Runnable
		// handed to UIThread.run, not directly on the calling thread.
		UIThread.run(new Runnable() {
			@Override
			public void run() {
				Resources res = context.getResources();
				String packageName = context.getPackageName();
				String msg = res.getString(res.getIdentifier(RESOURCE_NAME_CARRIER_DISABLED_TOAST, "string", packageName));

				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	// Returns Norvizo's private preferences.
	static SharedPreferences getNorvizoPreferences(Context context) {
		// Static so code without an instance can reach the same private file that every instance
		// method uses, as onApplicationCreate does for the stored number.
		return context.getSharedPreferences(PRIVATE_PREF_FILE_NAME, 0);
	}

}
