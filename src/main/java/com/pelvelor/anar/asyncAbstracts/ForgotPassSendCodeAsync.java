/*
 * Posts phone params[0] and the reset code params[1] to the check-code endpoint with no token, and
 * returns its JSON or null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class ForgotPassSendCodeAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.post("https://api.example/apps/appanar/user/forgotpass/checkcode", ServerCall.pairs("phone", params[0], "code", params[1]));
	}
}
