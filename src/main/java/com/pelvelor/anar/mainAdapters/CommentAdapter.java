/*
 * Backs a list of comments for one post by keeping ten parallel ArrayLists, one per field, where
 * index i in every list describes the same row. JSON responses with a "comments" array are either
 * appended or inserted at the top. Locally typed comments are added right away under a placeholder
 * id; replaceComment later swaps in the server id and time, or setFailed marks them for retry.
 * getView reads each list at the row position, and onClick opens the poster's profile. Every
 * change must touch all ten lists at the same index and then call notifyDataSetChanged, or the
 * rows drift out of step.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.LocalProfile;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.UserProfile;
import com.pelvelor.anar.dataUtils.LinkifiedTextView;
import com.pelvelor.anar.dataUtils.TimeCalculator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater mInflater = null;

	/**
	 * Scratch value that each parsed comment overwrites; after a parse it holds the flag of the
	 * last comment read.
	 */
	private boolean isLoggedIn=false;
	private Context context;
	private JSONArray jArray;
	private JSONObject jSon;
	/**
	 * Id of the comment at index 0, or null when the list is empty; only getNextUrl sets it.
	 */
	private String offset;
	/**
	 * Parallel lists; the row position is the shared index into each one.
	 */
	private ArrayList<String> url = new ArrayList<String>(),
			comments = new ArrayList<String>(),
			ownerIds = new ArrayList<String>(), commentIds = new ArrayList<String>(),
			ownerNames = new ArrayList<String>();
	/**
	 * A null time marks a locally added comment that the server has not yet confirmed. isBlocked
	 * holds 0 for not blocked and any other value for blocked.
	 */
	private ArrayList<Integer> time = new ArrayList<Integer>(), isBlocked = new ArrayList<Integer>();
	/**
	 * A false success value marks a send that failed, and the row then shows the retry icon.
	 */
	private ArrayList<Boolean> loggedIn = new ArrayList<Boolean>(), canDelete = new ArrayList<Boolean>(),
			success = new ArrayList<Boolean>();
	private ImageLoader imageLoader;
	private TimeCalculator timeCal;
	private OAuthHandler oAuthHandlerCommentAdapter;
	private NetworkHandler networkHandlerCommentAdapter;
	private String postId;
	/**
	 * Stays -1 until setFailed records a position.
	 */
	private int postPosition=-1;

	/**
	 * Starts with every list empty; rows arrive later through the getCommentsSinglePost, addNew*
	 * or add* methods.
	 */
	public CommentAdapter(Context c, String postId) {
		this.postId=postId;
		context = c;
		oAuthHandlerCommentAdapter = new OAuthHandler(context);
		networkHandlerCommentAdapter = new NetworkHandler(context);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = AnarController.getInstance().getImageLoader();
		timeCal = new TimeCalculator(false, context);

	}

	public CommentAdapter(Context c,JSONObject j, String postId) {
		this.postId=postId;
		context = c;
		jSon=j;

		oAuthHandlerCommentAdapter = new OAuthHandler(context);
		networkHandlerCommentAdapter = new NetworkHandler(context);

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Unlike the public loaders, getComments does not call notifyDataSetChanged.
		getComments();

		imageLoader = AnarController.getInstance().getImageLoader();

		timeCal = new TimeCalculator(false, context);

	}

	@Override
	public int getCount() {
		return comments.size();
	}

	/**
	 * Returns the position itself rather than comment data; callers read fields through the
	 * return* accessors.
	 */
	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// Row views are looked up and click listeners registered only when a view is first
		// inflated; recycled views reuse the holder stored in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.comment_row, parent,
					false);
			holder = new ViewHolder();
			holder.profilePic = (NetworkImageView) convertView
					.findViewById(R.id.commentrow_picbase);
			holder.profilePic.setDefaultImageResId(R.drawable.no_pic);
			holder.profilePic.setErrorImageResId(R.drawable.no_pic);
			holder.commentTime = (TextView) convertView
					.findViewById(R.id.commentrow_time);
			holder.commentText = (LinkifiedTextView) convertView
					.findViewById(R.id.commentrow_text);
			holder.commentName = (TextView) convertView
					.findViewById(R.id.commentrow_name);
			holder.progressBar=(ProgressBar)convertView.findViewById(R.id.commentrow_progress);
			holder.retry=(ImageView)convertView.findViewById(R.id.commentrow_retry);
			holder.profilePic.setOnClickListener(this);
			holder.commentName.setOnClickListener(this);
			holder.commentRowLayout=(LinearLayout)convertView.findViewById(R.id.comment_row_layout);
			holder.commentRowLayout.setLongClickable(true);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String commentBody=comments.get(position);

		holder.commentText.setText(commentBody,TextView.BufferType.SPANNABLE);
		holder.commentText.setFocusable(false);
		holder.commentName.setText(ownerNames.get(position));

		// onClick reads this tag. Rows by the logged-in user carry the literal string "null",
		// which sends the click to the local profile instead of UserProfile.
		if (!loggedIn.get(position)) {
			holder.profilePic.setTag(ownerIds.get(position));
			holder.commentName.setTag(ownerIds.get(position));
		} else {
			holder.profilePic.setTag("null");
			holder.commentName.setTag("null");
		}

		// Three states: sent with a time shows the relative time; sent with a null time shows the
		// progress bar as pending; a failed send shows the retry icon.
		if (success.get(position)) {
			if (time.get(position) != null) {
				holder.retry.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				holder.commentTime.setVisibility(View.VISIBLE);
				holder.commentTime.setText(timeCal.getTime(time.get(position)));
			} else {
				// no time yet: the comment is still being sent
				holder.commentTime.setVisibility(View.GONE);
				holder.retry.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			holder.commentTime.setVisibility(View.GONE);
			holder.retry.setVisibility(View.VISIBLE);
			// Stores the row position on the retry icon.
			holder.retry.setTag(position);
			holder.progressBar.setVisibility(View.GONE);
		}

		// Set on every bind, so a recycled row never keeps the previous comment's picture URL.
		holder.profilePic.setImageUrl(url.get(position), imageLoader);
		return convertView;
	}

	/**
	 * Appends the comments in array order and does not notify observers.
	 */
	private void getComments() {

		try {
			jArray = jSon.getJSONArray("comments");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				// If one comment fails the check, the loop stops there. Comments before it stay in
				// the lists and comments after it are skipped.
				checkComment(c);

				commentIds.add(c.getString("id"));
				comments.add(c.getString("body"));
				time.add(c.getInt("created"));
				canDelete.add(c.getBoolean("canDelete"));
				success.add(true);

				JSONObject temp = c.getJSONObject("poster");

				String ownerId = temp.getString("id");
				ownerIds.add(ownerId);
				ownerNames.add(temp.getString("fullName"));
				isLoggedIn = temp.getBoolean("isLoggedInUser");
				int isIgnored=temp.getInt("isIgnored");
				// A value of -1 is stored as 0, so returnIsBlocked reports false for it.
				if(isIgnored==-1) {
					isIgnored=0;
				}
				isBlocked.add(isIgnored);
				loggedIn.add(isLoggedIn);

				JSONObject profilePicJson = temp.getJSONObject("profilePicture");

				String profUrl = profilePicJson.getString("url");
				url.add(profUrl);
			}

			// Refreshes offset from whatever now sits at index 0.
			getNextUrl();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}

	}

	/**
	 * Reads every field the loaders use, so a missing one throws before any list is touched.
	 */
	private void checkComment(JSONObject c) throws JSONException {
		c.getString("id");
		c.getString("body");
		c.getInt("created");
		c.getBoolean("canDelete");
		JSONObject temp = c.getJSONObject("poster");
		temp.getString("id");
		temp.getString("fullName");
		temp.getBoolean("isLoggedInUser");
		temp.getInt("isIgnored");
		temp.getJSONObject("profilePicture").getString("url");
	}

	/**
	 * Parses the same way as getComments, appending after any existing rows, and then notifies
	 * observers.
	 */
	public void getCommentsSinglePost(JSONObject j) {

		try {
			jArray = j.getJSONArray("comments");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				checkComment(c);

				commentIds.add(c.getString("id"));
				comments.add(c.getString("body"));
				time.add(c.getInt("created"));
				canDelete.add(c.getBoolean("canDelete"));
				success.add(true);

				JSONObject temp = c.getJSONObject("poster");

				String ownerId = temp.getString("id");
				ownerIds.add(ownerId);
				ownerNames.add(temp.getString("fullName"));
				isLoggedIn = temp.getBoolean("isLoggedInUser");
				int isIgnored=temp.getInt("isIgnored");
				if(isIgnored==-1) {
					isIgnored=0;
				}
				isBlocked.add(isIgnored);
				loggedIn.add(isLoggedIn);

				JSONObject profilePicJson = temp.getJSONObject("profilePicture");

				String profUrl = profilePicJson.getString("url");
				url.add(profUrl);
			}

			getNextUrl();

			notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}

	}

	/**
	 * For example, ids ["a","b"] give an offset of "a". After addComment appends a placeholder,
	 * offset only changes if the list was empty before, in which case it becomes the placeholder
	 * id.
	 */
	private void getNextUrl() {
		if (getCount() > 0) {
			offset = commentIds.get(0);
		} else {
			offset = null;
		}
	}

	public String returnOldOffset() {
		return offset;
	}

	/**
	 * Returns the id of the last row, for example "9" for ids ["5","7","9"]. This can be a
	 * placeholder id if addComment appended it last.
	 */
	public String returnOffsetSinglePost() {
		int size=commentIds.size();
		if(size>0) {
			return commentIds.get(size-1);
		} else {
			return null;
		}

	}

	public String getPostId () {
		return postId;
	}

	public String returnCommentId (int pos) {
		return commentIds.get(pos);
	}

	public boolean returnCanDelete (int pos) {
		return canDelete.get(pos);
	}

	public String returnBody (int pos) {
		return comments.get(pos);
	}

	/**
	 * If pos is out of range, the first remove throws before any list has changed, so the lists
	 * stay aligned.
	 */
	public void deleteComment (int pos) {
		url.remove(pos);
		comments.remove(pos);
		time.remove(pos);
		canDelete.remove(pos);
		success.remove(pos);
		ownerIds.remove(pos);
		loggedIn.remove(pos);
		commentIds.remove(pos);
		ownerNames.remove(pos);
		isBlocked.remove(pos);
		notifyDataSetChanged();
	}

	/**
	 * Appends an optimistic row built from the "userPref" values, which are null if absent. Its
	 * time is null, so it shows as pending. Deletion stays off until replaceComment confirms it,
	 * and loggedIn is true, so a click opens the local profile.
	 */
	public void addComment (String comment,String dummyId) {
		SharedPreferences prefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		String uId = prefs.getString("userId", null);
		String uUrl = prefs.getString("userUrl", null);
		String uName = prefs.getString("userName", null);

		url.add(uUrl);
		comments.add(comment);
		time.add(null);
		canDelete.add(false);
		success.add(true);
		ownerIds.add(uId);
		loggedIn.add(true);
		commentIds.add(dummyId);
		ownerNames.add(uName);
		isBlocked.add(0);

		// Changes offset only when the new row is the first one in the list.
		getNextUrl();

		notifyDataSetChanged();
	}

	/**
	 * Inserts the optimistic row at the top and does not call getNextUrl, so offset keeps its
	 * earlier value even though index 0 is now the placeholder.
	 */
	public void addCommentSinglePost(String comment,String dummyId) {
		SharedPreferences prefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		String uId = prefs.getString("userId", null);
		String uUrl = prefs.getString("userUrl", null);
		String uName = prefs.getString("userName", null);

		url.add(0,uUrl);
		comments.add(0,comment);
		time.add(0,null);
		canDelete.add(0,false);
		success.add(0,true);
		ownerIds.add(0,uId);
		loggedIn.add(0,true);
		commentIds.add(0,dummyId);
		ownerNames.add(0,uName);
		isBlocked.add(0,0);

		notifyDataSetChanged();
	}

	/**
	 * Walking the array backwards while inserting at 0 keeps the response order at the top. For
	 * example, [a,b] inserts b and then a, giving [a,b,old...].
	 */
	public boolean addNew(JSONObject commentJ) {
		jSon=commentJ;
		try {
			jArray = jSon.getJSONArray("comments");
			for (int i = jArray.length()-1; i >=0; i--) {
				JSONObject c = jArray.getJSONObject(i);
				checkComment(c);

				commentIds.add(0, c.getString("id"));
				comments.add(0, c.getString("body"));
				time.add(0, c.getInt("created"));
				canDelete.add(0, c.getBoolean("canDelete"));
				success.add(0, true);

				JSONObject temp = c.getJSONObject("poster");

				String ownerId = temp.getString("id");
				ownerIds.add(0, ownerId);
				ownerNames.add(0, temp.getString("fullName"));
				isLoggedIn = temp.getBoolean("isLoggedInUser");
				int isIgnored=temp.getInt("isIgnored");
				if(isIgnored==-1) {
					isIgnored=0;
				}
				isBlocked.add(0, isIgnored);
				loggedIn.add(0, isLoggedIn);

				JSONObject profilePicJson = temp.getJSONObject("profilePicture");

				String profUrl = profilePicJson.getString("url");
				url.add(0, profUrl);

			}
			getNextUrl();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}

		notifyDataSetChanged();

		// The result depends only on whether commentJ was non-null. A parse error still returns
		// true, while a null commentJ throws inside the try block and returns false.
		if(jSon!=null)
			return true;
		else
			return false;
	}

	/**
	 * Appends in response order after existing rows.
	 */
	public boolean addNewSinglePost(JSONObject commentJ) {
		jSon=commentJ;
		try {
			jArray = jSon.getJSONArray("comments");
			for (int i = 0; i <jArray.length(); i++) {
				JSONObject c = jArray.getJSONObject(i);
				checkComment(c);

				commentIds.add(c.getString("id"));
				comments.add(c.getString("body"));
				time.add(c.getInt("created"));
				canDelete.add(c.getBoolean("canDelete"));
				success.add(true);

				JSONObject temp = c.getJSONObject("poster");

				String ownerId = temp.getString("id");
				ownerIds.add(ownerId);
				ownerNames.add(temp.getString("fullName"));
				isLoggedIn = temp.getBoolean("isLoggedInUser");
				int isIgnored=temp.getInt("isIgnored");
				if(isIgnored==-1) {
					isIgnored=0;
				}
				isBlocked.add(isIgnored);
				loggedIn.add(isLoggedIn);

				JSONObject profilePicJson = temp.getJSONObject("profilePicture");

				String profUrl = profilePicJson.getString("url");
				url.add(profUrl);

			}
			getNextUrl();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
		notifyDataSetChanged();

		if(jSon!=null)
			return true;
		else
			return false;
	}

	@Override
	public void onClick(View v) {
		if (networkHandlerCommentAdapter.isOnline()) {
			if(oAuthHandlerCommentAdapter.tokenReturn()!=null)
			{
				if (!v.getTag().toString().equals("null")) {
					Intent intent = new Intent(context, UserProfile.class);
					intent.putExtra("userId", v.getTag().toString());
					// An activity started from a Context that is not an Activity needs
					// FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, LocalProfile.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}

			} else
			{
				oAuthHandlerCommentAdapter.loginPrompt(context.getString(R.string.login_prompt_title_text), context.getString(R.string.login_prompt_body_text),
								context.getString(R.string.login_prompt_login_button), context.getString(R.string.login_prompt_cancel_button));
			}

		} else {
			networkHandlerCommentAdapter.noInternetDialog(context.getString(R.string.no_internet_dialog_title), context.getString(R.string.no_internet_dialog_msg),
							context.getString(R.string.setting_string_for_dialogbox), context.getString(R.string.cancel_string_for_dialogbox));
		}

	}

	/**
	 * Finds the first row whose id equals "fakeCommentId" and gives it the real id, the current
	 * time from timeCal and delete permission. If either key is missing, a JSONException is thrown
	 * before anything changes. If no row matches, the lists stay the same but observers are still
	 * notified.
	 */
	public void replaceComment(JSONObject replaceJson) {
		String dummyId=null,realId=null;
		try {
			dummyId=replaceJson.getString("fakeCommentId");
			realId=replaceJson.getString("commentId");
			for(int i=0;i<commentIds.size();i++) {
				String data=commentIds.get(i);
				if(data.equals(dummyId)) {
					commentIds.set(i, realId);
					time.set(i, timeCal.returnTime());
					canDelete.set(i, true);
					success.set(i, true);
					break;
				}
			}

			// Picks up the real id when the replaced placeholder was at index 0.
			getNextUrl();

			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Marks only the first row whose id matches, which makes it show the retry icon. postPosition
	 * is recorded even when no row matches.
	 */
	public void setFailed (String dummyId, int postPosition) {
		for(int i=0;i<commentIds.size();i++) {
			String data=commentIds.get(i);
			if(data.equals(dummyId)) {
				success.set(i, false);
				break;
			}
		}
		this.postPosition=postPosition;
		notifyDataSetChanged();
	}

	public int returnPostPosition() {
		return postPosition;
	}

	/**
	 * Returns the row to the pending state: a null time with success true makes getView show the
	 * progress bar.
	 */
	public void setTimeToNull(int pos) {
		time.set(pos, null);
		success.set(pos, true);
		notifyDataSetChanged();
	}

	public String returnOwnerCommentId (int position) {
		return ownerIds.get(position);
	}

	public boolean returnIsBlocked(int position) {
		// Only 0 counts as not blocked; every other stored value counts as blocked.
		if(isBlocked.get(position)==0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Updates every row posted by that user. It does not notify observers, and getView never reads
	 * this flag.
	 */
	public void setIsBlockedPost (String postOwnerUserId, boolean blocked) {
		for(int pos=0;pos<ownerIds.size();pos++) {
			if(ownerIds.get(pos).equals(postOwnerUserId)) {
				int isBlockedInt=blocked==true ? 1 : 0;
				isBlocked.set(pos,isBlockedInt);
			}
		}
	}

	/**
	 * Takes a single object under "comment" rather than an array, appends it and notifies
	 * observers.
	 */
	public void addOneCommentSinglePost(JSONObject j) {

		try {
			JSONObject c=j.getJSONObject("comment");
			checkComment(c);
			commentIds.add(c.getString("id"));
			comments.add(c.getString("body"));
			time.add(c.getInt("created"));
			canDelete.add(c.getBoolean("canDelete"));
			success.add(true);

			JSONObject temp = c.getJSONObject("poster");

			String ownerId = temp.getString("id");
			ownerIds.add(ownerId);
			ownerNames.add(temp.getString("fullName"));
			isLoggedIn = temp.getBoolean("isLoggedInUser");
			int isIgnored=temp.getInt("isIgnored");
			if(isIgnored==-1) {
				isIgnored=0;
			}
			isBlocked.add(isIgnored);
			loggedIn.add(isLoggedIn);

			JSONObject profilePicJson = temp.getJSONObject("profilePicture");

			String profUrl = profilePicJson.getString("url");
			url.add(profUrl);

			getNextUrl();

			notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Caches a row's child views in the row's tag so getView skips repeated findViewById calls.
	 */
	static class ViewHolder {

		NetworkImageView profilePic;
		TextView commentTime,commentName;
		LinearLayout commentRowLayout;
		LinkifiedTextView commentText;
		ProgressBar progressBar;
		ImageView retry;

	}
}
