/*
 * Posts the code params[1] to the number-verify endpoint, with access token params[0] in the
 * query, and yields the JSON reply or null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class ConfirmCodeAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.post("https://api.example/apps/appanar/user/number/verify?access_token=" + params[0], ServerCall.pairs("code", params[1]));
	}
}
