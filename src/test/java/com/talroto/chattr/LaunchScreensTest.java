/*
 * Checks the app's start-up flow with Robolectric activities. The launcher opens About on first
 * run and the conversation list afterwards, and stops at an error dialog without Play Services.
 * The list forwards to setup until its preference is cleared, and it shows one row per thread.
 * Each assertStarted call consumes the next started-activity intent of the given activity, so the
 * checks follow the order of starts.
 */
package com.talroto.chattr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.TextView;

import com.android.mms.ui.ConversationList;
import com.norvizo.api.Norvizo;
import com.talroto.mms.AboutActivity;
import com.talroto.mms.R;

import host.HostTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class LaunchScreensTest extends HostTestCase {

    private Activity launch() {
        // Builds the launcher from the package's own launch intent and runs it through create,
        // start and resume.
        return Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    private static void assertStarted(Class<?> expected, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The starting activity must also be finishing, so that it does not remain behind the next
        // one.
        assertTrue(from.isFinishing());
    }

    private void setPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    @Test
    public void theAppStartsNorvizo() {
        // Its first start stored a new app key and cleaned the caches.
        assertEquals(10, new Norvizo(app).getAppKey().length());
        assertTrue(app.getSharedPreferences("com.norvizo.api.Norvizo", 0).getLong("LAST_CACHE_CHECK", 0) > 0);
    }

    @Test
    public void firstLaunchOpensAboutWhoseContinueOpensTheListFromThenOn() {
        assertStarted(AboutActivity.class, launch());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Chattr", ((TextView) about.findViewById(R.id.about_app_name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // Continue opens the list. The launcher then skips About, which shows that the click
        // recorded the first launch.
        about.findViewById(R.id.about_continue).performClick();
        assertStarted(ConversationList.class, about);

        assertStarted(ConversationList.class, launch());
    }

    @Test
    public void launchWithoutPlayServicesShowsTheErrorDialogOnly() {
        // Without the Play Services package, the launcher shows an error dialog, starts nothing
        // and stays open.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        Activity launcher = launch();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void conversationListOpensSetupUntilItIsDone() {
        // The list forwards to setup while FirstLaunchLeader.PREF_KEY_SHOW_SETUP is not false. The
        // later tests set it to false to reach the list itself.
        assertStarted(FirstLaunchLeader.class, Robolectric.buildActivity(ConversationList.class).setup().get());
    }

    private void sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    @Test
    public void conversationListShowsTheLatestMessageOfEachThreadNewestFirst() {
        // Three messages in two threads. The list shows one row per thread with its latest body,
        // with the thread of the newest message first.
        setPref(FirstLaunchLeader.PREF_KEY_SHOW_SETUP, false);
        sms(OTHER, "older", 1);
        sms("15557654321", "middle", 2);
        sms(OTHER, "newest", 3);
        ConversationList list = Robolectric.buildActivity(ConversationList.class).setup().get();
        assertEquals(2, list.getListAdapter().getCount());
        Map<?, ?> first = (Map<?, ?>) list.getListAdapter().getItem(0);
        Map<?, ?> second = (Map<?, ?>) list.getListAdapter().getItem(1);
        assertEquals(OTHER, first.get("address"));
        assertEquals("newest", first.get("body"));
        assertEquals("middle", second.get("body"));
    }

    @Test
    public void emptyConversationListSaysSo() {
        setPref(FirstLaunchLeader.PREF_KEY_SHOW_SETUP, false);
        ConversationList list = Robolectric.buildActivity(ConversationList.class).setup().get();
        // With no messages, the list's empty view is visible and shows the no_conversations
        // string.
        TextView empty = (TextView) list.getListView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_conversations), empty.getText().toString());
    }
}
