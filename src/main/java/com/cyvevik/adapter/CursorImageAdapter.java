/*
 * Shows MediaStore images in a gallery grid, each with a checkbox, and tracks selected file paths
 * in a list shared with the caller. newView builds a ViewHolder for each row. bindView tags three
 * views with the row's Media.DATA path, loads the image through ImageLoader, and marks the row as
 * checked with an orange background when its path is in the list. Callers change the selection
 * through updatePathList and read it back through getSelectedPathList, which returns that same
 * list.
 */
package com.cyvevik.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvevik.R;
import com.cyvevik.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CursorImageAdapter extends CursorAdapter {

    private Activity mActivity;

    private ImageLoader mImageLoader;

    private List<String> mPathList;

    public CursorImageAdapter(Context context, Cursor cursor, ArrayList<String> selectedArrayList) {
        // The boolean form of the CursorAdapter constructor turns on auto-requery when the
        // cursor's content changes.
        super(context, cursor, true);

        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
        mImageLoader = ImageLoader.getInstance(mActivity.getApplicationContext());

        // The caller's list is kept by reference, so changes made here and by the caller are
        // visible to both.
        this.mPathList = selectedArrayList;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The checkbox, image and layout each carry the row's file path as their tag.
        viewHolder.checkbox.setTag(cursor.getString(cursor
                .getColumnIndex(Media.DATA)));

        viewHolder.imageview.setTag(cursor.getString(cursor
                .getColumnIndex(Media.DATA)));

        viewHolder.photoRelativeLayout.setTag(cursor.getString(cursor
                .getColumnIndex(Media.DATA)));

        // loading image from local gallery.
        mImageLoader.displayImage(
                cursor.getString(cursor.getColumnIndex(Media.DATA)),
                viewHolder.imageview, false);

        // Rows not in the list are reset to unchecked and white, so a recycled view does not keep
        // an earlier row's selection.
        if (mPathList.contains(cursor.getString(cursor.getColumnIndex(Media.DATA)))) {
            viewHolder.checkbox.setChecked(true);
            viewHolder.photoRelativeLayout.setBackgroundColor(mActivity
                    .getResources().getColor(R.color.orange));
        } else {
            viewHolder.checkbox.setChecked(false);
            viewHolder.photoRelativeLayout.setBackgroundColor(mActivity
                    .getResources().getColor(R.color.white));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewGroup parentView = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.row_gallery_item, parent, false);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.photoRelativeLayout = (RelativeLayout) parentView
                .findViewById(R.id.photo_relative_layout);
        viewHolder.imageview = (ImageView) parentView
                .findViewById(R.id.thumb_imageview);

        viewHolder.checkbox = (CheckBox) parentView
                .findViewById(R.id.item_checkbox);

        parentView.setTag(viewHolder);

        return parentView;
    }

    /**
     * Getter method of selected mPathList.
     *
     * @return : List<String>.
     */
    public List<String> getSelectedPathList() {
        return mPathList;
    }

    /**
     * Update selected path.
     *
     * @param path       : Selected image path.
     * @param isChecked  : Whether the path is added or removed.
     */
    public void updatePathList(String path, boolean isChecked) {
        // add does not check for duplicates, and List.remove drops only the first match; adding a
        // path twice and removing it once leaves it selected.
        if (isChecked)
            mPathList.add(path);
        else
            mPathList.remove(path);
    }

    /**
     * View holder static class
     */
    private static class ViewHolder {
        ImageView imageview;
        RelativeLayout photoRelativeLayout;
        CheckBox checkbox;

    }

}
