/*
 * Wheel adapter that shows the mCountryName of each CountryBean in the given list.
 */
package com.cyvevik.adapter;

import android.app.Activity;

import com.cyvevik.beans.CountryBean;

import java.util.ArrayList;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Wheel adapter showing the country names; the wheel index is the list index.
 */
public class CountryAdapter extends AbstractWheelTextAdapter {

	private ArrayList<CountryBean> mCountryList;

	public CountryAdapter(Activity activity, ArrayList<CountryBean> countryList) {
		super(activity);
		mCountryList = countryList;
	}

	@Override
	public int getItemsCount() {
		// A null list counts as zero items.
		return mCountryList == null ? 0 : mCountryList.size();
	}

	@Override
	public CharSequence getItemText(int index) {
		return mCountryList.get(index).mCountryName;
	}

}
