/*
 * Wraps a list of SingleUserBean entries with the inherited exception name. The setter stores the
 * given list reference, and the list is null until set.
 */
package com.cyvevik.beans;

import java.util.List;

public class UserRequestBean extends BaseServiceBean
{
	public List<SingleUserBean> getmSingleUserBeanList() {
		return mSingleUserBeanList;
	}

	public void setmSingleUserBeanList(List<SingleUserBean> mSingleUserBeanList) {
		this.mSingleUserBeanList = mSingleUserBeanList;
	}

	private List<SingleUserBean> mSingleUserBeanList;
}
