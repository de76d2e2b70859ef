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

public class CreateDiscussionAsync extends AsyncTask<ArrayList<String>, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(ArrayList<String>... params) {
		ArrayList<String> send = params[0];
		try {
			HttpPost createPost = new HttpPost("http://chatservice.example/apps/appchat/discussion/create?access_token=" + send.get(0));
			List<NameValuePair> createParams = new ArrayList<NameValuePair>();
			if (send.get(1) != null)
				createParams.add(new BasicNameValuePair("title", send.get(1)));
			for (String userId : send.subList(2, send.size()))
				createParams.add(new BasicNameValuePair("participants[]", userId));
			createPost.setEntity(new UrlEncodedFormEntity(createParams, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(createPost);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
