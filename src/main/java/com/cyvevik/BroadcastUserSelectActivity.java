/*
 * Hosts a user-selection fragment and acts on the chosen users in one of two modes read from
 * AppPreferences. In broadcast mode, Next passes the selected ids to SendBroadcastActivity; when
 * it returns a message, a background thread sends it to each selected user through XMPPManager
 * while progress is posted to the UI through a Handler. In group mode, Done invites each selected
 * user into the static MultiUserChat and opens ShowGroupsActivity. That chat must be set through
 * setmMultiUserChat beforehand for any invitation to go out.
 */
package com.cyvevik;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.appconstants.GroupUtils;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppSoundHelper;
import com.cyvevik.beans.BaseXmppMessageBean;
import com.cyvevik.fragments.BroadcastUserListFragment;
import com.cyvevik.xmpp.XMPPManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smackx.muc.MultiUserChat;

public class BroadcastUserSelectActivity extends FragmentActivity implements View.OnClickListener {

	private XMPPManager mXMPPManager;
	private AppPreferences mApppreferences;
	private AppSoundHelper mAppSoundHelper;
	private Handler mHandler;

	/**
	 * Request code for SendBroadcastActivity, matched in onActivityResult.
	 */
	private final int SEND_MESSAGE = 1111;
	/**
	 * Static, so it is set from outside via setmMultiUserChat; invitations are skipped while it is
	 * null.
	 */
	public static MultiUserChat mMultiUserChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Both singletons are fetched with the application context, before super.onCreate runs.
		mXMPPManager = XMPPManager.getInstance(getApplicationContext());
		mAppSoundHelper = AppSoundHelper.getInstance(getApplicationContext());

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_broadcast_select);
		initialiseNormalVariables();
		setHeaderView();
		// Created on the main thread, so Runnables posted to it from the sending thread run where
		// views may be touched.
		mHandler = new Handler();

	}

	/**
	 * <p>
	 * This function initialise the normal variables including the instances of normal class and variables.
	 * </p>
	 */
	private void initialiseNormalVariables() {
		mApppreferences = AppPreferences.getInstance(this);

	}

	/**
	 * <p>
	 * This method is used to set the header view, i.e. the header title, the imageview for the back button and the text view for the next/done action.
	 * </p>
	 */
	private void setHeaderView() {
		TextView mHeaderTV = (TextView) findViewById(R.id.tv_header);
		TextView attachmentTV = (TextView) findViewById(R.id.tv_common);
		ImageView backIV = (ImageView) findViewById(R.id.iv_back);
		// Exactly "from_broadcast" selects broadcast mode; any other value is treated as group
		// mode.
		if (mApppreferences.getgroupOrBroacastStatus().equals("from_broadcast")) {
			mHeaderTV.setText("Broadcast Message");
			attachmentTV.setText("Next");
		} else {

			String name = mApppreferences.getlastGroupName();
			String finalname = GroupUtils.getGroupDisplayName(name);
			// Capitalises the first character, so "friends" becomes "Friends"; the display name
			// must hold at least one character.
			finalname = finalname.substring(0, 1).toUpperCase() + finalname.substring(1);

			mHeaderTV.setText(finalname);
			attachmentTV.setText("Done");

		}
		attachmentTV.setBackgroundResource(0);

		mHeaderTV.setBackgroundResource(0);
		attachmentTV.setOnClickListener(this);
		backIV.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_common:

			// The selection is read from the fragment held in R.id.toolbar_fragment.
			BroadcastUserListFragment frag = (BroadcastUserListFragment) getSupportFragmentManager().findFragmentById(R.id.toolbar_fragment);
			Iterator<Long> itr = frag.getSelectedUsers().iterator();
			if (mApppreferences.getgroupOrBroacastStatus().equals("from_broadcast")) {

				StringBuilder builder = new StringBuilder();
				while (itr.hasNext()) {
					// Example: ids 12 and 34 build "12,34,au", with "au" appended after the last
					// comma.
					builder.append(itr.next()).append(",");
				}
				Intent intent = new Intent(BroadcastUserSelectActivity.this, SendBroadcastActivity.class);
				builder.append("au");
				intent.putExtra("users", builder.toString());
				startActivityForResult(intent, SEND_MESSAGE);

			} else {
				// task for sending new group participants...
				while (itr.hasNext()) {
					Long user = itr.next();
					if (mMultiUserChat != null)
						mMultiUserChat.invite(user + AppConstants.XMPP_USER_SUFFIX, "Hi! Join with me");
				}

				// Clears the new-group callback flag before opening the group list and closing
				// this screen.
				mApppreferences.setIscallBacknewGroup(false);
				startActivity(new Intent(BroadcastUserSelectActivity.this, ShowGroupsActivity.class));
				finish();
			}

			break;
		}
	}

	/**
	 * Called from the sending thread, so all view work is posted to mHandler. Status 0 also starts
	 * the rotate_1_seconds animation on the progress icon, which hides itself when the animation
	 * ends. Example: status 3 with max_users 10 shows "Sending broadcast message 3 of 10".
	 */
	public void updateSentStatus(final int status, final int max_users) {
		@SuppressWarnings("unused")
		BroadcastUserListFragment fragment = (BroadcastUserListFragment) getSupportFragmentManager().findFragmentById(R.id.toolbar_fragment);

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				findViewById(R.id.include_layout2).setVisibility(View.VISIBLE);
				TextView txt = (TextView) findViewById(R.id.sending_broadcast);
				if (txt.getVisibility() != View.VISIBLE)
					txt.setVisibility(View.VISIBLE);
				if (status == 0) {
					final ImageView img = (ImageView) findViewById(R.id.broadcast_progress);
					img.setVisibility(View.VISIBLE);
					Animation rotate = AnimationUtils.loadAnimation(BroadcastUserSelectActivity.this, R.anim.rotate_1_seconds);
					rotate.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							img.setVisibility(View.GONE);
						}
					});
					img.startAnimation(rotate);
				}
				String text = "Sending broadcast message " + status + " of " + max_users;
				txt.setText(text);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// data is read only on RESULT_OK, so a cancelled return from SendBroadcastActivity sends
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SEND_MESSAGE:

				// The "msg" extra is trimmed on the main thread before the sending thread starts.
				final String message = data.getStringExtra("msg").trim();// for string message

				final BroadcastUserListFragment frag = (BroadcastUserListFragment) getSupportFragmentManager().findFragmentById(R.id.toolbar_fragment);
				// The selection is captured now and the thread iterates this same list.
				final ArrayList<Long> selectedUsers = frag.getSelectedUsers();

				new Thread(new Runnable() {
					@Override
					public void run() {

						BaseXmppMessageBean baseXmppMessage;
						if (mXMPPManager != null) {
							mAppSoundHelper.playSound(AppSoundHelper.MESSAGE_SEND);
							if (message != null && message.length() > 0) {

								// Progress is reported once before the loop and after each send:
								// for 3 users the text reads 0, 1, 2 then 3 of 3.
								int sent_status = 0;
								updateSentStatus(sent_status, selectedUsers.size());
								for (Long receiverId : selectedUsers) {
									baseXmppMessage = new BaseXmppMessageBean();
									baseXmppMessage.mSenderReceiverId = receiverId;
									baseXmppMessage.mMessage = message;
									baseXmppMessage.mMessageType = AppConstants.MT_CHAT;
									mXMPPManager.sendMessageAndSave(baseXmppMessage, false);
									sent_status++;
									updateSentStatus(sent_status, selectedUsers.size());
								}

								// Both delays are measured from the end of the loop: after 1 s the
								// selection is cleared and the success view shown, after 2 s the
								// whole status area is hidden.
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										frag.clearSelection();
										findViewById(R.id.include_layout2).setVisibility(View.VISIBLE);
										findViewById(R.id.sending_broadcast).setVisibility(View.GONE);
										findViewById(R.id.broadcast_progress).setVisibility(View.GONE);
										findViewById(R.id.sent_broadcast_success).setVisibility(View.VISIBLE);
									}
								}, 1000);

								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										findViewById(R.id.include_layout2).setVisibility(View.GONE);
										findViewById(R.id.sending_broadcast).setVisibility(View.GONE);
										findViewById(R.id.sent_broadcast_success).setVisibility(View.GONE);
										findViewById(R.id.broadcast_progress).setVisibility(View.GONE);
									}
								}, 2000);

							} else {
								// Toasts must be shown from the UI thread
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(BroadcastUserSelectActivity.this.getApplicationContext(), "No message to send", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}

					}
				}).start();
				break;
			}
		}
	}

	/**
	 * Exposes the static chat that Done uses for invitations.
	 */
	public static MultiUserChat getmMultiUserChat() {
		return mMultiUserChat;
	}

	/**
	 * Must be called before Done in group mode, or the invitation loop skips every user.
	 */
	public static void setmMultiUserChat(MultiUserChat mMultiUserChat) {
		BroadcastUserSelectActivity.mMultiUserChat = mMultiUserChat;
	}

}
