/*
 * Fetches the profile of user params[1] by an HTTPS GET with access token params[0], and returns
 * the JSON reply or null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class ProfileDataAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.get("api.example", "/apps/appanar/user/profile", params[0], "id", params[1]);
	}
}
