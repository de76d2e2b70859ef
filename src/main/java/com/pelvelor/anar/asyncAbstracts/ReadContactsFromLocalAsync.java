/*
 * Loads every row of the local contacts cursor into ContactObject instances in the background and
 * returns them as a list. doInBackground opens the helper, walks the cursor from the first row to
 * the last, turns the integer flag columns into booleans, and closes the cursor and the helper
 * before returning. A null cursor gives a null result rather than an empty list.
 */
package com.pelvelor.anar.asyncAbstracts;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.dataUtils.ContactObject;

import java.util.ArrayList;

public class ReadContactsFromLocalAsync extends AsyncTask<String, Void, ArrayList<ContactObject>> {

	private DatabaseHelper db;
	private ArrayList<ContactObject> contacts = new ArrayList<ContactObject>();

	public ReadContactsFromLocalAsync(Context context) {
		db = new DatabaseHelper(context);
	}

	@Override
	protected ArrayList<ContactObject> doInBackground(String... params) {
		db.open();
		Cursor c = db.getContactsCursor("");
		if (c != null) {
			c.moveToFirst();
			String name;
			String number;
			String email;
			String id;
			boolean isAnar;
			String anarId;
			boolean isFollow;
			String uri;
			// The loop runs getCount() times and calls moveToNext after each row, so an empty
			// cursor yields an empty list. Column indexes are looked up by name on every row.
			for (int i = 0; i < c.getCount(); i++) {
				name = c.getString(c.getColumnIndex("fullname"));
				number = c.getString(c.getColumnIndex("phonenumber"));
				email = c.getString(c.getColumnIndex("email"));
				id = c.getString(c.getColumnIndex("contact_id"));
				// Only the value 1 counts as true: 0, 2 or any other stored integer gives false.
				// The is_follow column follows the same rule.
				if (c.getInt(c.getColumnIndex("is_anar")) == 1) {
					isAnar = true;
				} else {
					isAnar = false;
				}
				anarId = c.getString(c.getColumnIndex("anar_id"));
				if (c.getInt(c.getColumnIndex("is_follow")) == 1) {
					isFollow = true;
				} else {
					isFollow = false;
				}
				uri = c.getString(c.getColumnIndex("uri"));
				contacts.add(new ContactObject(id, name, uri, isAnar, isFollow, anarId, number, email));
				c.moveToNext();
			}
			c.close();
			db.close();
			return contacts;
		}
		db.close();
		return null;
	}
}
