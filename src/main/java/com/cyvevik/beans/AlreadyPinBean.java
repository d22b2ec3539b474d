/*
 * Carries one account's data as plain fields with get/set pairs: a pin, verification code, user
 * id, current and new phone numbers, name, photo, status text, email and country code. It inherits
 * the exception-name slot from BaseServiceBean. Nothing here checks or links the fields, so
 * callers decide which ones to fill.
 */
package com.cyvevik.beans;

public class AlreadyPinBean extends BaseServiceBean{
	private String mMyPin;

	public String getmMyPin() {
		return mMyPin;
	}

	public void setmMyPin(String mMyPin) {
		this.mMyPin = mMyPin;
	}

	/**
	 * Numeric fields start at 0 and String fields at null until set, so a reader cannot tell an
	 * unset code or id from a real 0.
	 */
	private int mVerificationCode;
	private long mUserId;
	private long mPhoneNumber;
	private long mNewPhoneNumber;
	private String mName;
	private String mPhoto;
	private String mStatusPost;
	private String mEmail;
	private int mCountryCode;
	public int getmVerificationCode() {
		return mVerificationCode;
	}

	public void setmVerificationCode(int mVerificationCode) {
		this.mVerificationCode = mVerificationCode;
	}

	public long getmUserId() {
		return mUserId;
	}

	public void setmUserId(long mUserId) {
		this.mUserId = mUserId;
	}

	public long getmPhoneNumber() {
		return mPhoneNumber;
	}

	public void setmPhoneNumber(long mPhoneNumber) {
		this.mPhoneNumber = mPhoneNumber;
	}

	public long getmNewPhoneNumber() {
		return mNewPhoneNumber;
	}

	public void setmNewPhoneNumber(long mNewPhoneNumber) {
		this.mNewPhoneNumber = mNewPhoneNumber;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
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

	public String getmEmail() {
		return mEmail;
	}

	public void setmEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	public int getmCountryCode() {
		return mCountryCode;
	}

	public void setmCountryCode(int mCountryCode) {
		this.mCountryCode = mCountryCode;
	}
}
