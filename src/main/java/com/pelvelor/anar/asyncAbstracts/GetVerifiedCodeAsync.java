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

public class GetVerifiedCodeAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			HttpPost numberPost = new HttpPost("http://api.example/apps/appanar/user/number/sendcode?access_token=" + params[0]);
			List<NameValuePair> numberParams = new ArrayList<NameValuePair>();
			numberParams.add(new BasicNameValuePair("number", params[1]));
			numberParams.add(new BasicNameValuePair("numberCode", params[2]));
			numberPost.setEntity(new UrlEncodedFormEntity(numberParams, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(numberPost);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
