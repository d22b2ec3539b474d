package com.cyvevik.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Shows all views of its adapter side by side in one row, which scrolls horizontally by dragging
 * when it is wider than the view.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mTouchSlop;
	private float mLastX;
	private boolean mIsDragging;

	/**
	 * True when the children must be taken from the adapter again at the next layout
	 */
	private boolean mDataChanged;

	/**
	 * Rebuilds the row whenever the adapter's data changes
	 */
	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mDataChanged = true;
		scrollTo(0, 0);
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mDataChanged) {
			// the old children are given back to the adapter as convert views
			View[] oldViews = new View[getChildCount()];
			for (int i = 0; i < oldViews.length; i++) {
				oldViews[i] = getChildAt(i);
			}
			removeAllViewsInLayout();
			mDataChanged = false;
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			for (int position = 0; position < count; position++) {
				View child = mAdapter.getView(position, position < oldViews.length ? oldViews[position] : null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
		}

		// the children one after another from the left
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		int childLeft = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			child.measure(params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(height, params.height == LayoutParams.WRAP_CONTENT
							? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
			child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth();
		}
		// keep the scroll inside the new row width
		scrollTo(Math.max(0, Math.min(getScrollX(), getMaxScrollX())), 0);
	}

	private int getMaxScrollX() {
		if (getChildCount() == 0) {
			return 0;
		}
		int rowRight = getChildAt(getChildCount() - 1).getRight() + getPaddingRight();
		return Math.max(0, rowRight - getWidth());
	}

	/**
	 * Takes the touch from the children once it moves sideways more than the touch slop
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - mLastX) > mTouchSlop) {
				mIsDragging = true;
				mLastX = event.getX();
			}
			break;
		}
		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			int scrollX = getScrollX() + (int) (mLastX - event.getX());
			scrollTo(Math.max(0, Math.min(scrollX, getMaxScrollX())), 0);
			mLastX = event.getX();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			return true;
		}
		return super.onTouchEvent(event);
	}

}
