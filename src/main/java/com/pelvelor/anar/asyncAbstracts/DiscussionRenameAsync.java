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

public class DiscussionRenameAsync extends AsyncTask<String, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			HttpPost renamePost = new HttpPost("http://chatservice.example/apps/appchat/discussion/rename?access_token=" + params[0]);
			List<NameValuePair> renameParams = new ArrayList<NameValuePair>();
			renameParams.add(new BasicNameValuePair("discussionId", params[1]));
			renameParams.add(new BasicNameValuePair("title", params[2]));
			renamePost.setEntity(new UrlEncodedFormEntity(renameParams, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(renamePost);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
