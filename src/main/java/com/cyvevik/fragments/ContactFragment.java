/*
 * Hosts three contact pages (phone, PIN, favorite) in a view pager, beneath a header with three
 * tab labels, a sliding indicator image and a coloured strip. A tap on a label calls
 * setCurrentItem. Both taps and swipes then reach setViewPagerCurrentView through onPageSelected.
 * That method swaps the strip background through a TransitionDrawable, animates the label colours
 * and the indicator, and scrolls the header, which swallows touches so that it moves only in code.
 * Shared state lives in mOldPosition, the shown page numbered 1 to 3, and mInitialPosition, the
 * indicator's x offset. The end of each indicator animation updates both and re-enables taps.
 * onResume measures the views and derives the scroll and indicator offsets that later switches
 * read.
 */
package com.cyvevik.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.cyvevik.AddPinActivity;
import com.cyvevik.R;
import com.cyvevik.adapter.ContactsPagerAdapter;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends Fragment implements OnClickListener {

	/**
	 * Root view inflated in onCreateView; every view lookup in this class goes through it.
	 */
	private View mContactView;

	private HorizontalScrollView mHeaderHSV;

	private TextView mPhoneTV, mPinTV, mFavoriteTV;

	private CustomViewPager mViewPager;

	/**
	 * Moved only by TranslateAnimation with fill-after, so its drawn x offset is mInitialPosition,
	 * not a change to its layout position.
	 */
	private ImageView mIndicatorAnimIV;

	/**
	 * Created once and kept when the view is recreated; pages are child fragments of this one.
	 */
	private ContactsPagerAdapter mContactsPagerAdapter;

	/**
	 * Index order is phone, PIN, favorite; the casts in setViewPagerCurrentView rely on that
	 * order.
	 */
	private List<Fragment> mFragmentList;

	/**
	 * Header scroll targets set in onResume: the start scroll for the current page, the x that
	 * centres the PIN label, and the header's measured width, used as the scroll target for the
	 * favorite page.
	 */
	private int mScrollInitialPosition, mSecondScrollLoc, mHSVWidth;

	/**
	 * mInitialPosition is the indicator's current x offset in pixels and the start of its next
	 * slide; mOldPosition is the shown page as 1 to 3, one more than the pager index.
	 */
	private int mInitialPosition, mOldPosition = 1;

	/**
	 * Cleared by a tap that changes page and set again when the indicator animation ends, so taps
	 * during a switch are ignored, the plus label included.
	 */
	private boolean mIsClickable = true;

	private DisplayMetrics mDisplayMetrics;

	/**
	 * Header strip whose background holds either a plain page colour or a crossfading
	 * TransitionDrawable.
	 */
	private LinearLayout mViewPagerLL;

	/**
	 * Header layout params saved in onPause and reapplied in onResume.
	 */
	private LayoutParams mParams;

	/**
	 * Milliseconds shared by the background crossfade, the colour animators and the indicator
	 * slide, so all three finish together.
	 */
	private int ANIMATION_TIME = 300;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("On create ", "Contacts Fragment");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("On create viewwww", "Contacts Fragment");
		mContactView = inflater.inflate(R.layout.fragment_contact, container,
				false);

		// Must run first: the adapter needs mFragmentList, and the offsets computed later need
		// mDisplayMetrics.
		initializeNormalVariables();
		initializeLayoutVariables();
		return mContactView;
	}

	private void initializeLayoutVariables() {
		AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(getActivity());
		Typeface helveticaBoldTF = appTypeFace.getTypeFaceHelveticaNeueBold();
		Typeface helveticaMediumTF = appTypeFace
				.getTypeFaceHelveticaNeueMedium();

		mViewPagerLL = (LinearLayout) mContactView
				.findViewById(R.id.ll_view_Pager_header);
		mIndicatorAnimIV = (ImageView) mContactView
				.findViewById(R.id.iv_indicator_anim);
		mViewPager = (CustomViewPager) mContactView
				.findViewById(R.id.vp_contacts);
		mHeaderHSV = (HorizontalScrollView) mContactView
				.findViewById(R.id.hsv_view_Pager_header);

		mHeaderHSV.setSmoothScrollingEnabled(true);

		mIndicatorAnimIV.setVisibility(View.VISIBLE);

		// With the null check, a recreated view reuses the same adapter and fragment list rather
		// than building new pages.
		if (mContactsPagerAdapter == null)
			mContactsPagerAdapter = new ContactsPagerAdapter(
					getChildFragmentManager(), mFragmentList);

		mViewPager.setAdapter(mContactsPagerAdapter);

		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageSelected(int pageNumber) {
						setViewPagerCurrentView(pageNumber);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						Log.e("state", "st-ate" + state);
						// The pager is disabled while a page settles and enabled again once
						// scrolling is idle.
						if (state == ViewPager.SCROLL_STATE_IDLE) {
							Log.e("SCROLL_STATE_IDLE", "SCROLL_STATE_IDLE");
							mViewPager.setEnabled(true);
						} else if (state == ViewPager.SCROLL_STATE_SETTLING) {
							mViewPager.setEnabled(false);
						}
					}
				});

		mViewPager.setCurrentItem(0);
		// A limit of 3 covers both other pages of the three, so every child page stays attached
		// while off screen.
		mViewPager.setOffscreenPageLimit(3);

		mContactView.findViewById(R.id.iv_back).setVisibility(View.GONE);
		mPhoneTV = (TextView) mContactView.findViewById(R.id.tv_phone_contacts);
		mPinTV = (TextView) mContactView.findViewById(R.id.tv_pin_contacts);
		mFavoriteTV = (TextView) mContactView
				.findViewById(R.id.tv_favorite_contacts);

		// Starting colours are page 1's scheme: phone label white, the other two in the contact
		// "other text" colour.
		mPhoneTV.setTextColor(getResources().getColor(R.color.c_white));
		mPinTV.setTextColor(getResources().getColor(
				R.color.c_contact_selected_other_text));
		mFavoriteTV.setTextColor(getResources().getColor(
				R.color.c_contact_selected_other_text));

		mPhoneTV.setTypeface(helveticaBoldTF);
		mPinTV.setTypeface(helveticaBoldTF);
		mFavoriteTV.setTypeface(helveticaBoldTF);

		mPhoneTV.setOnClickListener(this);
		mPinTV.setOnClickListener(this);
		mFavoriteTV.setOnClickListener(this);

		mPhoneTV.setOnClickListener(this);
		mPinTV.setOnClickListener(this);
		mFavoriteTV.setOnClickListener(this);

		// Also wires the plus label to onClick.
		setHeaderView(helveticaMediumTF);

		// Consume touches so the header can't be scrolled by hand
		mHeaderHSV.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void initializeNormalVariables() {
		// Built once per fragment instance, so the three child fragments survive view recreation.
		if (mFragmentList == null) {
			mFragmentList = new ArrayList<Fragment>();
			mFragmentList.add(PhoneContactsFragment.newInstance());
			mFragmentList.add(PinConatactsFragment.newInstance());
			mFragmentList.add(FavoriteContactsFragment.newInstance());
		}

		// The screen width from these metrics places the PIN and favorite indicator targets and
		// the PIN scroll target.
		mDisplayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(mDisplayMetrics);
	}

	/**
	 * pageNumber is 0-based while mOldPosition is 1-based. Each case sets a plain colour when the
	 * page is unchanged; otherwise it loads the drawable named for the old-to-new pair and starts
	 * its crossfade. For example, going from PIN (mOldPosition 2) to page 0 loads
	 * xml_sd_pin_contact and fades it over 300 ms.
	 */
	private void setViewPagerCurrentView(int pageNumber) {
		Log.e(pageNumber + "************Inside----------------" + pageNumber,
				"set View Pager Current View old pos ->" + mOldPosition);

		switch (pageNumber) {
		case 0:
			if (mOldPosition == 1) {
				mViewPagerLL.setBackgroundResource(R.color.c_blue);
			} else {
				if (mOldPosition == 2) {
					mViewPagerLL
							.setBackgroundResource(R.drawable.xml_sd_pin_contact);
				} else if (mOldPosition == 3) {
					mViewPagerLL
							.setBackgroundResource(R.drawable.xml_sd_favorite_contact);
				}
				// Reads back the drawable the branch above just set, so that its crossfade can
				// start.
				TransitionDrawable background = (TransitionDrawable) mViewPagerLL
						.getBackground();
				background.startTransition(ANIMATION_TIME);
			}

			// Passes page numbers 1 to 3. mOldPosition still holds the previous page here, because
			// only the indicator animation's end updates it, so both calls compare against the
			// page being left.
			performTextColorAnimation(1);
			performIndicatorAnimation(1);
			// Phone label sits at the left edge, so the header returns to scroll 0.
			mHeaderHSV.smoothScrollTo(0, 0);
			((PhoneContactsFragment) mContactsPagerAdapter.getItem(pageNumber))
					.triggerCursorReset();
			break;

		case 1:
			if (mOldPosition == 2) {
				mViewPagerLL.setBackgroundResource(R.color.c_darker_gray);
			} else {
				if (mOldPosition == 1) {
					mViewPagerLL
							.setBackgroundResource(R.drawable.xml_sd_contact_pin);
				} else if (mOldPosition == 3) {
					mViewPagerLL
							.setBackgroundResource(R.drawable.xml_sd_favorite_pin);
				}

				TransitionDrawable background = (TransitionDrawable) mViewPagerLL
						.getBackground();
				background.startTransition(ANIMATION_TIME);
			}
			performTextColorAnimation(2);
			performIndicatorAnimation(2);
			// Scrolls so the PIN label is centred on screen; see the formula in onResume.
			mHeaderHSV.smoothScrollTo(mSecondScrollLoc, 0);
			((PinConatactsFragment) mContactsPagerAdapter.getItem(pageNumber))
					.triggerCursorReset();
			break;

		case 2:
			if (mOldPosition == 3) {
				mViewPagerLL.setBackgroundResource(R.color.c_orange);
			} else {
				if (mOldPosition == 1) {
					mViewPagerLL
							.setBackgroundResource(R.drawable.xml_sd_contact_favorite);
				} else if (mOldPosition == 2) {
					mViewPagerLL
							.setBackgroundResource(R.drawable.xml_sd_pin_favorite);
				}

				TransitionDrawable background = (TransitionDrawable) mViewPagerLL
						.getBackground();
				background.startTransition(ANIMATION_TIME);
			}
			performTextColorAnimation(3);
			performIndicatorAnimation(3);
			// smoothScrollTo clamps to the furthest scroll the header allows, so this shows its
			// right end with the favorite label.
			mHeaderHSV.smoothScrollTo(mHSVWidth, 0);
			((FavoriteContactsFragment) mContactsPagerAdapter
					.getItem(pageNumber)).triggerCursorReset();
			break;
		}
		// Keeps the pager on pageNumber after the header update.
		mViewPager.setCurrentItem(pageNumber);
	}

	@Override
	public void onClick(View v) {
		// Read before the gate. setCurrentItem then fires onPageSelected, which compares against
		// this value. For example, on the PIN page (index 1), tapping phone sets mOldPosition to
		// 2, blocks taps, and the background fades with xml_sd_pin_contact.
		mOldPosition = mViewPager.getCurrentItem() + 1;
		if (mIsClickable) {
			switch (v.getId()) {
			case R.id.tv_phone_contacts:

				// A tap on the current page does nothing and leaves taps enabled, since no
				// animation would re-enable them.
				if (mOldPosition != 1) {
					mIsClickable = false;
					mViewPager.setCurrentItem(0);
				}
				break;

			case R.id.tv_pin_contacts:
				if (mOldPosition != 2) {
					mIsClickable = false;
					mViewPager.setCurrentItem(1);
				}
				break;

			case R.id.tv_favorite_contacts:
				if (mOldPosition != 3) {
					mIsClickable = false;
					mViewPager.setCurrentItem(2);
				}
				break;
			// The plus label is routed here by setHeaderView.
			case R.id.tv_common:
				getActivity().startActivity(
						new Intent(getActivity(), AddPinActivity.class));
				break;
			}
		}
	}

	private void setHeaderView(Typeface helveticaMediumTF) {
		TextView headerTV = (TextView) mContactView
				.findViewById(R.id.tv_header);
		headerTV.setText(R.string.txt_contacts);
		// Resource 0 removes the header text's background.
		headerTV.setBackgroundResource(0);
		headerTV.setTypeface(helveticaMediumTF);

		TextView plusTV = (TextView) mContactView.findViewById(R.id.tv_common);

		plusTV.setBackgroundResource(R.drawable.xml_sd_plus);
		plusTV.setOnClickListener(this);
	}

	@Override
	public void onResume() {

		// Null on the first resume; after that it reapplies the params captured in onPause.
		if (mParams != null) {
			mHeaderHSV.setLayoutParams(mParams);
		}

		Log.e("In on resume contacts fragment---", "In on resume");
		// Re-read from the pager so it matches the page actually shown, also after the view was
		// recreated.
		mOldPosition = mViewPager.getCurrentItem() + 1;
		// measure(0, 0) passes UNSPECIFIED for both dimensions, so each view reports its natural
		// size even before layout; every offset below reads these sizes.
		mIndicatorAnimIV.measure(0, 0);
		mHeaderHSV.measure(0, 0);
		mViewPagerLL.measure(0, 0);
		mPhoneTV.measure(0, 0);
		mPinTV.measure(0, 0);
		mFavoriteTV.measure(0, 0);

		int halfIndicatorWidth = mIndicatorAnimIV.getMeasuredWidth() / 2;

		// Scroll x that centres the PIN label: phone width plus half the PIN width, minus half the
		// screen. For example, 300 + 120 - 360 gives 60.
		mSecondScrollLoc = (mPhoneTV.getMeasuredWidth() + (mPinTV
				.getMeasuredWidth() / 2)) - (mDisplayMetrics.widthPixels / 2);

		mHSVWidth = mHeaderHSV.getMeasuredWidth();

		// Indicator start for the current page, in the same formulas performIndicatorAnimation
		// uses. For example, phone 300 and indicator 40 give 150 - 20 = 130; screen 720, favorite
		// 200 and indicator 40 give 720 - 100 - 20 = 600.
		switch (mOldPosition) {
		case 1:
			mScrollInitialPosition = 0;
			mInitialPosition = mPhoneTV.getMeasuredWidth() / 2
					- halfIndicatorWidth;
			break;

		case 2:
			mScrollInitialPosition = mSecondScrollLoc;
			mInitialPosition = (mDisplayMetrics.widthPixels / 2)
					- halfIndicatorWidth;
			break;

		case 3:
			mScrollInitialPosition = mHSVWidth;
			mInitialPosition = (mDisplayMetrics.widthPixels - mFavoriteTV
					.getMeasuredWidth() / 2) - halfIndicatorWidth;
			break;
		}

		Log.e("Scroll Position=>" + mScrollInitialPosition, "Old position=>"
				+ mOldPosition);

		// mInitialPosition already equals the target, so the indicator "slides" from x to the same
		// x, which just places it. Old and new page are equal, so the colours are set directly
		// without animating.
		performIndicatorAnimation(mOldPosition);
		performTextColorAnimation(mOldPosition);

		// Posted on the main thread's handler, so it runs after onResume returns; it scrolls the
		// header to the current page and centres the label text.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mHeaderHSV.smoothScrollTo(mScrollInitialPosition, 0);

				mPhoneTV.setGravity(Gravity.CENTER);
				mPinTV.setGravity(Gravity.CENTER);
				mFavoriteTV.setGravity(Gravity.CENTER);
			}
		}, 10);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saved so onResume can restore the header's size.
		mParams = mHeaderHSV.getLayoutParams();
		super.onPause();
	}

	/**
	 * Animates the header text colours from the old page's scheme to the one
	 * of the given page, or sets them directly if there is no change.
	 * 
	 * @param currentPos
	 */
	private void performTextColorAnimation(int currentPos) {
		// For each target page, the selected label goes to white and the other two go to that
		// page's "other text" colour. Each animator starts from the colour its label had in the
		// old page's scheme. For example, 1 to 2: PIN goes from contact-other to white, phone from
		// white to pin-other, favorite from contact-other to pin-other. Any other mOldPosition,
		// equal pages included, sets the final colours at once.
		switch (currentPos) {
		case 1:
			if (mOldPosition == 2) {
				ValueAnimator colorAnimation1 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_pin_selected_other_text),
						getResources().getColor(R.color.c_white));
				colorAnimation1.setDuration(ANIMATION_TIME);
				colorAnimation1
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPhoneTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation1.start();

				ValueAnimator colorAnimation2 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(R.color.c_white),
						getResources().getColor(
								R.color.c_contact_selected_other_text));
				colorAnimation2.setDuration(ANIMATION_TIME);
				colorAnimation2
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPinTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation2.start();

				ValueAnimator colorAnimation3 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_pin_selected_other_text),
						getResources().getColor(
								R.color.c_contact_selected_other_text));
				colorAnimation3.setDuration(ANIMATION_TIME);
				colorAnimation3
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mFavoriteTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation3.start();
			} else if (mOldPosition == 3) {
				ValueAnimator colorAnimation1 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_fav_selected_other_text),
						getResources().getColor(R.color.c_white));
				colorAnimation1.setDuration(ANIMATION_TIME);
				colorAnimation1
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPhoneTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation1.start();

				ValueAnimator colorAnimation2 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_fav_selected_other_text),
						getResources().getColor(
								R.color.c_contact_selected_other_text));
				colorAnimation2.setDuration(ANIMATION_TIME);
				colorAnimation2
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPinTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation2.start();

				ValueAnimator colorAnimation3 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(R.color.c_white),
						getResources().getColor(
								R.color.c_contact_selected_other_text));
				colorAnimation3.setDuration(ANIMATION_TIME);
				colorAnimation3
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mFavoriteTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation3.start();
			} else {
				mPhoneTV.setTextColor(getResources().getColor(R.color.c_white));
				mPinTV.setTextColor(getResources().getColor(
						R.color.c_contact_selected_other_text));
				mFavoriteTV.setTextColor(getResources().getColor(
						R.color.c_contact_selected_other_text));
			}

			break;

		case 2:
			if (mOldPosition == 1) {
				ValueAnimator colorAnimation1 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_contact_selected_other_text),
						getResources().getColor(R.color.c_white));
				colorAnimation1.setDuration(ANIMATION_TIME);
				colorAnimation1
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPinTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation1.start();

				ValueAnimator colorAnimation2 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(R.color.c_white),
						getResources().getColor(
								R.color.c_pin_selected_other_text));
				colorAnimation2.setDuration(ANIMATION_TIME);
				colorAnimation2
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPhoneTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation2.start();

				ValueAnimator colorAnimation3 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_contact_selected_other_text),
						getResources().getColor(
								R.color.c_pin_selected_other_text));
				colorAnimation3.setDuration(ANIMATION_TIME);
				colorAnimation3
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mFavoriteTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation3.start();
			} else if (mOldPosition == 3) {
				ValueAnimator colorAnimation1 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_fav_selected_other_text),
						getResources().getColor(R.color.c_white));
				colorAnimation1.setDuration(ANIMATION_TIME);
				colorAnimation1
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPinTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation1.start();

				ValueAnimator colorAnimation2 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_fav_selected_other_text),
						getResources().getColor(
								R.color.c_pin_selected_other_text));
				colorAnimation2.setDuration(ANIMATION_TIME);
				colorAnimation2
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPhoneTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation2.start();

				ValueAnimator colorAnimation3 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(R.color.c_white),
						getResources().getColor(
								R.color.c_pin_selected_other_text));
				colorAnimation3.setDuration(ANIMATION_TIME);
				colorAnimation3
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mFavoriteTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation3.start();
			} else {
				mPinTV.setTextColor(getResources().getColor(R.color.c_white));
				mPhoneTV.setTextColor(getResources().getColor(
						R.color.c_pin_selected_other_text));
				mFavoriteTV.setTextColor(getResources().getColor(
						R.color.c_pin_selected_other_text));
			}

			break;

		case 3:
			if (mOldPosition == 1) {
				ValueAnimator colorAnimation1 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_contact_selected_other_text),
						getResources().getColor(R.color.c_white));
				colorAnimation1.setDuration(ANIMATION_TIME);
				colorAnimation1
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mFavoriteTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation1.start();

				ValueAnimator colorAnimation2 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(R.color.c_white),
						getResources().getColor(
								R.color.c_fav_selected_other_text));
				colorAnimation2.setDuration(ANIMATION_TIME);
				colorAnimation2
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPhoneTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation2.start();

				ValueAnimator colorAnimation3 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_contact_selected_other_text),
						getResources().getColor(
								R.color.c_fav_selected_other_text));
				colorAnimation3.setDuration(ANIMATION_TIME);
				colorAnimation3
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPinTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation3.start();
			} else if (mOldPosition == 2) {
				ValueAnimator colorAnimation1 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_pin_selected_other_text),
						getResources().getColor(R.color.c_white));
				colorAnimation1.setDuration(ANIMATION_TIME);
				colorAnimation1
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mFavoriteTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation1.start();

				ValueAnimator colorAnimation2 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(R.color.c_white),
						getResources().getColor(
								R.color.c_fav_selected_other_text));
				colorAnimation2.setDuration(ANIMATION_TIME);
				colorAnimation2
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPinTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation2.start();

				ValueAnimator colorAnimation3 = ValueAnimator.ofObject(
						new ArgbEvaluator(),
						getResources().getColor(
								R.color.c_pin_selected_other_text),
						getResources().getColor(
								R.color.c_fav_selected_other_text));
				colorAnimation3.setDuration(ANIMATION_TIME);
				colorAnimation3
						.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(
									ValueAnimator animator) {
								mPhoneTV.setTextColor((Integer) animator
										.getAnimatedValue());
							}
						});
				colorAnimation3.start();
			} else {
				mPhoneTV.setTextColor(getResources().getColor(
						R.color.c_fav_selected_other_text));
				mPinTV.setTextColor(getResources().getColor(
						R.color.c_fav_selected_other_text));
				mFavoriteTV.setTextColor(getResources()
						.getColor(R.color.c_white));
			}
			break;
		}
	}

	public void triggerPhoneCursorReset() {
	}

	private void performIndicatorAnimation(final int newPosition) {
		int movement = newPosition - mOldPosition;

		Log.e("New Position =>" + newPosition, "Old position=>" + mOldPosition);

		final float toXDelta;

		Log.e("Movement => " + movement,
				"Before setting params=>" + mIndicatorAnimIV.getLeft());

		// Targets are x offsets in pixels: centred under the phone label at scroll 0, screen
		// centre for PIN, and half the favorite label width in from the right edge. Any other
		// position gives 0.
		switch (newPosition) {
		case 1:
			toXDelta = mPhoneTV.getMeasuredWidth() / 2
					- mIndicatorAnimIV.getMeasuredWidth() / 2;
			break;
		case 2:
			toXDelta = (mDisplayMetrics.widthPixels / 2)
					- mIndicatorAnimIV.getMeasuredWidth() / 2;
			break;
		case 3:
			toXDelta = (mDisplayMetrics.widthPixels - mFavoriteTV
					.getMeasuredWidth() / 2) - (mIndicatorAnimIV.getMeasuredWidth() / 2);
			break;
		default:
			toXDelta = 0;
		}

		// Both x values are ABSOLUTE pixel offsets from mInitialPosition to toXDelta; the four
		// trailing zeros keep y fixed.
		TranslateAnimation translateAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, mInitialPosition, Animation.ABSOLUTE,
				toXDelta, 0, 0, 0, 0);
		translateAnimation.setDuration(ANIMATION_TIME);
		// Fill before and after hold the indicator at the start and end offsets, because the
		// animation never moves its layout position.
		translateAnimation.setFillBefore(true);
		translateAnimation.setFillAfter(true);
		mIndicatorAnimIV.startAnimation(translateAnimation);

		translateAnimation
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Commits the new page and offset so the next slide starts here, then
						// reopens taps.
						mOldPosition = newPosition;
						mInitialPosition = (int) toXDelta;
						mIsClickable = true;
					}
				});
	}

	/**
	 * @return the current page index of the view pager, or 0 if there is none
	 */
	public int getViewPagerCurrentPageNumber() {
		// Returns the 0-based pager index, unlike the 1-based mOldPosition, and 0 before the view
		// exists.
		return mViewPager != null ? mViewPager.getCurrentItem() : 0;
	}

}
