/*
 * Shows the device's images from MediaStore in a grid, where the user picks several, up to
 * AppConstants.MAX_IMAGE_SEND. A path list passed in under "gallery_path_list" is handed to the
 * adapter as the starting selection. Each tap toggles a cell's checkbox and the adapter's selected
 * list. Done returns that list under the same key with RESULT_OK, and Back returns RESULT_CANCELED
 * with no data. onCreate must call initVariables and setUpAllViews before setPhotos, because
 * setPhotos needs both mPathList and gridView.
 */
package com.cyvevik;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvevik.adapter.CursorImageAdapter;
import com.cyvevik.appconstants.AppConstants;

import java.util.ArrayList;

public class MultiSelectImageGalleryActivity extends Activity implements
View.OnClickListener,AdapterView.OnItemClickListener{
	/*private variables*/
	private GridView gridView;
	private ArrayList<String> mPathList;
	private CursorImageAdapter cursorImageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_select_images_gallery);
		initVariables();
		setUpAllViews();
		setPhotos();
	}
	
	/*initialize variables*/
	private void initVariables() {
		// The starting intent must carry extras. A missing list is replaced by an empty one, so
		// the adapter always gets a list.
		mPathList = getIntent().getExtras().getStringArrayList("gallery_path_list");	  
		if (mPathList == null) {
			mPathList = new ArrayList<String>();
		}
		Log.e("Size of path List =>" + mPathList.size(), "path list =>" + mPathList.toString());
		
	}
	
	/*Do all basic intialization*/
	private void setUpAllViews() {
		gridView = (GridView) findViewById(R.id.photo_gallery_gridview);
		gridView.setOnItemClickListener(this);
		setListeners();
	}
	
	/*Call click listener methods*/
	private void setListeners() {
		findViewById(R.id.done_button).setOnClickListener(this);
	}
	
	/** Puts all images in the gridview dynamically when activity is opened depending on how many images
	 * the sdcard contains
	 * */
	private void setPhotos(){
		// Images are ordered by display name, A to Z.
		String orderBy = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
		// Only the row id and the file path are read from each image row.
		String [] projections = {MediaStore.Images.Media._ID,MediaStore.Images.Media.DATA};
		Cursor imagecursor;
		try {
			imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projections, null, null, orderBy);
			if(imagecursor != null) {
				imagecursor.getCount();

				cursorImageAdapter = new CursorImageAdapter(MultiSelectImageGalleryActivity.this, imagecursor,mPathList);
				gridView.setAdapter(cursorImageAdapter);

				// When the device has no images, a message is shown and Done is hidden.
				if(imagecursor.getCount() == 0) {
					findViewById(R.id.no_photos_in_gallery_textview).setVisibility(View.VISIBLE);
					findViewById(R.id.done_button).setVisibility(View.GONE);
				}
				else {
					findViewById(R.id.no_photos_in_gallery_textview).setVisibility(View.GONE);
					findViewById(R.id.done_button).setVisibility(View.VISIBLE);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3) 
	{
		Log.e("On item click", "On item click");
		// The checkbox tag holds the cell's image path. It is passed to the adapter to add or
		// remove that path from the selection.
		CheckBox checkBox =(CheckBox) view.findViewById(R.id.item_checkbox);  
		RelativeLayout relativeLayout=(RelativeLayout)view.findViewById(R.id.photo_relative_layout);
		if(checkBox.isChecked())
		{
			checkBox.setChecked(false);
			cursorImageAdapter.updatePathList(checkBox.getTag().toString(),false);
			relativeLayout.setBackgroundColor(getResources().getColor(R.color.white));

		}
		else
		{
			Log.e(getClass().getSimpleName(), "Size image adapter =>" + cursorImageAdapter.getSelectedPathList().size());
			// A pick is refused once the limit is reached, e.g. with a limit of 5 and 5 already
			// picked, a sixth tap only shows the error.
			if(cursorImageAdapter.getSelectedPathList().size() < AppConstants.MAX_IMAGE_SEND)
			{
				checkBox.setChecked(true);
				cursorImageAdapter.updatePathList(checkBox.getTag().toString(),true);
				relativeLayout.setBackgroundColor(getResources().getColor(R.color.orange));
			}
			else
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.err_cannot_select_more_images),AppConstants.MAX_IMAGE_SEND), Toast.LENGTH_SHORT).show();	
		}
	}

	/**
	 * Copies the adapter's selection and returns it. Both branches report RESULT_OK, so a caller
	 * gets RESULT_OK with an empty list when nothing was picked.
	 */
	private void selectImagesFromGallery(){
		ArrayList<String> pathList = new ArrayList<String>();
		pathList.addAll(cursorImageAdapter.getSelectedPathList());

		Log.e(getClass().getSimpleName(), "------>" + pathList.toString());
		if (pathList.size() > 0) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("gallery_path_list", pathList);
			setResult(RESULT_OK, intent);
		} 	
		else {
			pathList.clear();
			Intent intent = new Intent();
			intent.putStringArrayListExtra("gallery_path_list",pathList);
			setResult(RESULT_OK, intent);
		}
		finish();

	}
	
	@Override
	protected void onDestroy() {
		// changeCursor closes the media cursor the grid was given in setPhotos
		if (cursorImageAdapter != null)
			cursorImageAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.done_button:
			selectImagesFromGallery();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true tells the system that Back was handled here. Other keys get whatever the
		// superclass returns.
		boolean result=true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns no path list, so the caller keeps its earlier selection.
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			result=super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
