package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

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

public class ProfileDataAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			String accessToken = params[0];
			if (accessToken != null)
				accessToken = URLDecoder.decode(accessToken, "UTF-8");
			List<NameValuePair> profileParams = new ArrayList<NameValuePair>();
			profileParams.add(new BasicNameValuePair("access_token", accessToken));
			profileParams.add(new BasicNameValuePair("id", params[1]));
			HttpGet profileGet = new HttpGet(URIUtils.createURI("http", "api.example", 80, "/apps/appanar/user/profile", URLEncodedUtils.format(profileParams, "UTF-8"), null));
			HttpResponse httpResponse = new DefaultHttpClient().execute(profileGet);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
