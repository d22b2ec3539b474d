package com.cyvevik.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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
import com.cyvevik.adapter.FavoriteContactAdapter;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.contentprovider.AppContentProvider;

/**
 * Lists favorite contacts inside ContactFragment's view pager. Animation and the final empty text
 * are applied only when page 2 is current.
 */
public class FavoriteContactsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	// Variables for layout element of the class
	private View mFavoriteContactsView;
	private TextView mEmptyTV;
	private ProgressBar mLoadingPB;
	private EditText mSearchET;

	// Variables used locally in this class
	private FavoriteContactAdapter mFavoriteContactAdapter;
	private String mCurFilter;
	private AnimationAdapter mAnimationAdapter;
	private boolean mIsListAnimated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("on create ", "Fav fragments----");

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reset on each new view, so a recreated view animates its first load again.
		mIsListAnimated = false;
		mFavoriteContactsView = inflater.inflate(R.layout.fragment_favorite_contacts, container, false);

		// Initializing the varibales
		initializeNormalVariables();
		initializeLayoutVariables();

		return mFavoriteContactsView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e("in on activity created", "1111111");

		super.onActivityCreated(savedInstanceState);

		// Setting a listener when user clicks on the list item
		getListView().setOnItemClickListener(this);

		// Creating an animation adapter
		mAnimationAdapter = new SwingBottomInAnimationAdapter(mFavoriteContactAdapter);
		mAnimationAdapter.setAbsListView(getListView());

		// Setting the custom adapter
		setListAdapter(mAnimationAdapter);
	}

	public static FavoriteContactsFragment newInstance() {
		return new FavoriteContactsFragment();
	}

	/**
	 * This method is used to linked layout variables of this class
	 */
	private void initializeLayoutVariables() {

		// Reference the loading progress bar
		mLoadingPB = (ProgressBar) mFavoriteContactsView.findViewById(R.id.pb_loading);

		// Reference empty view
		mEmptyTV = (TextView) mFavoriteContactsView.findViewById(android.R.id.empty);

		// This plain adapter is replaced in onActivityCreated by the animation wrapper around it.
		setListAdapter(mFavoriteContactAdapter);

		// Initialize the cursor loader
		new Handler().postDelayed(new Runnable() {

			// Runs 100 ms after the view is built. onCreateLoader writes to mEmptyTV and
			// mLoadingPB, which are assigned in this method.
			@Override
			public void run() {
				// Initialize the loader
				getLoaderManager().initLoader(0, null, FavoriteContactsFragment.this);
			}
		}, 100);

		// Referencing the search edit text
		mSearchET = (EditText) mFavoriteContactsView.findViewById(R.id.et_search);

		// Adding event listener for search view editext
		mSearchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence newText, int arg1, int arg2, int arg3) {
				// Updating the curfilter
				mCurFilter = newText.toString().trim().length() > 0 ? newText.toString() : null;

				// The loader restarts on every text change, right after mCurFilter is updated.
				getLoaderManager().restartLoader(0, null, FavoriteContactsFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence newText, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}

		});
	}

	/**
	 * This method used to initialize normal variables
	 */
	private void initializeNormalVariables() {

		mFavoriteContactAdapter = new FavoriteContactAdapter(getActivity(), null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

		// Initialize in loading state
		mEmptyTV.setText(R.string.txt_loading_favorites);
		// The progress bar takes the empty view's visibility, so it shows only when the empty text
		// does.
		mLoadingPB.setVisibility(mEmptyTV.getVisibility());

		// The three favourite values come first, then the name filter of the selection
		String selectionArgs[] = new String[4];
		if (mCurFilter != null) {
			selectionArgs[3] = "%" + mCurFilter.trim() + "%";

		} else {
			selectionArgs[3] = "%";
		}
		selectionArgs[0] = String.valueOf(AppConstants.FAVORITE);
		selectionArgs[1] = String.valueOf(AppConstants.FAVORITE);
		selectionArgs[2] = String.valueOf(AppConstants.FAVORITE);

		// Creating cursor loader
		return new CursorLoader(getActivity(),
				AppContentProvider.CONTENT_URI_FAVORITE_CONTACTS, null, "name LIKE ?", selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor data) {
		Log.e("Favourite Fragment ", "On Load finished => " + data.getCount());
		Log.e("fav contacts adapter =>" + mIsListAnimated, "miSList =>" + mIsListAnimated);
		mFavoriteContactAdapter.swapCursor(data);
		mLoadingPB.setVisibility(View.GONE);
		//Animating the list only if this fragment is the view pager's current page
		if (((ContactFragment) getParentFragment()).getViewPagerCurrentPageNumber() == 2) {
			if (!mIsListAnimated) {
				mAnimationAdapter.reset();
				mAnimationAdapter.setShouldAnimate(true);
				mIsListAnimated = true;
			}
			mFavoriteContactAdapter.notifyDataSetChanged();
			mEmptyTV.setText(R.string.txt_no_favorites);

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		mFavoriteContactAdapter.swapCursor(null);

	}

	/**
	 * Resets the loader if this fragment is the view pager's current page
	 */
	public void triggerCursorReset() {
		// The flag is cleared before any restart so the next load on page 2 animates. With no
		// parent, or another page current, only the flag changes.
		mIsListAnimated = false;
		if (getParentFragment() != null) {
			if (((ContactFragment) getParentFragment()).getViewPagerCurrentPageNumber() == 2)
				getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Long friendId = (Long) view.getTag(R.id.id_friendId);

		// Id 0 is treated like a missing tag and the click does nothing.
		if (friendId != null && friendId != 0) {
			if (friendId != AppPreferences.getInstance(getActivity().getApplicationContext()).getUserId()) {
				// Intent to chat activity
				Intent chatActivityIntent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
				// Started without a result, so unlike the chat list nothing reloads here when the
				// chat closes.
				chatActivityIntent.putExtra("friendId", friendId);
				chatActivityIntent.putExtra("show_name", ((TextView) view.findViewById(R.id.tv_name)).getText()
						.toString());
				chatActivityIntent.putExtra("chat_activity_from", AppConstants.CHAT_FROM_CONTACTS);
				// Starting the activity
				startActivity(chatActivityIntent);
			} else {
				Toast.makeText(getActivity(), R.string.txt_same_loginId, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
