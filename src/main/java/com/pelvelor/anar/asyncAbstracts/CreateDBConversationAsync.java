/*
 * Inserts one conversation row in the background from five string parameters: discussion id,
 * title, numeric type, URL and user id, in that order.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

public class CreateDBConversationAsync extends AsyncTask<String, Void, String> {

	private DatabaseHelper dbHelper;
	private String discussionId ;
	private String title ;
	private int discType;
	private String url ;
	private String userId;
	
	public CreateDBConversationAsync(Context context) {
		dbHelper = new DatabaseHelper(context);
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		discussionId = params[0];
		title = params[1];
		// The type arrives as text, so a non-numeric value throws NumberFormatException.
		discType = Integer.valueOf(params[2]);
		url = params[3];
		userId = params[4];
		
		dbHelper.open();
		dbHelper.insertNewConversation(discussionId, title, discType, url, userId);
		dbHelper.close();
		
		return null;
	}
}
