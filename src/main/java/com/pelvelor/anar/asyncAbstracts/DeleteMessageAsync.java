/*
 * Deletes messages of discussion params[1] with access token params[0], either a batch given to
 * the constructor or the single id params[2].
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class DeleteMessageAsync extends AsyncTask<String, Void, JSONObject> {

	/**
	 * Ids to delete as a batch; null switches to the single-message form.
	 */
	private ArrayList<String> messageIds;

	public DeleteMessageAsync(ArrayList<String> messageIds) {
		this.messageIds = messageIds;
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		List<NameValuePair> deleteParams = ServerCall.pairs("discussionId", params[1]);
		// With a list, each id goes out as a repeated messageIds[] field, and an empty list sends
		// none; with null, params[2] is required and sent as messageId.
		if (messageIds != null)
			for (String messageId : messageIds)
				deleteParams.add(new BasicNameValuePair("messageIds[]", messageId));
		else
			deleteParams.add(new BasicNameValuePair("messageId", params[2]));
		return ServerCall.post("https://chatservice.example/apps/appchat/discussion/deletemessage?access_token=" + params[0], deleteParams);
	}
}
