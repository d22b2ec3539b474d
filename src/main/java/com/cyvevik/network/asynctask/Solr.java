package com.cyvevik.network.asynctask;

import android.util.Log;

import com.cyvevik.appconstants.AppConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Position index for the nearby search: one Solr document per user with its id and "lat,lng".
 * Both calls block, so they run on worker threads.
 */
public class Solr {

	private static final String TAG = "Solr";
	private static final int MAX_ROWS = 100;
	private static final String NO_LOCATION = "0.0,0.0";

	private long mUserId;
	private String mLatLng;

	/**
	 * latLng is "lat,lng" as written by Java doubles, e.g. "12.97,77.59".
	 */
	public Solr(long userId, String latLng) {
		mUserId = userId;
		mLatLng = latLng;
	}

	/**
	 * Ids of the other users within NEARBY_RADIUS_KM of this position, nearest first, or null when there are none
	 * or the search fails.
	 */
	public List<String> fetchNearbyUsersIds() {
		if (mLatLng == null)
			return null;
		List<String> ids = new ArrayList<String>();
		try {
			String enc = AppConstants.DEFAULT_ENCODING;
			String query = AppConstants.SOLR_URL + "/select?q=" + URLEncoder.encode("*:*", enc)
					+ "&fq=" + URLEncoder.encode("{!geofilt sfield=location pt=" + mLatLng + " d="
							+ AppConstants.NEARBY_RADIUS_KM + "}", enc)
					+ "&fq=" + URLEncoder.encode("-id:" + mUserId, enc)
					// nearest first
					+ "&sfield=location&pt=" + URLEncoder.encode(mLatLng, enc) + "&sort="
					+ URLEncoder.encode("geodist() asc", enc)
					+ "&fl=id&rows=" + MAX_ROWS + "&wt=json";
			HttpURLConnection conn = (HttpURLConnection) new URL(query).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "select failed: " + conn.getResponseCode());
				conn.disconnect();
				return null;
			}
			JSONArray docs = new JSONObject(readBody(conn)).getJSONObject("response").getJSONArray("docs");
			for (int i = 0; i < docs.length(); i++) {
				String id = docs.getJSONObject(i).optString("id");
				// Callers turn every id into a Long.
				if (id.matches("[0-9]+"))
					ids.add(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ids.size() > 0 ? ids : null;
	}

	/**
	 * Stores this user's position, replacing the old one. Without a position ("0.0,0.0": no fix,
	 * or not shown in Nearby) the user's document is deleted. Returns true when Solr accepted it.
	 */
	public boolean update_location() {
		if (mLatLng == null)
			return false;
		try {
			JSONObject doc = new JSONObject();
			doc.put("id", String.valueOf(mUserId));
			String json;
			if (NO_LOCATION.equals(mLatLng)) {
				json = new JSONObject().put("delete", doc).toString();
			} else {
				doc.put("location", mLatLng);
				json = new JSONArray().put(doc).toString();
			}
			byte[] body = json.getBytes(AppConstants.DEFAULT_ENCODING);

			HttpURLConnection conn = (HttpURLConnection) new URL(AppConstants.SOLR_URL
					+ "/update?commit=true").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			int code = conn.getResponseCode();
			readBody(conn);
			return code == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(),
				AppConstants.DEFAULT_ENCODING));
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();
		conn.disconnect();
		return sb.toString();
	}
}
