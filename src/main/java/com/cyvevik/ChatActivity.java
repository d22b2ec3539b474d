/*
 * Runs a one-to-one or group chat screen. Messages for the chat id are read through a loader into
 * ChatAdapter, and new text, images, audio, video, contacts and locations go out through
 * XMPPManager; file messages are then uploaded by a background task. A single click, touch and
 * long-click handler serves most views and switches on view id. Together with the two audio timer
 * runnables it drives a small recorder state machine and a panel of five image slots backed by
 * mImageFilePathList. Unsent text is kept as a per-chat draft row: it is loaded in onCreate and
 * written back in onDestroy.
 */
package com.cyvevik;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.adapter.ChatAdapter;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.appconstants.GroupUtils;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppSoundHelper;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.apputils.AudioRecorder;
import com.cyvevik.beans.AddPinBean;
import com.cyvevik.beans.BaseXmppMessageBean;
import com.cyvevik.beans.ContactMessageBean;
import com.cyvevik.beans.UserProfileBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.croper.PlayVideoActivity;
import com.cyvevik.croper.TakeImageClass;
import com.cyvevik.filetransfer.FileDeleteCustom;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.AddPinAsyncTask;
import com.cyvevik.network.asynctask.UploadFileAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.RoundedSquareImageViewWithoutBorder;
import com.cyvevik.xmpp.XMPPManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements OnClickListener, TextWatcher, LoaderManager.LoaderCallbacks<Cursor>, OnTouchListener, OnLongClickListener {
	private static final String				TAG											= "ChatActivity";
	/**
	 * Holds the chat id while this screen is between onResume and onStop, and -1 once it stops. It
	 * is public and static, so other code can tell which chat is showing.
	 */
	public static long						sCurrentFriendId;
	/**
	 * Set to true when a message row is long-pressed. It is static and is not reset here.
	 */
	public static boolean					sIsItemLongClick;

	private long							mFriendId;
	private String							mDisplayName, mUserName;
	private boolean							isGroupChat;
	private ListView						mChatListView;
	private TextView						mHeaderTV, mTextSendTV, mImageSendTV, mAudioAttachTV, mEmptyTV, mAudioTimeTV;
	private EditText						mMessageET;
	private ImageView						mTextLockIV, mImageLockIV, mAudioCancelIV, mAudioRecordIV;
	/**
	 * Five thumbnail slots that line up with mDeleteImageChatIV by index. Slot i shows
	 * mImageFilePathList entry i, and the slot just after the last image can act as the "+"
	 * button.
	 */
	private RoundedSquareImageViewWithoutBorder[]	mImageChatIV;
	private ImageView[]						mDeleteImageChatIV;
	/**
	 * View id of the slot that currently shows the "+" picker button, or -1 when no slot does (the
	 * list is empty or all five slots are full).
	 */
	private int								mPlusIconId									= -1;

	private AppSoundHelper					mAppSoundHelper;

	private ChatAdapter						mChatAdapter;
	private LinearLayout					mTextChatLL, mImageChatLL, mAudioChatLL;
	private ProgressBar						mAudioProgressPB, mLoadingPB;

	/**
	 * Number of received messages in this chat whose time_seen is 0, counted once at creation.
	 * onLoadFinished uses it to scroll to the first unread one.
	 */
	private int								mUnreadReceivedCount;

	private TakeImageClass					mTakeImageClass;
	private AudioRecorder					mAudioRecord;
	private PresenceUpdateBroadcast			mPresenceUpdateBroadcast;

	private Handler							mAudioHandler;
	/**
	 * Paths or content URIs of the images picked for sending. The same list is handed to
	 * mTakeImageClass, and onActivityResult may replace it with a new list.
	 */
	private ArrayList<String>				mImageFilePathList;

	private ArrayList<ContactMessageBean>	mContactAttachmentBean;

	/**
	 * mIsShowTime is true while a left swipe has the adapter showing message times. mIsScrolled
	 * marks that the list scrolled during the current touch. mIsUnreadReceivedFound asks for one
	 * scroll to the unread messages.
	 */
	private boolean							mIsAutoDelete, mIsShowTime, mIsScrolled, mIsUnreadReceivedFound;
	protected boolean						mIsLongClickShown;
	/**
	 * mAudioDurarion counts recorded seconds and mAudioPlayDurarion counts played seconds; both
	 * are raised by the one-second runnables at the end of the class. mFileType is the last
	 * attachment type returned.
	 */
	private int								mAudioDurarion, mAudioPlayDurarion, mFileType;

	public final int						REQUEST_CODE_ADD_ATTACHMENT					= 10;

	/**
	 * Touch coordinates for swipe detection. x1 and y1 are the gesture start, and x1 == 0 means no
	 * start has been recorded yet.
	 */
	private float							x1, x2, y1;
	/**
	 * Draft text as last read from the draft table, or null when this chat has no draft row.
	 * storeDraftMessageInDb chooses insert, update or delete by comparing the field against it.
	 */
	private String							mDraftMessage								= null;

	// default minimum displacement to start a fling
	private final int						MAX_DISTANCE								= 60;
	/**
	 * The swipe must pass both MAX_DISTANCE and MIN_DISTANCE. Because MAX_DISTANCE is the larger,
	 * a leftward move of more than 60 pixels is what triggers it.
	 */
	private final int						MIN_DISTANCE								= 20;
	/**
	 * The most vertical drift, in pixels, a move may have and still count as a horizontal swipe.
	 */
	private final float						MAX_Y_MOVEMENT								= 20.0f;

	private XMPPManager						mXMPPManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fetching the connection object from XMPPManager
		mXMPPManager = XMPPManager.getInstance(getApplicationContext());
		mAppSoundHelper = AppSoundHelper.getInstance(getApplicationContext());

		Intent friendData = getIntent();
		if (friendData != null) {
			// A missing "friendId" extra reads as -1, which ends the activity a few lines below.
			mFriendId = friendData.getLongExtra("friendId", -1);
			mUserName = friendData.getStringExtra("show_name");
			// GroupUtils decides from the raw name whether this is a group. Group chats show a
			// derived display name and send through the group path.
			if (GroupUtils.isGroupChat(mUserName)) {
				isGroupChat = true;
				mDisplayName = GroupUtils.getGroupDisplayName(mUserName);
			} else {
				mDisplayName = mUserName;
			}
			// Capitalises only the first character, so "alice" becomes "Alice". An empty name
			// would throw here.
			mDisplayName = mDisplayName.substring(0, 1).toUpperCase() + mDisplayName.substring(1);
		}
		Log.e("FREINFID", mFriendId + " name : " + mUserName + " groupname : " + mDisplayName);
		if (mFriendId == -1) {
			finish();
		}
		setContentView(R.layout.activity_chat);

		// Order matters here. initializeNormalVariables creates mChatAdapter before
		// initializeLayoutVariables attaches it and starts the loader. setHeaderView then
		// truncates the display name that the lock check in initializeLayoutVariables has already
		// measured.
		initializeNormalVariables();
		initializeLayoutVariables();
		setHeaderView();
		mDraftMessage = null;
		// Loads any saved draft for this chat so the user can carry on typing where they left off.
		Cursor cursor = this
				.getContentResolver()
				.query(AppContentProvider.CONTENT_URI_DRAFT_MESSAGES,
						new String[] {
								"message", "auto_delete"
						},
						"user_id= ?",
						new String[] {
							String.valueOf(mFriendId)
						}, null);
		if (cursor != null && cursor.moveToFirst()) {
			mDraftMessage = cursor
					.getString(cursor
							.getColumnIndexOrThrow("message"));
			// Appending into the still-empty field fires the text watchers, which enables the send
			// button.
			mMessageET.append(mDraftMessage);

			// 7 marks an auto-delete draft
			if (cursor
					.getInt(cursor
							.getColumnIndexOrThrow("auto_delete")) == 7) {
				// Remembers that the stored draft is auto-delete, so storeDraftMessageInDb can
				// tell whether the lock state has changed.
				mIsAutoDelete = true;
				mTextLockIV.setSelected(true);
				mImageLockIV.setSelected(true);
			}
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Published on every resume, so the value is current again after the screen returns from
		// the background.
		sCurrentFriendId = mFriendId;
	}

	/**
	 * function responsible to get the draft message string, get the compare it with the message string currently typed and put in db with autoDelete property and also to delete the previous message
	 * 
	 */
	private final void storeDraftMessageInDb()
	{
		// The text is trimmed, so a field holding only blanks counts as empty and leads to the
		// draft being deleted.
		String currentDraftMessageString = mMessageET.getText().toString().trim();
		// There are three cases. With no draft row and some text, a row is inserted. With a draft
		// row and changed text or lock state, the row is updated. With a draft row and empty text,
		// the row is deleted.
		if (mDraftMessage == null) {
			if (currentDraftMessageString.length() > 0) {
				// make an entry in db
				ContentValues conVal = new ContentValues();
				conVal.put("message", currentDraftMessageString);
				conVal.put("user_id", mFriendId);
				// The draft row stores 7 when the lock is selected and 1 otherwise, which matches
				// the check in onCreate.
				if (mTextLockIV.isSelected()) {
					conVal.put("auto_delete", 7);
				} else {
					conVal.put("auto_delete", 1);
				}
				this.getContentResolver().insert(AppContentProvider.CONTENT_URI_DRAFT_MESSAGES,
						conVal);
			}
		} else if (mDraftMessage != null) {
			if (currentDraftMessageString.length() > 0) {
				// make an update and store in db
				if (!mDraftMessage.equals(currentDraftMessageString) || mIsAutoDelete != mTextLockIV.isSelected()) {
					ContentValues conVal = new ContentValues();
					conVal.put("message", currentDraftMessageString);
					if (mTextLockIV.isSelected()) {
						conVal.put("auto_delete", 7);
					} else {
						conVal.put("auto_delete", 1);
					}
					getContentResolver()
							.update(AppContentProvider.CONTENT_URI_DRAFT_MESSAGES, conVal,
									"user_id = ?",
									new String[] {
										String.valueOf(mFriendId)
									});
				}
			} else // delete from db
			{
				// Clearing the field removes the saved draft, so an empty chat leaves no row
				// behind.
				getContentResolver()
						.delete(AppContentProvider.CONTENT_URI_DRAFT_MESSAGES,
								"user_id=?",
								new String[] {
									String.valueOf(mFriendId)
								});
			}
		}
		// setting variables again
		Cursor cursor = null;
		// Re-reads the row so mDraftMessage matches what was stored. After a delete no row is
		// found, and mDraftMessage keeps its old value.
		try {
			cursor = this.getContentResolver().query(AppContentProvider.CONTENT_URI_DRAFT_MESSAGES,
					new String[] {
						"message"
					}, "user_id= ?",
					new String[] {
						String.valueOf(mFriendId)
					}, null);
			if (cursor != null && cursor.moveToFirst()) {
				mDraftMessage = cursor.getString(cursor.getColumnIndexOrThrow("message"));
				mMessageET.setText(mDraftMessage);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Description: Function to initialize variables related to layouts
	 */
	private void initializeLayoutVariables()
	{
		Typeface regularTypeface = AppTypeFace.getAppTypeface(getApplicationContext())
				.getTypeFaceProximaNovaRegular();

		mMessageET = (EditText) findViewById(R.id.et_message);
		mTextLockIV = (ImageView) findViewById(R.id.iv_lock);
		mTextSendTV = (TextView) findViewById(R.id.tv_send);
		mTextChatLL = (LinearLayout) findViewById(R.id.ll_chat_text);

		mImageChatLL = (LinearLayout) findViewById(R.id.ll_chat_image);
		mAudioChatLL = (LinearLayout) findViewById(R.id.ll_chat_audio);

		mImageLockIV = (ImageView) findViewById(R.id.iv_lock_image);
		mImageSendTV = (TextView) findViewById(R.id.tv_send_image);
		mAudioAttachTV = (TextView) findViewById(R.id.tv_attach_audio);
		mAudioTimeTV = (TextView) findViewById(R.id.tv_time_audio);
		mAudioRecordIV = (ImageView) findViewById(R.id.iv_record_audio);
		mAudioCancelIV = (ImageView) findViewById(R.id.iv_cancel_audio);
		mAudioProgressPB = (ProgressBar) findViewById(R.id.pb_progress_audio);

		// Both arrays hold exactly five slots. handleVisibilityOnDelete and the delete-badge cases
		// index them 0 to 4.
		mImageChatIV = new RoundedSquareImageViewWithoutBorder[5];
		mDeleteImageChatIV = new ImageView[5];

		mImageChatIV[0] = (RoundedSquareImageViewWithoutBorder) findViewById(R.id.rs_iv_1);
		mImageChatIV[1] = (RoundedSquareImageViewWithoutBorder) findViewById(R.id.rs_iv_2);
		mImageChatIV[2] = (RoundedSquareImageViewWithoutBorder) findViewById(R.id.rs_iv_3);
		mImageChatIV[3] = (RoundedSquareImageViewWithoutBorder) findViewById(R.id.rs_iv_4);
		mImageChatIV[4] = (RoundedSquareImageViewWithoutBorder) findViewById(R.id.rs_iv_5);

		mDeleteImageChatIV[0] = (ImageView) findViewById(R.id.iv_cancel_rs1);
		mDeleteImageChatIV[1] = (ImageView) findViewById(R.id.iv_cancel_rs2);
		mDeleteImageChatIV[2] = (ImageView) findViewById(R.id.iv_cancel_rs3);
		mDeleteImageChatIV[3] = (ImageView) findViewById(R.id.iv_cancel_rs4);
		mDeleteImageChatIV[4] = (ImageView) findViewById(R.id.iv_cancel_rs5);

		mTextChatLL.setVisibility(View.VISIBLE);
		mImageChatLL.setVisibility(View.GONE);
		mAudioChatLL.setVisibility(View.GONE);

		mTextSendTV.setOnClickListener(this);
		mTextLockIV.setOnClickListener(this);
		mImageSendTV.setOnClickListener(this);
		mImageLockIV.setOnClickListener(this);
		mAudioAttachTV.setOnClickListener(this);
		mAudioCancelIV.setOnClickListener(this);
		mAudioRecordIV.setOnClickListener(this);

		// Stays disabled until the activity's own onTextChanged sees some text.
		mTextSendTV.setEnabled(false);
		mMessageET.addTextChangedListener(this);

		mImageChatIV[0].setOnClickListener(this);
		mImageChatIV[1].setOnClickListener(this);
		mImageChatIV[2].setOnClickListener(this);
		mImageChatIV[3].setOnClickListener(this);
		mImageChatIV[4].setOnClickListener(this);

		mDeleteImageChatIV[0].setOnClickListener(this);
		mDeleteImageChatIV[1].setOnClickListener(this);
		mDeleteImageChatIV[2].setOnClickListener(this);
		mDeleteImageChatIV[3].setOnClickListener(this);
		mDeleteImageChatIV[4].setOnClickListener(this);

		mImageChatIV[0].setOnLongClickListener(this);
		mImageChatIV[1].setOnLongClickListener(this);
		mImageChatIV[2].setOnLongClickListener(this);
		mImageChatIV[3].setOnLongClickListener(this);
		mImageChatIV[4].setOnLongClickListener(this);

		mLoadingPB = (ProgressBar) findViewById(R.id.pb_loading);
		mEmptyTV = (TextView) findViewById(android.R.id.empty);

		mChatListView = (ListView) findViewById(android.R.id.list);
		// With normal transcript mode the list follows new rows to the bottom only when it is
		// already scrolled to the end.
		mChatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mTextSendTV.setTypeface(regularTypeface, Typeface.BOLD);
		mImageSendTV.setTypeface(regularTypeface, Typeface.BOLD);
		mAudioAttachTV.setTypeface(regularTypeface, Typeface.BOLD);
		mMessageET.setTypeface(regularTypeface);
		// The adapter starts with a null cursor. onLoadFinished swaps in the real one.
		mChatListView.setAdapter(mChatAdapter);
		// Create the loader after the adapter has been assigned, since the async loading starts during loader init phase.
		getSupportLoaderManager().initLoader(0, null, this);
		// The activity's onTouch receives list touches so that a left swipe can reveal message
		// times.
		mChatListView.setOnTouchListener(this);
		mChatListView.setLongClickable(true);
		mChatListView.setOnItemLongClickListener(new OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The long press is ignored while message times are shown, so the swipe and the
				// options dialog do not compete.
				if (!mIsShowTime) {
					mIsLongClickShown = true;
					sIsItemLongClick = true;
					// Row views carry their message type as an Integer tag. The options dialog
					// uses it to decide whether copying is offered.
					showMessageOptionDialog(view, (Integer) view.getTag(R.id.id_messageType));
					return true;
				}
				return false;
			}
		});
		mChatListView.setOnScrollListener(new OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any drag or fling marks the touch as a scroll. onTouch resets the flag on
				// ACTION_DOWN and checks it on ACTION_UP.
				switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_IDLE:

						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						mIsScrolled = true;
						break;
					case OnScrollListener.SCROLL_STATE_FLING:
						mIsScrolled = true;
						break;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{}
		});
		mMessageET.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// drop a leading space or line break
				if (s.length() > 0) {
					// setText fires this watcher again, so repeated leading blanks are stripped
					// one per pass: "  hi" becomes " hi" and then "hi".
					if (s.charAt(0) == ' ' || s.charAt(0) == '\n') {
						mMessageET.setText(s.subSequence(1, s.length()));
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			@Override
			public void afterTextChanged(Editable s)
			{}
		});
		// Touches on the image panel area go to onTouch, which hides any shown delete badges.
		findViewById(R.id.rl_chat_image).setOnTouchListener(this);
		// Progress is measured in seconds, so the bar fills over the longest recording allowed.
		mAudioProgressPB.setMax(AppConstants.MAX_AUDIO_DURATION_SECONDS);

		// The lock icons are hidden and disabled when the display name is longer than 36
		// characters. This checks the name before setHeaderView cuts it to 36, so a 40-character
		// name hides both locks.
		if (mDisplayName != null && mDisplayName.length() > 36) {
			mTextLockIV.setEnabled(false);
			mTextLockIV.setVisibility(View.GONE);
			mImageLockIV.setEnabled(false);
			mImageLockIV.setVisibility(View.GONE);
		} else {
			mTextLockIV.setEnabled(true);
			mTextLockIV.setVisibility(View.VISIBLE);
			mImageLockIV.setEnabled(true);
			mImageLockIV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Description: Function to initialize variables
	 */
	private void initializeNormalVariables()
	{
		// Created before mTakeImageClass so the picker can be given this same list below.
		mImageFilePathList = new ArrayList<String>();
		mPresenceUpdateBroadcast = new PresenceUpdateBroadcast();

		// Registered on the local broadcast manager. onDestroy unregisters it.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mPresenceUpdateBroadcast, new IntentFilter("intent_filter_presence_updated"));

		mAudioRecord = AudioRecorder.getInstance(getApplicationContext());
		Cursor cursor = null;
		try {
			// count(*) returns a single row, even when it is 0, holding the unread received
			// messages of this chat.
			cursor = this
					.getContentResolver()
					.query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
							new String[] {
								"count(*) AS count"
							},
							"conversation_type = ? AND group_or_chat_id = ? AND time_seen = 0 ",
									new String[] {
										String.valueOf(AppConstants.CT_RECEIVED),
										String.valueOf(mFriendId)
									}, null);
			// Because count(*) always yields a row, the flag is set whenever the query succeeds.
			// With 0 unread, onLoadFinished selects the position equal to the count, which is the
			// bottom of the list.
			if (cursor != null && cursor.moveToFirst()) {
				mUnreadReceivedCount = cursor.getInt(0);
				mIsUnreadReceivedFound = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// The null cursor leaves the adapter empty until the loader delivers data.
		mChatAdapter = new ChatAdapter(this, null, mFriendId, mXMPPManager);
		// The picker is set to return uncropped images and allow multi-select, and it writes its
		// results into mImageFilePathList.
		mTakeImageClass = new TakeImageClass(this, AppConstants.SCREEN_ADD_ATTACHMENT);
		mTakeImageClass.setmIsUseCropper(false);
		mTakeImageClass.setmIsUseMultiSelectGallery(true);
		mTakeImageClass.setmPathList(mImageFilePathList);

		// Created on the main thread, so the timer runnables posted to it can update views
		// directly.
		mAudioHandler = new Handler();
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId()) {
			case R.id.iv_lock:
			case R.id.iv_lock_image:
				// Each icon is flipped on its own. They stay in step because both start in the
				// same state and are always flipped together.
				mTextLockIV.setSelected(!mTextLockIV.isSelected());
				mImageLockIV.setSelected(!mImageLockIV.isSelected());
				break;
			case R.id.tv_send:
				String chatText = mMessageET.getText().toString().trim();
				if (mXMPPManager != null) {
					// The send sound plays whenever a manager exists, even before the text is
					// checked for content.
					mAppSoundHelper.playSound(AppSoundHelper.MESSAGE_SEND);
					if (chatText.length() > 0) {
						// Reconnects only when a connection object exists but is not connected. It
						// then goes on to send without waiting.
						if (mXMPPManager.getConnection() != null && !mXMPPManager.getConnection().isConnected()) {
							mXMPPManager.initXMPPConnection();
						}
						BaseXmppMessageBean baseXmppMessage = new BaseXmppMessageBean();
						baseXmppMessage.mSenderReceiverId = mFriendId;
						baseXmppMessage.mMessage = chatText;
						// Auto-delete takes priority. A locked message in a group chat is sent as
						// MT_CHAT_AUTO_DEL with the group flag false and no group id.
						if (mTextLockIV.isSelected()) {
							// auto-delete message
							baseXmppMessage.mMessageType = AppConstants.MT_CHAT_AUTO_DEL;
							mXMPPManager.sendMessageAndSave(baseXmppMessage, false);
						} else if (isGroupChat) {
							baseXmppMessage.mMessageType = AppConstants.MT_GROUP_CHAT;
							baseXmppMessage.mGroupmesageid = mUserName;
							mXMPPManager.sendMessageAndSave(baseXmppMessage, true);
						} else {
							baseXmppMessage.mMessageType = AppConstants.MT_CHAT;
							mXMPPManager.sendMessageAndSave(baseXmppMessage, false);
						}

						// Clearing the field makes onTextChanged disable the send button again.
						mMessageET.setText("");
						// Selecting the position just past the last row scrolls the list to its
						// end.
						mChatListView.setSelection(mChatAdapter.getCount());
					}
				}
				break;
			case R.id.iv_cancel_audio: {
				if (mAudioRecord != null) {
					// Discards the recording and returns to the text bar. The recorder state is
					// reset to AUDIO_FRESH the next time the audio attachment is chosen.
					mAudioRecord.deleteRecoding();
				}
				mAudioChatLL.setVisibility(View.GONE);
				mTextChatLL.setVisibility(View.VISIBLE);
			}
				break;
			case R.id.iv_record_audio: {
				// The one record button steps through the states. FRESH moves to RECORDING,
				// RECORDING to RECORDED, RECORDED or PAUSED to PLAYING, and PLAYING to PAUSED.
				switch (mAudioRecord.getCurrentState()) {
					case AudioRecorder.AUDIO_FRESH: {
						// Start recording
						if (mAudioRecord.startRecording()) {
							mAudioRecord.setCurrentState(AudioRecorder.AUDIO_RECORDING);

							mAudioRecordIV.setImageResource(R.drawable.xml_sd_record);
							mAudioDurarion = 0;
							// Starts the one-second timer that counts mAudioDurarion and stops the
							// recording at the limit.
							mAudioHandler.post(mUpdateTimeTaskForRecording);
						}
					}
						break;
					case AudioRecorder.AUDIO_RECORDING:
						// Stop recording
						mAudioRecord.stopRecording();
						mAudioRecord.setCurrentState(AudioRecorder.AUDIO_RECORDED);
						mAudioRecordIV.setImageResource(R.drawable.xml_sd_play);
						mAudioHandler.removeCallbacks(mUpdateTimeTaskForRecording);
						// The bar is rescaled so playback fills it. Example: an 8-second recording
						// sets max 8, and each played second adds 1.
						mAudioProgressPB.setMax(mAudioDurarion);
						mAudioProgressPB.setProgress(0);
						break;
					case AudioRecorder.AUDIO_PLAYING:
						// Pause playing
						mAudioRecord.stopPlaying();
						mAudioRecord.setCurrentState(AudioRecorder.AUDIO_PAUSED);
						mAudioRecordIV.setImageResource(R.drawable.xml_sd_play);

						mAudioHandler.removeCallbacks(mUpdateTimeTaskForPlaying);

						break;
					case AudioRecorder.AUDIO_RECORDED:
					case AudioRecorder.AUDIO_PAUSED:
						// Start playing
						mAudioRecord.startPlaying();
						mAudioRecord.setCurrentState(AudioRecorder.AUDIO_PLAYING);
						mAudioRecordIV.setImageResource(R.drawable.xml_sd_pause);
						// Playback that already reached the end starts its counter again. Example:
						// after 8 of 8 seconds, the next press resets the counter to 0.
						if (mAudioPlayDurarion >= mAudioDurarion) {
							mAudioPlayDurarion = 0;
						}

						mAudioHandler.post(mUpdateTimeTaskForPlaying);

						break;

					default:
						break;
				}
			}
				break;
			case R.id.tv_attach_audio: {
				// Sends the finished recording. Nothing happens until the recorder has a file
				// name.
				final String audioFilePath = mAudioRecord.getmFileName();
				if (audioFilePath != null) {
					final int fileDuration = mAudioRecord.getmFileDuration();
					final File file = new File(audioFilePath);
					// The file must exist and be more than 10 bytes. Otherwise no message is made,
					// but the panel still closes below.
					if (audioFilePath != null && mXMPPManager != null && file.exists() && file.length() > 10) {
						// Creates the local message row first. Its id links the upload result back
						// to that row.
						String msgId = mXMPPManager.createMessageForFileSending(mFriendId, audioFilePath, null, fileDuration, AppConstants.MT_AUDIO, AppConstants.CT_SENT,
								isGroupChat, mUserName);
						callForFileUploadWebService(audioFilePath, msgId, AppConstants.MT_AUDIO, fileDuration);
					}
					// Returns to the text bar whether or not a message was sent.
					mAudioChatLL.setVisibility(View.GONE);
					mImageChatLL.setVisibility(View.GONE);
					mTextChatLL.setVisibility(View.VISIBLE);
					mChatListView.setSelection(mChatAdapter.getCount());
				}
			}
				break;
			case R.id.rs_iv_1:
			case R.id.rs_iv_2:
			case R.id.rs_iv_3:
			case R.id.rs_iv_4:
			case R.id.rs_iv_5:

				// Only the slot currently showing "+" opens the picker. A tap on a filled slot
				// hides the delete badges instead.
				if (mPlusIconId == v.getId()) {
					// The list is passed again because onActivityResult may have replaced
					// mImageFilePathList with a new list object.
					mTakeImageClass.setmPathList(mImageFilePathList);
					mTakeImageClass.getImagePickerDialog(this).show();
				} else {
					// Badge 0 serves as the flag for all five, since onLongClick shows the badges
					// together starting at slot 0.
					if (mDeleteImageChatIV[0].getVisibility() == View.VISIBLE) {
						for (int j = 0; j < mDeleteImageChatIV.length; j++) {
							mDeleteImageChatIV[j].setVisibility(View.GONE);
						}
					}
				}
				break;
			case R.id.iv_cancel_rs1:
				// Removing shifts later paths down one place, so handleVisibilityOnDelete redraws
				// every slot from the list.
				mImageFilePathList.remove(0);
				handleVisibilityOnDelete(false);
				break;
			case R.id.iv_cancel_rs2:
				mImageFilePathList.remove(1);
				handleVisibilityOnDelete(false);
				break;
			case R.id.iv_cancel_rs3:
				mImageFilePathList.remove(2);
				handleVisibilityOnDelete(false);
				break;
			case R.id.iv_cancel_rs4:
				mImageFilePathList.remove(3);
				handleVisibilityOnDelete(false);
				break;
			case R.id.iv_cancel_rs5:
				mImageFilePathList.remove(4);
				handleVisibilityOnDelete(false);
				break;
			case R.id.tv_send_image: {
				// Each picked image becomes its own message and upload, all of the same type.
				final int listSize = mImageFilePathList.size();
				int imageType = AppConstants.MT_IMAGE;
				if (mTextLockIV.isSelected()) {
					// auto-delete photo
					imageType = AppConstants.MT_IMAGE_AUTO_DEL;
				}
				for (int i = 0; i < listSize; i++) {
					final String imagePath = mImageFilePathList.get(i);
					if (imagePath != null && mXMPPManager != null) {
						String msgId = mXMPPManager.createMessageForFileSending(mFriendId, imagePath, null, 0, imageType, AppConstants.CT_SENT, isGroupChat, mUserName);
						callForFileUploadWebService(imagePath, msgId, imageType, 0);
					}
				}
				Log.e("Count", "Sending Image=-" + mChatAdapter.getCount());
				// The list is cleared after sending, so the next attachment starts with an empty
				// panel.
				mImageFilePathList.clear();
				mImageChatLL.setVisibility(View.GONE);
				mAudioChatLL.setVisibility(View.GONE);
				mTextChatLL.setVisibility(View.VISIBLE);

				// Posted to run after this click handling returns, then scrolls to the end of the
				// list.
				new Handler().post(new Runnable()
				{
					public void run()
					{
						mChatListView.setSelection(mChatAdapter.getCount());
					}
				});

			}
				break;
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_common:
				// Copies only the non-null paths and puts them back into the same list object,
				// which keeps the list shared with mTakeImageClass.
				final ArrayList<String> listPath = new ArrayList<String>(5);
				int sizeLoop = mImageFilePathList.size();
				for (int i = 0; i < sizeLoop; i++) {
					String path = mImageFilePathList.get(i);
					if (path != null) {
						listPath.add(path);
					}
				}
				mImageFilePathList.clear();
				if (listPath.size() > 0) {
					mImageFilePathList.addAll(listPath);
				}

				// Opens the attachment chooser with the current picks. Its result comes back in
				// onActivityResult under REQUEST_CODE_ADD_ATTACHMENT.
				Intent attachmentIntent = new Intent(getApplicationContext(), AddAttachmentActivity.class);
				attachmentIntent.putExtra("friendId", mFriendId);
				attachmentIntent.putExtra("gallery_path_list", mImageFilePathList);
				startActivityForResult(attachmentIntent, REQUEST_CODE_ADD_ATTACHMENT);
				break;

			default:
				break;
		}
	}

	/**
	 * Function to get real path from uri
	 */
	private String getRealPathFromURI(String contentURI)
	{
		// Turns a stored URI string into a file path for decoding thumbnails.
		Uri contentUri = Uri.parse(contentURI);
		Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
		String pathFromUri = null;
		// When the resolver returns no cursor, the path part of the URI is used as the file path.
		if (cursor == null) {
			pathFromUri = contentUri.getPath();
		} else {
			cursor.moveToFirst();
			// Otherwise the "_data" column of the first row gives the path.
			int index = cursor.getColumnIndex("_data");
			pathFromUri = cursor.getString(index);
			cursor.close();
		}
		return pathFromUri;
	}

	/**
	 * Redraws the five slots from mImageFilePathList. Filled slots show thumbnails, the next slot
	 * shows "+", and the rest are hidden. Example: 3 paths fill slots 0 to 2, put "+" in slot 3
	 * and hide slot 4. With true, badges on filled slots are also hidden.
	 */
	private final void handleVisibilityOnDelete(boolean visibility)
	{
		final int filePathListLength = mImageFilePathList.size();
		int loop = 0;
		for (loop = 0; loop < filePathListLength; loop++) {
			if (visibility == true) {
				mDeleteImageChatIV[loop].setVisibility(View.GONE);
			}
			mImageChatIV[loop].setVisibility(View.VISIBLE);
			// Thumbnails are decoded at the fixed thumb size. A path that does not resolve leaves
			// the slot's previous bitmap in place.
			final String realPath = getRealPathFromURI(mImageFilePathList.get(loop));
			if (realPath != null && realPath.length() > 0) {
				mImageChatIV[loop].setImageBitmap(AppUtilMethods.getDecodedBitmap(realPath, AppConstants.WIDTH_THUMB_IMAGE, AppConstants.HEIGHT_THUMB_IMAGE));
			}
		}
		// With no images left, the panel closes and the text bar returns.
		if (filePathListLength == 0) { // removing +image_view
			mImageChatLL.setVisibility(View.GONE);
			mTextChatLL.setVisibility(View.VISIBLE);
			mPlusIconId = -1;
		} else if (loop < 5) {
			// the slot after the last image becomes the "+" button
			mImageChatIV[loop].setImageBitmap(null);
			mDeleteImageChatIV[loop].setVisibility(View.GONE);
			mImageChatIV[loop].setVisibility(View.VISIBLE);
			mImageChatIV[loop].setScaleType(ScaleType.CENTER);
			mImageChatIV[loop].setImageResource(R.drawable.xml_sd_plus);
			// Stored so onClick and onLongClick can tell the "+" slot from a filled one.
			mPlusIconId = mImageChatIV[loop].getId();
			Log.e("+ settinggggggggmPlusIconId=>", "mPlusIconId->" + mPlusIconId);
			// Moves past the "+" slot so the loop below hides only the remaining slots. With 5
			// images no "+" is shown and mPlusIconId becomes -1.
			loop++;
		} else {
			mPlusIconId = -1;
		}
		// Clears and hides every slot after the last used one.
		for (; loop < 5; loop++) {
			mImageChatIV[loop].setImageBitmap(null);
			mDeleteImageChatIV[loop].setVisibility(View.GONE);
			mImageChatIV[loop].setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles results from the attachment chooser, keyed by the message_type extra. A missing
		// extra reads as 0.
		if (requestCode == REQUEST_CODE_ADD_ATTACHMENT && resultCode == RESULT_OK) {
			mFileType = data.getIntExtra("message_type", 0);
			switch (mFileType) {
				case AppConstants.MT_IMAGE: // photo
					mTextChatLL.setVisibility(View.GONE);
					mImageChatLL.setVisibility(View.VISIBLE);
					mAudioChatLL.setVisibility(View.GONE);

					if (data.hasExtra("gallery_path_list")) {
						// A returned gallery list replaces the current list. Otherwise a camera
						// image from TakeImageClass.sImagePath is appended.
						mImageFilePathList = data.getStringArrayListExtra("gallery_path_list");
					} else {
						if (TakeImageClass.sImagePath != null) {
							mImageFilePathList.add(TakeImageClass.sImagePath);
						}
					}
					// Passing true also hides delete badges on the redrawn slots.
					handleVisibilityOnDelete(true);
					break;

				case AppConstants.MT_AUDIO: // audio
					mTextChatLL.setVisibility(View.GONE);
					mImageChatLL.setVisibility(View.GONE);
					mAudioChatLL.setVisibility(View.VISIBLE);

					// Opening the audio panel resets the recorder to FRESH, the clock to 00:00 and
					// the bar scale to the full allowed length.
					mAudioRecordIV.setImageResource(R.drawable.xml_sd_stop);
					mAudioRecord.setCurrentState(AudioRecorder.AUDIO_FRESH);
					mAudioTimeTV.setText("00:00");
					mAudioProgressPB.setProgress(0);
					mAudioProgressPB.setMax(AppConstants.MAX_AUDIO_DURATION_SECONDS);

					break;
				case AppConstants.MT_VIDEO: // video
					if (data.hasExtra("file_path")) {
						final String videoPath = data.getStringExtra("file_path");
						final File file = new File(videoPath);
						// The duration is estimated from file size using integer division: whole
						// MiB times 60. Example: 5,500,000 bytes gives 5371 KiB, then 5 MiB, then
						// 300. Files under 1 MiB give 0.
						final int fileDuration = (int) ((((file.length() / 1024) / 1024) * 60));
						String msgId = mXMPPManager.createMessageForFileSending(mFriendId, videoPath, null, fileDuration, AppConstants.MT_VIDEO, AppConstants.CT_SENT, isGroupChat,
								mUserName);
						Log.e("ChatActivity", "uploading file: " + videoPath);
						callForFileUploadWebService(videoPath, msgId, AppConstants.MT_VIDEO, fileDuration);
					}
					break;
				case AppConstants.MT_CONTACT: // contact
					// The chooser returns a list of contact beans. Each one is addressed to this
					// chat and sent as its own message.
					mContactAttachmentBean = (ArrayList<ContactMessageBean>) data.getSerializableExtra("intent_transfer_bean");
					if (mContactAttachmentBean != null && mContactAttachmentBean.size() > 0) {
						if (mXMPPManager != null) {
							final int size = mContactAttachmentBean.size();
							for (int i = 0; i < size; i++) {
								final ContactMessageBean contactMessageBean = mContactAttachmentBean.get(i);
								contactMessageBean.mSenderReceiverId = mFriendId;
								contactMessageBean.mMessageType = AppConstants.MT_CONTACT;
								if (isGroupChat) {
									// Group contact messages also carry the raw group name as
									// their group message id.
									contactMessageBean.setmGroupmesageid(mUserName);
								}
								mXMPPManager.sendMessageAndSave(contactMessageBean, isGroupChat);
							}

						}
					}
					break;
				case AppConstants.MT_LOCATION: // location
					// The location arrives as a "lat_long" string and is sent as the message text.
					// onItemClick later splits it on "_".
					String location = data.getStringExtra("lat_long");
					if (mXMPPManager != null) {
						mAppSoundHelper.playSound(AppSoundHelper.MESSAGE_SEND);
						BaseXmppMessageBean baseXmppMessage = new BaseXmppMessageBean();
						baseXmppMessage.mSenderReceiverId = mFriendId;
						baseXmppMessage.mMessage = location;
						baseXmppMessage.mMessageType = AppConstants.MT_LOCATION;
						if (isGroupChat) {
							baseXmppMessage.mGroupmesageid = mUserName;
						}
						mXMPPManager.sendMessageAndSave(baseXmppMessage, isGroupChat);
					} else {
						mXMPPManager = XMPPManager.getInstance(getApplicationContext());
					}
					break;

				default:
					break;
			}
		} else if ((requestCode == TakeImageClass.REQUEST_CODE_PICK_IMAGE || requestCode == TakeImageClass.REQUEST_CODE_MULTI_SELECT) && resultCode == RESULT_OK) {
			// TakeImageClass processes the picker result first, so sImagePath is set before it is
			// read below.
			mTakeImageClass.onActivityResult(requestCode, resultCode, data);

			// A single pick appends one path. A multi-select result replaces the whole list.
			if (requestCode == TakeImageClass.REQUEST_CODE_PICK_IMAGE && TakeImageClass.sImagePath != null) {
				mImageFilePathList.add(TakeImageClass.sImagePath);
			} else if (requestCode == TakeImageClass.REQUEST_CODE_MULTI_SELECT) {
				mImageFilePathList = data.getStringArrayListExtra("gallery_path_list");
				Log.e("" + mImageFilePathList.toString(), "" + mImageFilePathList.size());
			}
			handleVisibilityOnDelete(true);
		}
		// Passed on to super so fragments of this activity still receive their results.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Description: Function to call api for file uploading
	 */
	public final void callForFileUploadWebService(String imagePath, String messageID, int messageType, int fileDuration)
	{
		// The request carries the user, the message id, the receiver, the local file path, the
		// message type and the duration. A JSONException only logs, and the request is still sent.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ParserConstant.userID.toString(), AppPreferences.getInstance(getApplicationContext()).getUserId());
			jsonObject.put(ParserConstant.messageId.toString(), messageID);
			jsonObject.put(ParserConstant.receiverID.toString(), mFriendId);
			jsonObject.put(ParserConstant.file.toString(), imagePath);
			jsonObject.put(ParserConstant.messageType.toString(), messageType);
			jsonObject.put(ParserConstant.fileDuration.toString(), fileDuration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestBean requestBean = new RequestBean();
		// No blocking loader is shown, so several uploads can run in the background while the user
		// keeps chatting.
		requestBean.setLoader(false);
		requestBean.setActivity(this);
		requestBean.setContext(getApplicationContext());
		requestBean.setJsonObject(jsonObject);
		// Starts the upload in the background; the caller has already stored the message row.
		new UploadFileAsyncTask(requestBean).execute();
	}

	@Override
	protected void onPause()
	{
		// Stops playback and recording whenever the screen leaves the foreground. A recording in
		// progress ends through the stop button, so its state and timer end with it.
		if (mAudioRecord.getCurrentState() == AudioRecorder.AUDIO_RECORDING)
			mAudioRecordIV.performClick();
		// Both stop calls are made in every state. The recording case above has already updated
		// the button and the timer.
		mAudioRecord.stopPlaying();
		mAudioRecord.stopRecording();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Clears the shared chat id once the screen is no longer visible.
		sCurrentFriendId = -1;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1)
	{
		// Shows the loading text until onLoadFinished replaces or hides it. This needs mEmptyTV,
		// which is found before initLoader is called.
		mEmptyTV.setText(R.string.txt_loading_recent_chats);
		mEmptyTV.setVisibility(View.VISIBLE);
		mLoadingPB.setVisibility(View.VISIBLE);

		// Loads every message of this chat id in _id order, which is oldest first.
		return new CursorLoader(getApplicationContext(), AppContentProvider.CONTENT_URI_CHAT_MESSAGES, new String[] {
				"_id",
				"message_type",
				"conversation_type",
				"message",
				"message_id",
				"group_or_chat_id",
				"time_sent_received",
				"message_status",
				"time_seen",
				"group_message_sender",
				"chat_type",
				"attachment_path",
				"server_file_url",
				"file_type",
				"file_duration",
				"file_download_percent",
		}, "group_or_chat_id = ?", new String[] {
			String.valueOf(mFriendId)
		}, "_id");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor)
	{
		mLoadingPB.setVisibility(View.GONE);

		// The empty view is shown with a "no chats" text only when the chat has no rows.
		if (cursor.getCount() > 0) {
			mEmptyTV.setVisibility(View.GONE);
		} else {
			mEmptyTV.setText(getString(R.string.txt_no_recent_chats));
			mEmptyTV.setVisibility(View.VISIBLE);
		}
		// The new cursor replaces the old one in the adapter, and the list is redrawn.
		mChatAdapter.swapCursor(cursor);
		mChatAdapter.notifyDataSetChanged();
		// Runs once per screen. Example: 50 rows with 5 unread select position 45, the first
		// unread message.
		if (mIsUnreadReceivedFound) {
			mIsUnreadReceivedFound = false;
			mChatListView.setSelection(cursor.getCount() - mUnreadReceivedCount);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursor)
	{
		// Drops the adapter's cursor when the loader resets, so the list no longer refers to it.
		mChatAdapter.swapCursor(null);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The draft is saved as the screen is destroyed, so it is written however the user leaves.
		storeDraftMessageInDb();
		if (mChatAdapter != null) {
			// Lets the adapter stop its timer and drop its reference to this activity.
			mChatAdapter.cancelTimerandActivityReference();
		}
		if (mPresenceUpdateBroadcast != null) {
			// Matches the registration in initializeNormalVariables.
			LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mPresenceUpdateBroadcast);
		}
		if (mAudioRecord != null) {
			// Frees the recorder when the screen is destroyed.
			mAudioRecord.release();
		}
	}

	/**
	 * Method to set header views
	 */
	private void setHeaderView()
	{
		mHeaderTV = (TextView) findViewById(R.id.tv_header);
		TextView attachmentTV = (TextView) findViewById(R.id.tv_common);
		ImageView backIV = (ImageView) findViewById(R.id.iv_back);
		// A name of 40 characters keeps only its first 36.
		if (mDisplayName.length() > 36) {
			mDisplayName = mDisplayName.substring(0, 36);
		}
		mHeaderTV.setText(mDisplayName);
		mHeaderTV.setBackgroundResource(0);

		Cursor mCursor = null;

		try {
			// Reads the chat-list row's presence so the header shows the online indicator from the
			// start. Later changes come through PresenceUpdateBroadcast.
			mCursor = getContentResolver().query(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, new String[] {
				"presence"
			}, "group_or_chat_id=?", new String[] {
				String.valueOf(mFriendId)
			}, null);

			if (mCursor != null && mCursor.moveToFirst()) {
				int presence = mCursor.getInt(mCursor.getColumnIndexOrThrow("presence"));

				// 1 means online
				if (presence == AppConstants.PT_AVAILABLE) {
					mHeaderTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.xml_ss_online_indicator, 0, 0, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}

		// The shared header button is turned into an attach icon and routed to the tv_common case
		// in onClick.
		attachmentTV.setText("");
		attachmentTV.setBackgroundResource(R.drawable.xml_sd_attach);
		attachmentTV.setOnClickListener(this);
		backIV.setOnClickListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Drives the send button from the whole field content, not just the changed part.
		if (mMessageET.getText().toString().length() > 0) {
			mTextSendTV.setEnabled(true);
		} else {
			mTextSendTV.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s)
	{

	}

	/**
	 * Function to dialog to confirm deletion of selected message and perform delete operation,if confirmed.
	 */
	private void showDailogForDeleteMessage(final View view)
	{
		final Typeface regularTypeface = AppTypeFace.getAppTypeface(this)
				.getTypeFaceProximaNovaRegular();
		// Asks for confirmation before deleting the long-pressed message, reading its details from
		// the row view's tags.
		final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.dialog_delete_message);
		final TextView okTV = (TextView) dialog.findViewById(R.id.tv_ok);
		final TextView cancelTV = (TextView) dialog.findViewById(R.id.tv_cancel);
		final TextView headingTV = (TextView) dialog.findViewById(R.id.tv_heading);

		headingTV.setTypeface(regularTypeface, Typeface.BOLD);
		((TextView) dialog.findViewById(R.id.tv_dialog_message)).setTypeface(regularTypeface);
		okTV.setTypeface(regularTypeface);
		cancelTV.setTypeface(regularTypeface);
		((TextView) dialog.findViewById(R.id.tv_dialog_message)).setTypeface(regularTypeface);

		okTV.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Rows without a positive row id tag are not deleted. The dialog just closes.
				final Long rowId = (Long) view.getTag(R.id.id_rowId);
				if (rowId != null && rowId > 0) {
					// a sent file goes from the file server too
					final String serverFilePath = (String) view.getTag(R.id.id_fileServerPath);
					// The server copy is deleted only for sent messages with a server path.
					// Received files are only removed from the database.
					if (serverFilePath != null && serverFilePath.length() > 0 && Integer.valueOf(AppConstants.CT_SENT).equals(view.getTag(R.id.id_conversationType))) {
						new FileDeleteCustom(new File(serverFilePath).getName(), FileTransferBase.FileType.transfer).start();
					}
					// delete message in Database
					getContentResolver().delete(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, "_id = ?", new String[] {
						String.valueOf(rowId)
					});
				}
				dialog.dismiss();
			}
		});
		cancelTV.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		final Window window = dialog.getWindow();
		window.getAttributes().windowAnimations = R.style.AnimationDialog;
		dialog.show();

		// Clears the long-click flag on any dismissal, so swipes on the list work again.
		dialog.setOnDismissListener(new OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mIsLongClickShown = false;
			}
		});
	}

	/**
	 * Function to show regular options dialog.
	 */
	public void showMessageOptionDialog(final View view, final int messageType)
	{
		// Offers copy, delete and view-detail actions for a long-pressed message, in a centred
		// full-width dialog.
		final Typeface regularTypeface = AppTypeFace.getAppTypeface(this)
				.getTypeFaceProximaNovaRegular();
		final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
		dialog.setContentView(R.layout.dialog_options_message);
		dialog.setCanceledOnTouchOutside(true);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

		Window window = dialog.getWindow();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = LayoutParams.MATCH_PARENT;
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.gravity = Gravity.CENTER;
		window.setAttributes(layoutParams);

		// Only plain chat messages get a copy action. Auto-delete messages have the copy row and
		// its divider hidden.
		if (messageType == AppConstants.MT_CHAT) {
			final TextView copyTV = (TextView) dialog.findViewById(R.id.tv_copy);
			copyTV.setTypeface(regularTypeface);
			copyTV.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Copies only when the text view is visible on this row.
					if (view.findViewById(R.id.vw_common_chat_content).getVisibility() == View.VISIBLE) {
						AppUtilMethods.copyToClipBoard(getApplicationContext(), (TextView) view.findViewById(R.id.vw_common_chat_content));
					}
					dialog.dismiss();
				}
			});
		} else if (messageType == AppConstants.MT_CHAT_AUTO_DEL) {
			// auto-delete messages cannot be copied
			dialog.findViewById(R.id.tv_copy).setVisibility(View.GONE);
			dialog.findViewById(R.id.iv_copy_delete).setVisibility(View.GONE);
		}

		TextView deleteTV = (TextView) dialog.findViewById(R.id.tv_delete_message);
		TextView viewDetailTV = (TextView) dialog.findViewById(R.id.tv_view_detail);
		TextView headerTV = (TextView) dialog.findViewById(R.id.tv_header);

		headerTV.setTypeface(regularTypeface, Typeface.BOLD);
		deleteTV.setTypeface(regularTypeface);
		viewDetailTV.setTypeface(regularTypeface);

		deleteTV.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The options dialog is replaced by the delete confirmation, and long-click mode
				// stays on while it shows.
				dialog.dismiss();
				mIsLongClickShown = true;
				showDailogForDeleteMessage(view);
			}
		});

		viewDetailTV.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		window.getAttributes().windowAnimations = R.style.AnimationDialog;
		dialog.show();

		// Swipe handling resumes only once this dialog is dismissed.
		dialog.setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				mIsLongClickShown = false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		// Any touch on the image panel hides the delete badges, using badge 0 as the flag for all
		// five.
		if (v.getId() == R.id.rl_chat_image) {
			if ((mDeleteImageChatIV[0].getVisibility() == View.VISIBLE)) {
				for (int j = 0; j < mDeleteImageChatIV.length; j++) {
					mDeleteImageChatIV[j].setVisibility(View.GONE);
				}
			}
			Log.e("On touch ", "on touch");
		}
		// Gestures are ignored while an options or delete dialog is up.
		if (!mIsLongClickShown) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// Records the gesture start and clears the scroll flag for this touch.
					mIsScrolled = false;
					x1 = ev.getX();
					y1 = ev.getY();
				}
					break;
				case MotionEvent.ACTION_UP: {
					// Lifting the finger hides shown times again, so the times stay visible only
					// while the swipe is held.
					if (mIsShowTime) {
						x1 = 0;
						x2 = 0;
						mIsShowTime = false;
						mChatAdapter.setmIsTimeToShow(false);
						mChatAdapter.notifyDataSetChanged();
					} else if (!mIsScrolled) { // skipped when the list was scrolled
						mChatListView.pointToPosition((int) ev.getX(), (int) ev.getY());
					}
				}
					break;

				// A cancelled gesture clears the start point and hides the times, the same as a
				// release.
				case MotionEvent.ACTION_CANCEL: {
					x1 = 0;
					x2 = 0;
					mIsShowTime = false;
					mChatAdapter.setmIsTimeToShow(false);
					mChatAdapter.notifyDataSetChanged();
				}
					break;
				case MotionEvent.ACTION_MOVE: {
					// With no recorded start, for example after an ACTION_UP reset, the first move
					// becomes the start point.
					if (x1 == 0) {
						x1 = ev.getX();
						y1 = ev.getY();
					} else {
						// a horizontal swipe to the left shows the message times
						x2 = ev.getX();
						float xDiff = x2 - x1;
						float y2 = ev.getY();
						float yDiff = y2 - y1;
						float yDiffAbs = Math.abs(yDiff);
						// The move must go left with under 20 pixels of vertical drift. Example:
						// x1 300 and x2 220 give a distance of 80, which is over 60, so the times
						// appear.
						if ((x2 < x1) && ((yDiffAbs) < MAX_Y_MOVEMENT)) {
							if (!mIsShowTime && Math.abs(xDiff) > MAX_DISTANCE && (Math.abs(xDiff)) > MIN_DISTANCE) {
								mIsShowTime = true;
								mChatAdapter.setmIsTimeToShow(true);
								mChatAdapter.notifyDataSetChanged();
							}
							// Once the times are shown, further moves are consumed so the list
							// does not scroll under the swipe.
							if (mIsShowTime) {
								return true;
							}
						}
					}
				}
					break;
				default:
					break;

			}
		}
		// Returning false lets the list go on handling clicks and scrolling.
		return false;
	}

	@Override
	public boolean onLongClick(View v)
	{
		// Long-pressing a filled thumbnail shows delete badges for every filled slot.
		boolean longClickHandled = false;
		switch (v.getId()) {
			case R.id.rs_iv_1:
			case R.id.rs_iv_2:
			case R.id.rs_iv_3:
			case R.id.rs_iv_4:
			case R.id.rs_iv_5:
				if (v.getId() != mPlusIconId) {
					int i = 0;
					for (i = 0; i < mImageFilePathList.size(); i++) {
						mDeleteImageChatIV[i].setVisibility(View.VISIBLE);
					}
				}
				// All five slots report the long press as handled, the "+" slot included, so no
				// click follows it.
				longClickHandled = true;
				break;
			default:
				longClickHandled = false;
				break;
		}
		return longClickHandled;
	}

	public void onItemClick(View v, int position, long id)
	{
		// The row view carries the message details as tags, and the message type picks the action.
		final int type = (Integer) v.getTag(R.id.id_messageType);
		switch (type) {
			case AppConstants.MT_IMAGE: // photo
			case AppConstants.MT_VIDEO: { // video
				int fileStatus = (Integer) v.getTag(R.id.id_messageStatus);
				final String localPath = (String) v.getTag(R.id.id_fileLocalPath);
				final String msgId = (String) v.getTag(R.id.id_messageId);
				final long rowId = (Long) v.getTag(R.id.id_rowId);
				final String serverFilePath = (String) v.getTag(R.id.id_fileServerPath);
				final int convType = (Integer) v.getTag(R.id.id_conversationType);
				// Sent files are checked locally. A missing file, an uploaded file and a failed
				// upload each lead to a different action.
				if (convType == AppConstants.CT_SENT) {
					// When the local file is gone, the row is marked MS_FILE_DELETED and the user
					// is told.
					if (!new File(localPath).exists()) {
						// local file is gone: mark the message accordingly
						ContentValues conVal = new ContentValues();
						conVal.put("message_status", AppConstants.MS_FILE_DELETED);
						getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, conVal, "message_id= ?", new String[] {
							msgId
						});
						Toast.makeText(getApplicationContext(), R.string.err_file_has_been_removed, Toast.LENGTH_SHORT).show();
					} else if (fileStatus != AppConstants.MS_FILE_UPLOADING_FAILED && serverFilePath != null && serverFilePath.trim().length() != 0) {
						// An uploaded file ending in .m4v opens in the video player. Any other
						// type opens the full image pager.
						if (localPath.endsWith(".m4v")) {
							Intent videoIntent = new Intent(getApplicationContext(), PlayVideoActivity.class);
							videoIntent.putExtra("localFilePath", localPath);
							startActivity(videoIntent);
						} else {
							startActivity(new Intent(this, FullImagePagerActivity.class));
						}
					} else if (NetworkStatus.isNetworkConnected(getApplicationContext())) {
						// retry the upload
						ContentValues conVal = new ContentValues();
						// Marks the row as uploading before the retry, then uploads again with
						// duration 0.
						conVal.put("message_status", AppConstants.MS_FILE_UPLOADING);
						getContentResolver().update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES, conVal, "message_id= ?", new String[] {
							msgId
						});
						callForFileUploadWebService(localPath, msgId, type, 0);
					}
				} else {
					Log.w("file status: ", "" + fileStatus);
					// A received file downloads only when its link has arrived or an earlier
					// download failed, and a network is available.
					if ((fileStatus == AppConstants.MS_FILE_LINK_RECEIVED || fileStatus == AppConstants.MS_FILE_DOWNLOADING_FAILED) && NetworkStatus.isNetworkConnected(getApplicationContext())) {
						Log.e("ChatActivity", "serverFilepath : " + serverFilePath);
						FileTransferBase.callForFileDownload(serverFilePath, rowId, this);
					}
				}
			}
				break;
			case AppConstants.MT_AUDIO: { // audio
				int fileStatus = (Integer) v.getTag(R.id.id_messageStatus);
				final String localPath = (String) v.getTag(R.id.id_fileLocalPath);
				final Long rowId = (Long) v.getTag(R.id.id_rowId);
				final String serverFilePath = (String) v.getTag(R.id.id_fileServerPath);
				final int convType = (Integer) v.getTag(R.id.id_conversationType);
				// Sent audio plays from its local path. Playback already running is stopped before
				// the file is switched.
				if (convType == AppConstants.CT_SENT) {
					if (localPath != null && localPath.trim().length() > 0) {
						mAudioRecord.stopPlaying();
						mAudioRecord.setmFileName(localPath);
						mAudioRecord.startPlaying();
					}
				} else {
					// Received audio downloads first when needed. Otherwise it plays the
					// downloaded local file.
					if ((fileStatus == AppConstants.MS_FILE_LINK_RECEIVED || fileStatus == AppConstants.MS_FILE_DOWNLOADING_FAILED) && NetworkStatus.isNetworkConnected(getApplicationContext())) {
						FileTransferBase.callForFileDownload(serverFilePath, rowId, this);
					} else if (localPath != null && localPath.trim().length() > 0) {
						mAudioRecord.stopPlaying();
						mAudioRecord.setmFileName(localPath);
						mAudioRecord.startPlaying();
					}
				}
			}
				break;
			case AppConstants.MT_CONTACT: // contact
				final String contactUserId = (String) v.getTag(R.id.id_contact_pin_userid);
				// The tag holds the user id and the PIN joined by "$". Example: "42$ABCD" gives
				// friendId 42 and PIN "ABCD".
				StringTokenizer tok = new StringTokenizer(contactUserId, "$");
				long friendId = Long.parseLong(tok.nextToken());
				String friendsPin = tok.nextToken();
				Cursor cursor = null;
				try {
					cursor = getContentResolver().query(AppContentProvider.CONTENT_URI_PIN_CONTACTS,
							new String[] {
									"user_id", "name", "pin", "image_url", "status_message"
							}, "user_id = ?",
							new String[] {
								String.valueOf(friendId)
							}, null);
					// A matching PIN contact opens its profile, with the phone number left null.
					if (cursor.moveToFirst()) {
						UserProfileBean profileBean = new UserProfileBean();
						profileBean.setmUserID(cursor.getLong(cursor.getColumnIndexOrThrow("user_id")));
						profileBean.setmName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
						profileBean.setmMyPin(cursor.getString(cursor.getColumnIndexOrThrow("pin")));
						profileBean.setmStatusPost(cursor.getString(cursor.getColumnIndexOrThrow("status_message")));
						profileBean.setmPhoneNumber(null);
						profileBean.setmPhoto(cursor.getString(cursor.getColumnIndexOrThrow("image_url")));

						Intent userProfileIntent = new Intent(this, UserProfileActivity.class);
						userProfileIntent.putExtra("user_profile", profileBean);
						startActivity(userProfileIntent);
					} else {
						// not a known contact yet: send a PIN request
						callForAddPinWebService(friendsPin);
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
				}
				break;
			case AppConstants.MT_LOCATION: { // location
				String loc = (String) v.getTag(R.id.id_location);
				if (loc != null) {
					// The location tag is "lat_long". Example: "12.5_77.25" becomes the URL
					// "geo:12.500000,77.250000".
					StringTokenizer tokenizer = new StringTokenizer(loc, "_");
					double latitude = Double.parseDouble(tokenizer.nextToken());
					double longitude = Double.parseDouble(tokenizer.nextToken());
					// Locale.ENGLISH keeps a dot as the decimal separator whatever the device
					// locale is.
					String url = String.format(Locale.ENGLISH, "geo:%f,%f", latitude, longitude);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(url));
					// The maps activity named here is tried first.
					intent.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						// If it is not installed, any app handling geo: URIs is tried, and if none
						// exists a toast asks for one.
						try {
							Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(unrestrictedIntent);
						} catch (ActivityNotFoundException innerEx) {
							Toast.makeText(this, "Please install a maps application",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
				break;
			default:
				break;
		}
	}

	/**
	 * Complete Function to call the API for Add PIN operation.
	 */
	public void callForAddPinWebService(String friendPin)
	{
		// Sends a contact request for the PIN without a blocking loader. The result comes back
		// through addPinServiceComplete.
		final RequestBean requestBean = new RequestBean();
		requestBean.setLoader(false);
		requestBean.setActivity(this);
		new AddPinAsyncTask(requestBean, -1, friendPin).execute();
	}

	public void addPinServiceComplete(AddPinBean addPinBean)
	{
		// A null exception name means success. Otherwise the exception name itself is shown to the
		// user.
		if (addPinBean.getmExceptionName() == null) {
			Toast.makeText(this, R.string.txt_request_sent, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, addPinBean.getmExceptionName(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Broadcast receiver for presence updates; toggles the online indicator in the header.
	 */
	private class PresenceUpdateBroadcast extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action != null && action.equalsIgnoreCase("intent_filter_presence_updated")) {
				// A missing presence extra reads as 0, and any value other than PT_AVAILABLE
				// clears the indicator.
				int presence = intent.getIntExtra("presence", 0);

				if (presence == AppConstants.PT_AVAILABLE) {
					mHeaderTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.xml_ss_online_indicator, 0, 0, 0);
				} else {
					mHeaderTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Ticks once a second while recording. It advances mAudioDurarion, the bar and the "00:ss"
	 * clock, where 7 seconds shows "00:07".
	 */
	private Runnable	mUpdateTimeTaskForRecording	= new Runnable()
													{
														@Override
														public void run()
														{
															mAudioDurarion++;
															mAudioProgressPB.setProgress(mAudioDurarion);
															mAudioTimeTV.setText("00:" + ((mAudioDurarion < 10) ? ("0" + mAudioDurarion) : mAudioDurarion));
															// The next tick is queued before the limit check.
															// The click at the limit runs the RECORDING case,
															// and its removeCallbacks cancels that queued tick.
															mAudioHandler.postDelayed(this, 1000);
															// recording stops itself after 30 seconds
															if (mAudioDurarion >= AppConstants.MAX_AUDIO_DURATION_SECONDS) {
																mAudioRecordIV.performClick();
															}
														}
													};

	/**
	 * Ticks once a second during playback in the same way, counting mAudioPlayDurarion.
	 */
	private Runnable	mUpdateTimeTaskForPlaying	= new Runnable()
													{
														@Override
														public void run()
														{
															mAudioPlayDurarion++;
															mAudioProgressPB.setProgress(mAudioPlayDurarion);
															mAudioTimeTV.setText("00:" + ((mAudioPlayDurarion < 10) ? ("0" + mAudioPlayDurarion) : mAudioPlayDurarion));
															mAudioHandler.postDelayed(this, 1000);
															// Reaching the recorded length clicks the button,
															// which runs the PLAYING case to pause and stop this
															// timer.
															if (mAudioPlayDurarion >= mAudioDurarion) {
																mAudioRecordIV.performClick();
															}
														}
													};

}
