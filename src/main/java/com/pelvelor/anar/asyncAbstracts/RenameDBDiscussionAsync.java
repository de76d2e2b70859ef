/*
 * Renames a discussion in the local database off the main thread. params[0] is the discussion id
 * and params[1] is the new title, and the result is always null.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

public class RenameDBDiscussionAsync extends AsyncTask<String, Void, String> {

	private DatabaseHelper dbHelper;
	private String discussionId;
	private String title;
	
	public RenameDBDiscussionAsync(Context context) {
		dbHelper=new DatabaseHelper(context);
	}
	
	@Override
	protected String doInBackground(String... params) {
		discussionId=params[0];
		title=params[1];
		dbHelper.open();
		dbHelper.changeGroupName(discussionId, title);
		dbHelper.close();
		return null;
	}

}
