/*
 * Queries the chat service's fetch endpoint with an access token, a type and a title, and returns
 * the response parsed as a JSON object. doInBackground builds an HTTPS GET query from the three
 * values, reads the body line by line as ISO-8859-1, and parses it. Every checked failure and any
 * other exception is caught, so the result is null whenever the request, the read or the parse
 * fails.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenSearchAsync extends AsyncTask<String, Void, JSONObject> {

	private HttpGet streamGet;
	private String json = "";
	private String accessToken;
	private InputStream is = null;
	private JSONObject jObj = null;
	private HttpClient anarHttpClient = new DefaultHttpClient();
	private URI uri;
	private String activityType;
	private String title;

	@Override
	protected JSONObject doInBackground(String... params) {

		accessToken = params[0];
		activityType = params[1];
		title = params[2];
		
		try {
			List<NameValuePair> streamParams = new ArrayList<NameValuePair>();

			if (accessToken != null) {
				// The token is decoded before format re-encodes it, which avoids double encoding:
				// a token passed as "x%3Dy" is sent as "x%3Dy", not "x%253Dy".
				accessToken = URLDecoder.decode(accessToken, "UTF-8");
			}
			streamParams.add(new BasicNameValuePair("access_token", accessToken));
			
			// format form-encodes these values, so a title of "my chat" goes out as title=my+chat.
			streamParams.add(new BasicNameValuePair("type", activityType));
			streamParams.add(new BasicNameValuePair("title", title));
			
			
			uri = URIUtils.createURI("https", "chatservice.example", 443, "/apps/appchat/act/fetch", URLEncodedUtils.format(streamParams, "UTF-8"), null);
			streamGet = new HttpGet(uri);
			HttpResponse httpResponse = anarHttpClient.execute(streamGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder("");
			// The inner finally closes the reader even when readLine throws, before the outer
			// catch logs the error.
			try {
				String l = "";
				String nl = System.getProperty("line.separator");
				while ((l = in.readLine()) != null) {
					sb.append(l).append(nl);
				}
			} finally {
				in.close();
			}
			json = sb.toString();
			// jObj is set only here, so any earlier exception leaves it null for the return below.
			jObj = new JSONObject(json);

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (URISyntaxException e) {

			e.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return jObj;
	}

}
