/*
 * Shows an array of user-id strings as contact pictures for a broadcast; the ADD_USER marker or a
 * blank entry is instead drawn as an add slot with a plus button. getView reuses a Holder per row.
 * For a contact, setPic queries the content provider by user_id for the name and image URL. For an
 * add slot, a TL touch listener swaps the plus image on press and release, and a click calls the
 * activity's cancelSend. allowSend tells whether the list holds anything besides a lone add
 * marker.
 */
package com.cyvevik.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.cyvevik.R;
import com.cyvevik.SendBroadcastActivity;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.loader.ImageLoader;
import com.cyvevik.views.CircularImageViewWithBorder;

public class SendBroadCastUserAdap  extends ArrayAdapter<String> {  
		  
		  	// Placeholder item that shows the add button instead of a contact
		  	public static final String ADD_USER="au";
		    private LayoutInflater mInflater;
		    private ImageLoader mImageLoader;
		    private float mTextSize;
		    /**
		     * Kept as the concrete activity type so the add slot's click handler can call
		     * cancelSend on it.
		     */
		    private SendBroadcastActivity activity;
		    
		    public SendBroadCastUserAdap(SendBroadcastActivity context, String[] data) {
		        super(context, R.layout.send_broadcast_user_pic_list,data);
		        activity=context;
		        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE );
		        // Passes 0 as the size argument, where the other adapters pass a list text-size
		        // constant.
		        mTextSize = AppUtilMethods.getFontSizeByScreenSize(context, 0);
		        mImageLoader = ImageLoader.getInstance(context.getApplicationContext());
		    }
		    
		    /**
		     * Forwards every touch to the adapter's ontouch, so the plus button and the picture
		     * behind it share one handler.
		     */
		    public class TL implements View.OnTouchListener
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// ontouch returns false, which passes the touch on, so the click listener still runs.
					return ontouch(v, event);
				}
			}
		    
		    private static class Holder
	        {
	           public  ImageView add;
	           public  CircularImageViewWithBorder img;
	        }
		    
		    
		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {

		        Holder holder;
		        if (convertView == null)
		        {
		            convertView = mInflater.inflate(R.layout.send_broadcast_user_pic_list, parent, false);
		            holder = new Holder();
		            holder.img = (CircularImageViewWithBorder) convertView.findViewById(R.id.rs_iv_1);
		            holder.add = (ImageView) convertView.findViewById(R.id.rs_iv_2);
		            convertView.setTag(holder);
		        }
		        else
		        {
		            holder = (Holder) convertView.getTag();
		        }
		        
		        // Hidden on every bind so that a recycled add-slot row does not keep showing the
		        // plus over a contact picture.
		        holder.add.setVisibility(View.GONE);
		        
		        String user_id=getItem(position);
		        
		        // An entry that is blank after trimming, such as "  ", takes the add-slot branch
		        // just like the exact marker.
		        if(user_id.trim().length()>0 && !user_id.trim().contentEquals(ADD_USER))
		        {
		        	holder.img.setVisibility(View.VISIBLE);
		        	// Clears the touch and click listeners an add slot may have left on this image.
		        	holder.img.setOnTouchListener(null);
		        	holder.img.setOnClickListener(null);
			        setPic(holder.img, user_id, position);
		        }
		        else
		        {
		        	holder.img.setImageResource(R.drawable.blank_bg);
		        	// The picture's tag holds the plus ImageView; ontouch follows this tag to find
		        	// the image it must swap.
		        	holder.img.setTag(holder.add);
		        	holder.add.setVisibility(View.VISIBLE);
		        	// ontouch checks for this marker before it changes the image.
		        	holder.add.setTag(ADD_USER);
		        	// A new listener is made on every bind and shared by the plus and the picture.
		        	TL tl =new TL();
		        	holder.add.setOnTouchListener(tl);
		        	holder.img.setOnTouchListener(tl);
		        	
		        	holder.img.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.cancelSend();
						}
					});
		        }
		        return convertView;
		    }
		    
		    public boolean ontouch(View v, MotionEvent event)
			{
				if(v instanceof CircularImageViewWithBorder && v.getTag()!=null)
				{
					View view= (View) v.getTag();
					// The plus view is recognised by being an ImageView whose tag equals ADD_USER.
					if(view instanceof ImageView & ((String)view.getTag()).contentEquals(ADD_USER))
		    		{
		    			ImageView img = (ImageView)view;
		    			switch (event.getAction())
						{
							// On press the plus shows its active image, and on release it returns
							// to the normal one; any other action, such as a move, leaves it as it
							// is.
							case MotionEvent.ACTION_DOWN:
				    			img.setImageResource(R.drawable.plus_active);
								break;
								
							case MotionEvent.ACTION_UP:
				    			img.setImageResource(R.drawable.plus);
								break;
						}
		    		}
				}
				return false;
			}
		    
		    private void setPic(CircularImageViewWithBorder mContactPhotoIV, String contactId, int position)
		    {
		    	Cursor cursor = null;
		    	try{	    		
		    		// Runs once for every contact row bound, on the thread calling getView, with
		    		// the user id passed as a selection argument.
		    		cursor = getContext().getContentResolver().query(AppContentProvider.CONTENT_URI_PIN_CONTACTS, new String[]{}, "user_id = ?", new String[] {contactId}, null);
		    		// Only the first matching row is used; if no row matches, the picture is left
		    		// untouched.
		    		if(cursor.moveToFirst())
		    		{
		    			String name = cursor.getString(cursor
								.getColumnIndexOrThrow("name"));
		    			String imageUrl = cursor.getString(cursor
								.getColumnIndexOrThrow("image_url"));
		    			if(imageUrl != null && !imageUrl.equalsIgnoreCase(""))
		    			{
		    				mContactPhotoIV.setTag(imageUrl);
							mImageLoader.displayImage(imageUrl,
									mContactPhotoIV, true);
						}
						else
						{
							mContactPhotoIV.setTag(null);
							// A null or blank name draws the circle without a letter.
							String character=name == null || name.trim().length() == 0 ? null : name.toUpperCase().trim().substring(0, 1);

							// The colour follows the row, so neighbouring contacts differ.
							mContactPhotoIV.setDrawParameter(AppUtilMethods.getColorCode(position), character, mTextSize);
							mContactPhotoIV.setImageBitmap(null);
						}
		    		}
		    	}catch (Exception e) {
					e.printStackTrace();
				} finally{
					// The cursor is closed on every path, including after an exception.
					if(cursor!=null && !cursor.isClosed())
						cursor.close();
				}
		    }
			
		    public boolean allowSend()
		    {
		    	// For example, ["au"] gives false, while ["12","au"] gives true, and so does an
		    	// empty array, whose count of 0 is not 1.
		    	return (getCount()!=1 || !getItem(0).contentEquals(ADD_USER));
		    }
}
