/*
 * Stores a received message for a discussion and uses sequence numbers to detect a gap. With no
 * stored sequence (-1), or when the new number is at most one above the last one, the message is
 * inserted and the inbox row is updated at once. Otherwise GetMissing fetches the range from the
 * server. When it completes, Insert stores that batch, and after that its onPostExecute inserts
 * the original message and broadcasts it. Both nested tasks read the outer fields json,
 * discussionId, title, discType and context, which doInBackground sets before it starts them.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.OAuthHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A wrapper class around DatabaseHelper used for inserting received messages
 * in background
 * 
 * It takes a Context object as its argument. By calling
 * <code>execute</code> method, the parameter String need to be passed are as
 * follows:
 * 
 * @param String
 *            - discussionID
 * @param String
 *            - discTitle
 * @param String
 *            - discType
 * @param String
 *            - the message as a JSON string
 * 
 */

public class InsertMQTTWrapper extends AsyncTask<String, Void, String> {

	private DatabaseHelper dbHelper;
	private JSONObject json;
	private Context context;
	private String discussionId;
	private String discType;
	private String title;

	private OAuthHandler oAuth;

	public InsertMQTTWrapper(Context c) {

		this.context = c;
		dbHelper = new DatabaseHelper(c);
		this.oAuth = new OAuthHandler(c);
	}

	@Override
	protected String doInBackground(String... params) {

		try {
			discussionId = params[0];
			title = params[1];
			discType = params[2];

			json = new JSONObject(params[3]);
			dbHelper.open();
			try {
			// Example: last stored 5 and incoming 6 gives a difference of 1, so the message is
			// inserted directly; incoming 9 gives 4, so range 5 to 9 is fetched. Equal or older
			// numbers also give a difference of at most 1.
			int currentSequence = json.getInt("sequenceNumber");
			int lastSequence = dbHelper.getLastSequence(discussionId);
			if (lastSequence == -1 || (currentSequence - lastSequence) <= 1) {

				dbHelper.InsertMessages(json, discussionId);
				dbHelper.updateInboxTable(json, discussionId, title, discType,
						0);
			} else {
				// Fetch the missing sequence of messages
				GetMissing hey = new GetMissing(discussionId);

				// The arguments follow the GetMissingMessagesAsync order: token, discussionId,
				// lower, upper.
				hey.execute(this.oAuth.tokenReturn(),

				discussionId,

				String.valueOf(lastSequence),

				String.valueOf(currentSequence));
			}
			} finally {
				// The database is closed on both paths. It is also closed when getInt throws; that
				// JSONException then reaches the outer catch.
				dbHelper.close();
			}

		} catch (JSONException e) {

			e.printStackTrace();

		}

		return discussionId;

	}

	private class GetMissing extends GetMissingMessagesAsync {

		private String discussionId;

		public GetMissing(String discId) {

			this.discussionId = discId;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			// If result is null, toString throws, the exception is caught below, and no Insert
			// task runs.
			super.onPostExecute(result);
			try {

				Insert hello = new Insert(InsertMQTTWrapper.this.context,
						"GROUP", false, "notupdateInbox");

				hello.execute(

				discussionId, InsertMQTTWrapper.this.title,
						InsertMQTTWrapper.this.discType, result.toString());

			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	}

	private class Insert extends InsertMessageAsync {

		public Insert(Context context, String type, boolean forward,
				String updateInbox) {

			super(context, type, forward, updateInbox);

		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// The helper was closed in doInBackground, so it is reopened here. The triggering
			// message is stored only after the fetched batch.
			InsertMQTTWrapper.this.dbHelper.open();
			InsertMQTTWrapper.this.dbHelper.InsertMessages(
					InsertMQTTWrapper.this.json,
					InsertMQTTWrapper.this.discussionId);
			InsertMQTTWrapper.this.dbHelper.updateInboxTable(
					InsertMQTTWrapper.this.json,
					InsertMQTTWrapper.this.discussionId,
					InsertMQTTWrapper.this.title,
					InsertMQTTWrapper.this.discType, 0);

			InsertMQTTWrapper.this.dbHelper.close();
			// The Intent action is the discussion ID, so a receiver must register for that exact
			// string.
			Intent newMSG = new Intent(InsertMQTTWrapper.this.discussionId);
			try {
				newMSG.putExtra("NewMessage",
						InsertMQTTWrapper.this.json.getString("messageId"));

			} catch (JSONException e) {

				e.printStackTrace();
			}
			InsertMQTTWrapper.this.context.sendBroadcast(newMSG);

		}
	}
}
