/*
 * Describes one user in a nearby list: pin, name, country code, phone number, photo, status text
 * and user id, plus invitation status, distance and coordinates. Each field is private with a
 * get/set pair that stores or returns the value unchanged. No field is checked or derived from
 * another.
 */
package com.cyvevik.beans;

public class NearbyUsersBean
{
	private String mMyPin;
	private String mName;
	private int mCountryCode;
	private String mPhoneNumber;
	private String mPhoto;
	private String mStatusPost;
	private long mUserID;
	/**
	 * Invitation status is a raw int with no range check, and it reads 0 until set.
	 */
	private int mInvitationStatus;
	/**
	 * Distance is stored as given and is not computed from the latitude and longitude fields; all
	 * three doubles start at 0.0.
	 */
	private double mDistance;
	private double mLongitude;
	private double mLatitude;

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

	public long getmUserID() {
		return mUserID;
	}

	public void setmUserID(long mUserID) {
		this.mUserID = mUserID;
	}

	public int getmInvitationStatus() {
		return mInvitationStatus;
	}

	public void setmInvitationStatus(int mInvitationStatus) {
		this.mInvitationStatus = mInvitationStatus;
	}

	public double getmDistance() {
		return mDistance;
	}

	public void setmDistance(double mDistance) {
		this.mDistance = mDistance;
	}

	public double getmLongitude() {
		return mLongitude;
	}

	public void setmLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}

	public double getmLatitude() {
		return mLatitude;
	}

	public void setmLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

}
