package com.cyvevik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.fragments.ChatListFragment;
import com.cyvevik.fragments.ContactFragment;
import com.cyvevik.fragments.MoreFragment;
import com.cyvevik.fragments.ProfileFragment;
import com.cyvevik.xmpp.services.XMPPMainSerivce;

/**
 * Main screen: Chats, Contacts and Profile tabs, and the More menu shown over the current tab.
 */
public class TabActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Fragment tags by tab index (TAB_CHAT, TAB_CONTACT, TAB_PROFILE)
	 */
	private static final String[] TAB_TAGS = { AppConstants.TAG_CHAT_FRAGMENT,
			AppConstants.TAG_CONTACTS_FRAGMENT, AppConstants.TAG_PROFILE_FRAGMENT };

	private TextView[] mTabTV;
	private TextView mChatBadgeTV, mProfileBadgeTV;
	private AppPreferences mAppPreferences;
	/**
	 * Tab shown under the More menu
	 */
	private int mCurrentTab = AppConstants.TAB_CHAT;

	/**
	 * Unread messages changed (chat deleted, message received)
	 */
	private BroadcastReceiver mUnreadMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUnreadIndicator();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab);
		mAppPreferences = AppPreferences.getInstance(getApplicationContext());
		initializeLayoutVariables();
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				mUnreadMessageReceiver, new IntentFilter(AppConstants.IF_UNREAD_MESSAGE));
		// keeps the XMPP connection up while the tabs are used
		XMPPMainSerivce.start(getApplicationContext());
		changeVisiblityOfContactRequest(mAppPreferences.getUserRequestCount());
		showTab(AppConstants.TAB_CHAT);
	}

	private void initializeLayoutVariables() {
		mTabTV = new TextView[] { (TextView) findViewById(R.id.tv_tab_chat),
				(TextView) findViewById(R.id.tv_tab_contacts),
				(TextView) findViewById(R.id.tv_tab_profile),
				(TextView) findViewById(R.id.tv_tab_more) };
		for (TextView tabTV : mTabTV) {
			tabTV.setOnClickListener(this);
		}
		mChatBadgeTV = (TextView) findViewById(R.id.tv_badge_chat);
		mProfileBadgeTV = (TextView) findViewById(R.id.tv_badge_profile);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// messages read in a chat change the count without a broadcast
		refreshUnreadIndicator();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
				mUnreadMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_tab_chat:
			showTab(AppConstants.TAB_CHAT);
			break;
		case R.id.tv_tab_contacts:
			showTab(AppConstants.TAB_CONTACT);
			break;
		case R.id.tv_tab_profile:
			showTab(AppConstants.TAB_PROFILE);
			break;
		case R.id.tv_tab_more:
			showMore();
			break;
		}
	}

	/**
	 * Shows the given tab and removes the More menu if it is open.
	 */
	private void showTab(int tab) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment moreFragment = fragmentManager.findFragmentByTag(AppConstants.TAG_MORE_FRAGMENT);
		if (moreFragment != null) {
			transaction.remove(moreFragment);
		}
		// tab fragments are created once and then only shown or hidden
		for (int i = AppConstants.TAB_CHAT; i <= AppConstants.TAB_PROFILE; i++) {
			Fragment fragment = fragmentManager.findFragmentByTag(TAB_TAGS[i]);
			if (i == tab) {
				if (fragment == null) {
					transaction.add(R.id.fl_tab_container, createTabFragment(i), TAB_TAGS[i]);
				} else {
					transaction.show(fragment);
				}
			} else if (fragment != null) {
				transaction.hide(fragment);
			}
		}
		transaction.commit();
		mCurrentTab = tab;
		setSelectedTab(tab);
	}

	private Fragment createTabFragment(int tab) {
		switch (tab) {
		case AppConstants.TAB_CONTACT:
			return new ContactFragment();
		case AppConstants.TAB_PROFILE:
			return new ProfileFragment();
		default:
			return new ChatListFragment();
		}
	}

	/**
	 * Adds the More menu over the current tab; MoreFragment removes itself by its tag.
	 */
	private void showMore() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentByTag(AppConstants.TAG_MORE_FRAGMENT) == null) {
			fragmentManager.beginTransaction()
					.add(R.id.fl_tab_container, new MoreFragment(), AppConstants.TAG_MORE_FRAGMENT)
					.commit();
		}
		setSelectedTab(AppConstants.TAB_MORE);
	}

	/**
	 * Called by MoreFragment when the menu closes, through its cross (AppConstants.CROSS) or after
	 * opening Nearby (4): the tab shown before More comes back.
	 */
	public void setCurrentTabAfterClosingMore(int closedBy) {
		// runs the removal MoreFragment may have committed, so it is not removed twice
		getSupportFragmentManager().executePendingTransactions();
		showTab(mCurrentTab);
	}

	/**
	 * Stores the pending friend request count and shows it on the Profile tab.
	 */
	public void changeVisiblityOfContactRequest(int pendingCount) {
		mAppPreferences.setUserRequestCount(pendingCount);
		setBadge(mProfileBadgeTV, pendingCount);
	}

	/**
	 * Counts received messages not seen yet and shows the count on the Chats tab.
	 */
	private void refreshUnreadIndicator() {
		int unreadCount = 0;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
					new String[] { "time_seen" }, "time_seen = ? AND conversation_type = ?",
					new String[] { String.valueOf(0), String.valueOf(AppConstants.CT_RECEIVED) },
					null);
			if (cursor != null) {
				unreadCount = cursor.getCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		setBadge(mChatBadgeTV, unreadCount);
	}

	private void setBadge(TextView badgeTV, int count) {
		if (count > 0) {
			badgeTV.setText(String.valueOf(count));
			badgeTV.setVisibility(View.VISIBLE);
		} else {
			badgeTV.setVisibility(View.GONE);
		}
	}

	private void setSelectedTab(int tab) {
		for (int i = 0; i < mTabTV.length; i++) {
			if (i == tab) {
				mTabTV[i].setBackgroundResource(R.color.c_blue);
				mTabTV[i].setTextColor(getResources().getColor(R.color.c_white));
			} else {
				mTabTV[i].setBackgroundResource(0);
				mTabTV[i].setTextColor(getResources().getColor(R.color.c_pin_selected_other_text));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super hands the results of fragment requests (5, 11, 12) to the fragments
		super.onActivityResult(requestCode, resultCode, data);
	}
}
