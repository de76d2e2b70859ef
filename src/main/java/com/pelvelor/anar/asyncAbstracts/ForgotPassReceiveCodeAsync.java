package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ForgotPassReceiveCodeAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			HttpPost forgotPost = new HttpPost("http://api.example/apps/appanar/user/forgotpass/sendcode");
			List<NameValuePair> forgotParams = new ArrayList<NameValuePair>();
			forgotParams.add(new BasicNameValuePair("number", params[0]));
			forgotParams.add(new BasicNameValuePair("numberCode", params[1]));
			forgotPost.setEntity(new UrlEncodedFormEntity(forgotParams, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(forgotPost);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
