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

public class SponserInfoAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			String accessToken = params[0];
			if (accessToken != null)
				accessToken = URLDecoder.decode(accessToken, "UTF-8");
			List<NameValuePair> sponsorParams = new ArrayList<NameValuePair>();
			sponsorParams.add(new BasicNameValuePair("access_token", accessToken));
			HttpGet sponsorGet = new HttpGet(URIUtils.createURI("http", "service.example", 80, "/apps/appanar/sponsor/list", URLEncodedUtils.format(sponsorParams, "UTF-8"), null));
			HttpResponse httpResponse = new DefaultHttpClient().execute(sponsorGet);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
