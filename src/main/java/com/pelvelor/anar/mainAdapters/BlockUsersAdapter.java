/*
 * Lists the users from a server response and lets each one be unblocked with one request per tap.
 * The rows are built from the JSON objects in users. Every row's unblock button shares this
 * adapter as its click listener and carries the user id as its tag. onClick puts the id into
 * pending and redraws, so that row shows a progress view instead of the button, and then sends the
 * request. The reply handler takes the id out of pending, drops every row with that id on success,
 * and redraws.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ignored users ("ignored" of user/ignoredlist). The unblock button asks the server through
 * OAuthHandler.unBlockUser; on return_code 1003 the row goes, on 1006 it comes back with an error.
 */
public class BlockUsersAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Parsed user objects in display order. getView reads them by position, while onClick searches
	 * them by id.
	 */
	private ArrayList<JSONObject> users = new ArrayList<JSONObject>();
	/**
	 * Ids with a request in flight. getView hides the button and shows block_progress for these,
	 * so a recycled row gets the state of the user it now shows.
	 */
	private ArrayList<String> pending = new ArrayList<String>();

	public BlockUsersAdapter(Context context, JSONObject response) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		try {
			// If the response has no "ignored" array, the exception is only printed and the list
			// starts empty.
			addNew(response.getJSONArray("ignored"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addNew(JSONArray ignored) {
		// Entries are appended without checking for ids already present, and entries that are not
		// JSON objects are skipped.
		for (int i = 0; i < ignored.length(); i++) {
			JSONObject user = ignored.optJSONObject(i);
			if (user != null)
				users.add(user);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Image defaults and the click listener are set only when a row is inflated, because
		// recycled rows keep them.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.block_user_row, parent, false);
			NetworkImageView picture = (NetworkImageView) convertView.findViewById(R.id.block_user_image);
			picture.setDefaultImageResId(R.drawable.no_pic);
			picture.setErrorImageResId(R.drawable.no_pic);
			convertView.findViewById(R.id.unblock_btn).setOnClickListener(this);
		}
		JSONObject user = users.get(position);
		String id = user.optString("id");
		JSONObject picture = user.optJSONObject("profilePicture");
		((TextView) convertView.findViewById(R.id.block_user_name)).setText(user.optString("fullName"));
		((NetworkImageView) convertView.findViewById(R.id.block_user_image)).setImageUrl(picture == null ? null : picture.optString("url"), AnarController.getInstance().getImageLoader());
		View unblock = convertView.findViewById(R.id.unblock_btn);
		// The tag is the only way the shared listener learns which user's button was tapped.
		unblock.setTag(id);
		unblock.setVisibility(pending.contains(id) ? View.GONE : View.VISIBLE);
		convertView.findViewById(R.id.block_progress).setVisibility(pending.contains(id) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		final String id = v.getTag().toString();
		OAuthHandler oAuthHandlerBlockObj = new OAuthHandler(context);
		// A Handler built without a Looper argument binds to the calling thread's looper, here the
		// UI thread that ran onClick, so the callback may change the list and notify the adapter.
		oAuthHandlerBlockObj.oAuthHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				pending.remove(id);
				if (message.getData().getInt("return_code") == 1003) {
					// The i-- after remove re-checks the index that the next element moved into,
					// so two adjacent rows with the same id are both removed.
					for (int i = 0; i < users.size(); i++)
						if (users.get(i).optString("id").equals(id))
							users.remove(i--);
					Toast.makeText(context, context.getString(R.string.unblock_toast_str), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, context.getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
				}
				notifyDataSetChanged();
				return true;
			}
		});
		// The id is added and the list redrawn before the request goes out, so the spinner is
		// already showing when the reply handler runs.
		pending.add(id);
		notifyDataSetChanged();
		oAuthHandlerBlockObj.unBlockUser(id);
	}
}
