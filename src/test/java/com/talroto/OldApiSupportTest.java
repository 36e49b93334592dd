/*
 * Checks OldApiSupport's helpers against Robolectric's content providers. It covers hex encoding
 * and digit conversion, then persisting a parsed retrieve-conf into the MMS inbox, adding a part
 * and replacing all parts. threadOfPersisted parses and persists a new message on each call and
 * reads back that row's thread_id.
 */
package com.talroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;

import host.HostTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class OldApiSupportTest extends HostTestCase {

    @Test
    public void hexAndDigits() {
        assertNull(OldApiSupport.bytesToHexString(null));
        // Each byte becomes two lower-case hex digits, and negative bytes use their unsigned
        // value: (byte) 0xFF gives ff.
        assertEquals("0aff80", OldApiSupport.bytesToHexString(new byte[] { 0x0A, (byte) 0xFF, (byte) 0x80 }));
        // Decimal digits from other scripts become ASCII digits of the same value, and every other
        // character is kept.
        assertEquals("+34-x5", OldApiSupport.replaceUnicodeDigits("+\u0663\u0664-x\u096B"));
    }

    private long threadOfPersisted(boolean createThreadId) throws Exception {
        GenericPdu pdu = new PduParser(retrieveConf("Hi", "+" + OTHER, "+" + NUMBER), true).parse();
        Uri uri = OldApiSupport.pduPersist(PduPersister.getPduPersister(app), pdu,
                Telephony.Mms.Inbox.CONTENT_URI, createThreadId, false, null);
        Cursor c = app.getContentResolver().query(uri, new String[] { "thread_id" }, null, null, null);
        assertTrue(c.moveToFirst());
        return c.getLong(0);
    }

    @Test
    public void persistMakesAThreadWhenAskedOrOnSamsung() throws Exception {
        // The expected thread is the one for the sender's address, created or found here.
        long senderThread = Telephony.Threads.getOrCreateThreadId(app, "+" + OTHER);
        assertEquals(senderThread, threadOfPersisted(true));
        // Without createThreadId the thread_id stays 0, except under the manufacturer set next,
        // where a thread is made anyway.
        assertEquals(0, threadOfPersisted(false));
        ShadowBuild.setManufacturer("samsung");
        assertEquals(senderThread, threadOfPersisted(false));
    }

    @Test
    public void persistPartAndUpdatePartsReachTheStore() throws Exception {
        PduPersister persister = PduPersister.getPduPersister(app);
        RetrieveConf conf = (RetrieveConf) new PduParser(retrieveConf("Hi", "+" + OTHER, "+" + NUMBER), true).parse();
        Uri uri = OldApiSupport.pduPersist(persister, conf, Telephony.Mms.Inbox.CONTENT_URI, true, false, null);
        long msgId = ContentUris.parseId(uri);
        Uri parts = Uri.parse("content://mms/" + msgId + "/part");

        PduPart part = new PduPart();
        part.setContentType("text/plain".getBytes());
        part.setData("added".getBytes());
        OldApiSupport.pduPersistPart(persister, part, msgId, null);
        // The persisted message had two parts, and the added one makes three.
        assertEquals(3, app.getContentResolver().query(parts, null, null, null, null).getCount());

        PduBody body = new PduBody();
        body.addPart(part);
        // pduUpdateParts replaces all parts with the body's single text part, so one row remains,
        // holding its text.
        OldApiSupport.pduUpdateParts(persister, uri, body, null);
        Cursor c = app.getContentResolver().query(parts, new String[] { "text" }, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("added", c.getString(0));
    }
}
