/*
 * Carries a service response that holds a list of pending nearby-user requests, along with the
 * shared BaseServiceBean fields.
 */
package com.cyvevik.network.beans;

import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.beans.NearbyUsersBean;

import java.util.ArrayList;
import java.util.List;

public class NearByPendingBean extends BaseServiceBean {
    /**
     * Starts as an empty list, so the getter returns a non-null list until the setter replaces it.
     */
    private List<NearbyUsersBean> mNearbyUsersRequestPendingList = new ArrayList<NearbyUsersBean>();

    public List<NearbyUsersBean> getmNearbyUsersRequestPendingList() {
        return mNearbyUsersRequestPendingList;
    }

    public void setmNearbyUsersRequestPendingList(
            List<NearbyUsersBean> nearbyUsersRequestPendingList) {
        mNearbyUsersRequestPendingList = nearbyUsersRequestPendingList;
    }

}
