/*
 * Holds a message id, message type, receiver id and path for one file transfer, with get/set pairs
 * and the inherited exception name.
 */
package com.cyvevik.beans;

public class DownloadFileBean extends BaseServiceBean{

	public String getmMessageId() {
		return mMessageId;
	}

	public void setmMessageId(String mMessageId) {
		this.mMessageId = mMessageId;
	}

	public int getmMessageType() {
		return mMessageType;
	}

	public void setmMessageType(int mMessageType) {
		this.mMessageType = mMessageType;
	}

	public String getmReceiverId() {
		return mReceiverId;
	}

	public void setmReceiverId(String mReceiverId) {
		this.mReceiverId = mReceiverId;
	}

	public String getmPath() {
		return mPath;
	}

	public void setmPath(String mPath) {
		this.mPath = mPath;
	}

	private String mMessageId;
	private int mMessageType;
	/**
	 * The receiver id is a String here but a long in UploadFileBean.
	 */
	private String mReceiverId;
	private String mPath;
}
