/*
 * Creates a discussion from one list: index 0 is the access token, index 1 an optional title, and
 * the rest are participant ids.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateDiscussionAsync extends AsyncTask<ArrayList<String>, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(ArrayList<String>... params) {
		ArrayList<String> send = params[0];
		List<NameValuePair> createParams = ServerCall.pairs();
		// A null title is left out of the form rather than sent empty.
		if (send.get(1) != null)
			createParams.add(new BasicNameValuePair("title", send.get(1)));
		// The list needs at least two elements; for example, [token, null, u1, u2] posts
		// participants[]=u1 and participants[]=u2 with no title.
		for (String userId : send.subList(2, send.size()))
			createParams.add(new BasicNameValuePair("participants[]", userId));
		return ServerCall.post("https://chatservice.example/apps/appchat/discussion/create?access_token=" + send.get(0), createParams);
	}
}
