/*
 * Stand-in for the Norvizo relay server, which can't be had here: a small HTTP server on
 * 127.0.0.1 (port chosen at start) that serves every endpoint ServerUtilities calls, with the
 * request and answer shapes that ServerUtilities writes and reads. It keeps devices by number and
 * the messages that wait for them. Having no carrier and no phone line, it prints each
 * verification code on its console ("SMS to <number>: <code>" or "Call to <number>: <code>"),
 * where a person reads it. There is no GCM here: it pushes nothing, and a run delivers GCM's
 * intents itself.
 */
package stubs.relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RelayServer {

    private static class Device {
        int appId;
        String appKey;
        String gcmId;
        boolean registered;
        boolean verified;
        String code;
        final List<JSONObject> waiting = new ArrayList<JSONObject>();
    }

    private static class Mms {
        final byte[] pdu;
        final Set<String> recipients;

        Mms(byte[] pdu, Set<String> recipients) {
            this.pdu = pdu;
            this.recipients = recipients;
        }
    }

    /** An answer other than 200, for a request the server turns down. */
    private static class Refused extends Exception {
        final int status;

        Refused(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final Set<String> invited;
    private final PrintStream console;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<Long, Mms> mmsById = new HashMap<Long, Mms>();
    private long nextMmsId = 1;
    private long clock;

    /**
     * @param invited the numbers that get 200 from register, reverify and requestCall (others get
     *        250); null invites every number.
     * @param console where verification codes are printed.
     * @param port the port to listen on, 0 for any free one.
     */
    public RelayServer(Collection<String> invited, PrintStream console, int port) throws IOException {
        this.invited = invited == null ? null : new HashSet<String>(invited);
        this.console = console;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/1/", this::handle);
    }

    public RelayServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String endpoint = exchange.getRequestURI().getPath().substring("/1/".length());
        int status = 200;
        String contentType = "application/json";
        byte[] answer = new byte[0];
        try {
            Object result;
            if ("sendMms".equals(endpoint)) {
                // The JSON, a newline, then the PDU.
                int newline = 0;
                while (body[newline] != '\n') {
                    newline++;
                }
                JSONObject request = new JSONObject(new String(body, 0, newline, StandardCharsets.UTF_8));
                result = sendMms(request, Arrays.copyOfRange(body, newline + 1, body.length));
            } else {
                result = answer(endpoint, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            }
            if (result instanceof Integer) {
                status = (Integer) result;
            } else if (result instanceof byte[]) {
                contentType = "application/octet-stream";
                answer = (byte[]) result;
            } else if (result != null) {
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused e) {
            status = e.status;
            answer = e.getMessage().getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    /** @return a status (Integer), a JSON answer, or PDU bytes. */
    private Object answer(String endpoint, JSONObject req) throws JSONException, Refused {
        switch (endpoint) {
            case "register": {
                String number = req.getString("phoneNumber");
                Device device = devices.get(number);
                if (device == null) {
                    device = new Device();
                    devices.put(number, device);
                }
                device.appId = req.getInt("appId");
                device.appKey = req.getString("appKey");
                device.gcmId = req.optString("gcmId");
                device.registered = true;
                device.verified = false;
                return sendCode("SMS", number, device);
            }
            case "reverify":
                return sendCode("SMS", req.getString("number"), known(req, "number"));
            case "requestCall":
                return sendCode("Call", req.getString("number"), known(req, "number"));
            case "verify": {
                Device device = known(req, "number");
                if (device.code == null || !device.code.equals(req.getString("verificationKey"))) {
                    throw new Refused(403, "wrong verification code");
                }
                device.verified = true;
                return 200;
            }
            case "ping": {
                Device device = known(req, "number");
                return new JSONObject().put("update", new JSONObject()
                        .put("registered", device.registered).put("verified", device.verified));
            }
            case "unregister":
                known(req, "number");
                devices.remove(req.getString("number"));
                return 200;
            case "send": {
                String from = req.getString("fromNumber");
                sender(req, "fromNumber");
                Device to = reachable(req.getString("toNumber"));
                if (to == null) {
                    throw new Refused(404, "recipient not reachable");
                }
                to.waiting.add(new JSONObject().put("messageId", UUID.randomUUID().toString())
                        .put("from", from).put("sentDate", tick()).put("text", req.getString("text")));
                return 200;
            }
            case "accept": {
                sender(req, "number");
                JSONArray recipients = req.getJSONArray("recipients");
                JSONArray acceptors = new JSONArray();
                for (int i = 0; i < recipients.length(); i++) {
                    if (reachable(recipients.getString(i)) != null) {
                        acceptors.put(recipients.getString(i));
                    }
                }
                return new JSONObject().put("acceptors", acceptors);
            }
            case "pull": {
                Device device = known(req, "number");
                long lastPull = req.getLong("lastPull");
                JSONArray messages = new JSONArray();
                JSONArray mmsMetas = new JSONArray();
                for (JSONObject message : device.waiting) {
                    if (message.getLong("sentDate") > lastPull) {
                        (message.has("mmsId") ? mmsMetas : messages).put(message);
                    }
                }
                return new JSONObject().put("messages", messages).put("mmsMetas", mmsMetas)
                        .put("pullDate", tick());
            }
            case "pullMms": {
                String number = req.getString("deviceNumber");
                known(req, "deviceNumber");
                Mms mms = mmsById.get(req.getLong("mmsId"));
                if (mms == null || !mms.recipients.contains(number)) {
                    throw new Refused(404, "no such MMS for " + number);
                }
                return mms.pdu;
            }
            default:
                throw new Refused(404, "unknown endpoint " + endpoint);
        }
    }

    private Object sendMms(JSONObject req, byte[] pdu) throws JSONException, Refused {
        String from = req.getString("fromAddress");
        sender(req, "fromAddress");
        JSONArray recipients = req.getJSONArray("recipients");
        Set<String> to = new HashSet<String>();
        for (int i = 0; i < recipients.length(); i++) {
            if (reachable(recipients.getString(i)) == null) {
                throw new Refused(404, "recipient not reachable: " + recipients.getString(i));
            }
            to.add(recipients.getString(i));
        }
        long mmsId = nextMmsId++;
        mmsById.put(mmsId, new Mms(pdu, to));
        long sentDate = tick();
        for (String number : to) {
            devices.get(number).waiting.add(new JSONObject().put("messageId", UUID.randomUUID().toString())
                    .put("from", from).put("sentDate", sentDate).put("mmsId", mmsId));
        }
        return 200;
    }

    // A new six-digit code for this number, sent the only way this server can: to its console.
    private int sendCode(String how, String number, Device device) {
        device.code = String.format("%06d", random.nextInt(1000000));
        console.println(how + " to " + number + ": " + device.code);
        return invited == null || invited.contains(number) ? 200 : 250;
    }

    // The device the request names, when its appId and appKey are right.
    private Device known(JSONObject req, String numberKey) throws JSONException, Refused {
        Device device = devices.get(req.getString(numberKey));
        if (device == null) {
            throw new Refused(404, "unknown device " + req.getString(numberKey));
        }
        if (device.appId != req.getInt("appId") || !device.appKey.equals(req.getString("appKey"))) {
            throw new Refused(403, "wrong appId or appKey");
        }
        return device;
    }

    // A sender must be registered and verified.
    private Device sender(JSONObject req, String numberKey) throws JSONException, Refused {
        Device device = known(req, numberKey);
        if (!device.registered || !device.verified) {
            throw new Refused(403, "sender not verified");
        }
        return device;
    }

    private Device reachable(String number) {
        Device device = devices.get(number);
        return device != null && device.registered && device.verified ? device : null;
    }

    // Strictly increasing times, so a pull's date never equals a later message's.
    private long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
