/*
 * Holds a user id and status text with the exception name inherited from BaseServiceBean. Until
 * set, the id reads 0 and the text reads null.
 */
package com.cyvevik.beans;

public class UpdateStatusBean extends BaseServiceBean {
	
	private long mUserID;
	private String mStatusPost;
	public long getmUserID() {
		return mUserID;
	}
	public void setmUserID(long mUserID) {
		this.mUserID = mUserID;
	}
	public String getmStatusPost() {
		return mStatusPost;
	}
	public void setmStatusPost(String mStatusPost) {
		this.mStatusPost = mStatusPost;
	}
}
