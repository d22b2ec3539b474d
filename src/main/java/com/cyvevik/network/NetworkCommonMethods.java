package com.cyvevik.network;

import android.content.Context;

import com.cyvevik.network.asynctask.ContactBookAsyncTask;
import com.cyvevik.network.beans.RequestBean;

/**
 * This class contains methods which are responsible for making service calls.
 */
public class NetworkCommonMethods {

    /**
     * This methods calls web service to update contact book in background
     * @param context
     */
    public static void callContactBookWebService(Context context) {
        RequestBean requestBean = new RequestBean();
        requestBean.setContext(context);
        // No progress dialog is requested, so this background sync needs only a context and no
        // activity.
        requestBean.setLoader(false);
        new ContactBookAsyncTask(requestBean).execute();       
    }
    
}
