/*
 * Handles GCM pushes on the IntentService worker thread, one intent at a time, then releases the
 * wake lock held by GcmBroadcastReceiver. onMessage first checks the messageId against the DBUtils
 * message cache so that a repeated push is dropped. It then acts on the "type" extra. A tickle
 * makes handleTickle pull pending messages from the server. A message or mms push builds a message
 * object, stores it when Norvizo allows, and broadcasts a MessageReceivedIntent within the app. An
 * update changes Norvizo flags, and a ping goes to ServerUtilities. The SQLite message cache and
 * the Norvizo settings are the state shared between pushes and pulls.
 */
package com.norvizo.api;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class GcmIntentService extends IntentService {

    /**
     * Serves both as the log tag and as the wake lock tag in handleTickle.
     */
    public static final String TAG = "Norvizo";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Only MESSAGE_TYPE_MESSAGE pushes are processed; any other type is ignored, but its wake
        // lock is still released below.
        String messageType = gcm.getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            onMessage(intent);
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Method called on receiving a GCM message
     *
     * @param intent
     */
    protected void onMessage(Intent intent) {
        Log.i(TAG, "Received GCM Notification");
        // The messageId is the deduplication key; DBUtils.cleanCache deletes message cache rows
        // older than 29 days, after which the same id would be accepted again.
        String messageId = intent.getStringExtra("messageId");
        if (DBUtils.messageExistsInCache(this, messageId)) {
            Log.w(TAG, "Message Exists In Cache: " + messageId);
        } else {
            Log.i(TAG, "Adding Message To Cache: " + messageId);
            // The id is cached before the push is processed, so a redelivery is skipped even if
            // the processing below stops part way, as when an MMS pull fails.
            boolean messageAdded = DBUtils.addMessageToCache(this, messageId);
            Log.i(TAG, "Message Add Result: " + messageAdded);

            String type = intent.getStringExtra("type");
            Norvizo norvizo = new Norvizo(this);
            // A type not matched by any branch is dropped, but its id stays cached.
            if ("tickle".equals(type)) {
                handleTickle(this, norvizo);

            } else if ("message".equals(type)) {
                String fromNumber = intent.getStringExtra("fromNumber");
                String sentDate = intent.getStringExtra("sentDate");
                String text = intent.getStringExtra("text");
                Message message = new Message(messageId, fromNumber, sentDate, text);

                // Store the message if messages are set to be stored.
                Uri mUri = null;
                // When storing is off, mUri stays null and receivers get the intent without a
                // content URI.
                boolean storeMessage = norvizo.getStoreMessages();
                if (storeMessage) {
                    mUri = norvizo.addMessageToDB(message);
                }

                // Broadcast the intent
                MessageReceivedIntent mIntent = new MessageReceivedIntent(message, mUri);
                // LocalBroadcastManager delivers only to receivers registered in this app's
                // process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                Log.v(TAG, "MessageReceivedIntent Broadcast");
            } else if ("mms".equals(type)) {
                Log.i(TAG, "Received MMS message");
                String fromNumber = intent.getStringExtra("fromNumber");
                String sentDate = intent.getStringExtra("sentDate");
                String mmsId = intent.getStringExtra("mmsId");
                MmsMessage message = new MmsMessage(messageId, fromNumber, sentDate, mmsId);

                // Pull the MMS PDU from the Norvizo servers.
                if (!message.pullPdu(this)) {
                    // Nothing is stored or broadcast when the PDU cannot be fetched.
                    Log.w(TAG, "Failed to pull MMS PDU from server!");
                } else {
                    Log.v(TAG, "Pulled MMS PDU from server.");

                    // Store the message if messages are set to be stored.
                    Uri mUri = null;
                    boolean storeMessage = norvizo.getStoreMessages();
                    if (storeMessage) {
                        mUri = norvizo.addMessageToDB(message);
                        Log.e(TAG, "MMS Content Type = " + getContentResolver().getType(mUri));
                    }

                    // Broadcast the intent
                    MessageReceivedIntent mIntent = new MessageReceivedIntent(message, mUri);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
                    Log.v(TAG, "MessageReceivedIntent Broadcast");
                }
            } else if ("update".equals(type)) {
                // Process an update message
                String number = intent.getStringExtra("number");
                String hash = intent.getStringExtra("hash");
                // An update is applied only when the number matches the device number and the hash
                // equals the upper-case hex SHA-1 of this device's app key.
                if (!(norvizo.getDeviceNumber().equals(number))) {
                    Log.w(TAG, "Received update for different phone number.");
                } else if (!sha1Hash(norvizo.getAppKey()).equals(hash)) {
                    Log.w(TAG, "Received update for different appKey.");
                } else {
                    String verified = intent.getStringExtra("verified");
                    // A missing extra leaves its setting unchanged; Boolean.parseBoolean gives
                    // true only for "true" in any case, so "TRUE" sets true and "yes" sets false.
                    if (verified != null) {
                        norvizo.setVerified(Boolean.parseBoolean(verified));
                    }

                    String registered = intent.getStringExtra("registered");
                    if (registered != null) {
                        norvizo.setRegistered(Boolean.parseBoolean(registered));
                    }

                    String hasFree = intent.getStringExtra("hasFree");
                    if (hasFree != null) {
                        norvizo.setHasFree(Boolean.parseBoolean(hasFree));
                    }

                    String hasPaid = intent.getStringExtra("hasPaid");
                    if (hasPaid != null) {
                        norvizo.setHasPaid(Boolean.parseBoolean(hasPaid));
                    }
                }

            } else if ("ping".equals(type)) {
                ServerUtilities.ping(norvizo);
            }
        }
    }

    /**
     * Pulls messages newer than getLastMsgPull; a null result leaves everything unchanged,
     * including the pull date.
     */
    static void handleTickle(Context context, Norvizo norvizo) {
        ServerUtilities.PullResult result = ServerUtilities.pullMessages(norvizo.getDeviceNumber(),
                norvizo.getAppId(), norvizo.getAppKey(), norvizo.getLastMsgPull());
        if (result != null) {
            List<Message> messages = result.getMessages();
            // When messages are waiting but this app cannot write SMS, only a notification is
            // shown and the pull date is not advanced, so the next tickle fetches the same
            // messages again; an empty pull still advances the date.
            if (!messages.isEmpty() && !isDefaultSmsAppKitKat(context)) {
                generateMissedMessageNotification(context);
            } else {                
                // Update the pull date
                norvizo.setLastMsgPull(result.getPullDate());
                for (Message message : messages) {
                    // The same message cache as in onMessage keeps a message that was already
                    // pushed from being delivered twice.
                    if (DBUtils.messageExistsInCache(context, message.getMessageId())) {
                        Log.w(TAG, "Message Exists In Cache: " + message.getMessageId());
                    } else {
                        // Add message Id to cache.
                        DBUtils.addMessageToCache(context, message.getMessageId());

                        // If MMS, pull message PDU
                        if (message instanceof MmsMessage) {
                            MmsMessage mms = (MmsMessage) message;
                            boolean pulled = mms.pullPdu(context);
                            // The id is already cached, so a message whose PDU fails here is
                            // skipped by later pulls too.
                            if (!pulled) {
                                Log.w(TAG, "Failed to pull MMS PDU from server!");
                                // Failed to pull PDU, no need to continue.
                                continue;
                            }
                            Log.v(TAG, "Pulled MMS PDU from server.");
                        }

                        // Store the message if messages are set to be stored.
                        Uri mUri = null;
                        boolean storeMessage = norvizo.getStoreMessages();
                        if (storeMessage) {
                            if (message instanceof MmsMessage) {
                                // Overloads are chosen by the static type, so the cast makes an
                                // MMS take the same call that pushed MMS use in onMessage.
                                mUri = norvizo.addMessageToDB((MmsMessage) message);
                            } else {
                                mUri = norvizo.addMessageToDB(message);
                            }
                        }

                        // Broadcast the intent
                        MessageReceivedIntent mIntent = new MessageReceivedIntent(message, mUri);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                        Log.v(TAG, "MessageReceivedIntent Broadcast");

                        // Aquire wake lock
                        PowerManager pMan = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                        PowerManager.WakeLock wLock = pMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                        // The partial wake lock times out by itself after 1000 ms, keeping the CPU
                        // awake briefly for receivers of each delivered message.
                        wLock.acquire(1 * 1000);
                    }
                }
            }
        }
    }

    /**
     * If the current version of Android is KitKat and you are not the default SMS app, this method will return false.
     *
     * @return True if you are the default SMS app on KitKat (API 19).
     */
    private static boolean isDefaultSmsAppKitKat(Context context) {
        // Versions before KitKat have no default SMS app, so they always return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String defaultSmsApplication = Telephony.Sms.getDefaultSmsPackage(context);
            String appPackage = context.getPackageName();
            // A null default package means no default SMS app is set, which counts as not being
            // the default.
            return defaultSmsApplication != null && defaultSmsApplication.equals(appPackage);
        }
        return true;
    }

    private static void generateMissedMessageNotification(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int icon = applicationInfo.icon;
        // The application label must be a string resource, since labelRes is resolved through
        // getString.
        String appName = context.getString(applicationInfo.labelRes);
        String contentText = "A Chattr message was received but cannot be delivered because " + appName + " is not the default SMS app.";
        long when = System.currentTimeMillis();

        // The change-default-SMS action with a "package" extra naming this app asks the user to
        // make this app the default, so that later pulls can be delivered.
        Intent updateIntent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
        updateIntent.putExtra("package", applicationInfo.packageName);
        PendingIntent updatePendingIntent = PendingIntent.getActivity(context, 0,
                updateIntent, 0);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification.Builder exists only from Honeycomb, so older devices get no notification
        // from this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // BigTextStyle lets the full explanation show when the notification is expanded; the
            // content text alone may be cut off.
            Notification notification = new Notification.BigTextStyle(
                    new Notification.Builder(context)
                            .setContentTitle("Missed Chattr Message")
                            .setContentText(contentText)
                            .setSmallIcon(icon)
                            .setContentIntent(updatePendingIntent)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .setWhen(when)
            )
                    .bigText(contentText)
                    .build();
            // Id 0 makes each new missed-message notification replace the previous one instead of
            // stacking.
            notificationManager.notify(0, notification);
        }
    }

    @SuppressWarnings("deprecation")
    private void generateLegacyMissedMessageNotification() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int icon = applicationInfo.icon;
        String appName = getString(applicationInfo.labelRes);
        String contentText = "Chattr message received but cannot deliver because " + appName
                + " is not the default SMS app.";
        String contentTitle = appName;
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(icon, contentText, when);

        Intent notificationIntent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
        notificationIntent.putExtra("package", "com.talroto.chattr");
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity instead of
        // stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults = Notification.DEFAULT_ALL;
        notificationManager.notify(0, notification);
    }

    /**
     * Returns 40 upper-case hex characters of the SHA-1 digest of the UTF-8 bytes, or null if
     * SHA-1 or UTF-8 is unavailable.
     */
    private String sha1Hash(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            // Upper-case hex encoding of the digest
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // %02X pads and formats the byte as unsigned, so 0x0A gives "0A" and (byte) -1
                // gives "FF".
                sb.append(String.format("%02X", b));
            }
            hash = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SHA-1 not supported.", e);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UTF-8 not supported.", e);
        }

        return hash;
    }
}
