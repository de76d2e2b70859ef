/*
 * Renames discussion params[1] to title params[2] by a form post authorised by access token
 * params[0], and returns the JSON reply or null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class DiscussionRenameAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.post("https://chatservice.example/apps/appchat/discussion/rename?access_token=" + params[0], ServerCall.pairs("discussionId", params[1], "title", params[2]));
	}
}
