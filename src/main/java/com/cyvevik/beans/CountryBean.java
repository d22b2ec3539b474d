/*
 * Holds one country's flag name, country name, country code as text, and a minimum and maximum
 * length.
 */
package com.cyvevik.beans;

public class CountryBean {

	public String mFlagName;
	public String mCountryName;
	public String mCountryCode;
	public int mMinLength;
	public int mMaxLength;
	public CountryBean()
	{
		
	}
	
}
