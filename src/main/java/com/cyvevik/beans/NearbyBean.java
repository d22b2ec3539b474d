/*
 * Wraps a list of NearbyUsersBean entries with the inherited exception name. The setter stores the
 * caller's list reference rather than a copy, and the list is null until set.
 */
package com.cyvevik.beans;

import java.util.List;

public class NearbyBean extends BaseServiceBean
{
	public List<NearbyUsersBean> getmNearbyUsersBeanList() {
		return mNearbyUsersBeanList;
	}

	public void setmNearbyUsersBeanList(List<NearbyUsersBean> mNearbyUsersBeanList) {
		this.mNearbyUsersBeanList = mNearbyUsersBeanList;
	}

	private List<NearbyUsersBean> mNearbyUsersBeanList;
}
