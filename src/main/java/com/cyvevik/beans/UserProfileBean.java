/*
 * Holds one user's profile: pin, name, country code, phone number, photo, status text and user id,
 * each private with a plain get/set pair. It implements Serializable, so a whole profile can be
 * written out and read back as one object.
 */
package com.cyvevik.beans;

import java.io.Serializable;

public class UserProfileBean implements Serializable
{
	/**
	 * Serialized profiles read back only while this id matches the class, so change it when the
	 * fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	private String mMyPin;
	private String mName;
	private int mCountryCode;
	private String mPhoneNumber;
	private String mPhoto;
	private String mStatusPost;
	private long mUserID;

	public long getmUserID() {
		return mUserID;
	}

	public void setmUserID(long mUserID) {
		this.mUserID = mUserID;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public int getmCountryCode() {
		return mCountryCode;
	}

	public void setmCountryCode(int mCountryCode) {
		this.mCountryCode = mCountryCode;
	}

	public String getmPhoto() {
		return mPhoto;
	}

	public void setmPhoto(String mPhoto) {
		this.mPhoto = mPhoto;
	}

	public String getmStatusPost() {
		return mStatusPost;
	}

	public void setmStatusPost(String mStatusPost) {
		this.mStatusPost = mStatusPost;
	}

	public String getmMyPin() {
		return mMyPin;
	}

	public void setmMyPin(String mMyPin) {
		this.mMyPin = mMyPin;
	}

	public String getmPhoneNumber() {
		return mPhoneNumber;
	}

	public void setmPhoneNumber(String mPhoneNumber) {
		this.mPhoneNumber = mPhoneNumber;
	}

}
