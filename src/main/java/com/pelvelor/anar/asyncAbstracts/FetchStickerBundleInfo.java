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

public class FetchStickerBundleInfo extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			String accessToken = params[0];
			if (accessToken != null)
				accessToken = URLDecoder.decode(accessToken, "UTF-8");
			List<NameValuePair> stickerParams = new ArrayList<NameValuePair>();
			stickerParams.add(new BasicNameValuePair("access_token", accessToken));
			stickerParams.add(new BasicNameValuePair("platform", params[1]));
			stickerParams.add(new BasicNameValuePair("id", params[2]));
			HttpGet stickerGet = new HttpGet(URIUtils.createURI("http", "messenger.example", 80, "/apps/appanar/sticker/info", URLEncodedUtils.format(stickerParams, "UTF-8"), null));
			HttpResponse httpResponse = new DefaultHttpClient().execute(stickerGet);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
