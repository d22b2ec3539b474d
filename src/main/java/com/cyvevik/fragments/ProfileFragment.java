/*
 * Shows the signed-in user's profile, read from stored preferences, as a header row above a list
 * of incoming contact requests, and lets the user accept or reject each request. onCreateView
 * builds the adapter and preferences first, then inflates the header and attaches it to the list,
 * and fetches the requests when a network is connected. The fetch result arrives in onResponse,
 * which refills the list shared with the adapter. Accepting or rejecting goes through
 * callAcceptRejectWebService, which queues the affected request, and then
 * acceptRejectServiceComplete, which dequeues it, stores an accepted user locally and drops the
 * request from the list. Header taps open the edit-profile and status screens, and their results
 * come back through onActivityResult to refresh the header.
 */
package com.cyvevik.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.EditProfileActivity;
import com.cyvevik.R;
import com.cyvevik.TabActivity;
import com.cyvevik.UpdateStatusActivity;
import com.cyvevik.adapter.UserRequestAdapter;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.beans.BaseServiceBean;
import com.cyvevik.beans.SingleUserBean;
import com.cyvevik.beans.UserRequestBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.interfaces.ResponseListener;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.AcceptRejectAsyncTask;
import com.cyvevik.network.asynctask.UserRequestAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.typeface.AppTypeFace;
import com.cyvevik.views.CircularImageViewWithBorder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile Fragment
 */
public class ProfileFragment extends Fragment implements OnClickListener,
		ResponseListener {

	/**
	 * mProfileView is the fragment's root layout, holding the title bar and the list. mHeaderView
	 * is the profile layout, placed as the list's first, non-selectable row.
	 */
	private View mProfileView, mHeaderView;
	/**
	 * User request Adapter
	 */
	private UserRequestAdapter mUserRequestAdapter;
	/**
	 * List of all friend request
	 */
	private List<SingleUserBean> mSingleUserBeanList;
	/**
	 * AppPreferences
	 */
	private AppPreferences mAppPreferences;
	/**
	 * ListView for contact request
	 */
	private ListView mRequestListView;
	/**
	 * Shows the stored photo, or, when no photo is stored, the upper-cased first letter of the
	 * name drawn through setDrawParameter.
	 */
	private CircularImageViewWithBorder mProfileIV;
	/**
	 * setStatus hides mStatusTV when no status is stored. The text of mPinTV is what the copy
	 * action puts on the clipboard.
	 */
	private TextView mStatusTV, mPinTV;
	/**
	 * The requests whose accept or reject awaits its response, in the order they were sent; the
	 * tasks run one after another, so the responses come back in that order.
	 */
	private List<SingleUserBean> mPendingUsers = new ArrayList<SingleUserBean>();
	/**
	 * These request codes tell apart the two screens started from onClick, so onActivityResult
	 * knows which part of the header to refresh.
	 */
	private final int REQUEST_CODE_EDIT_PROFILE = 11;
	public final int REQUEST_CODE_UPDATE_STATUS = 12;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so no layout params come from the container.
		// The result becomes the fragment's root view.
		mProfileView = inflater.inflate(R.layout.fragment_profile, null);
		// The order matters. inflateHeaderView reads mAppPreferences, and
		// initializeLayoutVariables hands mUserRequestAdapter and mHeaderView to the list, so both
		// must already be set when they run.
		initializeNormalVariables();
		inflateHeaderView();
		initializeLayoutVariables();
		if (NetworkStatus.isNetworkConnected(getActivity())) {
			callUserRequestWebService();
		}
		return mProfileView;
	}

	/**
	 * Initialize All required layout variables
	 */
	private void initializeLayoutVariables() {
		mRequestListView = (ListView) mProfileView
				.findViewById(R.id.lv_contact_request);
		// The profile layout is a non-selectable header above the request rows. On older
		// platforms a header must be added before setAdapter, so keep this order.
		mRequestListView.addHeaderView(mHeaderView, null, false);
		mRequestListView.setAdapter(mUserRequestAdapter);
		// The listener sits on the ListView itself, not on its rows. It returns false, so the long
		// click is not consumed.
		mRequestListView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(getActivity(), R.string.txt_under_devlopment,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		});
		// setHeaderView sets up the title bar inside mProfileView, not the profile header row.
		setHeaderView();
	}

	private void initializeNormalVariables() {
		// The adapter is given this same list instance. Later code only changes the list in place
		// (clear, add, remove) and then calls notifyDataSetChanged, rather than replacing it.
		mSingleUserBeanList = new ArrayList<SingleUserBean>();
		mUserRequestAdapter = new UserRequestAdapter(getActivity()
				.getApplicationContext(), this, mSingleUserBeanList);
		mAppPreferences = AppPreferences.getInstance(getActivity());
	}

	@Override
	public void onClick(View v) {
		// Every clickable view in the header registers this fragment, so one switch on the view id
		// handles them all.
		switch (v.getId()) {
		case R.id.tv_status_post:
			Intent intent = new Intent(getActivity(), UpdateStatusActivity.class);
			// Starting from the fragment sends the result back to this fragment's
			// onActivityResult, where REQUEST_CODE_UPDATE_STATUS triggers setStatus.
			startActivityForResult(intent, REQUEST_CODE_UPDATE_STATUS);
			break;
		case R.id.iv_edit:
			Intent intentForEditProfile = new Intent(getActivity(),
					EditProfileActivity.class);
			startActivityForResult(intentForEditProfile,
					REQUEST_CODE_EDIT_PROFILE);
			break;
		// The gold and platinum buttons only show a toast.
		case R.id.btn_gold_pin:
			Toast.makeText(getActivity(), R.string.txt_under_devlopment,
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_platinum_pin:
			Toast.makeText(getActivity(), R.string.txt_under_devlopment,
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.tv_copy:
			copyToClipBoard();
			break;
		default:
			break;
		}
	}

	/**
	 * Copies the user's PIN to the clipboard.
	 */
	@SuppressLint("NewApi")
	private void copyToClipBoard() {
		// Before Honeycomb (API 11), only android.text.ClipboardManager with setText is available.
		// Later versions use android.content.ClipboardManager with a ClipData labelled from
		// label_my_pin. The NewApi suppression covers that branch, which runs only on API 11 and
		// above.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(mPinTV.getText());
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData
					.newPlainText(getString(R.string.label_my_pin),
							mPinTV.getText());
			clipboard.setPrimaryClip(clip);
		}
		// The confirmation toast is shown after either branch.
		Toast.makeText(getActivity(), R.string.txt_copied_to_clipboard,
				Toast.LENGTH_SHORT).show();

	}

	private void inflateHeaderView() {
		// The header is inflated without a parent because addHeaderView later places it in the
		// list.
		mHeaderView = LayoutInflater.from(getActivity()).inflate(
				R.layout.inflate_header_profile, null);
		Typeface helveticaNeueBoldTF = AppTypeFace.getAppTypeface(
				getActivity()).getTypeFaceHelveticaNeueBold();
		Typeface proximaNovaSemiBold = AppTypeFace.getAppTypeface(
				getActivity()).getTypeFaceProximaNovaSemiBold();
		TextView nameTV = (TextView) mHeaderView.findViewById(R.id.tv_name);
		TextView copyTV = (TextView) mHeaderView.findViewById(R.id.tv_copy);
		TextView numberTV = (TextView) mHeaderView.findViewById(R.id.tv_number);
		Button goldBtn = (Button) mHeaderView.findViewById(R.id.btn_gold_pin);
		Button platinumBtn = (Button) mHeaderView
				.findViewById(R.id.btn_platinum_pin);
		mStatusTV = (TextView) mHeaderView.findViewById(R.id.tv_status_post);
		mPinTV = (TextView) mHeaderView.findViewById(R.id.tv_pin);

		mProfileIV = (CircularImageViewWithBorder) mHeaderView
				.findViewById(R.id.iv_profile_pic);

		// The stored photo is treated as a local file path and decoded synchronously with
		// decodeFile. The view's tag holds that path, or null when there is no photo.
		String userPhoto = mAppPreferences.getUserPhoto();
		if (userPhoto != null && userPhoto.trim().length() > 0) {
			Log.e("PHOTO", userPhoto);
			mProfileIV.setTag(userPhoto);
			Bitmap bm = BitmapFactory.decodeFile(userPhoto);
			mProfileIV.setImageBitmap(bm);
		} else {
			// With no photo, the image is cleared and drawn as a letter with color code 0. For
			// example, the name " anna " trims to "anna", its first character is "a", and "A" is
			// drawn.
			mProfileIV.setTag(null);
			mProfileIV.setImageBitmap(null);
			String character = mAppPreferences.getName().trim().substring(0, 1)
					.toUpperCase();
			mProfileIV.setDrawParameter(AppUtilMethods.getColorCode(0),
					character, AppUtilMethods.getFontSizeByScreenSize(
							getActivity(), AppConstants.TEXT_SIZE_PROFILE));
		}

		// setStatus needs mStatusTV, which is assigned above.
		setStatus();
		mStatusTV.setTypeface(helveticaNeueBoldTF);
		nameTV.setTypeface(helveticaNeueBoldTF);
		numberTV.setTypeface(proximaNovaSemiBold);
		mPinTV.setTypeface(proximaNovaSemiBold);
		copyTV.setTypeface(proximaNovaSemiBold);
		goldBtn.setTypeface(proximaNovaSemiBold);
		platinumBtn.setTypeface(proximaNovaSemiBold);
		((TextView) mHeaderView.findViewById(R.id.tv_request))
				.setTypeface(proximaNovaSemiBold);
		((TextView) mHeaderView.findViewById(R.id.tv_contact_request))
				.setTypeface(proximaNovaSemiBold);

		nameTV.setText(mAppPreferences.getName());
		// The number is shown as "+" followed by the country code and the number. For example,
		// code 91 with number 12345 displays "+9112345".
		numberTV.setText("+" + mAppPreferences.getCountryCode()
				+ mAppPreferences.getNumber());
		mPinTV.setText(mAppPreferences.getUserPin());
		mStatusTV.setOnClickListener(this);
		goldBtn.setOnClickListener(this);
		platinumBtn.setOnClickListener(this);
		mHeaderView.findViewById(R.id.iv_edit).setOnClickListener(this);
		copyTV.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// a status saved from the More menu shows as well
		setStatus();
	}

	/* -------------Web Service Calling Method Start---------------- */
	/**
	 * User Request Service Calling
	 */
	private void callUserRequestWebService() {
		// The body is a single field keyed by ParserConstant.userID holding the stored user id. A
		// JSONException is only printed, and the request is still sent.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ParserConstant.userID.toString(),
					mAppPreferences.getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestBean requestBean = new RequestBean();
		requestBean.setLoader(false);
		requestBean.setActivity(getActivity());
		requestBean.setmFragment(this);
		requestBean.setJsonObject(jsonObject);
		// The fragment is placed in the request bean. onResponse below handles the UserRequestBean
		// that results.
		new UserRequestAsyncTask(requestBean).execute();
	}

	/* -----------------Web Service Calling Method End------------------ */

	private void setHeaderView() {
		Typeface helveticaNeueMediumTF = AppTypeFace.getAppTypeface(
				getActivity()).getTypeFaceHelveticaNeueMedium();
		TextView headerTV = (TextView) mProfileView
				.findViewById(R.id.tv_header);
		// The shared title bar is reused: its title is set, its background removed, and the common
		// text and back arrow are hidden.
		headerTV.setText(R.string.txt_profile);
		headerTV.setBackgroundResource(0);
		headerTV.setTypeface(helveticaNeueMediumTF);
		TextView commonTV = (TextView) mProfileView
				.findViewById(R.id.tv_common);
		commonTV.setVisibility(View.GONE);
		mProfileView.findViewById(R.id.iv_back).setVisibility(View.GONE);
	}

	/**
	 * Update Class When Service get Complete
	 * 
	 * @param baseBean
	 */
	public void acceptRejectServiceComplete(BaseServiceBean baseBean,
			int action) {
		// The request this response answers: the oldest one still waiting.
		SingleUserBean singleUserBean = mPendingUsers.remove(0);
		// The request leaves the list only on success. On failure, the exception name is toasted
		// and the request stays visible, while it has already left mPendingUsers, so the user can
		// tap it again.
		if (baseBean.getmExceptionName() == null) {
			if (action == AppConstants.ACCEPT) {
				// The accepted user is stored before the list removal below. savePinUserDetailInDB
				// does nothing for a null bean.
				savePinUserDetailInDB(singleUserBean);
			}
			// Removed by the request itself, so rows that shifted meanwhile don't matter.
			mSingleUserBeanList.remove(singleUserBean);
			mUserRequestAdapter.notifyDataSetChanged();
			if (action == AppConstants.ACCEPT) {
				Toast.makeText(getActivity(), R.string.txt_request_accepted,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.txt_request_rejected,
						Toast.LENGTH_SHORT).show();
			}
			// The "contact request" label hides once the last request goes. For example, accepting
			// the only request leaves size 0, which hides the label and passes 0 to the
			// TabActivity.
			if (mSingleUserBeanList.size() == 0) {
				mHeaderView.findViewById(R.id.tv_contact_request).setVisibility(
						View.GONE);
			} else {
				mHeaderView.findViewById(R.id.tv_contact_request)
						.setVisibility(View.VISIBLE);
			}
			// The host is told the remaining count only when it is a TabActivity.
			if (getActivity() instanceof TabActivity) {
				((TabActivity) getActivity())
						.changeVisiblityOfContactRequest(mSingleUserBeanList
								.size());
			}
		} else {
			Toast.makeText(getActivity(), baseBean.getmExceptionName(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This method insert pin user detail in pin database
	 * 
	 * @param singleUserBean
	 *            , SingleUserBean
	 */
	private void savePinUserDetailInDB(SingleUserBean singleUserBean) {
		if (singleUserBean != null) {
			ContentResolver contentResolver = getActivity()
					.getContentResolver();
			ContentValues contentValues = new ContentValues();
			// One row is built for the pin contacts table. invitation_status is fixed at 1, and
			// favourite starts as NOT_FAVORITE unless the lookup below finds a stored value.
			contentValues.put("name",
					singleUserBean.getmName());
			contentValues.put("number",
					singleUserBean.getmPhoneNumber());
			contentValues.put("image_url",
					singleUserBean.getmPhoto());
			contentValues.put("invitation_status", 1);
			contentValues.put("status_message",
					singleUserBean.getmStatusPost());
			contentValues.put("pin",
					singleUserBean.getmMyPin());
			contentValues.put("user_id",
					singleUserBean.getmUserID());
			contentValues.put("favourite", AppConstants.NOT_FAVORITE);
			Cursor cursor = null;
			try {
				// keep the favourite flag already stored for this user
				cursor = contentResolver
						.query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
								new String[] { "favourite" },
								"user_id = ? ",
								new String[] { String.valueOf(singleUserBean
										.getmUserID()) }, null);
				// Only the first matching phone-contacts row is used. With no match, or if the
				// query throws (the error is only printed), the default favourite value is kept
				// and the insert still happens.
				if (cursor != null && cursor.moveToFirst()) {
					contentValues
							.put("favourite",
									cursor.getInt(cursor
											.getColumnIndexOrThrow("favourite")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			// The lookup reads the phone contacts table, but the insert goes to the pin contacts
			// table.
			contentResolver.insert(
					AppContentProvider.CONTENT_URI_PIN_CONTACTS, contentValues);
			ContentValues chatListValues = new ContentValues();
			// Chat list rows whose group_or_chat_id equals the accepted user's id get that user's
			// photo and pin.
			chatListValues.put("image_url",
					singleUserBean.getmPhoto());
			chatListValues.put("pin",
					singleUserBean.getmMyPin());
			contentResolver
					.update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES,
							chatListValues,
							"group_or_chat_id = ? ",
							new String[] { String.valueOf(singleUserBean
									.getmUserID()) });
		}
	}

	/**
	 * This method will call Accept or Reject request of friend service
	 * 
	 * @param userId
	 *            , User id
	 * @param position
	 *            , position of data
	 * @param action
	 *            , accept or reject action
	 */
	public void callAcceptRejectWebService(long userId, int position, int action) {
		// Remembered for acceptRejectServiceComplete, which removes this request when the response
		// arrives.
		mPendingUsers.add(mSingleUserBeanList.get(position));
		// position only selects the bean to queue. It must be a valid index into
		// mSingleUserBeanList, or get throws IndexOutOfBoundsException before any request is sent.
		// userId and action go to the task.
		RequestBean requestBean = new RequestBean();
		requestBean.setLoader(false);
		requestBean.setActivity(getActivity());
		requestBean.setmFragment(this);
		new AcceptRejectAsyncTask(requestBean, userId, action).execute();
	}

	/**
	 * DefaultLocale is suppressed because toUpperCase below is called without a locale.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, and request codes other than these two, are ignored.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_EDIT_PROFILE) {
			((TextView) mHeaderView.findViewById(R.id.tv_name)).setText(mAppPreferences.getName());
			String userPhoto = mAppPreferences.getUserPhoto();
			// The tag and bitmap are cleared first, so neither the old photo nor the letter
			// placeholder carries over into the new state.
			mProfileIV.setTag(null);
			mProfileIV.setImageBitmap(null);
			if (userPhoto != null && userPhoto.trim().length() > 0) {
				mProfileIV.setTag(userPhoto);
				// After editing, the photo is loaded through ImageLoader, whereas
				// inflateHeaderView decodes the file directly.
				ImageLoader.getInstance(getActivity()).displayImage(
						mAppPreferences.getUserPhoto(), mProfileIV, false);
			} else {
				String character = mAppPreferences.getName().trim()
						.substring(0, 1).toUpperCase();
				mProfileIV.setDrawParameter(AppUtilMethods.getColorCode(0),
						character, AppUtilMethods.getFontSizeByScreenSize(
								getActivity(), AppConstants.TEXT_SIZE_PROFILE));
			}
		} else if (resultCode == Activity.RESULT_OK
				&& requestCode == REQUEST_CODE_UPDATE_STATUS) {
			// setStatus re-reads the status from preferences, so the new text shows without
			// rebuilding the header.
			setStatus();
		}
	}

	private void setStatus() {
		String statusPost = mAppPreferences.getStatusPost();
		Log.e("status post", "" + mAppPreferences.getStatusPost());
		if (statusPost != null && statusPost.trim().length() > 0) {
			// txt_status_post is a format string, and the stored status fills its placeholder. A
			// null, empty or whitespace-only status hides the view instead.
			String statusMessage = String.format(getActivity().getResources()
					.getString(R.string.txt_status_post), mAppPreferences
					.getStatusPost());
			mStatusTV.setVisibility(View.VISIBLE);
			mStatusTV.setText(statusMessage);
		} else {
			mStatusTV.setVisibility(View.GONE);
		}
	}

	/*---------------------Service Calling MEthods------------------------*/
	@Override
	public void onResponse(BaseServiceBean baseBean) {
		// Only UserRequestBean responses are handled here. Accept and reject results arrive
		// through acceptRejectServiceComplete.
		if (baseBean instanceof UserRequestBean) {
			UserRequestBean userRequestBean = (UserRequestBean) baseBean;
			if (userRequestBean.getmExceptionName() == null) {
				// On success, the list is cleared and refilled in place, so the adapter keeps the
				// same instance. A null or empty result leaves it empty. On failure, the previous
				// rows stay and the exception name is toasted.
				mSingleUserBeanList.clear();
				List<SingleUserBean> list = userRequestBean
						.getmSingleUserBeanList();
				if (list != null && list.size() > 0) {
					for (SingleUserBean bean : list) {
						mSingleUserBeanList.add(bean);
					}
				}
				mUserRequestAdapter.notifyDataSetChanged();
				// The label and host updates here follow the same rules as in
				// acceptRejectServiceComplete.
				if (mSingleUserBeanList.size() == 0) {
					mHeaderView.findViewById(R.id.tv_contact_request)
							.setVisibility(View.GONE);
				} else {
					mHeaderView.findViewById(R.id.tv_contact_request)
							.setVisibility(View.VISIBLE);
				}
				if (getActivity() instanceof TabActivity) {
					((TabActivity) getActivity())
							.changeVisiblityOfContactRequest(mSingleUserBeanList
									.size());
				}
			} else {
				Toast.makeText(getActivity(),
						userRequestBean.getmExceptionName(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
