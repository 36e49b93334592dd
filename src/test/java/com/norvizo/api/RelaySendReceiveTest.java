/*
 * Runs texts, MMS and pushes through the app against the host test server. A send goes to the
 * server when it accepts the recipient, and otherwise falls back to Robolectric's carrier shadow
 * or fails. Pushes are delivered as GCM would deliver them and handled by GcmIntentService, which
 * broadcasts received messages locally, pulls MMS, applies account updates and reacts to pings.
 * The @Before hook gathers SENT broadcasts with their result codes, and locally broadcast received
 * messages, into two lists that the tests assert on.
 */
package com.norvizo.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;

import host.HostTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RelaySendReceiveTest extends HostTestCase {

    /**
     * A number that the server is expected to refuse when a test first sends to it.
     */
    private static final String NOT_ON_SERVER = "15559990000";

    /**
     * SENT broadcasts, each copied with the result code of its send under the extra resultCode.
     */
    private final List<Intent> sent = new ArrayList<Intent>();
    /**
     * Messages that the app broadcast locally as received, in arrival order.
     */
    private final List<Message> received = new ArrayList<Message>();
    private PendingIntent sentIntent;
    private DelegatingSmsManager smsManager;

    @Before
    public void listen() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultCode is only valid inside onReceive, so it is stored on the intent for
                // later assertions.
                sent.add(intent.putExtra("resultCode", getResultCode()));
            }
        }, new IntentFilter("SENT"));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(new MessageReceivedIntent(intent).getMessage());
            }
        }, new IntentFilter(MessageReceivedIntent.MESSAGE_RECEIVED_ACTION));
        // The same PendingIntent serves every send and every part.
        sentIntent = PendingIntent.getBroadcast(app, 0, new Intent("SENT"), 0);
        smsManager = new DelegatingSmsManager(app);
        // The carrier shadow belongs to the default SmsManager and outlives a test. Tests detect a
        // carrier send by this value becoming non-null, so it starts cleared.
        carrier().clearLastSentTextMessageParams();
    }

    private ShadowSmsManager carrier() {
        return shadowOf(SmsManager.getDefault());
    }

    private JSONObject pullAsOther() throws Exception {
        // Pulls everything the other device has waiting since time 0 and fails unless the server
        // answers 200. The parsed body comes from lastAnswer.
        assertEquals(200, post("pull", other().put("lastPull", 0)));
        return new JSONObject(lastAnswer);
    }

    @Test
    public void textGoesThroughTheServer() throws Exception {
        verifiedDevice();
        registerOther();
        smsManager.sendTextMessage("(555) 123-0002", null, "Hello there", sentIntent, null);
        // A relayed send completes asynchronously, so the test waits for its SENT broadcast.
        await(() -> sent.size() == 1);
        assertEquals(Activity.RESULT_OK, sent.get(0).getIntExtra("resultCode", 0));
        assertTrue(sent.get(0).getBooleanExtra(Norvizo.EXTRA_MESSAGE_SENT_NORVIZO, false));
        JSONArray messages = pullAsOther().getJSONArray("messages");
        JSONObject message = messages.getJSONObject(messages.length() - 1);
        assertEquals(NUMBER, message.getString("from"));
        assertEquals("Hello there", message.getString("text"));
        // Nothing reached the carrier because the server took the message.
        assertNull(carrier().getLastSentTextMessageParams());
    }

    @Test
    public void refusedTextIsCachedAndSentByCarrierThenCacheSkipsTheServer() throws Exception {
        verifiedDevice();
        smsManager.sendTextMessage("+" + NOT_ON_SERVER, null, "first", sentIntent, null);
        // The refused send falls back to the carrier asynchronously, keeping the original
        // plus-prefixed address.
        await(() -> carrier().getLastSentTextMessageParams() != null);
        assertEquals("+" + NOT_ON_SERVER, carrier().getLastSentTextMessageParams().getDestinationAddress());
        // The refused number is cached without its plus.
        assertTrue(DBUtils.numberExistsInCache(app, NOT_ON_SERVER));

        // Cached for a day: even once the number is on the server, the carrier sends.
        carrier().clearLastSentTextMessageParams();
        // Registers and verifies the number directly on the server, using the code the server sent
        // by SMS.
        post("register", new JSONObject().put("phoneNumber", NOT_ON_SERVER).put("appId", 1).put("appKey", "k"));
        assertEquals(200, post("verify", new JSONObject().put("number", NOT_ON_SERVER).put("appId", 1)
                .put("appKey", "k").put("verificationKey", lastCode("SMS", NOT_ON_SERVER))));
        smsManager.sendTextMessage("+" + NOT_ON_SERVER, null, "second", sentIntent, null);
        await(() -> carrier().getLastSentTextMessageParams() != null);
        assertEquals("second", carrier().getLastSentTextMessageParams().getText());
    }

    @Test
    public void unregisteredDeviceUsesTheCarrierAtOnce() {
        smsManager.sendTextMessage("5551230002", null, "by carrier", sentIntent, null);
        // No wait is needed: with the device unregistered, the carrier is called before
        // sendTextMessage returns.
        assertEquals("by carrier", carrier().getLastSentTextMessageParams().getText());
    }

    @Test
    public void carrierOffFailsAndShowsTheToast() {
        new Norvizo(app).setSendCarrier(false);
        smsManager.sendTextMessage("5551230002", null, "not sent", sentIntent, null);
        // Idles the main looper so that the posted toast and failure broadcast take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(carrier().getLastSentTextMessageParams());
        assertEquals(SmsManager.RESULT_ERROR_GENERIC_FAILURE, sent.get(0).getIntExtra("resultCode", 0));
        assertEquals(app.getString(com.talroto.mms.R.string.norvizo_carrier_disabled_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multipartTextIsJoinedIntoOneServerMessage() throws Exception {
        verifiedDevice();
        registerOther();
        smsManager.sendMultipartTextMessage("+" + OTHER, null, new ArrayList<String>(Arrays.asList("Hello ", "world")),
                new ArrayList<PendingIntent>(Arrays.asList(sentIntent, sentIntent)), null);
        // The parts reach the server as one joined message, yet each part's PendingIntent fires,
        // giving two SENT broadcasts.
        await(() -> sent.size() == 2);
        assertTrue(sent.get(1).getBooleanExtra(Norvizo.EXTRA_MESSAGE_SENT_NORVIZO, false));
        JSONArray messages = pullAsOther().getJSONArray("messages");
        assertEquals("Hello world", messages.getJSONObject(messages.length() - 1).getString("text"));

        // A data message is not relayed. It goes straight to the carrier even when the number is
        // registered.
        smsManager.sendDataMessage(OTHER, null, (short) 80, new byte[] { 1, 2 }, null, null);
        assertArrayEquals(new byte[] { 1, 2 }, carrier().getLastSentDataMessageParams().getData());
    }

    @Test
    public void mmsToAcceptedRecipientsIsSentWithTheMetaTag() throws Exception {
        Norvizo norvizo = verifiedDevice();
        registerOther();
        byte[] pdu = sendReq("picture", NUMBER, "+" + OTHER);
        MmsSender.MmsSendResult result = norvizo.sendMmsPdu(pdu);
        assertEquals(MmsSender.MmsSendResult.STATUS_SUCCESS, result.getStatus());
        assertSendConf(PduHeaders.RESPONSE_STATUS_OK, pdu, result);

        JSONArray metas = pullAsOther().getJSONArray("mmsMetas");
        JSONObject meta = metas.getJSONObject(metas.length() - 1);
        // Fetches the stored PDU by the id in the newest meta. The body holds raw PDU bytes,
        // recovered through ISO-8859-1, which maps each byte to one char and back.
        assertEquals(200, post("pullMms", new JSONObject().put("deviceNumber", OTHER).put("appId", 1)
                .put("appKey", OTHER_KEY).put("mmsId", meta.getLong("mmsId"))));
        SendReq onServer = (SendReq) new PduParser(lastAnswer.getBytes(StandardCharsets.ISO_8859_1), true).parse();
        // The first part of the stored body must carry Norvizo.MMS_META_TAG.
        assertTrue(new String(onServer.getBody().getPart(0).getData()).contains(Norvizo.MMS_META_TAG));

        // A body with no SMIL part is sent as it is.
        SendReq noSmil = (SendReq) new PduParser(sendReq("no smil", NUMBER, "+" + OTHER), true).parse();
        // Dropping the first part leaves a body with no SMIL, which must still be sent
        // successfully.
        noSmil.getBody().removePart(0);
        result = norvizo.sendMmsPdu(new PduComposer(app, noSmil).make());
        assertEquals(MmsSender.MmsSendResult.STATUS_SUCCESS, result.getStatus());
    }

    @Test
    public void mmsToSomeAcceptedRecipientsIsSplitOrDenied() throws Exception {
        Norvizo norvizo = verifiedDevice();
        registerOther();
        byte[] pdu = sendReq("two", NUMBER, "+" + OTHER, "+" + NOT_ON_SERVER);
        MmsSender.MmsSendResult result = norvizo.sendMmsPdu(pdu);
        assertEquals(MmsSender.MmsSendResult.STATUS_PARTIAL_SUCCESS, result.getStatus());
        assertSendConf(PduHeaders.RESPONSE_STATUS_OK, pdu, result);
        // With splitting on, the result holds two requests: the one sent to the accepted
        // recipient, and the one left unsent for the rest.
        EncodedStringValue[] sentTo = ((SendReq) new PduParser(result.getSentSplit(), true).parse()).getTo();
        EncodedStringValue[] unsentTo = ((SendReq) new PduParser(result.getUnsentSplit(), true).parse()).getTo();
        assertEquals("+" + OTHER, sentTo[0].getString());
        assertEquals("+" + NOT_ON_SERVER, unsentTo[0].getString());
        // Together the splits hold exactly the two recipients: 1 + 1 - 1 = 1.
        assertEquals(1, sentTo.length + unsentTo.length - 1);

        // With splitting off, one refused recipient denies the whole MMS.
        norvizo.setSplitMmsRecipients(false);
        result = norvizo.sendMmsPdu(pdu);
        assertEquals(MmsSender.MmsSendResult.STATUS_FAILURE, result.getStatus());
        assertSendConf(PduHeaders.RESPONSE_STATUS_ERROR_SERVICE_DENIED, pdu, result);
    }

    @Test
    public void mmsFailsWhenNotAllowedOrTheServerFails() throws Exception {
        Norvizo norvizo = new Norvizo(app);
        byte[] pdu = sendReq("x", NUMBER, "+" + OTHER);
        // An unverified device gets a service-denied conf.
        assertSendConf(PduHeaders.RESPONSE_STATUS_ERROR_SERVICE_DENIED, pdu, norvizo.sendMmsPdu(pdu));
        verifiedDevice();
        // A server outage gives a transient-failure status rather than a denial.
        whileServerDown(() -> {
            MmsSender.MmsSendResult result = norvizo.sendMmsPdu(pdu);
            assertEquals(MmsSender.MmsSendResult.STATUS_FAILURE, result.getStatus());
            assertSendConf(PduHeaders.RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE, pdu, result);
        });
    }

    /** The result's M-Send.conf, parsed back, answers the request with this status. */
    private static void assertSendConf(int status, byte[] request, MmsSender.MmsSendResult result) {
        // The conf must echo the request's transaction id and carry the current MMS version. Its
        // status must match both the parsed conf and the result's own field, and it must have a
        // message id even on failure.
        SendConf conf = (SendConf) new PduParser(result.getSendConf(), true).parse();
        assertArrayEquals(((SendReq) new PduParser(request, true).parse()).getTransactionId(), conf.getTransactionId());
        assertEquals(PduHeaders.CURRENT_MMS_VERSION, conf.getMmsVersion());
        assertEquals(status, conf.getResponseStatus());
        assertEquals(status, result.getSendConfStatus());
        assertNotNull(conf.getMessageId());
    }

    /** Delivers a push as GCM would: to GcmBroadcastReceiver, which starts GcmIntentService. */
    private void push(String type, String messageId, String... extras) {
        // Extras are read as alternating names and values, starting at index 0.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("messageId", messageId);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The host sends it as GCM, which holds the permission that GcmBroadcastReceiver requires.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendBroadcast(intent);
        // The receiver only starts the service, so the test takes the started intent and runs
        // handleIntent itself. It then idles again to deliver anything the service posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagePushIsBroadcastOnce() {
        long sentDate = System.currentTimeMillis();
        push("message", "m1", "fromNumber", OTHER, "sentDate", String.valueOf(sentDate), "text", "Hi");
        // A second push with the same messageId is dropped, leaving one broadcast.
        push("message", "m1", "fromNumber", OTHER, "sentDate", String.valueOf(sentDate), "text", "Hi");
        assertEquals(1, received.size());
        assertEquals("m1", received.get(0).getMessageId());
        assertEquals(OTHER, received.get(0).getAddress());
        assertEquals(sentDate, received.get(0).getSentDate());
        assertEquals("Hi", received.get(0).getText());
    }

    @Test
    public void mmsPushPullsThePdu() throws Exception {
        verifiedDevice();
        registerOther();
        byte[] pdu = sendReq("for you", OTHER, "+" + NUMBER);
        // Posts an MMS as the other device: a JSON header, a newline, then the PDU. The whole body
        // is encoded in ISO-8859-1 so that the PDU bytes pass through unchanged.
        assertEquals(200, post("sendMms", (other().put("fromAddress", OTHER).put("recipients",
                new JSONArray().put(NUMBER)) + "\n" + new String(pdu, StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1)));
        JSONArray metas = new JSONObject(pullAs(NUMBER)).getJSONArray("mmsMetas");
        JSONObject meta = metas.getJSONObject(metas.length() - 1);
        // The push carries only the mmsId. The device pulls the PDU and delivers it as a
        // retrieve-conf.
        push("mms", "m2", "fromNumber", OTHER, "sentDate", "1", "mmsId", meta.getString("mmsId"));
        MmsMessage mms = (MmsMessage) received.get(0);
        assertEquals(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF, new PduParser(mms.getPduData(), true).parse().getMessageType());

        // Nothing is delivered when the server has no such MMS, or holds bytes that are no PDU.
        push("mms", "m3", "fromNumber", OTHER, "sentDate", "1", "mmsId", "999999");
        assertEquals(200, post("sendMms", (other().put("fromAddress", OTHER).put("recipients",
                new JSONArray().put(NUMBER)) + "\nnot a pdu").getBytes(StandardCharsets.ISO_8859_1)));
        metas = new JSONObject(pullAs(NUMBER)).getJSONArray("mmsMetas");
        push("mms", "m4", "fromNumber", OTHER, "sentDate", "1", "mmsId",
                metas.getJSONObject(metas.length() - 1).getString("mmsId"));
        assertEquals(1, received.size());
    }

    private String pullAs(String number) throws Exception {
        Norvizo norvizo = new Norvizo(app);
        // Pulls as the given number with this device's app key and returns the raw answer for the
        // caller to parse.
        post("pull", new JSONObject().put("number", number).put("appId", 1).put("appKey", norvizo.getAppKey())
                .put("lastPull", 0));
        return lastAnswer;
    }

    @Test
    public void tickleDeliversWaitingMessagesNewerThanTheLastPull() throws Exception {
        Norvizo norvizo = verifiedDevice();
        registerOther();
        // The server's own pull date: what earlier tests left waiting on the shared server is older.
        norvizo.setLastMsgPull(new JSONObject(pullAs(NUMBER)).getLong("pullDate"));
        assertEquals(200, post("send", new JSONObject().put("fromNumber", OTHER).put("appId", 1)
                .put("appKey", OTHER_KEY).put("toNumber", NUMBER).put("text", "tickled")));
        // A tickle carries no content. The device pulls messages newer than its last pull and
        // broadcasts each one.
        push("tickle", "t1");
        assertEquals(1, received.size());
        assertEquals("tickled", received.get(0).getText());
        long lastPull = norvizo.getLastMsgPull();
        // A second tickle finds nothing new but still moves the last pull date forward.
        norvizo.handleTickle();
        assertEquals(1, received.size());
        assertTrue(norvizo.getLastMsgPull() > lastPull);
    }

    @Test
    public void tickleWhenNotTheDefaultSmsAppPostsTheMissedMessageNotice() throws Exception {
        Norvizo norvizo = verifiedDevice();
        registerOther();
        // The last pull is set one second back, so the message sent next counts as new.
        norvizo.setLastMsgPull(System.currentTimeMillis() - 1000);
        post("send", new JSONObject().put("fromNumber", OTHER).put("appId", 1).put("appKey", OTHER_KEY)
                .put("toNumber", NUMBER).put("text", "missed"));
        // While another package is the default SMS app, the pulled message is posted as
        // notification 0 instead of being broadcast.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("other.sms.app");
        norvizo.handleTickle();
        assertTrue(received.isEmpty());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("Missed Chattr Message",
                shadowOf(nm).getNotification(0).extras.getString("android.title"));
    }

    @Test
    public void updatePushAppliesOnlyToThisNumberAndKey() throws Exception {
        Norvizo norvizo = new Norvizo(app);
        // Update pushes are matched by the upper-case hex SHA-1 of the app key's UTF-8 bytes: 20
        // bytes give 40 characters.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(norvizo.getAppKey().getBytes("UTF-8"));
        StringBuilder hash = new StringBuilder();
        for (byte b : digest) {
            hash.append(String.format("%02X", b));
        }
        // A matching hash under another number, or this number with a wrong hash, changes nothing.
        push("update", "u1", "number", OTHER, "hash", hash.toString(), "verified", "true");
        push("update", "u2", "number", NUMBER, "hash", "00", "verified", "true");
        assertFalse(norvizo.isVerified());
        // Only the number and the hash together apply the flags carried in the push.
        push("update", "u3", "number", NUMBER, "hash", hash.toString(), "verified", "true",
                "registered", "true", "hasFree", "false", "hasPaid", "true");
        assertTrue(norvizo.isVerified());
        assertTrue(norvizo.isRegistered());
        assertFalse(norvizo.hasFree());
        assertTrue(norvizo.hasPaid());
    }

    @Test
    public void pingPushPingsTheServer() {
        Norvizo norvizo = verifiedDevice();
        // Clearing the flag first shows that the ping restored it.
        norvizo.setVerified(false);
        push("ping", "p1");
        assertTrue(norvizo.isVerified());
    }
}
