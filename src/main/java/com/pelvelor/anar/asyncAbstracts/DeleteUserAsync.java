/*
 * Deletes one user from a discussion in the background, using a helper the caller supplies. It
 * takes the discussion id and then the user id, and it returns the discussion id.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

public class DeleteUserAsync extends AsyncTask<String, Void, String> {

	private DatabaseHelper dbHelper;
	private String discussionId ;
	private String userId;
	
	public DeleteUserAsync(DatabaseHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	@Override
	protected String doInBackground(String... params) {
		
		discussionId = params[0];
		userId = params[1];
		
		dbHelper.open();
		dbHelper.deleteUser(discussionId, userId);
		
		return discussionId;
	}
}
