/*
 * Checks connectivity, reads the device's ANDROID_ID and shows a custom prompt dialog whose
 * positive button starts an intent. noInternetDialog uses that prompt to offer the wireless
 * settings screen; promptDialog is static and package-visible so other classes can show the same
 * prompt with their own intent. Every call works through the context given to the constructor.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class NetworkHandler {

	private Context mContext;

	public NetworkHandler(Context context) {
		mContext = context;
	}

	public boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo returns null; a network that exists but is
		// not yet connected also counts as offline.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public void noInternetDialog(String title, String msg, String positiveButton, String negativeButton) {
		promptDialog(mContext, title, msg, positiveButton, negativeButton, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	// the device id, used as MQTT client id and as client id of sign in, sign up and logout
	public String generateClientId() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// abstract_dialog_prompt whose positive button starts the given intent
	static void promptDialog(final Context context, String title, String msg, String positiveButton, String negativeButton, final Intent intent) {
		AlertDialog.Builder showPrompt = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		showPrompt.setView(inflater.inflate(R.layout.abstract_dialog_prompt, null));
		// The back key and taps outside do not close the prompt; only the two buttons dismiss it.
		showPrompt.setCancelable(false);
		// The dialog is shown before its views are looked up, because findViewById on it only
		// reaches the inflated layout once its content has been created.
		final Dialog dialog = showPrompt.show();

		Button positiveBtn = (Button) dialog.findViewById(R.id.positive_btn);
		positiveBtn.setText(positiveButton);
		positiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(intent);
				dialog.dismiss();
			}
		});

		Button negativeBtn = (Button) dialog.findViewById(R.id.negative_btn);
		negativeBtn.setText(negativeButton);
		negativeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
		((TextView) dialog.findViewById(R.id.dialog_message)).setText(msg);
		// newer dialog layouts may have no title divider
		View divider = dialog.findViewById(dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null));
		// getIdentifier returns 0 when no such id exists, and findViewById then yields null.
		if (divider != null) {
			divider.setBackgroundColor(Color.WHITE);
		}
	}
}
