/*
 * GETs the full URL params[0] as it is and parses the reply as JSON; any failure, including a
 * non-JSON body, is printed and yields null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class PurchaseAsync extends AsyncTask<String, Void, JSONObject> {

	public PurchaseAsync(Context context) {
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			return ServerCall.reply(new HttpGet(params[0]));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
