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

/**
 * An Async Task to get any messages that have been skipped by the server via
 * HTTP JSON request.
 * 
 * Calling <code>execute</code> method on the AsynTask, you should pass String,
 * String, String, String parameters, in that order.
 * 
 * @param String
 *            - The access token
 * @param String
 *            - The discussionID
 * @param String
 *            - The lower sequence
 * @param String
 *            - The upper sequence
 * 
 * 
 * @return - A <code>JSONObject</code> including all of the received message
 *         data information
 */

public class GetMissingMessagesAsync extends AsyncTask<String, Void, JSONObject> {

	private InputStream is = null;
	private JSONObject jObj = null;
	private String json = "";
	private String accessToken, discussionId, lowerSeq, upperSeq;
	private URI uri;
	private HttpGet streamGet;

	private HttpClient anarHttpClient;

	public GetMissingMessagesAsync() {

		anarHttpClient = new DefaultHttpClient();
		anarHttpClient.getParams().setParameter("http.protocol.cookie-policy",
				"compatibility");
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		this.accessToken = params[0];
		this.discussionId = params[1];
		this.lowerSeq = params[2];
		this.upperSeq = params[3];

		// Building HTTP Get request
		try {

			List<NameValuePair> streamParams = new ArrayList<NameValuePair>();

			if (accessToken != null) {
				this.accessToken = URLDecoder.decode(accessToken, "UTF-8");
			}
			streamParams.add(new BasicNameValuePair("access_token", accessToken));
			streamParams.add(new BasicNameValuePair("discussionId", discussionId));
			streamParams.add(new BasicNameValuePair("lower", lowerSeq));
			streamParams.add(new BasicNameValuePair("upper", upperSeq));

			this.uri = URIUtils.createURI("https", "messenger.example", 443,
					"/apps/appanar/discussion/getmessagesequence",
					URLEncodedUtils.format(streamParams, "UTF-8"), null);

			this.streamGet = new HttpGet(uri);
			HttpResponse httpResponse = anarHttpClient.execute(this.streamGet);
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
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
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
			ServerCall.close(reader);
		}

		// Try to parse the string to a JSON object
		try {
			this.jObj = new JSONObject(this.json);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return this.jObj;
	}
}
