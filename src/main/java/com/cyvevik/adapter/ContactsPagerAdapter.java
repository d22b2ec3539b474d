package com.cyvevik.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of the contacts screen. getItem returns the list's own fragment instances, so callers can
 * cast them and call their methods.
 */
public class ContactsPagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> mFragmentList;

	public ContactsPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragmentList) {
		super(fragmentManager);
		mFragmentList = fragmentList;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragmentList.get(position);
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}

}
