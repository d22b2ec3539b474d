/*
 * A ScrollView whose touch handler declines every event it receives, so ScrollView's own
 * touch-driven scrolling never runs.
 */
package com.cyvevik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Custom scroll view
 */
public class AppVerticalScrollView extends ScrollView {

	public AppVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AppVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppVerticalScrollView(Context context) {
		super(context);
	}

	/**
	 * Stop vertical scrolling
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false reports the event as unhandled, so ScrollView's drag handling is skipped
		// and the event passes back up to the parent view.
		return false;
	}

}
