/*
 * Callback contract through which a finished service call delivers its result bean.
 */
package com.cyvevik.interfaces;

import com.cyvevik.beans.BaseServiceBean;

public interface ResponseListener {
	public void onResponse(BaseServiceBean baseBean);
}
