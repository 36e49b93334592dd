package com.norvizo.api;

import android.content.Intent;
import android.net.Uri;

/**
 * Intent carrying a received Message as a parcelable extra. The data uri, when present, points at
 * the stored copy of that message.
 */
public class MessageReceivedIntent extends Intent {
	
	/**
	  * Action of the intent sent when a new message has been received.
	  */
	 public static final String MESSAGE_RECEIVED_ACTION =
	         "com.norvizo.action.MESSAGE_RECEIVED";

	 /**
	  * Permission for receiving the message received intent.
	  */
	 public static final String MESSAGE_RECEIVED_PERMISSION ="com.norvizo.permission.MESSAGE_RECEIVED";

	 /**
	  * The extra field for storing the contents of the SMS/MMS message.
	  */
	 private static final String MESSAGE_EXTRA = "message";

	 /**
	  * Read a received message from an intent.
	  * @param intent the intent to read from
	  * @throws IllegalArgumentException if the intent has the wrong action,
	  * no message in its extras, or data that is not an SMS/MMS uri.
	  */
	 public MessageReceivedIntent(final Intent intent) {
	     // The copy comes first so the checks below can read extras and data through this object's
	     // getters.
	     super(intent);
	     // An intent with no action fails here with a NullPointerException rather than
	     // IllegalArgumentException.
	     if (!intent.getAction().equals(MESSAGE_RECEIVED_ACTION)) {
	    	 throw new IllegalArgumentException("Intent provided did not have correct action.");
	     }
	     if (getMessage() == null) {
	    	 throw new IllegalArgumentException("Intent provided did not have message in extra.");
	     }
	     // A null data uri is accepted and means the message was not stored; see isMessageStored.
	     if (getData() != null &&
		    	!getData().toString().startsWith("content://sms/")  &&
		    	!getData().toString().startsWith("content://mms/")) {
	    	 throw new IllegalArgumentException("Intent provided did not have correct data.");
	     }
	 }
	
	 /**
	  * Create a new message received intent for a given message.
	  * @param message the received message
	  * @param messageUri the uri of the inserted message in the Message Store, if available
	  */
	 public MessageReceivedIntent(final Message message, final Uri messageUri) {
	     super();
	     setAction(MESSAGE_RECEIVED_ACTION);
	     putExtra(MESSAGE_EXTRA, message);
	     // messageUri may be null, which leaves the intent without data.
	     setData(messageUri);
	 }
	
	 public Message getMessage() {
	     return getParcelableExtra(MESSAGE_EXTRA);
	 }

	 public boolean isMessageStored() {
	     return getData() != null;
	 }

	 public Uri getMessageUri() {
	     return getData();
	 }
}
