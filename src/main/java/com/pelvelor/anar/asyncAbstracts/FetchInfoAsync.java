package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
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
		try {
			String accessToken = params[0];
			if (accessToken != null)
				accessToken = URLDecoder.decode(accessToken, "UTF-8");
			List<NameValuePair> infoParams = new ArrayList<NameValuePair>();
			infoParams.add(new BasicNameValuePair("access_token", accessToken));
			HttpGet infoGet = new HttpGet(URIUtils.createURI("http", "service.example", 80, "/apps/appanar/app/info", URLEncodedUtils.format(infoParams, "UTF-8"), null));
			HttpResponse httpResponse = new DefaultHttpClient().execute(infoGet);
			JSONObject jObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
			if (jObj.getString("status").equals("success") && !jObj.isNull("sponsors")) {
				dbHelper.open();
				dbHelper.addSponsers(jObj.getJSONArray("sponsors"));
				dbHelper.close();
			}
			return jObj;
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
