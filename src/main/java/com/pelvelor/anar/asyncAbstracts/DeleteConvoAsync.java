/*
 * Leaves discussion params[1] for the user of access token params[0] by a form post, and returns
 * the JSON reply or null on failure.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class DeleteConvoAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.post("https://chatservice.example/apps/appchat/discussion/leave?access_token=" + params[0], ServerCall.pairs("discussionId", params[1]));
	}
}
