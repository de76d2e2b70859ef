/*
 * Lists the users who liked something, read from a JSON "likers" array into four parallel lists.
 * handleLikes fills the lists when the adapter is built, and addNew appends later pages. getView
 * shows the name and avatar and tags both views with the user id, or with "null" when
 * isLoggedInUser is true. A tap on either view then opens UserProfile or LocalProfile, after
 * network and login checks.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.content.Intent;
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
import com.pelvelor.anar.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * The four lists stay the same length because each liker's fields are read into locals first
	 * and added only after every read succeeds.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<String> urls = new ArrayList<String>();
	private ArrayList<Boolean> isLoggedIn = new ArrayList<Boolean>();
	private LayoutInflater mInflater = null;
	/**
	 * Overwritten by each parse; it only holds the most recently read array.
	 */
	private JSONArray jArray;
	private Context context;
	private JSONObject jSon;
	private ImageLoader imageLoader;
	private OAuthHandler oAuthHandlerLikeObject;
	private NetworkHandler networkHandlerLikeObject;

	public LikeAdapter(Context context, JSONObject jSon) {
		this.context = context;
		this.jSon = jSon;
		imageLoader = AnarController.getInstance().getImageLoader();
		oAuthHandlerLikeObject = new OAuthHandler(context);
		networkHandlerLikeObject = new NetworkHandler(context);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		handleLikes();
	}

	/**
	 * Method to handle the likes and place them in their respective lists
     */
	public void handleLikes() {
		try {

			jArray = jSon.getJSONArray("likers");
			for (int i = 0; i < jArray.length(); i++) {

				JSONObject c = jArray.getJSONObject(i);
				String id = c.getString("id");
				String fullName = c.getString("fullName");
				boolean loggedIn = c.getBoolean("isLoggedInUser");
				String profUrl = c.getJSONObject("profilePicture").getString("url");
				ids.add(id);
				names.add(fullName);
				isLoggedIn.add(loggedIn);
				urls.add(profUrl);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}

	}

	/**
	 * Method to organize and place new likes when there is an update
	 * @param j JSONObject
     */
	public void addNew(JSONObject j) {

		try {
			jArray = j.getJSONArray("likers");
			for (int i = 0; i < jArray.length(); i++) {

				JSONObject c = jArray.getJSONObject(i);
				String id = c.getString("id");
				String fullName = c.getString("fullName");
				boolean loggedIn = c.getBoolean("isLoggedInUser");
				String profUrl = c.getJSONObject("profilePicture").getString("url");
				ids.add(id);
				names.add(fullName);
				isLoggedIn.add(loggedIn);
				urls.add(profUrl);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
		// Refreshes even after a parse error, which shows the likers added before the failing
		// entry.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return names.size();
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.like_row, parent, false);
			holder = new ViewHolder();
			holder.profPic = (NetworkImageView) convertView.findViewById(R.id.like_pic);
			holder.profPic.setDefaultImageResId(R.drawable.no_pic);
			holder.profPic.setErrorImageResId(R.drawable.no_pic);
			holder.likeName = (TextView) convertView.findViewById(R.id.like_name);

			holder.profPic.setOnClickListener(this);
			holder.likeName.setOnClickListener(this);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		holder.likeName.setText(names.get(position));
		// The tags are set in both branches on every bind, because a recycled row would otherwise
		// keep the previous user's id; the "null" tag sends a click to LocalProfile.
		if(!isLoggedIn.get(position)) {
			holder.profPic.setTag(ids.get(position));
			holder.likeName.setTag(ids.get(position));
		}
		else{
			holder.profPic.setTag("null");
			holder.likeName.setTag("null");
		}
		holder.profPic.setImageUrl(urls.get(position), imageLoader);


		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (networkHandlerLikeObject.isOnline()) {
			if (oAuthHandlerLikeObject.tokenReturn() != null) {
				if(!v.getTag().toString().equals("null")){
					Intent intent = new Intent(context, UserProfile.class);
					intent.putExtra("userId", v.getTag().toString());
					// FLAG_ACTIVITY_NEW_TASK is needed for startActivity when the context is not
					// an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				else{
					Intent intent = new Intent(context, LocalProfile.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} else {
				oAuthHandlerLikeObject.loginPrompt(context.getString(R.string.login_prompt_title_text), context.getString(R.string.login_prompt_body_text), context.getString(R.string.login_prompt_login_button), context.getString(R.string.login_prompt_cancel_button));
			}
		} else {
			networkHandlerLikeObject.noInternetDialog(context.getString(R.string.no_internet_dialog_title), context.getString(R.string.no_internet_dialog_msg), context.getString(R.string.setting_string_for_dialogbox), context.getString(R.string.cancel_string_for_dialogbox));
		}
	}

	/**
	 * Caches the row's views; both views share this adapter as their click listener.
	 */
	static class ViewHolder {
		TextView likeName;
		NetworkImageView profPic;

	}
}
