/*
 * Fetches the unread notification count with access token params[0], and returns the JSON reply or
 * null on failure.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class UnreadReceiver extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.get("api.example", "/apps/appanar/notification/unreadcount", params[0]);
	}
}
