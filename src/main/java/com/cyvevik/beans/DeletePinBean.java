/*
 * Carries a user's id, country code, name, photo, status text, pin and phone number as private
 * fields with get/set pairs, plus the exception name inherited from BaseServiceBean.
 */
package com.cyvevik.beans;

public class DeletePinBean extends BaseServiceBean
{

	private long mUserID;
	private int mCountryCode;
	private String mName;
	private String mPhoto;
	private String mStatusPost;
	private String mMyPin;
	/**
	 * Kept as a String, whereas AlreadyPinBean and SendInviteBean keep phone numbers as long, so
	 * values moving between these beans need converting.
	 */
	private String mPhoneNumber;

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
