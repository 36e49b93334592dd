/*
 * Takes an encoded MMS send request and checks the account state and the server's view of its
 * recipients. It then decides whether to send the request through ServerUtilities, and how. It
 * returns an MmsSendResult holding a status and a composed SendConf for the request's transaction
 * id. Recipients are normalized against the device number. When the server accepts only some of
 * them, the request is split into a sent copy and an unsent copy if the account allows splitting;
 * otherwise the whole send is denied. Before the sent request is composed, its smil part gets the
 * Norvizo meta tag.
 */
package com.norvizo.api;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import norvizo.com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;

/**
 * Sends an outgoing SendReq through the Norvizo server instead of the carrier. It also builds the
 * SendConf bytes that answer the sender.
 */
public class MmsSender {
	
	/**
	 * Used by every PduComposer and to build the Norvizo account object on each send.
	 */
	private Context context;
	
	MmsSender(Context context) {
		this.context= context;
	}
	
	/**
	 * Every path sets status, sendConfStatus and sendConf. sentSplit is set only when a send is
	 * attempted, and unsentSplit only in the split path. A denied request gets SERVICE_DENIED, and
	 * a failed server send gets TRANSIENT_FAILURE.
	 */
	MmsSendResult sendMmsPdu(byte[] pduData) {
				
		MmsSendResult mmsSendResult = new MmsSendResult();
		
		Norvizo norvizo = new Norvizo(context);
		String deviceNumber = norvizo.getDeviceNumber(); 

		PduParser pduParser = new PduParser(pduData, true);
		// The cast assumes the bytes encode a send request; any other message type throws
		// ClassCastException here.
		SendReq sendReq = (SendReq)pduParser.parse();
		byte[] transactionId = sendReq.getTransactionId();
		EncodedStringValue from = sendReq.getFrom();
		EncodedStringValue[] tos = sendReq.getTo();
		EncodedStringValue[] ccs = sendReq.getCc();
		EncodedStringValue[] bccs = sendReq.getBcc();
		
		// The account gate runs before any recipient work, so a denied account never reaches the
		// server recipient check.
		if (!shouldAttemptInternal(norvizo)) {
			mmsSendResult.setStatus(MmsSendResult.STATUS_FAILURE);
			mmsSendResult.setSendConfStatus(PduHeaders.RESPONSE_STATUS_ERROR_SERVICE_DENIED);
			mmsSendResult.setSendConf(buildSendConf(transactionId, mmsSendResult.getSendConfStatus()));
			
		} else {
			// A sender that does not normalize to the device number is replaced by it, so the
			// server always gets the device's own number as sender.
			if (!deviceNumber.equals(norvizo.normalizeNumber(from.getString(), deviceNumber))) {
				sendReq.setFrom(new EncodedStringValue(deviceNumber));
			}
			
			// Because the set holds normalized numbers, an address listed in both To and Cc is
			// checked and counted once.
			Set<String> recipientSet = new HashSet<String>();
			
			if (tos != null) {
				for (int i = 0; i < tos.length; i++) {
					recipientSet.add(norvizo.normalizeNumber(tos[i].getString(), deviceNumber));
				}
			}
			
			if (ccs != null) {
				for (int i = 0; i < ccs.length; i++) {
					recipientSet.add(norvizo.normalizeNumber(ccs[i].getString(), deviceNumber));
				}
			}
			
			if (bccs != null) {
				for (int i = 0; i < bccs.length; i++) {
					recipientSet.add(norvizo.normalizeNumber(bccs[i].getString(), deviceNumber));
				}			
			}
			
			boolean doSend = true;
			Set<String> recipientsAcceptable = ServerUtilities.checkRecipients(deviceNumber, norvizo.getAppId(), norvizo.getAppKey(), recipientSet);
			
			// Example: To holds A and B and Cc holds C, giving a set of three. If the server
			// accepts A and C, then 2 < 3 and the request is split, or denied when splitting is
			// off.
			boolean doSplit = recipientsAcceptable.size() < recipientSet.size();
			if (doSplit && !norvizo.getSplitMmsRecipients()) {
				doSend = false;
			}
			
			if (!doSend) {
				mmsSendResult.setStatus(MmsSendResult.STATUS_FAILURE);
				mmsSendResult.setSendConfStatus(PduHeaders.RESPONSE_STATUS_ERROR_SERVICE_DENIED);
				mmsSendResult.setSendConf(buildSendConf(transactionId, mmsSendResult.getSendConfStatus()));
				
			} else if (doSplit) {
				// Index 0 receives accepted recipients and index 1 the rest. Each recipient keeps
				// its original To, Cc or Bcc field and its original encoded value.
				SendReq[] splitResult = splitSendRequest(sendReq);
				SendReq sendSplit = splitResult[0];
				SendReq dontSendSplit = splitResult[1];
				
				if (tos != null) {
					for (int i = 0; i < tos.length; i++) {
						EncodedStringValue encodedRecipient = tos[i];
						String recipient = norvizo.normalizeNumber(encodedRecipient.getString(), deviceNumber);
						if (recipientsAcceptable.contains(recipient)) {
							sendSplit.addTo(encodedRecipient);
						} else {
							dontSendSplit.addTo(encodedRecipient);
						}				
					}
				}
				if (ccs != null) {
					for (int i = 0; i < ccs.length; i++) {
						EncodedStringValue encodedRecipient = ccs[i];
						String recipient = norvizo.normalizeNumber(encodedRecipient.getString(), deviceNumber);
						if (recipientsAcceptable.contains(recipient)) {
							sendSplit.addCc(encodedRecipient);
						} else {
							dontSendSplit.addCc(encodedRecipient);
						}				
					}
				}
				if (bccs != null) {
					for (int i = 0; i < bccs.length; i++) {
						EncodedStringValue encodedRecipient = bccs[i];
						String recipient = norvizo.normalizeNumber(encodedRecipient.getString(), deviceNumber);
						if (recipientsAcceptable.contains(recipient)) {
							sendSplit.addBcc(encodedRecipient);
						} else {
							dontSendSplit.addBcc(encodedRecipient);
						}				
					}
				}
				
				addChattrMetaTag(sendSplit);
				mmsSendResult.setSentSplit(new PduComposer(context, sendSplit).make());
				mmsSendResult.setUnsentSplit(new PduComposer(context, dontSendSplit).make());
				
				// Only the accepted numbers go with the sent copy. PARTIAL_SUCCESS still answers
				// OK in the SendConf, and the unsent bytes are left in the result for the caller.
				if (ServerUtilities.sendMmsMessage(deviceNumber, norvizo.getAppId(), norvizo.getAppKey(), recipientsAcceptable, mmsSendResult.getSentSplit())) {
					mmsSendResult.setStatus(MmsSendResult.STATUS_PARTIAL_SUCCESS);
					mmsSendResult.setSendConfStatus(PduHeaders.RESPONSE_STATUS_OK);
					mmsSendResult.setSendConf(buildSendConf(transactionId, mmsSendResult.getSendConfStatus()));
				} else {
					mmsSendResult.setStatus(MmsSendResult.STATUS_FAILURE);
					mmsSendResult.setSendConfStatus(PduHeaders.RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE);
					mmsSendResult.setSendConf(buildSendConf(transactionId, mmsSendResult.getSendConfStatus()));
				}
			} else {
				addChattrMetaTag(sendReq);
				mmsSendResult.setSentSplit(new PduComposer(context, sendReq).make());
				// The whole recipient set is sent, with the PDU composed again from the same
				// tagged request.
				if (ServerUtilities.sendMmsMessage(deviceNumber, norvizo.getAppId(), norvizo.getAppKey(), recipientSet, new PduComposer(context, sendReq).make())) {
					mmsSendResult.setStatus(MmsSendResult.STATUS_SUCCESS);
					mmsSendResult.setSendConfStatus(PduHeaders.RESPONSE_STATUS_OK);
					mmsSendResult.setSendConf(buildSendConf(transactionId, mmsSendResult.getSendConfStatus()));
				} else {
					mmsSendResult.setStatus(MmsSendResult.STATUS_FAILURE);
					mmsSendResult.setSendConfStatus(PduHeaders.RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE);
					mmsSendResult.setSendConf(buildSendConf(transactionId, mmsSendResult.getSendConfStatus()));
				}
			}
		}
	
		return mmsSendResult;
		
	}
	
	/**
	 * An inner, non-static class, so instances need an enclosing MmsSender. status holds one of
	 * the three constants below, and sendConfStatus holds a PduHeaders response status.
	 */
	public class MmsSendResult {
		public static final int STATUS_SUCCESS = 0;
		public static final int STATUS_PARTIAL_SUCCESS = 1;
		public static final int STATUS_FAILURE = 2;
		
		int status;
		int sendConfStatus;
		byte[] sendConf;
		byte[] sentSplit;
		byte[] unsentSplit;
		
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public int getSendConfStatus() {
			return sendConfStatus;
		}
		public void setSendConfStatus(int sendConfStatus) {
			this.sendConfStatus = sendConfStatus;
		}
		public byte[] getSentSplit() {
			return sentSplit;
		}
		public void setSentSplit(byte[] sentSplit) {
			this.sentSplit = sentSplit;
		}
		public byte[] getSendConf() {
			return sendConf;
		}
		public void setSendConf(byte[] sendConf) {
			this.sendConf = sendConf;
		}
		public byte[] getUnsentSplit() {
			return unsentSplit;
		}
		public void setUnsentSplit(byte[] unsentSplit) {
			this.unsentSplit = unsentSplit;
		}
	}

	/**
	 * Composes a SendConf carrying the request's transaction id, the given response status and a
	 * fresh 10-character random message id. If a header value is rejected, the empty array set at
	 * the start is returned.
	 */
	private byte[] buildSendConf(byte[] transactionId, int sendConfStatus) {
		byte[] sendConfPdu =  new byte[]{ };
		try {
			SendConf sendConf = new SendConf();
			sendConf.setTransactionId(transactionId);
			sendConf.setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
			sendConf.setResponseStatus(sendConfStatus);
			sendConf.setMessageId(RandomUtil.generateRandomString(10).getBytes());
			sendConfPdu = new PduComposer(context, sendConf).make();
			Log.e("Norvizo", "SendConf PduComposer made: " + sendConfPdu);
		} catch (InvalidHeaderValueException e) {
			Log.e("Norvizo", "Building SendConf Failed!! Returning empty byte[]", e);
		}
		return sendConfPdu;
	}
	
	/**
	 * Goes through all pdu parts. Grabs the smil data part, which should have a type "application/smil".
	 * Inserts the chattr meta tag, and puts the data back.
	 * @param pduSplit the request whose smil part gets the meta tag
	 */
	private void addChattrMetaTag(SendReq pduSplit) {
		PduBody body = pduSplit.getBody();
		
		PduPart smilPart = null;
		// Only the first part whose content type reads application/smil is tagged. Parts with no
		// content type are skipped.
		for (int i = 0, partCount = body.getPartsNum(); i < partCount; i++) {
			PduPart pduPart = body.getPart(i);
			if(pduPart.getContentType() != null) {
				String contentType = PduPersister.toIsoString(pduPart.getContentType());
				if ("application/smil".equals(contentType)) {
					smilPart = pduPart;
					break;	
				}
				
			}
		}
		// A body without a smil part has no layout to tag, so it is sent as it is.
		if (smilPart == null) {
			return;
		}
		
		byte[] smilData = smilPart.getData();
		String smilTextData = new EncodedStringValue(smilData).getString();
		
		String lowerCaseSmilTextData = smilTextData.toLowerCase();
		// The search runs on a lowercased copy so "<HEAD>" also matches, and the indices apply to
		// the original text. Example: for "<smil><head><layout/>", "<head" starts at 6, its '>' is
		// at 11, and the meta tag is inserted at 12. Smil without a head gets one, holding the
		// meta tag, right after its smil tag.
		int headEndIndex = lowerCaseSmilTextData.indexOf("<head");
		String metaTag = Norvizo.MMS_META_TAG;
		if (headEndIndex < 0) {
			headEndIndex = lowerCaseSmilTextData.indexOf("<smil");
			metaTag = "<head>" + metaTag + "</head>";
		}
		headEndIndex =lowerCaseSmilTextData.indexOf('>', headEndIndex) + 1;
		smilTextData = smilTextData.substring(0, headEndIndex) + metaTag + smilTextData.substring(headEndIndex);
		// The re-encoded text is written back into the same part object, so the change lives in
		// the request passed in.
		smilData = new EncodedStringValue(smilTextData).getTextString();
		smilPart.setData(smilData);
	}
	
	/**
	 * Composing once and parsing twice yields two independent SendReq objects with the original
	 * headers and body. All three recipient fields are then emptied for the caller to fill.
	 */
	private SendReq[] splitSendRequest(SendReq original) {
		byte[] oPdu = new PduComposer(context, original).make();
		
		// Each parser reads its own copy of the bytes, so the two requests do not share a buffer.
		byte[] pduA = Arrays.copyOf(oPdu, oPdu.length);
		byte[] pduB = Arrays.copyOf(oPdu, oPdu.length);
		
		PduParser parserA = new PduParser(pduA, true);
		SendReq reqA = (SendReq)parserA.parse();
		
		PduParser parserB = new PduParser(pduB, true);
		SendReq reqB = (SendReq)parserB.parse();
		
		reqA.setTo(new EncodedStringValue[0]);
		reqA.setCc(new EncodedStringValue[0]);
		reqA.setBcc(new EncodedStringValue[0]);
		
		reqB.setTo(new EncodedStringValue[0]);
		reqB.setCc(new EncodedStringValue[0]);
		reqB.setBcc(new EncodedStringValue[0]);
		
		return new SendReq[]{reqA, reqB};		
	}
	
	/**
	 * Internal sending needs registration, verification and an active account, plus either hasFree
	 * or hasPaid.
	 */
	private boolean shouldAttemptInternal(Norvizo norvizo) {
		return norvizo.isRegistered() &&
				norvizo.isVerified() &&
				norvizo.isActive() &&
				(norvizo.hasFree() || norvizo.hasPaid());
	}
}
