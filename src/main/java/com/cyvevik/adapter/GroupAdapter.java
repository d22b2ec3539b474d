/*
 * Feeds a list view with the groups stored in the chat_group table. The constructor sets up the
 * inflater, image loader and text size, then calls updateListView. That method rebuilds the
 * in-memory GroupData list from the database, saves the group count in AppPreferences and notifies
 * the view. getView reuses row views through ViewHolder and draws each group's capitalized name,
 * plus either a lettered, colored placeholder handed to the image loader or a bitmap decoded from
 * a local file.
 */
package com.cyvevik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevik.R;
import com.cyvevik.appconstants.GroupUtils;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.databases.AppDbHelper;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.views.CircularImageViewWithBorder;

import java.util.ArrayList;

/**
 * 
 * Group adapter class
 * 
 */
@SuppressLint("DefaultLocale")
public class GroupAdapter extends BaseAdapter {

	/**
	 * Emptied and refilled by updateListView, so it holds the rows of the latest query.
	 */
	private ArrayList<GroupData> mData = new ArrayList<GroupData>();

	/**
	 * Static, so each new adapter replaces the inflater shared by every instance.
	 */
	private static LayoutInflater inflater = null;
	private ImageLoader mImageLoader;

	private float mTextSize;
	private AppPreferences mAppPreferences;

	private Context context;

	
	public GroupAdapter(Context context) {
		mAppPreferences = AppPreferences.getInstance(context);
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = ImageLoader.getInstance(context);
		// Text size for the placeholder initial drawn in getView.
		mTextSize = AppUtilMethods.getFontSizeByScreenSize(context, 0);
		// Loading happens in the constructor, so the adapter already has data when it is attached.
		updateListView();
	}

	public class GroupData {
		private String id;
		private String name;
		private String image;

		public GroupData(String id, String name, String image) {
			this.id = id;
			this.name = name;
			this.image = image;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	public GroupData getItem(int position) {
		return mData.get(position);
	}

	/**
	 * The position doubles as the id, so ids shift when rows are reloaded or reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {
			// Inflates only when no recycled view is offered; the holder caches the lookups so
			// later binds skip findViewById.
			vi = inflater.inflate(R.layout.row_broadcast_list, null);
			holder = new ViewHolder();
			holder.tv_groupName = (TextView) vi.findViewById(R.id.tv_name);

			holder.iv_GroupImage = (CircularImageViewWithBorder) vi
					.findViewById(R.id.iv_contact_photo);
			holder.iv_fav = (ImageView) vi.findViewById(R.id.iv_favorite);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		GroupData data = getItem(position);
		String mImagefile = data.getImage();
		String mGroupTitle = GroupUtils.getGroupDisplayName(data.getName());

		// Upper-cases the first character, then cuts the title to 36 characters, e.g. a
		// 40-character name keeps characters 0 to 35; this needs a non-empty display name.
		mGroupTitle = mGroupTitle.substring(0, 1).toUpperCase()
				+ mGroupTitle.substring(1);

		if (mGroupTitle.length() > 36) {
			mGroupTitle = mGroupTitle.substring(0, 36);
		}
		holder.tv_groupName.setText(mGroupTitle);
		
		// The favorite icon is hidden on every bind because rows are recycled.
		holder.iv_fav.setVisibility(View.GONE);
		Log.e("PINMSG IMAGE", mImagefile);
		// Paths starting with "group" get a placeholder of the title's first letter on a color
		// chosen by position, and the path is then passed to the image loader; any other value is
		// decoded straight from the file system.
		if(mImagefile.startsWith("group")){
			holder.iv_GroupImage.setDrawParameter(AppUtilMethods.getColorCode(position), mGroupTitle.trim().substring(0,1).toUpperCase(), mTextSize);
			mImageLoader.displayImage(mImagefile, holder.iv_GroupImage,true);
		}else{
			holder.iv_GroupImage.setImageBitmap(BitmapFactory.decodeFile(mImagefile));
		}
		
		return vi;
	}

	public boolean updateListView() {
		// Clearing first makes repeated calls replace the list rather than append to it.
		mData.clear();

		String sqlGroup = "SELECT * FROM chat_group ";
		AppDbHelper db = AppDbHelper.getInstance(context);
		Cursor cursor = db.fetchQuery(sqlGroup);

		// With no cursor the list stays empty, but the stored group count is left unchanged.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String groupDBID = cursor.getString(cursor.getColumnIndex("group_or_chat_id"));
					String groupFullName = cursor.getString(cursor.getColumnIndex("group_name"));
					String groupImageURL = cursor.getString(cursor.getColumnIndex("image_url"));
					GroupData groupData = new GroupData(groupDBID,groupFullName,groupImageURL);
					Log.e("GROUP data show",groupDBID + ":" +groupFullName + ":"
							+ groupImageURL);
					mData.add(groupData);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed())
				cursor.close();
			// Stores the number of rows just loaded, e.g. three groups stores 3.
			mAppPreferences.setGroupCount(mData.size());
		}

		notifyDataSetChanged();
		// True when at least one group was loaded.
		return mData.size() > 0;
	}

	public static class ViewHolder {
		public TextView tv_groupName;
		public CircularImageViewWithBorder iv_GroupImage;
		public ImageView iv_fav;
	}
}
