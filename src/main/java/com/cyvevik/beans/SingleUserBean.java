/*
 * Holds one user's pin, name, country code, phone number, photo, status text, distance and user
 * id, and is the element type of the list in UserRequestBean.
 */
package com.cyvevik.beans;

	public class SingleUserBean
	{
		private String mRequestID;
		private String mMyPin;
		private String mName;
		private int mCountryCode;
		private String mPhoneNumber;
		private String mPhoto;
		private String mStatusPost;
		/**
		 * Distance is a String here, unlike the double in NearbyUsersBean, so it must be parsed
		 * before any arithmetic.
		 */
		private String mDistance;
		/**
		 * The user id is a primitive long and reads 0 until set.
		 */
		private long mUserID;
		
		public String getmMyPin() {
			return mMyPin;
		}
		public void setmMyPin(String mMyPin) {
			this.mMyPin = mMyPin;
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
		public String getmPhoneNumber() {
			return mPhoneNumber;
		}
		public void setmPhoneNumber(String mPhoneNumber) {
			this.mPhoneNumber = mPhoneNumber;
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
		public String getmDistance() {
			return mDistance;
		}
		public void setmDistance(String mDistance) {
			this.mDistance = mDistance;
		}
		public long getmUserID() {
			return mUserID;
		}
		public void setmUserID(long mUserID) {
			this.mUserID = mUserID;
		}
		
		
	}
