/*
 * Checks that incoming texts and MMS, handed over through the local broadcast path, end up in the
 * device's message store and raise notifications. Each test builds a Message or MmsMessage and
 * passes it to receive, which runs the main looper so the receiver has finished before the
 * asserts. The asserts then query the message store through the content resolver and read the
 * shadow notification manager. The cases cover which thread a message joins, whether by a
 * contact's stored number or by the group's recipients, trimming threads to the recycler limits,
 * dropping messages when another package is the default SMS app, and ignoring PDUs that are not
 * retrieve confirmations.
 */
package com.talroto.chattr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;

import com.android.mms.ui.MessagingPreferenceActivity;
import com.android.mms.util.Recycler;
import com.google.android.mms.pdu.SendReq;
import com.norvizo.api.Message;
import com.norvizo.api.MessageReceivedIntent;
import com.norvizo.api.MmsMessage;
import com.talroto.mms.R;

import host.ContactsProvider;
import host.HostTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephony;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MessageReceiverTest extends HostTestCase {

    /** Hands a message to MessageReceiver as GcmIntentService does: through LocalBroadcastManager. */
    private void receive(Message message) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new MessageReceivedIntent(message, null));
        // LocalBroadcastManager delivers on the main thread's handler, so the receiver has not run
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the MMS the way it would come out of a parcel: the base Message fields first, then
     * the extra long and the PDU bytes, all read back by CREATOR.
     */
    private static MmsMessage mms(byte[] pdu) {
        Parcel parcel = Parcel.obtain();
        new Message("mms1", OTHER, 1000L, null).writeToParcel(parcel, 0);
        parcel.writeLong(1);
        parcel.writeByteArray(pdu);
        // Rewinds to the start; without this, CREATOR would read from the end of what was just
        // written.
        parcel.setDataPosition(0);
        return MmsMessage.CREATOR.createFromParcel(parcel);
    }

    private Cursor query(Uri uri, String... projection) {
        // Sorting by _id makes moveToFirst the earliest insert and moveToLast the newest.
        return app.getContentResolver().query(uri, projection, null, null, "_id");
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void textIsStoredInItsThreadAndNotified() {
        // Sent five seconds ago, so a date_sent holding the receive time instead would fail the
        // check below.
        long sentDate = System.currentTimeMillis() - 5000;
        receive(new Message("m1", OTHER, sentDate, "Hi there"));
        Cursor c = query(Telephony.Sms.Inbox.CONTENT_URI, "address", "body", "date_sent", "thread_id", "read");
        assertTrue(c.moveToFirst());
        assertEquals(OTHER, c.getString(0));
        assertEquals("Hi there", c.getString(1));
        assertEquals(sentDate, c.getLong(2));
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, OTHER), c.getLong(3));
        // A read flag of 0 means the text was stored as unread.
        assertEquals(0, c.getInt(4));
        Notification notification = notifications().get(0);
        assertEquals(OTHER, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // An empty sender address is expected to be stored as the app's unknown-sender string.
        receive(new Message("m2", "", sentDate, "Who?"));
        assertTrue(c.requery() && c.moveToLast());
        assertEquals(app.getString(R.string.unknown_sender), c.getString(0));
        // The first notification counts both unread texts, so its number is 2.
        assertEquals(2, notifications().get(0).number);
    }

    @Test
    public void textGoesToTheThreadOfTheNumberTheContactsHold() {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        contacts.add("Robin", "+1 555-123-4444", "phones");
        // The digits arrive with no plus sign or punctuation, yet the text must join the thread of
        // the contact's formatted number, as the phone lookup reports it.
        receive(new Message("m3", "15551234444", 1L, "From a contact"));
        Cursor c = query(Telephony.Sms.Inbox.CONTENT_URI, "thread_id");
        assertTrue(c.moveToFirst());
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, "+1 555-123-4444"), c.getLong(0));
    }

    @Test
    public void textIsDroppedWhenNotTheDefaultSmsApp() {
        // Overrides the default set in HostTestCase, so this app is no longer the default SMS app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("other.sms.app");
        receive(new Message("m4", OTHER, 1L, "Dropped"));
        // The query covers all SMS boxes, not only the inbox, so a stored row in any box would
        // fail the check.
        assertEquals(0, query(Telephony.Sms.CONTENT_URI, "_id").getCount());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void oldTextsOfTheThreadAreTrimmed() {
        long threadId = Telephony.Threads.getOrCreateThreadId(app, OTHER);
        // Fills the thread to exactly the limit with dates 0 up to MESSAGE_LIMIT - 1.
        for (int i = 0; i < Recycler.SmsRecycler.MESSAGE_LIMIT; i++) {
            ContentValues values = new ContentValues();
            values.put("thread_id", threadId);
            values.put("address", OTHER);
            values.put("date", i);
            app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        }
        receive(new Message("m5", OTHER, 1L, "Newest"));
        Cursor c = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[] { "date" },
                null, null, "date");
        // One new text on a full thread leaves the count at the limit, so exactly one old row was
        // deleted.
        assertEquals(Recycler.SmsRecycler.MESSAGE_LIMIT, c.getCount());
        assertTrue(c.moveToFirst());
        // With rows sorted by date, the oldest left has date 1: the row dated 0 was the one
        // trimmed.
        assertEquals(1, c.getLong(0));
    }

    @Test
    public void retrieveConfIsPersistedInItsGroupThreadAndNotified() {
        long obsolete = Telephony.Threads.getOrCreateThreadId(app, "999");
        // The sender is OTHER, the recipients are this device's NUMBER and a third number.
        receive(mms(retrieveConf("A picture", "+" + OTHER, "+" + NUMBER, "+15551230003")));
        Cursor c = query(Telephony.Mms.Inbox.CONTENT_URI, "_id", "thread_id", "date");
        assertTrue(c.moveToFirst());
        // MMS dates are in seconds, and this one must lie within 5 seconds of now.
        assertEquals(System.currentTimeMillis() / 1000, c.getLong(2), 5);
        // The group thread is the sender plus the other recipient, without this device's own
        // number.
        assertEquals(Telephony.Threads.getOrCreateThreadId(app,
                new HashSet<String>(Arrays.asList("+" + OTHER, "+15551230003"))), c.getLong(1));
        Cursor parts = query(Uri.parse("content://mms/" + c.getLong(0) + "/part"), "text");
        // Two parts, the SMIL part and the text part, as compose builds them; the text part is the
        // later _id.
        assertEquals(2, parts.getCount());
        assertTrue(parts.moveToLast());
        assertEquals("A picture", parts.getString(0));
        assertNotEquals(obsolete, Telephony.Threads.getOrCreateThreadId(app, "999"));
        Notification notification = notifications().get(0);
        assertEquals("+" + OTHER, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A picture", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void retrieveConfWithoutGroupMmsGoesToTheSendersThreadAndOldOnesAreTrimmed() {
        // commit writes synchronously, so the receiver reads group mode as off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MessagingPreferenceActivity.GROUP_MMS_MODE, false).commit();
        long threadId = Telephony.Threads.getOrCreateThreadId(app, "+" + OTHER);
        // Fills the sender's own thread to the MMS limit with dates 0 up to MESSAGE_LIMIT - 1.
        for (int i = 0; i < Recycler.MmsRecycler.MESSAGE_LIMIT; i++) {
            ContentValues values = new ContentValues();
            values.put("thread_id", threadId);
            values.put("date", i);
            app.getContentResolver().insert(Telephony.Mms.Inbox.CONTENT_URI, values);
        }
        receive(mms(retrieveConf("Just me", "+" + OTHER, "+" + NUMBER, "+15551230003")));
        Cursor c = app.getContentResolver().query(Telephony.Mms.CONTENT_URI, new String[] { "thread_id", "date" },
                null, null, "date");
        assertEquals(Recycler.MmsRecycler.MESSAGE_LIMIT, c.getCount());
        assertTrue(c.moveToFirst());
        // The row dated 0 was trimmed, so the oldest left has date 1.
        assertEquals(1, c.getLong(1));
        assertTrue(c.moveToLast());
        // The new MMS has a date in seconds since the epoch, so it sorts last, and it joined the
        // sender's thread rather than a group thread.
        assertEquals(threadId, c.getLong(0));
    }

    @Test
    public void pduOfAnotherTypeIsNotStored() {
        // A SendReq PDU is expected to leave both the MMS store and the notifications empty.
        receive(mms(sendReq("Not a retrieve conf", "+" + OTHER, "+" + NUMBER)));
        assertEquals(0, query(Telephony.Mms.CONTENT_URI, "_id").getCount());
        assertTrue(notifications().isEmpty());
    }
}
