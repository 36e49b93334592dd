package com.android.mms;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

public class MmsConfig {

    /**
     * @return true if this app may write to the SMS store: it is the default SMS app, or the
     *         device predates default SMS apps (API 19).
     */
    public static boolean isSmsEnabled(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        return context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * @return the system's request to make this app the default SMS app.
     */
    public static Intent getRequestDefaultSmsAppActivity() {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                MmsApp.getApplication().getPackageName());
        return intent;
    }
}
