/*
 * Pairs a user id with a name and image URL, and gives static helpers that test for an id in a
 * list of these entries or strip it out.
 */
package com.cyvevik.beans;

import java.util.ArrayList;
import java.util.Iterator;

public class BroadCastUserBean {
	private long mUserId;

	private String name;
	private String url;

	/**
	 * The Long id is unboxed into a primitive, so passing null throws NullPointerException.
	 */
	public BroadCastUserBean(Long friendId, String name,String imgUrl) {
		mUserId = friendId;
		this.name = name;
		this.url = imgUrl;
	}

	/**
	 * Scans the whole list without stopping at the first match, and returns false for an empty
	 * list.
	 */
	public static boolean checkContains(ArrayList<BroadCastUserBean> selectedUsers, long userId) {
		boolean isContainUser = false;
		final Iterator<BroadCastUserBean> itr = selectedUsers.iterator();
		while (itr.hasNext()) {
			final BroadCastUserBean user = itr.next();
			if (userId == user.getUserId())
				isContainUser = true;
		}
		return isContainUser;
	}

	private long getUserId() {
		return mUserId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Removes every entry whose id equals userId through the iterator, so the list shrinks in
	 * place without ConcurrentModificationException; ids [5, 7, 5] with userId 5 leave [7].
	 */
	public static void remove(ArrayList<BroadCastUserBean> selectedUsers, Long userId){
		Iterator<BroadCastUserBean> itr = selectedUsers.iterator();
        while (itr.hasNext())
        {
            if (userId == itr.next().getUserId()) {
                itr.remove();
            }
        }
	}
}
