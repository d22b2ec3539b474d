/*
 * Shows either a list of the user's groups, where a tap opens the chat and a long press deletes
 * the group, or a form for naming a new group and picking its picture. onCreate makes this choice
 * once, from the stored group count and a preference flag, and setHeaderViewNewGroup repeats the
 * same test so the header matches the layout. Creating a group checks and normalises the name,
 * looks for a duplicate among stored groups and writes the picked picture to a cache JPEG. It then
 * runs an AsyncTask that uploads the picture, creates and configures an XMPP multi-user chat room,
 * and on success records the group and moves on to BroadcastUserSelectActivity. The static
 * TakeImageClass.sImagePath links the picker, the preview, the upload and the saved group record.
 */
package com.cyvevik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.cyvevik.adapter.GroupAdapter;
import com.cyvevik.adapter.GroupAdapter.GroupData;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.appconstants.GroupUtils;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.croper.TakeImageClass;
import com.cyvevik.databases.AppDbHelper;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.filetransfer.FileUploadCustom;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;
import com.cyvevik.xmpp.MyXMPPConnection;
import com.cyvevik.xmpp.XMPPManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * This will show list of groups and can be deleted
 * 
 */
public class ShowGroupsActivity extends FragmentActivity implements
		OnClickListener {
	/**
	 * Number of groups read from preferences at startup; zero selects the creation form instead of
	 * the list.
	 */
	private int groupCount;

	// variables for xmpp and group creation
	private ProgressDialog mProgerssDialog;
	private TakeImageClass mTakeImageClass;
	private AppPreferences mAppPreferences;
	private XMPPManager mXMPPManager;

	// for group List
	private ListView mGroupListView;
	private GroupAdapter mGroupAdapter;
	protected boolean mIsDelete = false;
	private AnimationAdapter mAnimationAdapter;
	/**
	 * Guards the one-time reset so the swing-in animation is armed when the list is first set up.
	 */
	private boolean mIsListAnimated = false;
	private AppDbHelper mAppDpHelper;
	private TextView tv_groupCreation;

	// group Creation
	private ImageView iv_create_group;
	private CircularImageViewWithBorder iv_profile_pic_group;
	private EditText et_group_name;

	/**
	 * Uses the list layout only when at least one group is counted and the user did not come back
	 * through the plus button; otherwise it uses the creation form. initialiseNormalVAribales must
	 * run first because the test reads groupCount and mAppPreferences.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialise Normal Variables used at both State
		initialiseNormalVAribales();

		// if group is > 0 Show group listview or open group creation activity
		// means no group exit
		if (groupCount != 0
				&& !mAppPreferences.getIsCallBackNewGroup()) {
			// if group if present
			setContentView(R.layout.activity_group_layout);

			// initialise Layout Views For group List
			initialiseLayoutvariableGroup();

			// create adapter
			mGroupAdapter = new GroupAdapter(this);
			// Wraps the group adapter so rows swing in from the bottom; the animation adapter is
			// given the list view before it is set as the list's adapter.
			mAnimationAdapter = new SwingBottomInAnimationAdapter(mGroupAdapter);
			mAnimationAdapter.setAbsListView(mGroupListView);
			if (!mIsListAnimated) {
				mAnimationAdapter.reset();
				mAnimationAdapter.setShouldAnimate(true);
				mIsListAnimated = true;
			}
			mGroupListView.setAdapter(mAnimationAdapter);
			mGroupListView.setLongClickable(true);
			// A long press opens a delete confirmation; returning true consumes the press so the
			// item click does not also fire.
			mGroupListView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					// parse in Group Data Object
					final GroupData data = (GroupData) mGroupAdapter
							.getItem(position);
					final String groupFullName = data.getName();
					final String mucId = data.getId();
					// Rows with a null or empty id get no dialog, but the press is still consumed.
					if (mucId != null && mucId.length() > 0) {

						final Typeface normalTF = AppTypeFace.getAppTypeface(
								ShowGroupsActivity.this)
								.getTypeFaceProximaNovaRegular();
						final Dialog dialog = new Dialog(
								ShowGroupsActivity.this,
								R.style.ThemeDialogCustom);
						dialog.setContentView(R.layout.dialog_delete_pin);
						final TextView okTV = (TextView) dialog
								.findViewById(R.id.tv_ok);
						final TextView cancelTV = (TextView) dialog
								.findViewById(R.id.tv_cancel);
						((TextView) dialog.findViewById(R.id.tv_heading))
								.setTypeface(normalTF, Typeface.BOLD);
						((TextView) dialog
								.findViewById(R.id.tv_dialog_message))
								.setTypeface(normalTF);
						((TextView) dialog
								.findViewById(R.id.tv_dialog_message))
								.setText(R.string.txt_delete_group);
						okTV.setTypeface(normalTF);
						cancelTV.setTypeface(normalTF);
						((TextView) dialog
								.findViewById(R.id.tv_dialog_message))
								.setTypeface(normalTF);

						okTV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Deletes in this order: the local chat_group row, then the server
								// room only when a connected connection exists, then the row's
								// messages through the content provider. An offline delete
								// therefore removes only local data.
								mAppDpHelper.delete("chat_group",
										"group_or_chat_id = ?", new String[] { mucId });
								MyXMPPConnection con = mXMPPManager
										.getConnection();
								if (con != null && con.isConnected()) {
									// The room name is the group name plus GROUP_SUFFIX, the same
									// form createGroupChat uses when making the room.
									mXMPPManager
											.dodeletGroupChat(con,
													groupFullName
															+ AppConstants.GROUP_SUFFIX);
								}
								// delete from content provider
								getContentResolver()
										.delete(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES,
												"group_or_chat_id = ?",
												new String[] { mucId });
								// update
								if (!mGroupAdapter.updateListView()) {
									// When updateListView returns false, the screen is left
									// through onBackPressed instead of staying on the list.
									onBackPressed();
								}

								dialog.dismiss();

							}
						});

						cancelTV.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();

							}
						});
						dialog.show();
					}

					return true;
				}
			});

			mGroupListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// parse in Group Data Object
					GroupData data = (GroupData) mGroupAdapter.getItem(position);
					String groupFullName = data.getName();
					String mucId = data.getId();
					Intent intent = new Intent(ShowGroupsActivity.this,
							ChatActivity.class);
					intent.putExtra("show_name", groupFullName);
					// The id is parsed with Long.valueOf, so only numeric ids can be opened; any
					// other id throws NumberFormatException.
					intent.putExtra("friendId",
							Long.valueOf(mucId));
					startActivity(intent);
				}
			});

		} else {
			// if Group is not present
			setContentView(R.layout.activity_create_new_group);
			initialiseLayoutVaribalesNewGroup();
		}

		// set header
		setHeaderViewNewGroup();
		// Clears the flag that the plus button sets, so it affects only this one launch; this must
		// come after setHeaderViewNewGroup, which reads it.
		mAppPreferences.setIscallBacknewGroup(false);

	}

	/**
	 * On the first group, the banner shows for 2000 ms. The stored group count is raised and the
	 * first-group flag cleared only inside the delayed runnable, after the banner is hidden.
	 */
	private void initialiseLayoutvariableGroup() {

		// if first Group
		if (mAppPreferences.getIsFirstGroup()) {
			findViewById(R.id.tv_firstgroup_message)
					.setVisibility(View.VISIBLE);
			// show for 2 seconds
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// remove message
					findViewById(R.id.tv_firstgroup_message).setVisibility(
							View.GONE);

					// Increment the Group Count
					mAppPreferences.incrementGroupsCount();

					// Set First Group Done
					mAppPreferences.setIsFirstGroup(false);

				}
			}, 2000);
		} else {
			findViewById(R.id.tv_firstgroup_message).setVisibility(View.GONE);

		}

		mGroupListView = (ListView) findViewById(R.id.listview_group);

	}

	/**
	 * Sets up the shared helpers and reads the group count that onCreate and setHeaderViewNewGroup
	 * use to pick the layout.
	 */
	private void initialiseNormalVAribales() {
		// initialise Preference
		mAppPreferences = AppPreferences.getInstance(this
				.getApplicationContext());
		groupCount = mAppPreferences.getGroupsCount();

		// initialise xmpp manager
		mXMPPManager = XMPPManager.getInstance(getApplicationContext());

		// initialise progress Dialog
		mProgerssDialog = new ProgressDialog(this);

		// initialise DbHelper
		mAppDpHelper = AppDbHelper.getInstance(this);

		// initialise Image Picker
		mTakeImageClass = new TakeImageClass(ShowGroupsActivity.this, AppConstants.SCREEN_OTHER);
		// Turns on cropping; onActivityResult shows a preview only for results under the crop
		// request code.
		mTakeImageClass.setmIsUseCropper(true);
		// a picture picked earlier on another screen is not this group's
		TakeImageClass.sImagePath = null;

	}

	/**
	 * Binds the creation form; the picture and the create button both send clicks to this
	 * activity's onClick.
	 */
	private void initialiseLayoutVaribalesNewGroup() {

		// initialise layout Variable New Group
		tv_groupCreation = (TextView) findViewById(R.id.tv_create_group_txt);
		AppTypeFace appTypeFace = AppTypeFace
				.getAppTypeface(ShowGroupsActivity.this);
		Typeface helveticaNeueBoldTF = appTypeFace.getTypeFaceHelveticaNeueBold();
		tv_groupCreation.setTypeface(helveticaNeueBoldTF);
		tv_groupCreation.setText(R.string.txt_new_group);

		iv_create_group = (ImageView) findViewById(R.id.iv_create_group);
		iv_create_group.setOnClickListener(this);
		iv_profile_pic_group = (CircularImageViewWithBorder) findViewById(R.id.iv_profile_pic_group);
		iv_profile_pic_group.setOnClickListener(ShowGroupsActivity.this);
		et_group_name = (EditText) findViewById(R.id.et_group_name);

	}

	/**
	 * Repeats onCreate's test so the header fits the chosen layout. In list mode the right header
	 * view becomes a plus button; in creation mode it is hidden.
	 */
	private void setHeaderViewNewGroup() {
		findViewById(R.id.iv_back).setOnClickListener(this);
		TextView mHeaderTV = (TextView) findViewById(R.id.tv_header);
		TextView attachmentTV = (TextView) findViewById(R.id.tv_common);
		if (groupCount != 0
				&& !mAppPreferences.getIsCallBackNewGroup()) {
			mHeaderTV.setText(R.string.txt_group);
			mHeaderTV.setBackgroundResource(0);
			mHeaderTV.setOnClickListener(this);
			attachmentTV.setBackgroundResource(R.drawable.xml_sd_plus);
			attachmentTV.setOnClickListener(this);
		} else {
			mHeaderTV.setText(R.string.txt_new_group_header);
			mHeaderTV.setBackgroundResource(0);
			attachmentTV.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker handles every result first so it can set sImagePath before the crop check
		// below reads it.
		mTakeImageClass.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == TakeImageClass.REQUEST_CODE_CROP_IMAGE && TakeImageClass.sImagePath != null) {
				Bitmap bitmap = BitmapFactory
						.decodeFile(TakeImageClass.sImagePath);
				// decodeFile yields null for a file it cannot decode; the overlay and the old
				// image then stay as they were.
				if (bitmap != null) {
					findViewById(R.id.iv_overlay_group)
							.setVisibility(View.GONE);
					iv_profile_pic_group.setImageBitmap(bitmap);
					iv_profile_pic_group.setScaleType(ScaleType.FIT_XY);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_profile_pic_group:
			mTakeImageClass.getImagePickerDialog(this).show();
			break;

		case R.id.iv_create_group:
			String groupTitle = et_group_name.getText().toString();
			if (!TextUtils.isEmpty(groupTitle)) {
				// Only letters, digits and spaces pass; empty input was already skipped above. For
				// example "Team 1!" is rejected and the field cleared. Excluding underscores keeps
				// the underscore-separated room name split below into the expected parts.
				if (!groupTitle.matches("[A-Za-z0-9 ]*")) {
					Toast.makeText(getApplicationContext(),
							"Special characters not allowed in group name.",
							Toast.LENGTH_LONG).show();
					et_group_name.setText("");
					break;
				}

				// Spaces become hyphens and the name is lowercased, so "My Team 1" becomes
				// "my-team-1", the form compared against stored groups.
				groupTitle = groupTitle.replaceAll(" ", "-").toLowerCase();

				/*
				 * Get joined groups from database
				 */
				ArrayList<String> groupsJoined = GroupUtils
						.getGroupDetails(AppDbHelper
								.getInstance(getApplicationContext()));

				/*
				 * Group by the same name already created or not
				 */
				boolean alreadyCreated = false;
				String myID = mAppPreferences.getUserId() + "";
				for (String groupJID : groupsJoined) {
					// Stored group ids are read as owner_time_title: for "42_123_my-team" part 0
					// is "42" and part 2 is "my-team". The loop relies on every entry having at
					// least three parts.
					String[] groupParts = groupJID.split("_");
					if (groupParts[0].trim().equals(myID)
							&& groupParts[2].trim().equals(groupTitle)) {
						alreadyCreated = true;
					}
				}

				if (alreadyCreated) {
					Toast.makeText(getApplicationContext(),
							"You have already created group by this name.",
							Toast.LENGTH_LONG).show();
					et_group_name.setText("");
				} else {
					File file = null;

					// For user 42 and title "my-team" this gives "42_<current millis>_my-team",
					// which the duplicate check above can split again.
					final String groupFullName = myID + "_"
							+ System.currentTimeMillis() + "_" + groupTitle;

					try {
						if (TakeImageClass.sImagePath != null) {

							// The cache file is named after the group, so two groups never share a
							// picture file.
							file = new File(getCacheDir(), groupFullName + ".jpg");
							file.createNewFile();

							Bitmap bitmap = BitmapFactory
									.decodeFile(TakeImageClass.sImagePath);

							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// Decodes the picked picture and re-encodes it as JPEG at quality 80
							// before writing it out.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							byte[] bitmapdata = bos.toByteArray();

							FileOutputStream fos = new FileOutputStream(file);
							fos.write(bitmapdata);
							fos.flush();
							fos.close();

						}
					} catch (Exception e) {
						// Any failure here is only logged; the file may then be null or empty, and
						// the no-picture branch below is taken.
						e.printStackTrace();
					}

					// An empty or missing file selects the constructor without a file, which skips
					// the upload.
					if (file != null && file.length() > 0) {
						new UploadGroupPictureAsyncTask(file, groupFullName)
								.execute();
					} else {
						new UploadGroupPictureAsyncTask(groupFullName)
								.execute();
					}

				}
			}

			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_common:
			mAppPreferences.setIscallBacknewGroup(true);
			startActivity(new Intent(ShowGroupsActivity.this,
					ShowGroupsActivity.class));
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Runs group creation off the UI thread: the upload and room creation run in doInBackground,
	 * and onPostExecute then saves the group or shows the error.
	 */
	public class UploadGroupPictureAsyncTask extends AsyncTask<Void, Void, Boolean> {
		File file;
		String groupName;
		String error;

		public UploadGroupPictureAsyncTask(File file, String groupName) {
			this.file = file;
			this.groupName = groupName;
		}

		public UploadGroupPictureAsyncTask(String groupName) {
			this.groupName = groupName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is made non-cancelable, so the user waits until onPostExecute dismisses
			// it.
			mProgerssDialog.show();
			mProgerssDialog.setMessage("Please wait..");
			mProgerssDialog.setCancelable(false);
			error = null;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean uploaded = false;

			// With no file there is nothing to upload, and this step counts as a success.
			if (file != null && file.length() > 0) {
				FileUploadCustom uploadFile = new FileUploadCustom(this.groupName,
						file, FileTransferBase.FileType.group);
				if (uploadFile.upload()) {
					uploaded = true;
				} else {
					error = getString(R.string.err_network_connection);
				}
			} else {
				uploaded = true;
			}

			// A null connection leaves chat null, so the result is false; error is then set only
			// if the upload failed.
			MyXMPPConnection connection = mXMPPManager.getConnection();

			MultiUserChat chat = null;
			// no room is made for a picture that did not upload
			if (uploaded && connection != null) {
				try {
					chat = createGroupChat(connection, this.groupName);
					if (chat != null) {
						// Stores the room statically on BroadcastUserSelectActivity, which
						// onPostExecute starts next.
						BroadcastUserSelectActivity.setmMultiUserChat(chat);
					}
				} catch (XMPPException e) {
					e.printStackTrace();
					mProgerssDialog.dismiss();
					// The message is shown in onPostExecute only when the result is false. A
					// failure without an exception, other than a failed upload, shows nothing.
					error = e.getMessage();
				}
			}
			// True only when the upload step passed and createGroupChat returned a room.
			return uploaded && chat != null ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// without a picture the row gets an empty image path
				GroupUtils.makeNewGroup(getApplicationContext(), this.groupName,
						TakeImageClass.sImagePath != null ? TakeImageClass.sImagePath : "");
				// The group status and the last group name are stored in preferences before the
				// next screen starts.
				mAppPreferences
						.setgroupOrBroacastStatus("from_group");
				mAppPreferences.setlastGroupName(groupName);
				mProgerssDialog.dismiss();
				startActivity(new Intent(ShowGroupsActivity.this,
						BroadcastUserSelectActivity.class));
				finish();
			} else if (error != null) {
				Toast.makeText(ShowGroupsActivity.this, error, Toast.LENGTH_SHORT)
						.show();
			}
			// Dismisses the dialog on both the success and the failure path.
			mProgerssDialog.dismiss();
		}

	}

	/**
	 * Creates the room named groupName plus GROUP_SUFFIX, joining with groupName as nickname. It
	 * then answers every non-hidden field with a variable with its default value and overrides
	 * three standard room settings: persistent, not public, and members may invite. The form is
	 * sent before startMuc sets up the listeners. An XMPPException from any step goes to the
	 * caller, where the task turns it into an error message.
	 */
	private MultiUserChat createGroupChat(MyXMPPConnection conn,
			String groupName) throws XMPPException {

		MultiUserChat muc = new MultiUserChat(conn, groupName
				+ AppConstants.GROUP_SUFFIX);
		// Create the room
		muc.create(groupName);

		Form form = muc.getConfigurationForm();
		Form submitForm = form.createAnswerForm();
		for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
			FormField field = fields.next();
			if (!"hidden".equals(field.getType())
					&& field.getVariable() != null) {
				// Sets the default value as the answer
				submitForm.setDefaultAnswer(field.getVariable());
			}
		}

		submitForm.setAnswer("muc#roomconfig_persistentroom", true);

		// Make room non-public

		submitForm.setAnswer("muc#roomconfig_publicroom", false);

		// The room members can invite new people

		submitForm.setAnswer("muc#roomconfig_allowinvites", true);

		muc.sendConfigurationForm(submitForm);

		// create muc listeners
		mXMPPManager.startMuc(conn, groupName);

		return muc;

	}

	/**
	 * Simply defers to the default back handling; the delete flow also calls it to leave the list.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

}
