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

public class ForgotPassSendCodeAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			HttpPost checkPost = new HttpPost("http://api.example/apps/appanar/user/forgotpass/checkcode");
			List<NameValuePair> checkParams = new ArrayList<NameValuePair>();
			checkParams.add(new BasicNameValuePair("phone", params[0]));
			checkParams.add(new BasicNameValuePair("code", params[1]));
			checkPost.setEntity(new UrlEncodedFormEntity(checkParams, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(checkPost);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
