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

public class DeleteConvoAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			HttpPost leavePost = new HttpPost("http://chatservice.example/apps/appchat/discussion/leave?access_token=" + params[0]);
			List<NameValuePair> leaveParams = new ArrayList<NameValuePair>();
			leaveParams.add(new BasicNameValuePair("discussionId", params[1]));
			leavePost.setEntity(new UrlEncodedFormEntity(leaveParams, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(leavePost);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
