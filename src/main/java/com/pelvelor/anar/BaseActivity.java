/*
 * Base screen that other screens extend for shared setup: onCreate reads the login preferences,
 * fetches the location service and builds the network and session helpers and the drawer adapter,
 * and later calls rely on them. setupDrawer must run after onCreate, since it uses the adapter
 * made there, and after the subclass has set a layout holding the base_nav_drawer and
 * base_left_drawer views. Drawer taps reach navigateTo, which opens screens and gates some on a
 * connection and a session token. It also requests network-provider location updates and removes
 * them again in onDestroy.
 */
package com.pelvelor.anar;

import adapters.DrawerAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ListView;

public class BaseActivity extends android.support.v7.a.g {
	protected android.support.v4.app.a_2 drawerToggle;
	public double latitude;
	public double longitude;
	/**
	 * Static, so one value is shared by every screen; nothing in this class assigns it.
	 */
	public static String currentUserId;
	public static String currentUserName;
	public Handler handler;
	protected DrawerLayout drawerLayout;
	protected ListView drawerList;
	Intent intent;
	/**
	 * Static and reassigned by each instance's onCreate, so it holds the service fetched by the
	 * most recently created screen and backs the static isNetworkProviderEnabled.
	 */
	private static LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Package-private; Conversation declares its own field of the same name, which hides this one
	 * there.
	 */
	helpers.NetworkChecker internetHelper;
	helpers.SessionManager loginHelper;
	private DrawerAdapter drawerAdapter;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g().a(true);
		g().b(true);
		g().a(
				new ColorDrawable(Color
						.parseColor("#E6FFFFFF")));
		g().b(new ColorDrawable(Color.parseColor("#E6FFFFFF")));
		// Private preferences file; in navigateTo, whether its LOGINEMAIL key exists decides if
		// the profile or the login screen opens. Only the key's presence is checked, not its
		// value.
		prefs = getSharedPreferences("anar_logins", Context.MODE_PRIVATE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		internetHelper = new helpers.NetworkChecker(this);
		loginHelper = new helpers.SessionManager(this);
		drawerAdapter = new DrawerAdapter(this);
		
	}
	
	protected void setupDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.base_nav_drawer);
        drawerList = (ListView) findViewById(R.id.base_left_drawer);
        drawerLayout.a(R.drawable.drawer_shadow, Gravity.START);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener(this));
        drawerToggle = new DrawerToggle(this, this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.a();
	}
	
	// Opens the screen for the tapped drawer item, then closes the drawer
	public void navigateTo(int index) {
		switch(index) {
		case 0: // profile
			if (prefs.contains("LOGINEMAIL")) {
				intent = new Intent(this, Profile.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, Login.class);
				startActivity(intent);
			}
			break;
		case 1: // location settings
			intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
			break;
		case 2: // stream
			intent = new Intent(this, Stream.class);
			// REORDER_TO_FRONT brings an existing instance of the screen forward instead of
			// stacking a new copy; the profile, login, location settings and messages targets
			// don't set it, so each tap starts a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		case 3: // messages
			// Messages, search and friend invitation share one gate: no connection shows the
			// no-internet dialog, a connection without a session token shows the login prompt, and
			// only both together open the screen. Each branch breaks on its own, so no case falls
			// through.
			if (internetHelper.isConnected()) {
				if (loginHelper.getToken() != null) {
					intent = new Intent(this, Conversation.class);
					startActivity(intent);
					break;
				} else {
					loginHelper.showLoginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
					break;
				}
			} else {
				internetHelper.showNoInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
				break;
			}
		case 4: // search
			if (internetHelper.isConnected()) {
				if (loginHelper.getToken() != null) {
					intent = new Intent(this, Search.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					break;
				} else {
					loginHelper.showLoginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
					break;
				}
			} else {
				internetHelper.showNoInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
				break;
			}
			
		case 5: // friend invitation
			if (internetHelper.isConnected()) {
				if (loginHelper.getToken() != null) {
					intent = new Intent(this, FriendInvitation.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					break;
				} else {
					loginHelper.showLoginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
					break;
				}
			} else {
				internetHelper.showNoInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
				break;
			}
		case 6: // preferences
			intent = new Intent(this, Preferences.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		case 7: // about
			intent = new Intent(this, About.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		}
		// Runs for every index, including values above 7 that match no case and open nothing.
		drawerLayout.i(drawerList);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// Only the home item is handled here; every item, home included, is still passed to the
		// superclass, whose result is returned.
		case android.R.id.home:
			 if (drawerLayout.j(drawerList)) {
	                drawerLayout.i(drawerList);
	            } else {
	                drawerLayout.h(drawerList);
	            }
	            break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Precondition: some BaseActivity must have run onCreate, since the static locationManager is
	 * assigned only there.
	 */
	public static boolean isNetworkProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public void requestLocation() {
		// The previous listener is removed first, so repeated calls leave at most one registration
		// from this screen.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		locationListener = new LocationUpdateListener(this);

		// Only the network provider is used; if it is disabled, the new listener is kept but never
		// registered.
		if (isNetworkProviderEnabled()) {
			// Minimum interval of 900000 ms (15 minutes) and minimum distance of 50 meters between
			// updates.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
							900000, 50, locationListener);
		}
	}

	public void showAlertDialog(String dialogTitle, String dialogMessage,
			String positiveButtonText, String negativeButtonText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(dialogTitle);
		builder.setMessage(dialogMessage);
		builder.setIcon(R.drawable.ic_action_error);
		// Not cancelable, so the back key or an outside tap cannot dismiss it; the user has to
		// press one of the two buttons.
		builder.setCancelable(false);

		builder.setPositiveButton(positiveButtonText, new PositiveClickListener(
				this));

		builder.setNegativeButton(negativeButtonText, new NegativeClickListener(
				this));

		builder.show();
		
	}
	
	public boolean hasCamera() {
		return getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	@Override
	protected void onDestroy() {
		// Stops the location service from calling a listener built with this destroyed screen;
		// nulling it makes a later requestLocation skip the removal.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
			locationListener = null;
		}
		super.onDestroy();
	}

}
