package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Async Task used to insert inbox information to the Database in background.
 * 
 * It takes a Context object as an argument. Calling <code>execute</code> method
 * on the Asynctask, you should pass a JSON <code>String</code> parameter
 * 
 * @param String
 *            - The information of a discussion to be saved into the Database
 * 
 * 
 * @return - A <code>String</code> which is the discussionID of the new
 *         discussion, which is also saved into Shared Preferences.
 */

public class InsertInboxAsync extends AsyncTask<String, Void, String> {

	private DatabaseHelper dbHelper;

	private JSONObject jsonObject;
	private String lastmBody, title, discussionId, senderUrl, senderId;
	private int discType, lastmDateSec, lastmDateMilli, membershipStatus, isRead,
			isReply, canReply = 1;
	private SharedPreferences groupTopicsPref;

	public InsertInboxAsync(Context context) {

		dbHelper = new DatabaseHelper(context);
		groupTopicsPref = context.getSharedPreferences("anar_topics",
				Context.MODE_PRIVATE);
	}

	@Override
	protected String doInBackground(String... params) {

		// Parsing the passed JSON string
		try {
			jsonObject = new JSONObject(params[0]);
			discussionId = jsonObject.getJSONObject("discussion")
					.getString("id");
			JSONObject temp = jsonObject.getJSONObject("discussion")
					.getJSONObject("info");
			title = temp.getString("title");
			lastmBody = null;
			senderUrl = null;
			senderId = null;
			lastmDateSec = temp.getJSONObject("updatedDate").getInt("sec");
			lastmDateMilli = temp.getJSONObject("updatedDate").getInt("usec");
			discType = temp.getInt("discussionType");
			membershipStatus = temp.getInt("membershipStatus");
			isRead = temp.getBoolean("isRead") ? 1 : 0;
			isReply = temp.getBoolean("isReply") ? 1 : 0;
			if (discType == 1) {
				title = temp.getJSONObject("otherParticipant").getString(
						"fullName");
			}

			// Open the database and insert the needed values, then close it
			dbHelper.open();
			dbHelper.InsertInboxTable(discussionId, title, lastmBody, senderUrl,
					senderId, lastmDateSec, lastmDateMilli, discType,
					membershipStatus, isRead, isReply, canReply);
			dbHelper.close();

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// Save the discussionID into Shared Preferences
		saveGroupChatTopics(discussionId);

		return discussionId;
	}

	/**
	 * A helper method to save the discussionID into Shared Preferences
	 * 
	 * @param String
	 *            - The discussionID to be saved
	 */
	private void saveGroupChatTopics(String discussionID) {

		SharedPreferences.Editor savetopic = groupTopicsPref.edit();
		int size = groupTopicsPref.getInt("topic_size", 0);
		if (size > 0) {
			discussionID = "," + discussionID;
		}
		discussionID = groupTopicsPref.getString("topics", "") + discussionID;
		savetopic.putInt("topic_size", size + 1);
		savetopic.putString("topics", discussionID);
		savetopic.commit();

	}

}
