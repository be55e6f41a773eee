/*
 * Starts location retrieval only when the application reports GPS enabled: it creates a
 * LocationClient, begins connecting it and stores it in the application's static mLocationClient
 * for shared use.
 */
package com.lanvitix;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Starts the user's location retrieval.
 */
public class AppsBuilderExtra {

	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if(app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		LocationClient client = new LocationClient(context);
		client.connect();
		AppsBuilderApplication.mLocationClient = client;
	}
}
