/*
 * Sends this device's account requests to the server as HTTP POSTs and turns the replies into
 * booleans, results or state changes on a Norvizo object. Each public call builds a JSONObject,
 * usually with number, appId and appKey, and most add device details through addDebugParams. It
 * hands the object to post, which writes the body, retries once on a SocketException, and returns
 * a PostResult holding the status, content type and fully read body, so the connection can be
 * closed at once. requestVerify, requestVerificationCall and verify return false unless
 * norvizo.isRegistered() is true, so register must succeed first. Status 250 counts as success
 * only in register, requestVerify and requestVerificationCall, which also write the shared static
 * Norvizo.needsInviteFlag.
 */
package com.norvizo.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class providing methods and constants common to app's GCM
 * implementation.
 */
public final class ServerUtilities {

	private static final String PLATFORM_NAME = "platform";
	private static final String PLATFORM_VALUE = "GCM";
	
	/**
	 * Retry schedule for register: backoff starts at 2000 plus 0 to 999 ms of jitter and doubles
	 * after each failure, with no sleep after the last attempt. Starting at 2500 gives sleeps of
	 * 2500, 5000, 10000 and 20000 ms, so 37.5 s pass before register gives up.
	 */
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	/**
	 * Shared source of the register backoff jitter, so that many devices do not retry in step.
	 */
	private static final Random random = new Random();
	
	/**
	 * Version segment put in every endpoint path, so register posts to SERVER_URL + "/1/register".
	 */
	private static final String HTTP_API_LEVEL = "1";
	
	/**
	 * Register this account/device pair within the server.
	 *
	 * @return whether the registration succeeded or not.
	 */
	public static boolean register(final Context context, String gcmId, boolean userInitiated) {
		Log.i("Norvizo", String.format("Registering device on server (gcmId = %s)", gcmId));
		Norvizo norvizo = new Norvizo(context);
		
		// Without a device number no request is built and register returns false at once.
		String deviceNumber = norvizo.getDeviceNumber();
		if (deviceNumber != null) {
			String appKey = norvizo.getAppKey();
			int appId = norvizo.getAppId();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String simOperator = tm.getSimOperator();
			String simOperatorName = tm.getSimOperatorName();
			String simCountryIso = tm.getSimCountryIso();
			String networkOperator = tm.getNetworkOperator();
			String networkOperatorName = tm.getNetworkOperatorName();
			String deviceCountry = Locale.getDefault().getCountry();
			String deviceLanguage = Locale.getDefault().getLanguage();
			String rawNumber = tm.getLine1Number();
			
			String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/register";
			JSONObject jsonReq = new JSONObject();
			
			try {
				jsonReq
					.put("phoneNumber", deviceNumber)
					.put("appId", appId)
					.put("appKey", appKey)
					.put("pushApiVersion", Norvizo.PUSH_API_VERSION)
					.put("simOperator", simOperator)
					.put("simOperatorName", simOperatorName)
					.put("networkOperator", networkOperator)
					.put("networkOperatorName", networkOperatorName)
					.put("deviceCountry", deviceCountry)
					.put("deviceLanguage", deviceLanguage)
					.put("gcmId", gcmId)
					.put("userInitiated", userInitiated)
					.put("simCountryIso", simCountryIso)
					.put("rawNumber", rawNumber)
					;
				// addDebugParams catches its own exceptions, so only a failing put in the chain
				// above can reach the catch below.
				addDebugParams(context, jsonReq);
			} catch (JSONException e) {
				Log.w("Norvizo", "Failed to create Json request object!", e);
				return false;
			}
			
			long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
			for (int i = 1; i <= MAX_ATTEMPTS; i++) {
				Log.d("Norvizo", "Attempt #" + i + " to register");
				// Stays -1 when post throws, which sends the attempt down the same retry path as a
				// bad status.
				int status = -1;
				try {
					PostResult result = post(serverUrl, jsonReq);
					status = result.getStatus();
				} catch (IOException e) {
					// Retried below like any other failure
					Log.w("Norvizo", "Exception attempting to register on server.", e);
				}
				// 250 is also a success; the registered flag is stored before returning, and
				// needsInviteFlag is true only for 250.
				if (status == 200 || status == 250) {
					norvizo.setRegistered(true);
					Log.i("Norvizo", "Registered on server.");
					Norvizo.needsInviteFlag = status == 250;
					return true;
				}
				// Any other status is retried until the attempts run out.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					// Blocks the calling thread for the whole backoff, since the retries run in
					// this loop.
					Thread.sleep(backoff);
				} catch (InterruptedException e) {
					// Activity finished before we complete - exit.
					Log.w("Norvizo", "Activity quit while waiting to register!", e);
					// Restore interrupted state...
					Thread.currentThread().interrupt();
					// Stops retrying at once and returns false; the interrupt flag was set again
					// so the caller can still see it.
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
			Log.i("Norvizo",
					"Unable to register on server after max attempts.");
			return false;
		}
		else {
			Log.w("Norvizo", "Device number is null. Cannot register.");
			return false;
		}
	}
	
	/**
	 * 
	 * Request verfication for this account/device pair within the server.
	 * 
	 * @param norvizo
	 * @return	whether the verification request succeeded or not
	 */
	public static boolean requestVerify(final Norvizo norvizo) {
		// Stays false when the request throws, because result is then null and the status check
		// below is skipped.
		boolean success = false;
		
		boolean isRegistered = norvizo.isRegistered();
		Log.i("Norvizo", "Requesting verify registered = " + isRegistered);
		if (!isRegistered) {
			Log.i("Norvizo", "Not registerd. Returning false");
			success = false;
		}
		else {
			String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/reverify";
			JSONObject jsonReq = new JSONObject();
			PostResult result = null;
			try {
				jsonReq.put("number", norvizo.getDeviceNumber())
					.put("appId", norvizo.getAppId())
					.put("appKey", norvizo.getAppKey());
				addDebugParams(norvizo.getContext(), jsonReq);
				result = post(serverUrl, jsonReq);
			}
			catch (JSONException e) {
				Log.e("Norvizo", "Exception caught:", e);
			}
			catch (IOException e) {
				Log.e("Norvizo", "Exception caught:", e);
			}
			if (result != null) {
				int status = result.getStatus();
				// Set from any status that comes back, so a 200 clears a flag left by an earlier
				// 250; when post threw, the flag is left as it was.
				Norvizo.needsInviteFlag = status == 250;
				if (status == 200 || status == 250) {
					success = true;
				}
				else {
					success = false;
				}
			}
		}
		
		return success;
	}
	
	
	/**
	 * 
	 * Request verfication call for this account/device pair within the server.
	 * 
	 * @param norvizo
	 * @return	whether the call request succeeded or not
	 */
	public static boolean requestVerificationCall(final Norvizo norvizo) {
		// Same flow as requestVerify against the requestCall endpoint: false unless registered,
		// true only for 200 or 250.
		boolean success = false;
		
		boolean isRegistered = norvizo.isRegistered();
		Log.i("Norvizo", "Requesting verification call");
		if (!isRegistered) {
			Log.i("Norvizo", "Not registerd. Returning false");
			success = false;
		}
		else {
			String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/requestCall";
			JSONObject jsonReq = new JSONObject();
			PostResult result = null;
			try {
				jsonReq.put("number", norvizo.getDeviceNumber())
					.put("appId", norvizo.getAppId())
					.put("appKey", norvizo.getAppKey());
				addDebugParams(norvizo.getContext(), jsonReq);
				result = post(serverUrl, jsonReq);
			}
			catch (JSONException e) {
				Log.e("Norvizo", "Exception caught:", e);
			}
			catch (IOException e) {
				Log.e("Norvizo", "Exception caught:", e);
			}
			if (result != null) {
				int status = result.getStatus();
				// A 200 reply clears needsInviteFlag and a 250 sets it; no reply leaves it
				// unchanged.
				Norvizo.needsInviteFlag = status == 250;
				if (status == 200 || status == 250) {
					success = true;
				}
				else {
					success = false;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Verifiy this account/device pair within the server.
	 *
	 * @return whether the verification succeeded or not.
	 */
	public static boolean verify(final Norvizo norvizo, String verificationKey) {
		boolean success = false;
		
		Log.i("Norvizo", "Requesting verification");
		if (!norvizo.isRegistered()) {
			Log.i("Norvizo", "Not registerd. Returning false");
			success = false;
		}
		else {
			String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/verify";
			JSONObject jsonReq = new JSONObject();
			PostResult result = null;
			try {
				jsonReq.put("number", norvizo.getDeviceNumber())
					.put("appId", norvizo.getAppId())
					.put("appKey", norvizo.getAppKey())
					.put("verificationKey", verificationKey);
				addDebugParams(norvizo.getContext(), jsonReq);
				result = post(serverUrl, jsonReq);
			}
			catch (JSONException e) {
				Log.e("Norvizo", "Exception caught:", e);
			}
			catch (IOException e) {
				Log.e("Norvizo", "Exception caught:", e);
			}
			if (result != null) {
				int status = result.getStatus();
				// Only 200 counts here: a 250 gives false, and needsInviteFlag is not touched by
				// verify.
				if (status == 200) {
					norvizo.setVerified(true);
				}
				if (status == 200) {
					success = true;
				}
				else {
					success = false;
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Reports whether the device is in service and is the default SMS app, applies any "update"
	 * node in the reply to norvizo's registered and verified flags, and returns true only for
	 * status 200. It does not check isRegistered first.
	 */
	public static boolean ping(final Norvizo norvizo) {
		boolean success = true;
		
		Log.i("Norvizo", "Pinging Server");
		String packageName = norvizo.getContext().getPackageName();
		boolean isInService = CarrierServiceListener.isInService();
		boolean isDefaultSmsApp = true;
		// Before KitKat there is no default SMS app to check, so the flag stays true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//We are running on KitKat or higher. Check and see if we are the default SMS app.
			if (!packageName.equals(Telephony.Sms.getDefaultSmsPackage(norvizo.getContext()))) {
				isDefaultSmsApp = false;
			}
		}
		
		String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/ping";
		JSONObject jsonReq = new JSONObject();
		PostResult result = null;
		try {
			String deviceNumber = norvizo.getDeviceNumber();
			// No request is sent without a device number; ping returns false.
			if (deviceNumber == null) {
				return false;
			}
			jsonReq
				.put("number", deviceNumber)
				.put("appId", norvizo.getAppId())
				.put("appKey", norvizo.getAppKey())
				.put("isInService", isInService)
				.put("isDefaultSmsApp", isDefaultSmsApp)
				;
			addDebugParams(norvizo.getContext(), jsonReq);
			result = post(serverUrl, jsonReq);
			// The update is applied whatever the status, because updateStatusViaPostResult looks
			// only at the content type; it catches its own exceptions, so a bad reply body does
			// not change what ping returns.
			updateStatusViaPostResult(norvizo, result);
		}
		catch (JSONException e) {
			Log.e("Norvizo", "Exception caught:", e);
		}
		catch (IOException e) {
			Log.e("Norvizo", "Exception caught:", e);
		}
		if (result != null) {
			int status = result.getStatus();
			if (status == 200) {
				success = true;
			}
			else {
				success = false;
			}
		}
		else {
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Unregister this account/device pair within the server.
	 */
	public static void unregister(final Norvizo norvizo, String number, int appId, String appKey) {
		String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/unregister";
		JSONObject jsonReq = new JSONObject();
		try {
			jsonReq.put("number", number)
				.put("appId", appId)
				.put("appKey", appKey);
			addDebugParams(norvizo.getContext(), jsonReq);
			PostResult result = post(serverUrl, jsonReq);
			if (result.getStatus() == 200) {
				norvizo.setRegistered(false);
				Log.i("Norvizo", "Unregistered on server.");
			}
			else {
				Log.w("Norvizo", "An error occurred unregistering from the server.");
			}
		} catch (Exception e) {
			Log.w("Norvizo", "An error occurred unregistering from the server.", e);
		}
	}
	
	/**
	 * @param fromNumber
	 * @param appId
	 * @param appKey
	 * @param toNumber
	 * @param text
	 */
	public static boolean sendMessage(String fromNumber, long appId, String appKey, String toNumber, String text) {
		boolean success = false;
		Log.i("Norvizo", "Sending Message");
		String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/send";
		JSONObject jsonReq = new JSONObject();

		try {
			jsonReq
				.put("fromNumber", fromNumber)
				.put("appId", appId)
				.put("appKey", appKey)
				.put("toNumber", toNumber)
				.put("text", text);
			
			PostResult result = post(serverUrl, jsonReq);
			if (result.getStatus() == 200) {
				success = true;
			}
			
		} catch (Exception e) {
			Log.w("Norvizo", "Failed to send message!", e);
		}
		
		return success;
	}
	
	/**
	 * Send an MMS message to the server.
	 * 
	 * @return true if we got a HTTP 200 response code
	 */
	public static boolean sendMmsMessage(
			String fromNumber,
			long appId,
			String appKey,
			Set<String> recipients,
			byte[] pduData
			)
	{
		Log.i("Norvizo", "Sending MMS Message");
		String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/sendMms";
		JSONObject jsonReq = new JSONObject();
		
		// Stays 0 when an exception stops the request, which takes the failure branch and logs
		// "Status = 0".
		int status = 0;
		
		try {
			jsonReq.put("appId", appId);
			jsonReq.put("appKey", appKey);
			jsonReq.put("fromAddress", fromNumber);
			// The JSON array follows the Set's iteration order, so recipient order is not fixed.
			jsonReq.put("recipients", new JSONArray(recipients));
			PostResult result = postMmsRaw(serverUrl, jsonReq, pduData);
			status = result.getStatus();
		} catch (Exception e) {
			Log.w("Norvizo", "Exception during checkRecipients.", e);
		}
		
		boolean success;
		if (status == 200) {
			Log.i("Norvizo", "Sent MMS Message from " + fromNumber + " to " + recipients);
			success = true;
		}
		else {
			Log.w("Norvizo", "Failed to send message! Status = " + status);
			success = false;
		}
		
		return success;
	}
	
	
	/**
	 * Holds what pullMessages parsed: the server's pullDate and one list of text and MMS messages.
	 * A no-argument instance has pullDate 0 and messages null until the setters run.
	 */
	public static class PullResult {
		long pullDate;
		List<Message> messages;
		
		public PullResult() {
			super();
		}
		
		public PullResult(long pullDate, List<Message> messages) {
			this();
			this.pullDate = pullDate;
			this.messages = messages;
		}
		
		/**
		 * @return the pullDate
		 */
		public long getPullDate() {
			return pullDate;
		}
		/**
		 * @param pullDate the pullDate to set
		 */
		public void setPullDate(long pullDate) {
			this.pullDate = pullDate;
		}
		/**
		 * @return the messages
		 */
		public List<Message> getMessages() {
			return messages;
		}
		/**
		 * @param messages the messages to set
		 */
		public void setMessages(List<Message> messages) {
			this.messages = messages;
		}
	}
	
	/**
	 * 
	 * @param number
	 * @param appId
	 * @param appKey
	 * @param lastPull
	 * @return
	 */
	public static PullResult pullMessages(String number, long appId, String appKey, long lastPull) {
		Log.i("Norvizo", "Pulling Messages");
		String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/pull";
		JSONObject jsonReq = new JSONObject();
		JSONObject jsonResponse = null;
		PullResult pullResult = new PullResult();

		try {
			
			jsonReq.put("number", number)
				.put("appId", appId)
				.put("appKey", appKey)
				.put("lastPull", lastPull);
			PostResult result = post(serverUrl, jsonReq);
			if (result.getStatus() == 200) {
				try {
					jsonResponse = new JSONObject(result.getContentAsString());
					
					// Deal with textMessages
					JSONArray jsonMessages = jsonResponse.getJSONArray("messages");
					// Text messages are added first, then MMS metadata entries, in the order the
					// server listed them.
					List<Message> msgs = new LinkedList<Message>();
					
					for (int i = 0; i < jsonMessages.length(); i++) {
						JSONObject message = jsonMessages.getJSONObject(i);
						Message m = new Message(
								message.getString("messageId"),
								message.getString("from"),
								message.getLong("sentDate"),
								message.getString("text"));
						msgs.add(m);
					}
					
					// Deal with mms metas
					jsonMessages = jsonResponse.getJSONArray("mmsMetas");
					for (int i = 0; i < jsonMessages.length(); i++) {
						JSONObject mms = jsonMessages.getJSONObject(i);
						MmsMessage m = new MmsMessage(
								mms.getString("messageId"),
								mms.getString("from"),
								mms.getLong("sentDate"),
								mms.getString("mmsId"));
						msgs.add(m);
					}
					
					pullResult.setMessages(msgs);
					
					// Read after the messages, so a missing pullDate leaves the messages set but
					// the date at 0.
					long pullDate = jsonResponse.getLong("pullDate");
					pullResult.setPullDate(pullDate);
				} catch (JSONException e) {
					Log.w("Norvizo", "An error occurred parsing a Json response.", e);
				}
			}
			else {
				Log.w("Norvizo", "Failed to pull messages! Status = " + result.getStatus());
				pullResult = null;
			}
		} catch (Exception e) {
			Log.w("Norvizo", "Exception occurred pulling messages from server.", e);
			pullResult = null;
		}
		
		return pullResult;
	}
	
	
	
	/**
	 * Returns the raw reply body as the PDU when the status is 200; on any other status or an
	 * exception it returns null. The device number and keys come from a fresh Norvizo built on the
	 * given context.
	 */
	public static byte[] pullPdu(Context context, Long mmsId) {
		byte[] pdu = null;
		String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/pullMms";
		JSONObject jsonReq = new JSONObject();
		
		try {
			
			Norvizo norvizo = new Norvizo(context);
			
			jsonReq
				.put("deviceNumber", norvizo.getDeviceNumber())
				.put("appId", norvizo.getAppId())
				.put("appKey", norvizo.getAppKey())
				.put("mmsId", mmsId);
			addDebugParams(context, jsonReq);
			PostResult result = post(serverUrl, jsonReq);
			if (result.getStatus() == 200) {
				pdu = result.getContent();
			}
			else {
				Log.w("Norvizo", "An error occurred while pulling pdu. Server response = " + result.getStatus());
			}
			
		} catch (Exception e) {
			Log.w("Norvizo", "An error occurred while pulling pdu.", e);
		}
		
		return pdu;
	}
	
	/**
	 * Returns the recipients the server lists under "acceptors". Any failure or non-200 status
	 * gives an empty set, the same answer as nobody accepting, and duplicate entries collapse in
	 * the HashSet.
	 */
	public static Set<String> checkRecipients(String number, long appId, String appKey, Set<String> recipients) {
		Set<String> acceptors = new HashSet<String>();
		String serverUrl = Norvizo.SERVER_URL + "/" + HTTP_API_LEVEL + "/accept";
		JSONObject jsonReq = new JSONObject();
		JSONObject jsonResponse = null;

		try {
			jsonReq.put("number", number)
				.put("appId", appId)
				.put("appKey", appKey)
				.put("recipients", new JSONArray(recipients));
			PostResult result = post(serverUrl, jsonReq);
			if (result.getStatus() == 200) {
				jsonResponse = new JSONObject(result.getContentAsString());
				JSONArray jsonAcceptors = jsonResponse.getJSONArray("acceptors");
				for (int i = 0; i < jsonAcceptors.length(); i++) {
					acceptors.add(jsonAcceptors.getString(i));
				}
			}
		} catch (Exception e) {
			Log.w("Norvizo", "Exception during checkRecipients.", e);
		}
		
		return acceptors;
	}
	
	/**
	 * Issue a POST request to the server.
	 *
	 * @param endpoint POST address.
	 * @param params request parameters.
	 * @return the status, content type and content of the response.
	 *
	 * @throws IOException propagated from POST.
	 */
	private static PostResult post(String endpoint, Map<String, String> params) throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// A bad endpoint surfaces as an unchecked IllegalArgumentException rather than the
			// declared IOException.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(urlEncode(param.getKey())).append('=').append(urlEncode(param.getValue()));

			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v("Norvizo", "Posting '" + body + "' to " + url);
		byte[] bytes = body.getBytes();
		
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming needs the exact byte count of the body, which is why the
			// bytes are built before the connection opens.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// The reply is read in full here, before the finally block disconnects.
			return PostResult.buildFromConnection(conn);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Encode a URL.
	 * @param value
	 * @return
	 */
	private static String urlEncode(String value) {
		String encoded = value;
		
		try {
			encoded = URLEncoder.encode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("Norvizo", "UTF-8 threw unsupported encoding error!!", e);
		}
		
		return encoded;
	}
	/**
	 * Entry point for MMS posts, allowing one retry.
	 */
	private static PostResult postMmsRaw(String endPoint, JSONObject jsonReq, byte[] pduData) throws IOException {
		return postMmsRaw(endPoint, jsonReq, pduData, true);
	}
	
	/**
	 * POST a PDU as an MMS message.
	 * 
	 * @param endPoint
	 * @param jsonReq
	 * @param pduData
	 * @return
	 * @throws IOException
	 */
	private static PostResult postMmsRaw(String endPoint, JSONObject jsonReq, byte[] pduData, boolean attemptRetry) throws IOException {
		URL url;
		try {
			url = new URL(endPoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid url: " + endPoint);
		}

		// The request body is the JSON, a '\n' delimiter, then the raw PDU bytes.
		Log.v("Norvizo", "Posting JSON + pdu byte[] to " + url);
		byte[] jsonBytes = jsonReq.toString().getBytes("UTF-8");

		
		HttpURLConnection conn = null;
		PostResult result = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The length must match the bytes written exactly: JSON, one newline byte, then the
			// PDU, so 40 bytes of JSON and a 1000-byte PDU give 1041.
			conn.setFixedLengthStreamingMode(jsonBytes.length + 1 + pduData.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			Log.i("Norvizo", "conn.getConnectTimeout()=" + conn.getConnectTimeout());
			Log.i("Norvizo", "conn.getReadTimeout()=" + conn.getReadTimeout());
			
			// post the request
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			out.write(jsonBytes);
			out.write('\n');
			out.write(pduData);
			out.flush();
			out.close();
			result = PostResult.buildFromConnection(conn);
		}
		catch (SocketException se) {
			// Only SocketException and its subclasses get the single retry; other IOExceptions,
			// including SocketTimeoutException, which is not one of them, propagate at once.
			if (attemptRetry) {
				Log.w("Norvizo", "ETIMEDOUT error caught. Retrying.", se);
				try {
				    Thread.sleep(500);
				}
				catch (InterruptedException e) {
				    // An interrupt during the pause is only logged, and the retry still runs.
				    Log.e("Norvizo", "Thread.sleep() threw exception.", e);
				}
				// Passing false makes a second SocketException propagate instead of recursing
				// again; the nested call opens its own connection, and this one is disconnected
				// only after it returns.
				result = postMmsRaw(endPoint, jsonReq, pduData, false);
			}
			else {
				throw se;
			}
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
	}
	
	
	/**
	 * Entry point for JSON posts, allowing one retry.
	 */
	private static PostResult post(String endPoint, JSONObject jsonReq) throws IOException {
		return post(endPoint, jsonReq, true);
	}
	
	/**
	 * Post a JSONObject to the server.
	 * 
	 * @param endPoint
	 * @param jsonReq
	 * @return
	 * @throws IOException
	 */
	private static PostResult post(String endPoint, JSONObject jsonReq, boolean attemptRetry) throws IOException {
		URL url;
		try {
			url = new URL(endPoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid url: " + endPoint);
		}

		Log.v("Norvizo", "Posting JSON to " + url);
		HttpURLConnection conn = null;
		PostResult result = null;
		
		try {
			
			String jsonData = jsonReq.toString();
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Counts UTF-8 bytes, not characters: "é" is one char but two bytes, and a char count
			// would break fixed-length streaming.
			conn.setFixedLengthStreamingMode(jsonData.getBytes("UTF-8").length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			
			Log.i("Norvizo", "conn.getConnectTimeout()=" + conn.getConnectTimeout());
			Log.i("Norvizo", "conn.getReadTimeout()=" + conn.getReadTimeout());
			
			// post the request
			OutputStream out = new BufferedOutputStream(conn.getOutputStream());
			Writer writer = new OutputStreamWriter(out, "UTF-8");
			writer.write(jsonData);
			// The writer buffers characters, so it must be flushed before the stream is closed, or
			// part of the JSON would not reach the connection.
			writer.flush();
			out.close();
			result = PostResult.buildFromConnection(conn);
		}
		catch (SocketException se) {
			if (attemptRetry) {
				Log.w("Norvizo", "ETIMEDOUT error caught. Retrying.", se);
				try {
				    Thread.sleep(500);
				}
				catch (InterruptedException e) {
				    Log.e("Norvizo", "Thread.sleep() threw exception.", e);
				}
				result = post(endPoint, jsonReq, false);
			}
			else {
				throw se;
			}
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * I use this class so that I can pass out both the conn.getResponseCode() and the conn.getContent() from within the post(). Then I can extract them outside of the post() without holding the connection open forever.
	 */
	private static class PostResult {
		private int status;
		private String contentType;
		private byte[] content;
		
		private PostResult(int status, String contentType, byte[] content) {
			this.status = status;
			this.contentType = contentType;
			this.content = content;
		}
		
		private static PostResult buildFromConnection(HttpURLConnection conn) throws IOException {
			int status = conn.getResponseCode();
			String contentType = conn.getContentType();
			
			BufferedInputStream in;
			// HttpURLConnection throws from getInputStream on error statuses, so non-2xx bodies
			// are read from the error stream.
			if (status >= 200 && status < 300) {
				in = new BufferedInputStream(conn.getInputStream());
			}
			else {
				// An error answer without a body has no error stream: its content is empty.
				InputStream errorStream = conn.getErrorStream();
				in = new BufferedInputStream(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]));
			}
			
			ByteArrayOutputStream contentStream = new ByteArrayOutputStream();

			int read;
			int buffersize = 1024;
			byte[] buffer = new byte[buffersize];
			// Copies the stream in 1 KB chunks until read returns -1, so the whole body is in
			// memory once the connection is dropped.
			while ((read = in.read(buffer)) > -1) {
				contentStream.write(buffer, 0, read);
			}
			byte[] content = contentStream.toByteArray();

			return new PostResult(status, contentType, content);
		}
		
		/**
		 * @return
		 */
		public int getStatus() {
			return status;
		}
		/**
		 * @param status
		 */
		public void setStatus(int status) {
			this.status = status;
		}
		/**
		 * @return
		 */
		public String getContentType() {
			return contentType;
		}
		/**
		 * @param contentType
		 */
		public void setContentType(String contentType) {
			this.contentType = contentType;
		}
		/**
		 * @return
		 */
		public String getContentAsString() {
			// Decodes with the platform default charset; callers parse the result as JSON.
			return new String(content);
		}
		
		public byte[] getContent() {
			return content;
		}
		
		public void setContent(String content) {
			this.content = content.getBytes();
		}
	}
	
	
	/**
	 * Update the norvizo instance based on the PostResult content
	 * 
	 * <p/>For any server call that can contain status updates, the server should add an "update" key to the Json object, and include any updates to the server. So here we look for the key, and if it exists, we load the JSON object, look for the field, and update the Norvizo object accordingly.
	 * 
	 * @param norvizo
	 * @param result
	 */
	private static void updateStatusViaPostResult(Norvizo norvizo, PostResult result) {
		
		try {
			/*
			 * Update the Norvizo object based on the PostResult content. We check if the contentType is JSON, and if it is, we parse the JSON object and look for an 'update' node.
			 */
			if (result.getContentType() != null) {
				
				// We only parse the response if the content type is JSON
				if (result.getContentType().startsWith("application/json")) {
					JSONObject jsonResponse = new JSONObject(result.getContentAsString());
					Log.d("Norvizo", "PostResult Content = " + result.getContentAsString());
					
					// Initialize this to null, because if it is still null when we check it below, we don't need to update anything.
					JSONObject update = null;
					
					if (jsonResponse.has("update")) {
						update = jsonResponse.getJSONObject("update");
					}
					
					if (update != null) {
						// Load the status from the update hash
						boolean registered = update.getBoolean("registered");
						boolean verified = update.getBoolean("verified");
						Log.d("Norvizo", String.format("PostResult JSON registered = %s, verified = %s", registered, verified));
						
						// Update our app's state
						norvizo.setRegistered(registered);
						norvizo.setVerified(verified);
					}
				}
			}
		} catch (Exception e) {
			Log.e("Norvizo", "Exception caught:", e);
		}
	}
	
	/**
	 * Adds the OS version, manufacturer, model and app versionName. The version lookup runs before
	 * any put, so if it throws, for example because the package is not found, none of the four
	 * keys are added and the request goes without them.
	 */
	private static void addDebugParams(Context context, JSONObject jsonReq) {
		try {
			String osVersion = Build.VERSION.RELEASE;
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			
			jsonReq.put("debug_osVersion", osVersion);
			jsonReq.put("debug_manufacturer", manufacturer);
			jsonReq.put("debug_model", model);
			jsonReq.put("debug_appVersion", appVersion);
		}
		catch (Exception e) {
			Log.e("Norvizo", "Exception caught:", e);
		}
	}
	
	
	
	/**
	 * Only logs the active network and whether a route to targetHost can be requested; it changes
	 * nothing and returns nothing.
	 */
	public static void logNetworkInfo(Context context, String targetHost) {
		ConnectivityManager connMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			Log.v("Norvizo", "networkInfo is null");
		}
		else {
			Log.v("Norvizo", "NetworkInfo.getTypeName()=" + networkInfo.getTypeName());
			Log.v("Norvizo", "NetworkInfo.getExtraInfo()=" + networkInfo.getExtraInfo());
			Log.v("Norvizo", "NetworkInfo.isConnected()=" + networkInfo.isConnected());
			Log.v("Norvizo", "NetworkInfo.isConnectedOrConnecting()=" + networkInfo.isConnectedOrConnecting());
			try {
				InetAddress inet = InetAddress.getByName(targetHost);
				byte[] byteAddress = inet.getAddress();
				int address = 	  byteAddress[0] << 24
								| (byteAddress[1] & 0xFF) << 16
								| (byteAddress[2] & 0xFF) << 8
								|  byteAddress[3] & 0xFF;
				Log.v("Norvizo", "address=" + address);
				Log.v("Norvizo", "ConnectivityManager.requestRouteToHost()=" + connMgr.requestRouteToHost(networkInfo.getType(), address));
			} catch (UnknownHostException e) {
				Log.e("Norvizo", "Exception caught looking up host ip.", e);
			}
		}
	}
}
