/*
 * Shows a searchable list of pinned contacts whose invitation_status is 1, loaded by CursorLoader
 * 0 and shown with a swing-in animation. Loading, searching and the animation flag work as in the
 * phone contact list, except that the final UI step runs when the parent ContactFragment's pager
 * is on page 1, or whenever there is no parent. A long press opens a confirmation dialog. Its OK
 * button, when a network is available, starts DeletePinAsyncTask with the row's friend id, and
 * deletePinServiceComplete toasts any error name in the result bean. A tap opens a chat with the
 * contact using a zoom transition.
 */
package com.cyvevik.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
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
import com.cyvevik.adapter.PinContactAdapter;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.beans.DeletePinBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.DeletePinAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.typeface.AppTypeFace;

public class PinConatactsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener
{
	// Normal Variables
	protected PinContactAdapter mPinContactAdapter;
	/**
	 * Protected, as is initializeNormalVariables, which sets it.
	 */
	protected AppPreferences mAppPreferences;
	/**
	 * Whether the swing-in has run since the view was created or triggerCursorReset was called.
	 */
	private boolean mIsListAnimated = false;

	// Layout Variables
	private View mPinConatactsView;
	private TextView mEmptyTV;
	private EditText mSearchET;
	/**
	 * Search text, or null when the box is blank or only whitespace.
	 */
	private String mCurFilter;
	private ProgressBar mLoadingPB;
	
	private AnimationAdapter mAnimationAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		Log.e("on create ", "PIN fragments----");
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.e("PIN on create view", "PIN fragments----" + this);
		mIsListAnimated = false;
		mPinConatactsView = inflater.inflate(R.layout.fragment_pin_contacts,
				container, false);
		initializeNormalVariables();
		initializeLayoutVariables();
		return mPinConatactsView;
	}

	public static PinConatactsFragment newInstance()
	{
		return new PinConatactsFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Wraps the adapter created in onCreateView and takes the place of the plain adapter set
		// there.
		mAnimationAdapter = new SwingBottomInAnimationAdapter(mPinContactAdapter);
		mAnimationAdapter.setAbsListView(getListView());
		setListAdapter(mAnimationAdapter);
		
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(PinConatactsFragment.this);
	}

	private void initializeLayoutVariables()
	{
		// Looked up before initLoader, because onCreateLoader writes to both views.
		mLoadingPB = (ProgressBar) mPinConatactsView.findViewById(R.id.pb_loading);
		mEmptyTV = (TextView) mPinConatactsView.findViewById(android.R.id.empty);

		setListAdapter(mPinContactAdapter);
		mSearchET = (EditText) mPinConatactsView.findViewById(R.id.et_search);

		getLoaderManager().initLoader(0, null, this);

		mSearchET.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence newText, int start,
					int before, int count)
			{
				// Whitespace-only text becomes null, and the loader then matches every name.
				mCurFilter = newText.toString().trim().length() > 0 ? newText
						.toString() : null;
				getLoaderManager().restartLoader(0, null,
						PinConatactsFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	protected void initializeNormalVariables()
	{
		mPinContactAdapter = new PinContactAdapter(getActivity(), null);
		mAppPreferences = AppPreferences.getInstance(getActivity());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{

		mEmptyTV.setText(R.string.txt_loading_pin_contacts);
		mLoadingPB.setVisibility(mEmptyTV.getVisibility());
		// The first placeholder filters names and the second filters invitation_status.
		String selection = "name LIKE ? AND invitation_status= ?";
		String[] selectionArgs = new String[2];
		if (mCurFilter != null)
		{
			selectionArgs[0] = "%" + mCurFilter.trim() + "%";
		}
		else
		{
			selectionArgs[0] = "%";
		}
		// Binds the string "1", so only rows whose invitation_status is 1 are listed.
		selectionArgs[1] = String.valueOf(1);

		String[] projection = {

		"_id",
				"name",
				"image_url",
				"pin",
				"user_id",
				"favourite",
				"status_message",
				"invitation_status" };
		// Names are sorted ascending, ignoring case.
		String sortOrder = "name COLLATE NOCASE ASC ";

		return new CursorLoader(getActivity(),
				AppContentProvider.CONTENT_URI_PIN_CONTACTS, projection, selection,
				selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Any exception in this body, such as a failing cast of the parent, is printed and
		// swallowed, possibly after the cursor has already been swapped.
		try
		{
			mPinContactAdapter.swapCursor(data);
			Log.e("pin contacts adapter =>" + mIsListAnimated, "miSList =>"
					+ mIsListAnimated);
			mLoadingPB.setVisibility(View.GONE);
			// With a parent, the animation and the final empty text wait for page 1; with no
			// parent they always run.
			if (getParentFragment() != null)
			{
				Log.e("On load finished of Pin contacts",
						"view current item=>"
								+ ((ContactFragment) getParentFragment())
										.getViewPagerCurrentPageNumber());
				if (((ContactFragment) getParentFragment())
						.getViewPagerCurrentPageNumber() == 1)
				{
					Log.e("animated list value onLoadFinished", ""
							+ mIsListAnimated);
					if (!mIsListAnimated)
					{
						mAnimationAdapter.reset();
						mAnimationAdapter.setShouldAnimate(true);
						mIsListAnimated =true;
					}
					// Notified after the animation reset so the rows are drawn with it.
					mPinContactAdapter.notifyDataSetChanged();
					mEmptyTV.setText(R.string.txt_no_pin_contacts);
				}
			}
			else
			{
				if (!mIsListAnimated)
				{
					mAnimationAdapter.reset();
					mAnimationAdapter.setShouldAnimate(true);
					mIsListAnimated =true;
				}
				mPinContactAdapter.notifyDataSetChanged();
				mEmptyTV.setText(R.string.txt_no_pin_contacts);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Drops the adapter's reference before the loader closes the cursor.
		mPinContactAdapter.swapCursor(null);
	}

	private void callDeletePinWebService(String friendID)
	{

		RequestBean requestBean = new RequestBean();
		// The bean carries a loader flag, the host activity and this fragment into the task.
		requestBean.setLoader(true);
		requestBean.setActivity(getActivity());
		requestBean.setmFragment(PinConatactsFragment.this);

		// execute() returns at once and the request runs in the background.
		new DeletePinAsyncTask(requestBean, friendID).execute();
	}

	public void deletePinServiceComplete(DeletePinBean deletePinBean)
	{
		// A null exception name produces no message here.
		if (deletePinBean.getmExceptionName() != null)
		{
			Toast.makeText(getActivity(), deletePinBean.getmExceptionName(),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void triggerCursorReset()
	{
		mIsListAnimated = false;
		// Reloads only on page 1; elsewhere only the flag is cleared.
		if (getParentFragment() != null
				&& ((ContactFragment) getParentFragment())
						.getViewPagerCurrentPageNumber() == 1)
		{
			getLoaderManager().restartLoader(0, null, this);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, final View view,
			int position, long id)
	{
		// Rows without a friend id tag open no dialog, yet the long press is still consumed.
		if (view.getTag(R.id.id_friendId) != null)
		{
			// The tag is read at long-press, while the row view still shows the pressed contact: a
			// reload while the dialog is open may rebind it to another one. It is a Long, as
			// onItemClick shows, so toString gives the decimal id.
			final String friendID = view.getTag(R.id.id_friendId).toString();

			Typeface normalTF = AppTypeFace.getAppTypeface(getActivity())
					.getTypeFaceProximaNovaRegular();
			// A new dialog is built on each long press, styled with ThemeDialogCustom.
			final Dialog dialog = new Dialog(getActivity(),
					R.style.ThemeDialogCustom);
			dialog.setContentView(R.layout.dialog_delete_pin);

			TextView okTV = (TextView) dialog.findViewById(R.id.tv_ok);
			TextView cancelTV = (TextView) dialog.findViewById(R.id.tv_cancel);

			((TextView) dialog.findViewById(R.id.tv_heading)).setTypeface(
					normalTF, Typeface.BOLD);
			((TextView) dialog.findViewById(R.id.tv_dialog_message))
					.setTypeface(normalTF);
			okTV.setTypeface(normalTF);
			cancelTV.setTypeface(normalTF);
			((TextView) dialog.findViewById(R.id.tv_dialog_message))
					.setTypeface(normalTF);

			okTV.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Connectivity is checked when OK is tapped, not at the long press; the dialog
					// closes in both cases.
					if (NetworkStatus.isNetworkConnected(getActivity()
							.getApplicationContext()))
					{
						callDeletePinWebService(friendID);

					}
					else
					{
						Toast.makeText(getActivity(),
								R.string.err_network_connection,
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			});

			cancelTV.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					dialog.dismiss();
				}
			});

			dialog.show();
		}

		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{

		Long friendId = (Long) view.getTag(R.id.id_friendId);
		// Rows with a null or zero id tag ignore the tap.
		if (friendId != null && friendId != 0)
		{
			if (friendId != AppPreferences.getInstance(
					getActivity().getApplicationContext()).getUserId())
			{
				Intent chatIntent = new Intent(getActivity()
						.getApplicationContext(), ChatActivity.class);
				chatIntent.putExtra("friendId", friendId);
				TextView friendNameTV = (TextView) view
						.findViewById(R.id.tv_name);
				chatIntent.putExtra("show_name", friendNameTV.getText().toString());
				// Tells the chat screen that it was opened from contacts.
				chatIntent.putExtra("chat_activity_from", AppConstants.CHAT_FROM_CONTACTS);
				startActivity(chatIntent);
				// Placed right after startActivity so the zoom animation replaces the default
				// transition.
				getActivity().overridePendingTransition(
						R.anim.anim_zoom_out_dialog,
						R.anim.anim_zoom_out_dialog);
			}
			else
			{
				Toast.makeText(getActivity(), R.string.txt_same_loginId,
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
