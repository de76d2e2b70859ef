/*
 * Shows a list of notifications parsed from server JSON, keeping each field in its own list so
 * that index i of every list describes row i. The constructor parses the first page. getOlder
 * appends a page at the bottom, and getNewer inserts a page at the top. returnOffset and
 * returnNewOffset expose the dates at the two ends so callers can ask for the next page.
 * returnUnread and changeState read and clear the unread flags. Tapping a row's picture opens that
 * sender's profile, but only when the device is online, the user is signed in and the account is
 * verified.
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
 * One adapter instance acts as the click listener for every row's picture, and it finds the row
 * from the position stored in the view's tag.
 */
public class NotifAdapter extends BaseAdapter implements View.OnClickListener {

	private Context c;
	/**
	 * Scratch fields reused while parsing; after a successful parse temp is set back to null, and
	 * none of them is read between calls.
	 */
	private JSONObject mainJSON, temp, audienceObj,profPic;
	private ArrayList<Integer> mainStatus = new ArrayList<Integer>();
	private ArrayList<Double> mainTime= new ArrayList<Double>();
	private ArrayList<String> mainTexts = new ArrayList<String>(), mainUrl = new ArrayList<String>(),
			mainNames = new ArrayList<String>(), mainIds = new ArrayList<String>(), mainResIds = new ArrayList<String>(),
			mainPostIds = new ArrayList<String>();

	/**
	 * Holds only the notification objects from the first page; getOlder and getNewer write
	 * straight into the field lists and never touch this list.
	 */
	private ArrayList<JSONObject> mainArray = new ArrayList<JSONObject>();

	private LayoutInflater mInflater = null;
	private ImageLoader imageLoader;
	private OAuthHandler notifAdapterOAuthHandlerObj;
	private NetworkHandler notifAdapterNetworkHandlerObj;
	private VerificationHandler verificationHandler;

	public NotifAdapter(Context con, JSONObject json) {
		c = con;
		mainJSON = json;
		mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = AnarController.getInstance().getImageLoader();
		notifAdapterOAuthHandlerObj=new OAuthHandler(c);
		notifAdapterNetworkHandlerObj=new NetworkHandler(c);
		verificationHandler=new VerificationHandler(c);
		firstSetup();
	}

	/**
	 * Copies the array into mainArray in one pass, then pulls the fields out in a second pass. Any
	 * exception ends parsing; it is logged, and the notifications already parsed stay in the
	 * lists.
	 */
	private void firstSetup() {

		try {
			temp = mainJSON.getJSONObject("notification");
			JSONArray jFollower = temp.getJSONArray("notify");
			temp=null;
			for (int i = 0; i < jFollower.length(); i++) {
				temp = jFollower.getJSONObject(i);
				mainArray.add(temp);
			}
			for (JSONObject notification : mainArray) {
				temp = notification;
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
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * mainTexts is the last list filled for each notification, so a notification whose parsing
	 * failed partway is not counted as a row.
	 */
	public int getCount() {
		return mainTexts.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses recycled rows through ViewHolder, so findViewById and the click listener setup run
	 * only when a row is first inflated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.person_row_details, parent, false);
			convertView.setId(1);
			holder.notificationName = (TextView) convertView.findViewById(R.id.notifdrawer_default_text_name);
			holder.notificationStatus = (TextView) convertView.findViewById(R.id.notifdrawer_default_text_status);
			holder.notifProfPic = (NetworkImageView) convertView.findViewById(R.id.notifdrawer_default_pic);
			holder.notifProfPic.setDefaultImageResId(R.drawable.no_pic);
			holder.notifProfPic.setErrorImageResId(R.drawable.no_pic);
			holder.unreadView= convertView.findViewById(R.id.notifdrawer_unread_bar);
			holder.notifProfPic.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

			// The tag is reset on every bind because a recycled view can now show a different
			// position, and onClick reads this tag to pick the row.
			holder.notifProfPic.setTag(position);
			holder.notificationName.setText(mainNames.get(position));
			holder.notificationStatus.setText(mainTexts.get(position));
			holder.notifProfPic.setImageUrl(mainUrl.get(position), imageLoader);
			// status 1 marks an unread notification
			if(mainStatus.get(position)!=null){
				if(mainStatus.get(position)==1)
					holder.unreadView.setVisibility(View.VISIBLE);
				else
					holder.unreadView.setVisibility(View.INVISIBLE);
			}else{
				holder.unreadView.setVisibility(View.INVISIBLE);
			}
		return convertView;
	}

	/**
	 * Adds older notifications after the existing rows, in the order they arrive. A null argument
	 * skips parsing, but listeners are still notified.
	 */
	public void getOlder(JSONObject j) {
		if (j != null) {
			try {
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
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		notifyDataSetChanged();
	}

	static class ViewHolder {
		NetworkImageView notifProfPic;
		TextView notificationName;
		TextView notificationStatus;
		View unreadView;
	}

	/**
	 * Date of the bottom row, which is the end that getOlder extends; returns 0 when there are no
	 * rows.
	 */
	public double returnOffset() {

		return (!mainTime.isEmpty()) ? mainTime.get(mainTime.size()-1) : 0 ;
	}
	/**
	 * Date of the top row, which is the end that getNewer extends; returns 0 when there are no
	 * rows.
	 */
	public double returnNewOffset() {

		return (!mainTime.isEmpty()) ? mainTime.get(0):0 ;
	}

	public String retrunPostId(int pos) {
		return mainPostIds.get(pos);
	}

	/**
	 * Collects the ids whose status is 1, in row order. For example, statuses [1,0,1] with ids
	 * [a,b,c] give {a,c}. Returns null rather than an empty array when nothing is unread.
	 */
	public String[] returnUnread() {
		String[] finalIds = {};
		ArrayList<String> unreadIds = new ArrayList<String>();
		unreadIds.clear();
		for (int i = 0; i < mainIds.size(); i++)
			if (mainStatus.get(i) == 1) {
				unreadIds.add(mainIds.get(i));
			}

		String[] returnData = new String[unreadIds.size()];
		returnData = unreadIds.toArray(returnData);
		finalIds = returnData;

		if (unreadIds.size() <= 0) {
			finalIds = null;
		}

		return finalIds;
	}

	/**
	 * For each given id, sets the status of the first row with that id to 0, so its unread bar
	 * hides on redraw. Ids not in the list are ignored.
	 */
	public void changeState(String[] ids) {
		for (int i = 0; i < ids.length; i++) {
			int index = mainIds.indexOf(ids[i]);
			if (index >= 0)
				mainStatus.set(index, 0);
		}
		notifyDataSetChanged();
	}


	/**
	 * The checks run in order: network, then login token, then verification. Each failed check
	 * shows its own dialog and skips the profile launch.
	 */
	@Override
	public void onClick(View view) {

		if (notifAdapterNetworkHandlerObj.isOnline()) {
			if (notifAdapterOAuthHandlerObj.tokenReturn()!=null) {
				if(verificationHandler.isVerified()){
				int pos = (Integer) view.getTag();
				String userId = mainResIds.get(pos);
				Intent intent = new Intent(c, UserProfile.class);
				intent.putExtra("userId", userId);
				// This flag lets startActivity succeed when c is not an Activity context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				c.startActivity(intent);
				}else{
					verificationHandler.notVerifiedDialogue();
				}
			}else {
				notifAdapterOAuthHandlerObj.loginPrompt(c.getString(R.string.login_prompt_title_text),
                        c.getString(R.string.login_prompt_body_text),
                        c.getString(R.string.login_prompt_login_button),
                        c.getString(R.string.login_prompt_cancel_button));
			}
		} else {
			notifAdapterNetworkHandlerObj.noInternetDialog(c.getString(R.string.no_internet_dialog_title),
                    c.getString(R.string.no_internet_dialog_msg),
                    c.getString(R.string.setting_string_for_dialogbox),
                    c.getString(R.string.cancel_string_for_dialogbox));
		}
	}

	/**
	 * Inserts newer notifications above the existing rows, and notifies even when the argument is
	 * null or parsing fails.
	 */
	public void getNewer(JSONObject j) {
		if (j != null) {
			try {
				temp = j.getJSONObject("notification");
				JSONArray jArray = temp.getJSONArray("notify");
				// walk backwards so the batch keeps its order at the top of the list
				for (int i = jArray.length()-1; i >=0; i--) {
					// Example: with rows [x] and a batch [a,b], i=1 inserts b to give [b,x], then
					// i=0 inserts a to give [a,b,x].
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

}
