/*
 * The start: runs the app under Robolectric as its host, doing the host's part and no more. It
 * brings up the relay server stand-in on 127.0.0.1 with the app's server setting pointed at it
 * and the message store stand-in, gives the device a phone number (property host.number), a SIM
 * country and Play services, launches the app by its launcher intent, starts each activity the
 * app asks for as the system would until one stays, and prints that screen's texts.
 * Run it with: mvn -q test -Dtest=AppHost
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.relay.RelayServer;
import stubs.telephony.MessageStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @BeforeClass
    public static void startRelay() throws Exception {
        // Leak reports are for a developer's console, not this screen's.
        CloseGuard.setEnabled(false);
        RelayServer relay = new RelayServer(null, System.out, 0).start();
        System.setProperty("norvizo.server.url", relay.getUrl());
        System.out.println("Relay server at " + relay.getUrl());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MessageStoreProvider.class, MessageStoreProvider.AUTHORITIES);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        String number = System.getProperty("host.number", "+15551234567");
        System.out.println("Device number " + number);
        shadowOf(tm).setLine1Number(number);
        shadowOf(tm).setSimCountryIso("us");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            System.out.println("Starting " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            intent = activity.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
        }
        System.out.println("Showing " + activity.getClass().getName() + ":");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("  [" + view.getContentDescription() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                print(adapter.getView(i, null, (ViewGroup) view));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
