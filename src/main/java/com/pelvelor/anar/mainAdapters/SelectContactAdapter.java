/*
 * Backs a contact picker whose rows come from two sources. When searchList has entries they are
 * shown; otherwise defaultList is shown, which setdefaultUsers fills from a database cursor and
 * setFollowingUsers fills from pages of followed users. Picking a user through updateSelectedList
 * adds or removes them from selectedList, in single or multi mode. It then makes sure that user is
 * in defaultList and clears the search, so the default list with the new choice is shown. Users
 * are matched by id throughout, and selected rows get a mark and a grey background.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.R;
import com.pelvelor.anar.UserObject;
import com.pelvelor.anar.dataUtils.UserDetails;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactAdapter extends BaseAdapter {
	/**
	 * Whenever this list is not empty, it replaces defaultList in getCount, getItem and getView.
	 */
	private ArrayList<UserObject> searchList = new ArrayList<UserObject>();
	private ArrayList<UserObject> selectedList = new ArrayList<UserObject>();
	private ArrayList<UserObject> defaultList = new ArrayList<UserObject>();
	/**
	 * Counts every following entry received, including ones skipped as duplicates, so the server
	 * offset keeps moving forward.
	 */
	private int followingOffset = 0;

	private LayoutInflater mInflater = null;
	private ImageLoader imageLoader;
	private boolean canMultiSelect;
	private UserDetails userDetails;

	public SelectContactAdapter(Context c, boolean canMultiSelect) {
		this.canMultiSelect = canMultiSelect;
		imageLoader = AnarController.getInstance().getImageLoader();
		userDetails = new UserDetails(c);
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return (searchList.size() > 0) ? searchList.size() : defaultList.size();
	}

	@Override
	public UserObject getItem(int position) {
		return (searchList.size() > 0) ? searchList.get(position) : defaultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 for every row, so the id does not identify a row.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.select_contact_cell, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.select_contact_cell_text);
			holder.profilePicture = (NetworkImageView) convertView.findViewById(R.id.select_contact_cell_image);
			holder.profilePicture.setDefaultImageResId(R.drawable.no_pic);
			holder.profilePicture.setErrorImageResId(R.drawable.no_pic);
			holder.selectionMark=(ImageView)convertView.findViewById(R.id.select_contact_selection_mark);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		try {
			UserObject userObj;
			if (searchList.size() > 0) {
				userObj = searchList.get(position);
			} else {
				userObj = defaultList.get(position);
			}
			holder.name.setText(userObj.getName());
			holder.profilePicture.setImageUrl(userObj.getUrl(), imageLoader);
			// Selection is matched by user id, so a user is marked even when the row and the
			// selected entry are different objects.
			if (isSelected(userObj)){
				holder.selectionMark.setVisibility(View.VISIBLE);
				convertView.setBackgroundColor(Color.parseColor("#33adadad"));
			}
			else{
				convertView.setBackgroundColor(Color.parseColor("#fafafa"));
				holder.selectionMark.setVisibility(View.GONE);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Linear scan of selectedList by id; returns false when nothing is selected.
	 */
	private boolean isSelected(UserObject userObj) {
		boolean there = false;
		if (selectedList.size() > 0) {
			for (int i = 0; i < selectedList.size(); i++) {
				UserObject temp = selectedList.get(i);
				if (temp.getId().equals(userObj.getId())) {
					there = true;
					break;
				} else
					there = false;
			}
		}
		return there;
	}

	static class ViewHolder {
		TextView name;
		NetworkImageView profilePicture;
		ImageView selectionMark;
	}

	public void clean() {
		searchList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Replaces the search results. If a JSON error stops parsing, the rows parsed so far stay, and
	 * listeners are notified.
	 */
	public void getResults(JSONObject result) {
		// Clearing first makes the new results replace the old ones. A null argument is caught by
		// the general catch, which logs it without notifying listeners.
		searchList.clear();
		try {
			JSONArray jArray = result.getJSONArray("users");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				JSONObject profObj = obj.getJSONObject("profilePicture");
				searchList.add(new UserObject(obj.getString("id"), profObj.getString("url"), obj.getString("fullName")));
			}
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles a user by id. Example in single-select mode: [A] then tap B gives [B], and tapping B
	 * again gives []. In multi-select mode, [A] then tap B gives [A,B].
	 */
	public void updateSelectedList(UserObject userObject) {
		int row = 0;
		boolean there = false;
		if (selectedList.size() > 0) {
			for (int i = 0; i < selectedList.size(); i++) {
				UserObject temp = selectedList.get(i);
				if (temp.getId().equals(userObject.getId())) {
					row = i;
					there = true;
					break;
				} else
					there = false;
			}
			if (there)
				selectedList.remove(row);
			else {
				if (canMultiSelect){
					selectedList.add(userObject);
				}else{
					selectedList.clear();
					selectedList.add(userObject);
				}
			}
		} else {
			selectedList.add(userObject);
		}
		// Keeps a user picked from search results visible, because clean switches the view back to
		// the default list.
		isIntheList(userObject);
		// Clears the search and notifies, so the redraw shows the default list with the updated
		// marks.
		clean();
	}

	/**
	 * Puts a user not already present at the top of defaultList, matched by id.
	 */
	private void isIntheList(UserObject userObject) {
		boolean there = false;
		if (defaultList.size() > 0) {
			for (int i = 0; i < defaultList.size(); i++) {
				UserObject temp = defaultList.get(i);
				if (temp.getId().equals(userObject.getId())) {
					there = true;
					break;
				} else
					there = false;
			}
			if (!there) 
				defaultList.add(0, userObject);
		} else {
			defaultList.add(userObject);
		}
	}

	/**
	 * Returns the adapter's own list, so later toggles show up in it.
	 */
	public ArrayList<UserObject> returnSelected(){
		return selectedList;
	}

	/**
	 * Reads every row from the first onward, skipping the signed-in user's id. Rows are added
	 * without a duplicate check, and listeners are not notified.
	 */
	public void setdefaultUsers(Cursor users) {
		users.moveToFirst();
		while (!users.isAfterLast()) {
			if (!(userDetails.returnUserId().equals(users.getString(users.getColumnIndex("userId")))))
				defaultList.add(new UserObject(users.getString(users.getColumnIndex("userId")), users.getString(users
						.getColumnIndex("userUrl")), users.getString(users.getColumnIndex("fullName")), users
						.getString(users.getColumnIndex("model")), 0));
			users.moveToNext();
		}
	}

	public void setFollowingUsers(JSONArray jsonArr) {
		try {
			// The count is added before parsing, so entries after a JSON error are still counted.
			followingOffset += jsonArr.length();
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject obj = jsonArr.getJSONObject(i);

				isIntheListAddBottom(new UserObject(obj.getString("id"), obj.getJSONObject("profilePicture").getString(
						"url"), obj.getString("fullName")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	/**
	 * Same id check as isIntheList, but a new user goes to the bottom, below the existing entries.
	 */
	private void isIntheListAddBottom(UserObject userObject) {
		boolean there = false;
		if (defaultList.size() > 0) {
			for (int i = 0; i < defaultList.size(); i++) {
				UserObject temp = defaultList.get(i);
				if (temp.getId().equals(userObject.getId())) {
					there = true;
					break;
				} else
					there = false;
			}
			if (!there) 
				defaultList.add(userObject);
		} else {
			defaultList.add(userObject);
		}
	}

	/**
	 * Returned as text, ready to be sent as the offset for the next page of followed users.
	 */
	public String returnFollowingOffset() {
		return String.valueOf(followingOffset);
	}

}
