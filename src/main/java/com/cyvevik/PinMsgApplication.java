/*
 * Starts ACRA crash reporting as soon as the app process starts, and reports crashes to the user
 * with a toast.
 */
package com.cyvevik;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
mailTo = "crash-reports@mail.example", 
mode = ReportingInteractionMode.TOAST, 
resToastText = R.string.crash_text
)
public class PinMsgApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		ACRA.init(this);
	}
}
