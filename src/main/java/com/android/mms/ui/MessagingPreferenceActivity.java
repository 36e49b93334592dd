/*
 * Reads the group MMS setting from the default shared preferences; an unset value counts as
 * enabled.
 */
package com.android.mms.ui;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The messaging settings, kept in the default preferences.
 */
public class MessagingPreferenceActivity {

    public static final String GROUP_MMS_MODE = "pref_key_mms_group_mms";

    public static boolean getIsGroupMmsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GROUP_MMS_MODE, true);
    }
}
