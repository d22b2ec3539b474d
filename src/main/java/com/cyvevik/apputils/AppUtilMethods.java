/*
 * Static helpers for an Android chat app. They control the soft keyboard and post a chat
 * notification with vibration and sound chosen by ringer mode and a stored preference. They also
 * clean and check phone numbers, look up contacts in the system contacts provider, build time
 * labels for messages, and shrink images and encode them as JPEG or Base64. The class holds no
 * fields; shared state lives in AppPreferences and in the app's own content provider.
 * saveAllPhoneNumberInDatabase copies the device phone book into the provider's phone-contacts
 * table on a background thread, calling removeExtraParameterFromNumber and getNameFromId for each
 * row. The image helpers chain getDecodedBitmap, calculateInSampleSize and JPEG compression.
 */
package com.cyvevik.apputils;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cyvevik.ChatActivity;
import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.appconstants.GroupUtils;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.contentprovider.AppContentProvider;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("InlinedApi")
public class AppUtilMethods {

	/**
	 * Takes the token from the given view, so the view must be attached to a window. Flags of 0
	 * hide the keyboard even when it was shown explicitly, which HIDE_IMPLICIT_ONLY would not do.
	 */
	public static void hideKeyboard(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				view.getWindowToken(), 0);
	}

	/**
	 * Takes the token from whichever view currently has focus. getCurrentFocus() returns null when
	 * nothing is focused, and that result is dereferenced directly, so call this only while some
	 * view holds focus.
	 */
	public static void hideKeyboard(Context context, Window window) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				window.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * SHOW_FORCED keeps the keyboard open until something hides it explicitly, for example
	 * hideKeyboard above.
	 */
	public static void showKeyBoard(final Context context, final View editText) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText,
				InputMethodManager.SHOW_FORCED);
	}

	public static void showNotification(Context context, String senderName, String message, long time, Class<?> cls,
			long friendId) {

		Intent notificationIntent = new Intent(context, cls);
		// CLEAR_TOP makes a tap reuse an instance of cls already on the back stack and close the
		// activities above it, instead of stacking a new copy.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Only ChatActivity gets the extras that tell it which conversation to open and that it
		// was launched from a notification.
		if (cls == ChatActivity.class) {
			notificationIntent.putExtra("friendId", friendId);
			notificationIntent.putExtra("show_name", senderName);
			notificationIntent.putExtra("chat_activity_from", AppConstants.CHAT_FROM_NOTIFICATION);
		}

		// This runs after the extras are set, so the intent's show_name keeps the raw sender name
		// and only the visible title uses the group display name.
		if (GroupUtils.isGroupChat(senderName)) {
			senderName = GroupUtils.getGroupDisplayName(senderName);
		}

		String titleText = "";
		// Caps the title at 36 characters; a 40-character name keeps characters 0 to 35.
		if (senderName.length() > 36) {
			titleText = senderName.substring(0, 36);
		} else {
			titleText = senderName;
		}
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// friendId, cast to int, is both the notification id and the PendingIntent request code. A
		// new message from the same friend therefore replaces that friend's earlier notification,
		// and FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent. Other
		// friends get separate entries. The LED blinks blue, 300 ms on and 3000 ms off.
		notificationManager.notify(
				(int) friendId,
				new NotificationCompat.Builder(context)
						.setContentIntent(
								PendingIntent.getActivity(context, (int) friendId, notificationIntent,
										PendingIntent.FLAG_UPDATE_CURRENT)).setSmallIcon(R.drawable.app_icon)
						.setWhen(time).setAutoCancel(true).setOngoing(false).setContentTitle(titleText)
						.setContentText(message).setLights(Color.BLUE, 300, 3000).build());

		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		AppPreferences mPreference = AppPreferences.getInstance(context);
		// Silent does nothing. Vibrate mode vibrates when the setting allows it. Normal mode does
		// the same and also plays the default notification sound.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:

			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			// Vibration needs notification status 1 or 2 in preferences; any other value, or a
			// null preferences object, gives no vibration.
			if (mPreference != null
					&& (mPreference.getNotificationStatus() == 1 || mPreference.getNotificationStatus() == 2)) {
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(200);

			}

			break;

		case AudioManager.RINGER_MODE_NORMAL:
			// In normal mode only the vibration depends on the preference; the sound below plays
			// on every call.
			if (mPreference != null
					&& (mPreference.getNotificationStatus() == 1 || mPreference.getNotificationStatus() == 2))
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
			// Plays the user's default notification sound once per call.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
			break;
		}

	}

	/**
	 * Scales by the physical horizontal dpi divided by the 160-dpi baseline. For example, xdpi 320
	 * with dp 10 gives round(10 × 2.0) = 20.
	 */
	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	/**
	 * Returns false both for unparseable input and for parsed numbers the library judges invalid.
	 * The library knows region codes in upper case only ("IN"), SIM iso codes come in lower case.
	 */
	public static boolean isValidNumber(String numberWithCountryCode, String countryCode) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber phoneNumber = null;
		try {
			// Numbers written without a leading + are read in this default region; a number with +
			// carries its own country code. countryCode must be non-null, because toUpperCase runs
			// outside the catch.
			phoneNumber = phoneUtil.parse(numberWithCountryCode, countryCode.toUpperCase(Locale.US));

			return phoneUtil.isValidNumber(phoneNumber);
		} catch (NumberParseException e) {
			System.err.println("NumberParseException was thrown: " + e.toString());
		}
		return false;

	}

	/**
	 * Strips formatting so phone-book numbers compare equal to stored ones. Traced: " +1 (555)
	 * 123-4567 " → "+1 (555) 1234567" → "+1 555 1234567" → "+15551234567" → "15551234567". Null is
	 * returned unchanged.
	 */
	public static String removeExtraParameterFromNumber(String number) {

		if (number != null) {
			number = number.trim();
			number = number.replaceAll("-", "");
			number = number.replaceAll("\\(", "");
			number = number.replaceAll("\\)", "");
			number = number.replaceAll("\\s+", "");
			number = number.replaceAll("\\+", "").trim();

		}
		return number;
	}

	/**
	 * Returns true only when the whole string is ASCII letters. The * quantifier also matches the
	 * empty string, so "abc" and "" give true and "ab1" gives false. A null name throws.
	 */
	@SuppressWarnings("unused")
	public static boolean isContainsLetters(final String name) {

		String expression = "^[a-zA-Z]*$";
		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(name);
		return matcher.matches();

	}

	/**
	 * Checks length only: 7 to 19 characters inclusive pass, whatever the characters are. A null
	 * phone throws.
	 */
	public static boolean isValidNumber(String phone) {
		boolean check;

		if (phone.length() > 6 && phone.length() < 20) {
			check = true;
		} else {
			check = false;
		}
		return check;
	}

	/**
	 * The leading % makes a SQL LIKE match any stored value that ends with this number;
	 * "5551234567" matches "15551234567".
	 */
	public static String getCorrectLikeQueryNumber(String phoneNumber) {
		phoneNumber = "%" + phoneNumber;
		return phoneNumber;
	}

	/**
	 * Gives one decimal place with grouping, so 1234.56 becomes "1,234.6", with the miles string
	 * appended directly. The fallback instead puts a space before the unit.
	 */
	public static final String formatDistance(final Context context, final double distance) {
		String finalDistance;
		try {
			DecimalFormat format = new DecimalFormat("#,##0.0");
			finalDistance = format.format(distance) + context.getString(R.string.txt_miles);
		} catch (Exception e) {
			finalDistance = 0 + " " + context.getString(R.string.txt_miles);
			e.printStackTrace();
		}

		return finalDistance;
	}

	/**
	 * The PhoneLookup filter URI lets the provider match the number against contacts using its own
	 * normalization. Encoding keeps characters such as + or # from breaking the URI path. Returns
	 * the first match's id, or null on null input, no match or a failed query; the finally block
	 * closes the cursor in every case.
	 */
	public static String getContactIDFromNumber(String contactNumber, Context context) {
		String phoneContactID = null;
		if (contactNumber != null) {
			contactNumber = Uri.encode(contactNumber);
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber),
						new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);

				if (cursor == null) {
				} else {
					if (cursor.moveToNext()) {
						phoneContactID = cursor.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return phoneContactID;
	}

	/**
	 * Matches the address exactly as stored and returns the contact id from the first matching
	 * Data row. Returns null on null input, no match or a failed query.
	 */
	public static String getContactIDFromEmail(String contactEmailID, Context context) {
		String phoneContactID = null;
		if (contactEmailID != null) {
			Cursor cursor = null;
			try {

				String[] projection = new String[] { ContactsContract.Data.CONTACT_ID };

				cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection,
						ContactsContract.CommonDataKinds.Email.DATA + " = ?", new String[] { contactEmailID }, null);

				if (cursor == null) {
				} else {
					if (cursor.moveToNext()) {
						phoneContactID = cursor.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return phoneContactID;
	}

	/**
	 * No sort order is given, so when a contact has several numbers, which one comes first is up
	 * to the provider. The number comes back as stored, formatting included, or null if the
	 * contact has none.
	 */
	public static String getContactNumberFromContactId(String contactID, Context context) {
		String contactMobileNumber = null;
		if (contactID != null) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactID }, null);

				if (cursor == null) {
				} else {
					if (cursor.moveToNext()) {
						contactMobileNumber = cursor.getString(cursor
								.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}
		return contactMobileNumber;
	}

	/**
	 * Indices at or past the array length wrap by modulo; with 8 colours, 10 maps to 2. Negative
	 * values are not wrapped.
	 */
	public static int getColorCode(int colorNumber) {
		if (colorNumber >= AppConstants.COLOR_ARRAY.length) {
			colorNumber = colorNumber % AppConstants.COLOR_ARRAY.length;
		}
		return Color.parseColor(AppConstants.COLOR_ARRAY[colorNumber]);
	}

	/**
	 * Picks a fixed size from the screen-size bucket and, for normal screens, from the pixel
	 * width. A 720 px normal screen gives 115 for TEXT_SIZE_PROFILE and 80 for TEXT_SIZE_LIST. On
	 * normal screens narrower than 320 or 800 to 1079 px wide, no width branch matches and the
	 * default of 80 or 50 stays. Any other id returns 0.
	 */
	public static float getFontSizeByScreenSize(Context context, int id) {

		float numberTextSize = 0;

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		int deviceWidth = dm.widthPixels;

		int screenSize = context.getResources().getConfiguration().screenLayout;
		if (id == AppConstants.TEXT_SIZE_PROFILE) {

			numberTextSize = 80f;
			if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {

				numberTextSize = 50f;

			} else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				if (deviceWidth >= 320 && deviceWidth < 480) {
					numberTextSize = 70f;
				} else if (deviceWidth >= 480 && deviceWidth < 800 && deviceWidth != 720) {
					numberTextSize = 95f;
				} else if (deviceWidth == 720) {
					numberTextSize = 115f;
				} else if (deviceWidth >= 1080) {
					numberTextSize = 135f;
				}

			} else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {

				numberTextSize = 150f;

			} else {
				numberTextSize = 220f;
			}
		} else if (id == AppConstants.TEXT_SIZE_LIST) {
			numberTextSize = 50f;
			if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {

				numberTextSize = 25f;

			} else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				if (deviceWidth >= 320 && deviceWidth < 480) {
					numberTextSize = 35f;
				} else if (deviceWidth >= 480 && deviceWidth < 800 && deviceWidth != 720) {
					numberTextSize = 50f;
				} else if (deviceWidth == 720) {
					numberTextSize = 80f;
				} else if (deviceWidth >= 1080) {
					numberTextSize = 100f;
				}
			} else if ((screenSize & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {

				numberTextSize = 110f;

			} else {
				numberTextSize = 150f;

			}
		}
		return numberTextSize;

	}

	/**
	 * The query runs against the Contacts table by its _ID and returns DISPLAY_NAME from the first
	 * row. Returns null when the id is not found or the query fails.
	 */
	public static String getNameFromId(Context context, String id) {
		String displayName = null;
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
		uri = Uri.withAppendedPath(uri, Uri.encode(id));
		Cursor cursor = null;

		try {

			cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { ContactsContract.Contacts.DISPLAY_NAME }, ContactsContract.Contacts._ID + " = ?",
					new String[] { id }, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {

					cursor.moveToFirst();
					displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return displayName;

	}

	/**
	 * Returns "Today HH:MM", "Yesterday HH:MM", a weekday name plus time within a week, or "DD/MM
	 * HH:MM" otherwise. A negative time returns the literal "less than 0". A time at or after now
	 * takes the DD/MM form. The result is never null; failures give "".
	 */
	public static final String getDaysAgo(long time, Context context) {

		String aDays = null;
		if (time < 0) {
			return "less than 0";
		}
		Calendar calender = Calendar.getInstance();
		// The current hour must be read before the same Calendar is moved to the message time.
		int currentHour = calender.get(Calendar.HOUR_OF_DAY);
		calender.setTimeInMillis(time);
		int msgHour = calender.get(Calendar.HOUR_OF_DAY);
		int msgMinute = calender.get(Calendar.MINUTE);
		int msgDateOfMonth = calender.get(Calendar.DAY_OF_MONTH);
		int msgMonth = calender.get(Calendar.MONTH);

		try {
			Calendar today = Calendar.getInstance();
			long now = today.getTime().getTime();

			Log.e("Current Millis =>" + now + " difference => " + (now - time),
					"updated time Millis =>" + String.valueOf(time));
			if (time < now) {
				// Counts whole elapsed days. A message 30 hours old gives 108,000,000 / 86,400,000
				// = 1, so it is labelled "Yesterday".
				long diff = (now - time) / (1000 * 60 * 60 * 24);

				if (diff < 0) {
					aDays = (msgDateOfMonth < 10 ? new StringBuilder("0").append(msgDateOfMonth) : msgDateOfMonth)
							+ "/" + (++msgMonth < 10 ? new StringBuilder("0").append(msgMonth) : msgMonth);
					aDays += ( " " + getFormatedString(msgHour, msgMinute, context));
				} else if (diff < 1) {
					aDays = "Today ";
					// The message is under 24 hours old, but its hour is later than the current
					// hour, so it fell on the previous calendar day. At 09:00, a message from
					// 22:00 is labelled "Yesterday".
					if (currentHour < msgHour) {
						aDays = "Yesterday ";
					}
					aDays += getFormatedString(msgHour, msgMinute, context);
				}

				else if (diff < 7) {
					if (diff == 1) {
						aDays = "Yesterday ";
						aDays += getFormatedString(msgHour, msgMinute, context);
					} else {
						// For 2 to 6 days the weekday comes from the message calendar, giving for
						// example "Tuesday 10:05"; the name already ends with a space.
						aDays = getNameOfDay(calender.get(Calendar.DAY_OF_WEEK));

						aDays += getFormatedString(msgHour, msgMinute, context);
					}
				} else {
					// Calendar months are zero-based, so the pre-increment gives 1 to 12. Both
					// parts are zero-padded, so 5 March becomes "05/03".
					aDays = (msgDateOfMonth < 10 ? new StringBuilder("0").append(msgDateOfMonth) : msgDateOfMonth)
							+ "/" + (++msgMonth < 10 ? new StringBuilder("0").append(msgMonth) : msgMonth);
					aDays += ( " " + getFormatedString(msgHour, msgMinute, context));
				}
			} else {
				Log.e("In else of", "get daysss agoooo");
				aDays = (msgDateOfMonth < 10 ? new StringBuilder("0").append(msgDateOfMonth) : msgDateOfMonth)
						+ "/" + (++msgMonth < 10 ? new StringBuilder("0").append(msgMonth) : msgMonth);
				aDays += ( " " + getFormatedString(msgHour, msgMinute, context));

			}

		} catch (Exception e) {
			aDays = null;
			e.printStackTrace();
		}
		if (aDays == null) {
			aDays = "";
		}
		return aDays;
	}

	/**
	 * Follows the device's 24-hour setting. Traced: 9:05 gives "09:05" in 24-hour mode; in 12-hour
	 * mode 13:05 gives "01:05 PM" and 12:30 stays "12:30 PM".
	 */
	public static String getFormatedString(int hour, int minute, Context context) {
		StringBuilder returnString = new StringBuilder();

		if (DateFormat.is24HourFormat(context)) {
			returnString.append(hour < 10 ? "0" + hour : hour).append(":");
			returnString.append(minute < 10 ? "0" + minute : minute);
		} else {
			String am_pm;
			if (hour >= 12) {
				am_pm = " PM";
			} else {
				am_pm = " AM";
			}
			if (hour > 12) {
				hour = hour - 12;
			}
			returnString.append(hour < 10 ? "0" + hour : hour).append(":");
			returnString.append(minute < 10 ? "0" + minute : minute).append(am_pm);
		}

		return returnString.toString();
	}

	/**
	 * Returns true only when the two times are under an hour apart and share the same day of the
	 * month. At 23:50 and 00:10 the next day they are 20 minutes apart, but the days differ, so
	 * the result is false.
	 */
	public static boolean isMergeWithLastMessage(long currentMsgTime, long lastMsgTime) {
		Calendar currentMsgcalendar = Calendar.getInstance();
		Calendar lastMsgcalendar = Calendar.getInstance();
		boolean isSameHour = false;
		boolean isSameDay = false;
		currentMsgcalendar.setTimeInMillis(currentMsgTime);
		lastMsgcalendar.setTimeInMillis(lastMsgTime);
		if (Math.abs(currentMsgTime - lastMsgTime) < (1000 * 60 * 60)) {
			isSameHour = true;
		}

		if (Math.abs(currentMsgcalendar.get(Calendar.DAY_OF_MONTH) - lastMsgcalendar.get(Calendar.DAY_OF_MONTH)) < 1) {
			isSameDay = true;
		}

		if (isSameHour && isSameDay) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes Calendar.DAY_OF_WEEK values. Each name ends with a space so a time can be appended;
	 * any unknown value gives "".
	 */
	public static String getNameOfDay(int day) {
		String msgDay = "";
		switch (day) {
		case Calendar.SUNDAY:
			msgDay = "Sunday ";
			break;
		case Calendar.MONDAY:
			msgDay = "Monday ";
			break;
		case Calendar.TUESDAY:
			msgDay = "Tuesday ";
			break;
		case Calendar.WEDNESDAY:
			msgDay = "Wednesday ";
			break;
		case Calendar.THURSDAY:
			msgDay = "Thursday ";
			break;
		case Calendar.FRIDAY:
			msgDay = "Friday ";
			break;
		case Calendar.SATURDAY:
			msgDay = "Saturday ";
			break;
		default:
			msgDay = "";
		}
		return msgDay;
	}

	/**
	 * Returns at once; the sync runs on a new thread. It marks every stored row deleted, then
	 * resets or inserts each number still in the phone book, so rows left marked deleted are
	 * numbers no longer in the phone book. A preference flag shows that the sync is running.
	 */
	public static void saveAllPhoneNumberInDatabase(final Context context) {
		Thread t = (new Thread(new Runnable() {
			@Override
			public void run() {
				Cursor cursor = null;

				AppPreferences appPreferences = AppPreferences.getInstance(context);
				appPreferences.setSaveAllPhoneNumberMethodRunning(true);
				ContentResolver contentResolver = context.getContentResolver();
				ContentValues values = null;
				values = new ContentValues();

				// Mark every stored number as deleted; numbers still in the phone book are reset below
				values.put("is_delete", AppConstants.DELETED);
				// A null selection updates every row in the table.
				contentResolver.update(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, values, null, null);

				try {
					// look for phone numbers
					cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID },
							ContactsContract.Data.MIMETYPE + " = ? ",
							new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);

					// Only phone-type Data rows are read, one per number, so a contact with three
					// numbers gives three passes.
					if (cursor != null && cursor.moveToFirst()) {
						do {
							values = null;

							values = new ContentValues();

							String phoneNum = cursor.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
							phoneNum = AppUtilMethods.removeExtraParameterFromNumber(phoneNum);
							// Each row triggers a separate contacts query to fetch the name.
							String contactName = AppUtilMethods.getNameFromId(context, cursor.getString(cursor
									.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));

							values.put("name", contactName);
							values.put("number", phoneNum);
							values.put("is_delete", AppConstants.NOT_DELETED);
							// Rows are matched on the cleaned number. When two contacts share a
							// number, the same row is updated twice and the later name wins.
							int no_of_row_updated = contentResolver.update(
									AppContentProvider.CONTENT_URI_PHONE_CONTACTS, values,
									"number= ? ", new String[] { phoneNum });

							// Only unmatched numbers get contact_id and is_new and are inserted.
							// Existing rows keep their original contact_id and is_new.
							if (no_of_row_updated == 0) {
								values.put("contact_id", cursor.getLong(cursor
										.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)));
								values.put("is_new", AppConstants.NEW);
								contentResolver.insert(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
										values );
							}
						} while (cursor.moveToNext());
					}
					// Reached only when the loop finishes without an exception.
					appPreferences.setContactBookUpdated(false);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
					}
				}
				// Cleared here, after the try block, so the running flag is reset even when the
				// query fails.
				appPreferences.setSaveAllPhoneNumberMethodRunning(false);
				Log.e("sending broadcast to IF_CONTACT_UPDATED", "intent_filter_contact_updated");
				// The broadcast is in-process only and is sent only when a user name is stored.
				// Listeners register for the action "intent_filter_contact_updated".
				if (appPreferences.getName() != null) {
					LocalBroadcastManager.getInstance(context).sendBroadcast(
							new Intent("intent_filter_contact_updated"));
				}

			}
		}));
		t.start();

	}

	/**
	 * Pass the current status; the opposite is written. FAVORITE becomes NOT_FAVORITE, and any
	 * other value becomes FAVORITE. Rows are matched on user_id.
	 */
	public static void updateFavouritesStatusForContactId(Context context, long contactId, int favouriteStatus) {
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		if (favouriteStatus == AppConstants.FAVORITE) {
			values.put("favourite", AppConstants.NOT_FAVORITE);
		} else {
			values.put("favourite", AppConstants.FAVORITE);
		}
		contentResolver.update(AppContentProvider.CONTENT_URI_FAVORITE_CONTACTS, values,
				"user_id= ? ", new String[] { String.valueOf(contactId) });

	}

	/**
	 * Returns the extension with its dot, so "img.jpg" gives ".jpg". The path must contain a dot;
	 * without one, lastIndexOf returns -1 and substring throws.
	 */
	public static String getFileExtension(String path) {

		int lastDotIndex = path.lastIndexOf(".");
		return path.substring(lastDotIndex, path.length());
	}

	/**
	 * Gives only the HH:MM part through getFormatedString, or "" for a negative time or on
	 * failure.
	 */
	public static final String getTimeFromMillis(long time, Context context) {

		String aDays = null;
		if (time < 0) {
			return "";
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int msgHour = calendar.get(Calendar.HOUR_OF_DAY);
		int msgMinute = calendar.get(Calendar.MINUTE);

		try {
			aDays = getFormatedString(msgHour, msgMinute, context);
		} catch (Exception e) {
			aDays = null;
			e.printStackTrace();
		}
		if (aDays == null) {
			aDays = "";
		}
		return aDays;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyToClipBoard(Context context, TextView textView) {
		// Below Honeycomb this uses the older text clipboard; from Honeycomb on it sets a
		// plain-text ClipData with the label string. The toast shows in both cases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(textView.getText());
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(context.getString(R.string.label_my_pin),
					textView.getText());
			clipboard.setPrimaryClip(clip);
		}

		Toast.makeText(context, R.string.txt_copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void copyToClipBoard(Context context, String phoneNumber) {
		// Same path as the TextView version, but copies the given string.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(phoneNumber);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(context.getString(R.string.label_my_pin), phoneNumber);
			clipboard.setPrimaryClip(clip);
		}

		Toast.makeText(context, R.string.txt_copied_to_clipboard, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Decodes in two passes. The first reads only the size; the target is fitted inside 612×816
	 * with the aspect ratio kept. The second decode uses a power-of-two subsample, and the result
	 * is drawn scaled into a bitmap of exactly the target size and rotated by its EXIF
	 * orientation. Any exception returns null.
	 */
	public static Bitmap getDecodedBitmap(String filePath, final int MAX_SIZE_IMAGE, final int MAX_SIZE_THUMBNAIL) {

		Bitmap scaledBitmap = null;

		try {
			// BitmapFactory Options are used to set attributes
			// for
			// the Bitmap to be created.
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A bounds-only decode returns no bitmap but fills outWidth and outHeight.
			options.inJustDecodeBounds = true;

			// Setting inJustDecodeBounds to true means just
			// decode
			// actual dimensions of Bitmap.
			Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

			int actualHeight = options.outHeight;
			int actualWidth = options.outWidth;

			// 816x612 pixels in portrait mode.
			float maxHeight = 816.0f;
			float maxWidth = 612.0f;
			// A 4000×3000 image has ratio 1.333, above 0.75, so it becomes 612 wide and
			// 612/4000×3000 = 459 tall. A 2000×4000 image has ratio 0.5 and becomes 408×816. A
			// 3000×4000 image matches 0.75 exactly and becomes 612×816.
			float imgRatio = (float) actualWidth / actualHeight;
			float maxRatio = maxWidth / maxHeight;

			// Width and height to create final resultant Bitmap
			int newWidth = actualWidth;
			int newHeight = actualHeight;

			// Images already within 612×816 keep their size.
			if (actualHeight > maxHeight || actualWidth > maxWidth) {
				// Check for image need to be compressed vertically
				if (imgRatio < maxRatio) {
					// Set the new height to be scaled to the
					// max height
					imgRatio = maxHeight / actualHeight;
					newWidth = (int) (imgRatio * actualWidth);
					newHeight = (int) maxHeight;
				}
				// Check for image need to be compressed
				// horizontally
				else if (imgRatio > maxRatio) {
					// Set the new width to be scaled to the
					// max width
					imgRatio = maxWidth / actualWidth;
					newHeight = (int) (imgRatio * actualHeight);
					newWidth = (int) maxWidth;
				} else {
					newHeight = (int) maxHeight;
					newWidth = (int) maxWidth;
				}
			}

			// For 4000×3000 with target 612×459, the halves 2000×1500 allow doubling to 2 and then
			// 4, so the second decode yields 1000×750.
			options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// Gives the decoder a 16 KB scratch buffer.
			options.inTempStorage = new byte[16 * 1024];
			bmp = BitmapFactory.decodeFile(filePath, options);
			scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

			// We need to calculate scaled
			// positions
			// of bitmap
			float ratioX = newWidth / (float) options.outWidth;
			float ratioY = newHeight / (float) options.outHeight;
			float middleX = newWidth / 2.0f;
			float middleY = newHeight / 2.0f;

			// Creating Matrix for applying
			// transformation
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

			// Drawing Bitmap on Canvas
			Canvas canvas = null;
			if (scaledBitmap == null) {
				canvas = new Canvas(bmp);
			} else {
				canvas = new Canvas(scaledBitmap);
			}
			canvas.setMatrix(scaleMatrix);
			// The bitmap is drawn centred on the middle, and the matrix scales about that point,
			// so it fills the target exactly. The left edge at 306 − 500 = −194 maps to 306 −
			// 500×0.612 = 0.
			canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(
					Paint.FILTER_BITMAP_FLAG));

			// Check the EXIF tag of the file ang
			// rotate Bitmap if required.
			ExifInterface ei = new ExifInterface(filePath);
			// A missing tag reads as 0, which matches no branch, so the image is not rotated.
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
			Log.d("EXIF", "Exif: " + orientation);

			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
				Log.d("EXIF", "Exif: " + orientation);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
				Log.d("EXIF", "Exif: " + orientation);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
				Log.d("EXIF", "Exif: " + orientation);
			}
			// A 90 or 270 degree rotation swaps the dimensions, so 612×459 becomes 459×612.
			// Filtering is on for smoother output.
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(),
					matrix, true);

		} catch (Exception e) {

			e.printStackTrace();

		}
		return scaledBitmap;
	}

	/**
	 * Returns at least 1. The size doubles while both halved dimensions, divided by it, stay above
	 * the request. For 800×600 with a request of 100×100, the halves 400×300 allow 2 and then 4;
	 * 100 is not above 100, so the result is 4 and the image decodes at 200×150.
	 */
	public static int calculateInSampleSize(

	BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Double the sample size while both halved dimensions
			// stay larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes a thumbnail of about 100 px per side from encoded bytes, using the same two-pass
	 * subsampling. Undecodable data gives null from BitmapFactory.
	 */
	public static Bitmap decodeByteArray(byte[] image) {

		// Decode bounds of bitmap
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, options);

		// Calculate sampleSize
		options.inSampleSize = calculateInSampleSize(options, 100, 100);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(image, 0, image.length, options);
	}

	/**
	 * Shrinks the image with getDecodedBitmap, then encodes it as JPEG at quality 100. Returns
	 * null when decoding failed.
	 */
	public static byte[] getBitmapByteFromPath(String filePath, final int MAX_SIZE_IMAGE, final int MAX_SIZE_THUMBNAIL) {
		Bitmap bm = getDecodedBitmap(filePath, 100, 100);
		if(bm == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();

	}
	
	 /**
	  * Encodes an in-memory bitmap as JPEG at quality 100 without resizing; bm must be non-null.
	  */
	 public static byte[] getBitmapByteFromBitmap(Bitmap bm){
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	        return baos.toByteArray();

	    }

	
	/**
	 * Base64.DEFAULT pads the output and inserts a line break every 76 characters, so the receiver
	 * must accept wrapped input. Returns null when decoding failed.
	 */
	public static String getBase64EncodedStringFromPath(String filePath, final int MAX_SIZE_IMAGE, final int MAX_SIZE_THUMBNAIL) {
		Bitmap bm = getDecodedBitmap(filePath, 100, 100);
		if(bm == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		return Base64.encodeToString(b, Base64.DEFAULT);

	}
	
	
	 /**
	  * Same encoding as the path version, but from a bitmap in memory without resizing; the bitmap
	  * must be non-null.
	  */
	 public static String getBase64EncodedStringFromPath( Bitmap bitmap ){
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	        byte[] b = baos.toByteArray();
	        return Base64.encodeToString(b, Base64.DEFAULT);

	    }

}
