/*
 * Deletes a discussion in the background. It first drops the discussion's id from a
 * comma-separated topic list in shared preferences and broadcasts an unsubscribe request for it.
 * It then deletes the discussion from the database and returns its id.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

public class DeleteDiscussionDBAsync extends AsyncTask<String, Void, String> {

	private DatabaseHelper dbHelper;
	private String discussionId ;
	private Context mContext;
	private SharedPreferences groupTopicsPref;
	
	public DeleteDiscussionDBAsync(Context context) {
		mContext = context;
		dbHelper = new DatabaseHelper(context);
		groupTopicsPref = context.getSharedPreferences("anar_topics",
				Context.MODE_PRIVATE);
		
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		discussionId = params[0];
		removeGroupChatTopics(discussionId);
		dbHelper.open();
		dbHelper.deleteDiscussion(discussionId);
		dbHelper.close();
		
		return discussionId;
	}
	
	public void removeGroupChatTopics(String topic) {

		SharedPreferences.Editor saveTopic = groupTopicsPref.edit();
		String topicsPref = groupTopicsPref.getString("topics", "");
		int size = groupTopicsPref.getInt("topic_size", 0);
		String topics;

		StringBuilder kept = new StringBuilder();
		boolean found = false;
		// Matching trims each part, but kept parts keep their spacing, so removing b from "a, b,
		// c" leaves "a, c"; every matching part is dropped.
		for (String part : topicsPref.split(",")) {
			if (part.trim().equals(topic)) {
				found = true;
				continue;
			}
			if (kept.length() > 0) {
				kept.append(",");
			}
			kept.append(part);
		}

		if (found) {
		
			// The count is lowered by one only when a part matched.
			saveTopic.putInt("topic_size", size - 1);
		}

		topics = kept.toString();

		saveTopic.putString("topics", topics);

		saveTopic.commit();

		// The broadcast is sent even when the topic was not in the list.
		Intent mqttSubscribeDiscTopics = new Intent("unsubscribe disc topics");
		mqttSubscribeDiscTopics.putExtra("discussionTopics", topic);
		mContext.sendBroadcast(mqttSubscribeDiscTopics);
	}
}
