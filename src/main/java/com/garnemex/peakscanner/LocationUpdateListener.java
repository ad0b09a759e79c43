/*
 * Receives location fixes, copies them into the activity's shared fields and turns altitude into
 * height above the geoid. Peaks are reloaded only when more than 20 seconds have passed since the
 * last reload, and fixes that arrive while the activity's updating flag is set are dropped.
 */
package com.garnemex.peakscanner;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.Date;

class LocationUpdateListener implements LocationListener
{
	final MainActivity activity;
	
	LocationUpdateListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		if (activity.updating) return;
		activity.lastLocation = location;
		activity.latitude = (float)location.getLatitude();
		activity.longitude = (float)location.getLongitude();
		activity.altitude = (float)location.getAltitude();
		// getGeoidHeight returns 0 when there is no readable geoid file, so the altitude then
		// stays as reported.
		activity.altitude -= activity.geoidReader.getGeoidHeight(activity.latitude, activity.longitude);
		activity.hasLocation = true;
		long t = new Date().getTime();
		if (t > activity.lastFixTime + 20000)
		{ 
			// More than 20 seconds since the last reload
			activity.lastFixTime = t;
			activity.hasFix = true;
			activity.reloadPeaks();
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// Do nothing
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// Do nothing
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// Do nothing
	}
}
