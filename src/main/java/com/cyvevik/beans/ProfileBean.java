/*
 * Plain holder of one user's profile fields with a getter and setter each, set and read as given
 * with no checks.
 */
package com.cyvevik.beans;

/**
 * Response bean of the profile request, with an inherited mExceptionName.
 */
public class ProfileBean extends BaseServiceBean
{

	/**
	 * Fields left unset keep the Java defaults: 0 for the id and country code, null for the
	 * strings.
	 */
	private long mUserID;
	private int mCountryCode;
	private String mName;
	private String mEmail;
	private String mPhoto;
	private String mStatusPost;
	private String mMyPin;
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

	public String getmEmail() {
		return mEmail;
	}

	public void setmEmail(String mEmail) {
		this.mEmail = mEmail;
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
