/*
 * Sends the phone's added and deleted contact numbers to the server as one custom IQ and applies
 * the reply to the local content provider. doInBackground collects valid numbers flagged deleted
 * or new and sends the IQ, exposing it through the static updateContactIqinstance field. It then
 * polls for up to about five seconds for a friends list. With a usable reply, updateResponseInDb
 * clears the flags and copies vCard details onto matching contacts, then updateChatInfoMasterTable
 * refreshes chat-list names and avatars. The loader is shown and dismissed only when the request
 * bean asks for it.
 */
package com.cyvevik.network.asynctask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.xmpp.XMPPManager;
import com.cyvevik.xmpp.iqs.UpdateContactIQ;

import java.util.ArrayList;
import java.util.UUID;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * This asynctask is responsible for updating the contact book on the server.
 */
public class ContactBookAsyncTask extends AsyncTask<Void, Void, Void> {

	private NetworkCall mNetworkCall;
	private RequestBean mRequestBean;
	/**
	 * Refers to the IQ in flight from sending until the wait ends, then is cleared; it stays null
	 * when there is no connected session.
	 */
	public static UpdateContactIQ updateContactIqinstance = null;
	boolean processed = false;

	public ContactBookAsyncTask(RequestBean requestBean) {
		this.mRequestBean = requestBean;
		mNetworkCall = NetworkCall.getInstance(requestBean.getContext());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (mRequestBean.isLoader())
			mNetworkCall.showProgressDialog(mRequestBean.getActivity(), mRequestBean.getLoadingMessage(), false);
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.e("in do in background", "ContactBookAsyncTask");
		ContentResolver contentResolver = mRequestBean.getContext().getContentResolver();

		// contacts numbers which are deleted
		ArrayList<String> deletedNumbers = new ArrayList<String>();
		Cursor cursor = contentResolver.query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
		        new String[] { "number" }, "is_delete" + " = ?",
		        new String[] { String.valueOf(AppConstants.DELETED) }, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Numbers containing letters or failing the validity check are skipped, so both
				// lists hold only normalized numbers.
				String num = AppUtilMethods.removeExtraParameterFromNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
				num = AppUtilMethods.removeExtraParameterFromNumber(num);
				if (!AppUtilMethods.isContainsLetters(num) && AppUtilMethods.isValidNumber(num))
					deletedNumbers.add(num);

			} while (cursor.moveToNext());
		}

		// Closed here because the same cursor variable is reused for the added-numbers query.
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		// contacts numbers which are added
		ArrayList<String> addedNumbers = new ArrayList<String>();
		cursor = contentResolver.query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
		        new String[] { "number" }, "is_new" + " = ?",
		        new String[] { String.valueOf(AppConstants.NEW) }, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				String num = AppUtilMethods.removeExtraParameterFromNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
				num = AppUtilMethods.removeExtraParameterFromNumber(num);
				if (!AppUtilMethods.isContainsLetters(num) && AppUtilMethods.isValidNumber(num))
					addedNumbers.add(AppUtilMethods.removeExtraParameterFromNumber(num));

			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		XMPPManager xmppManager = XMPPManager.getInstance(mRequestBean.getContext());

		// This task also requires isConnected(). Otherwise nothing is sent and the local flags
		// stay untouched, so the same numbers are collected again on the next run.
		if (xmppManager != null && xmppManager.getConnection() != null && xmppManager.getConnection().isConnected()) {
			UpdateContactIQ updateContactIq = new UpdateContactIQ(addedNumbers, deletedNumbers);
			String packetId = UUID.randomUUID().toString();
			updateContactIq.setPacketID(packetId);
			updateContactIqinstance = updateContactIq;
			XMPPConnection conn = xmppManager.getConnection();
			conn.sendPacket(updateContactIq);
			int waited = 0;
			// The loop checks nothing but getFriends(), waking at most every 500 ms and giving up
			// after ten passes.
			while (updateContactIq.getFriends() == null && waited < 5000) {
				synchronized (updateContactIq) {
					try {
						updateContactIq.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				waited += 500;
			}

			// A friends string of length 0 or 1 counts as no result: flags are not cleared and the
			// chat list is not refreshed.
			if (updateContactIq.getFriends() != null && updateContactIq.getFriends().length() > 1) {
				updateResponseInDb(updateContactIq.getFriends());
				updateChatInfoMasterTable(contentResolver);
				Log.e("ContactBookAsyncTask", " Updated Databasetables");
			}
			updateContactIqinstance = null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Whatever the reply, the loader shown in onPreExecute goes.
		if (mRequestBean.isLoader())
			mNetworkCall.dismissDialog();
	}

	/**
	 * Commits the sync locally. Rows flagged deleted are removed and every remaining row is marked
	 * not new. Then, for each comma-separated id in friends, the user's vCard is loaded to fill
	 * user_id, image_url, pin, favourite and invitation_status on matching phone contacts, and the
	 * same values on the pin contact with that pin. The last sync time is stored only when the
	 * connection is still up.
	 */
	private void updateResponseInDb(String friends) {

		AppPreferences appPreferences = AppPreferences.getInstance(mRequestBean.getContext());
		ContentValues contentValues = new ContentValues();
		ContentResolver contentResolver = mRequestBean.getContext().getContentResolver();
		mNetworkCall.dismissDialog();
		// Marked as synced before any row changes, so the flag is set even if the connection is
		// gone by the time vCards would load.
		appPreferences.setSyncedWithServer(true);
		// Removing the deleted entries from local db
		int deleted = contentResolver.delete(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, "is_delete"
		        + "=?", new String[] { String.valueOf(AppConstants.DELETED) });
		Log.e("deleted is =>" + deleted, "deleted is =>" + deleted);

		contentValues.put("is_new", AppConstants.NOT_NEW);
		// With no selection, this clears is_new on every row, not only on the numbers that were
		// sent.
		contentResolver.update(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, contentValues, null, null);

		XMPPManager xmppManager = XMPPManager.getInstance(mRequestBean.getContext());
		if (xmppManager.getConnection() != null && xmppManager.getConnection().isConnected()) {
			if (friends != null) {
				// For example "123,456" yields ids 123 and 456, each used both as a JID local part
				// and as a phone-number suffix.
				String[] friendIds = friends.split(",");
				Cursor numberInDBCursor = null;
				for (String id : friendIds) {
					try {
						VCard vcard = new VCard();
						ContentValues values1 = new ContentValues();
						String userJid = id + AppConstants.XMPP_USER_SUFFIX;
						vcard.load(xmppManager.getConnection(), userJid);

						ContentValues values2 = new ContentValues();
						String number = id;
						// The pattern "%" + number matches stored numbers that end with the id, so
						// a stored 0044123 matches id 123.
						if (number != null)
							numberInDBCursor = contentResolver.query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS,
							        new String[] { "favourite", "user_id" },
							        "number" + " LIKE ?", new String[] { "%" + number }, null);
						String userPin = vcard.getField(ParserConstant.myPin.toString());
						// A contact with no user_id yet becomes a favourite; one already linked
						// keeps its stored favourite value.
						if (numberInDBCursor != null && numberInDBCursor.moveToFirst()) {
							if (numberInDBCursor.getString(numberInDBCursor
							        .getColumnIndexOrThrow("user_id")) == null) {
								values1.put("favourite", AppConstants.FAVORITE);
								values2.put("favourite", AppConstants.FAVORITE);
							} else {
								values1.put(
								        "favourite",
								        numberInDBCursor.getInt(numberInDBCursor
								                .getColumnIndexOrThrow("favourite")));
								values2.put("favourite", AppConstants.FAVORITE);
							}

							String userId = vcard.getField(ParserConstant.userID.toString());
							if (userId != null)
								values1.put("user_id", userId);
							String avatar = vcard.getField(ParserConstant.avatar.toString());
							if (avatar != null)
								values1.put("image_url", avatar);
							values1.put("pin", userPin);

							values1.put("invitation_status", 1);
							if (number != null && values1.size() > 0)
								contentResolver.update(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, values1,
								        "number" + " LIKE ? ", new String[] { "%" + number });
						}

						// Pin contacts with the vCard's pin get the same values1. If no phone
						// contact matched, values1 is still empty and the size check skips this
						// update.
						if (userPin != null && values1.size() > 0)
							contentResolver.update(AppContentProvider.CONTENT_URI_PIN_CONTACTS, values1,
							        "pin" + " = ? ", new String[] { userPin });
					} catch (Exception ex) {
						// Any failure for one id, a vCard load error included, is logged and the
						// loop moves on to the next id.
						ex.printStackTrace();
					} finally {
						// Closing in finally releases this id's cursor even when the vCard load
						// throws.
						if (numberInDBCursor != null && !numberInDBCursor.isClosed())
							numberInDBCursor.close();
					}
				}
			}
			appPreferences.setLastContactSyncTime(System.currentTimeMillis());
		}
	}

	/**
	 * Refreshes names and avatars in the chat list from phone contacts, pin
	 * contacts and vCards.
	 * 
	 * @param contentResolver
	 */
	private void updateChatInfoMasterTable(ContentResolver contentResolver) {
		// userIDs accumulates the ids whose chat rows were updated in the first two passes. It is
		// never reset, so the third pass excludes both sets.
		String userIDs = "";
		String notInIds = "";
		String groupChatIDs = null;

		// updating registered user name
		Cursor cursor = contentResolver.query(AppContentProvider.CONTENT_URI_PHONE_CONTACTS, new String[] {
				"name", "contact_id", "user_id" },
		        "user_id" + " IN (SELECT " + "group_or_chat_id" + " FROM "
		                + "chat_info_master" + ")", null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				String userID = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
				values.put("name",
				        cursor.getString(cursor.getColumnIndexOrThrow("name")));
				values.put("contact_id",
				        cursor.getString(cursor.getColumnIndexOrThrow("contact_id")));
				if (mRequestBean.getContext().getContentResolver()
				        .update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, values,
				                "group_or_chat_id" + "=?", new String[] { userID }) > 0) {
					userIDs += userID + ",";
				}
			} while (cursor.moveToNext());
			// Strips the trailing comma: "12,34," becomes "12,34".
			if (userIDs.trim().length() > 0 && ',' == userIDs.charAt(userIDs.length() - 1)) {
				groupChatIDs = userIDs.substring(0, userIDs.length() - 1);
			}
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		if (groupChatIDs != null) {
			// Wrapped as " ( 12,34 ) " and placed directly into SQL, so every entry must be a bare
			// numeric id. groupChatIDs itself stays bare, as the third pass wraps it.
			// The second pass skips chats already named from phone contacts.
			notInIds = " WHERE " + "group_or_chat_id" + " NOT IN " + " ( " + groupChatIDs + " ) ";
		}

		// updating nearby user name
		cursor = contentResolver.query(AppContentProvider.CONTENT_URI_PIN_CONTACTS, new String[] {
				"name", "image_url", "user_id" },
		        "user_id" + " IN (SELECT " + "group_or_chat_id" + " FROM "
		                + "chat_info_master" + notInIds + ")", null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				String userID = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
				values.put("name",
				        cursor.getString(cursor.getColumnIndexOrThrow("name")));
				values.put("image_url",
				        cursor.getString(cursor.getColumnIndexOrThrow("image_url")));

				if (mRequestBean.getContext().getContentResolver()
				        .update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, values,
				                "group_or_chat_id" + "= ?", new String[] { userID }) > 0) {
					userIDs += userID + ",";
				}
			} while (cursor.moveToNext());

			// Rebuilt from the cumulative userIDs, so the exclusion list now covers both
			// phone-contact and pin-contact matches.
			groupChatIDs = null;
			if (userIDs.trim().length() > 0 && ',' == userIDs.charAt(userIDs.length() - 1)) {
				groupChatIDs = userIDs.substring(0, userIDs.length() - 1);
			}
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		// Picking ids which were not updated and updating the name and avatar
		if (groupChatIDs != null) {
			// For example ids 12 and 34 give the clause group_or_chat_id NOT IN ( 12,34 ). When
			// nothing matched earlier, the else branch queries every chat row instead.
			groupChatIDs = " ( " + groupChatIDs + " ) ";
			cursor = contentResolver.query(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, new String[] { "group_or_chat_id" },
		        "group_or_chat_id" + " NOT IN " + groupChatIDs, null, null);
		} else
			cursor = contentResolver.query(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, new String[] { "group_or_chat_id" },
			        null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				// The chat id is read as a number and used as the JID local part; each row costs
				// one blocking vCard load over the connection.
				long userId = cursor.getLong(cursor.getColumnIndexOrThrow("group_or_chat_id"));
				XMPPConnection conn = XMPPManager.getInstance(mRequestBean.getContext()).getConnection();
				String userJid = userId + AppConstants.XMPP_USER_SUFFIX;
				VCard vcard = new VCard();
				try {
					vcard.load(conn, userJid);
					values.put("name", vcard.getNickName());
					values.put("image_url", vcard.getField(ParserConstant.avatar.toString()));
					if (values.size() > 0)
						mRequestBean
						        .getContext()
						        .getContentResolver()
						        .update(AppContentProvider.CONTENT_URI_CHAT_LIST_MESSAGES, values,
						                "group_or_chat_id" + "= ?", new String[] { String.valueOf(userId) });
				} catch (XMPPException e) {
					// A failed vCard load leaves that chat row unchanged, and the loop continues
					// with the next row.
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed())
			cursor.close();

	}

}
