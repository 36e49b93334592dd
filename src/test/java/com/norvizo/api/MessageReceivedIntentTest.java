/*
 * Checks that MessageReceivedIntent carries a Message or MmsMessage, together with its store uri,
 * through an Intent that is written to a Parcel and read back. Building one from an Intent must
 * refuse a wrong action, a missing message or a contacts uri.
 */
package com.norvizo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import host.HostTestCase;

import org.junit.Test;

public class MessageReceivedIntentTest extends HostTestCase {

    /**
     * Rewinding to position 0 before reading is required; otherwise the read starts at the end of
     * the written data.
     */
    private static Intent throughParcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @Test
    public void messageAndUriSurviveAnIntentAndAParcel() {
        Uri uri = Uri.parse("content://sms/5");
        Intent intent = throughParcel(new MessageReceivedIntent(new Message("m1", OTHER, "1700000000000", "Hi"), uri));
        MessageReceivedIntent received = new MessageReceivedIntent(intent);
        assertEquals("m1", received.getMessage().getMessageId());
        assertEquals(OTHER, received.getMessage().getAddress());
        assertEquals(1700000000000L, received.getMessage().getSentDate());
        assertEquals("Hi", received.getMessage().getText());
        assertEquals(uri, received.getMessageUri());
        // A message counts as stored only when it has a uri; a null uri gives false.
        assertTrue(received.isMessageStored());
        assertFalse(new MessageReceivedIntent(new Message("m2", OTHER, 1L, "x"), null).isMessageStored());
    }

    @Test
    public void mmsMessageKeepsItsPdu() {
        Parcel parcel = Parcel.obtain();
        // The parcel is laid out as MmsMessage.CREATOR reads it: the Message fields, then a long,
        // then the PDU bytes.
        new Message("m3", OTHER, 2L, null).writeToParcel(parcel, 0);
        parcel.writeLong(7);
        parcel.writeByteArray(new byte[] { (byte) 0x8C, (byte) 0x84 });
        parcel.setDataPosition(0);
        MmsMessage mms = MmsMessage.CREATOR.createFromParcel(parcel);
        Message received = new MessageReceivedIntent(throughParcel(
                new MessageReceivedIntent(mms, Uri.parse("content://mms/inbox/3")))).getMessage();
        // The round trip keeps the subclass and its bytes, not just the base Message fields.
        assertTrue(received instanceof MmsMessage);
        assertArrayEquals(new byte[] { (byte) 0x8C, (byte) 0x84 }, ((MmsMessage) received).getPduData());
    }

    private static void assertRefused(Intent intent) {
        try {
            new MessageReceivedIntent(intent);
            fail("accepted " + intent);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void wrongActionMissingMessageOrOtherUriIsRefused() {
        Message message = new Message("m4", OTHER, 1L, "x");
        // Each case must throw IllegalArgumentException: a changed action, a bare Intent with no
        // message, and a uri from another provider.
        assertRefused(new MessageReceivedIntent(message, null).setAction("other"));
        assertRefused(new Intent(MessageReceivedIntent.MESSAGE_RECEIVED_ACTION));
        assertRefused(new MessageReceivedIntent(message, Uri.parse("content://contacts/1")));
    }
}
