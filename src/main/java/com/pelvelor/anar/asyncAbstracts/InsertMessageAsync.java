/*
 * Stores a batch of discussion messages in the local database off the main thread, then sets the
 * inbox flag for that discussion. The constructor fixes type, firstStart and updateInboxTable.
 * doInBackground takes discussionId, title, discType and a JSON string, and onPostExecute receives
 * the discussionId it returns.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class InsertMessageAsync extends AsyncTask<String, Void, String>
{
	private DatabaseHelper dbHelper;
	private Context context;
	private String type;
	private boolean firstStart;
	private String discussionId;
	private String title;
	private String discType;
	private JSONObject json;
	private String updateInboxTable;

	
	public InsertMessageAsync(Context context, String type, boolean firstStart, String updateInboxTable)
	{
		this.dbHelper = new DatabaseHelper(context);
		this.type = type;
		this.context = context;
		this.firstStart = firstStart;
		this.updateInboxTable = updateInboxTable;
	}
	
	@Override
	protected String doInBackground(String... params) {
		try {
		discussionId = params[0];
		title = params[1];
		discType = params[2];
		json = new JSONObject(params[3]);
		dbHelper.open();
		// Any type other than "SINGLE" passes the parsed JSON to InsertMissingMessages, while
		// "SINGLE" skips the insert but still reaches setInboxFlag afterward.
		if(!type.equals("SINGLE")){
			dbHelper.InsertMissingMessages(json, firstStart, discussionId, title, discType, updateInboxTable);
		}
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		// This is returned even when params[3] fails to parse, so onPostExecute still flags this
		// id.
		return discussionId;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The helper opened in doInBackground is closed only here, after the flag is set.
		dbHelper.setInboxFlag(result);		
		dbHelper.close();
	}
	
}
