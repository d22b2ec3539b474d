// Stand-in for android-wheel's WheelView: draws its adapter's items around the current one and moves it by vertical drag or fling.
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	// A fling goes on as far as its speed would carry it in this time (seconds).
	private static final float FLING_TIME = 0.2f;

	private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
	private int mCurrentItem = 0;
	private WheelViewAdapter mViewAdapter;
	// Item views by row on screen, handed back to the adapter to reuse.
	private View[] mItemViews = new View[0];
	private int mItemHeight = 0;

	private Drawable mCenterDrawable;
	private GradientDrawable mTopShadow;
	private GradientDrawable mBottomShadow;

	// Pixels the finger moved the items since the current item last changed (down is positive).
	private float mScrollOffset;
	private float mLastTouchY;
	private VelocityTracker mVelocityTracker;

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			itemsChanged();
		}

		@Override
		public void onInvalidated() {
			itemsChanged();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShadowColor(0xFF111111, 0x00AAAAAA, 0x00AAAAAA);
	}

	public WheelView(Context context) {
		this(context, null);
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	public void setWheelBackground(int resource) {
		setBackgroundResource(resource);
	}

	/**
	 * The drawable over the current item.
	 */
	public void setWheelForeground(int resource) {
		mCenterDrawable = getContext().getResources().getDrawable(resource);
		invalidate();
	}

	/**
	 * Colours of the shadows fading from the top and bottom edges.
	 */
	public void setShadowColor(int start, int middle, int end) {
		int[] colors = new int[] { start, middle, end };
		mTopShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		mBottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		invalidate();
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (mViewAdapter != null)
			mViewAdapter.unregisterDataSetObserver(mDataObserver);
		mViewAdapter = viewAdapter;
		if (mViewAdapter != null)
			mViewAdapter.registerDataSetObserver(mDataObserver);
		mItemViews = new View[0];
		itemsChanged();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/**
	 * Like the real wheel, an index outside the items is ignored.
	 */
	public void setCurrentItem(int index) {
		if (index < 0 || index >= getItemsCount())
			return;
		mCurrentItem = index;
		mScrollOffset = 0;
		invalidate();
	}

	private int getItemsCount() {
		return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
	}

	private void itemsChanged() {
		mItemHeight = 0;
		int count = getItemsCount();
		if (mCurrentItem >= count)
			mCurrentItem = Math.max(0, count - 1);
		mScrollOffset = 0;
		requestLayout();
		invalidate();
	}

	/**
	 * Height of the first item as the adapter makes it, else an equal share of the view.
	 */
	private int getItemHeight() {
		if (mItemHeight == 0 && getItemsCount() > 0) {
			View view = mViewAdapter.getItem(0, null, null);
			if (view != null) {
				view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mItemHeight = view.getMeasuredHeight();
			}
		}
		if (mItemHeight == 0 && mVisibleItems > 0)
			return getHeight() / mVisibleItems;
		return mItemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(Math.max(getSuggestedMinimumHeight(), getItemHeight() * mVisibleItems),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int itemHeight = getItemHeight();
		int count = getItemsCount();
		if (itemHeight > 0 && count > 0) {
			// One row more than visible on each side, for the rows coming in while dragging.
			int half = mVisibleItems / 2 + 1;
			if (mItemViews.length != 2 * half + 1)
				mItemViews = new View[2 * half + 1];
			int centerTop = (getHeight() - itemHeight) / 2;
			for (int row = 0; row < mItemViews.length; row++) {
				int index = mCurrentItem - half + row;
				if (index < 0 || index >= count)
					continue;
				View view = mViewAdapter.getItem(index, mItemViews[row], null);
				mItemViews[row] = view;
				if (view == null)
					continue;
				// A detached TextView needs layout params once its text changes on reuse.
				if (view.getLayoutParams() == null)
					view.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
				view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
				view.layout(0, 0, width, itemHeight);
				canvas.save();
				canvas.translate(0, centerTop + (row - half) * itemHeight + mScrollOffset);
				view.draw(canvas);
				canvas.restore();
			}
			if (mCenterDrawable != null) {
				mCenterDrawable.setBounds(0, centerTop, width, centerTop + itemHeight);
				mCenterDrawable.draw(canvas);
			}
		}
		int shadowHeight = (int) (1.5 * itemHeight);
		mTopShadow.setBounds(0, 0, width, shadowHeight);
		mTopShadow.draw(canvas);
		mBottomShadow.setBounds(0, getHeight() - shadowHeight, width, getHeight());
		mBottomShadow.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int itemHeight = getItemHeight();
		if (!isEnabled() || getItemsCount() == 0 || itemHeight == 0)
			return super.onTouchEvent(event);
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastTouchY = event.getY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			mScrollOffset += event.getY() - mLastTouchY;
			mLastTouchY = event.getY();
			// Dragging down brings earlier items to the centre.
			while (mScrollOffset >= itemHeight && mCurrentItem > 0) {
				mCurrentItem--;
				mScrollOffset -= itemHeight;
			}
			while (mScrollOffset <= -itemHeight && mCurrentItem < getItemsCount() - 1) {
				mCurrentItem++;
				mScrollOffset += itemHeight;
			}
			// No dragging past the first or last item.
			if ((mCurrentItem == 0 && mScrollOffset > 0)
					|| (mCurrentItem == getItemsCount() - 1 && mScrollOffset < 0))
				mScrollOffset = 0;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int shift = Math.round(mScrollOffset / itemHeight)
					+ (int) (mVelocityTracker.getYVelocity() * FLING_TIME / itemHeight);
			mCurrentItem = Math.max(0, Math.min(getItemsCount() - 1, mCurrentItem - shift));
			endTouch();
			break;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return true;
	}

	private void endTouch() {
		mScrollOffset = 0;
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		invalidate();
	}
}
