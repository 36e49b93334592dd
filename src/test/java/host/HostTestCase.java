package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.norvizo.api.Norvizo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.relay.RelayServer;
import stubs.telephony.MessageStoreProvider;

/**
 * Does the host's part for the tests: the relay server stand-in on 127.0.0.1, with the app's
 * server setting pointed at it before the app starts, and a device with a number, a SIM, Play
 * services and the message store stand-in, on which this app is the default SMS app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase {

    /** This device's number and the other party's, both on the server's invite list. */
    protected static final String NUMBER = "15551230001";
    protected static final String OTHER = "15551230002";
    protected static final String OTHER_KEY = "otherKey01";
    private static final List<String> INVITED = Arrays.asList(NUMBER, OTHER);

    private static final byte[] MULTIPART_RELATED = "application/vnd.wap.multipart.related".getBytes();
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    protected static RelayServer relay;
    protected static String lastAnswer;

    protected Application app;

    @BeforeClass
    public static void startRelay() throws Exception {
        if (relay == null) {
            relay = new RelayServer(INVITED, new PrintStream(console, true), 0).start();
            System.setProperty("norvizo.server.url", relay.getUrl());
        }
    }

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MessageStoreProvider.class, MessageStoreProvider.AUTHORITIES);
        setDeviceNumber("+" + NUMBER);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("us");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    /** The support library's LocalBroadcastManager outlives the test's application: forget it. */
    @After
    public void forgetLocalBroadcastManager() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Gives the device's SIM, its one active subscription, this number. */
    protected void setDeviceNumber(String line1Number) {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setLine1Number(line1Number);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
    }

    /** Stops the relay server, runs the call, and starts a new empty server on the same port. */
    protected static void whileServerDown(Runnable call) throws Exception {
        int port = relay.getPort();
        relay.stop();
        try {
            call.run();
        } finally {
            relay = new RelayServer(INVITED, new PrintStream(console, true), port).start();
        }
    }

    /** The code the server last printed for this number, as a person reads it off its console. */
    protected static String lastCode(String how, String number) {
        Matcher m = Pattern.compile(how + " to " + number + ": (\\d{6})").matcher(console.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Registers and verifies this device through Norvizo. */
    protected Norvizo verifiedDevice() {
        Norvizo norvizo = new Norvizo(app);
        assertTrue(norvizo.register(false));
        assertTrue(norvizo.verify(lastCode("SMS", NUMBER)));
        return norvizo;
    }

    /** Registers and verifies the other party by its own HTTP calls. */
    protected static void registerOther() throws Exception {
        assertEquals(200, post("register", new JSONObject().put("phoneNumber", OTHER).put("appId", 1)
                .put("appKey", OTHER_KEY)));
        assertEquals(200, post("verify", other().put("verificationKey", lastCode("SMS", OTHER))));
    }

    /** A request from the other party: its number, appId and appKey. */
    protected static JSONObject other() throws Exception {
        return new JSONObject().put("number", OTHER).put("appId", 1).put("appKey", OTHER_KEY);
    }

    /** Posts to the relay server; the answer's body is left in lastAnswer. */
    protected static int post(String endpoint, Object body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(relay.getUrl() + "/1/" + endpoint).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        InputStream in = status < 300 ? conn.getInputStream() : conn.getErrorStream();
        lastAnswer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        conn.disconnect();
        return status;
    }

    /** A SendReq's PDU from one number to others, with a SMIL part and a text part. */
    protected static byte[] sendReq(String text, String from, String... to) {
        SendReq req = new SendReq();
        req.setContentType(MULTIPART_RELATED);
        return compose(req, text, from, to);
    }

    /** An M-Retrieve.conf's PDU, as sendReq makes a SendReq's. */
    protected static byte[] retrieveConf(String text, String from, String... to) {
        try {
            RetrieveConf conf = new RetrieveConf();
            conf.setContentType(MULTIPART_RELATED);
            conf.setTransactionId("T1".getBytes());
            return compose(conf, text, from, to);
        } catch (InvalidHeaderValueException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] compose(MultimediaMessagePdu pdu, String text, String from, String... to) {
        pdu.setFrom(new EncodedStringValue(from));
        for (String number : to) {
            pdu.addTo(new EncodedStringValue(number));
        }
        pdu.setDate(System.currentTimeMillis() / 1000);
        PduBody body = new PduBody();
        body.addPart(part("application/smil", "smil.xml",
                "<smil><head><layout/></head><body><par><text src=\"text.txt\"/></par></body></smil>"));
        body.addPart(part("text/plain", "text.txt", text));
        pdu.setBody(body);
        return new PduComposer(RuntimeEnvironment.getApplication(), pdu).make();
    }

    private static PduPart part(String contentType, String location, String data) {
        PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        part.setContentLocation(location.getBytes());
        part.setContentId(("<" + location + ">").getBytes());
        part.setCharset(CharacterSets.UTF_8);
        part.setData(data.getBytes(StandardCharsets.UTF_8));
        return part;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
