/*
 * Shows recent chats loaded by a CursorLoader from the chat list provider URI, filtered by the
 * search box and newest first. Typing updates the filter and restarts loader 0, and onLoadFinished
 * swaps the result into the adapter, which is wrapped in a swing-in animation adapter. A tap opens
 * ChatActivity for that row's friend id, and a long press asks before deleting the chat and its
 * messages. Between onResume and onPause, a Timer deletes auto-delete messages that were seen at
 * least 30 seconds ago.
 */
package com.cyvevik.fragments;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.cyvevik.ChatActivity;
import com.cyvevik.R;
import com.cyvevik.adapter.ChatListAdapter;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.typeface.AppTypeFace;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is used to display list of chats
 * 
 */
public class ChatListFragment extends ListFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

	// Final variables
	private final int INTENT_CHAT_ACTIVITY = 11;

	// Variables for layout element of the class
	private ListView mRecentChatListView;
	private View mChatView;
	private EditText mSearchET;
	private TextView mEmptyTV;
	private ProgressBar mLoadingPB;

	// Variables used locally in this class
	private ChatListAdapter mChatListAdapter;
	private String mCurFilter;
	private boolean mIsListAnimated = false;
	private AnimationAdapter mAnimationAdapter;
	private Timer mAutoDeleteMessageTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("On create ", "Chat Fragment");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mChatView = inflater.inflate(R.layout.fragment_chat_list, container, false);
		mChatView.setBackgroundColor(getResources().getColor(R.color.c_white));

		initializeNormalVariables();
		initializeLayoutVariables();
		setHeaderView();

		return mChatView;
	}

	/**
	 * This method is used to linked layout variables of this class
	 */
	private void initializeLayoutVariables() {

		Typeface regularTF = AppTypeFace.getAppTypeface(getActivity().getApplicationContext())
				.getTypeFaceProximaNovaRegular();

		// Reference the loading progress bar
		mLoadingPB = (ProgressBar) mChatView.findViewById(R.id.pb_loading);

		// Reference empty view
		mEmptyTV = (TextView) mChatView.findViewById(android.R.id.empty);

		// Referencing the search edit text
		mSearchET = (EditText) mChatView.findViewById(R.id.et_search);

		// Setting the normal typeface to views
		mSearchET.setTypeface(regularTF);
		mEmptyTV.setTypeface(regularTF);

		// Adding event listener for search view editext
		mSearchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence newText, int arg1, int arg2, int arg3) {
				// Updating the curfilter
				mCurFilter = newText.toString().trim().length() > 0 ? newText.toString() : null;
			}

			@Override
			public void beforeTextChanged(CharSequence newText, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Restarting the loader
				getLoaderManager().restartLoader(0, null, ChatListFragment.this);
			}

		});
	}

	/**
	 * This method used to initialize normal variables
	 */
	private void initializeNormalVariables() {

		// The adapter starts without a cursor and gets one in onLoadFinished.
		mChatListAdapter = new ChatListAdapter(getActivity(), this, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The wrapper is what the list view receives, so row animation goes through it while the
		// data stays in mChatListAdapter.
		mAnimationAdapter = new SwingBottomInAnimationAdapter(mChatListAdapter);
		mAnimationAdapter.setAbsListView(getListView());
		// Setting the adapter
		mRecentChatListView = getListView();
		mRecentChatListView.setAdapter(mAnimationAdapter);

		mRecentChatListView.setOnItemClickListener(this);

		mRecentChatListView.setOnItemLongClickListener(this);

		// initialize the loader
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the search edit text
		mSearchET.setText("");
		callTimerForAutoDeleteMessage();
	}
	private void callTimerForAutoDeleteMessage() {
		final ContentResolver resolver = getActivity().getContentResolver();
		Cursor cursor = null;
		try{
		// This first query is only a check for pending work: any auto-delete chat or image message
		// whose status is read. The timer starts only if a row exists and no timer is already
		// running, so repeated resumes do not stack timers.
		cursor = resolver.query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, new String[] { },
				"(message_type = ? OR message_type = ? ) AND ( message_status = ? OR message_status = ? )",
				new String[] { String.valueOf(AppConstants.MT_CHAT_AUTO_DEL), String.valueOf(AppConstants.MT_IMAGE_AUTO_DEL) ,String.valueOf(AppConstants.MS_READ_AND_SENT),String.valueOf(AppConstants.MS_READ_NOT_SENT)}, null);
		Log.e("-----","-----"+cursor.getCount());
		if (cursor != null &&  cursor.moveToFirst() && mAutoDeleteMessageTimer == null) {
			mAutoDeleteMessageTimer = new Timer();
			// Runs on the Timer's own thread with no delay, then every 1000 ms, each time querying
			// again through the same ContentResolver.
			mAutoDeleteMessageTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					Cursor cursor = null;
					try{
					// seen image/video msg, this query will get all message to be delete
					cursor = resolver.query(
							AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
							new String[] { "_id", "message" , "message_type" , "time_seen"},
							"(message_status = ? OR message_status = ? ) AND ( message_type = ? OR message_type = ? ) AND ( ("+System.currentTimeMillis()+"-time_seen) >= 30000 ) ",
							new String[] { String.valueOf(AppConstants.MS_READ_NOT_SENT) ,  String.valueOf(AppConstants.MS_READ_AND_SENT) ,String.valueOf(AppConstants.MT_CHAT_AUTO_DEL),String.valueOf(AppConstants.MT_IMAGE_AUTO_DEL)}, null);
					if (cursor != null && cursor.moveToFirst()) {
						do {

							long timeseen = cursor.getLong(cursor
									.getColumnIndexOrThrow("time_seen"));
							int mPrimaryKey = cursor
									.getInt(cursor
											.getColumnIndexOrThrow("_id"));
							int seenTime = (int) ((System.currentTimeMillis() - timeseen) / 1000);


							int messageType = cursor.getInt(cursor
									.getColumnIndexOrThrow("message_type"));
							// For auto-delete images, the message column holds a file path, and
							// that file is removed before the row.
							if(messageType == AppConstants.MT_IMAGE_AUTO_DEL){
								File receivedImageFile = new File(
								cursor
								.getString(cursor
										.getColumnIndexOrThrow("message")));
								if(receivedImageFile != null){
									receivedImageFile.delete();
								}
								}

							// Each row is deleted on its own by primary key, so only rows this
							// query selected are removed.
							resolver.delete(
									AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
											  "_id= ? ",
									new String[] { String.valueOf(mPrimaryKey) });
							Log.e("message gets deleted"+cursor.getString(cursor
									.getColumnIndexOrThrow("message")) , "ok");
										} while (cursor.moveToNext());
									}
					}
					finally{
					// Each tick closes its own cursor in finally, even when a delete throws.
					if(cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
				}
			}, 0, 1000);
		}
		}
		finally{
		// This closes only the check cursor; the timer task opens and closes its own cursors.
		if(cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling and nulling the timer lets the next onResume pass the null check and start a
		// new one.
		if (mAutoDeleteMessageTimer != null) {
			mAutoDeleteMessageTimer.cancel();
			mAutoDeleteMessageTimer.purge();
			mAutoDeleteMessageTimer = null;
		}		}
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// The search text is wrapped in wildcards for the LIKE on name. For example, "ann" becomes
		// "%ann%" and matches "Joanna". A null filter gives "%", which matches every non-null
		// name.
		String selectionArgs[] = new String[1];
		if (mCurFilter != null) {
			selectionArgs[0] = "%" + mCurFilter.trim() + "%";
		} else {
			selectionArgs[0] = "%";
		}

		// Creating cursor loader
		return new CursorLoader(getActivity(), AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES,
				new String[] { "_id", "last_message",
						"group_or_chat_id", "name",
						"image_url", "presence",
						"contact_id", "pin" },
				"name" + " LIKE ?", selectionArgs, "time_last_modified"
						+ " DESC ");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		// The search box is disabled only when there are no chats at all. If a filter finds
		// nothing, the box stays enabled so the user can change the text.
		if (data.getCount() <= 0 && mCurFilter == null) {
			mSearchET.setEnabled(false);
		} else {
			mSearchET.setEnabled(true);
		}
		mChatListAdapter.swapCursor(data);
		mLoadingPB.setVisibility(View.GONE);

		// The swing-in animation is reset only on the first load, so later reloads from typing do
		// not animate again.
		if (!mIsListAnimated) {
			mAnimationAdapter.reset();
			mAnimationAdapter.setShouldAnimate(true);
			mIsListAnimated = true;
		}

		mChatListAdapter.notifyDataSetChanged();

		// The empty view tells the two cases apart: no chats at all, or no match for the current
		// search.
		if (mCurFilter == null) {
			mEmptyTV.setText(R.string.txt_no_recent_chats);
		} else {
			mEmptyTV.setText(R.string.txt_no_result_found);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

		// The adapter lets go of the old cursor when the loader resets.
		mChatListAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The friend id comes from the row view's tag. If the tag is null, the tap does nothing.
		Long friendId = (Long) view.getTag(R.id.id_friendId);

		if (friendId != null) {
			// Tapping a chat whose id equals the logged-in user's id shows a toast instead of
			// opening a chat.
			if (friendId != AppPreferences.getInstance(getActivity().getApplicationContext()).getUserId()) {

				// Intent to chat activity
				Intent chatActivityIntent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
				chatActivityIntent.putExtra("friendId", friendId);
				chatActivityIntent.putExtra("show_name", (String) view.getTag(R.id.tv_name));

				// Starting it for a result means onActivityResult reloads the list when the chat
				// closes, so the latest message and ordering show up.
				startActivityForResult(chatActivityIntent, INTENT_CHAT_ACTIVITY);
			} else {
				Toast.makeText(getActivity(), R.string.txt_same_loginId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Method used to change the ui of header view
	 */
	private void setHeaderView() {

		// Getting the referene to the header text view
		mChatView.findViewById(R.id.tv_header).setBackgroundResource(R.drawable.logo_small);
		mChatView.findViewById(R.id.tv_common).setVisibility(View.VISIBLE);
		mChatView.findViewById(R.id.tv_common).setBackgroundResource(0);

		// The header shows the small logo without a back button, and the common header view ends
		// up hidden.
		mChatView.findViewById(R.id.iv_back).setVisibility(View.GONE);
		mChatView.findViewById(R.id.tv_common).setVisibility(View.GONE);

	}

	/**
	 * method to show dailog
	 * 
	 * @param view
	 *            : view of selected item
	 */
	private void showDailogForDeleteMessage(final View view) {

		final Typeface normalTF = AppTypeFace.getAppTypeface(getActivity()).getTypeFaceProximaNovaRegular();
		// Creating the dialog
		final Dialog dialog = new Dialog(getActivity(), R.style.ThemeDialogCustom);

		// Setting the content view of dialog
		dialog.setContentView(R.layout.dialog_delete_message);

		// Getting reference of ok and cancel button
		TextView mOkTV = (TextView) dialog.findViewById(R.id.tv_ok);
		TextView mCancelTV = (TextView) dialog.findViewById(R.id.tv_cancel);
		TextView mMessageTV = (TextView) dialog.findViewById(R.id.tv_dialog_message);
		mMessageTV.setText(R.string.txt_delete_chat_list_confiramtion_message);
		TextView mHeadingTV = (TextView) dialog.findViewById(R.id.tv_heading);
		mHeadingTV.setTypeface(normalTF, Typeface.BOLD);
		mMessageTV.setTypeface(normalTF);
		mOkTV.setTypeface(normalTF);
		mCancelTV.setTypeface(normalTF);
		// Adding click event listener on ok button
		mOkTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The id is read when OK is pressed. A null or 0 id only dismisses the dialog.
				Long friendId = (Long) view.getTag(R.id.id_friendId);
				if (friendId != null && friendId != 0) {
					// Both the chat list entry and every message with the same group_or_chat_id
					// are deleted.
					getActivity().getContentResolver().delete(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES,
							"group_or_chat_id = ?", new String[] { String.valueOf(friendId) });
					getActivity().getContentResolver().delete(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
							"group_or_chat_id = ?", new String[] { String.valueOf(friendId) });

					// Sends the local "intent_filter_unread_message" broadcast so receivers
					// registered for that action can refresh after the deletion.
					LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity()
							.getApplicationContext());
					// Creating the intent to pass the data to the broadcast
					// receiver
					Intent broadCastIntent = new Intent("intent_filter_unread_message");
					// Broadcasting the intent
					broadcastManager.sendBroadcast(broadCastIntent);

					NotificationManager mNotificationManager = (NotificationManager)getActivity().getSystemService(
							Context.NOTIFICATION_SERVICE);
					// Cancels the notification posted under the friend id's int value.
					mNotificationManager.cancel(friendId.intValue());

				}
				dialog.dismiss();
			}
		});

		mCancelTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		showDailogForDeleteMessage(view);
		// Returning true consumes the long press, so onItemClick does not also fire for that
		// gesture.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case INTENT_CHAT_ACTIVITY:
				// Restarts loader 0 with the current filter when ChatActivity returns.
				getLoaderManager().restartLoader(0, null, this);
				break;

		}
	}
}
