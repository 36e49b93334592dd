package com.android.mms.data;

import android.content.Context;
import android.provider.Telephony.Threads;

/**
 * A conversation: a thread of messages with one set of recipients.
 */
public class Conversation {

    /**
     * @return the thread id of the conversation with this address, made when new.
     */
    public static long getOrCreateThreadId(Context context, String address) {
        return Threads.getOrCreateThreadId(context, address);
    }
}
