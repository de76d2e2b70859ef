/*
 * GETs the info of sticker bundle params[2] for platform params[1], authorised by access token
 * params[0], and returns the JSON reply or null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import org.json.JSONObject;

public class FetchStickerBundleInfo extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		return ServerCall.get("messenger.example", "/apps/appanar/sticker/info", params[0], "platform", params[1], "id", params[2]);
	}
}
