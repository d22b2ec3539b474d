/*
 * Shows app users near the current location as pins on a map and as rows in a list, and opens a
 * chat when a row is tapped. onCreate builds the shared user list, starts the location singleton
 * and binds the list adapter. setUpMapIfNeeded sets up the map once: it adds a tile overlay,
 * places the user's own marker, animates the camera and, when GPS and network checks pass, starts
 * the nearby request. nearbyServiceComplete refills the shared list, draws pins and refreshes the
 * adapter. addPinServiceComplete marks one row as sent and records its id in preferences. Location
 * services stop in onPause, restart in onResume and are torn down in onDestroy.
 */
package com.cyvevik;

import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.cyvevik.adapter.NearbyUserAdapter;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppLocationClass;
import com.cyvevik.apputils.CheckGps;
import com.cyvevik.apputils.MapBoxOnlineTileProvider;
import com.cyvevik.beans.AddPinBean;
import com.cyvevik.beans.NearbyBean;
import com.cyvevik.beans.NearbyUsersBean;
import com.cyvevik.network.NetworkStatus;
import com.cyvevik.network.asynctask.NearbyAsyncTask;
import com.cyvevik.network.beans.RequestBean;
import com.cyvevik.typeface.AppTypeFace;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * This Activity is used to display nearby users of the application.
 */
public class NearbyActivity extends FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The same list instance is handed to the adapter, so it is cleared and refilled in place and
	 * then followed by notifyDataSetChanged rather than replaced.
	 */
	private List<NearbyUsersBean> mNearbyUsersBeanList;

	private ListView mRequestListView;

	private NearbyUserAdapter mNearbyUserAdapter;

	/**
	 * Cancelled and purged in onDestroy only when non-null.
	 */
	private Timer mTimer;

	private SupportMapFragment mMapFragment;

	/**
	 * Null until setUpMapIfNeeded obtains the map from the fragment; pin drawing and
	 * updateUserLocation skip all map work while it is null.
	 */
	private GoogleMap mGoogleMap;

	/** This variable is used to store current location of user **/
	private AppLocationClass mAppLocationClass;
	/** This holds the marker reference of user's location **/
	private Marker mUserMarker;
	/**
	 * Markers for the nearby users, rebuilt by addAllUserPinOnMap on each response.
	 */
	private List<Marker> mMarkerList;

	/**
	 * Holds the reference of AppPreferences class used for app's general
	 * purpose prefernces
	 */
	private AppPreferences mAppPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);

		// Must run first, because initializeLayoutVariables passes mNearbyUsersBeanList to the
		// adapter and would otherwise pass null.
		initializeNormalVariables();
		initializeLayoutVariables();

	}

	/**
	 * This method initializes all the layout variables
	 */
	private void initializeLayoutVariables() {
		Typeface helveticaMediumTF = AppTypeFace.getAppTypeface(
				getApplicationContext()).getTypeFaceHelveticaNeueMedium();

		mRequestListView = (ListView) findViewById(R.id.lv_request);

		mNearbyUserAdapter = new NearbyUserAdapter(this, mNearbyUsersBeanList);

		mRequestListView.setOnItemClickListener(this);
		mRequestListView.setAdapter(mNearbyUserAdapter);
		setHeaderView(helveticaMediumTF);

	}

	/**
	 * This method initializes all the variables
	 */
	private void initializeNormalVariables() {
		mMarkerList = new ArrayList<Marker>();
		mAppPreferences = AppPreferences.getInstance(NearbyActivity.this);
		// The activity is passed both as context and as the second argument, and location updates
		// start at once.
		mAppLocationClass = AppLocationClass.getInstance(this,this);
		mAppLocationClass.startServices(this, this);
		mNearbyUsersBeanList = new ArrayList<NearbyUsersBean>();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause stops the location services, so they start again here
		mAppLocationClass.startServices(this, this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mAppLocationClass != null) {
			mAppLocationClass.stopServices();
		}
	}

	/**
	 * Sends the current position as one "latitude,longitude" string; for example 12.5 and 77.25
	 * give "12.5,77.25". The request shows a loader tied to this activity. With no known location,
	 * only a toast is shown.
	 */
	private void callNearbyUserWebService() {
		Log.e("app location instance", "" + mAppLocationClass);

		if (mAppLocationClass.getLocation() != null) {
			String latlng = mAppLocationClass.getLocation().getLatitude() + ","
					+ mAppLocationClass.getLocation().getLongitude();
			RequestBean requestBean = new RequestBean();
			requestBean.setLoader(true);
			requestBean.setActivity(NearbyActivity.this);
			NearbyAsyncTask nearbyAsyncTask = new NearbyAsyncTask(requestBean,
					latlng, NearbyActivity.this);
			nearbyAsyncTask.execute();
		} else {
			Toast.makeText(getApplicationContext(),
					R.string.err_location_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This method handles completion of the web service call for nearby
	 * users of app
	 * 
	 * @param nearbyBean
	 *            : Response bean of the web service call
	 */
	public void nearbyServiceComplete(NearbyBean nearbyBean) {

		// A null exception name marks success; otherwise that name is shown as a toast and the
		// list is left untouched.
		if (nearbyBean.getmExceptionName() == null) {
			mNearbyUsersBeanList.clear();

			// Both a null list and an empty list end with the no-nearby label visible.
			if (nearbyBean.getmNearbyUsersBeanList() == null) {
				findViewById(R.id.tv_no_nearby).setVisibility(View.VISIBLE);
			} else {
				mNearbyUsersBeanList.addAll(nearbyBean.getmNearbyUsersBeanList());
				// Pins are drawn only if the map already exists; the list is filled even when it
				// does not.
				addAllUserPinOnMap();
				if (mNearbyUsersBeanList.size() == 0) {
					findViewById(R.id.tv_no_nearby).setVisibility(View.VISIBLE);
					mNearbyUserAdapter.notifyDataSetChanged();
				} else {
					findViewById(R.id.tv_no_nearby).setVisibility(View.GONE);
					mNearbyUserAdapter.notifyDataSetChanged();
				}
			}

		} else {
			Toast.makeText(this, nearbyBean.getmExceptionName(),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Adds one small-dot marker per user, in list order, at that user's latitude and longitude,
	 * and keeps each marker in mMarkerList.
	 */
	private void addAllUserPinOnMap() {
		mMarkerList.clear();
		int size = mNearbyUsersBeanList.size();
		if (mGoogleMap != null) {
			for (int i = 0; i < size; i++) {

				NearbyUsersBean userLocation = mNearbyUsersBeanList.get(i);
				Log.e("Location",
						"Lat:--" + userLocation.getmLatitude() + " Lon --"
								+ userLocation.getmLongitude());
				Marker marker = mGoogleMap
						.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.small_dot))
								.position(
										new LatLng(userLocation.getmLatitude(),
												userLocation.getmLongitude())));
				mMarkerList.add(marker);
			}
		}

	}

	/**
	 * Does work only while mGoogleMap is null. If the fragment or its map is not ready yet,
	 * mGoogleMap stays null and a later call tries again.
	 */
	public void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		Log.e("in set up map ", "value");

		if (mGoogleMap == null) {
			mMapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			if (mMapFragment != null)
				mGoogleMap = mMapFragment.getMap();

			if (mGoogleMap != null) {
				mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				// Map tiles from the tile provider are drawn over the normal base map.
				mGoogleMap.addTileOverlay(new TileOverlayOptions()
						.tileProvider(new MapBoxOnlineTileProvider(
								"softwarejoint")));

				// Because mGoogleMap is already set at this point, later calls return early, so
				// this branch runs at most once per activity instance.
				if (mAppLocationClass.getLocation() != null) {

					mUserMarker = mGoogleMap
							.addMarker(new MarkerOptions()
									.icon(BitmapDescriptorFactory
											.fromResource(R.drawable.blue_map))
									.position(
											new LatLng(mAppLocationClass.getLocation().getLatitude(),
													mAppLocationClass.getLocation().getLongitude())));

					// After 2000 ms the camera animates to zoom level 10 on the location read at
					// that moment; any exception, for example if the location has become null, is
					// only printed.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								
								mGoogleMap
										.animateCamera(CameraUpdateFactory
												.newLatLngZoom(
														new LatLng(
																mAppLocationClass
																		.getLocation()
																		.getLatitude(),
																mAppLocationClass
																		.getLocation()
																		.getLongitude()),
														10.0f));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 2000);
					mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
					// The nearby request is sent only when both the GPS check and the network
					// check pass.
					if (CheckGps.isGpsOn(NearbyActivity.this, 1)
							&& NetworkStatus
									.isNetworkConnected(getApplicationContext())) {
						callNearbyUserWebService();
					}
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}

	/**
	 * The shared header shows the nearby title in the medium typeface, hides the common right-hand
	 * view and wires the back arrow to onClick.
	 */
	private void setHeaderView(Typeface helveticaMediumTF) {
		TextView nearByTV = (TextView) findViewById(R.id.tv_header);
		nearByTV.setText(R.string.txt_nearby_header);
		((TextView)findViewById(R.id.tv_header)).setBackgroundResource(0);
		findViewById(R.id.tv_common).setVisibility(View.GONE);
		findViewById(R.id.iv_back).setOnClickListener(this);
		nearByTV.setTypeface(helveticaMediumTF);
	}

	/***
	 * This method is called when add pin request response get from server
	 * side
	 * 
	 * @param addPinBean
	 *            : Response bean of the add pin request
	 * @param pos
	 *            : Position of the user in the nearby list
	 */
	public void addPinServiceComplete(AddPinBean addPinBean, int pos) {
		// pos indexes mNearbyUsersBeanList. The pending ids are kept as one colon-separated
		// string: an empty or null value with user 42 becomes "42", and "17" becomes "17:42".
		if (addPinBean.getmExceptionName() == null) {
			NearbyUsersBean temp = mNearbyUsersBeanList.get(pos);
			temp.setmInvitationStatus(AppConstants.REQUEST_SEND);
			final String pendingUserId = String.valueOf(temp.getmUserID());
			String pendingAPpprefernceListString = mAppPreferences.getPendinglist();
			if (pendingAPpprefernceListString != null
					&& pendingAPpprefernceListString.length() > 0)
				mAppPreferences.setPendingList(pendingAPpprefernceListString
						+ ":" + pendingUserId);
			else
				mAppPreferences.setPendingList(pendingUserId);
			// Redraws the rows so the changed invitation status becomes visible.
			mNearbyUserAdapter.notifyDataSetChanged();

		} else {
			Toast.makeText(this, addPinBean.getmExceptionName(),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.e("result code", "" + requestCode);
		// Only the GPS-check request code is handled; the result code and data are ignored, and
		// the nearby call is retried if GPS is now reported on.
		if (requestCode == AppConstants.INTENT_CHECK_GPS) {
			if (CheckGps.isGpsOn(this, 2)) {
				callNearbyUserWebService();
			}
		}

	}

	@Override
	public void onDestroy() {
		Log.e("in on destroy", "-----------");
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
		// Both the services and the updates of the location singleton are stopped before the
		// activity goes away.
		if (mAppLocationClass != null) {
			mAppLocationClass.stopServices();
			mAppLocationClass.stopUpdates();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows keep the friend id as a view tag. A null or zero tag means the row has no user, so
		// the row's pressed state is just cleared.
		Long friendId = (Long)view.getTag(R.id.id_friendId);
		if (friendId != null && friendId != 0) {
			// Tapping your own row shows a toast instead of opening a chat with yourself.
			if (friendId != AppPreferences.getInstance(
					getApplicationContext()).getUserId()) {
				Intent chatIntent = new Intent(getApplicationContext(),
						ChatActivity.class);
				chatIntent.putExtra("friendId", friendId);
				chatIntent.putExtra("show_name",
						((TextView) view.findViewById(R.id.tv_name)).getText()
								.toString());
				chatIntent.putExtra("chat_activity_from", AppConstants.CHAT_FROM_NEARBY);
				startActivity(chatIntent);
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.txt_same_loginId, Toast.LENGTH_SHORT).show();
			}
		} else {
			view.setPressed(false);
		}
	}
	
	/**
	 * Moves the user's marker by removing it and adding a new one at the given location. Nothing
	 * happens until setUpMapIfNeeded has placed the first marker.
	 */
	public void updateUserLocation(Location mLocation){
		if(mUserMarker!=null && mGoogleMap!=null){
			mUserMarker.remove();
			mUserMarker = mGoogleMap
					.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.blue_map))
							.position(
									new LatLng(mLocation.getLatitude(),
											mLocation.getLongitude())));
		}
	}
	
}
