/*
 * Builds the one new-message notification from the SMS and MMS inboxes, and lets other code look
 * up the thread of a stored message. blockingUpdateNewMessageIndicator counts the unread rows of
 * both inboxes, takes whichever newest unread message is later, and posts, replaces or cancels a
 * single notification under a fixed id. The two private helpers supply an MMS message's sender and
 * text. All queries run on the calling thread.
 */
package com.android.mms.transaction;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.android.mms.ui.ConversationList;
import com.google.android.mms.pdu.PduHeaders;
import com.talroto.mms.R;

/**
 * The new-message notification, made from the unread messages in the message store.
 */
public class MessagingNotification {

    /**
     * Returned by getSmsThreadId when the uri has no row or the query gives no cursor; Recycler
     * checks for it before deleting anything.
     */
    public static final long THREAD_NONE = -1;

    /**
     * A single fixed id, so each update replaces the previous notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 123;
    private static final String UNREAD = "read = 0";

    /**
     * @return the thread id of the stored message at this uri, or THREAD_NONE.
     */
    public static long getSmsThreadId(Context context, Uri uri) {
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri,
                new String[] { "thread_id" }, null, null, null);
        // A null cursor from SqliteWrapper is handled like an empty result.
        if (c == null) {
            return THREAD_NONE;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : THREAD_NONE;
        } finally {
            c.close();
        }
    }

    /**
     * Posts or updates the new-message notification: the newest unread message's sender and text,
     * and how many are unread. It is cancelled when nothing is unread.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, long newMsgThreadId,
            boolean isStatusMessage) {
        ContentResolver resolver = context.getContentResolver();
        int count = 0;
        long when = 0;
        String sender = null;
        String text = null;

        Cursor c = resolver.query(Sms.Inbox.CONTENT_URI,
                new String[] { Sms.ADDRESS, Sms.BODY, Sms.DATE }, UNREAD, null, "date DESC");
        if (c != null) {
            // The count covers every unread row, but only the first row, the newest, supplies the
            // sender, text and time.
            count += c.getCount();
            if (c.moveToFirst()) {
                sender = c.getString(0);
                text = c.getString(1);
                when = c.getLong(2);
            }
            c.close();
        }
        c = resolver.query(Mms.Inbox.CONTENT_URI,
                new String[] { Mms._ID, Mms.DATE, Mms.SUBJECT }, UNREAD, null, "date DESC");
        if (c != null) {
            count += c.getCount();
            // MMS dates are in seconds.
            if (c.moveToFirst() && c.getLong(1) * 1000L > when) {
                // The MMS replaces the SMS only when it is strictly later. For example, an SMS at
                // 5,000,500 ms and an MMS at 5,001 s (5,001,000 ms) give the MMS. With no unread
                // SMS, when is still 0, so any unread MMS is taken.
                long id = c.getLong(0);
                when = c.getLong(1) * 1000L;
                sender = getMmsSender(resolver, id);
                text = getMmsText(resolver, id, c.getString(2));
            }
            c.close();
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // When both inboxes are empty, or both queries return null, the notification is cleared
        // rather than posted empty.
        if (count == 0) {
            nm.cancel(NOTIFICATION_ID);
            return;
        }
        Intent intent = new Intent(context, ConversationList.class);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(sender)
                .setContentText(text)
                .setNumber(count)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        // The sub text with the count appears only for two or more messages; a single message
        // shows just its sender and text.
        if (count > 1) {
            builder.setSubText(context.getString(R.string.new_messages, count));
        }
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    private static String getMmsSender(ContentResolver resolver, long msgId) {
        // Takes the first address row whose type is the From header. The result is null when there
        // is none, and that null then becomes the notification title.
        Cursor c = resolver.query(Uri.parse("content://mms/" + msgId + "/addr"),
                new String[] { Mms.Addr.ADDRESS }, Mms.Addr.TYPE + " = ?",
                new String[] { String.valueOf(PduHeaders.FROM) }, null);
        String sender = null;
        if (c != null) {
            if (c.moveToFirst()) {
                sender = c.getString(0);
            }
            c.close();
        }
        return sender;
    }

    // The first text part, else the subject.
    private static String getMmsText(ContentResolver resolver, long msgId, String subject) {
        Cursor c = resolver.query(Uri.parse("content://mms/" + msgId + "/part"),
                new String[] { Mms.Part.TEXT }, Mms.Part.CONTENT_TYPE + " = ?",
                new String[] { "text/plain" }, Mms.Part.SEQ);
        String text = subject;
        if (c != null) {
            if (c.moveToFirst()) {
                text = c.getString(0);
            }
            c.close();
        }
        return text;
    }
}
