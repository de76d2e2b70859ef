/*
 * Searches users by query params[1] through an HTTPS GET with access token params[0], and returns
 * the JSON reply or null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class FetchUserAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.get("messenger.example", "/apps/messenger/user/search", params[0], "q", params[1]);
	}
}
