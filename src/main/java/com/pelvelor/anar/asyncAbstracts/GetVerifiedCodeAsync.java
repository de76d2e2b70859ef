/*
 * Asks the server to send a verification code to number params[1] with numberCode params[2], using
 * access token params[0]; the result is JSON or null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class GetVerifiedCodeAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.post("https://api.example/apps/appanar/user/number/sendcode?access_token=" + params[0], ServerCall.pairs("number", params[1], "numberCode", params[2]));
	}
}
