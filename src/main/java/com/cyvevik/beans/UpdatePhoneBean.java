/*
 * Holds one exception name that starts null. It does not extend BaseServiceBean, so its accessors
 * are named getExceptionName and setExceptionName instead.
 */
package com.cyvevik.beans;

public class UpdatePhoneBean {
	
	private String mExceptionName = null;

	public String getExceptionName() {
		return mExceptionName;
	}

	public void setExceptionName(String exceptionName) {
		this.mExceptionName = exceptionName;
	}
}
