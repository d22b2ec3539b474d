/*
 * Holds a pin, verification code and user id alongside the inherited exception name. Until set,
 * the pin reads null and the numbers read 0.
 */
package com.cyvevik.beans;

public class RegistrationBean  extends BaseServiceBean{

	
	private String mMyPin;
    private int mVerificationCode;
    private long mUserId;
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
}
