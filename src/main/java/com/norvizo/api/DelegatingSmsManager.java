package com.norvizo.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * The DelegatingSmsManager is used to route SMS messages to the Chattr servers, rather than
 * relying on the carrier. 
 * 
 * This class should be used in place of SmsManager when sending messages. 
 */
public class DelegatingSmsManager { 

    /**
     * The context is read from the background send threads as well as from the caller.
     */
    private Context context;    
    private SmsManager smsManager;
    
    /**
     * The DelegatingSmsManager is used to route SMS messages to the Chattr servers, rather than
     * relying on the carrier. 
     * 
     * This class should be used in place of SmsManager when sending messages. 
     * 
     * @param context Current context.
     */
    public DelegatingSmsManager(Context context) {
        this.context = context;
        // Used only by sendDataMessage and divideMessage. The carrier send paths fetch
        // SmsManager.getDefault() again each time.
        smsManager = SmsManager.getDefault();
    }
    
    /**
     * Send an SMS text message through Chattr, falling back to the carrier.
     * 
     * @param destinationAddress Destination phone number.
     * @param scAddress Service center address or null to use the current default service center.
     * @param text The body of the message to send.
     * @param sentIntent If not NULL this PendingIntent is broadcast when the message is 
     *                        successfully sent, or failed.
     *                        The result code will be Activity.RESULT_OK for success,
     *                        or one of these errors:
     *                        RESULT_ERROR_GENERIC_FAILURE, RESULT_ERROR_RADIO_OFF,
     *                        RESULT_ERROR_NULL_PDU, RESULT_ERROR_NO_SERVICE.
     *                        For success,  an additional extra field is used to indicate whether
     *                        the message was successfully sent via Chattr.
     *                        The per-application based SMS control checks sentIntent. If sentIntent 
     *                        is NULL the caller will be checked against all unknown applications,
     *                        which cause smaller number of SMS to be sent in checking period.
     * @param deliveryIntent If not NULL this PendingIntent is broadcast when the message is delivered
     *                       to the recipient. The raw pdu of the status report is in the
     *                       extended data ("pdu").
     */
    public void sendTextMessage(final String destinationAddress, final String scAddress,
            final String text, final PendingIntent sentIntent, 
            final PendingIntent deliveryIntent) {
        
        // A fresh Norvizo is built for every send, so each send uses the registration and settings
        // current at that moment.
        final Norvizo norvizo = new Norvizo(context);
        // When the device is not registered, the carrier path runs synchronously on the caller's
        // thread and makes no server attempt or cache lookup.
        if (!norvizo.isRegistered()) {
            handleCarrierSendTextMessage(norvizo, destinationAddress, scAddress, text, sentIntent,
                    deliveryIntent);
            return;
        }
        
        // Registered sends run the server send and the cache access on a new thread. The method
        // returns at once, and the result arrives later through sentIntent.
        new Thread(new Runnable() {

            @Override
            public void run() {
            
                boolean sentInternal = false;
                String deviceNumber = norvizo.getDeviceNumber();
                // The normalized form is used for the server and the number cache. The carrier
                // path still receives the original destinationAddress.
                final String normalizedDestinationAddress = norvizo.normalizeNumber(destinationAddress, deviceNumber);
                boolean attemptInternal = shouldAttemptInternal(norvizo, normalizedDestinationAddress);
                
                if (attemptInternal) {
                    ServerUtilities.logNetworkInfo(context, Uri.parse(Norvizo.SERVER_URL).getHost());
                    sentInternal = ServerUtilities.sendMessage(deviceNumber,
                            norvizo.getAppId(), norvizo.getAppKey(), normalizedDestinationAddress, text);
                }
                
                // On the server path only sentIntent fires. deliveryIntent is never broadcast for
                // messages sent this way.
                if (sentInternal) {
                    // Message sent with Chattr API (record success).
                    if (sentIntent != null) {
                        try {
                            // The extra EXTRA_MESSAGE_SENT_NORVIZO = true lets receivers tell a
                            // server send apart from a carrier send, which also reports RESULT_OK.
                            Intent sentIntentExtra = new Intent().putExtra(Norvizo.EXTRA_MESSAGE_SENT_NORVIZO, true);
                            sentIntent.send(context, Activity.RESULT_OK, sentIntentExtra);
                        } catch (CanceledException e) {
                            Log.w("Norvizo", "Sent Intent canceled.", e);
                        }
                    }
                    
                } else {
                    // Message was not sent with Chattr API, send with carrier.
                    if (attemptInternal && norvizo.getCacheNumbers()) {
                        DBUtils.addOrUpdateNumberInCache(context, normalizedDestinationAddress);
                    }
                    
                    handleCarrierSendTextMessage(norvizo, destinationAddress, scAddress, text,
                            sentIntent, deliveryIntent);
                }
            }
        }).start();
    }
    
    /**
     * A wrapper around the handling of the carrier send text message.  This will check to 
     * see if autoSend has been set, and if not, show a toast to the user with the option
     * of enabling auto-send. 
     * 
     * Should be used in place of SmsManager.sendTextMessage().
     * 
     * @param norvizo The Norvizo configuration wrapper.
     * @param destinationAddress the address to send the message to
     * @param scAddress is the service center address or null to use
     *  the current default SMSC
     * @param text the body of the message to send
     * @param sentIntent if not NULL this <code>PendingIntent</code> is
     *  broadcast when the message is successfully sent, or failed
     * @param deliveryIntent if not NULL this <code>PendingIntent</code> is
     *  broadcast when the message is delivered to the recipient
     */
    private void handleCarrierSendTextMessage(Norvizo norvizo, String destinationAddress, String scAddress,
            String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // When carrier sending is disabled, the message is not sent at all. The caller still gets
        // a GENERIC_FAILURE callback on sentIntent, so it is not left waiting.
        if (norvizo.isSendCarrier()) {
            SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent,
                    deliveryIntent);
        } else {
            if (sentIntent != null) {
                try {
                    sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                } catch (CanceledException e) {
                    Log.w("Norvizo", "Exception Caught:", e);
                }
            }
            
            norvizo.showCarrierDisabledToast();
        }
    }
    
    /**
     * Delegates to the regular SmsManager's sendDataMessage.
     * 
     * @param destinationAddress the address to send the message to
     * @param scAddress is the service center address or null to use
     *  the current default SMSC
     * @param destinationPort the port to deliver the message to
     * @param data the body of the message to send
     * @param sentIntent if not NULL this <code>PendingIntent</code> is
     *  broadcast when the message is successfully sent, or failed
     * @param deliveryIntent if not NULL this <code>PendingIntent</code> is
     *  broadcast when the message is delivered to the recipient
     *  
     * @see SmsManager
     */
    public void sendDataMessage(String destinationAddress, String scAddress, short destinationPort,
            byte[] data, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Data messages always go through the carrier and never through the server.
        smsManager.sendDataMessage(destinationAddress, scAddress, destinationPort, data, sentIntent,
                deliveryIntent);
    }
    
    /**
     * Send a multi-part text based SMS.
     * 
     * @param destinationAddress the address to send the message to
     * @param scAddress is the service center address or null to use
     *   the current default SMSC
     * @param parts an <code>ArrayList</code> of strings that, in order,
     *   comprise the original message
     * @param sentIntents if not null, an <code>ArrayList</code> of
     *   <code>PendingIntent</code>s (one for each message part) that is
     *   broadcast when the corresponding message part has been sent.
     *   The result code will be <code>Activity.RESULT_OK<code> for success, 
     *   or one of these errors:
     *   <code>RESULT_ERROR_GENERIC_FAILURE</code>
     *   <code>RESULT_ERROR_RADIO_OFF</code>
     *   <code>RESULT_ERROR_NULL_PDU</code>.
     *   For <code>RESULT_ERROR_GENERIC_FAILURE</code> the sentIntent may include
     *   the extra "errorCode" containing a carrier-specific error code.
     *   The per-application based SMS control checks sentIntent. If sentIntent 
     *   is NULL the caller will be checked against all unknown applications,
     *   which cause smaller number of SMS to be sent in checking period.
     * @param deliveryIntents if not null, an <code>ArrayList</code> of
     *   <code>PendingIntent</code>s (one for each message part) that is
     *   broadcast when the corresponding message part has been delivered
     *   to the recipient.  The raw pdu of the status report is in the
     *   extended data ("pdu").
     *   
     * @see SmsManager#sendMultipartTextMessage(String, String, ArrayList, ArrayList, ArrayList)
     */
    public void sendMultipartTextMessage(final String destinationAddress, final String scAddress,
            final ArrayList<String> parts, final ArrayList<PendingIntent> sentIntents,
            final ArrayList<PendingIntent> deliveryIntents) {
        
        final Norvizo norvizo = new Norvizo(context);
        if (!norvizo.isRegistered()) {
            handleCarrierSendMultipartTextMessage(norvizo, destinationAddress, scAddress, parts,
                    sentIntents, deliveryIntents);
            return;
        }
        
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Parts are joined with no separator, so the server receives the full original
                // text as one message.
                StringBuilder message = new StringBuilder();
                for (String part : parts) {
                    message.append(part);
                }
                
                boolean sentInternal = false;
                String deviceNumber = norvizo.getDeviceNumber();
                String normalizedDestinationAddress = norvizo.normalizeNumber(destinationAddress, deviceNumber);
                // Unlike the single-part path, no network info is logged before this attempt.
                boolean attemptInternal = shouldAttemptInternal(norvizo, normalizedDestinationAddress);            
                if (attemptInternal) { 
                    sentInternal = ServerUtilities.sendMessage(deviceNumber, norvizo.getAppId(),
                            norvizo.getAppKey(), normalizedDestinationAddress, message.toString());
                }
                
                if (sentInternal) {
                    // Message sent with Chattr API (record success).
                    if (sentIntents != null) {
                        // On a server send, every per-part sentIntent reports RESULT_OK with the
                        // extra, even though only one message went out.
                        for (PendingIntent sentIntent : sentIntents) {
                            try {
                                Intent sentIntentExtra = new Intent().putExtra(Norvizo.EXTRA_MESSAGE_SENT_NORVIZO,
                                        true);
                                sentIntent.send(context, Activity.RESULT_OK, sentIntentExtra);
                            } catch (CanceledException e) {
                                Log.w("Norvizo", "Sent Intent canceled.", e);
                            }
                        }
                    }
                } else {
                    // Same caching rule as sendTextMessage: the number is cached only when a
                    // server attempt was made and failed.
                    if (attemptInternal && norvizo.getCacheNumbers()) {
                        DBUtils.addOrUpdateNumberInCache(context, normalizedDestinationAddress);
                    }
                    
                    handleCarrierSendMultipartTextMessage(norvizo, destinationAddress, scAddress,
                            parts, sentIntents, deliveryIntents);
                }
            }
        }).start();
    }
    
    /**
     * A wrapper around the handling of the carrier send multi-part text message.  
     * This will check to see if autoSend has been set, and if not, show a toast 
     * to the user with the option of enabling auto-send. 
     * 
     * Should be used in place of SmsManager.sendMultipartTextMessage().
     * 
     * @param norvizo The Norvizo configuration wrapper.
     * @param destinationAddress the address to send the message to
     * @param scAddress is the service center address or null to use
     *   the current default SMSC
     * @param parts an <code>ArrayList</code> of strings that, in order,
     *   comprise the original message
     * @param sentIntents if not null, an <code>ArrayList</code> of
     *   <code>PendingIntent</code>s (one for each message part) that is
     *   broadcast when the corresponding message part has been sent.
     *   The result code will be <code>Activity.RESULT_OK<code> for success, 
     *   or one of these errors:
     *   <code>RESULT_ERROR_GENERIC_FAILURE</code>
     *   <code>RESULT_ERROR_RADIO_OFF</code>
     *   <code>RESULT_ERROR_NULL_PDU</code>.
     *   For <code>RESULT_ERROR_GENERIC_FAILURE</code> the sentIntent may include
     *   the extra "errorCode" containing a carrier-specific error code.
     *   The per-application based SMS control checks sentIntent. If sentIntent 
     *   is NULL the caller will be checked against all unknown applications,
     *   which cause smaller number of SMS to be sent in checking period.
     * @param deliveryIntents if not null, an <code>ArrayList</code> of
     *   <code>PendingIntent</code>s (one for each message part) that is
     *   broadcast when the corresponding message part has been delivered
     *   to the recipient.  The raw pdu of the status report is in the
     *   extended data ("pdu").
     *   
     * @see SmsManager#sendMultipartTextMessage(String, String, ArrayList, ArrayList, ArrayList)
     */
    private void handleCarrierSendMultipartTextMessage(Norvizo norvizo, String destinationAddress, 
            String scAddress, ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
            ArrayList<PendingIntent> deliveryIntents) {
        
        if (norvizo.isSendCarrier()) {
            SmsManager.getDefault().sendMultipartTextMessage(destinationAddress, scAddress, parts,
                    sentIntents, deliveryIntents);
        } else {
            // Every part's sentIntent gets GENERIC_FAILURE, so callers counting per-part callbacks
            // still see each one.
            if (sentIntents != null) {
                for (PendingIntent sentIntent : sentIntents) {
                    try {
                        sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
                    } catch (CanceledException e) {
                        Log.w("Norvizo", "Sent Intent canceled.", e);
                    }
                }
            }
            
            norvizo.showCarrierDisabledToast();
        }
    }
    
    /**
     * Wrapper around regular SmsManager's divideMessage method.
     * 
     * @param text Text to be divide into multi-parts if exceeds max size.
     * @return An <code>ArrayList</code> of strings that, in order, comprise the original
     *   message.
     *   
     * @see SmsManager
     */
    public ArrayList<String> divideMessage(String text) {
        return smsManager.divideMessage(text);
    }
    
    /**
     * Helper method to determine whether send internal should be attempted.
     * 
     * @param norvizo Norvizo configuration information wrapper.
     * @param number Normalized number.
     * @return True if internal send should be attempted. False otherwise.
     */
    private boolean shouldAttemptInternal(Norvizo norvizo, String number) {
        // Attempt internal send if user is registered, verified, active, and has free or paid service.
        boolean attemptInternal = (norvizo.isRegistered() && norvizo.isVerified()
                && norvizo.isActive() && (norvizo.hasFree() || norvizo.hasPaid()));
        if (attemptInternal) {
            // Attempt internal send if number doesn't exist in cache.
            if (norvizo.getCacheNumbers()) {
                boolean numberExistsInCache = DBUtils.numberExistsInCache(context, number);
                if (numberExistsInCache) {
                    // Number was found in cache, will send sms.
                    attemptInternal = false;
                }
            }
        }
        
        return attemptInternal;
    }
}
