/*
 * Shows follow notifications from a JSON object's "notification" → "notify" array, kept as eight
 * parallel lists indexed by row position. The constructor fills the lists once, and getView reads
 * them to show a name, a message, an avatar and an unread bar. getOlder appends a later page at
 * the end, and getNewer inserts a fresh page at the top; both refresh the list. returnOffset and
 * returnNewOffset give the last and first dates for paging requests. returnUnread and changeState
 * let the caller collect unread ids and then mark them read, and an avatar click opens that user's
 * profile after network, login and verification checks.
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
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.UserProfile;
import com.pelvelor.anar.dataUtils.VerificationHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter class to correctly handle information of the NotificationsFollow Part
 */
public class FollowFragmentAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * Index i of every main* list holds one field of the i-th notification, so each parse must add
	 * to all of them in the same order or rows would show mixed data.
	 */
	private ArrayList<Integer> mainStatus = new ArrayList<Integer>();
	private ArrayList<Double> mainTime = new ArrayList<Double>();
	private ArrayList<String> mainTexts = new ArrayList<String>();
	private ArrayList<String> mainUrl = new ArrayList<String>();
	private ArrayList<String> mainNames = new ArrayList<String>();
	private ArrayList<String> mainIds = new ArrayList<String>();
	private ArrayList<String> mainResIds = new ArrayList<String>();
	private ArrayList<String> mainPostIds = new ArrayList<String>();
	private JSONObject mainJSON;
	/**
	 * Scratch fields shared by all three parsing methods; temp is set back to null once a parse
	 * finishes.
	 */
	private JSONObject temp, audienceObj, profPic;
	/**
	 * Holds only the objects from the constructor's response; getOlder and getNewer write straight
	 * into the field lists instead.
	 */
	private ArrayList<JSONObject> mainArray = new ArrayList<JSONObject>();
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private Context context;
	private NetworkHandler notifAdapterNetworkHandlerObj;
	private OAuthHandler notifAdapterOAuthHandlerObj;
	private VerificationHandler verificationHandler;
	
	public FollowFragmentAdapter(Context context, JSONObject json)  {
		this.context = context;
		mainJSON = json;

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = AnarController.getInstance().getImageLoader();
		notifAdapterOAuthHandlerObj = new OAuthHandler(context);
		notifAdapterNetworkHandlerObj = new NetworkHandler(context);
		verificationHandler = new VerificationHandler(context);
		// Parsing runs here, before the list can ask for getCount, which depends on mainTexts
		// being filled.
		firstSetup();
		
		
	}

	/**
	 * Method to seperate JSON elements and convert and place them in their proper ArrayLists
	 */
	private void firstSetup() {

		try {

			temp = mainJSON.getJSONObject("notification");
			JSONArray jFollower = temp.getJSONArray("notify");

			temp = null;

			// The first pass copies every notify entry into mainArray, and the second pass pulls
			// each field out of those copies.
			for(int i = 0; i < jFollower.length(); i ++){
				temp = jFollower.getJSONObject(i);
				mainArray.add(temp);
			}

			for(JSONObject temp : mainArray){

				mainPostIds.add(temp.getString("resourceId"));

				audienceObj = temp.getJSONObject("audience");
				profPic = audienceObj.getJSONObject("profilePicture");

				mainResIds.add(audienceObj.getString("id"));
				mainNames.add(audienceObj.getString("fullName"));
				mainUrl.add(profPic.getString("url"));
				mainTime.add(temp.getDouble("date"));
				mainIds.add(temp.getString("id"));
				mainStatus.add(temp.getInt("status"));

				// The message is added last, and getCount uses mainTexts, so the row count only
				// includes items that parsed all the way through.
				mainTexts.add(temp.getString("message"));
			}

			temp = null;
		} catch (JSONException e) {

			e.printStackTrace();
		}catch (Exception x){
			x.printStackTrace();
		}
	}

	@Override
	public int getCount() {

		return mainTexts.size();
	}

	@Override
	public Object getItem(int position) {

		// Returns the position itself; row data is reached through the lists, not through getItem.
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

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.person_row_details, parent, false);
			convertView.setId(1);
			holder.notificationName = (TextView) convertView.findViewById(R.id.notifdrawer_default_text_name);
			holder.notificationStatus = (TextView) convertView.findViewById(R.id.notifdrawer_default_text_status);
			holder.notifProfPic = (NetworkImageView) convertView.findViewById(R.id.notifdrawer_default_pic);
			holder.notifProfPic.setDefaultImageResId(R.drawable.no_pic);
			holder.notifProfPic.setErrorImageResId(R.drawable.no_pic);
			holder.unreadView = convertView.findViewById(R.id.notifdrawer_unread_bar);
			holder.notifProfPic.setOnClickListener(this);
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		// The avatar is tagged with the row position on every bind, because recycled views still
		// carry the tag of their old row; onClick reads it to pick the user id.
		holder.notifProfPic.setTag(position);
		holder.notificationName.setText(mainNames.get(position));
		holder.notificationStatus.setText(mainTexts.get(position));
		holder.notifProfPic.setImageUrl(mainUrl.get(position), imageLoader);
		// Only status 1 shows the unread bar; any other value or null hides it. Both branches set
		// visibility so a recycled row never keeps a stale bar.
		if (mainStatus.get(position) != null) {
			if (mainStatus.get(position) == 1) {
				holder.unreadView.setVisibility(View.VISIBLE);
			} else {
				holder.unreadView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.unreadView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	/**
	 * Method to add new elements to end of JSON
	 * @param j JSON
	 */
	public void getOlder(JSONObject j) {

		if (j != null) {

			try {

				// The page is appended in the order the server sends it, after everything already
				// loaded.
				temp = j.getJSONObject("notification");
				JSONArray jArray = temp.getJSONArray("notify");

				for (int i = 0; i < jArray.length(); i++) {
					temp = jArray.getJSONObject(i);

					mainPostIds.add(temp.getString("resourceId"));

					audienceObj = temp.getJSONObject("audience");
					profPic = audienceObj.getJSONObject("profilePicture");

					mainResIds.add(audienceObj.getString("id"));
					mainNames.add(audienceObj.getString("fullName"));
					mainUrl.add(profPic.getString("url"));
					mainTime.add(temp.getDouble("date"));
					mainIds.add(temp.getString("id"));
					mainStatus.add(temp.getInt("status"));

					mainTexts.add(temp.getString("message"));
				}
				temp = null;
			} catch (JSONException e) {

				e.printStackTrace();
			}catch (Exception x){
				x.printStackTrace();
			}

		}
		// Runs even when j is null, so the list is redrawn either way.
		notifyDataSetChanged();
	}

	/**
	 * Return the time of the last loaded notification
	 * @return double, 0 if there are none
	 */
	public double returnOffset() {
		// Reads the date of the last loaded item; for example, with dates [300.0, 200.0, 100.0] it
		// returns 100.0, and returnNewOffset returns 300.0.
		double returnOffset = 0;
		if (!mainTime.isEmpty()) {
			int len = mainTime.size();
			returnOffset = mainTime.get(len - 1);
		} else {
			returnOffset = 0;
		}
		return returnOffset;
	}

	/**
	 * Return the time of the first loaded notification
	 * @return double, 0 if there are none
	 */
	public double returnNewOffset() {
		double returnOffset = 0;
		if (!mainTime.isEmpty()) {
			returnOffset = mainTime.get(0);
		} else {
			returnOffset = 0;
		}
		return returnOffset;
	}

	/**
	 * Get the audience user id of a notification
	 * @param pos integer
     * @return String
     */
	public String returnResId(int pos) {
		return mainResIds.get(pos);
	}

	/**
	 * Collect the ids of the unread notifications
	 * @return String[], or null if there are none
     */
	public String[] returnUnread() {
		// Ids whose status is 1 are gathered in list order; for example, ids [a, b, c] with
		// statuses [1, 0, 1] give {"a", "c"}.
		ArrayList<String> tempHolder = new ArrayList<String>();
		tempHolder.clear();
		for (int i = 0; i < mainIds.size(); i++) {
			if (mainStatus.get(i) == 1) {
				tempHolder.add(mainIds.get(i));
			}
		}
		String finalIds[] = new String[tempHolder.size()];
		finalIds = tempHolder.toArray(finalIds);
		// Returns null rather than an empty array when nothing is unread, so callers must check
		// for null before passing the result to changeState.
		if (tempHolder.size() <= 0) {
			finalIds = null;
		}
		return finalIds;
	}

	/**
	 * Method to change the status of the given notifications to Read
	 * @param ids String[]
     */
	public void changeState(String[] ids) {
		// Every row whose id matches any entry in ids is set to status 0, which hides its unread
		// bar on the next draw; ids must not be null.
		for (int i = 0; i < mainIds.size(); i++) {
			for (String id : ids) {
				if (mainIds.get(i).equals(id)) {
					mainStatus.set(i, 0);
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Onclick method for sending user to other user profiles
     */
	@Override
	public void onClick(View v) {
		if (notifAdapterNetworkHandlerObj.isOnline()) {
			if (notifAdapterOAuthHandlerObj.tokenReturn() != null) {
				if (verificationHandler.isVerified()) {
					// The position comes from the tag that getView set, so it indexes the same row
					// that was drawn.
					int pos = (int) v.getTag();
					String userId = mainResIds.get(pos);
					Intent intent = new Intent(this.context, UserProfile.class);
					intent.putExtra("userId", userId);
					// FLAG_ACTIVITY_NEW_TASK is needed for startActivity when the context is not
					// an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					verificationHandler.notVerifiedDialogue();
				}
			} else {
				notifAdapterOAuthHandlerObj.loginPrompt(context.getString(R.string.login_prompt_title_text), context.getString(R.string.login_prompt_body_text), context.getString(R.string.login_prompt_login_button), context.getString(R.string.login_prompt_cancel_button));
			}
		} else {
			notifAdapterNetworkHandlerObj.noInternetDialog(context.getString(R.string.no_internet_dialog_title), context.getString(R.string.no_internet_dialog_msg), context.getString(R.string.setting_string_for_dialogbox), context.getString(R.string.cancel_string_for_dialogbox));
		}
	}

	/**
	 * Method to get newer notifications in case of update
	 * @param j JSONObject
     */
	public void getNewer(JSONObject j) {
		if (j != null) {
			try {

				temp = j.getJSONObject("notification");
				JSONArray jArray = temp.getJSONArray("notify");
				// Walking the page backwards and inserting each item at index 0 keeps the page's
				// own order at the top: for [x, y, z], z goes in first, then y, then x, giving [x,
				// y, z, old…].
				for (int i = jArray.length() - 1; i >= 0; i--) {
					temp = jArray.getJSONObject(i);

					mainPostIds.add(0, temp.getString("resourceId"));

					audienceObj = temp.getJSONObject("audience");
					profPic = audienceObj.getJSONObject("profilePicture");

					mainResIds.add(0, audienceObj.getString("id"));
					mainNames.add(0, audienceObj.getString("fullName"));
					mainUrl.add(0, profPic.getString("url"));
					mainTime.add(0, temp.getDouble("date"));
					mainIds.add(0, temp.getString("id"));
					mainStatus.add(0, temp.getInt("status"));

					mainTexts.add(0, temp.getString("message"));

				}
				temp = null;
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}

		}
		notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views, so findViewById runs only once for each inflated row.
	 */
	static class ViewHolder {
		TextView notificationName, notificationStatus;
		NetworkImageView notifProfPic;
		View unreadView;
	}
}
