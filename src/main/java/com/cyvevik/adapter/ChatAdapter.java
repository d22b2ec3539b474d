/*
 * Binds the rows of a chat-message cursor to list item views in a conversation screen, and handles
 * taps on those rows. getItemViewType maps each row's stored message type and direction, sent or
 * received, to a view-type code. newView inflates the matching layout, attaches a BaseViewHolder
 * subclass and registers this adapter as click and touch listener. bindView fills the holder from
 * the current row and stores row data as tags, which onClick and the audio play button read back
 * later. Auto-delete messages are counted down by a one-second timer task that shares
 * mAutoDeleteTime and mProgressBarList with bindView under the adapter's monitor;
 * cancelTimerandActivityReference stops it and is meant to be the last call.
 */
package com.cyvevik.adapter;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.ChatActivity;
import com.cyvevik.FullImagePagerActivity;
import com.cyvevik.R;
import com.cyvevik.UserProfileActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.apputils.AudioRecorder;
import com.cyvevik.beans.UserProfileBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.croper.PlayVideoActivity;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithoutBorder;
import com.cyvevik.views.CustomCircularProgressBar;
import com.cyvevik.views.RoundedSquareImageViewWithoutBorder;
import com.cyvevik.xmpp.XMPPManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as click and touch listener for the content view of every row. The tapped
 * row is found from the R.id.id_position tag that bindView refreshes on each bind.
 */
public class ChatAdapter extends CursorAdapter implements OnClickListener,
		OnTouchListener {

	private static final String TAG = "Chatadapter";

	/**
	 * Codes 1 to 8 are the message_type values stored in a row. Together with 9 to 16 they are
	 * also the view-type codes returned by getItemViewType, where a received row of stored type n
	 * (1 to 8) gets n + 8. For example, a received image, 2, becomes 10. CursorAdapter needs every
	 * returned code to be below getViewTypeCount.
	 */
	public static final int SENDER_MT_CHAT = 1;

	public static final int SENDER_MT_IMAGE = 2;

	public static final int SENDER_MT_AUDIO = 3;

	public static final int SENDER_MT_VIDEO = 4;

	public static final int SENDER_MT_CONTACT = 5;

	public static final int SENDER_MT_LOCATION = 6;

	public static final int SENDER_MT_CHAT_AUTO_DEL = 7;

	public static final int SENDER_MT_IMAGE_AUTO_DEL = 8;

	/**
	 * Apart from chat, the receiver codes appear only as view types. bindView's received branch
	 * still switches on the stored sender codes, and a stored 9 is laid out as plain text in both
	 * directions.
	 */
	public static final int RECEIVER_MT_CHAT = 9;

	public static final int RECEIVER_MT_IMAGE = 10;

	public static final int RECEIVER_MT_AUDIO = 11;

	public static final int RECEIVER_MT_VIDEO = 12;

	public static final int RECEIVER_MT_CONTACT = 13;

	public static final int RECEIVER_MT_LOCATION = 14;

	public static final int RECEIVER_MT_CHAT_AUTO_DEL = 15;

	public static final int RECEIVER_MT_IMAGE_AUTO_DEL = 16;

	/**
	 * When true, bindView shows each row's send or receive time. setmIsTimeToShow changes it, and
	 * the change shows on rows as they are bound next.
	 */
	private boolean mIsTimeToShow = false;

	/**
	 * Used to report read status for received rows. When it is null, the status switch skips the
	 * report.
	 */
	private XMPPManager mXmppManager;

	/**
	 * Shared player for the play button listener and onClick. Each play calls stopPlaying before
	 * setting the new file name and starting, so a new tap replaces the clip that is playing.
	 */
	private AudioRecorder mAudioRecord;

	private ChatActivity mActivity;

	private float mTextSize;

	private LayoutInflater mLayoutInflator;

	/**
	 * Runs mAutoDelTimerTask from construction. cancelTimerandActivityReference sets it to null,
	 * and bindView schedules a new one only while it is null and some countdown exists.
	 */
	private Timer mTimer;

	/**
	 * Auto-delete progress bars registered by bindView; the timer task redraws each bar from the
	 * counter of the row id in its tag. Entries are appended on every bind of a read auto-delete
	 * row, and only cancelTimerandActivityReference clears them.
	 */
	private ArrayList<ProgressBar> mProgressBarList;

	/**
	 * Maps a row _id to the whole seconds that have passed since the message was seen. bindView
	 * adds entries, the timer adds one per tick, and an entry is removed once it reaches
	 * AppConstants.TIME_AUTO_DEL_MESSAGE.
	 */
	private HashMap<Long, Integer> mAutoDeleteTime;

	/**
	 * Maps a row _id to the last seek bar position of a sent audio message. The seek bar listener
	 * writes it on every change, so a recycled seek bar can show its own row's position.
	 */
	private HashMap<Long, Integer> mAudioProgressTimeMap;

	/**
	 * The friend id as text, passed to read-status reports and viewer intents. bindView parses it
	 * back to a long to cancel the notification whose id is its int value: friend id 42 cancels
	 * notification 42.
	 */
	private String mFriendId;

	/**
	 * Fetched again at the start of each bind, then read for the automatic-download preference.
	 */
	private AppPreferences mApppreference;

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Stores the collaborators, picks the initials text size for the screen, and starts the
	 * auto-delete timer at once. Until a read auto-delete row is bound, each tick finds an empty
	 * map. The flags value 0 asks CursorAdapter for neither auto-requery nor a content observer.
	 */
	public ChatAdapter(ChatActivity activity, Cursor cursor, long friendId,
			XMPPManager xmppManager) {
		super(activity, cursor, 0);
		mXmppManager = xmppManager;
		mAutoDeleteTime = new HashMap<Long, Integer>();
		mAudioProgressTimeMap = new HashMap<Long, Integer>();

		mProgressBarList = new ArrayList<ProgressBar>();
		mTimer = new Timer();
		mFriendId = String.valueOf(friendId);

		mActivity = activity;
		// Text size for the initial drawn on a contact thumbnail when the row stores no picture.
		mTextSize = AppUtilMethods.getFontSizeByScreenSize(
				activity.getApplicationContext(), AppConstants.TEXT_SIZE_LIST);
		mLayoutInflator = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mAudioRecord = AudioRecorder.getInstance(mActivity
				.getApplicationContext());

		// The first tick runs immediately, and later ticks follow every 1000 ms.
		mTimer.schedule(mAutoDelTimerTask, 0, 1000);

	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * Synchronized on the adapter, so a bind never interleaves with a timer tick that reads or
	 * changes the same counters and bar list. It reads the row's columns once, then fills the
	 * holder by direction and message type. After that it sets the date header, the status or
	 * sender line and the time label, and stores row data as tags on the views.
	 */
	@Override
	public synchronized void bindView(View view, Context context, Cursor cursor) {
		BaseViewHolder viewHolder = (BaseViewHolder) view.getTag();

		// Views inflated by newView always carry a holder tag; a view without one is left
		// untouched.
		if (viewHolder != null) {

			mApppreference = AppPreferences.getInstance(mActivity);

			// onClick moves the cursor to this position to read the tapped row. The tag is
			// rewritten on each bind so a recycled view points at its current row.
			view.findViewById(R.id.vw_common_chat_content).setTag(R.id.id_position,
					cursor.getPosition());
			int messageType = cursor.getInt(cursor
					.getColumnIndexOrThrow("message_type"));
			int conversationType = cursor.getInt(cursor
					.getColumnIndexOrThrow("conversation_type"));

			long rowId = cursor.getLong(cursor
					.getColumnIndexOrThrow("_id"));

			int messageStatus = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("message_status"));
			long lastUpdateTime = cursor.getLong(cursor
					.getColumnIndexOrThrow("time_sent_received"));
			String serverFileUrl = cursor
					.getString(cursor
							.getColumnIndexOrThrow("server_file_url"));
			String messageId = cursor
					.getString(cursor
							.getColumnIndexOrThrow("message_id"));
			String message = null;
			String senderName = null;
			// time_seen in milliseconds, used below to find how many whole seconds a read
			// auto-delete message has been visible.
			long seenTime = -1;
			String chatType=null;
			message = cursor.getString(cursor
					.getColumnIndexOrThrow("message"));
			senderName=cursor.getString(cursor
					.getColumnIndexOrThrow("group_message_sender"));
			chatType=cursor.getString(cursor
					.getColumnIndexOrThrow("chat_type"));
			Log.e("Text Recieved from", "from Adapter: "+senderName+" type: "+chatType);
			
			if(message!=null)
			{
				message.trim();
			}

			seenTime = cursor.getLong(cursor
					.getColumnIndexOrThrow("time_seen"));
			int audioTime = cursor.getInt(cursor
					.getColumnIndexOrThrow("file_duration"));

			// The first row always gets a date header. A later row gets one only when its time
			// cannot be merged with the previous row's.
			if (cursor.getPosition() == 0) {
				viewHolder.mChatHeaderTV.setText(AppUtilMethods.getDaysAgo(
						lastUpdateTime, mContext));
				viewHolder.mChatHeaderTV.setVisibility(View.VISIBLE);
			} else {

				long previousTime = -1;
				// Looks at the previous row and steps back, because every read after this one must
				// come from the row being bound. If the move fails, previousTime stays -1 and the
				// header is left as the view already had it.
				if (cursor.moveToPrevious()) {
					previousTime = cursor.getLong(cursor
							.getColumnIndexOrThrow("time_sent_received"));
					cursor.moveToNext();
				}
				if (previousTime != -1) {

					if (AppUtilMethods.isMergeWithLastMessage(lastUpdateTime,
							previousTime)) {

						viewHolder.mChatHeaderTV.setVisibility(View.GONE);
					} else {
						viewHolder.mChatHeaderTV.setText(AppUtilMethods
								.getDaysAgo(lastUpdateTime, mContext));
						viewHolder.mChatHeaderTV.setVisibility(View.VISIBLE);
					}
				}
			}

			// conversation type 0 is an outgoing message
			if (conversationType == AppConstants.CT_SENT) {
				// The holder was created by newView for the same view type, so each cast here
				// matches the inflated layout.
				switch (messageType) {
				case SENDER_MT_CHAT:
				// getItemViewType lays out a stored 9 like a 1 on the sent side, so both share
				// this branch.
				case RECEIVER_MT_CHAT:
					TextViewSendHolder textViewSendHolder = (TextViewSendHolder) viewHolder;
					textViewSendHolder.mSenderTextTV.setText(message);
					break;
				case SENDER_MT_IMAGE:
				case SENDER_MT_VIDEO:

					ImageViewSendHolder imageViewHolder = (ImageViewSendHolder) viewHolder;

					view.setTag(R.id.id_fileLocalPath, message);
					view.setTag(R.id.id_fileServerPath, serverFileUrl);

					// The failure icon is hidden first and shown again by the status switch below
					// only when the upload failed. This keeps a recycled row from showing an old
					// icon.
					viewHolder.mAlertFailedIV.setVisibility(View.GONE);
					byte[] imageByteArray = cursor
							.getBlob(cursor
									.getColumnIndexOrThrow("attachment_path"));
					if (imageByteArray != null) {
						Bitmap imageBgMap = AppUtilMethods
								.decodeByteArray(imageByteArray);
						imageViewHolder.mSenderFileThumbIV
								.setImageBitmap(imageBgMap);
					}

					// The spinner hides once a server URL is known, or once the upload has failed
					// while the URL is non-null. A null URL keeps it visible. For example, URL ""
					// while uploading shows it, URL "" after a failure hides it, and a null URL
					// after a failure shows it.
					if (serverFileUrl != null
							&& (serverFileUrl.trim().length() != 0 || messageStatus == AppConstants.MS_FILE_UPLOADING_FAILED)) {
						imageViewHolder.mSenderDUPB.setVisibility(View.GONE);

					} else {

						imageViewHolder.mSenderDUPB.setVisibility(View.VISIBLE);
					}
					break;
				case SENDER_MT_AUDIO:
					viewHolder.mAlertFailedIV.setVisibility(View.GONE);

					AudioSendViewHolder audioSendViewHolder = (AudioSendViewHolder) viewHolder;
					ImageView playPauseIV = audioSendViewHolder.mPlayPauseIV;

					// The play button gets its own copy of the row data, because its listener from
					// newView receives only the button, not the row.
					view.setTag(R.id.id_fileLocalPath, message);
					view.setTag(R.id.id_fileServerPath, serverFileUrl);
					view.setTag(R.id.id_messageStatus, messageStatus);
					view.setTag(R.id.id_rowId, rowId);

					playPauseIV.setTag(R.id.id_fileLocalPath, message);
					playPauseIV.setTag(R.id.id_fileServerPath, serverFileUrl);
					playPauseIV.setTag(R.id.id_messageStatus, messageStatus);
					playPauseIV.setTag(R.id.id_rowId, rowId);
					playPauseIV.setTag(R.id.id_conversationType, conversationType);

					if (serverFileUrl != null
							&& (serverFileUrl.trim().length() != 0 || messageStatus == AppConstants.MS_FILE_UPLOADING_FAILED)) {

						audioSendViewHolder.mDownloadUploadPB
								.setVisibility(View.GONE);
						
					} else {
						audioSendViewHolder.mDownloadUploadPB
								.setVisibility(View.VISIBLE);
					}

					// A row bound for the first time starts at seek position 0.
					if (!mAudioProgressTimeMap.containsKey(rowId)) {

						mAudioProgressTimeMap.put(rowId, 0);
					}
					// Read before setMax, which can clamp the recycled bar and store that value.
					int audioProgress = mAudioProgressTimeMap.get(rowId);
					audioSendViewHolder.mAudioPogressSB
							.setTag(R.id.id_rowId, rowId);
					audioSendViewHolder.mAudioPogressSB.setMax(audioTime);
					// The row's stored position is shown, not the one a recycled bar last had.
					audioSendViewHolder.mAudioPogressSB.setProgress(audioProgress);
					// A new listener is set on each bind. It reads the row id from the bar's tag
					// when a change happens, so after recycling it writes to whichever row the bar
					// shows at that time.
					audioSendViewHolder.mAudioPogressSB
							.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(SeekBar seekBar) {

								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar) {

								}

								// Stores every change, both user drags and the setProgress done
								// while binding, so the value survives when the view is recycled.
								@Override
								public void onProgressChanged(SeekBar seekBar,
										int progress, boolean fromUser) {

									mAudioProgressTimeMap.put(
											(Long) seekBar.getTag(R.id.id_rowId),
											progress);

								}
							});
					// For example, an audioTime of 45 shows as "00:45", 5 as "00:05" and 75 as
					// "01:15".
					audioSendViewHolder.mAudioTimeTV.setText(String.format(Locale.ENGLISH,
							"%02d:%02d", audioTime / 60, audioTime % 60));
					break;
				// Sent auto-delete text: the countdown bar is hidden here, and the status switch
				// below shows it only after the friend has read the message.
				case SENDER_MT_CHAT_AUTO_DEL:

					TextAutoDelSendViewHolder textAutoDelSendViewHolder = (TextAutoDelSendViewHolder) viewHolder;
					textAutoDelSendViewHolder.mSenderPB.setVisibility(View.GONE);
					textAutoDelSendViewHolder.mSenderTextTV.setText(message);
					break;

				// Sent auto-delete image. It follows the same thumbnail and spinner rules as the
				// plain image branch, and its countdown bar stays hidden until the message is
				// read.
				case SENDER_MT_IMAGE_AUTO_DEL:

					viewHolder.mAlertFailedIV.setVisibility(View.GONE);

					ImageAutoDelSendViewHolder imageAutoDelSendViewHolder = (ImageAutoDelSendViewHolder) viewHolder;

					view.setTag(R.id.id_fileLocalPath, message);
					view.setTag(R.id.id_fileServerPath, serverFileUrl);
					imageAutoDelSendViewHolder.mSenderPB
							.setVisibility(View.GONE);

					byte[] autodelimageByteArray = cursor
							.getBlob(cursor
									.getColumnIndexOrThrow("attachment_path"));
					if (autodelimageByteArray != null) {
						Bitmap imageBgMap = AppUtilMethods
								.decodeByteArray(autodelimageByteArray);
						imageAutoDelSendViewHolder.mSenderFileThumbIV
								.setImageBitmap(imageBgMap);
					}
					if (serverFileUrl != null
							&& (serverFileUrl.trim().length() != 0 || messageStatus == AppConstants.MS_FILE_UPLOADING_FAILED)) {
						imageAutoDelSendViewHolder.mSenderDUPB
								.setVisibility(View.GONE);

					} else {
						imageAutoDelSendViewHolder.mSenderDUPB
								.setVisibility(View.VISIBLE);
					}
					imageAutoDelSendViewHolder.mSenderPB
							.setVisibility(View.GONE);
					break;
				// Location rows keep the raw message text, latitude and longitude joined by an
				// underscore, as a tag; onClick parses the same column from the cursor.
				case SENDER_MT_LOCATION:
					view.setTag(R.id.id_location, message);
					break;
				// Shows the stored thumbnail if there is one. Otherwise it draws the contact's
				// first letter on a colour chosen from the row position: a message " quartz" draws
				// "Q". The letter fallback needs at least one non-blank character in the message.
				case SENDER_MT_CONTACT:

					ContactViewSendHolder contactViewSendHolder = (ContactViewSendHolder) viewHolder;

					contactViewSendHolder.mSenderContactNameTV.setText(message);

					byte[] contactImageByte = cursor
							.getBlob(cursor
									.getColumnIndexOrThrow("attachment_path"));
					if (contactImageByte != null) {
						Bitmap imageBgMap = AppUtilMethods
								.decodeByteArray(contactImageByte);
						contactViewSendHolder.mSenderContactThumbIV
								.setImageBitmap(imageBgMap);
					} else {
						contactViewSendHolder.mSenderContactThumbIV
								.setImageBitmap(null);
						contactViewSendHolder.mSenderContactThumbIV
								.setDrawParameter(
										AppUtilMethods.getColorCode(cursor.getPosition()),
										message.trim().substring(0, 1).toUpperCase(Locale.ENGLISH),
										mTextSize);
					}

					// file_type holds the user id and pin that onClick splits; a copy is kept as a
					// tag on the row.
					view.setTag(
							R.id.id_contact_pin_userid,
							cursor.getString(cursor
									.getColumnIndexOrThrow("file_type")));
					break;
				}

				// The colour is reset on every bind because the read state below turns it blue,
				// and a recycled view would otherwise keep that blue.
				viewHolder.mMessageStatusTV.setTextColor(mContext.getResources()
						.getColor(R.color.c_tab_divider));
				// On the sent side, a stored type 9 row hides the status line; every other type
				// shows it.
				if (messageType == RECEIVER_MT_CHAT) {
					viewHolder.mMessageStatusTV.setVisibility(View.GONE);
				} else {
					viewHolder.mMessageStatusTV.setVisibility(View.VISIBLE);
				}

				// Uploading, file-sent and waiting all show the same waiting text.
				switch (messageStatus) {
				case AppConstants.MS_FILE_UPLOADING:
				case AppConstants.MS_FILE_SENT:
				case AppConstants.MS_WAITING:
					viewHolder.mMessageStatusTV.setText(R.string.txt_waiting);
					break;
				case AppConstants.MS_DELIVERED:
					viewHolder.mMessageStatusTV.setText(R.string.txt_delivered);
					break;
				case AppConstants.MS_SENT:
					viewHolder.mMessageStatusTV.setText(R.string.txt_sent);
					break;
				case AppConstants.MS_FILE_UPLOADING_FAILED:
					viewHolder.mMessageStatusTV.setText(R.string.txt_failed);
					viewHolder.mAlertFailedIV.setVisibility(View.VISIBLE);
					break;
				// Read by the friend: auto-delete rows start or continue their countdown here and
				// hide the status text, leaving the bar in its place.
				case AppConstants.MS_READ_AND_SENT:
					viewHolder.mMessageStatusTV.setText(R.string.txt_read);
					viewHolder.mMessageStatusTV.setTextColor(mContext.getResources()
							.getColor(R.color.c_blue));
					if (messageType == SENDER_MT_CHAT_AUTO_DEL) {
						TextAutoDelSendViewHolder textAutoDelSendViewHolder = (TextAutoDelSendViewHolder) viewHolder;
						textAutoDelSendViewHolder.mSenderPB
								.setVisibility(View.VISIBLE);

						// seconds elapsed since the message was seen
						int progress = (int) ((System.currentTimeMillis() - seenTime) / 1000);
						// Only the first bind after reading sets the counter; later binds keep the
						// timer's value. If more seconds than the limit have already passed, the
						// row is deleted at once instead of counted. For example, seen 12,400 ms
						// ago gives 12 by integer division, which is stored when it is not above
						// the limit.
						if (!mAutoDeleteTime.containsKey(rowId)) {

							if (progress > AppConstants.TIME_AUTO_DEL_MESSAGE) {

								mContext.getContentResolver().delete(
										AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
										"_id= ? ",
										new String[] { String.valueOf(rowId) });
							} else {

								mAutoDeleteTime.put(rowId,
										Integer.valueOf(progress));
							}

						}

						// Registers the bar for timer redraws and tags it with the row id, which
						// the redraw uses to choose the counter. The current counter is drawn
						// right away, so the bar does not wait for the next tick; a row that was
						// just deleted has no counter and is left undrawn.
						mProgressBarList
								.add(textAutoDelSendViewHolder.mSenderPB);
						textAutoDelSendViewHolder.mSenderPB.setTag(rowId);
						if (mAutoDeleteTime.containsKey(rowId)) {
							textAutoDelSendViewHolder.mSenderPB
									.setProgress(mAutoDeleteTime.get(rowId)
											.intValue());

						}
						viewHolder.mMessageStatusTV.setVisibility(View.GONE);
					} else if (messageType == SENDER_MT_IMAGE_AUTO_DEL) {
						ImageAutoDelSendViewHolder imageAutoDelSendViewHolder = (ImageAutoDelSendViewHolder) viewHolder;
						imageAutoDelSendViewHolder.mSenderPB
								.setVisibility(View.VISIBLE);

						int progress = (int) ((System.currentTimeMillis() - seenTime) / 1000);
						if (!mAutoDeleteTime.containsKey(rowId)) {

							if (progress > AppConstants.TIME_AUTO_DEL_MESSAGE) {

								mContext.getContentResolver().delete(
										AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
										"_id= ? ",

										new String[] { String.valueOf(rowId) });
							} else {
								mAutoDeleteTime.put(rowId,
										Integer.valueOf(progress));
							}
						}

						mProgressBarList
								.add(imageAutoDelSendViewHolder.mSenderPB);
						imageAutoDelSendViewHolder.mSenderPB.setTag(rowId);
						if (mAutoDeleteTime.containsKey(rowId)) {
							imageAutoDelSendViewHolder.mSenderPB
									.setProgress(mAutoDeleteTime.get(rowId)
											.intValue());

						}

						viewHolder.mMessageStatusTV.setVisibility(View.GONE);
					}
					break;
				}

			} else {

				// Received rows: the stored type is still a sender code, and newView picked the
				// receiver layout for it through getItemViewType.
				switch (messageType) {
				case SENDER_MT_CHAT:
				case RECEIVER_MT_CHAT:

					TextViewReceiveHolder textViewReceiveHolder = (TextViewReceiveHolder) viewHolder;
					textViewReceiveHolder.mReceiverTextTV.setText(message);
					break;
				case SENDER_MT_IMAGE:
				case SENDER_MT_VIDEO:

					ImageViewReceiveHolder imageViewReceiveHolder = (ImageViewReceiveHolder) viewHolder;
					// The download percentage is pushed to the circular bar on every bind, even
					// when the checks below hide the bar.
					int downloadPercent = cursor
							.getInt(cursor
									.getColumnIndexOrThrow("file_download_percent"));
					imageViewReceiveHolder.mReceiverDUPB
							.setmProgress(downloadPercent);

					// For received files the message column doubles as the downloaded file's local
					// path, so the spinner is hidden once that path is non-empty.
					if (message != null && message.length() > 0) {
						imageViewReceiveHolder.mReceiverDUPB
								.setVisibility(View.GONE);

					} else {
						imageViewReceiveHolder.mReceiverDUPB
								.setVisibility(View.VISIBLE);
					}

					view.setTag(R.id.id_fileLocalPath, message);
					view.setTag(R.id.id_fileServerPath, serverFileUrl);

					// With the preference on, a download is requested on every bind of this row,
					// whether or not a local path is already stored, unless the last try failed
					// (status 7): that one is tried again by a tap, not on every redraw.
					if (mApppreference.getWifiDownloadStatus() && messageStatus != AppConstants.MS_FILE_DOWNLOADING_FAILED) {
						FileTransferBase.callForFileDownload(serverFileUrl,
								rowId, mActivity);
					} else {
						imageViewReceiveHolder.mReceiverDUPB
								.setVisibility(View.VISIBLE);
					}
					// The thumbnail is cleared first, so a recycled view does not show another
					// row's picture when this row has none.
					imageViewReceiveHolder.mReceiverFileThumbIV
					.setImageBitmap(null);
					
					byte[] imageByteArray = cursor
							.getBlob(cursor
									.getColumnIndexOrThrow("attachment_path"));
					// A stored thumbnail together with a server URL overrides every spinner choice
					// above and hides it.
					if (serverFileUrl != null && imageByteArray != null) {
						imageViewReceiveHolder.mReceiverFileThumbIV
								.setVisibility(View.VISIBLE);
						Bitmap imageBgMap = AppUtilMethods
								.decodeByteArray(imageByteArray);
						imageViewReceiveHolder.mReceiverFileThumbIV
								.setImageBitmap(imageBgMap);
						imageViewReceiveHolder.mReceiverDUPB
								.setVisibility(View.GONE);

					}

					break;
				case SENDER_MT_AUDIO:
					AudioReceiveViewHolder audioReceiveViewHolder = (AudioReceiveViewHolder) viewHolder;

					view.setTag(R.id.id_fileLocalPath, message);
					view.setTag(R.id.id_fileServerPath, serverFileUrl);
					cursor.getInt(cursor
							.getColumnIndexOrThrow("file_download_percent"));
					
					// Same automatic-download rule as received images: requested on each bind when
					// the preference is on and the last try did not fail.
					if (mApppreference.getWifiDownloadStatus() && messageStatus != AppConstants.MS_FILE_DOWNLOADING_FAILED) {

						FileTransferBase.callForFileDownload(serverFileUrl,
								rowId, mActivity);
					}

					// The spinner hides once a local path exists, or when the status is 0 and the
					// message is non-null; otherwise it shows.
					if (message != null
							&& (message.trim().length() != 0 || messageStatus == 0)) {
						audioReceiveViewHolder.mDownloadUploadPB
								.setVisibility(View.GONE);

					} else {
						audioReceiveViewHolder.mDownloadUploadPB
								.setVisibility(View.VISIBLE);
					}
					break;
				// Received auto-delete text: the bar stays hidden until the status switch below
				// starts its countdown.
				case SENDER_MT_CHAT_AUTO_DEL:

					TextAutoDelReceiveViewHolder textAutoDelReceiveViewHolder = (TextAutoDelReceiveViewHolder) viewHolder;
					textAutoDelReceiveViewHolder.mReceiverPB
							.setVisibility(View.GONE);
					textAutoDelReceiveViewHolder.mReceiverTextTV
							.setText(message);

					break;

				// Received auto-delete image: the same download, spinner and thumbnail flow as a
				// plain received image, with the countdown bar hidden until the message is read.
				case SENDER_MT_IMAGE_AUTO_DEL:
					ImageAutoDelReceiveViewHolder imageAutoDelReceiveViewHolder = (ImageAutoDelReceiveViewHolder) viewHolder;
					int downloadPercent1 = cursor
							.getInt(cursor
									.getColumnIndexOrThrow("file_download_percent"));
					imageAutoDelReceiveViewHolder.mReceiverDUPB
							.setmProgress(downloadPercent1);
					imageAutoDelReceiveViewHolder.mReceiverPB
							.setVisibility(View.GONE);

					// A null or empty message means the download has not finished.
					if (message != null && message.length() > 0) {
						imageAutoDelReceiveViewHolder.mReceiverDUPB
								.setVisibility(View.GONE);
					} else {
						imageAutoDelReceiveViewHolder.mReceiverDUPB
								.setVisibility(View.VISIBLE);
					}

					view.setTag(R.id.id_fileLocalPath, message);
					view.setTag(R.id.id_fileServerPath, serverFileUrl);

					if (mApppreference.getWifiDownloadStatus() && messageStatus != AppConstants.MS_FILE_DOWNLOADING_FAILED) {

						FileTransferBase.callForFileDownload(serverFileUrl,
								rowId, mActivity);
					} else {
						imageAutoDelReceiveViewHolder.mReceiverDUPB
								.setVisibility(View.VISIBLE);
					}

					byte[] autodelimageByteArray = cursor
							.getBlob(cursor
									.getColumnIndexOrThrow("attachment_path"));
					if (serverFileUrl != null && autodelimageByteArray != null) {
						imageAutoDelReceiveViewHolder.mReceiverFileThumbIV
								.setVisibility(View.VISIBLE);
						Bitmap imageBgMap = AppUtilMethods
								.decodeByteArray(autodelimageByteArray);
						imageAutoDelReceiveViewHolder.mReceiverFileThumbIV
								.setImageBitmap(imageBgMap);
						imageAutoDelReceiveViewHolder.mReceiverDUPB
								.setVisibility(View.GONE);

					}
					break;

				case SENDER_MT_LOCATION:
					view.setTag(R.id.id_location, message);
					break;

				// The download request and the thumbnail are handled only when the contact name is
				// non-blank. The same check keeps the first-letter fallback from running on an
				// empty name.
				case SENDER_MT_CONTACT:
					ContactViewReceiveHolder contactViewReceiveHolder = (ContactViewReceiveHolder) viewHolder;
					contactViewReceiveHolder.mReceiverContactNameTV
							.setText(message);

					if (message != null && message.trim().length() > 0) {
						if (mApppreference.getWifiDownloadStatus() && messageStatus != AppConstants.MS_FILE_DOWNLOADING_FAILED) {

							FileTransferBase.callForFileDownload(
									serverFileUrl, rowId, mActivity);
						}

						byte[] contactImageByte = cursor
								.getBlob(cursor
										.getColumnIndexOrThrow("attachment_path"));
						if (serverFileUrl != null && contactImageByte != null) {
							Bitmap imageBgMap = AppUtilMethods
									.decodeByteArray(contactImageByte);
							contactViewReceiveHolder.mReceiverContactThumbIV
									.setImageBitmap(imageBgMap);
						} else {
							contactViewReceiveHolder.mReceiverContactThumbIV
									.setImageBitmap(null);
							contactViewReceiveHolder.mReceiverContactThumbIV
									.setDrawParameter(
											AppUtilMethods.getColorCode(cursor
													.getPosition()), message
													.trim().substring(0, 1)
													.toUpperCase(),
											mTextSize);
						}
					}

					view.setTag(
							R.id.id_contact_pin_userid,
							cursor.getString(cursor
									.getColumnIndexOrThrow("file_type")));
					break;
				}

				// Status switch for received rows. Delivered and file-downloaded rows send a read
				// report through mXmppManager with READ_FROM_VIEW, and read rows start or continue
				// auto-delete countdowns.
				switch (messageStatus) {
				case AppConstants.MS_DELIVERED:
					// media messages report their read status elsewhere
					if (messageType != SENDER_MT_IMAGE
							&& messageType != SENDER_MT_IMAGE_AUTO_DEL
							&& messageType != SENDER_MT_VIDEO
							&& messageType != SENDER_MT_AUDIO) {
						if (mXmppManager != null) {
							mXmppManager.sendWaitingReadStatus(mFriendId, messageId,
									messageStatus, AppConstants.READ_FROM_VIEW, messageType);
						}
					}
					break;
				// A downloaded file is reported as read whatever its message type.
				case AppConstants.MS_FILE_DOWNLOADED:
					if (mXmppManager != null) {
						mXmppManager.sendWaitingReadStatus(mFriendId, messageId,
								messageStatus, AppConstants.READ_FROM_VIEW, messageType);
					}
					break;
				// Both read states count down. Unlike the sent branch, the status text is not
				// hidden here, because the group sender code below reuses that line.
				case AppConstants.MS_READ_NOT_SENT:
				case AppConstants.MS_READ_AND_SENT:
					if (messageType == SENDER_MT_CHAT_AUTO_DEL) {

						if (!mAutoDeleteTime.containsKey(rowId)) {
							int progress = (int) ((System.currentTimeMillis() - seenTime) / 1000);

							if (progress > AppConstants.TIME_AUTO_DEL_MESSAGE) {

								mContext.getContentResolver().delete(
										AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
										"_id= ? ",
										new String[] { String.valueOf(rowId) });
							} else {
								mAutoDeleteTime.put(rowId,
										Integer.valueOf(progress));
							}
						}
						// Registered and tagged the same way as on the sent side, so the timer's
						// redraw finds this bar's counter by row id.
						TextAutoDelReceiveViewHolder textAutoDelReceiveViewHolder = (TextAutoDelReceiveViewHolder) viewHolder;
						textAutoDelReceiveViewHolder.mReceiverPB
								.setVisibility(View.VISIBLE);
						mProgressBarList
								.add(textAutoDelReceiveViewHolder.mReceiverPB);
						textAutoDelReceiveViewHolder.mReceiverPB.setTag(rowId);
						if (mAutoDeleteTime.containsKey(rowId)) {
							textAutoDelReceiveViewHolder.mReceiverPB
									.setProgress(mAutoDeleteTime.get(rowId)
											.intValue());

						}
					} else if (messageType == SENDER_MT_IMAGE_AUTO_DEL) {

						if (!mAutoDeleteTime.containsKey(rowId)) {
							int progress = (int) ((System.currentTimeMillis() - seenTime) / 1000);

							if (progress > AppConstants.TIME_AUTO_DEL_MESSAGE) {

								mContext.getContentResolver().delete(
										AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
										"_id= ? ",

										new String[] { String.valueOf(rowId) });
							} else {
								mAutoDeleteTime.put(rowId,
										Integer.valueOf(progress));
							}
						}
						ImageAutoDelReceiveViewHolder imageAutoDelReceiveViewHolder = (ImageAutoDelReceiveViewHolder) viewHolder;
						imageAutoDelReceiveViewHolder.mReceiverPB
								.setVisibility(View.VISIBLE);
						mProgressBarList
								.add(imageAutoDelReceiveViewHolder.mReceiverPB);
						imageAutoDelReceiveViewHolder.mReceiverPB.setTag(rowId);
						if (mAutoDeleteTime.containsKey(rowId)) {
							imageAutoDelReceiveViewHolder.mReceiverPB
									.setProgress(mAutoDeleteTime.get(rowId)
											.intValue());

						}

					}
					break;
				}

				// Received rows reuse the status line for the group sender name. INVISIBLE rather
				// than GONE keeps the line's space in the layout.
				if (senderName != null) {
					viewHolder.mMessageStatusTV.setVisibility(View.VISIBLE);
					viewHolder.mMessageStatusTV.setText(senderName);
				}else {
					viewHolder.mMessageStatusTV.setVisibility(View.INVISIBLE);
				}
			}

			// Starts a new timer only after cancelTimerandActivityReference has set the field to
			// null and a countdown exists. While the first timer lives, this does nothing.
			if (mAutoDeleteTime.size() > 0) {

				if (mTimer == null) {
					mTimer = new Timer();
					mTimer.schedule(mAutoDelTimerTask, 0, 1000);
				}
			}

			// Text rows align the time label with the top and bottom of the bubble; other row
			// types keep their layout rules.
			if (mIsTimeToShow) {

				if (messageType == SENDER_MT_CHAT
						|| messageType == SENDER_MT_CHAT_AUTO_DEL
						|| messageType == RECEIVER_MT_CHAT) {
					LayoutParams lp = (LayoutParams) viewHolder.mChatTimeTV
							.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_TOP,
							R.id.vw_common_chat_content);
					lp.addRule(RelativeLayout.ALIGN_BOTTOM,
							R.id.vw_common_chat_content);
				}
				viewHolder.mChatTimeTV.setText(AppUtilMethods.getTimeFromMillis(
						lastUpdateTime, mContext));
				viewHolder.mChatTimeTV.setVisibility(View.VISIBLE);
			} else {
				viewHolder.mChatTimeTV.setVisibility(View.GONE);
			}

			// Binding the last row clears the friend's chat notification, whose id is the friend
			// id's int value.
			if (cursor.getPosition() == (cursor.getCount() - 1)) {
				NotificationManager nManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				nManager.cancel(Long.valueOf(mFriendId).intValue());
			}

			// Row data kept as tags on the row view and refreshed on every bind, so a recycled
			// view carries its current row's values.
			view.setTag(R.id.id_messageType, messageType);
			view.setTag(R.id.id_rowId, rowId);
			view.setTag(R.id.id_messageStatus, messageStatus);
			view.setTag(R.id.id_messageId, messageId);
			view.setTag(R.id.id_conversationType, conversationType);

		}
	}

	/**
	 * Inflates the layout for the row's view type and builds the matching holder, whose
	 * constructor looks up child views once so bindView only casts. Each layout's
	 * vw_common_chat_content view gets this adapter as click and touch listener, and the holder is
	 * stored as the view tag that bindView reads.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View view = null;
		BaseViewHolder viewHolder = null;
		Log.e("TYPE", "" + getItemViewType(cursor));
		switch (getItemViewType(cursor)) {

		case SENDER_MT_CHAT_AUTO_DEL:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_send_text_autodel_element, parent, false);
			viewHolder = new TextAutoDelSendViewHolder(view, context);
			break;
		case SENDER_MT_CHAT:
			view = mLayoutInflator.inflate(R.layout.row_chat_send_text_element,
					parent, false);
			viewHolder = new TextViewSendHolder(view, context);
			break;
		case SENDER_MT_IMAGE:
		case SENDER_MT_VIDEO:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_send_image_element, parent, false);
			viewHolder = new ImageViewSendHolder(view, context);
			break;

		case SENDER_MT_IMAGE_AUTO_DEL:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_send_image_autodel_element, parent, false);
			viewHolder = new ImageAutoDelSendViewHolder(view, context);
			break;
		// The play button listener is attached once per inflated view. It reads every value from
		// the button's tags, which bindView refreshes on each bind.
		case SENDER_MT_AUDIO:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_send_audio_element, parent, false);
			viewHolder = new AudioSendViewHolder(view, context);
			((AudioSendViewHolder) viewHolder).mPlayPauseIV
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							int messageStatus = (Integer) v
									.getTag(R.id.id_messageStatus);
							String localFilePath = (String) v
									.getTag(R.id.id_fileLocalPath);
							Long rowId = (Long) v.getTag(R.id.id_rowId);
							String serverAudioFilePath = (String) v
									.getTag(R.id.id_fileServerPath);
							int conversationType=(Integer) v.getTag(R.id.id_conversationType);
							
							// Sent audio plays only a local file. Received audio plays the local
							// file when one exists. Otherwise it starts a download, but only when
							// the link was received or the last try failed and the network is up.
							if(conversationType==AppConstants.CT_SENT)
							{
							if (localFilePath != null
									&& localFilePath.trim().length() > 0) {
								mAudioRecord.stopPlaying();
								mAudioRecord.setmFileName(localFilePath);
								mAudioRecord.startPlaying();

							}
							}else{
								if (localFilePath != null
										&& localFilePath.trim().length() > 0) {
									mAudioRecord.stopPlaying();
									mAudioRecord.setmFileName(localFilePath);
									mAudioRecord.startPlaying();

								}else{
									if ((messageStatus == AppConstants.MS_FILE_LINK_RECEIVED ||
											messageStatus == AppConstants.MS_FILE_DOWNLOADING_FAILED) &&
									NetworkStatus.isNetworkConnected(mActivity.getApplicationContext())) {
									
										FileTransferBase.callForFileDownload(
									serverAudioFilePath, rowId,
									mActivity.getApplicationContext());

										}
		
							}
							}
						}
					});
			break;
		case SENDER_MT_CONTACT:

			view = mLayoutInflator.inflate(
					R.layout.row_chat_send_contact_element, parent, false);
			viewHolder = new ContactViewSendHolder(view, context);

			break;
		case SENDER_MT_LOCATION:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_send_location_element, parent, false);
			viewHolder = new LocationSendViewHolder(view, context);

			break;

		case RECEIVER_MT_CHAT_AUTO_DEL:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_receive_text_autodel_element, parent,
					false);
			viewHolder = new TextAutoDelReceiveViewHolder(view, context);
			break;
		case RECEIVER_MT_CHAT:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_receive_text_element, parent, false);
			viewHolder = new TextViewReceiveHolder(view, context);
			break;

		case RECEIVER_MT_IMAGE:
		case RECEIVER_MT_VIDEO:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_receive_image_element, parent, false);
			viewHolder = new ImageViewReceiveHolder(view, context);
			break;

		case RECEIVER_MT_IMAGE_AUTO_DEL:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_receive_image_autodel_element, parent,
					false);
			viewHolder = new ImageAutoDelReceiveViewHolder(view, context);
			break;

		case RECEIVER_MT_AUDIO:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_receive_audio_element, parent, false);
			viewHolder = new AudioReceiveViewHolder(view, context);
			break;
		case RECEIVER_MT_CONTACT:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_receive_contact_element, parent, false);
			viewHolder = new ContactViewReceiveHolder(view, context);
			break;

		case RECEIVER_MT_LOCATION:
			view = mLayoutInflator.inflate(
					R.layout.row_chat_receive_location_element, parent, false);
			viewHolder = new LocationReceiveViewHolder(view, context);
			break;
		}

		view.findViewById(R.id.vw_common_chat_content).setOnClickListener(this);
		view.findViewById(R.id.vw_common_chat_content).setOnTouchListener(this);
		view.setTag(viewHolder);

		return view;
	}

	/**
	 * Received audio row: seek bar, play button, duration label and download spinner, with the
	 * shared labels given the app fonts.
	 */
	static class AudioReceiveViewHolder extends BaseViewHolder {
		public final SeekBar mAudioPogressSB;

		public final ImageView mPlayPauseIV;
		public final TextView mAudioTimeTV;
		public final ProgressBar mDownloadUploadPB;

		public AudioReceiveViewHolder(final View base, Context context) {
			super(base);

			Typeface typeFaceProximaNovaRegular;

			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);
			mAudioPogressSB = (SeekBar) base
					.findViewById(R.id.sb_audio_progress);
			mDownloadUploadPB = (ProgressBar) base
					.findViewById(R.id.pb_download_upload);
			mPlayPauseIV = (ImageView) base.findViewById(R.id.iv_audio_state);
			mAudioTimeTV = (TextView) base.findViewById(R.id.tv_time_audio);

		}
	}

	/**
	 * Sent audio row. It also styles the status label and starts the button on the play image.
	 */
	static class AudioSendViewHolder extends BaseViewHolder {
		public final SeekBar mAudioPogressSB;

		public final ImageView mPlayPauseIV;
		public final TextView mAudioTimeTV;
		public final ProgressBar mDownloadUploadPB;

		public AudioSendViewHolder(final View base, Context context) {
			super(base);

			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);
			mMessageStatusTV.setTypeface(typeFaceProximaNovaSemiBold);
			mAudioPogressSB = (SeekBar) base
					.findViewById(R.id.sb_audio_progress);
			mDownloadUploadPB = (ProgressBar) base
					.findViewById(R.id.pb_download_upload);
			mPlayPauseIV = (ImageView) base.findViewById(R.id.iv_audio_state);
			mAudioTimeTV = (TextView) base.findViewById(R.id.tv_time_audio);
			mPlayPauseIV.setImageResource(R.drawable.play);

		}
	}

	/**
	 * Views shared by every row layout. bindView uses the header, time and status labels for all
	 * rows and the failure icon for sent media; each is looked up once per inflated view.
	 */
	static class BaseViewHolder {
		public final TextView mChatHeaderTV;
		public final TextView mChatTimeTV;
		public final TextView mMessageStatusTV;
		public final ImageView mAlertFailedIV;

		public BaseViewHolder(final View base) {
			mChatHeaderTV = (TextView) base.findViewById(R.id.tv_chat_header);
			mChatTimeTV = (TextView) base.findViewById(R.id.tv_message_time);
			mMessageStatusTV = (TextView) base
					.findViewById(R.id.tv_sender_chat_status);
			mAlertFailedIV = (ImageView) base.findViewById(R.id.iv_failed_alert);
		}
	}

	/**
	 * Received contact row: a name label and a circular thumbnail. When no picture is stored,
	 * bindView passes the thumbnail a colour, a letter and a text size through setDrawParameter.
	 */
	static class ContactViewReceiveHolder extends BaseViewHolder {
		public final TextView mReceiverContactNameTV;

		public final CircularImageViewWithoutBorder mReceiverContactThumbIV;

		public ContactViewReceiveHolder(final View base, Context context) {
			super(base);

			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);

			mReceiverContactNameTV = (TextView) base
					.findViewById(R.id.tv_contact_name);

			mReceiverContactThumbIV = (CircularImageViewWithoutBorder) base
					.findViewById(R.id.iv_image_thumb);
		}
	}

	/**
	 * Sent contact row: the same views as the received one, plus a font on the status label.
	 */
	static class ContactViewSendHolder extends BaseViewHolder {
		public final TextView mSenderContactNameTV;
		public final CircularImageViewWithoutBorder mSenderContactThumbIV;

		public ContactViewSendHolder(final View base, Context context) {
			super(base);
			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);
			mMessageStatusTV.setTypeface(typeFaceProximaNovaSemiBold);

			mSenderContactNameTV = (TextView) base
					.findViewById(R.id.tv_contact_name);

			mSenderContactThumbIV = (CircularImageViewWithoutBorder) base
					.findViewById(R.id.iv_image_thumb);

		}

	}

	/**
	 * Adds the countdown bar. Its maximum is the auto-delete limit, so a counter value maps
	 * straight onto it: a counter at half the limit fills half the bar.
	 */
	static class ImageAutoDelReceiveViewHolder extends
			ImageViewReceiveHolder {
		public final ProgressBar mReceiverPB;

		public ImageAutoDelReceiveViewHolder(final View base, Context context) {
			super(base, context);
			mReceiverPB = (ProgressBar) base.findViewById(R.id.pb_autodel_chat);
			mReceiverPB.setMax(AppConstants.TIME_AUTO_DEL_MESSAGE);
		}
	}

	/**
	 * Sent image row with the same countdown bar, sized to the auto-delete limit.
	 */
	static class ImageAutoDelSendViewHolder extends ImageViewSendHolder {
		public final ProgressBar mSenderPB;

		public ImageAutoDelSendViewHolder(final View base, Context context) {
			super(base, context);
			mSenderPB = (ProgressBar) base.findViewById(R.id.pb_autodel_chat);
			mSenderPB.setMax(AppConstants.TIME_AUTO_DEL_MESSAGE);

		}
	}

	/**
	 * Received image or video row: a rounded thumbnail and a circular download bar that takes a
	 * percentage through setmProgress.
	 */
	static class ImageViewReceiveHolder extends BaseViewHolder {
		public final RoundedSquareImageViewWithoutBorder mReceiverFileThumbIV;

		public final CustomCircularProgressBar mReceiverDUPB;

		public ImageViewReceiveHolder(final View base, Context context) {
			super(base);

			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);

			mReceiverFileThumbIV = (RoundedSquareImageViewWithoutBorder) base
					.findViewById(R.id.iv_image_thumb);
			mReceiverDUPB = (CustomCircularProgressBar) base
					.findViewById(R.id.pb_download_upload);
		}
	}

	/**
	 * Sent image or video row: a rounded thumbnail and a plain upload spinner.
	 */
	static class ImageViewSendHolder extends BaseViewHolder {

		public final RoundedSquareImageViewWithoutBorder mSenderFileThumbIV;
		public final ProgressBar mSenderDUPB;

		public ImageViewSendHolder(final View base, Context context) {
			super(base);
			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);
			mMessageStatusTV.setTypeface(typeFaceProximaNovaSemiBold);
			mSenderFileThumbIV = (RoundedSquareImageViewWithoutBorder) base
					.findViewById(R.id.iv_image_thumb);
			mSenderDUPB = (ProgressBar) base
					.findViewById(R.id.pb_download_upload);
		}
	}

	/**
	 * Location rows need only the shared views; all their data goes into tags and the cursor.
	 */
	static class LocationReceiveViewHolder extends BaseViewHolder {
		public LocationReceiveViewHolder(final View base, Context context) {
			super(base);
			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);
		}
	}

	/**
	 * Sent location row; it differs from the received one only in styling the status label.
	 */
	static class LocationSendViewHolder extends BaseViewHolder {
		public LocationSendViewHolder(final View base, Context context) {
			super(base);
			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);
			mMessageStatusTV.setTypeface(typeFaceProximaNovaSemiBold);
		}
	}

	/**
	 * Received text row with a countdown bar sized to the auto-delete limit.
	 */
	static class TextAutoDelReceiveViewHolder extends
			TextViewReceiveHolder {
		public final ProgressBar mReceiverPB;

		public TextAutoDelReceiveViewHolder(final View base, Context context) {
			super(base, context);
			mReceiverPB = (ProgressBar) base.findViewById(R.id.pb_autodel_chat);
			mReceiverPB.setMax(AppConstants.TIME_AUTO_DEL_MESSAGE);

		}
	}

	/**
	 * Sent text row with a countdown bar sized to the auto-delete limit.
	 */
	static class TextAutoDelSendViewHolder extends TextViewSendHolder {
		public final ProgressBar mSenderPB;

		public TextAutoDelSendViewHolder(final View base, Context context) {
			super(base, context);
			mSenderPB = (ProgressBar) base.findViewById(R.id.pb_autodel_chat);
			mSenderPB.setMax(AppConstants.TIME_AUTO_DEL_MESSAGE);
		}
	}

	/**
	 * The bubble itself is the text view, so the message text and the click target share the id
	 * vw_common_chat_content.
	 */
	static class TextViewReceiveHolder extends BaseViewHolder {
		public final TextView mReceiverTextTV;

		public TextViewReceiveHolder(final View base, Context context) {
			super(base);
			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);
			mReceiverTextTV = (TextView) base
					.findViewById(R.id.vw_common_chat_content);

		}
	}

	/**
	 * The bubble is the text view, as on the receiving side, with its own font and a bold status
	 * label.
	 */
	static class TextViewSendHolder extends BaseViewHolder {
		public final TextView mSenderTextTV;

		public TextViewSendHolder(final View base, Context context) {
			super(base);

			Typeface typeFaceProximaNovaRegular;
			Typeface typeFaceProximaNovaSemiBold;
			AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(context);

			typeFaceProximaNovaRegular = appTypeFace
					.getTypeFaceProximaNovaRegular();
			typeFaceProximaNovaSemiBold = appTypeFace
					.getTypeFaceProximaNovaSemiBold();

			mSenderTextTV = (TextView) base
					.findViewById(R.id.vw_common_chat_content);
			mChatHeaderTV.setTypeface(typeFaceProximaNovaRegular);
			mChatTimeTV.setTypeface(typeFaceProximaNovaSemiBold);
			mMessageStatusTV.setTypeface(typeFaceProximaNovaRegular,
					Typeface.BOLD);

			mSenderTextTV.setTypeface(appTypeFace.getTypeFaceHelveticaNeue());

		}
	}

	/**
	 * Stops the auto-delete timer and releases the counters, the bars and the activity. It is
	 * synchronized, so a tick in progress finishes first. Timer.cancel lets a running task end but
	 * schedules no more runs, and purge drops cancelled tasks from the queue. It is meant to be
	 * the last call, because bindView and the task use the fields it nulls.
	 */
	public synchronized void cancelTimerandActivityReference() {

		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
		mAutoDeleteTime.clear();
		mProgressBarList.clear();
		mAutoDeleteTime = null;
		mProgressBarList = null;
		mActivity = null;

	}

	public void setmIsTimeToShow(boolean mIsTimeToShow) {
		this.mIsTimeToShow = mIsTimeToShow;
	}

	public boolean ismIsTimeToShow() {
		return mIsTimeToShow;
	}

	/**
	 * Views are recycled per type, so this count has to exceed the largest code getItemViewType
	 * returns, which is 16.
	 */
	@Override
	public int getViewTypeCount() {
		return AppConstants.MAX_CHAT_VIEWS;
	}

	/**
	 * getItem moves the adapter's cursor to the position and returns it, so the helper reads that
	 * row.
	 */
	@Override
	public int getItemViewType(int position) {

		return getItemViewType((Cursor) getItem(position));
	}

	/**
	 * Sent rows keep the stored code, except that 9 becomes 1. Received rows get the code plus 8,
	 * and 9 stays 9. For example, a received audio row, 3, gets 11. Any other stored type gives 0.
	 */
	private int getItemViewType(Cursor cursor) {
		int type = 0;

		int messageType = cursor.getInt(cursor
				.getColumnIndexOrThrow("message_type"));
		int conversationType = cursor.getInt(cursor
				.getColumnIndexOrThrow("conversation_type"));

		if (conversationType == AppConstants.CT_SENT) {
			switch (messageType) {
			case SENDER_MT_CHAT_AUTO_DEL:
				type = SENDER_MT_CHAT_AUTO_DEL;
				break;
			case SENDER_MT_CHAT:
			case RECEIVER_MT_CHAT:
				type = SENDER_MT_CHAT;
				break;
			case SENDER_MT_IMAGE:
				type = SENDER_MT_IMAGE;
				break;
			case SENDER_MT_IMAGE_AUTO_DEL:
				type = SENDER_MT_IMAGE_AUTO_DEL;
				break;
			case SENDER_MT_VIDEO:
				type = SENDER_MT_VIDEO;
				break;
			case SENDER_MT_AUDIO:
				type = SENDER_MT_AUDIO;
				break;
			case SENDER_MT_CONTACT:
				type = SENDER_MT_CONTACT;
				break;
			case SENDER_MT_LOCATION:
				type = SENDER_MT_LOCATION;
				break;
			}
		} else {
			switch (messageType) {

			case SENDER_MT_CHAT_AUTO_DEL:
				type = RECEIVER_MT_CHAT_AUTO_DEL;
				break;
			case SENDER_MT_CHAT:
			case RECEIVER_MT_CHAT:
				type = RECEIVER_MT_CHAT;
				break;
			case SENDER_MT_IMAGE:
				type = RECEIVER_MT_IMAGE;
				break;
			case SENDER_MT_IMAGE_AUTO_DEL:
				type = RECEIVER_MT_IMAGE_AUTO_DEL;
				break;
			case SENDER_MT_VIDEO:
				type = RECEIVER_MT_VIDEO;
				break;
			case SENDER_MT_AUDIO:
				type = RECEIVER_MT_AUDIO;
				break;
			case SENDER_MT_CONTACT:
				type = RECEIVER_MT_CONTACT;
				break;
			case SENDER_MT_LOCATION:
				type = RECEIVER_MT_LOCATION;
				break;
			}
		}
		return type;
	}

	/**
	 * Runs on the timer thread once a second. It raises each tracked counter by one and deletes
	 * rows that have reached the limit, together with the local file of an auto-delete image. It
	 * then posts a redraw for each bar counted at the start of the tick. Exceptions are printed
	 * and swallowed, because an exception escaping a TimerTask would end the timer's thread.
	 */
	private TimerTask mAutoDelTimerTask = new TimerTask() {

		@Override
		public void run() {
			try {
				// The maps and the list are shared with bindView on the UI thread, so each tick
				// holds the adapter's lock.
				synchronized (ChatAdapter.this) {
					// The size is taken before the counters are processed, so bars bound after this
					// tick are redrawn on the next one.
					int size = mProgressBarList.size();

					// Removal goes through the iterator, and a put on an existing key does not
					// change the map's structure, so updating while iterating keeps the iterator
					// valid.
					Set<Long> set = mAutoDeleteTime.keySet();
					Iterator<Long> iterator = set.iterator();
					while (iterator.hasNext()) {
						Long rowId = iterator.next();
						// A counter one below the limit is raised to the limit on this tick and
						// deleted on the next, when it first reads as at or above it.
						int progress = mAutoDeleteTime.get(rowId).intValue();

						// the message expires 30 seconds after it was seen
						if (progress >= AppConstants.TIME_AUTO_DEL_MESSAGE) {

							iterator.remove();
							Cursor cursor = null;

							try {

								// The row is read before it is deleted, to find an auto-delete
								// image's local file (its path is in message) and remove it from
								// storage.
								cursor = mContext
										.getContentResolver()
										.query(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
												new String[] {
														"message",
														"message_type" },
												"_id= ? ",
												new String[] { String
														.valueOf(rowId) }, null);
								if (cursor != null && cursor.moveToFirst()) {

									int imgMessageType = cursor
											.getInt(cursor
													.getColumnIndexOrThrow("message_type"));
									if (imgMessageType == SENDER_MT_IMAGE_AUTO_DEL) {
										String imgPath = cursor.getString(cursor
												.getColumnIndexOrThrow("message"));
										File imgFile = new File(imgPath);
										if (imgFile != null) {
											imgFile.delete();
										}
									}
								}
							} finally {
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
							}
							// The row is deleted whether or not the query found it.
							mContext.getContentResolver().delete(
									AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
									"_id= ? ",
									new String[] { String.valueOf(rowId) });

						} else {
							// Boxing the long again gives an equal key, so this replaces the
							// existing entry.
							mAutoDeleteTime.put(rowId.longValue(), Integer.valueOf(
									progress + 1));
						}

					}
					for (int i = 0; i < size; ++i) {
						if (mProgressBarList != null) {
							final ProgressBar progressBar = mProgressBarList
									.get(i);
							if (progressBar != null) {
								// Progress bars may only be changed on the UI thread, so each
								// update is posted to the activity. The posted code locks again
								// and re-checks the map, because by the time it runs the counter
								// may be gone or the adapter released.
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										synchronized (ChatAdapter.this) {
											// The tag is read when the code runs, so a recycled
											// bar shows the row it holds at that moment.
											Long rowId = (Long) progressBar.getTag();
											if (mAutoDeleteTime != null
													&& mAutoDeleteTime
															.containsKey(rowId)) {
												progressBar.setProgress(mAutoDeleteTime
														.get(rowId).intValue());
											}
										}
									}
								});

							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads the tapped row from the cursor position stored on the view and acts by stored type.
	 * Media opens a viewer or retries a transfer, audio plays or downloads, a location opens a
	 * map, and a contact opens a profile or asks to add the pin. Other types do nothing.
	 */
	@Override
	public void onClick(View v) {

		Cursor cursor = getCursor();

		if (cursor.moveToPosition((Integer) v.getTag(R.id.id_position))) {

			int messageType = cursor
					.getInt(cursor
							.getColumnIndexOrThrow("message_type"));
			switch (messageType) {
			case SENDER_MT_IMAGE:
			case SENDER_MT_VIDEO:
			case SENDER_MT_IMAGE_AUTO_DEL:
				int messageStatus = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("message_status"));
				String imageFileLocalPath = cursor
						.getString(cursor
								.getColumnIndexOrThrow("message"));
				final String messageId = cursor
						.getString(cursor
								.getColumnIndexOrThrow("message_id"));
				long rowId = cursor.getLong(cursor
						.getColumnIndexOrThrow("_id"));
				String serverFilePath = cursor
						.getString(cursor
								.getColumnIndexOrThrow("server_file_url"));
				int conversationType = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("conversation_type"));
				// For sent media, the message column holds the local file path.
				if (conversationType == AppConstants.CT_SENT) {

					File file = new File(imageFileLocalPath);
					// A missing local file marks the row deleted through the content provider,
					// matched by message_id rather than _id, and tells the user.
					if (!file.exists()) {
						ContentValues updateValues = new ContentValues();
						updateValues
								.put("message_status",
										AppConstants.MS_FILE_DELETED);
						mContext.getContentResolver()
								.update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
										updateValues,
										"message_id= ?",
										new String[] { messageId });
						Toast.makeText(mContext,
								R.string.err_file_has_been_removed,
								Toast.LENGTH_SHORT).show();

					} else {

						// Opens the file only after a finished upload, meaning a server URL exists
						// and the status is not failed; otherwise the upload is tried again.
						if (messageStatus != AppConstants.MS_FILE_UPLOADING_FAILED
								&& serverFilePath != null
								&& serverFilePath.trim().length() != 0) {

							// The extension chooses between the video player and the image pager;
							// any other extension opens the pager.
							if (imageFileLocalPath.endsWith(".m4v")) {
								Intent videoIntent = new Intent(mContext,
										PlayVideoActivity.class);
								videoIntent.putExtra("localFilePath",
										imageFileLocalPath);
								mContext.startActivity(videoIntent);
							} else {

								Intent intent = new Intent(mContext,
										FullImagePagerActivity.class);

								intent.putExtra("clicked_path",
										imageFileLocalPath);
								intent.putExtra("friendId", mFriendId);
								intent.putExtra(
										"_id",
										cursor.getLong(cursor
												.getColumnIndexOrThrow("_id")));

								mContext.startActivity(intent);
							}
						} else {
							// upload failed or not finished: retry it
							if (NetworkStatus.isNetworkConnected(mContext)) {
								// The status is set to uploading before the call, so bindView
								// shows the waiting text while the upload runs. Taps made offline
								// do nothing.
								ContentValues updateValues = new ContentValues();
								updateValues
										.put("message_status",
												AppConstants.MS_FILE_UPLOADING);

								mContext.getContentResolver()
										.update(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
												updateValues,
												"message_id"
														+ "= ?",
												new String[] { messageId });
								mActivity.callForFileUploadWebService(
										imageFileLocalPath, messageId,
										messageType, 0);
							}
						}
					}
				} else {
					// Receiver
					if (messageStatus != AppConstants.MS_FILE_DOWNLOADING) {
						// A tap during a download does nothing. A link not yet fetched, or a
						// failed download, starts a download when online; otherwise a downloaded
						// file opens.
						if ((messageStatus == AppConstants.MS_FILE_LINK_RECEIVED || messageStatus == AppConstants.MS_FILE_DOWNLOADING_FAILED)
								&& NetworkStatus.isNetworkConnected(mContext)) {
							FileTransferBase.callForFileDownload(
									serverFilePath, rowId, mActivity);
						} else if (imageFileLocalPath != null) {

							// a file not downloaded yet has no local path to open
							if (imageFileLocalPath.endsWith(".m4v")) {
								Intent videoIntent = new Intent(mContext,
										PlayVideoActivity.class);
								videoIntent.putExtra("localFilePath",
										imageFileLocalPath);
								mContext.startActivity(videoIntent);
							} else {

								Intent intent = new Intent(mContext,
										FullImagePagerActivity.class);

								intent.putExtra("clicked_path", imageFileLocalPath);
								intent.putExtra("friendId", mFriendId);
								intent.putExtra(
										"_id",
										cursor.getLong(cursor
												.getColumnIndexOrThrow("_id")));

								mContext.startActivity(intent);
							}
						}
					}
				}
				break;
			// Same play-or-download rule as the play button listener in newView, but the values
			// come from the cursor instead of tags.
			case SENDER_MT_AUDIO:
				messageStatus = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("message_status"));

				String audioFileLocalPath = cursor
						.getString(cursor
								.getColumnIndexOrThrow("message"));
				cursor.getString(cursor
						.getColumnIndexOrThrow("message_id"));
				rowId = cursor.getLong(cursor
						.getColumnIndexOrThrow("_id"));
				String serverAudioFilePath = cursor
						.getString(cursor
								.getColumnIndexOrThrow("server_file_url"));

				conversationType = cursor
						.getInt(cursor
								.getColumnIndexOrThrow("conversation_type"));
				if (conversationType == AppConstants.CT_SENT) {

					// Sender: play the local file.
					if (audioFileLocalPath != null
							&& audioFileLocalPath.trim().length() > 0) {
						mAudioRecord.stopPlaying();
						mAudioRecord.setmFileName(audioFileLocalPath);
						mAudioRecord.startPlaying();

					}
				} else {
					if (audioFileLocalPath != null
							&& audioFileLocalPath.trim().length() > 0) {
						mAudioRecord.stopPlaying();
						mAudioRecord.setmFileName(audioFileLocalPath);
						mAudioRecord.startPlaying();
					}else {
						
									if ((messageStatus == AppConstants.MS_FILE_DOWNLOADING_FAILED 
											|| messageStatus == AppConstants.MS_FILE_LINK_RECEIVED)&& 
									NetworkStatus.isNetworkConnected(mContext)) {
								
										FileTransferBase.callForFileDownload(serverAudioFilePath,
												rowId, mActivity);
											}
										
					}
				}
				break;
			case SENDER_MT_LOCATION:
				// The message holds latitude and longitude joined by an underscore. For example,
				// "12.5_-3.25" builds geo:12.5,-3.25?q=12.5,-3.25.
				String locationValues = cursor
						.getString(cursor
								.getColumnIndexOrThrow("message"));

				if (locationValues != null) {
					StringTokenizer tokens = new StringTokenizer(locationValues,
							"_");
					double latValue = Double.parseDouble(tokens.nextToken());
					double longValue = Double.parseDouble(tokens.nextToken());
					Log.e("Lat =>" + latValue, "Long=>" + longValue);
					Uri gmmIntentUri = Uri.parse("geo:" + latValue + "," + longValue
							+ "?q=" + latValue + "," + longValue);
					Intent mapIntent = new Intent(Intent.ACTION_VIEW,
							gmmIntentUri);
					// A named maps activity is tried first. If it is missing, any app that handles
					// the geo URI is used, and a toast appears when none does.
					mapIntent
							.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.MapsActivity");
					try {
						mContext.startActivity(mapIntent);
					} catch (ActivityNotFoundException ex) {
						try {
							Intent unrestrictedIntent = new Intent(
									Intent.ACTION_VIEW, gmmIntentUri);
							mContext.startActivity(unrestrictedIntent);
						} catch (ActivityNotFoundException innerEx) {
							Toast.makeText(mContext,
									"Please install a maps application",
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case SENDER_MT_CONTACT:

				// stored as "<userId>$<pin>"
				String value = cursor
						.getString(cursor
								.getColumnIndexOrThrow("file_type"));

				// For example, "42$AB12" gives user id 42 and pin "AB12".
				StringTokenizer tokens = new StringTokenizer(value, "$");

				long userId = Long.parseLong(tokens.nextToken());
				final String pinCode = tokens.nextToken();

				Cursor contactCursor = null;
				try {
					contactCursor = mContext.getContentResolver().query(
							AppContentProvider.CONTENT_URI_PIN_CONTACTS,
							new String[] {},
							"user_id = ?",
							new String[] { String.valueOf(userId) }, null);

					// A saved pin contact opens its profile. Otherwise the activity is asked to
					// add the pin.
					if (contactCursor.moveToFirst()) {
						UserProfileBean profileBean = new UserProfileBean();

						profileBean.setmUserID(contactCursor.getLong(contactCursor
								.getColumnIndexOrThrow("user_id")));
						profileBean.setmName(contactCursor.getString(contactCursor
								.getColumnIndexOrThrow("name")));
						profileBean.setmMyPin(contactCursor.getString(contactCursor
								.getColumnIndexOrThrow("pin")));
						profileBean.setmPhoneNumber(null);
						profileBean.setmPhoto(contactCursor.getString(contactCursor
								.getColumnIndexOrThrow("image_url")));
						Intent intent = new Intent(mContext,
								UserProfileActivity.class);
						intent.putExtra("user_profile", profileBean);
						mContext.startActivity(intent);
					} else {
						mActivity.callForAddPinWebService(pinCode);
					}

				} catch (Exception e) {
					// A failure in the lookup or the launch is printed, and finally still closes
					// the cursor.
					e.printStackTrace();
				} finally {

					if (contactCursor != null && !contactCursor.isClosed()) {
						contactCursor.close();
					}
				}
				break;
			}
		}
	}

	/**
	 * Consumes the ACTION_UP that ends a long click, so onClick does not fire as well. ACTION_DOWN
	 * clears the flag, and every event that is not consumed goes to the view's own onTouchEvent,
	 * which performs the click.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP
				&& ChatActivity.sIsItemLongClick) {
			ChatActivity.sIsItemLongClick = false;
			return true;
		} else {
			/** Work for simple click and LongClick detection... */
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				ChatActivity.sIsItemLongClick = false;
			return v.onTouchEvent(event);
		}

	}
}
