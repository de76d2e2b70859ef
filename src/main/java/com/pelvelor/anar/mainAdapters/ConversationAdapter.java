/*
 * Backs a chat conversation list: it keeps MessageObject rows in display order and maps each one
 * to one of thirteen row layouts. The layout depends on the side (own or other), on whether the
 * row starts a run or continues one, on the kind of message (text, image or sticker), and there is
 * also a plain system text layout. Rows come from a database Cursor or a server JSON page. Older
 * pages are put at the front by addOld and newer rows at the end by addNew. Messages the user
 * sends are appended with status 2 and stored locally, then a replaceNew*Messages call gives them
 * the server id and sequence number and moves them back into sequence order. Sticker images are
 * read from assets or external storage, or downloaded in the background, and a finished download
 * redraws the list.
 */
package com.pelvelor.anar.mainAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.LocalProfile;
import com.pelvelor.anar.MessageObject;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.ShowImageMesageAfterClick;
import com.pelvelor.anar.StickerPage;
import com.pelvelor.anar.UserObject;
import com.pelvelor.anar.UserProfile;
import com.pelvelor.anar.asyncAbstracts.ProfileDataAsync;
import com.pelvelor.anar.dataUtils.EmojiconTextViewForLinks;
import com.pelvelor.anar.dataUtils.TimeCalculator;
import com.pelvelor.anar.dataUtils.UserDetails;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and long-click listener for avatars, image frames and sticker frames.
 * onClick tells them apart by view id and by the tag that getView set while binding the row.
 */
public class ConversationAdapter extends BaseAdapter implements
		View.OnClickListener, View.OnLongClickListener {

	// messages shown in the list, in display order
	private ArrayList<MessageObject> messageList = new ArrayList<MessageObject>();
	/**
	 * Static, so creating a new adapter replaces the context that every instance uses. It is used
	 * for inflating rows, reading preferences and assets, and starting activities.
	 */
	private static Context context;
	private LayoutInflater mInflater = null;
	/**
	 * Maps user id to UserObject for avatar URLs. createParticipantHashmap fills it from the
	 * participants plus the signed-in user, and ProfileData adds senders that were looked up
	 * later.
	 */
	private Hashtable<String, UserObject> userTable = new Hashtable<String, UserObject>();
	private String convoId;
	/**
	 * Holder of the row currently being bound. getView sets it, and checkFileSystem draws the
	 * sticker into it, so checkFileSystem must run inside a getView call.
	 */
	private ViewHolder holder;
	/**
	 * Offset derived from sequence numbers by setNewOffset and returned by returnNewOffset.
	 */
	private int messageNewOffset = 0;
	private ImageLoader imageLoader;
	/**
	 * Screen width in pixels, set by the Cursor and JSON constructors. Image bubbles are a third
	 * of it minus 4 pixels.
	 */
	private int screenWidth;
	/**
	 * API level, compared against 11 when deciding whether sticker frames get click listeners.
	 */
	private int sdk;
	private NetworkHandler convoAdapterNetworkHandler;
	private OAuthHandler convoAdapterOAuthHandler;
	private TimeCalculator timeCal;
	private DatabaseHelper dbHelper;
	/**
	 * Sticker ids whose download has started, created on first use. checkFileSystem skips ids
	 * already listed, so rebinding the same row does not start a second download.
	 * StickerDownloader removes an id when its download fails.
	 */
	private ArrayList<String> listOfStickerDownloads = null;

	/**
	 * Caches the child views of one inflated row. Which fields are set depends on the view type:
	 * only commentText for type 4, and no profPic for the continued types 2, 3, 7, 8, 11 and 12.
	 */
	static class ViewHolder {
		protected EmojiconTextViewForLinks messageBody;
		protected ImageView commentImageuri;
		protected ImageView retry;
		protected ProgressBar progressBar;
		protected ProgressBar tempProgress;
		protected TextView commentTime;
		protected NetworkImageView profPic;
		// if item type is 4 it assumes messageText is a system(event) message
		protected TextView commentText;
		protected NetworkImageView commentImage;
		protected LinearLayout imageLayout;
		protected FrameLayout image_frame_layout;
		protected TextView imageBody;
	}

	/**
	 * Builds an adapter with no messages, participants, conversation id, screen width or sdk
	 * value; the other two constructors fill these.
	 */
	public ConversationAdapter(Context con) {

		context = con;

		convoAdapterNetworkHandler = new NetworkHandler(context);

		convoAdapterOAuthHandler = new OAuthHandler(context);

		dbHelper = new DatabaseHelper(context);

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = AnarController.getInstance().getImageLoader();
		timeCal = new TimeCalculator(true, context);
	}

	/**
	 * Loads the first page from a database cursor and then builds the participant table.
	 * handleCursor only fills messageList and the offset, so it does not need timeCal or
	 * userTable, which are set after it.
	 */
	public ConversationAdapter(Context con, Cursor arrList,
			ArrayList<UserObject> participants, String convId) {
		context = con;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = AnarController.getInstance().getImageLoader();

		convoAdapterOAuthHandler = new OAuthHandler(context);

		convoAdapterNetworkHandler = new NetworkHandler(context);

		dbHelper = new DatabaseHelper(context);
		handleCursor(arrList);

		timeCal = new TimeCalculator(true, context);
		createParticipantHashmap(participants);
		convoId = convId;
		// Display.getWidth is deprecated, hence the suppression. The width it gives sizes the
		// image bubbles in getView.
		@SuppressWarnings("deprecation")
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		this.screenWidth = display.getWidth();
		sdk = android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Same setup as the cursor constructor, except that the first page comes from a server JSON
	 * object through handleJson.
	 */
	public ConversationAdapter(Context con, JSONObject json,
			ArrayList<UserObject> participants, String convId) {
		context = con;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = AnarController.getInstance().getImageLoader();

		convoAdapterOAuthHandler = new OAuthHandler(context);

		convoAdapterNetworkHandler = new NetworkHandler(context);

		dbHelper = new DatabaseHelper(context);
		handleJson(json);

		timeCal = new TimeCalculator(true, context);
		createParticipantHashmap(participants);
		convoId = convId;
		@SuppressWarnings("deprecation")
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		this.screenWidth = display.getWidth();
		sdk = android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Rebuilds userTable from the participants, keyed by id, then adds the signed-in user from
	 * UserDetails so that own messages also resolve an avatar URL. A participant with the user's
	 * own id is overwritten by this last entry.
	 */
	private void createParticipantHashmap(ArrayList<UserObject> participants) {
		userTable.clear();
		for (UserObject item : participants) {
			userTable.put(item.getId(), item);
		}
		UserDetails userDetails = new UserDetails(context);
		userTable.put(userDetails.returnUserId(), new UserObject(userDetails
				.returnUserId(), userDetails.returnUserUrl(), userDetails
				.returnUserName(), "User", 0));
	}

	/**
	 * Returns the cached avatar URL. For an unknown id it returns null and starts an asynchronous
	 * ProfileData lookup. getView calls this during binding, and the lookup refreshes the list
	 * when it finishes, so a later bind can find the URL.
	 */
	private String getUserUrl(String userId) {
		String url = null;
		if (userTable.get(userId) != null) {
			url = userTable.get(userId).getUrl();
		} else {

			ProfileData task = new ProfileData();
			task.execute(convoAdapterOAuthHandler.tokenReturn(), userId);
		}
		return url;
	}

	/**
	 * Stores a fetched profile in userTable when status equals success, then refreshes the list.
	 */
	private class ProfileData extends ProfileDataAsync {

		@Override
		protected void onPostExecute(JSONObject result) {

			super.onPostExecute(result);

			try {
				// Expects user.id, user.profilePicture.url and user.fullName. If any key is
				// missing, the JSONException is logged and nothing is stored.
				if (result.getString("status").equals("success")) {
					userTable.put(result.getJSONObject("user").getString("id"),
							new UserObject(result.getJSONObject("user")
									.getString("id"), result.getJSONObject(
									"user").getJSONObject("profilePicture")
									.getString("url"), result.getJSONObject(
									"user").getString("fullName"), "User", 0));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after both success and failure, so the rows re-bind with whatever userTable now
			// holds.
			ConversationAdapter.this.notifyDataSetChanged();
		}
	}

	/**
	 * Appends each message of a server page in array order, so the array is read as oldest first.
	 * Used by the JSON constructor.
	 */
	private void handleJson(JSONObject json) {
		// These locals live across loop iterations. When sender is null, the previous message's
		// sender and model carry over, and sticker ids carry over into later non-sticker messages.
		// Only the image URL is reset for every message.
		String userId = null;
		String model = null;
		String stickerId = null;
		String stickerBundleId = null;
		String messageImageUrl = null;

		try {
			// This local shadows the field. The field is set later by the constructor from its own
			// argument.
			String convoId = json.getString("discussionId");

			JSONArray jArray = json.getJSONArray("messages");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject temp = jArray.getJSONObject(i);

				if (!temp.isNull("sender")) {
					JSONObject userObj = temp.getJSONObject("sender");
					userId = userObj.getString("id");
					model = userObj.getString("model");
				}

				JSONObject dateObj = temp.getJSONObject("datetime");
				if (temp.getString("type").equals("Image")) {
					JSONObject imageObj = temp.getJSONObject("image");
					messageImageUrl = imageObj.getString("url");
				} else {
					messageImageUrl = null;
				}
				if (temp.getString("type").equals("Sticker")) {
					JSONObject stickerObj = temp.getJSONObject("sticker");
					stickerId = stickerObj.getString("id");
					stickerBundleId = stickerObj.getString("packId");
				}
				// Server messages enter with status 1, the delivered state that hides retry and
				// progress in getView, and with selection off.
				messageList.add(new MessageObject(temp.getString("messageId"),
						convoId, userId, temp.getString("type"), temp
								.getString("body"), temp
								.getInt("sequenceNumber"), dateObj.getInt("sec"),
								dateObj.getInt("usec"), 1, temp
								.getBoolean("isCurrentUser"), messageImageUrl,
						stickerId, stickerBundleId, model, false));
			}
			setNewOffset();

			this.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the cursor from its last row back to its first and appends each row. If the cursor is
	 * sorted newest first, rows with sequences 30, 29, 28 end up in list order 28, 29, 30.
	 */
	private void handleCursor(Cursor cursor) {
		// On an empty cursor, moveToLast leaves the cursor before the first row, so the loop body
		// never runs and only setNewOffset runs.
		cursor.moveToLast();
		while (cursor.isBeforeFirst() == false) {
			messageList.add(new MessageObject(cursor.getString(cursor
					.getColumnIndex("message_id")),
					cursor.getString(cursor.getColumnIndex("conversation_id")),
					cursor.getString(cursor.getColumnIndex("userId")), cursor
							.getString(cursor.getColumnIndex("message_type")),
					cursor.getString(cursor.getColumnIndex("lastm_body")),
					cursor.getInt(cursor.getColumnIndex("sequenceNumber")),
					cursor.getInt(cursor.getColumnIndex("lastm_date_sec")),
					cursor.getInt(cursor.getColumnIndex("lastm_date_milli")),
					cursor.getInt(cursor.getColumnIndex("delivery_status")),
					cursor.getInt(cursor.getColumnIndex("isCurrentUser")) == 1 ? true
							: false,
					cursor.getString(cursor.getColumnIndex("imageMessageUrl")),
					cursor.getString(cursor.getColumnIndex("sickerid")), cursor
							.getString(cursor.getColumnIndex("stickerbundleid")),
					cursor.getString(cursor.getColumnIndex("model")), false));
			cursor.moveToPrevious();
		}
		setNewOffset();
	}

	/**
	 * Registered on image and sticker frames, but returns false, so each long press is reported as
	 * not handled.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	@Override
	public int getCount() {

		return messageList.size(); // total number of elements in the list
	}

	@Override
	public MessageObject getItem(int i) {

		return messageList.get(i); // single item in the list
	}

	/**
	 * Ids are positions, so they shift whenever addOld inserts at the front. BaseAdapter's
	 * hasStableIds default of false is left in place.
	 */
	@Override
	public long getItemId(int i) {

		return i;// index number
	}

	/**
	 * On first use, inflates the layout for the row's view type; otherwise it reuses the
	 * ViewHolder of the recycled row. It then binds the background, avatar tag, body, image or
	 * sticker, time, avatar URL and delivery state. Because ListView only hands back a convertView
	 * of the same type, the cast of getTag to a holder filled for that type holds.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			switch (getItemViewType(position)) {
			case 0: // right side message (user picture + message + timestamp)
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chat_right_bubble,
						parent, false);
				holder.profPic = (NetworkImageView) convertView
						.findViewById(R.id.right_bubble_picture_id);
				holder.profPic.setDefaultImageResId(R.drawable.no_pic);
				holder.profPic.setErrorImageResId(R.drawable.no_pic);
				holder.messageBody = (EmojiconTextViewForLinks) convertView
						.findViewById(R.id.rightbubble_text);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.rightbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				// Avatar clicks reach the last branch of onClick, which reads the string tag set
				// during binding.
				holder.profPic.setOnClickListener(this);
				convertView.setTag(holder);
				break;

			case 1: // left side message (user picture + message + timestamp)
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.chat_left_bubble,
						parent, false);
				holder.profPic = (NetworkImageView) convertView
						.findViewById(R.id.left_bubble_picture_id);
				holder.profPic.setDefaultImageResId(R.drawable.no_pic);
				holder.profPic.setErrorImageResId(R.drawable.no_pic);
				holder.messageBody = (EmojiconTextViewForLinks) convertView
						.findViewById(R.id.leftbubble_text);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.leftbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.profPic.setOnClickListener(this);
				convertView.setTag(holder);
				break;

			case 2:// right side continued
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chat_right_bubble_continued, parent, false);
				holder.messageBody = (EmojiconTextViewForLinks) convertView
						.findViewById(R.id.rightbubble_text);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.rightbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				convertView.setTag(holder);
				break;

			case 3:
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chat_left_bubble_continued, parent, false);
				holder.messageBody = (EmojiconTextViewForLinks) convertView
						.findViewById(R.id.leftbubble_text);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.leftbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				convertView.setTag(holder);
				break;
			case 4: // System message ( only plain text, no user picture ) ->
					// admin message
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.admin_message, parent,
						false);
				holder.commentText = (TextView) convertView
						.findViewById(R.id.admin_message_text);
				convertView.setTag(holder);
				break;
			case 5: // right image
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chat_right_image_bubble, parent, false);
				holder.profPic = (NetworkImageView) convertView
						.findViewById(R.id.right_bubble_image_user_id);
				holder.profPic.setDefaultImageResId(R.drawable.no_pic);
				holder.profPic.setErrorImageResId(R.drawable.no_pic);
				holder.commentImage = (NetworkImageView) convertView
						.findViewById(R.id.right_bubble_imagevolley);
				holder.commentImageuri = (ImageView) convertView
						.findViewById(R.id.right_bubble_imageview);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.rightbubble_time);
				holder.imageBody = (TextView) convertView
						.findViewById(R.id.rightimage_body);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.tempProgress = (ProgressBar) convertView
						.findViewById(R.id.temp_progress);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.image_layout);
				// Image frame clicks reach onClick under R.id.image_layout and read the String
				// array tag set during binding.
				holder.imageLayout.setOnClickListener(this);
				holder.imageLayout.setOnLongClickListener(this);
				holder.image_frame_layout = (FrameLayout) convertView
						.findViewById(R.id.frame_layout);
				holder.profPic.setOnClickListener(this);
				convertView.setTag(holder);

				break;
			case 6: // left image
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chat_left_image_bubble, parent, false);
				holder.profPic = (NetworkImageView) convertView
						.findViewById(R.id.left_bubble_image_user_id);
				holder.profPic.setDefaultImageResId(R.drawable.no_pic);
				holder.profPic.setErrorImageResId(R.drawable.no_pic);
				holder.commentImage = (NetworkImageView) convertView
						.findViewById(R.id.left_bubble_imagevolley);
				holder.commentImageuri = (ImageView) convertView
						.findViewById(R.id.left_bubble_image);
				holder.imageBody = (TextView) convertView
						.findViewById(R.id.leftimage_body);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.leftbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.tempProgress = (ProgressBar) convertView
						.findViewById(R.id.temp_progress);
				holder.profPic.setOnClickListener(this);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.image_layout);
				holder.image_frame_layout = (FrameLayout) convertView
						.findViewById(R.id.frame_layout);
				holder.imageLayout.setOnClickListener(this);
				holder.imageLayout.setOnLongClickListener(this);
				convertView.setTag(holder);
				break;
			case 7: // right image continued
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chat_right_image_bubble_continued, parent,
						false);
				holder.commentImage = (NetworkImageView) convertView
						.findViewById(R.id.right_bubble_imagevolley);
				holder.commentImageuri = (ImageView) convertView
						.findViewById(R.id.right_bubble_imageview);
				holder.imageBody = (TextView) convertView
						.findViewById(R.id.rightimage_body);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.rightbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.tempProgress = (ProgressBar) convertView
						.findViewById(R.id.temp_progress);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.image_layout);
				holder.image_frame_layout = (FrameLayout) convertView
						.findViewById(R.id.frame_layout);
				holder.imageLayout.setOnClickListener(this);
				holder.imageLayout.setOnLongClickListener(this);
				convertView.setTag(holder);
				break;
			case 8:// left image continued
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.chat_left_image_bubble_continued, parent,
						false);
				holder.commentImage = (NetworkImageView) convertView
						.findViewById(R.id.left_bubble_imagevolley);
				holder.commentImageuri = (ImageView) convertView
						.findViewById(R.id.left_bubble_image);
				holder.imageBody = (TextView) convertView
						.findViewById(R.id.leftimage_body);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.leftbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.tempProgress = (ProgressBar) convertView
						.findViewById(R.id.temp_progress);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.image_layout);
				holder.image_frame_layout = (FrameLayout) convertView
						.findViewById(R.id.frame_layout);
				holder.imageLayout.setOnClickListener(this);
				holder.imageLayout.setOnLongClickListener(this);
				convertView.setTag(holder);
				break;
			case 9: // right sticker
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sticker_right_bubble,
						parent, false);
				holder.profPic = (NetworkImageView) convertView
						.findViewById(R.id.right_bubble_image_user_id);
				holder.profPic.setDefaultImageResId(R.drawable.no_pic);
				holder.profPic.setErrorImageResId(R.drawable.no_pic);
				holder.commentImageuri = (ImageView) convertView
						.findViewById(R.id.right_bubble_imageuri);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.rightbubble_time);
				// Sticker layouts use their own retry id, sticker_message_retry, instead of
				// message_retry.
				holder.retry = (ImageView) convertView
						.findViewById(R.id.sticker_message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.tempProgress = (ProgressBar) convertView
						.findViewById(R.id.temp_progress);
				// No listener is set on sticker frames here; binding adds one only for bundles
				// that are not installed.
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.sticker_layout);
				holder.profPic.setOnClickListener(this);
				convertView.setTag(holder);
				break;
			case 10: // left sticker
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sticker_left_bubble,
						parent, false);
				holder.profPic = (NetworkImageView) convertView
						.findViewById(R.id.left_bubble_image_user_id);
				holder.profPic.setDefaultImageResId(R.drawable.no_pic);
				holder.profPic.setErrorImageResId(R.drawable.no_pic);
				holder.commentImageuri = (ImageView) convertView
						.findViewById(R.id.left_bubble_imageuri);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.leftbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.sticker_message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.sticker_layout);
				holder.tempProgress = (ProgressBar) convertView
						.findViewById(R.id.temp_progress);
				holder.profPic.setOnClickListener(this);
				convertView.setTag(holder);
				break;
			case 11: // right sticker continued
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.sticker_right_bubble_notail, parent, false);
				holder.commentImageuri = (ImageView) convertView
						.findViewById(R.id.right_bubble_imageuri);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.rightbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.sticker_message_retry);
				holder.tempProgress = (ProgressBar) convertView
						.findViewById(R.id.temp_progress);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.sticker_layout);
				convertView.setTag(holder);
				break;
			case 12: // left sticker continued
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.sticker_left_bubble_notail, parent, false);
				holder.commentImageuri = (ImageView) convertView
						.findViewById(R.id.left_bubble_imageuri);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.leftbubble_time);
				holder.retry = (ImageView) convertView
						.findViewById(R.id.sticker_message_retry);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.message_progress);
				holder.imageLayout = (LinearLayout) convertView
						.findViewById(R.id.sticker_layout);
				holder.tempProgress = (ProgressBar) convertView
						.findViewById(R.id.temp_progress);
				convertView.setTag(holder);
				break;
			}

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MessageObject messageObj = messageList.get(position);

		// The background is reset on every bind, because a recycled row may still carry the grey
		// of a selected row.
		convertView.setBackgroundColor(context.getResources().getColor(
				android.R.color.background_light));

		if (messageObj.isSelectedFordDelete()) {
			convertView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}

		// System rows only get their text. Time, avatar and delivery status are skipped, since
		// their holder has no such views.
		if (getItemViewType(position) == 4) {
			holder.commentText.setText(messageObj.getBody());
		} else {
			// On other-side first rows, the avatar is tagged with the sender id so onClick opens
			// that user's profile. On own-side first rows it is tagged with the literal string
			// "null" so onClick opens the local profile. Senders whose model is not User are
			// tagged "admin", which onClick ignores.
			if (getItemViewType(position) == 1 || getItemViewType(position) == 6 || getItemViewType(position) == 10) {
				if (messageObj.getMessageModel().equals("User")) {
					holder.profPic.setTag(messageObj.getUserId());
				} else {
					holder.profPic.setTag("admin");
				}
			} else if (getItemViewType(position) == 0 || getItemViewType(position) == 5 || getItemViewType(position) == 9) {
				if (messageObj.getMessageModel().equals("User")) {
					holder.profPic.setTag("null");
				} else {
					holder.profPic.setTag("admin");
				}
				
			}
			// Types 0 to 3 are text bubbles. SPANNABLE lets the emoji view add spans, and turning
			// focus off keeps the row clickable in the list.
			if (getItemViewType(position) < 4) {
				holder.messageBody.setText(messageObj.getBody(),
						TextView.BufferType.SPANNABLE);
				holder.messageBody.setFocusable(false);
			} else if (getItemViewType(position) == 4) {
				holder.commentText.setText(messageObj.getBody());
			} else if (getItemViewType(position) > 4
					&& getItemViewType(position) < 9) {

				// An empty body hides the caption under the image.
				if (messageObj.getBody().equals("")) {
					holder.imageBody.setVisibility(View.GONE);
				} else {
					holder.imageBody.setVisibility(View.VISIBLE);
					holder.imageBody.setText(messageObj.getBody());
				}

				final String messageId = messageObj.getMessageId();
				final String url = messageObj.getMessageImageUrl();
				final int finalPos = position;

				// A URL starting with http is loaded from the server through Volley. Any other
				// value is decoded as a local file path, shown dimmed until delivery.
				if (url.startsWith("http")) {
					holder.tempProgress.setVisibility(View.VISIBLE);
					holder.commentImageuri.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.commentImage.setVisibility(View.VISIBLE);
					// Both the image and its caption get a third of the screen minus 4 pixels. For
					// example, a 1080-pixel-wide screen gives 356 pixels.
					holder.commentImage.getLayoutParams().width = (screenWidth / 3) - 4;
					holder.imageBody.getLayoutParams().width = (screenWidth / 3) - 4;
					holder.commentImage.setImageUrl(url, imageLoader);

					// refreshes the access token in the stored url when the server rejects it
					StringRequest postReq = new StringRequest(Request.Method.POST, url,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {

								}
							}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (error instanceof NetworkError) {

							} else if (error instanceof ServerError) {

							} else if (error instanceof AuthFailureError) {
								// For example, ".../img?id=5&access_token=old" becomes
								// ".../img?id=5&access_token=" plus the current token. Anything
								// after the old token is dropped.
								String changedUrl = url.substring(0, url
										.indexOf("&access_token"))
										+ "&access_token="
										+ (convoAdapterOAuthHandler
												.tokenReturn());
								updateUrlAccessToken(finalPos, changedUrl,
										messageId);
							} else if (error instanceof ParseError) {

							} else if (error instanceof TimeoutError) {

							}

						}
					}) {

					};
					AnarController.getInstance().addToRequestQueue(postReq);
					// The tag holds the position, URL and message id in that order. onClick reads
					// them back to open the image viewer.
					String[] array = { String.valueOf(position),
							messageObj.getMessageImageUrl(),
							messageObj.getMessageId() };
					holder.imageLayout.setTag(array);
				} else {
					holder.tempProgress.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.commentImage.setVisibility(View.GONE);
					holder.commentImageuri.setVisibility(View.VISIBLE);
					// With inSampleSize 2, the file is decoded at half its width and height, a
					// quarter of the pixels. extractThumbnail then crops and scales the result to
					// 64 by 64.
					BitmapFactory.Options inputBitmapOptions = new BitmapFactory.Options();
					inputBitmapOptions.inSampleSize = 2;
					Bitmap resized = null;
					Bitmap ThumbImage = BitmapFactory.decodeFile(
							messageObj.getMessageImageUrl(),
							inputBitmapOptions);
					resized = ThumbnailUtils
							.extractThumbnail(ThumbImage, 64, 64);
					holder.commentImageuri.setImageBitmap(resized);
					holder.commentImageuri.getLayoutParams().width = (screenWidth / 3) - 4;
					holder.imageBody.getLayoutParams().width = (screenWidth / 3) - 4;
					// Alpha 100 out of 255 dims a pending image. setImageAlpha is used from API 19
					// and the deprecated setAlpha(int) below it. The status branch below restores
					// 255 for types 5 and 7.
					if (Build.VERSION.SDK_INT >= 19) {
						holder.commentImageuri.setImageAlpha(100);
					} else {
						holder.commentImageuri.setAlpha(100);
					}
					String[] array = { String.valueOf(position),
							messageObj.getMessageImageUrl(),
							messageObj.getMessageId() };
					holder.imageLayout.setTag(array);
				}

			} else {
				// Sticker rows (types 9 to 12) tag the frame with the bundle id, which onClick
				// reads to open the sticker page.
				try {
					holder.imageLayout.setTag(messageObj.getStickerBundleId());
					String bundleId = messageObj.getStickerBundleId();
					// From API 11, click listeners are attached only when the bundle is not
					// installed locally, so a tap offers the pack. The hard-coded bundle, whose
					// images come from app assets, gets no listener. Below API 11, listeners are
					// attached for every bundle.
					if (sdk >= 11 && !bundleId.equals("556597165fa320717589dfd9")) {
						if (!checkStickerExistance(bundleId)) {
							holder.imageLayout.setOnClickListener(this);
							holder.imageLayout.setOnLongClickListener(this);
						}
					} else if (sdk < 11) {
						holder.imageLayout.setOnClickListener(this);
						holder.imageLayout.setOnLongClickListener(this);
					}
					if (messageObj.getStickerBundleId().equals(
							"556597165fa320717589dfd9")) {
						holder.commentImageuri.setImageBitmap(getDefaultSticker(messageObj
								.getStickerId()));
						holder.tempProgress.setVisibility(View.GONE);
					} else {
						// Either draws the sticker from storage into the current holder or starts
						// a download, leaving the image empty until the list redraws.
						checkFileSystem(messageObj.getStickerBundleId(),
								messageObj.getStickerId());
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			String commentTime;
			// A seconds value of 0 shows a fixed label string instead of a computed time.
			if (messageObj.getTimeSec() == 0) {
				commentTime = "همین الان";
			} else {
				// Seconds and the usec field are joined as text into one decimal. For example,
				// 1400000000 and 250 give 1400000000.25.
				commentTime = timeCal.getTime(Double.valueOf(messageObj
						.getTimeSec() + "." + messageObj.getTimeMilli()));
			}
			holder.commentTime.setText(commentTime);

			// Only first-in-run types have an avatar view. getUserUrl is called twice here, and
			// for an unknown sender each call can start a lookup.
			if ((getItemViewType(position) == 0
					|| getItemViewType(position) == 1
					|| getItemViewType(position) == 5
					|| getItemViewType(position) == 6
					|| getItemViewType(position) == 9 || getItemViewType(position) == 10)
					&& (getUserUrl(messageObj.getUserId())) != null) {
				holder.profPic.setImageUrl(getUserUrl(messageObj.getUserId()),
						imageLoader);
			}

			// Status 1 (delivered) hides retry and progress. Status 2 (sending) shows progress.
			// Status 0 (failed) shows retry, tagged with the row position. The delivered and
			// failed states both give own image rows full alpha again.
			if (messageObj.getStatus() == 1) {
				holder.retry.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.GONE);
				if (getItemViewType(position) == 5
						|| getItemViewType(position) == 7) {
					if (Build.VERSION.SDK_INT >= 19) {
						holder.commentImageuri.setImageAlpha(255);
					} else {
						holder.commentImageuri.setAlpha(255);
					}
				}
			} else if (messageObj.getStatus() == 2) {
				holder.retry.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			} else if (messageObj.getStatus() == 0) {
				holder.retry.setVisibility(View.VISIBLE);
				holder.retry.setTag(position);
				holder.progressBar.setVisibility(View.GONE);
				if (getItemViewType(position) == 5
						|| getItemViewType(position) == 7) {
					if (Build.VERSION.SDK_INT >= 19) {
						holder.commentImageuri.setImageAlpha(255);
					} else {
						holder.commentImageuri.setAlpha(255);
					}
				}
			}
		}

		return convertView;
	}

	/**
	 * Writes the new URL to the database, updates the in-memory message with the same id, and
	 * redraws the list so the image is requested again with the refreshed token.
	 */
	private void updateUrlAccessToken(int finalPos, String changedUrl,
			String messageId) {
		dbHelper.open();
		dbHelper.updateMessageUrl(messageId, changedUrl);
		dbHelper.close();
		for (int i = 0; i < messageList.size(); i++) {
			MessageObject mObj = messageList.get(i);
			if (mObj.getMessageId().equals(messageId)) {
				mObj.setMessageUrl(changedUrl);
				messageList.set(i, mObj);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Id of the oldest loaded row, at index 0. It throws IndexOutOfBoundsException when the list
	 * is empty.
	 */
	public String returnOldOffset() {
		return messageList.get(0).getMessageId();
	}
	
	/**
	 * Sequence number of the oldest loaded row, as text. It also needs a non-empty list.
	 */
	public String returnOldSequenceId() {
		return String.valueOf(messageList.get(0).getSequenceId());
	}

	public int returnNewOffset() {
		return messageNewOffset;
	}

	/**
	 * Appends an own outgoing text and stores it in the database. Its placeholder sequence
	 * 1000000000 keeps it after received messages until replaceNewMessages sets the real number.
	 * It gets the current time in seconds and status 2, which shows progress. The user id and
	 * avatar URL come from the userPref preferences.
	 */
	public void addTextMessage(String temp, String mId, String convo, String type) {
		SharedPreferences userPref = context.getSharedPreferences("userPref",
				Context.MODE_PRIVATE);
		String userUrl = userPref.getString("userUrl", null);
		String userId = userPref.getString("userId", null);
		messageList.add(new MessageObject(mId, convo, userId, type, temp, 1000000000,
				(int) (System.currentTimeMillis() / 1000), 0, 2, true, null,
				null, null, "User", false));
		dbHelper.open();
		dbHelper.ownTextMessageInsert(convo, mId, userId, userUrl, temp);
		dbHelper.close();
		this.notifyDataSetChanged();
	}

	/**
	 * Like addTextMessage, but the row carries imageMessageUrl. getView decodes a value that does
	 * not start with http as a local file and shows it dimmed.
	 */
	public void addImageMessage(String temp, String mId, String convo, String type,
			String imageMessageUrl) {
		SharedPreferences userPref = context.getSharedPreferences("userPref",
				Context.MODE_PRIVATE);
		String userUrl = userPref.getString("userUrl", null);
		String userId = userPref.getString("userId", null);

		messageList.add(new MessageObject(mId, convo, userId, type, temp, 1000000000,
				(int) (System.currentTimeMillis() / 1000), 0, 2, true,
				imageMessageUrl, null, null, "User", false));
		dbHelper.open();
		dbHelper.ownImageMessageInsert(convo, mId, userId, userUrl, temp,
				imageMessageUrl);
		dbHelper.close();
		this.notifyDataSetChanged();
	}

	/**
	 * Like addTextMessage for a sticker. The body is null and the row carries the sticker and
	 * bundle ids.
	 */
	public void addStickerMessage(String mId, String convo, String type,
			String stickerId, String bundleId) {
		SharedPreferences userPref = context
				.getSharedPreferences("userPref", Context.MODE_PRIVATE);
		String userUrl = userPref.getString("userUrl", null);
		String userId = userPref.getString("userId", null);

		messageList.add(new MessageObject(mId, convo, userId, type, null,
				1000000000, (int) (System.currentTimeMillis() / 1000), 0, 2,
				true, null, stickerId, bundleId, "User", false));
		dbHelper.open();
		dbHelper.ownStickerMessageInsert(convo, mId, userId, userUrl, stickerId,
				bundleId);
		dbHelper.close();
		this.notifyDataSetChanged();
	}

	/**
	 * Puts an older page at the front. Iterating from the last element and inserting each at index
	 * 0 keeps the array's order: [m1, m2, m3] becomes [m1, m2, m3, existing rows]. It returns
	 * false on a JSON error or an empty page, true otherwise.
	 */
	public boolean addOld(JSONObject json) {
		JSONArray jArray = null;
		String userId = null;
		String model = null;
		String stickerId = null;
		String stickerBundleId = null;
		String messageImageUrl = null;
		try {
			// As in handleJson, sender, model and sticker ids carry over between iterations when a
			// message lacks them.
			String convoId = json.getString("discussionId");

			jArray = json.getJSONArray("messages");
			for (int i = jArray.length() - 1; i >= 0; i--) {

				JSONObject temp = jArray.getJSONObject(i);

				if (!temp.isNull("sender")) {
					JSONObject userObj = temp.getJSONObject("sender");
					userId = userObj.getString("id");
					model = userObj.getString("model");
				}

				JSONObject dateObj = temp.getJSONObject("datetime");
				if (temp.getString("type").equals("Image")) {
					JSONObject imageObj = temp.getJSONObject("image");
					messageImageUrl = imageObj.getString("url");
				} else {
					messageImageUrl = null;
				}
				if (temp.getString("type").equals("Sticker")) {
					stickerId = temp.getJSONObject("sticker")
							.getString("id");
					stickerBundleId = temp.getJSONObject("sticker").getString(
							"packId");
				}
				messageList.add(
						0,
						new MessageObject(temp.getString("messageId"), convoId,
								userId, temp.getString("type"), temp
										.getString("body"), temp
										.getInt("sequenceNumber"), dateObj
										.getInt("sec"), dateObj.getInt("usec"),
								1, temp.getBoolean("isCurrentUser"),
								messageImageUrl, stickerId, stickerBundleId,
								model, false));
			}
			this.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		if (jArray != null && jArray.length() < 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads the cursor from its last row back to its first, inserting each at index 0, so the rows
	 * end up at the front in cursor order. It returns nothing and leaves the offset unchanged.
	 */
	public void addOld(Cursor cursor) {
		cursor.moveToLast();
		while (cursor.isBeforeFirst() == false) {
			messageList.add(
					0,
					new MessageObject(cursor.getString(cursor
							.getColumnIndex("message_id")),
							cursor.getString(cursor
									.getColumnIndex("conversation_id")), cursor
									.getString(cursor.getColumnIndex("userId")),
							cursor.getString(cursor
									.getColumnIndex("message_type")), cursor
									.getString(cursor
											.getColumnIndex("lastm_body")),
							cursor.getInt(cursor
									.getColumnIndex("sequenceNumber")),
							cursor.getInt(cursor
									.getColumnIndex("lastm_date_sec")),
							cursor.getInt(cursor
									.getColumnIndex("lastm_date_milli")),
							cursor.getInt(cursor
									.getColumnIndex("delivery_status")), cursor
									.getInt(cursor.getColumnIndex("isCurrentUser")) == 1 ? true
									: false, cursor.getString(cursor
									.getColumnIndex("imageMessageUrl")), cursor
									.getString(cursor
											.getColumnIndex("sickerid")),
							cursor.getString(cursor
									.getColumnIndex("stickerbundleid")), cursor
									.getString(cursor.getColumnIndex("model")), false));
			cursor.moveToPrevious();
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Text gives types 0 to 3, Image 5 to 8 and Sticker 9 to 12; any other type gives 4. The first
	 * row, or a row after an Info row, starts a run with an avatar. Otherwise a row continues the
	 * run when the previous row has the same user id, whatever its type. For example, own texts by
	 * user A at positions 4 and 5 give 0 then 2, and an own image at 5 would give 7.
	 */
	@Override
	public int getItemViewType(int position) {
		MessageObject messageObj = messageList.get(position);
		if (messageObj.getType().equals("Text")) {
			if (messageObj.getIsMe()) {
				if (position == 0) {
					return 0;
				} else {
					MessageObject prevMessageObject = messageList
							.get(position - 1);
					if (prevMessageObject.getType().equals("Info")) {
						return 0;
					} else {
						if (prevMessageObject.getUserId().equals(
								messageObj.getUserId())) {
							return 2; // right side + same user as previous
						} else {
							return 0; // right side + different user than
										// previous
						}
					}
				}
			} else {
				if (position == 0) {
					return 1;
				} else {
					MessageObject prevMessageObject = messageList
							.get(position - 1);
					if (prevMessageObject.getType().equals("Info")) {
						return 1;
					} else {
						if (prevMessageObject.getUserId().equals(
								messageObj.getUserId())) {
							return 3; // left side + same user as previous
						} else {
							return 1; // left side + different user than
										// previous
						}
					}
				}
			}
		} else if (messageObj.getType().equals("Image")) {
			if (messageObj.getIsMe()) {
				if (position == 0) {
					return 5;
				} else {
					MessageObject prevMessageObject = messageList
							.get(position - 1);
					if (prevMessageObject.getType().equals("Info")) {
						return 5;
					} else {
						if (prevMessageObject.getUserId().equals(
								messageObj.getUserId())) {
							return 7; // right side + same user as previous
						} else {
							return 5; // right side + different user than
										// previous
						}
					}
				}
			} else {
				if (position == 0) {
					return 6;
				} else {
					MessageObject prevMessageObject = messageList
							.get(position - 1);
					if (prevMessageObject.getType().equals("Info")) {
						return 6;
					} else {
						if (prevMessageObject.getUserId().equals(
								messageObj.getUserId())) {
							return 8; // left side + same user as previous
						} else {
							return 6; // left side + different user than
										// previous
						}
					}
				}
			}
		} else if (messageObj.getType().equals("Sticker")) {
			if (messageObj.getIsMe()) {
				if (position == 0) {
					return 9;
				} else {
					MessageObject prevMessageObject = messageList
							.get(position - 1);
					if (prevMessageObject.getType().equals("Info")) {
						return 9;
					} else {
						if (prevMessageObject.getUserId().equals(
								messageObj.getUserId())) {
							return 11; // right side + same user as previous
						} else {
							return 9; // right side + different user than
										// previous
						}
					}
				}
			} else {
				if (position == 0) {
					return 10;
				} else {
					MessageObject prevMessageObject = messageList
							.get(position - 1);
					if (prevMessageObject.getType().equals("Info")) {
						return 10;
					} else {
						if (prevMessageObject.getUserId().equals(
								messageObj.getUserId())) {
							return 12; // left side + same user as previous
						} else {
							return 10; // left side + different user than
										// previous
						}
					}
				}
			}
		} else {
			// system message
			return 4;
		}
	}

	/**
	 * Must cover every value 0 to 12 that getItemViewType returns, because ListView keeps one
	 * recycle pool per type.
	 */
	@Override
	public int getViewTypeCount() {
		return 13;
	}

	/**
	 * Confirms a sent message. It finds the row whose id equals dummyId, searching from the end,
	 * and sets the server id, date, sequence number and status 1. Then the last row is moved
	 * earlier while its sequence is below its predecessor's. For example, sequences [10, 14, 12]
	 * become [10, 12, 14], and the loop stops when 12 meets 10.
	 */
	public void replaceNewMessages(JSONObject json) {
		try {
			JSONObject temp = json.getJSONObject("message");
			JSONObject dateObj = temp.getJSONObject("sentDate");
			String dummyId = json.getString("dummyId");
			String realId = temp.getString("id");
			int sequenceId = temp.getInt("sequenceNumber");
			int dateSec = dateObj.getInt("sec");
			int dateMil = dateObj.getInt("usec");
			MessageObject messageObject;
			for (int i = messageList.size() - 1; i >= 0; i--) {
				messageObject = messageList.get(i);
				if (messageObject.getMessageId().equals(dummyId)) {

					messageObject.setMessageId(realId);
					messageObject.setDateSec(dateSec);
					messageObject.setDateMili(dateMil);
					messageObject.setSequenceId(sequenceId);
					messageObject.setStatus(1);
					messageList.set(i, messageObject);
					break;
				}
			}
			// A single-row list needs no reordering.
			if (messageList.size() > 1) {
				for (int i = messageList.size() - 1; i >= 0; i--) {
					messageObject = messageList.get(i);
					MessageObject prevMessageObject = null;
					if (i > 0) {
						prevMessageObject = messageList.get(i - 1);
					}

					if (prevMessageObject != null
							&& messageObject.getSequenceId() < prevMessageObject
									.getSequenceId()) {
						// Removing at i and inserting at i - 1 swaps the pair. The loop then
						// compares the same moved row with its new predecessor.
						messageList.remove(i);
						messageList.add(i - 1, messageObject);
					} else {
						break;
					}
				}
			}
			// The offset is recomputed because a confirmed row no longer has a placeholder id and
			// now has a real sequence number.
			setNewOffset();
			this.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same confirmation and reordering as replaceNewMessages, for an image. The response must
	 * contain message.image.url, or a JSONException stops the method before any row changes.
	 */
	public void replaceNewImageMessages(JSONObject json) {
		try {
			JSONObject temp = json.getJSONObject("message");
			JSONObject dateObj = temp.getJSONObject("sentDate");
			String dummyId = json.getString("dummyId");
			String realId = temp.getString("id");
			int sequenceId = temp.getInt("sequenceNumber");
			int dateSec = dateObj.getInt("sec");
			int dateMil = dateObj.getInt("usec");
			JSONObject imageObj = temp.getJSONObject("image");
			imageObj.getString("url");

			MessageObject messageObject;
			for (int i = messageList.size() - 1; i >= 0; i--) {
				messageObject = messageList.get(i);
				if (messageObject.getMessageId().equals(dummyId)) {

					messageObject.setMessageId(realId);
					messageObject.setDateSec(dateSec);
					messageObject.setDateMili(dateMil);
					messageObject.setSequenceId(sequenceId);
					messageObject.setStatus(1);
					messageList.set(i, messageObject);
					break;
				}
			}
			if (messageList.size() > 1) {
				for (int i = messageList.size() - 1; i >= 0; i--) {
					messageObject = messageList.get(i);
					MessageObject prevMessageObject = null;
					if (i > 0) {
						prevMessageObject = messageList.get(i - 1);
					}

					if (prevMessageObject != null
							&& messageObject.getSequenceId() < prevMessageObject
									.getSequenceId()) {
						messageList.remove(i);
						messageList.add(i - 1, messageObject);
					} else {
						break;
					}
				}
			}
			setNewOffset();
			this.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as replaceNewMessages, and it also stores the server's sticker id and pack id.
	 * sticker.url must be present or the JSONException stops the method before any change.
	 */
	public void replaceNewStickerMessages(JSONObject json) {
		try {
			JSONObject temp = json.getJSONObject("message");
			JSONObject dateObj = temp.getJSONObject("sentDate");
			JSONObject stickerObj = temp.getJSONObject("sticker");
			String dummyId = json.getString("dummyId");
			String realId = temp.getString("id");
			int sequenceId = temp.getInt("sequenceNumber");
			int dateSec = dateObj.getInt("sec");
			int dateMil = dateObj.getInt("usec");
			stickerObj.getString("url");
			String stickerPackId = stickerObj.getString("packId");
			String stickerId = stickerObj.getString("id");

			MessageObject messageObject;
			for (int i = messageList.size() - 1; i >= 0; i--) {
				messageObject = messageList.get(i);
				if (messageObject.getMessageId().equals(dummyId)) {

					messageObject.setMessageId(realId);
					messageObject.setDateSec(dateSec);
					messageObject.setDateMili(dateMil);
					messageObject.setSequenceId(sequenceId);
					messageObject.setStatus(1);
					messageObject.setStickerId(stickerId);
					messageObject.setStickerBundleId(stickerPackId);
					messageList.set(i, messageObject);
					break;
				}
			}
			if (messageList.size() > 1) {
				for (int i = messageList.size() - 1; i >= 0; i--) {
					messageObject = messageList.get(i);
					MessageObject prevMessageObject = null;
					if (i > 0) {
						prevMessageObject = messageList.get(i - 1);
					}

					if (prevMessageObject != null
							&& messageObject.getSequenceId() < prevMessageObject
									.getSequenceId()) {
						messageList.remove(i);
						messageList.add(i - 1, messageObject);
					} else {
						break;
					}
				}
			}
			setNewOffset();
			this.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes one row by position, then recomputes the offset.
	 */
	public void deleteMessage(int position) {
		messageList.remove(position);
		setNewOffset();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Removes every selected row. It scans from the end so that a removal does not shift indexes
	 * still to be visited.
	 */
	public void DeleteMessages(){
		MessageObject messageObject;
		for (int i = messageList.size() - 1; i >= 0; i--) {
			messageObject = messageList.get(i);
			if (messageObject.isSelectedFordDelete()) {
				messageList.remove(i);
			}
		}
		setNewOffset();
		this.notifyDataSetChanged();
	}

	/**
	 * Marks the newest row with this id as failed (status 0), so getView shows its retry icon.
	 */
	public void setFailed(String messageId) {
		MessageObject messageObject;
		for (int i = messageList.size() - 1; i >= 0; i--) {
			messageObject = messageList.get(i);
			if (messageObject.getMessageId().equals(messageId)) {
				messageObject.setStatus(0);
				messageList.set(i, messageObject);
				break;
			}
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Appends cursor rows from first to last, unlike handleCursor and addOld, and recomputes the
	 * offset. sort then moves only the last row into sequence order and redraws again if it moved
	 * it.
	 */
	public void addNew(Cursor c) {
		c.moveToFirst();
		while (c.isAfterLast() == false) {
			messageList.add(new MessageObject(c.getString(c
					.getColumnIndex("message_id")),
					c.getString(c.getColumnIndex("conversation_id")), c
							.getString(c.getColumnIndex("userId")), c
							.getString(c.getColumnIndex("message_type")), c
							.getString(c.getColumnIndex("lastm_body")),
					c.getInt(c.getColumnIndex("sequenceNumber")),
					c.getInt(c.getColumnIndex("lastm_date_sec")), c.getInt(c
							.getColumnIndex("lastm_date_milli")), c.getInt(c
							.getColumnIndex("delivery_status")),
					c.getInt(c.getColumnIndex("isCurrentUser")) == 1 ? true
							: false, c.getString(c
							.getColumnIndex("imageMessageUrl")), c.getString(c
							.getColumnIndex("sickerid")), c.getString(c
							.getColumnIndex("stickerbundleid")), c.getString(c
							.getColumnIndex("model")), false));
			c.moveToNext();
		}
		setNewOffset();
		this.notifyDataSetChanged();
		sort();
	}

	// checks if last message is in its correct place in message array, if not
	// moves it
	public void sort() {
		// Looks back over at most 11 rows before the last (size capped at 12). It counts rows
		// whose sequence is not below the last row's, stops at the first smaller one, and
		// reinserts the last row that many places earlier. For example, [5, 8, 9, 7] counts 9 and
		// 8, stops at 5, and gives [5, 7, 8, 9].
		if (messageList.size() > 0) {
			MessageObject lastObject = messageList
					.get(messageList.size() - 1);
			int size, skip = 0;
			if (messageList.size() > 12) {
				size = 12;
			} else {
				size = messageList.size();
			}
			MessageObject loopObject;
			for (int i = messageList.size() - 2; i >= messageList.size() - size; i--) {
				loopObject = messageList.get(i);
				if (lastObject.getSequenceId() > loopObject.getSequenceId()) {
					break;
				} else {
					skip += 1;
				}
			}
			if (skip > 0) {
				messageList.remove(messageList.size() - 1);
				messageList.add(messageList.size() - skip, lastObject);
				this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Status 2 makes getView show progress and hide retry for that row.
	 */
	public void setSending(int position) {
		MessageObject lastObject = messageList.get(position);
		lastObject.setStatus(2);
		messageList.set(position, lastObject);
		this.notifyDataSetChanged();
	}

	/**
	 * These position-based accessors throw IndexOutOfBoundsException for a position outside the
	 * list.
	 */
	public String getId(int position) {
		MessageObject lastObject = messageList.get(position);
		return lastObject.getMessageId();
	}

	public String getStickerId(int position) {
		MessageObject lastObject = messageList.get(position);
		return lastObject.getStickerId();
	}

	public String getBundleId(int position) {
		MessageObject lastObject = messageList.get(position);
		return lastObject.getStickerBundleId();
	}

	public String getBody(int position) {
		MessageObject lastObject = messageList.get(position);
		return lastObject.getBody();
	}

	/**
	 * Sticker frames open the sticker page for a bundle that is not installed. Image frames open
	 * the image viewer with request code 60. Any other view is an avatar: its tag leads to another
	 * user's profile, the local profile, or nothing for "admin". Avatar taps need a network
	 * connection and a token, otherwise a dialog is shown.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.sticker_layout) {
			String bundleId = view.getTag().toString();
			if (!bundleId.equals("556597165fa320717589dfd9")) {
				boolean haveSticker = checkStickerExistance(bundleId);
				if (!haveSticker) {
					Intent stickerIntent = new Intent(context, StickerPage.class);
					stickerIntent.putExtra("stickerId", bundleId);
					context.startActivity(stickerIntent);
				}
			}
		} else if (view.getId() == R.id.image_layout) {
			Intent intent = new Intent(context,
					ShowImageMesageAfterClick.class);
			// The indexes follow the array built in getView: 0 is the position, 1 the URL, 2 the
			// message id.
			String[] array = (String[]) view.getTag();
			intent.putExtra("messageId", array[2]);
			intent.putExtra("imageUrl", array[1]);
			intent.putExtra("position", Integer.parseInt(array[0]));
			intent.putExtra("convoId", convoId);
			// The title is the body of the row at the position recorded at bind time. The context
			// must be an Activity, or the cast for startActivityForResult fails.
			intent.putExtra("title", messageList.get(Integer.parseInt(array[0])).getBody());
			((Activity) context).startActivityForResult(intent, 60);
		} else {

			if (convoAdapterNetworkHandler.isOnline()) {
				if ((convoAdapterOAuthHandler.tokenReturn()) != null) {
					// The literal string "null" marks an own avatar and "admin" marks a non-User
					// sender; any other tag is a user id.
					if (!view.getTag().toString().equals("null")) {
						if (!view.getTag().toString().equals("admin")) {
							Intent intent = new Intent(context,
									UserProfile.class);
							intent.putExtra("userId", view.getTag().toString());
							// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is
							// not an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					} else {
						Intent intent = new Intent(context, LocalProfile.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				} else {
					convoAdapterOAuthHandler
							.loginPrompt(
									context.getString(R.string.login_prompt_title_text),
									context.getString(R.string.login_prompt_body_text),
									context.getString(R.string.login_prompt_login_button),
									context.getString(R.string.login_prompt_cancel_button));
				}
			} else {
				convoAdapterNetworkHandler.noInternetDialog(context.getString(R.string.no_internet_dialog_title), context.getString(R.string.no_internet_dialog_msg), context.getString(R.string.setting_string_for_dialogbox), context.getString(R.string.cancel_string_for_dialogbox));
			}
		}
	}

	/**
	 * Takes the sequence number of the newest row whose id does not start with "messageId" and
	 * subtracts 10, or the list size if the list is smaller. For example, sequence 50 gives 40 in
	 * a 25-row list and 44 in a 6-row list. An empty list gives 0. If every row has such an id,
	 * the previous offset stays.
	 */
	private void setNewOffset() {
		MessageObject messageObject;
		if (messageList.size() > 0) {
			for (int i = messageList.size() - 1; i >= 0; i--) {
				messageObject = messageList.get(i);
				if (!messageObject.getMessageId().startsWith("messageId")) {
					messageNewOffset = messageObject.getSequenceId();
					if (messageList.size() > 10) {
						messageNewOffset -= 10;
					} else {
						messageNewOffset -= (messageList.size());
					}
					break;
				}
			}
		} else {
			messageNewOffset = 0;
		}
	}

	/**
	 * Id of the newest row, or null for an empty list.
	 */
	public String returnNewMessageId() {
		String messageId = null;
		if (messageList.size() > 0) {
			MessageObject lastObject = messageList
					.get(messageList.size() - 1);
			messageId = lastObject.getMessageId();
		}
		return messageId;
	}

	/**
	 * Sequence number of the newest row as text, or null for an empty list.
	 */
	public String returnNewSequenceId() {
		String sequenceId = null;
		if (messageList.size() > 0) {
			MessageObject lastObject = messageList
					.get(messageList.size() - 1);
			sequenceId = String.valueOf(lastObject.getSequenceId());
		}
		return sequenceId;
	}

	public String getUri(int position) {
		MessageObject lastObject = messageList.get(position);
		return lastObject.getMessageImageUrl();
	}

	/**
	 * True only when the database lists the bundle for the signed-in user and the bundle's folder
	 * exists under .anar/Packs on external storage.
	 */
	private boolean checkStickerExistance(String bundleId) {
		UserDetails userObj = new UserDetails(context);
		String userId = userObj.returnUserId();
		dbHelper.open();
		boolean isInLocal = dbHelper.checkBundleExistance(bundleId, userId);
		dbHelper.close();
		String BundleUri = Environment.getExternalStorageDirectory()
				+ "/.anar/Packs/" + bundleId;
		File temp = new File(BundleUri);
		return temp.exists() && isInLocal ? true : false;
	}

	/**
	 * Installed bundles, whose folder exists under Packs, read Packs/<bundle>/<sticker>.png. Other
	 * bundles read temp/<bundle>/<sticker>.png. A missing file starts at most one
	 * StickerDownloader per sticker id into that folder. When the download succeeds the list is
	 * redrawn, so the next bind finds the file.
	 */
	public void checkFileSystem(String BundleId, String stickerId)
			throws IOException {

		String BundleUri = Environment.getExternalStorageDirectory()
				+ "/.anar/Packs/" + BundleId;
		File temp = new File(BundleUri);
		// The image is cleared first so that a recycled row does not keep showing the previous
		// sticker while a download runs.
		holder.commentImageuri.setImageDrawable(null);
		if (temp.exists()) {

			// stickers
			String stickerUri = Environment.getExternalStorageDirectory()
					+ "/.anar/Packs/" + BundleId + "/" + stickerId + ".png";
			File temp1 = new File(stickerUri);
			if (!temp1.exists()) {
				if (this.listOfStickerDownloads == null) {
					this.listOfStickerDownloads = new ArrayList<String>();
				}
				boolean downloadingSticker = false;
				// A sticker id already in the list means a download has started, so none is
				// started again.
				if (listOfStickerDownloads.size() > 0) {
					for (String listOfStickerDownload : listOfStickerDownloads) {
						if (stickerId.equals(listOfStickerDownload)) {
							downloadingSticker = true;
							break;
						}
					}
				}
				if (!downloadingSticker) {
					this.listOfStickerDownloads.add(stickerId);
					try {
						/* Check screen size then download suitable icon */
						String coverImageUrl = "https://notif.sticker-host.example:443/apps/appanar/sticker/view?packid="
								+ BundleId
								+ "&stickerid="
								+ stickerId
								+ "&platform="
								+ screenSize()
								+ "&access_token="
								+ convoAdapterOAuthHandler.tokenReturn();
						// The download goes into Packs/<bundle>, the same folder checked above.
						// The request carries the density name from screenSize and the current
						// OAuth token.
						StickerDownloader task = new StickerDownloader(
								coverImageUrl, stickerId, "Packs/" + BundleId);
						task.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Bitmap bit = BitmapFactory.decodeFile(stickerUri);
				holder.commentImageuri.setImageBitmap(bit);
				holder.tempProgress.setVisibility(View.GONE);
			}
		} else {
			// temp stickers
			File anarTempDir = new File(
					Environment.getExternalStorageDirectory() + "/.anar/temp/"
							+ BundleId + "/" + stickerId + ".png");
			if (!anarTempDir.exists()) {
				boolean downloadingSticker = false;
				if (listOfStickerDownloads == null) {
					listOfStickerDownloads = new ArrayList<String>();
				}
				if (listOfStickerDownloads.size() > 0) {
					for (String listOfStickerDownload : listOfStickerDownloads) {
						if (stickerId.equals(listOfStickerDownload)) {
							downloadingSticker = true;
							break;
						}
					}
				}
				if (!downloadingSticker) {
					listOfStickerDownloads.add(stickerId);
					try {
						String url = "https://notif.sticker-host.example/apps/appanar/sticker/view?packid="
								+ BundleId
								+ "&stickerid="
								+ stickerId
								+ "&platform="
								+ screenSize()
								+ "&access_token="
								+ convoAdapterOAuthHandler.tokenReturn();
						StickerDownloader task = new StickerDownloader(url,
								stickerId, "temp/" + BundleId);
						task.execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				String stickerUri = Environment.getExternalStorageDirectory()
						+ "/.anar/temp/" + BundleId + "/" + stickerId + ".png";
				Bitmap bit = BitmapFactory.decodeFile(stickerUri);
				holder.commentImageuri.setImageBitmap(bit);
				holder.tempProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps display density to a platform name: 0.75 to ldpi, 1 to mdpi, 1.33 or 1.5 to hdpi, 2 to
	 * xhdpi, 3 to xxhdpi, and anything else to xxxhdpi. 1.33 is matched on two-decimal text, not
	 * on exact float equality. For example, a density of 2.625 falls through to xxxhdpi.
	 */
	private String screenSize() {
		String nameOfDensity = null;
		float density = context.getResources().getDisplayMetrics().density;
		String densityString = String.format("%.2f", density);

		if (density == 0.75) {
			nameOfDensity = "Android_ldpi";
		} else if (density == 1) {
			nameOfDensity = "Android_mdpi";
		} else if (densityString.equals("1.33")) {
			nameOfDensity = "Android_hdpi";
		} else if (density == 1.5) {
			nameOfDensity = "Android_hdpi";
		} else if (density == 2) {
			nameOfDensity = "Android_xhdpi";
		} else if (density == 3) {
			nameOfDensity = "Android_xxhdpi";
		} else {
			nameOfDensity = "Android_xxxhdpi";
		}
		return nameOfDensity;
	}

	/**
	 * Reads <density folder>/<stickerId>.png from the app's assets. An error when opening the file
	 * is logged, not thrown.
	 */
	private Bitmap getDefaultSticker(String stickerId) {
		Bitmap temp = null;
		InputStream in = null;
		AssetManager mngr = context.getAssets();
		try {
			in = mngr.open(getBundleFolder() + "/" + stickerId + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		temp = BitmapFactory.decodeStream(in, null, null);
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	/**
	 * Same density mapping as screenSize, but the names carry a _bundle suffix and are used as
	 * asset folders.
	 */
	private String getBundleFolder() {
		String Folder = null;
		float density = context.getResources().getDisplayMetrics().density;
		String densityString = String.format("%.2f", density);
		if (density == 0.75) {
			Folder = "Android_ldpi_bundle";
		} else if (density == 1) {
			Folder = "Android_mdpi_bundle";
		} else if (densityString.equals("1.33")) {
			Folder = "Android_hdpi_bundle";
		} else if (density == 1.5) {
			Folder = "Android_hdpi_bundle";
		} else if (density == 2) {
			Folder = "Android_xhdpi_bundle";
		} else if (density == 3) {
			Folder = "Android_xxhdpi_bundle";
		} else {
			Folder = "Android_xxxhdpi_bundle";
		}
		return Folder;
	}
	
	/**
	 * Downloads one sticker PNG in the background to .anar/<savePath>/<name>.png on external
	 * storage. It returns 1 on success and 0 on any caught failure.
	 */
	private class StickerDownloader extends
			AsyncTask<Void, Integer, Integer> {

		private String coverImageUrl;
		private String name;
		private String savePath;

		public StickerDownloader(String coverImageUrl, String name,
				String savePath) {
			this.coverImageUrl = coverImageUrl;
			this.name = name;
			this.savePath = savePath;
		}

		@Override
		protected Integer doInBackground(Void... param) {
			File anarImgeDir = new File(
					Environment.getExternalStorageDirectory() + "/.anar/"
							+ savePath);
			InputStream input = null;
			OutputStream output = null;
			try {
				File anarDir = new File(
						Environment.getExternalStorageDirectory(), ".anar");
				File outputFile = new File(anarImgeDir, name + ".png");
				// Rejects an output path whose canonical form falls outside the .anar folder, for
				// example a name containing ../ segments. The check runs before any folder is
				// created or the URL is opened.
				if (!isInsideDirectory(anarDir, outputFile)) {
					Log.v("IOException", "invalid sticker path");
					return 0;
				}
				if (!anarImgeDir.exists()) {
					anarImgeDir.mkdirs();
				}
				URL url = new URL(coverImageUrl);
				input = url.openStream();
				try {
					output = new FileOutputStream(outputFile);
					try {
						byte[] buffer = new byte[1024];
						int bytesRead = 0;
						// Copies in 1 KB chunks until read returns -1, the end of the stream.
						while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
							output.write(buffer, 0, bytesRead);
						}
					} catch (IOException e) {
						// A partial file is deleted so that a later bind does not decode a
						// truncated sticker. The exception is rethrown, which leads to a return
						// value of 0.
						outputFile.delete();
						throw e;
					} finally {
						output.close();
					}
				} finally {
					input.close();
				}

				return 1;

			} catch (MalformedURLException e) {
				Log.v("MalformedURLException", e.toString());
				return 0;
			} catch (FileNotFoundException e) {
				Log.v("FileNotFoundException", e.toString());
				return 0;
			} catch (IOException e) {
				Log.v("IOException", e.toString());
				return 0;
			}
		}

		/**
		 * A separator is added to the base path so that a sibling folder such as .anar2 does not
		 * pass the prefix test.
		 */
		private boolean isInsideDirectory(File base, File target)
				throws IOException {
			String basePath = base.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		}

		@Override
		protected void onPostExecute(Integer result) {

			super.onPostExecute(result);

			// On failure the id is removed from the list, so a later bind can try again. On
			// success the id stays listed, and the redraw lets checkFileSystem find the saved
			// file.
			if (result == 0) {
				listOfStickerDownloads.remove(name);
			} else {
				ConversationAdapter.this.notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * Collects the ids of selected rows from newest to oldest, because the scan starts at the end.
	 */
	public ArrayList<String> getSelectedMessagIds() {
		ArrayList<String> messageIdArray = new ArrayList<String>();
		MessageObject messageObject;
		for (int i = messageList.size() - 1; i >= 0; i--) {
			messageObject = messageList.get(i);
			if (messageObject.isSelectedFordDelete()) {
				messageIdArray.add(messageObject.getMessageId());
			}
		}
		return messageIdArray;
	}

	/**
	 * Returns the selected MessageObjects themselves, newest first, not copies.
	 */
	public ArrayList<MessageObject> getSelectedMessage() {
		ArrayList<MessageObject> tempMessageList = new ArrayList<MessageObject>();
		MessageObject messageObject;
		for (int i = messageList.size() - 1; i >= 0; i--) {
			messageObject = messageList.get(i);
			if (messageObject.isSelectedFordDelete()) {
				tempMessageList.add(messageObject);
			}
		}
		return tempMessageList;
	}
	
	/**
	 * Turns off selection on every row and redraws, which clears the grey highlight.
	 */
	public void clearSelection() {
		MessageObject messageObject;
		for (int i = messageList.size() - 1; i >= 0; i--) {
			messageObject = messageList.get(i);
			messageObject.setSelectedFordDelete(false);
			messageList.set(i, messageObject);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Sets the selection flag of one row. getView greys that row while the flag is true.
	 */
	public void setNewSelection(int position, boolean value) {
		MessageObject messageObject = messageList.get(position);
		messageObject.setSelectedFordDelete(value);
		messageList.set(position, messageObject);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Turns off selection for one row; same as setNewSelection with false.
	 */
	public void removeSelection(int position) {
		MessageObject messageObject = messageList.get(position);
		messageObject.setSelectedFordDelete(false);
		messageList.set(position, messageObject);
		this.notifyDataSetChanged();
	}
}
