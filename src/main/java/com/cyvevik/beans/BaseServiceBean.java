/*
 * Base for the service beans, holding one optional exception name that stays null until the setter
 * runs.
 */
package com.cyvevik.beans;

public class BaseServiceBean {

	private String mExceptionName = null;
	public String getmExceptionName() {
		return mExceptionName;
	}

	public void setmExceptionName(String mExceptionName) {
		this.mExceptionName = mExceptionName;
	}

}
