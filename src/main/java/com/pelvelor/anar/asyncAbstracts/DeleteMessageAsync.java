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

public class DeleteMessageAsync extends AsyncTask<String, Void, JSONObject> {

	private ArrayList<String> messageIds;

	public DeleteMessageAsync(ArrayList<String> messageIds) {
		this.messageIds = messageIds;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		try {
			HttpPost deletePost = new HttpPost("http://chatservice.example/apps/appchat/discussion/deletemessage?access_token=" + params[0]);
			List<NameValuePair> deleteParams = new ArrayList<NameValuePair>();
			deleteParams.add(new BasicNameValuePair("discussionId", params[1]));
			if (messageIds != null)
				for (String messageId : messageIds)
					deleteParams.add(new BasicNameValuePair("messageIds[]", messageId));
			else
				deleteParams.add(new BasicNameValuePair("messageId", params[2]));
			deletePost.setEntity(new UrlEncodedFormEntity(deleteParams, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(deletePost);
			return new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
		} catch (Exception x) {
			x.printStackTrace();
		}
		return null;
	}
}
