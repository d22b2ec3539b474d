/*
 * Holds a message id, message text and message type as private fields with get/set pairs. It
 * extends nothing, so unlike the service beans it carries no exception name.
 */
package com.cyvevik.beans;

public class Xep198Bean
{
	private String mId;
	private String mMessage;
	private int mMessageType;

	public String getmMessage() {
		return mMessage;
	}

	public void setmMessage(String mMessage) {
		this.mMessage = mMessage;
	}

	public String getmId() {
		return mId;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public int getmMessageType() {
		return mMessageType;
	}

	public void setmMessageType(int mMessageType) {
		this.mMessageType = mMessageType;
	}
}
