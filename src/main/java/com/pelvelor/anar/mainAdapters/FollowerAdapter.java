/*
 * Lists users from a followers or following response. type chooses which JSON array is read, both
 * in the constructor and in addNew, and each entry becomes a UserObject in results. getView shows
 * the name and avatar and tags the avatar with the user id, or with "null" when the row is the
 * signed-in user according to the "userPref" preferences. onClick uses that tag to open
 * UserProfile or LocalProfile, after network and login checks.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.LocalProfile;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.UserObject;
import com.pelvelor.anar.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<UserObject> results = new ArrayList<UserObject>();
	private LayoutInflater mInflater = null;
	private Context context;
	/**
	 * Only 0 ("followers") and 1 ("following") select an array to read.
	 */
	private int type;
	/**
	 * Overwritten with each parsed entry, so after construction it holds the last entry. addNew
	 * only checks it for null, so an adapter built from a null response never accepts more pages.
	 */
	private JSONObject jSon = null;
	private NetworkHandler networkHandlerFollowersPageObject;
	private OAuthHandler oAuthHandlerFollowersPageObject;
	private ImageLoader imageLoader;
	private SharedPreferences userPrefs;

	/**
	 * Followers Constructor
	 * @param context Context
	 * @param jSon JSONObject
	 * @param type 0 for followers, 1 for following
     */
	public FollowerAdapter(Context context, JSONObject jSon, int type) {
		this.context = context;
		this.jSon = jSon;
		this.type = type;
		networkHandlerFollowersPageObject = new NetworkHandler(context);
		oAuthHandlerFollowersPageObject = new OAuthHandler(context);
		imageLoader = AnarController.getInstance().getImageLoader();
		userPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		handleJson();
	}

	/**
	 * Method to handle JSON response after it is initially placed in FollowerAdapter
     */
	private void handleJson() {
		try {
			JSONArray jArray = null;
			if (jSon != null) {
				if(type == 0){
					jArray = jSon.getJSONArray("followers");
				}
				else if(type == 1){
					jArray = jSon.getJSONArray("following");
				}

				for (int i = 0; i < jArray.length(); i++) {
					jSon = jArray.getJSONObject(i);
					// Each entry needs an id, profilePicture.url and fullName; a missing key
					// throws a JSONException that ends the loop and keeps the entries added before
					// it.
					results.add(new UserObject(jSon.getString("id"), jSon.getJSONObject("profilePicture").getString("url"), jSon.getString("fullName"), "User", 0));

				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {

		return results.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike the other adapters here, getItem returns the actual UserObject for the row.
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.search_cells, parent, false);
			holder = new ViewHolder();

			holder.mText = (TextView) convertView.findViewById(R.id.search_cell_text);
			holder.mPicture = (NetworkImageView) convertView.findViewById(R.id.search_cell_image);
			holder.mPicture.setDefaultImageResId(R.drawable.no_pic);
			holder.mPicture.setErrorImageResId(R.drawable.no_pic);
			holder.mPicture.setOnClickListener(this);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}


		UserObject result = results.get(position);
		holder.mText.setText(result.getName());
		// The local user's own entry is tagged "null" so a click opens the local profile
		String localUserId = userPrefs.getString("userId", null);
		// The stored id is read again on every bind; if it is missing, no row counts as the
		// signed-in user.
		if(localUserId != null && localUserId.equals(result.getId()))
		{
			holder.mPicture.setTag("null");
		}
		else
		{
			// The tag is set in both branches on every bind, because a recycled view still carries
			// its previous row's id.
			holder.mPicture.setTag(result.getId());
		}
		holder.mPicture.setImageUrl(result.getUrl(), imageLoader);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (networkHandlerFollowersPageObject.isOnline()) {
			if (oAuthHandlerFollowersPageObject.tokenReturn() != null) {
				// "null" is a string marker set in getView, so it is compared as text rather than
				// checked against a null reference.
				if (!v.getTag().toString().equals("null")) {
					Intent intent = new Intent(context, UserProfile.class);
					intent.putExtra("userId", v.getTag().toString());
					// No FLAG_ACTIVITY_NEW_TASK is set here, so the context has to be one that can
					// start activities without it.
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, LocalProfile.class);
					context.startActivity(intent);
				}
			} else {
				oAuthHandlerFollowersPageObject.loginPrompt(context.getString(R.string.login_prompt_title_text), context.getString(R.string.login_prompt_body_text), context.getString(R.string.login_prompt_login_button), context.getString(R.string.login_prompt_cancel_button));
			}
		} else {
			networkHandlerFollowersPageObject.noInternetDialog(context.getString(R.string.no_internet_dialog_title), context.getString(R.string.no_internet_dialog_msg), context.getString(R.string.setting_string_for_dialogbox), context.getString(R.string.cancel_string_for_dialogbox));
		}
	}

	/**
	 * Method to add new elements to JSON
	 * @param j JSONObject
     */
	public void addNew(JSONObject j) {
		JSONArray jArray = null;
		try {
			if (jSon != null) {
				if(type == 0){
					jArray = j.getJSONArray("followers");
				}
				else if(type == 1){
					jArray = j.getJSONArray("following");
				}
				for (int i = 0; i < jArray.length(); i++) {
					jSon = jArray.getJSONObject(i);
					results.add(new UserObject(jSon.getString("id"), jSon.getJSONObject("profilePicture").getString("url"), jSon.getString("fullName"), "User", 0));

				}
				// The refresh runs only after the whole page parses; a JSONException skips it,
				// even though rows before the error were already added.
				notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	static class ViewHolder {
		TextView mText;
		NetworkImageView mPicture;
	}
}
