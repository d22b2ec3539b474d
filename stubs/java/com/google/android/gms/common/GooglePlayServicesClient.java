// Stand-in for Play services' GooglePlayServicesClient: the connect/disconnect contract and its callbacks.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	void connect();

	void disconnect();

	boolean isConnected();

	public interface ConnectionCallbacks {

		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {

		void onConnectionFailed(ConnectionResult result);
	}
}
