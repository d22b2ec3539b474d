/*
 * Holds a message id, message type, receiver id and path for one file transfer, alongside the
 * inherited exception name.
 */
package com.cyvevik.beans;

public class UploadFileBean extends BaseServiceBean {
	private String mMessageId;
	private int mMessageType;
	/**
	 * The receiver id is a long here, while DownloadFileBean keeps it as a String.
	 */
	private long mReceiverId;
	private String mPath;

	public long getmReceiverId() {
		return mReceiverId;
	}

	public void setmReceiverId(long mReceiverId) {
		this.mReceiverId = mReceiverId;
	}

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

	public String getmPath() {
		return mPath;
	}

	public void setmPath(String mPath) {
		this.mPath = mPath;
	}
}
