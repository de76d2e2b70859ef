package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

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

/**
 * An Async Task used to fetch Discussions via a JSON HTTP request.
 * 
 * It takes a Context object as an argument. Calling <code>execute</code> method
 * on the Asynctask, you should pass String, String parameters, in that
 * order.
 * 
 * @param String
 *            - The access token
 * @param String
 *            - The update; can be null
 * 
 * 
 * @return - A <code>JSONObject</code> including all of the received discussion
 *         data information
 */

public class FetchDiscsAsync extends AsyncTask<String, Void, JSONObject> {

	private InputStream is = null;
	private JSONObject jObj = null;
	private String json = "";
	private String accessToken, update;
	private URI uri;
	private HttpGet discGet;

	private DatabaseHelper dbHelper = null;
	private HttpClient anarHttpClient;

	public FetchDiscsAsync(Context context) {

		dbHelper = new DatabaseHelper(context);
		anarHttpClient = new DefaultHttpClient();
		anarHttpClient.getParams().setParameter("http.protocol.cookie-policy",
				"compatibility");
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		this.accessToken = params[0];
		this.update = params[1];

		// Building HTTP Get request
		try {

			List<NameValuePair> streamParams = new ArrayList<NameValuePair>();

			if (accessToken != null) {
				this.accessToken = URLDecoder.decode(accessToken, "UTF-8");
			}
			streamParams.add(new BasicNameValuePair("access_token", accessToken));
			streamParams.add(new BasicNameValuePair("sendSubscriptionMessage",
					"1"));

			this.uri = URIUtils.createURI("https", "messenger.example", 443,
					"/apps/appanar/discussion/list",
					URLEncodedUtils.format(streamParams, "UTF-8"), null);

			this.discGet = new HttpGet(uri);
			HttpResponse httpResponse = anarHttpClient.execute(this.discGet);
			HttpEntity httpEntity = httpResponse.getEntity();
			this.is = httpEntity.getContent();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}

		// Reading the response of the HTTP Get request into a character string
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder("");
			String line = null;
			String NL = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				sb.append(line).append(NL);
			}
			reader.close();

			this.json = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			ServerCall.close(is);
		}

		// Try to parse the string to a JSON object
		try {
			this.jObj = new JSONObject(this.json);
			this.dbHelper.open();

			// If an update value exists call InsertTable with it. Otherwise,
			// call it with a null value
			if (this.update != null) {
				dbHelper.InsertInboxTable(this.jObj, this.update);
			} else {
				dbHelper.InsertInboxTable(this.jObj, null);
			}

			this.dbHelper.close();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return this.jObj;
	}
}
