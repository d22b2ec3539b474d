/*
 * Reports whether the GPS provider is enabled. When it is off and check is 1, it also shows a
 * dialog whose OK button opens location settings for result code INTENT_CHECK_GPS.
 */
package com.cyvevik.apputils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;

public class CheckGps {

	public final static boolean isGpsOn(final Activity activity, int check) {
        boolean flag=true;
		final LocationManager manager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);

		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if(check==1)
			{
			AlertDialog.Builder builder= new AlertDialog.Builder(activity);			
			builder.setMessage(R.string.txt_turn_on_gps)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int unused) {
					
					Intent myIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					activity.startActivityForResult(myIntent,AppConstants.INTENT_CHECK_GPS);
					dialog.dismiss();
				}
			
				});
			builder.show();
			flag= false;
			}
			 // The result is false whenever GPS is off, whatever check is; the dialog does not
			 // block, so the settings result arrives later in the activity's onActivityResult.
			 flag= false;
		}		
		return flag;
	}

}
