/*
 * Fetches app info with access token params[0] and stores its sponsors before returning the JSON.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

import org.json.JSONObject;

/**
 * Fetches the app info; the sponsors it lists are stored with DatabaseHelper.addSponsers.
 */
public class FetchInfoAsync extends AsyncTask<String, Void, JSONObject> {

	private DatabaseHelper dbHelper;

	public FetchInfoAsync(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject jObj = ServerCall.get("service.example", "/apps/appanar/app/info", params[0]);
		try {
			// Sponsors are stored only on status "success" with a non-null sponsors field; a
			// missing status key throws, so the result is null.
			if (jObj != null && jObj.getString("status").equals("success") && !jObj.isNull("sponsors")) {
				dbHelper.open();
				try {
					dbHelper.addSponsers(jObj.getJSONArray("sponsors"));
				} finally {
					// The helper is closed even when storing fails, and such a failure also yields
					// null.
					dbHelper.close();
				}
			}
			return jObj;
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
