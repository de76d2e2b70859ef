/*
 * Wraps the system LocationManager to turn network location fixes into a readable place name.
 * findCurrentLocation registers a listener on the network provider. Each fix is reverse geocoded
 * on a new thread with a Persian locale, which stores the coordinates and the text in static
 * fields and then sends message 1 to baseHandler. Callers must set baseHandler before fixes arrive
 * and call stopUpdates to unregister. noLocationSourceDialog offers a button that opens the system
 * location settings.
 */
package com.pelvelor.anar;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationFinder {
	
	/**
	 * Static, so every instance and caller shares the latest fix; the geocoding thread writes
	 * these before any geocoder call.
	 */
	public static double mLat;
	public static double mLong;
	
	/**
	 * Built as "area city" or "area city country" from the first geocoder result of the latest
	 * fix.
	 */
	public static String tmpLocation;
	
	/**
	 * Static and reassigned by each constructor, so the newest instance's manager is used by all
	 * instances.
	 */
	private static LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private Context mContext;
    
    /**
     * Receives an empty message with what = 1 after tmpLocation is set; it must be non-null by
     * then.
     */
    public Handler baseHandler;
	
	public LocationFinder(Context c) {
		mContext = c;
		mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
	}
		
	public void noLocationSourceDialog(String title, String msg, String positiveButton, String negativeButton) {
			
		final AlertDialog.Builder showPrompt = new AlertDialog.Builder(mContext);
		final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View convertView = inflater.inflate(R.layout.abstract_dialog_prompt, null);

		showPrompt.setView(convertView);
		// With cancelling off, only the two buttons can close the prompt.
		showPrompt.setCancelable(false);
		
		final Dialog dialog = showPrompt.show();
		
		// The views are looked up on the shown dialog because its content view is only in place
		// after show.
		Button positiveBtn = (Button)dialog.findViewById(R.id.positive_btn);
		positiveBtn.setText(positiveButton);
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(locationSettings);
				dialog.dismiss();
			}
		});
		
		Button negativeBtn = (Button)dialog.findViewById(R.id.negative_btn);
		negativeBtn.setText(negativeButton);
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dialog.dismiss();
			}
		});
		
		TextView textViewTitle = (TextView)dialog.findViewById(R.id.dialog_title);
		textViewTitle.setText(title);
		
		TextView textViewMessage = (TextView)dialog.findViewById(R.id.dialog_message);
		textViewMessage.setText(msg);
		
		// The divider is found by resource name and may not exist on a given platform theme, hence
		// the null check.
		int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
		View divider = dialog.findViewById(dividerId);
		if (divider != null)
			divider.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Requests network based location updates when that provider is enabled, reverse geocodes each fix
	 * into tmpLocation and then notifies baseHandler.
	 */
	public void findCurrentLocation() {
		
		// Unregistering first keeps repeated calls from leaving an older listener active alongside
		// the new one.
		stopUpdates();
		mLocationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
			
			@Override
			public void onProviderEnabled(String provider) {}
			
			@Override
			public void onProviderDisabled(String provider) {}
			
			@Override
			public void onLocationChanged(final Location location) {
				
				// Geocoding can block on network I/O, so each fix is handled on its own thread
				// rather than on the thread that delivers the callback.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						mLat = location.getLatitude();
						mLong = location.getLongitude();

						Geocoder geoCoder = new Geocoder(mContext, new Locale("fa"));

						try {
							
							List<Address> addresses = geoCoder.getFromLocation(mLat, mLong, 1);
		
							if (addresses.size() > 0) {
								
								String currAve, currCity;
								if (addresses.get(0).getSubLocality() != null)
									currAve = addresses.get(0).getSubLocality();
								else
									currAve = addresses.get(0).getFeatureName();
								if (addresses.get(0).getLocality() != null)
									currCity = addresses.get(0).getLocality();
								else 
									currCity = addresses.get(0).getAdminArea();
								
								if (currAve == null || currAve.equals("Unnamed Rd"))
									currAve = addresses.get(0).getAddressLine(1);
								if (currCity == null)
									currCity = addresses.get(0).getSubAdminArea();
								// The country name is left off when it is missing or equals the
								// literal compared here; otherwise it is appended after the city.
								if (addresses.get(0).getCountryName() == null || addresses.get(0).getCountryName().equals("\u0627\u06cc\u0631\u0627\u0646"))
									tmpLocation = currAve  + " " + currCity;
								else tmpLocation = currAve  + " " + currCity + " " + addresses.get(0).getCountryName();
								
								// Sent only when the geocoder returned at least one address; an
								// empty result or an exception sends nothing.
								baseHandler.sendEmptyMessage(1);
							}
		
							} catch (IOException e) {
								e.printStackTrace();
							}
							catch (Exception x) {
								x.printStackTrace();
							}
					}
				}).start();
			}
		};
		
		// When the network provider is off, the new listener is kept but never registered, so no
		// fix or message follows.
		if (locationSourceEnabled()) {

			// Updates come at most every fifteen minutes (in milliseconds) and only after at least
			// 50 metres of movement.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, AlarmManager.INTERVAL_FIFTEEN_MINUTES, 
																												  50, mLocationListener);
		}
	}
	
	/**
	 * Removes the listener that findCurrentLocation registered, if any.
	 */
	public void stopUpdates() {
		if (mLocationListener != null) {
			mLocationManager.removeUpdates(mLocationListener);
			// Clearing the reference makes a second call a no-op.
			mLocationListener = null;
		}
	}
	
	/**
	 * Returns whether the network location provider is enabled.
	 */
	public boolean locationSourceEnabled() {
		
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
