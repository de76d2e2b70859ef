/*
 * Shows user search results as UserObject rows, and tapping a row's picture opens a profile.
 * getResults adds parsed users to the end of the list, and clean empties it, so a new query needs
 * clean first. getView tags each picture with the user's id, or with the string "null" when the
 * row is the signed-in user, whose id comes from shared preferences. onClick reads that tag: after
 * the online and login checks pass, it opens LocalProfile for "null" and UserProfile with the id
 * otherwise.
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

/**
 * The single adapter instance is the click listener for every row's picture, and it tells rows
 * apart only by the picture's tag.
 */
public class SearchAdapter extends BaseAdapter implements View.OnClickListener {

	private ArrayList<UserObject> mNames = new ArrayList<UserObject>();
	private LayoutInflater mInflater = null;
	private Context context;
	private OAuthHandler oAuthHandlerObjectSearch;
	private NetworkHandler networkHandlerObjectSearch;
	private ImageLoader imageLoader;
	/**
	 * Read in getView to find the signed-in user's id under the "userId" key.
	 */
	private SharedPreferences userPrefs;

	public SearchAdapter(Context c) {
		context = c;
		oAuthHandlerObjectSearch = new OAuthHandler(context);
		networkHandlerObjectSearch = new NetworkHandler(context);
		userPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		imageLoader = AnarController.getInstance().getImageLoader();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mNames.size();
	}

	public Object getItem(int position) {
		return mNames.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycles rows through ViewHolder. An exception while binding is logged, and the row is
	 * returned partly bound.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.search_cells, parent, false);
			holder = new ViewHolder();
			holder.mText = (TextView) convertView.findViewById(R.id.search_cell_text);
			holder.mPicture = (NetworkImageView) convertView.findViewById(R.id.search_cell_image);
			holder.mPicture.setDefaultImageResId(R.drawable.no_pic);
			holder.mPicture.setErrorImageResId(R.drawable.no_pic);
			holder.mPicture.setOnClickListener(this);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		try {
			// The tag comparison runs on every bind, so a recycled view never keeps the tag of a
			// previous user.
			UserObject user = mNames.get(position);
			holder.mText.setText(user.getName());
			// the "null" tag marks the signed-in user's own entry
			if (user.getId().equals(userPrefs.getString("userId", null)))
				holder.mPicture.setTag("null");
			else
				holder.mPicture.setTag(user.getId());
			holder.mPicture.setImageUrl(user.getUrl(), imageLoader);
		} catch (Exception x) {
			x.printStackTrace();
		}
		return convertView;
	}

	static class ViewHolder {
		TextView mText;
		NetworkImageView mPicture;
	}

	/**
	 * With no network, the dialog shown offers settings and cancel; with no token, the login
	 * prompt is shown instead.
	 */
	@Override
	public void onClick(View v) {
		Intent i;
		if (networkHandlerObjectSearch.isOnline()) {
			if (oAuthHandlerObjectSearch.tokenReturn() != null) {
				if (!v.getTag().toString().equals("null")) {
					i = new Intent(context, UserProfile.class);
					i.putExtra("userId", v.getTag().toString());
					context.startActivity(i);
				} else {
					i = new Intent(context, LocalProfile.class);
					context.startActivity(i);
				}
			} else {
				oAuthHandlerObjectSearch.loginPrompt(context.getString(R.string.login_prompt_title_text),
                        context.getString(R.string.login_prompt_body_text),
                        context.getString(R.string.login_prompt_login_button),
                        context.getString(R.string.login_prompt_cancel_button));
			}
		} else
			networkHandlerObjectSearch.noInternetDialog(context.getString(R.string.no_internet_dialog_title),
                    context.getString(R.string.no_internet_dialog_msg),
                    context.getString(R.string.setting_string_for_dialogbox),
                    context.getString(R.string.cancel_string_for_dialogbox));

	}

	/**
	 * Empties the results and tells the list to redraw as empty.
	 */
	public void clean() {
		mNames.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends to the current results without clearing them, so call clean before showing a new
	 * query. If a JSON error stops parsing, the rows added so far stay, and listeners are
	 * notified.
	 */
	public void getResults(JSONObject j) {

		try {
			JSONArray jArray;

			// A null j throws NullPointerException here, which this method does not catch.
			jArray = j.getJSONArray("users");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject obj = jArray.getJSONObject(i);
				JSONObject prof = obj.getJSONObject("profilePicture");

				// Each result is built with the literal type "User" and 0 as its last value; id,
				// url and name come from the JSON.
				mNames.add(new UserObject(obj.getString("id"), prof.getString("url"), obj.getString("fullName"), "User",
						0));
			}
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			notifyDataSetChanged();
		}

	}
}
