/*
 * Handles GCM pushes by parsing the JSON string in the "payload" extra and reading the "aps"
 * object. Only the new-user type leads to any work. For that type, phone contacts whose number
 * ends with the pushed number are marked as invited and get the image, pin and user id. A
 * notification that opens TabActivity is then posted. Other types are parsed and logged only. A
 * missing key, bad JSON or provider error is caught and printed, so the push is dropped.
 */
package com.cyvevik;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apputils.AppSoundHelper;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.network.parser.ParserConstant;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService
{
	/**
	 * Type of the last push handled. onMessage sets it and logs it after the new-user branch.
	 */
	private int type;
    public GCMIntentService() {

        super("YOUR_GCM_SENDER_ID");
    }
    
    @Override
    protected void onRegistered(Context arg0, String registrationId) {
    }

    @Override
    protected void onUnregistered(Context arg0, String arg1) {
        // gcm unregistered
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
    	Log.e("GCMMMMMMMMMMMMMMMMMMMMMMMMMM", "RECIEVED A MESSAGE");
		
    	try {
    		String response = intent.getStringExtra("payload");
    		Log.e("pushhhhhhhhhhhhhhhhhh response---------------> ", "" + response);
    		// Each key read below throws a JSONException when it is missing, which ends the
    		// handling at the catch.
    		JSONObject jobj=new JSONObject(response).getJSONObject("aps");
    		String message=jobj.getString(ParserConstant.alert.toString());
    		type = jobj.getInt(ParserConstant.type.toString());
    		if(type==AppConstants.PUSH_NEW_USER)
    		{
    			long userId=jobj.getLong(ParserConstant.id.toString());

    			/*Get user's phone number and update the matching contact*/
    			String phoneNumber=jobj.getString(ParserConstant.ph.toString());
    			// Contacts whose number ends with the ph value are updated, e.g. ph 5550123 gives
    			// the pattern "%5550123".
    			ContentValues contentValues=new ContentValues();
    			contentValues.put("invitation_status", 1);
    			contentValues.put("image_url", jobj.getString(ParserConstant.image.toString()));
    			contentValues.put("pin", jobj.getString(ParserConstant.pin.toString()));
    			contentValues.put("user_id", userId);
    			int updatedRows=context.getContentResolver().update(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, contentValues, "number LIKE ? ", new String[]{"%"+phoneNumber});
    			Log.e("update the contact detail", updatedRows+"========="+phoneNumber);

    			// The cast keeps only the low 32 bits of the user id. That int is the request code
    			// and the notification id, so a later push for the same user replaces that user's
    			// notification.
    			generateNotification(getApplicationContext(), message, type,TabActivity.class,(int) userId);
    		}
			Log.e("GCM REsponse", "Type of the push --->" + type);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }

    @Override
    protected void onError(Context arg0, String errorId) {
    }
    
    private void generateNotification(Context context, String message, int type,Class<?> classname,int id) {
        
        AppSoundHelper.getInstance(getApplicationContext()).playSound(AppSoundHelper.MESSAGE_RECEIVE);
        Log.e("", "pussssssssssshhhhhhhhhhhhhhhhhh" + message + type);

        // CLEAR_TOP makes an open TabActivity come forward with the activities above it closed,
        // rather than a second copy being stacked.
        Intent notificationIntent = new Intent(context, classname).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_UPDATE_CURRENT keeps the pending intent for this request code and swaps in the new
        // intent's extras.
        PendingIntent pi = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = 
        new NotificationCompat.Builder(context)
            .setContentIntent(pi)
            .setSmallIcon(R.drawable.app_icon)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentText(message);
        nm.notify(id, builder.build());
    }

}
