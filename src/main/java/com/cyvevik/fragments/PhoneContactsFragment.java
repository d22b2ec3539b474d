/*
 * Shows a searchable list of phone contacts, read from the app's content provider by CursorLoader
 * 0. onCreateView builds the plain adapter, binds the views, starts the loader and makes every
 * text change in the search box restart it with a new filter. onActivityCreated wraps the adapter
 * in a swing-in animation adapter and installs it. onLoadFinished swaps in the new cursor, but
 * replays the animation and sets the final empty text only while the parent ContactFragment's
 * pager is on page 0. triggerCursorReset re-arms the animation and reloads on that page, and a row
 * tap opens a chat with that contact.
 */
package com.cyvevik.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.cyvevik.ChatActivity;
import com.cyvevik.R;
import com.cyvevik.adapter.PhoneContactsAdapter;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.contentprovider.AppContentProvider;

public class PhoneContactsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
	private PhoneContactsAdapter mPhoneContactsAdapter;
	/**
	 * Search text, or null when the box is blank or only whitespace; read by onCreateLoader.
	 */
	private String mCurFilter;
	private AnimationAdapter mAnimationAdapter;
	

	private View mPhoneContactsView;
	private TextView mEmptyTV;
	private EditText mSearchET;
	private ProgressBar mLoadingPB;
	/**
	 * Whether the swing-in has run since the last reset; it keeps typing-triggered reloads from
	 * replaying it.
	 */
	private boolean mIsListAnimated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.e("on create ", "Phone fragments----");
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.e("phone contacts ", "on create view");
		// A new view means the list should animate again on its next load.
		mIsListAnimated = false;
		mPhoneContactsView = inflater.inflate(R.layout.fragment_phone_contacts,
				container, false);
		initializeNormalVariables();
		initializeLayoutVariables();
		return mPhoneContactsView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Built here, after onCreateView created mPhoneContactsAdapter, and replaces the plain
		// adapter installed in initializeLayoutVariables.
		mAnimationAdapter = new SwingBottomInAnimationAdapter(mPhoneContactsAdapter);
		getListView().setOnItemClickListener(PhoneContactsFragment.this);
		mAnimationAdapter.setAbsListView(getListView());
		setListAdapter(mAnimationAdapter);
	}

	private void initializeLayoutVariables() {

		// The plain adapter lets the list have data as soon as loading begins; it is wrapped later
		// in onActivityCreated.
		setListAdapter(mPhoneContactsAdapter);

		mEmptyTV = (TextView) mPhoneContactsView.findViewById(android.R.id.empty);
		mSearchET = (EditText) mPhoneContactsView.findViewById(R.id.et_search);
		mLoadingPB = (ProgressBar) mPhoneContactsView.findViewById(R.id.pb_loading);
		// initLoader can call onCreateLoader, which uses mEmptyTV and mLoadingPB, so those lookups
		// must come first.
		getLoaderManager().initLoader(0, null, this);

		mSearchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence newText, int start,
					int before, int count) {
				// Whitespace-only text becomes null so that every name matches; other text is kept
				// untrimmed here and trimmed in onCreateLoader.
				mCurFilter = newText.toString().trim().length() > 0 ? newText
						.toString() : null;
				// Each keystroke discards the old loader and runs the query again.
				getLoaderManager().restartLoader(0, null,
						PhoneContactsFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initializeNormalVariables() {

		// Starts with no cursor; rows arrive through swapCursor in onLoadFinished.
		mPhoneContactsAdapter = new PhoneContactsAdapter(getActivity(), null);

		Log.e("phone contacts ", "list adapter initialized");

	}

	public static PhoneContactsFragment newInstance() {
		return new PhoneContactsFragment();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.e("On create ", "loader- phone contacts fragment---");
		mEmptyTV.setText(R.string.txt_loading_phone_contacts);
		// The spinner copies the empty view's visibility, so it appears only while the list shows
		// its empty text.
		mLoadingPB.setVisibility(mEmptyTV.getVisibility());
		String selection = "name LIKE ? ";
		String[] selectionArgs = new String[1];
		// With the filter "ann ", the argument becomes "%ann%", a substring match; with no filter,
		// "%" matches every name.
		if (mCurFilter != null) {

			selectionArgs[0] = "%" + mCurFilter.trim() + "%";
		} else {
			selectionArgs[0] = "%";
		}

		String[] projection = {

		"_id",
				"name",
				"number",
				"image_url",
				"user_id",
				"favourite",
				"invitation_status",
				"pin",
				"status_message" };
		// Names are sorted ascending, ignoring case.
		String sortOrder = "name COLLATE NOCASE ASC ";

		return new CursorLoader(getActivity(),
				AppContentProvider.CONTENT_URI_PHONE_CONTACTS, projection,
				selection, selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// swapCursor does not close the old cursor; the loader manages cursor lifetimes.
		mPhoneContactsAdapter.swapCursor(data);
		mPhoneContactsAdapter.notifyDataSetChanged();
		Log.e("Phone contacts adapter =>" + mIsListAnimated, "miSList =>"
				+ mIsListAnimated);
		mLoadingPB.setVisibility(View.GONE);
		// Assumes the parent is a ContactFragment; on other pages the rows are swapped, but the
		// empty text keeps its loading message.
		if (((ContactFragment) getParentFragment())
				.getViewPagerCurrentPageNumber() == 0) {
			if (!mIsListAnimated) {
				// reset, then setShouldAnimate, makes the rows animate in again from the first
				// one.
				mAnimationAdapter.reset();
				mAnimationAdapter.setShouldAnimate(true);
				mIsListAnimated = true;
			}
			mPhoneContactsAdapter.notifyDataSetChanged();
			getActivity().getIntent().getIntExtra("which_option", 0);
			mEmptyTV.setText(R.string.txt_no_phone_contacts);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mPhoneContactsAdapter.swapCursor(null);

	}

	public void triggerCursorReset() {
		mIsListAnimated = false;
		// Off page 0 only the flag is cleared, so the next load that finishes on page 0 animates.
		if (getParentFragment() != null
				&& ((ContactFragment) getParentFragment())
						.getViewPagerCurrentPageNumber() == 0) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Long friendId = (Long) view.getTag(R.id.id_friendId);
		// Rows with a null or zero id tag ignore the tap.
		if (friendId != null && friendId != 0) {
			if (friendId != AppPreferences.getInstance(
					getActivity().getApplicationContext()).getUserId()) {
				Intent chatIntent = new Intent(getActivity()
						.getApplicationContext(), ChatActivity.class);
				chatIntent.putExtra("friendId", friendId);
				TextView friendNameTV = (TextView) view
						.findViewById(R.id.tv_name);
				// The chat receives the name shown in the row's tv_name.
				chatIntent.putExtra("show_name", friendNameTV.getText().toString());
				startActivity(chatIntent);
			} else {
				Toast.makeText(getActivity(), R.string.txt_same_loginId,
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
