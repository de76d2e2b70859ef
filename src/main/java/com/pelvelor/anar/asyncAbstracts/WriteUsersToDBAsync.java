/*
 * Stores the participants of one discussion in the local database on a background thread. The
 * caller passes the discussion id as the first argument and a JSON text as the second. When type
 * is "GROUP" that text is parsed as an array of users; otherwise it is parsed as one user object.
 * Each user's id, fullName, profilePicture.url and model go to insertUsers, and the discussion id
 * becomes the task's result.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteUsersToDBAsync extends AsyncTask<String,Void,String> {

    private DatabaseHelper dbHelper;
    private JSONArray participants;
    private JSONObject participantObj;
    private String type;
    private String discussionId;

    public WriteUsersToDBAsync(String type, Context context) {
        dbHelper  = new DatabaseHelper(context);
        this.type = type;
    }

    @Override
    protected String doInBackground(String... param) {
        try {
            discussionId = param[0];
            dbHelper.open();
            // The match is exact, so any other value of type, including "group" in lower case,
            // takes the single-object path.
            if (type.equals("GROUP")) {
                participants = new JSONArray(param[1]);
                for (int i = 0; i < participants.length(); i++) {
                    JSONObject jsonObject = participants.getJSONObject(i);
                    dbHelper.insertUsers(discussionId, jsonObject.getString("id"),
                            jsonObject.getString("fullName"),
                            jsonObject.getJSONObject("profilePicture").getString("url"),
                            jsonObject.getString("model")
                    );
                }
            } else {
                participantObj = new JSONObject(param[1]);
                dbHelper.insertUsers(discussionId, participantObj.getString("id"),
                        participantObj.getString("fullName"),
                        participantObj.getJSONObject("profilePicture").getString("url"),
                        participantObj.getString("model")
                );
            }
        } catch (JSONException e) {
            // A bad element stops the loop partway, and this code does not undo the users already
            // inserted. The database is still closed and the id is still returned.
            e.printStackTrace();
        }
        dbHelper.close();
        return discussionId;
    }
}
