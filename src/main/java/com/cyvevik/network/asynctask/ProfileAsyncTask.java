/*
 * Saves the user's profile to the XMPP server and returns a ProfileBean for the screen that asked
 * for it. onPreExecute starts the XMPP service and takes the XMPPManager, which doInBackground
 * then uses to get a connection; if none exists it starts one and pauses two seconds. The profile
 * JSON drives a photo delete or upload, a merge into the stored vCard, a presence broadcast
 * marking the vCard as updated and a Solr location update. Any exception, or still having no
 * connection, yields null. onPostExecute forwards the result to SignUpFlowActivity or
 * EditProfileActivity only.
 */
package com.cyvevik.network.asynctask;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.EditProfileActivity;
import com.cyvevik.SignUpFlowActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.beans.ProfileBean;
import com.cyvevik.filetransfer.FileDeleteCustom;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.filetransfer.FileUploadCustom;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.xmpp.XMPPManager;
import com.cyvevik.xmpp.services.XMPPMainSerivce;

import java.io.File;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.json.JSONObject;

public class ProfileAsyncTask extends AsyncTask<Void, Void, ProfileBean> {

	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;
	/**
	 * Set in onPreExecute, so it is ready before doInBackground runs on the background thread.
	 */
	private XMPPManager manager;

	public ProfileAsyncTask(RequestBean pAscyncTaskRequestBean) {
		mRequestBean = pAscyncTaskRequestBean;
		mNetworkCall = NetworkCall.getInstance(pAscyncTaskRequestBean
				.getContext());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (mRequestBean.isLoader()) {
			mNetworkCall.showProgressDialog(mRequestBean.getActivity(),
					mRequestBean.getLoadingMessage(), false);
		}
		mRequestBean.getContext().startService(
				new Intent(mRequestBean.getContext(), XMPPMainSerivce.class));
		manager = XMPPManager.getInstance(mRequestBean.getContext());

	}

	@Override
	protected ProfileBean doInBackground(Void... params) {
		return hitProfileWebService(mRequestBean
				.getJsonObject());

	}

	@Override
	protected void onPostExecute(ProfileBean profileBean) {
		super.onPostExecute(profileBean);
		mNetworkCall.dismissDialog();
		// Activities of any other type receive no callback.
		if (mRequestBean.getActivity() instanceof SignUpFlowActivity) {
			((SignUpFlowActivity) mRequestBean.getActivity())
					.responseComplete(profileBean, AppConstants.SCREEN_PROFILE_VIEW);
		} else if (mRequestBean.getActivity() instanceof EditProfileActivity) {
			((EditProfileActivity) mRequestBean.getActivity())
					.onResponse(profileBean);
		}
	}

	/**
	 * Returns null for a null or blank path without touching any file. Otherwise the path is read
	 * from the uploader right after its thread starts; this method does not wait for the upload to
	 * finish.
	 */
	private String uploadPhoto(String userPhotoString, String userID) {
		String fileUploadPath = null;

		if (userPhotoString != null && userPhotoString.trim().length() > 0) {
			File userPhoto = new File(userPhotoString);

			Log.e("ProfileAsynchTask", "userPhotoString:" + userPhoto.exists());

			final FileUploadCustom fileUpload = new FileUploadCustom(userID,
					userPhoto, FileTransferBase.FileType.profile);

			// Upload runs in the background; the path is known up front
			Thread uploadThread = new Thread(new Runnable() {

				@Override
				public void run() {
					fileUpload.upload();
				}
			});
			uploadThread.start();

			fileUploadPath = fileUpload.getFileUploadPath();
		}
		return fileUploadPath;
	}

	private ProfileBean hitProfileWebService(JSONObject jsonObject) {

		XMPPConnection conn = manager.getConnection();
		// A missing connection gets one fixed two-second pause after initXMPPConnection. If the
		// connection is still null afterwards, the else branch below returns null.
		if (conn == null) {
			manager.initXMPPConnection();

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		conn = manager.getConnection();

		ProfileBean profileBean = new ProfileBean();
		try {
			AppPreferences appPreferences = AppPreferences
					.getInstance(mRequestBean.getActivity());
			long userID = appPreferences.getUserId();

			String userPhotoString = "";

			if (jsonObject.has(ParserConstant.image.toString())) {
				userPhotoString = jsonObject
						.getString(ParserConstant.image.toString());
			}

			String fileUploadPath = null;
			if (conn != null) {

				// getBoolean throws when deleteImage is absent, and the outer catch turns that
				// into a null result.
				boolean isDelete = jsonObject
						.getBoolean(ParserConstant.deleteImage.toString());

				// Deleting takes priority over a supplied image. A path of two characters or fewer
				// is not uploaded; for example an empty string leaves fileUploadPath null.
				if (isDelete) {
					new FileDeleteCustom(userID + "", FileTransferBase.FileType.profile).start();
				} else if (userPhotoString.length() > 2) {
					fileUploadPath = uploadPhoto(userPhotoString, userID + "");
				}
				// Blocks up to five seconds on the request's JSON object before the vCard is
				// written. The wait ends earlier only if other code notifies that same object.
				synchronized (jsonObject) {
					try {
						jsonObject.wait(5000);

					} catch (Exception ex) {
						ex.printStackTrace();
					}

				}

				Log.w("SETTING VCARD OF USER", "SETTING VCARD OF USER");

				VCard vcard = new VCard();
				// Registers Smack's vCard parser for vCard elements in the vcard-temp namespace,
				// so the load below can turn the server reply into a VCard.
				ProviderManager.getInstance().addIQProvider("vCard",
						"vcard-temp", new VCardProvider());
				// The stored vCard is the base, so what this save does not change (the photo, the
				// status) stays. None is stored before the first save.
				try {
					vcard.load(conn, userID
							+ AppConstants.XMPP_USER_SUFFIX);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Every field read here with getString must exist in the JSON; otherwise the
				// JSONException ends the save with a null result.
				vcard.setEmailHome(jsonObject.getString(ParserConstant.email
						.toString()));
				vcard.setNickName(jsonObject.getString(ParserConstant.name
						.toString()));
				vcard.setField(ParserConstant.countryCode.toString(),
						jsonObject.getString(ParserConstant.countryCode
								.toString()));
				vcard.setField(
						ParserConstant.number.toString(),
						jsonObject.getString(ParserConstant.number.toString()));
				// Stored as the country code, a dash, then the number; for example "1" and
				// "5550100" give "1-5550100", the value NearbyAsyncTask reads as the phone number.
				String number = jsonObject
						.getString(ParserConstant.countryCode.toString())
						+ "-"
						+ jsonObject.getString(ParserConstant.number.toString());

				vcard.setField(ParserConstant.reg_number.toString(), number);
				vcard.setField(ParserConstant.myPin.toString(),
						jsonObject.getString(ParserConstant.myPin.toString()));

				// a null path (photo deleted) drops the field
				if (fileUploadPath != null || isDelete)
					vcard.setField(ParserConstant.avatar.toString(),
							fileUploadPath);

				vcard.setField(ParserConstant.userID.toString(),
						String.valueOf(userID));

				vcard.setField(ParserConstant.latitude.toString(),
						jsonObject.getString(ParserConstant.latitude.toString()));

				vcard.setField(
						ParserConstant.longitude.toString(),
						jsonObject.getString(ParserConstant.longitude
								.toString()));
				vcard.setField(ParserConstant.deviceType.toString(),
						jsonObject.getString(ParserConstant.deviceType
								.toString()));
				vcard.setField(ParserConstant.deviceToken.toString(),
						jsonObject.getString(ParserConstant.deviceToken
								.toString()));
				vcard.setField(
						ParserConstant.update.toString(),
						jsonObject.getString(ParserConstant.update.toString()));

				vcard.save(manager.getConnection());

				// Property vcard=update marks this presence as a vCard change. The sender JID gets
				// the server suffix when the connection's user has no '@'.
				Presence pres = new Presence(Presence.Type.available);
				pres.setProperty("vcard", "update");
				String from = manager.getConnection().getUser();
				if (!from.contains("@"))
					from = from + AppConstants.XMPP_USER_SUFFIX;

				pres.setFrom(from);

				conn.sendPacket(pres);

				String location = jsonObject.getString(ParserConstant.latitude
						.toString())
						+ ","
						+ jsonObject.getString(ParserConstant.longitude
								.toString());

				// a user hidden from Nearby sends no position
				Solr solr = new Solr(userID, appPreferences.getIsNearByshow() ? location : "0.0,0.0");
				solr.update_location();

				profileBean.setmMyPin(jsonObject.getString(ParserConstant.myPin
						.toString()));
				profileBean.setmUserID(userID);
				// Country code and number come from AppPreferences rather than the JSON.
				// Integer.valueOf throws on a non-numeric code, which gives a null result.
				profileBean.setmCountryCode(Integer.valueOf(appPreferences
						.getCountryCode()));
				profileBean.setmName(jsonObject
						.getString(ParserConstant.name.toString()));
				profileBean.setmPhoneNumber(appPreferences.getNumber());
				profileBean.setmEmail(jsonObject
						.getString(ParserConstant.email.toString()));
				profileBean.setmPhoto(fileUploadPath);
				profileBean.setmStatusPost("I am using PinMsg");

			} else {

				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return profileBean;
	}

}
