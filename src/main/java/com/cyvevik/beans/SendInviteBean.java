/*
 * Holds a pin, verification code, user id, and current and new phone numbers, each a private field
 * with a get/set pair, plus the inherited exception name.
 */
package com.cyvevik.beans;

public class SendInviteBean extends BaseServiceBean{

	private String mMyPin;
	private int mVerificationCode;
	private long mUserId;
	/**
	 * Phone numbers are long values, so any text form must be parsed before it is set; both read 0
	 * until set.
	 */
	private long mPhoneNumber;
	private long mNewPhoneNumber;

	public String getmMyPin() {
		return mMyPin;
	}

	public void setmMyPin(String mMyPin) {
		this.mMyPin = mMyPin;
	}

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
}
