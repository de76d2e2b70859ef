/*
 * Asks for a password-reset code by posting number params[0] and numberCode params[1] without an
 * access token; the result is the JSON reply or null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class ForgotPassReceiveCodeAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.post("https://api.example/apps/appanar/user/forgotpass/sendcode", ServerCall.pairs("number", params[0], "numberCode", params[1]));
	}
}
