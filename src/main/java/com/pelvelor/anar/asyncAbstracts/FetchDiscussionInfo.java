/*
 * Fetches the info of discussion params[1] by an HTTPS GET with access token params[0], and
 * returns the parsed JSON or null on failure.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class FetchDiscussionInfo extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.get("messenger.example", "/apps/appanar/discussion/info", params[0], "discussionId", params[1]);
	}
}
