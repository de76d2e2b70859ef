/*
 * Refreshes a user's stored name and picture from the result of ProfileDataAsync. doInBackground
 * starts a ProfileData task with the access token and user id, then returns the id at once without
 * waiting. The nested task's onPostExecute writes the fetched values through the DatabaseHelper
 * that the caller supplied.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserAsync extends AsyncTask<String, Void, String> {

	private DatabaseHelper dbHelper;
	private String accessToken;
	private String userId;
	
	public UpdateUserAsync(DatabaseHelper dbHelper){
		this.dbHelper = dbHelper;
	}

	@Override
	protected String doInBackground(String... params) {
		accessToken = params[0];
		userId = params[1];
		ProfileData task = new ProfileData();
		task.execute(accessToken,userId);
		return userId;
	}

	private class ProfileData extends ProfileDataAsync{

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try
			{
				// Only a "success" status updates the user. A null result or a missing key throws
				// and is caught, which leaves the database unchanged.
				if(result.getString("status").equals("success"))
				{
					dbHelper.open();
					dbHelper.updateUser(
							result.getJSONObject("user").getString("id"), 
							result.getJSONObject("user").getString("fullName"), 
							result.getJSONObject("user").getJSONObject("profilePicture").getString("url"));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
	}
}
