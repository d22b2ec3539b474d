/*
 * Extends the shared message fields with a contact's name, pin, user id, image bytes and image
 * path, and is Serializable so it can be written out as one object.
 */
package com.cyvevik.beans;

import java.io.Serializable;

public class ContactMessageBean extends BaseXmppMessageBean implements
		Serializable {

	private static final long serialVersionUID = 1L;
	public String mName;
	public String mPin;
	public long mUserId;
	public byte[] mImageBytes;
	/**
	 * This field hides the inherited public mGroupmesageid, so the getter and setter here touch
	 * only this subclass's copy; code reaching the field through a BaseXmppMessageBean reference
	 * sees the other one.
	 */
	public String mGroupmesageid;
	public String mImagePath;

	public ContactMessageBean() {

	}

	public String getmGroupmesageid() {
		return mGroupmesageid;
	}

	public void setmGroupmesageid(String mGroupmesageid) {
		this.mGroupmesageid = mGroupmesageid;
	}

	public String getmImagePath() {
		return mImagePath;
	}

	public void setmImagePath(String mImagePath) {
		this.mImagePath = mImagePath;
	}

	public long getmUserID() {
		return mUserId;
	}

	public void setmUserID(long mUserID) {
		this.mUserId = mUserID;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmPin() {
		return mPin;
	}

	public void setmPin(String mPin) {
		this.mPin = mPin;
	}

	public byte[] getmImageBytes() {
		return mImageBytes;
	}

	public void setmImageBytes(byte[] mImageBytes) {
		this.mImageBytes = mImageBytes;
	}

}
