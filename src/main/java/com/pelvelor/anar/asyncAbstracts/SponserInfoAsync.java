/*
 * Lists sponsors by an HTTPS GET with access token params[0], and returns the JSON reply or null
 * on failure.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class SponserInfoAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.get("service.example", "/apps/appanar/sponsor/list", params[0]);
	}
}
