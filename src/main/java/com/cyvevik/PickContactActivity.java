/*
 * Lets the user pick up to AppConstants.MAX_CONTACT_SEND pin contacts from the app's content
 * provider and returns them to the caller. A CursorLoader queries accepted contacts, excluding the
 * friend passed in the "friendId" extra, and reruns the query on every change to the search text.
 * Taps toggle entries in a map keyed by user id. The same map is given to the adapter, so it can
 * show the picked rows. Done returns the picked beans as a list extra with RESULT_OK, and back
 * returns RESULT_CANCELED.
 */
package com.cyvevik;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.adapter.PinContactAttachmentAdapter;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.ContactMessageBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.typeface.AppTypeFace;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This Activity is used to pick pin contact from database
 */
public class PickContactActivity extends FragmentActivity implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener{
	
	/*** hold reference of list view for pin contact*/
	private ListView mPinContactLV;
	/*** Adapter of pin contact list view*/
	private PinContactAttachmentAdapter mPinContactAttachmentAdapter;
	/**
	 * While a query runs this copies the empty view's visibility, and it is hidden once the load
	 * finishes.
	 */
	private ProgressBar mLoadingPB;
	/*** Empty text view for list view */
	private TextView mEmptyTV;
	/*** Holds string to search by user*/
	private String mCurFilter;
	/*** edit text used for search by user*/
	private EditText mSearchET;
	/*** Holds map of HashMap pick by user*/
	private HashMap<Long, ContactMessageBean> mContactBeanMap;
	/*** Holds the initiator friend id*/
	private long mFriendId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_contact);
		// Runs first so the adapter exists before initializeLayoutVariables attaches it to the
		// list.
		initializeNormalVariables();
		initializeLayoutVariables();
	}

	/**
	 * This method initializes all layout variables
	 */
	private void initializeLayoutVariables() {
		Typeface helveticaMediumTF = AppTypeFace.getAppTypeface(
				getApplicationContext()).getTypeFaceHelveticaNeueMedium();
		// Without the extra the id is -1, so the query then excludes rows whose user_id is -1.
		mFriendId = getIntent().getLongExtra("friendId", -1);
		mLoadingPB = (ProgressBar) findViewById(R.id.pb_loading);
		mEmptyTV = (TextView) findViewById(android.R.id.empty);
		mPinContactLV = (ListView) findViewById(R.id.lv_pin_contacts);
		mSearchET = (EditText) findViewById(R.id.et_search);
		// initLoader can call onCreateLoader at once, and that method uses mEmptyTV and
		// mLoadingPB, so those views must be looked up before this line.
		getSupportLoaderManager().initLoader(0, null, this);
		mSearchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Text that is only whitespace clears the filter. Other text is kept as typed and
				// trimmed later in onCreateLoader. Every change restarts the query.
				mCurFilter = s.toString().trim().length() > 0 ? s.toString()
						: null;
				getSupportLoaderManager().restartLoader(0, null,
						PickContactActivity.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mPinContactLV.setOnItemClickListener(this);
		mPinContactLV.setAdapter(mPinContactAttachmentAdapter);
		setHeaderView(helveticaMediumTF);
	}
	
	/**
	 * This method is used to initialize all values
	 */
	private void initializeNormalVariables(){
		// The selection limit is used only as the initial capacity.
		mContactBeanMap = new HashMap<Long, ContactMessageBean>(AppConstants.MAX_CONTACT_SEND);
		// Starts with no cursor; onLoadFinished supplies it.
		mPinContactAttachmentAdapter = new PinContactAttachmentAdapter(this, null, mContactBeanMap);
	}
	
	/**
	 * This method set header layout view
	 * @param helveticaMediumTF
	 */
	private void setHeaderView(Typeface helveticaMediumTF) {
		TextView contactTV = (TextView) findViewById(R.id.tv_header);
		TextView doneTV = (TextView) findViewById(R.id.tv_common);
		contactTV.setText(R.string.txt_contacts);
		findViewById(R.id.tv_header).setBackgroundResource(0);
		doneTV.setBackgroundResource(0);
		doneTV.setText(R.string.txt_done);
		doneTV.setVisibility(View.VISIBLE);
		findViewById(R.id.iv_back).setOnClickListener(this);
		doneTV.setOnClickListener(this);
		contactTV.setTypeface(helveticaMediumTF);
		doneTV.setTypeface(helveticaMediumTF);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.tv_common:
			Intent intent = new Intent();
			// The picked beans are copied into a new ArrayList in HashMap iteration order, not in
			// list order.
			intent.putExtra("intent_transfer_bean",new ArrayList<ContactMessageBean>(mContactBeanMap.values()));
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * Builds a LIKE pattern from the filter, so "ab" becomes "%ab%" and no filter becomes "%". The
	 * query keeps invitation_status "1", excludes mFriendId and sorts by name without regard to
	 * case.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		// Accepted pin contacts matching the search filter, excluding the
		// initiator friend.
		 mEmptyTV.setText(R.string.txt_loading_pin_contacts);
		 // Shows the progress bar exactly when the empty view is visible.
		 mLoadingPB.setVisibility(mEmptyTV.getVisibility());
		String[] selectionArgs = new String[]{
							(mCurFilter != null ? '%'+mCurFilter.trim()+'%':"%"),
							String.valueOf(1), String.valueOf(mFriendId)};
		return new CursorLoader(
				this,
				AppContentProvider.CONTENT_URI_PIN_CONTACTS,
				new String[] { "_id", "name", "image_url", "pin", "user_id", "favourite" },
				"name LIKE ? AND invitation_status= ? AND user_id <> ? ",
				selectionArgs,
						"name COLLATE NOCASE ASC");

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mPinContactAttachmentAdapter.swapCursor(data);
		mLoadingPB.setVisibility(View.GONE);
		mPinContactAttachmentAdapter.notifyDataSetChanged();
		// An empty result shows the empty view with the "no contacts" text; otherwise the empty
		// view is hidden.
		if (data.getCount() <= 0) {
		 	mEmptyTV.setText(R.string.txt_no_pin_contacts);
			mEmptyTV.setVisibility(View.VISIBLE);
		} else
			mEmptyTV.setVisibility(View.GONE);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the adapter's cursor so the loader can release the old data.
		mPinContactAttachmentAdapter.swapCursor(null);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each tap toggles a contact: a picked one is removed; otherwise it is added if fewer than
		// MAX_CONTACT_SEND are picked; otherwise a toast states the limit.
		long userId = (Long) view.getTag(R.id.id_friendId);
		ContactMessageBean contactMessageBean;
		
				if (mContactBeanMap.containsKey(userId)) {
					mContactBeanMap.remove(userId);
					mPinContactAttachmentAdapter.notifyDataSetChanged();
				} else if (mContactBeanMap.size() < AppConstants.MAX_CONTACT_SEND) {
					// Reads name, pin and image_url from the adapter's cursor row at the tapped
					// position.
					Cursor c = mPinContactAttachmentAdapter.getCursor();
					c.moveToPosition(position);
					contactMessageBean = new ContactMessageBean();
					contactMessageBean.setmUserID(userId);
					contactMessageBean.setmName(c.getString(c.getColumnIndexOrThrow("name")));
					contactMessageBean.setmPin(c.getString(c.getColumnIndexOrThrow("pin")));
					String imagePath = c.getString(c.getColumnIndexOrThrow("image_url"));
					// Image bytes are stored only when the bitmap is already in the loader's
					// cache, compressed as JPEG at quality 10. Otherwise only the path is kept.
					if(imagePath!=null && imagePath.trim().length() >0){
						contactMessageBean.setmImagePath(imagePath);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						Bitmap bitmap = ImageLoader.getInstance(getApplicationContext()).getBitmapFromCache(imagePath);
						if(bitmap!=null){
							bitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);
							contactMessageBean.setmImageBytes(stream.toByteArray());
						}
					}
					mContactBeanMap.put(userId, contactMessageBean);
					mPinContactAttachmentAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(
							getApplicationContext(),
							String.format(
									getString(R.string.err_cannot_select_more_contacts),
									AppConstants.MAX_CONTACT_SEND),
							Toast.LENGTH_SHORT).show();
				}
		
	}
}
