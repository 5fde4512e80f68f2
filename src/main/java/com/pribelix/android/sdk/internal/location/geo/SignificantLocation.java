/*
 * Registers two location update streams with the Play services LocationClient, each delivered as a
 * PendingIntent to its receiver. One fires on moving significantDistanceMeters and the other every
 * significantTimeSeconds. connectIfNotConnected either configures at once or starts a connection,
 * after which onConnected configures and releases the mIsConnected latch. Configuring always
 * removes the earlier registrations first and registers again only while LocationSettings reports
 * updates as registered, so clearing that flag and reconfiguring stops both streams.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.location.geo.SignificantDistanceReceiver;
import com.pribelix.android.sdk.location.geo.SignificantTimeReceiver;

import java.util.concurrent.CountDownLatch;

public class SignificantLocation implements GooglePlayServicesClient.ConnectionCallbacks,
					  	  GooglePlayServicesClient.OnConnectionFailedListener
{
	final String TAG = this.getClass().getName();
	/**
	 * Has a count of 1, so the first onConnected releases any thread waiting on it, and later
	 * connections leave it released.
	 */
	public final CountDownLatch mIsConnected = new CountDownLatch(1);
	public LocationClient mLocationClient;
	LocationRequest mLocationRequest;
	LocationSettings mLocSettings;
	Context mContext;
	
	PendingIntent mSigDistanceReceiverIntent, mSigTimeReceiverIntent;
	
	public SignificantLocation(Context context, LocationSettings locSettings) {
		mLocSettings = locSettings;
		mContext = context;
		mLocationClient = new LocationClient(context, this, this);
	}
	
	/**
	 * While a connection is in progress this does nothing, because onConnected will configure the
	 * updates.
	 */
	void connectIfNotConnected() {
		if(mLocationClient.isConnected()) 
			configureLocationUpdates();
		else if(!mLocationClient.isConnecting())
			mLocationClient.connect();
	}

	/**
	 * Removes the intents built by the most recent configureLocationUpdates call.
	 */
	void removeLocationUpdates() {
		mLocationClient.removeLocationUpdates(mSigDistanceReceiverIntent);
		mLocationClient.removeLocationUpdates(mSigTimeReceiverIntent);
	}

	@Override
	public void onConnected(Bundle bundle) {

		Logger.d(TAG, ": onConnected (Google GMS Location)");
		configureLocationUpdates();
		mIsConnected.countDown();
	}
	
	void configureLocationUpdates() {
		
		// The intents are built before removeLocationUpdates, so that call has intents to remove.
		mSigDistanceReceiverIntent = GeoLocationService.createPendingIntent(mContext, SignificantDistanceReceiver.class);
		mSigTimeReceiverIntent  = GeoLocationService.createPendingIntent(mContext, SignificantTimeReceiver.class);
		removeLocationUpdates();
		if (mLocSettings.isLocationUpdatesRegistered()) {
			// register for location updates
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			mLocationRequest.setSmallestDisplacement(mLocSettings.significantDistanceMeters);
			mLocationClient.requestLocationUpdates(mLocationRequest, mSigDistanceReceiverIntent);

			// and time elapsed
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			// Seconds are converted to milliseconds, so the default of 86400 s becomes 86,400,000
			// ms. The fastest interval is set equal to it, so updates are not delivered more
			// often.
			mLocationRequest.setInterval(mLocSettings.significantTimeSeconds * 1000);
			mLocationRequest.setFastestInterval(mLocSettings.significantTimeSeconds * 1000);
			mLocationClient.requestLocationUpdates(mLocationRequest, mSigTimeReceiverIntent);
		}

	}
	@Override
	public void onDisconnected() {
		Logger.d(TAG, ": onDisconnected (Google GMS Location)");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.d(TAG, ": onConnectionFailed (Google GMS Location)");
	}
}
