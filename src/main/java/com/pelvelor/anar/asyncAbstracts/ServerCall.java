package com.pelvelor.anar.asyncAbstracts;

import java.io.IOException;
import java.io.Closeable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Requests of the tasks below, made as their sibling tasks make them: the JSON reply, or null when the
 * connection or the reply failed.
 */
final class ServerCall {

	/** GET https://host/path, the access token (URL-decoded first) and the other name/value pairs as its query. */
	static JSONObject get(String host, String path, String accessToken, String... query) {
		try {
			if (accessToken != null)
				accessToken = URLDecoder.decode(accessToken, "UTF-8");
			List<NameValuePair> pairs = pairs("access_token", accessToken);
			pairs.addAll(pairs(query));
			return reply(new HttpGet(URIUtils.createURI("https", host, 443, path, URLEncodedUtils.format(pairs, "UTF-8"), null)));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	/** POST of a form to url. */
	static JSONObject post(String url, List<NameValuePair> form) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			return reply(post);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}

	static List<NameValuePair> pairs(String... namesAndValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		return pairs;
	}

	/** Closes a reply's stream or reader, if there is one; a failure to close is only printed. */
	static void close(Closeable in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static JSONObject reply(HttpUriRequest request) throws Exception {
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity()));
	}
}
