package com.norvizo.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;

/**
 * Message identified by a server-side MMS id. The PDU bytes are fetched on demand by pullPdu and
 * carried through parcels.
 */
public class MmsMessage extends Message {
	
	public static final Parcelable.Creator<MmsMessage> CREATOR =
	         new Parcelable.Creator<MmsMessage>() {
	     public MmsMessage createFromParcel(Parcel in) {
	    	 return new MmsMessage(in);
	     }
	     
	     public MmsMessage[] newArray(int size) {
	    	 return new MmsMessage[size];
	     }
	 };
	 
	 MmsMessage(String id,
				String sender,
				String sentDate,
				String mmsId) {
		 super(id, sender, sentDate, null);
		 
		 // mmsId must be a decimal long; otherwise parseLong throws NumberFormatException.
		 this.mmsId = Long.parseLong(mmsId);
	 }
	 
	 MmsMessage(String id,
				String sender,
				long timestamp,
				String mmsId) {
		 super(id, sender, timestamp, null);
		 
		 this.mmsId = Long.parseLong(mmsId);
	 }
	 
	 /**
	  * Reads the fields in the order writeToParcel writes them: superclass fields, then mmsId,
	  * then PDU bytes.
	  */
	 private MmsMessage(Parcel in) {
		 super(in);
		 
		 this.mmsId = in.readLong();
		 this.setPduData(in.createByteArray());
	 }
	 
	 /**
	  * Downloads the PDU from the server, if not already present, and re-encodes it as a retrieve conf.
	  */
	 public boolean pullPdu(Context context) {
		 // Only a call made while pduData is null downloads. The PDU is re-typed as a retrieve
		 // conf before it is re-encoded. The method returns false if the download fails, the
		 // bytes do not parse, that header is rejected or composing yields null.
		 if (pduData == null) {
			 byte[] rawData = ServerUtilities.pullPdu(context, mmsId);
			 if (rawData == null || rawData.length < 2) {
				 return false;
			 }
			 // The framework's PduComposer composes a retrieve conf only from a RetrieveConf, which
			 // the parser makes when the message type, always the first header, says so.
			 rawData[1] = (byte) PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF;
			 PduParser pduParser = new PduParser(rawData, true);
			 GenericPdu genericPdu = pduParser.parse();
			 if (genericPdu == null) {
				 return false;
			 }
			 
			 try {
				genericPdu.setMessageType(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
			} catch (InvalidHeaderValueException e) {
				Log.w("Norvizo", "Invalid PDU Header Type", e);
				return false;
			}
			 
			 pduData = new PduComposer(context, genericPdu).make();
			 
			 return pduData != null;
			 
		 } else {
			 return true;
		 }
	 }
	 
	 public byte[] getPduData() {
		return pduData;
	 }
	 
	 private void setPduData(byte[] pduData) {
		this.pduData = pduData;
	 }
	 
	 private Long mmsId;
	 private byte[] pduData;
	 
	 @Override
	 public void writeToParcel(Parcel dest, int flags) {
		 super.writeToParcel(dest, flags);
		 dest.writeLong(mmsId);
		 dest.writeByteArray(pduData);
	 }
}
