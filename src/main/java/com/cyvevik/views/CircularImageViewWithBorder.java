package com.cyvevik.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.cyvevik.appconstants.AppConstants;

/**
 * Circular image view with a ring around it. The ring shows the presence: green when the user is
 * online (1), light gray otherwise.
 */
public class CircularImageViewWithBorder extends CircularImageViewWithoutBorder {

	private static final int COLOR_ONLINE = Color.rgb(76, 217, 100);
	private static final int COLOR_OFFLINE = Color.rgb(221, 221, 221);

	public CircularImageViewWithBorder(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 2 dp ring
		mBorderWidth = 2 * getResources().getDisplayMetrics().density;
		mBorderPaint.setStrokeWidth(mBorderWidth);
		mBorderPaint.setColor(COLOR_OFFLINE);
	}

	/**
	 * Sets the ring colour from the user's presence
	 * @param presence 1 online, anything else offline
	 */
	public void setPresence(int presence) {
		mBorderPaint.setColor(presence == AppConstants.PT_AVAILABLE ? COLOR_ONLINE : COLOR_OFFLINE);
		invalidate();
	}

}
