package com.norvizo.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message received through the Norvizo server: its id, the sender's number, the time it was
 * sent (milliseconds) and its text.
 */
public class Message implements Parcelable {

	public static final Parcelable.Creator<Message> CREATOR =
	         new Parcelable.Creator<Message>() {
	     public Message createFromParcel(Parcel in) {
	    	 return new Message(in);
	     }

	     public Message[] newArray(int size) {
	    	 return new Message[size];
	     }
	 };

	private final String messageId;
	private final String address;
	private final long sentDate;
	private final String text;

	/**
	 * @param sentDate milliseconds as text, as the push extras carry it.
	 */
	public Message(String id, String sender, String sentDate, String text) {
		this(id, sender, Long.parseLong(sentDate), text);
	}

	public Message(String id, String sender, long sentDate, String text) {
		this.messageId = id;
		this.address = sender;
		this.sentDate = sentDate;
		this.text = text;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	protected Message(Parcel in) {
		this.messageId = in.readString();
		this.address = in.readString();
		this.sentDate = in.readLong();
		this.text = in.readString();
	}

	public String getMessageId() {
		return messageId;
	}

	public String getAddress() {
		return address;
	}

	public long getSentDate() {
		return sentDate;
	}

	public String getText() {
		return text;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(messageId);
		dest.writeString(address);
		dest.writeLong(sentDate);
		dest.writeString(text);
	}
}
