package com.cyvevik.apputils;

import android.text.TextUtils;

/**
 * Text checks used by the input screens.
 */
public class AppTextUtil {

	/**
	 * True for null, empty or blank text.
	 */
	public static boolean isEmpty(String text) {
		return TextUtils.isEmpty(text == null ? null : text.trim());
	}

	/**
	 * Same as AppUtilMethods.removeExtraParameterFromNumber: "+1 (555) 123-4567" becomes "15551234567".
	 */
	public static String removeExtraParameterFromNumber(String number) {
		return AppUtilMethods.removeExtraParameterFromNumber(number);
	}

}
