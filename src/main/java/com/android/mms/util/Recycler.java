/*
 * Trims message threads in the store, keeping SMS threads to their 500 newest messages and MMS
 * threads to their 50 newest. Each subclass is a lazily made singleton that passes its content uri
 * and limit to the shared deleteOldMessages. The MMS recycler first finds the thread from a
 * message uri.
 */
package com.android.mms.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.android.mms.transaction.MessagingNotification;

/**
 * Keeps each thread to its newest messages, up to a per-thread limit, and deletes the older ones.
 */
public abstract class Recycler {

    private static SmsRecycler sSmsRecycler;
    private static MmsRecycler sMmsRecycler;

    /**
     * synchronized, so two threads calling at the same time get the same instance.
     */
    public static synchronized SmsRecycler getSmsRecycler() {
        if (sSmsRecycler == null) {
            sSmsRecycler = new SmsRecycler();
        }
        return sSmsRecycler;
    }

    public static synchronized MmsRecycler getMmsRecycler() {
        if (sMmsRecycler == null) {
            sMmsRecycler = new MmsRecycler();
        }
        return sMmsRecycler;
    }

    // Deletes the messages at uri in this thread that come after the newest limit of them.
    static void deleteOldMessages(Context context, Uri uri, long threadId, int limit) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = SqliteWrapper.query(context, resolver, uri, new String[] { "_id" },
                "thread_id = ?", new String[] { String.valueOf(threadId) }, "date DESC, _id DESC");
        if (c == null) {
            return;
        }
        try {
            // Rows are sorted newest first, with ties broken by id, so position limit - 1 is the
            // last message kept. With fewer than limit rows the move fails and nothing is deleted.
            // For example, 53 MMS rows with a limit of 50 leave positions 50 to 52, which are
            // deleted one at a time.
            if (c.moveToPosition(limit - 1)) {
                while (c.moveToNext()) {
                    SqliteWrapper.delete(context, resolver,
                            ContentUris.withAppendedId(uri, c.getLong(0)), null, null);
                }
            }
        } finally {
            c.close();
        }
    }

    public static class SmsRecycler extends Recycler {

        public static final int MESSAGE_LIMIT = 500;

        public void deleteOldMessagesByThreadId(Context context, long threadId) {
            deleteOldMessages(context, Sms.CONTENT_URI, threadId, MESSAGE_LIMIT);
        }
    }

    public static class MmsRecycler extends Recycler {

        public static final int MESSAGE_LIMIT = 50;

        public void deleteOldMessagesInSameThreadAsMessage(Context context, Uri uri) {
            // The thread id is read from the message's own row; when that lookup fails, nothing is
            // trimmed.
            long threadId = MessagingNotification.getSmsThreadId(context, uri);
            if (threadId != MessagingNotification.THREAD_NONE) {
                deleteOldMessages(context, Mms.CONTENT_URI, threadId, MESSAGE_LIMIT);
            }
        }
    }
}
