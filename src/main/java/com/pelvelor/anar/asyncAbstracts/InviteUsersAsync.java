/*
 * Adds participants to a discussion from one list: the token is at index 0, the discussion id at
 * index 1, and the user ids follow.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class InviteUsersAsync extends AsyncTask<ArrayList<String>, Void, JSONObject> {

	@Override
	protected JSONObject doInBackground(ArrayList<String>... params) {
		ArrayList<String> send = params[0];
		List<NameValuePair> inviteParams = ServerCall.pairs("discussionId", send.get(1));
		// Each id becomes a repeated participants[] field; the list needs at least two elements,
		// and with exactly two no participant is sent.
		for (String userId : send.subList(2, send.size()))
			inviteParams.add(new BasicNameValuePair("participants[]", userId));
		return ServerCall.post("https://chatservice.example/apps/appchat/discussion/invite?access_token=" + send.get(0), inviteParams);
	}
}
