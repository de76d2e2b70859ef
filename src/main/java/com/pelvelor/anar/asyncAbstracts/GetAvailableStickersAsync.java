/*
 * Builds a GET request to the sticker list endpoint from five string parameters, reads the
 * response body into a string and parses it into a JSONObject, which is returned. Each of the
 * three stages catches and prints its own exceptions, and the next stage runs anyway. If the
 * request or the read fails, json stays "" and parsing fails, so the task returns null.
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
 * 
 * An Async Task to fetch available stickers via HTTP JSON request
 * 
 * @return - A <code>JSONObject</code> including all of the received stickers
 *         information.
 */
public class GetAvailableStickersAsync extends AsyncTask<String, Void, JSONObject> {

	private InputStream is = null;
	private JSONObject jObj = null;
	private String json = "";

	private HttpClient anarHttpClient;

	public GetAvailableStickersAsync() {

		anarHttpClient = new DefaultHttpClient();
		anarHttpClient.getParams().setParameter("http.protocol.cookie-policy",
				"compatibility");
	}

	@Override
	protected JSONObject doInBackground(String... params) {

		// Expected order is token, offset, limit, platform, filter; fewer than five values throws
		// ArrayIndexOutOfBoundsException here, before any try block.
		String access_token = params[0];
		String offset = params[1];
		String limit = params[2];
		String platform = params[3];
		String filter = params[4];

		// Building HTTP Get request
		try {

			List<NameValuePair> streamParams = new ArrayList<NameValuePair>();

			// The token is decoded because URLEncodedUtils.format encodes it again; an already
			// encoded "%2B" would otherwise be sent as "%252B".
			if (access_token != null) {
				access_token = URLDecoder.decode(access_token, "UTF-8");
			}
			streamParams.add(new BasicNameValuePair("access_token", access_token));
			streamParams.add(new BasicNameValuePair("platform", platform));

			// Null limit, offset and filter are left out of the query, while access_token and
			// platform are always added, even when null.
			if (limit != null) {
				streamParams.add(new BasicNameValuePair("limit", limit));
			}

			if (offset != null) {
				streamParams.add(new BasicNameValuePair("offset", offset));
			}

			if (filter != null) {
				streamParams.add(new BasicNameValuePair("filter", filter));
			}

			URI uri = URIUtils.createURI("https", "messenger.example", 443,
					"/apps/appanar/sticker/list",
					URLEncodedUtils.format(streamParams, "UTF-8"), null);

			HttpGet streamGet = new HttpGet(uri);

			// If execute or getContent throws, is stays null, the reader below throws, that
			// exception is caught, and json keeps its initial "".
			this.is = anarHttpClient.execute(streamGet).getEntity().getContent();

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
			// The body is decoded as ISO-8859-1, and a line separator is appended after each line,
			// including the last one.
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
			// An empty or non-JSON body throws JSONException here, so jObj stays null.
			this.jObj = new JSONObject(this.json);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return this.jObj;
	}

}
