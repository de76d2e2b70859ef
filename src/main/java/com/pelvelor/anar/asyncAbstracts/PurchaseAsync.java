package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PurchaseAsync extends AsyncTask<String, Void, JSONObject> {

	public PurchaseAsync(Context context) {
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(new HttpGet(params[0]));
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
