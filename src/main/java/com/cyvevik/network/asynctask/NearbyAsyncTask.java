/*
 * Loads the users near a given position and hands them to NearbyActivity. onPreExecute may show a
 * progress dialog. doInBackground asks Solr for nearby user ids, then loads each user's vCard over
 * the authenticated XMPP connection and turns it into a NearbyUsersBean. Each bean gets a
 * distance, a presence status and an invitation state taken from the friend set and pending list
 * in AppPreferences. onPostExecute dismisses the dialog through the same NetworkCall instance and
 * passes on the result, which may carry an error message instead of a list.
 */
package com.cyvevik.network.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvevik.NearbyActivity;
import com.cyvevik.R;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.beans.NearbyBean;
import com.cyvevik.beans.NearbyUsersBean;
import com.cyvevik.network.NetworkCall;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.xmpp.XMPPManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

public class NearbyAsyncTask extends AsyncTask<Void, Void, NearbyBean> {

	private RequestBean mRequestBean;
	private NetworkCall mNetworkCall;
	/**
	 * Expected as "latitude,longitude". It is passed to Solr as is and split on the comma for each
	 * distance.
	 */
	public String latLng;
	private Context mContext;
	private AppPreferences mApppreference;

	public NearbyAsyncTask(RequestBean pAscyncTaskRequestBean, String latlng,
			Context pContext) {
		mRequestBean = pAscyncTaskRequestBean;
		mNetworkCall = NetworkCall.getInstance(pAscyncTaskRequestBean
				.getContext());
		latLng = latlng;
		mContext = pContext;
		mApppreference = AppPreferences.getInstance(mContext);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mRequestBean.isLoader()) {
			mNetworkCall.showProgressDialog(mRequestBean.getActivity(),
					mRequestBean.getLoadingMessage(), false);
		}
	}

	@Override
	protected NearbyBean doInBackground(Void... params) {

		// Getting App preference instance
		AppPreferences mAppPreferences = AppPreferences
				.getInstance(mRequestBean.getContext());

		// Fetching Current Login User Id from App preference
		long myId = mAppPreferences.getUserId();
		Log.e("MYID", String.valueOf(myId));

		// Creating Solr Instance To Get Nearby Users From Server
		Solr solr = new Solr(myId, latLng);

		NearbyBean nearbyBean = new NearbyBean();

		// Getting All Nearby Users From My Location
		List<String> ids = solr.fetchNearbyUsersIds();

		XMPPConnection conn = XMPPManager.getInstance(
				mRequestBean.getActivity()).getConnection();
		// Without an authenticated connection no vCard can be loaded, so the bean returns with
		// only the network error message set and no user list; the Solr lookup above has already
		// run by then.
		if (conn == null || !conn.isAuthenticated()) {
			nearbyBean.setmExceptionName(mRequestBean.getContext().getString(R.string.err_network_connection));
			return nearbyBean;
		}

		// Fetching All My Friends Ids From App preference
		Set<String> friends = mAppPreferences.getUserFriends();

		// When Solr returns null the bean goes back with no list and no error message, unlike the
		// empty list that results when every id fails below.
		if (ids != null) {
			// Creating Roster Instance of Current Login User
			Roster roster = conn.getRoster();
			String jid;
			// Getting Iterator For Nearby User Ids
			Iterator<String> itr = ids.iterator();
			List<NearbyUsersBean> nearbyUsersBeanList = new ArrayList<NearbyUsersBean>();
			// Iterate Through Nearby User Ids
			while (itr.hasNext()) {
				String user_id = itr.next();
				// Set true when this id appears in the colon-separated pending list in
				// AppPreferences; for example the list "12:34" splits to ["12","34"], so user "34"
				// matches.
				boolean userStatus = false;
				jid = user_id + AppConstants.XMPP_USER_SUFFIX;
				VCard vcard = new VCard();
				// An XMPPException from the vCard load or a NumberFormatException from any numeric
				// field drops just this user. The bean is added to the list only at the end of the
				// block, so a half-filled bean is never kept.
				try {
					// Creating NearbyUserBean Instance
					NearbyUsersBean bean = new NearbyUsersBean();
					// Getting Vcard Of Nearby User
					vcard.load(conn, jid);
					Log.e("STATUS", "" + mAppPreferences.getPendinglist());

					if (mAppPreferences.getPendinglist() != null
							&& mAppPreferences.getPendinglist().length() > 0) {
						String pendingUserIds = mAppPreferences.getPendinglist();
						if (pendingUserIds.contains(":")) {
							String[] pendingUserArray = pendingUserIds
									.split(":");
							for (String pendingId : pendingUserArray) {
								if (pendingId.equals(user_id)) {
									userStatus = true;
									break;
								}
							}
						} else if (pendingUserIds.equals(user_id)) {
							userStatus = true;
						}
					}

					// Populating Nearby User Bean For All Parameters
					if (user_id != null)
						bean.setmUserID(Long.valueOf(user_id));
					bean.setmName(vcard.getNickName());

					String latitude = vcard
							.getField(ParserConstant.latitude.toString());
					if (latitude != null) {
						bean.setmLatitude(Double.parseDouble(latitude));
					}
					String longitude = vcard
							.getField(ParserConstant.longitude.toString());
					if (longitude != null) {
						bean.setmLongitude(Double.parseDouble(longitude));
					}

					// Distance is computed only when both coordinates are present, measured from
					// the position this task was given.
					if (latitude != null && longitude != null) {
						String[] ll = latLng.split(",");
						bean.setmDistance(getDistance(Double.valueOf(ll[0]),
								Double.valueOf(ll[1]), Double.valueOf(latitude),
								Double.valueOf(longitude)));
					}

					bean.setmMyPin(vcard
							.getField(ParserConstant.myPin.toString()));

					bean.setmPhoneNumber(vcard
							.getField(ParserConstant.reg_number.toString()));

					String countryCode = vcard
							.getField(ParserConstant.countryCode.toString());
					if (countryCode != null) {
						bean.setmCountryCode(Integer.parseInt(countryCode));
					}

					String status = roster.getPresence(jid).getStatus();
					if (status != null) {
						bean.setmStatusPost(status);
					} else
						bean.setmStatusPost("");

					// Checking Status Of User.

					if (checkFriend(friends, user_id))
						// If User Is Already A Friend
						bean.setmInvitationStatus(AppConstants.REQUEST_ACCEPTED);
					else if (userStatus)
						// If User Request Is Pending from me
						bean.setmInvitationStatus(AppConstants.REQUEST_SEND);
					else
						// If User Request Can Be Made From Me
						bean.setmInvitationStatus(AppConstants.REQUEST_FRESH);

					String avatar = vcard
							.getField(ParserConstant.avatar.toString());
					if (avatar != null) {
						bean.setmPhoto(avatar);
					}
					nearbyUsersBeanList.add(bean);
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			nearbyBean.setmNearbyUsersBeanList(nearbyUsersBeanList);
			return nearbyBean;
		} else
			return nearbyBean;
	}

	/**
	 * Method To Check If user is already a friend
	 */
	public boolean checkFriend(Set<String> friends, String user_id) {
		// Scans every entry without stopping early and compares by content; a null set counts as
		// no friends, so the result is false.
		boolean isFriend = false;
		if (friends == null)
			return isFriend;
		else {
			for (Iterator<String> itr = friends.iterator(); itr.hasNext();) {
				String item = itr.next();
				if (item.contentEquals(user_id))
					isFriend = true;
			}
			return isFriend;
		}
	}

	/**
	 * Great-circle distance in miles by the haversine formula, with inputs in degrees. Example:
	 * from (0,0) to (1,0), dLat is 0.01745 rad, a is about 7.6e-5, c is about 0.01745 and the
	 * result is about 69.1 miles.
	 */
	private double getDistance(double lat1, double lon1, double lat2, double lon2) {

		int R = 3959; // Radius of the earth in miles
		double dLat = deg2rad(lat2 - lat1); // deg2rad below
		double dLon = deg2rad(lon2 - lon1);

		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(lat1))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = R * c; // Distance in miles
		return d;
	}

	private double deg2rad(double deg) {
		return deg * (Math.PI / 180);
	}

	@Override
	protected void onPostExecute(NearbyBean nearbyBean) {
		super.onPostExecute(nearbyBean);
		// dismissDialog is called whether or not onPreExecute showed one. The request's activity
		// is then cast without a check, so this task must be started from a NearbyActivity.
		mNetworkCall.dismissDialog();
		((NearbyActivity) mRequestBean.getActivity())
				.nearbyServiceComplete(nearbyBean);
	}
}
