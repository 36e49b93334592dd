/*
 * Takes the broadcast that delivers an incoming message and writes the message into the device's
 * telephony provider. onReceive checks the action and sends MMS messages to processMmsMessage.
 * That method parses the retrieve-confirmation PDU, persists it to the MMS inbox, stamps the time
 * of arrival, trims old messages and refreshes the widget. Every other message goes to
 * storeMessageDirectly, which builds the SMS inbox columns, resolves a thread and inserts the row.
 * Both paths end by updating the new-message notification for the stored row's thread. The
 * remaining private helpers build raw SMS PDUs with swapped-nibble octets and format bytes as hex.
 */
package com.talroto.chattr;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.MmsConfig;
import com.android.mms.data.Contact;
import com.android.mms.data.Conversation;
import com.android.mms.transaction.MessagingNotification;
import com.android.mms.ui.MessagingPreferenceActivity;
import com.android.mms.util.Recycler;
import com.android.mms.widget.MmsWidgetProvider;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.norvizo.api.Message;
import com.norvizo.api.MessageReceivedIntent;
import com.norvizo.api.MmsMessage;
import com.norvizo.api.Norvizo;
import com.talroto.OldApiSupport;
import com.talroto.mms.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Receives incoming Norvizo messages and processes them. There are two types of processing, mms and non-mms.
 * 
 * MMS messages are persisted from their M-Retrieve.conf PDU, with support for group messages.
 * Other messages are inserted directly into the SMS inbox.
 */
public class MessageReceiver extends BroadcastReceiver {
    private static final String TAG = "Norvizo";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "In MessageReceiver.onReceive()");
		
	    // Broadcasts with any other action fall through, and nothing is stored or notified.
	    if (MessageReceivedIntent.MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
	    	Log.v(TAG, "In com.norvizo.action.MESSAGE_RECEIVED_ACTION");
	        MessageReceivedIntent mIntent = new MessageReceivedIntent(intent);
	        Message message = mIntent.getMessage();
	        // The runtime type picks the path: an MmsMessage is stored from its raw PDU bytes, and
	        // any other Message is stored from its address, text and sent date.
	        if (message instanceof MmsMessage) {
	        	processMmsMessage(context, (MmsMessage)message);
	        }
	        else {
	        	storeMessageDirectly(context, message);
	        }
	    }
	}
	
	/**
	 * Persists an MMS message from its M-Retrieve.conf PDU, including group message handling,
	 * and notifies the user.
	 */
	private void processMmsMessage(Context context, MmsMessage message) {
	    // When the message carries no PDU bytes, the method does nothing at all, not even a
	    // notification.
	    byte[] retrieveConfData = message.getPduData();
	    Uri messageUri = null;
	    if (null != retrieveConfData) {
	    	try {
				GenericPdu pdu = (new PduParser(retrieveConfData, true)).parse();
				// The null test must come first so that getMessageType is never called on a null
				// result. A wrong type is only logged, and messageUri stays null, which also skips
				// the notification below.
				if ((null == pdu) || (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF)) {
					Log.e(TAG, "Invalid M-RETRIEVE.CONF PDU. " +
							(pdu != null ? "message type: " + pdu.getMessageType() : "null pdu"));
				}
				else {
		    		PduPersister p = PduPersister.getPduPersister(context);
		    		// The inbox URI files the message as received, and the group-MMS preference is
		    		// passed through so that group messages follow the user's setting.
		    		messageUri = OldApiSupport.pduPersist(p, pdu, Telephony.Mms.Inbox.CONTENT_URI, true,
		    				MessagingPreferenceActivity.getIsGroupMmsEnabled(context), null);
		    		
	                // Set the received date of the stored message.
					ContentValues values = new ContentValues(1);
	                // The MMS date column holds seconds, so integer division by 1000 converts
	                // milliseconds and drops the remainder, e.g. 12,999 ms stores 12.
	                values.put("date", System.currentTimeMillis() / 1000L);
	                // Rewrites the row's date so the stored message carries the time it arrived on
	                // this device.
	                SqliteWrapper.update(
				        		context, context.getContentResolver(),
				        		messageUri, values, null, null);
	                Log.v(TAG, "NotificationTransaction received new mms message: " +
			                    messageUri);
	                
	                // Delete obsolete threads
	                SqliteWrapper.delete(context, context.getContentResolver(),
	                        Telephony.Threads.OBSOLETE_THREADS_URI, null, null);
	                // Runs only after persisting, because it needs the stored message's URI to
	                // find its thread.
	                Recycler.getMmsRecycler().deleteOldMessagesInSameThreadAsMessage(context, messageUri);
	                // The widget refresh comes last so it sees both the new row and any deletions.
	                MmsWidgetProvider.notifyDatasetChanged(context);
				}
			} catch (MmsException e) {
				// Only MmsException is caught here, so a runtime exception from the update, delete
				// or recycler calls propagates out of onReceive.
				Log.e(TAG, "Exception thrown attempting to process MmsMessage.", e);
			}
			// Now is the time to notify the user.
	        if (messageUri != null) {
	            // The thread is read back from the stored URI rather than from the PDU, so the
	            // notification targets the thread that the persister assigned.
	            long threadId = MessagingNotification.getSmsThreadId(context, messageUri);
                Log.d(TAG, "storeMessageDirectly messageUri: " + messageUri + " threadId: " + threadId);
                MessagingNotification.blockingUpdateNewMessageIndicator(context, threadId, false);
	        }
	    }
	}
	
	/**
	 * Performs a direct DB insert for message processing.
	 */
	private void storeMessageDirectly(Context context, Message message) {
		// When this check fails, the message is logged and dropped, with no insert and no
		// notification.
		if(!MmsConfig.isSmsEnabled(context)) {
			// Only the default SMS app can write to the SMS inbox.
			Log.i(TAG, "Message received but we are not default SMS so we can't deliver it.");
		}
		else {
	    	ContentValues values = new ContentValues();
	    	// The address may be null or empty at this point; it is checked and replaced further
	    	// down, before the thread lookup.
	    	values.put("address", message.getAddress());
			
	    	// Use the current time unless the device clock is before the build date, then use the sent date.
	    	Calendar buildDate = new GregorianCalendar(2011, 8, 18);	// 18 September 2011
			// The device clock, in the default time zone, is compared with the fixed build date. A
			// clock reset to an earlier date therefore falls back to the sender's timestamp for
			// the row's date.
			Calendar nowDate = new GregorianCalendar();
			long now = System.currentTimeMillis();
			nowDate.setTimeInMillis(now);
			if(nowDate.before(buildDate)){
				now = message.getSentDate();
			}
	    	// SMS date columns take milliseconds, so unlike the MMS path neither value is divided.
	    	values.put("date", now);
	    	values.put("date_sent", message.getSentDate());
	    	values.put("protocol", 0);
	    	values.put("read", 0);
	    	values.put("seen", 0);
	    	values.put("reply_path_present", 0);
	    	// The service_center column gets the API's fixed code rather than a value taken from
	    	// the message.
	    	values.put("service_center", Norvizo.SERVICE_CENTER_CODE);
	    	values.put("error_code", 0);
	    	values.put("body", message.getText());
	    	
	    	// No thread_id has been put into values above, so this reads null, and the branch
	    	// below looks up a thread whenever an address is present.
	    	Long threadId = values.getAsLong("thread_id");
	    	String address = values.getAsString("address");
	    	if (!TextUtils.isEmpty(address)) {
	    		// if there is a cached contact for this address use its number.
	    		Contact contact = Contact.get(address, true);
	    		if (contact != null)
	    			address = contact.getNumber();
	    	}
	    	else {
	    		// An empty or null sender is replaced by a localized placeholder, both in the row
	    		// and for the thread lookup, so the message still lands in a thread.
	    		address = context.getString(R.string.unknown_sender);
		    	values.put("address", address);
	    	}
	
	    	if (((threadId == null) || (threadId == 0)) && (address != null)) {
	    		// The resolved id is also written into values so that the inserted row joins that
	    		// conversation.
	    		threadId = Conversation.getOrCreateThreadId(context, address);
	    		values.put("thread_id", threadId);
	    	}
	    	
	    	ContentResolver resolver = context.getContentResolver();
	    	// The insert returns null on failure; the old-message cleanup and the widget refresh
	    	// still run, but the notification is skipped.
	    	Uri insertedUri = SqliteWrapper.insert(context, resolver, Telephony.Sms.Inbox.CONTENT_URI, values);
	    	Recycler.getSmsRecycler().deleteOldMessagesByThreadId(context, threadId);
	    	MmsWidgetProvider.notifyDatasetChanged(context);
	
	        if (insertedUri != null) {
	        	// The thread is read back from the inserted row instead of reusing threadId.
	        	long messageThreadId = MessagingNotification.getSmsThreadId(context, insertedUri);
	        	Log.d(TAG, "storeMessageDirectly messageUri: " + insertedUri + " threadId: " + messageThreadId);
	        	MessagingNotification.blockingUpdateNewMessageIndicator(context, messageThreadId, false);
	        }
		}
	}

	/**
	 * 
	 * @param sender phone number of sender
	 * @param sentDateLong date in milliseconds
	 * @param body message body
	 */
	private byte[] createSmsDeliverPdu(String sender, long sentDateLong, String body) {
		
		// Stays null if a write throws IOException, so a caller gets null rather than a partial
		// PDU.
		byte[] pdu = null;
		ByteArrayOutputStream bao = new ByteArrayOutputStream();

		try {
			bao.write(reverseByte((byte)0));
		    byte[] senderBytes = PhoneNumberUtils.networkPortionToCalledPartyBCD(sender);
		    // The length octet counts the BCD bytes produced for the sender, and the cast keeps
		    // only the low eight bits.
		    bao.write((byte)senderBytes.length);
		    bao.write(senderBytes);
		    bao.write((byte)0);
		    bao.write((byte)0);
		    
		    Calendar calendar = new GregorianCalendar();
		    calendar.setTime(new Date(sentDateLong));
		    byte[] dateBytes = new byte[7];
		    // Two-digit year; Calendar.MONTH is zero-based, so 1 is added.
		    dateBytes[0] = reverseByte((byte) (calendar.get(Calendar.YEAR) % 100));
		    // Each field is stored as its binary value with its two nibbles swapped, e.g. month 12
		    // is 0x0C and becomes 0xC0.
		    dateBytes[1] = reverseByte((byte) (calendar.get(Calendar.MONTH) + 1));
		    dateBytes[2] = reverseByte((byte) calendar.get(Calendar.DAY_OF_MONTH));
		    dateBytes[3] = reverseByte((byte) calendar.get(Calendar.HOUR_OF_DAY));
		    dateBytes[4] = reverseByte((byte) calendar.get(Calendar.MINUTE));
		    dateBytes[5] = reverseByte((byte) calendar.get(Calendar.SECOND));
		    // The offset is counted in quarter hours: ZONE_OFFSET plus DST_OFFSET in milliseconds,
		    // divided by 900,000. For example, two hours ahead is 7,200,000 / 900,000 = 8, stored
		    // as 0x80, and -8 (0xF8) becomes 0x8F.
		    dateBytes[6] = reverseByte((byte) ((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (60 * 1000 * 15)));
		    bao.write(dateBytes);

	        // Use reflection to reach the hidden GsmAlphabet class.
	        try {
	            // Any failure here, such as the class or method being absent, is logged, and the
	            // PDU is still returned without a body.
	            String sReflectedClassName = "com.android.internal.telephony.GsmAlphabet";
	            Class<?> cReflectedGsmAlphabet = Class.forName(sReflectedClassName);
	            // invoke is given a null receiver, which works only because the looked-up method
	            // is static.
	            Method stringToGsm7BitPacked = cReflectedGsmAlphabet.getMethod("stringToGsm7BitPacked", new Class[] { String.class });
	            stringToGsm7BitPacked.setAccessible(true);
	            byte[] bodybytes = (byte[])stringToGsm7BitPacked.invoke(null, body);
	            
			    bao.write(bodybytes);
	        }
	        catch(Exception e) {
	            Log.w(TAG, "Exception writing body bytes.", e);
	        }
		    pdu = bao.toByteArray();
		} catch (IOException e) {
			Log.w(TAG, "Exception writing pdu bytes.", e);
		}
	    
	    return pdu;
	}
	
	private byte[] createSmsPdu(String sender, long sentDateLong, String body) {

		// message text must be less than 140 bytes. However it can be longer in number of characters.
		// compression is not supported. This method is not currently used.
		
		byte[] pdu = null;
	    // These conversions run outside the try, so any exception they throw propagates to the
	    // caller.
	    byte[] scBytes = PhoneNumberUtils.networkPortionToCalledPartyBCD(Norvizo.SERVICE_CENTER_CODE);
	    byte[] senderBytes = PhoneNumberUtils.networkPortionToCalledPartyBCD(sender);
	    // The service center's BCD byte count is written as the first octet.
	    int lsmcs = scBytes.length;
	    byte[] dateBytes = new byte[7];
	    
	    Calendar calendar = new GregorianCalendar();
	    calendar.setTime(new Date(sentDateLong));
	    dateBytes[0] = reverseByte((byte) (calendar.get(Calendar.YEAR) % 100));
	    dateBytes[1] = reverseByte((byte) (calendar.get(Calendar.MONTH) + 1));
	    dateBytes[2] = reverseByte((byte) calendar.get(Calendar.DAY_OF_MONTH));
	    dateBytes[3] = reverseByte((byte) calendar.get(Calendar.HOUR_OF_DAY));
	    dateBytes[4] = reverseByte((byte) calendar.get(Calendar.MINUTE));
	    dateBytes[5] = reverseByte((byte) calendar.get(Calendar.SECOND));
	    dateBytes[6] = reverseByte((byte) ((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / (60 * 1000 * 15)));
	    
	    try {
	        ByteArrayOutputStream bo = new ByteArrayOutputStream();
	        bo.write(lsmcs);
	        bo.write(scBytes);
	        bo.write(0x04);
	        // Here the length octet is the sender's character count, not the BCD byte count of the
	        // address bytes that follow.
	        bo.write((byte) sender.length());
	        bo.write(senderBytes);
	        bo.write(0x00);
	        bo.write(0x00); // encoding: 0 for default 7bit

	        bo.write(dateBytes);
	        
	        // Use reflection to reach the hidden GsmAlphabet class.
	        try {
	            String sReflectedClassName = "com.android.internal.telephony.GsmAlphabet";
	            Class<?> cReflectedGsmAlphabet = Class.forName(sReflectedClassName);
	            Method stringToGsm7BitPacked = cReflectedGsmAlphabet.getMethod("stringToGsm7BitPacked", new Class[] { String.class });
	            stringToGsm7BitPacked.setAccessible(true);
	            byte[] bodybytes = (byte[])stringToGsm7BitPacked.invoke(null, body);
	            
			    bo.write(bodybytes);
	        }
	        catch(Exception e) {
	            Log.w(TAG, "Exception writing body bytes.", e);
	        }
	        pdu = bo.toByteArray();
	    } catch (IOException e) {
	        Log.w(TAG, "Exception writing pdu bytes.", e);
	    }

	    return pdu;
	}
	
	private static byte reverseByte(byte b) {
	        // Swaps the high and low nibbles, e.g. 0x25 becomes 0x52. b is sign-extended to int
	        // first, but the 0xF0 mask still keeps only bits 4 to 7, so 0xF3 becomes 0x3F.
	        return (byte) ((b & 0xF0) >> 4 | (b & 0x0F) << 4);
	}
	
	private static String byteToHexString(byte b) {
		// toHexString sign-extends a negative byte to eight digits, e.g. ffffff9c for 0x9C, so
		// only the last two are kept. A value below 16 gives one digit and gets a leading zero,
		// e.g. 0x07 becomes 07.
		String retString = Integer.toHexString(b);
		if (retString.length() > 2)
			retString = retString.substring(retString.length() - 2);
		if (retString.length() == 1)
			retString = "0" + retString;
	    return retString;
	}
	
}
