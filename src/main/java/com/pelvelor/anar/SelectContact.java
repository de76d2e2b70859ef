/*
 * Lets the user pick followed users to start a one-to-one discussion, start a group discussion, or
 * invite users into an existing discussion; the "contact select type" intent extra chooses which.
 * onCreate wires the views, loads the first page of followings and sets up a Handler that delays
 * search text before a Search task runs. Scrolling to the bottom fetches further pages through
 * GetFollowings, guarded by the mLoading, isLast and isSearching flags. confirm() builds a string
 * list that starts with the token and either a name or a discussion id, followed by user ids, and
 * hands it to Create or Invite; their replies open a Discussion or close the activity.
 */
package com.pelvelor.anar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.CreateDBConversationAsync;
import com.pelvelor.anar.asyncAbstracts.CreateDiscussionAsync;
import com.pelvelor.anar.asyncAbstracts.FetchUserAsync;
import com.pelvelor.anar.asyncAbstracts.InviteUsersAsync;
import com.pelvelor.anar.mainAdapters.SelectContactAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own text watcher, item click listener and scroll listener, but the scroll
 * listener is attached only after the first page of followings loads successfully.
 */
public class SelectContact extends ActionBarActivity implements TextWatcher, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	//Identifiers
	private String discussionId;

	//Handlers
	private NetworkHandler selectContactNetworkHandler;
	/**
	 * tokenReturn() supplies the token for every request, and tokenChecker() is called whenever a
	 * reply reports authentication_required.
	 */
	private OAuthHandler selectContactOAuthHandler;
	private DatabaseHelper dbHelper;

	//Dialogs
	private ProgressDialog loadingProgress;

	private EditText setGroupName;
	private View etLine;
	private EditText searchContact;
	private ListView contactList;
	private ProgressBar searchProgressBar;

	//Misc
	private SelectContactAdapter selectAdapter;
	/**
	 * Message code 20 means "run a search"; onTextChanged cancels and re-posts it, so only the
	 * last keystroke within 200 ms reaches the server.
	 */
	private Handler searchHandler;
	private String searchQuery;
	private String intentString;
	/**
	 * True in group and add modes; it fixes the adapter's selection mode, whether the confirm menu
	 * appears and which arguments Create gets.
	 */
	private boolean canMultiSelect;

	//Search States
	private boolean done = true;

	//Pagination States
	private boolean mLoading = false;
	/**
	 * Set when a "more" page comes back empty, which stops onScroll from asking again.
	 */
	private boolean isLast = false;
	/**
	 * While a search is showing results, pagination is suspended so followings pages don't mix
	 * into search results.
	 */
	private boolean isSearching = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_select);

		setup();

		//Getting information from the intent of the last window
		Intent i = getIntent();

		//Checking if it is a multi user select activity or just a 1-1 conversation
		intentString = i.getStringExtra("contact select type");
		// Three mode strings are recognised; any other value leaves canMultiSelect false and keeps
		// the default title.
		if (intentString.equals("group contact select"))
		{	
			canMultiSelect = true;
			// The group name field is shown only here; finishUp checks isShown() to decide whether
			// to use its text.
			setGroupName.setVisibility(View.VISIBLE);
			etLine.setVisibility(View.VISIBLE);

			//Setting the title
			getSupportActionBar().setTitle(getString(R.string.conversation_group_make_title));
		}
		else if (intentString.equals("single contact select"))
		{
			canMultiSelect = false;
			getSupportActionBar().setTitle(getString(R.string.conversation_single_make_title));
		}
		//multi-select
		else if (intentString.equals("add contact select"))
		{	
			// discussionId is read only in add mode and later becomes the second entry sent to
			// Invite.
			discussionId = i.getStringExtra("discussionId");
			canMultiSelect = true;
			getSupportActionBar().setTitle(getString(R.string.select_contact_title));
		}
		// The adapter is built after the mode is known because its selection mode is a constructor
		// argument.
		selectAdapter = new SelectContactAdapter(this, canMultiSelect);
		contactList.setAdapter(selectAdapter);

		//Adding followings to the list
		GetUsers();

		searchHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 20)
				{
					Search task = new Search();
					// Token and query are read when the delayed message fires, so the search uses
					// the latest text.
					task.execute(selectContactOAuthHandler.tokenReturn(), searchQuery);
				}
				return true;
			}
		});
	}

	//get all users followed
	private void GetUsers()
	{
		// When offline or without a token nothing loads and no message appears; the scroll
		// listener is never attached, so paging stays off.
		if (selectContactNetworkHandler.isOnline())
		{
			if (selectContactOAuthHandler.tokenReturn() != null)
			{
				searchProgressBar.setVisibility(ProgressBar.VISIBLE);
				// The "first" page asks for 15 users with a null offset, so no offset parameter is
				// sent.
				GetFollowings task = new GetFollowings("first");

				//all users followed
				task.execute(selectContactOAuthHandler.tokenReturn(), null, "15");
			}
		}
	}

	/**
	 * Must run before the mode checks in onCreate, which use setGroupName, etLine and the action
	 * bar set up here.
	 */
	private void setup() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		selectContactOAuthHandler = new OAuthHandler(this);
		selectContactNetworkHandler = new NetworkHandler(this);
		dbHelper = new DatabaseHelper(this);
		
		searchContact = (EditText) findViewById(R.id.conversation_search_edittext);
		setGroupName = (EditText) findViewById(R.id.conversation_group_name_edittext);
		contactList = (ListView) findViewById(R.id.conversation_search_list);
		searchProgressBar = (ProgressBar) findViewById(R.id.conversation_search_progressbar);
		etLine = (View) findViewById(R.id.conversation_group_name_edittext_selector);
		searchContact.requestFocus();

		contactList.setOnItemClickListener(this);
		searchContact.addTextChangedListener(this);

		loadingProgress = new ProgressDialog(this);
		loadingProgress.setTitle(null);
		loadingProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_circle));
		loadingProgress.setMessage(getString(R.string.waiting_dialogbox));
		loadingProgress.setCancelable(false);
		loadingProgress.setIndeterminate(true);
	}

	//according to user submit corresponding functions is called
	public void confirm()
	{
		if(selectContactNetworkHandler.isOnline())
		{
			ArrayList<UserObject> selectedUsers = new ArrayList<UserObject>();
			// The freshly created list is replaced by the adapter's selection.
			selectedUsers = selectAdapter.returnSelected();
			if (intentString.equals("add contact select"))
			{
				if (selectedUsers.size() > 0) {
					finishUpInvite(selectedUsers);
				}
				else {
					Toast.makeText(this, getString(R.string.no_user_selected_toast), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				if (selectedUsers.size() > 0) {
					if (canMultiSelect) {
						// A group needs at least two users: one selected user in group mode shows
						// a toast, while single mode accepts one.
						if (selectedUsers.size() > 1) {
							finishUp(selectedUsers);
						}
						else {
							Toast.makeText(this, getString(R.string.more_user_selected_toast), Toast.LENGTH_SHORT).show();
						}
					}
					else {
						finishUp(selectedUsers);
					}
				}
				else {
					Toast.makeText(this, getString(R.string.no_user_selected_toast), Toast.LENGTH_SHORT).show();
				}
			}
		}
		else
			selectContactNetworkHandler.noInternetDialog(getString(R.string.no_internet_dialog_title)
					, getString(R.string.no_internet_dialog_msg)
					, getString(R.string.setting_string_for_dialogbox)
					, getString(R.string.cancel_string_for_dialogbox));
	}

	//invite a bunch of users to the discussion
	private void finishUpInvite(ArrayList<UserObject> selectedUsers) {
		ArrayList<String> send = new ArrayList<String>();
		for (int i = 0; i < selectedUsers.size(); i++) {
			UserObject temp = selectedUsers.get(i);
			send.add(temp.getId());
		}
		Invite task = new Invite();
		loadingProgress.show();
		// Ids are added first, then the discussion id and token are each inserted at index 0,
		// giving [token, discussionId, id1, id2, ...].
		send.add(0, discussionId);
		send.add(0, selectContactOAuthHandler.tokenReturn());
		task.execute(send);
	}

	private class Invite extends InviteUsersAsync
	{
		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);

			loadingProgress.dismiss();

			// Only a null reply or status "error" counts as failure; any other status is treated
			// as success.
			if (result == null || "error".equals(result.optString("status"))) {
				Toast.makeText(SelectContact.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
				return;
			}

			//go to the conversation menu
			Toast.makeText(SelectContact.this, getString(R.string.conversation_invite_sent_label), Toast.LENGTH_SHORT).show();
			SelectContact.this.finish();
		}
	}

	//make a new discussion according to users selected
	public void finishUp(ArrayList<UserObject> selectedUsers)
	{
		ArrayList<String> send = new ArrayList<String>();
		for (int i = 0; i < selectedUsers.size(); i++) {
			UserObject temp = selectedUsers.get(i);
			send.add(temp.getId());
		}
		Create task;
		if (canMultiSelect) {
			// For groups the stored name, url and id come from the server reply instead, so nulls
			// are passed here.
			task = new Create(null, null, null);
		}
		else {
			//important parameters for single chatroom
			task = new Create(selectedUsers.get(0).getName(), selectedUsers.get(0).getUrl(), selectedUsers.get(0).getId());
		}
		// A typed group name takes the name slot only when the field is visible and non-empty.
		if(setGroupName.isShown() && setGroupName.getText().length() > 0 && setGroupName.getText().toString() != "")
		{
			send.add(0, setGroupName.getText().toString());
		}
		else
		{
			if (canMultiSelect) {
				// Final shape is [token, name or null, id1, ...]; for example a single pick of
				// user id "7" sends [token, that user's name, "7"].
				send.add(0, null);
			}
			else {
				send.add(0, selectedUsers.get(0).getName());
			}
		}
		send.add(0, selectContactOAuthHandler.tokenReturn());
		loadingProgress.show();
		task.execute(send);
	}

	private class Create extends CreateDiscussionAsync{
		String name, url, id;

		public Create(String name, String url, String id) {
			super();
			this.name = name;
			this.url = url;
			this.id = id;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);

			loadingProgress.dismiss();

			if (result != null) {
				try {
					if(result.getString("status").equals("success")){

						String discType;
						if(canMultiSelect){
							// The type code "2" marks a group and "1" a one-to-one discussion in
							// the local record written below.
							discType = "2";
						}else{
							discType = "1";
						}
						
						// get the user preferences
						SharedPreferences userPrefs = getSharedPreferences("userPref", MODE_PRIVATE);

						// A group conversation is stored with the current user's url and id from
						// "userPref"; a single one uses the chosen contact's.
						String userUrl = userPrefs.getString("userUrl", null);
						String userId = userPrefs.getString("userId", null);
						
						CreateDBConversationAsync task = new CreateDBConversationAsync(SelectContact.this);
						//add this discussion to the database
						if(canMultiSelect){
							task.execute(result.getString("id"), result.getString("title"), discType, userUrl, userId);
						}else{
							task.execute(result.getString("id"), name, discType, url, id);
						}
						
						Intent intent = new Intent(SelectContact.this, Discussion.class);
						intent.putExtra("convoId", result.getString("id"));
						if(canMultiSelect)
						{
							intent.putExtra("isGroup", true);
							intent.putExtra("membership_status", 2);
							intent.putExtra("name", result.getString("title"));
						}
						else{
							intent.putExtra("isIgnored", false);
							intent.putExtra("isGroup", false);
							intent.putExtra("name", name);
						}
						startActivity(intent);
						SelectContact.this.finish();
					}
					else if (result.getString("status").equals("error"))
					{
						// Only authentication_required gets a response; other error values are
						// dropped silently after the dialog has closed.
						if (!result.isNull("error"))
						{
							if(result.getString("error").equals("authentication_required"))
							{
								selectContactOAuthHandler.tokenChecker();
								Toast.makeText(SelectContact.this, getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(SelectContact.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Parameters are token, offset, limit in that order; loadType ("first" or "more") decides how
	 * onPostExecute handles the reply.
	 */
	private class GetFollowings extends AsyncTask<String, Void, JSONObject> {
		private InputStream is = null;
		private JSONObject jObj = null;
		private String json = "";
		/**
		 * Each task owns a client that is shut down at the end of doInBackground, so a new task is
		 * made per request.
		 */
		private HttpClient anarHttpClient = new DefaultHttpClient();
		private HttpGet streamGet;
		private String accessToken, offset, followingLimit;
		private URI uri;
		private String loadType;

		public GetFollowings(String loadType) {
			super();
			this.loadType = loadType;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			
			accessToken = params[0];
			offset = params[1];
			followingLimit = params[2];

			//build acess params with data that user logged in with
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if (accessToken != null) {
					// The token is decoded here because URLEncodedUtils.format encodes it again
					// when building the query.
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				streamParams.add(new BasicNameValuePair("access_token", accessToken));
				// Offset is left out on the first load, when it is null.
				if (offset != null)
					streamParams.add(new BasicNameValuePair("offset", offset));
				streamParams.add(new BasicNameValuePair("limit", followingLimit));

				//get all users followed
				uri = URIUtils.createURI("https", "messenger.example", 443, "/apps/messenger/user/followings", URLEncodedUtils.format(streamParams, "UTF-8"), null);
				streamGet = new HttpGet(uri);

				HttpResponse httpResponse = anarHttpClient.execute(streamGet);

				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// If the request failed, is stays null and the reader throws; json stays empty,
			// JSONObject fails, and null is returned, which onPostExecute reports as a server
			// error.
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder("");
				String line = null;
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null)
					sb.append(line + NL);
				in.close();

				json = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					// Closing the reader also closes the stream under it; the raw stream is closed
					// directly only when no reader was made.
					if (in != null)
						in.close();
					else if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				anarHttpClient.getConnectionManager().shutdown();
			}

			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}

			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject jSon)
		{
			if (jSon == null)
			{
				// Clearing mLoading on a failed request lets the next scroll try again.
				searchProgressBar.setVisibility(View.GONE);
				mLoading = false;
				Toast.makeText(SelectContact.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
				return;
			}
			try
			{
				//get all followings
				if (loadType.equals("first"))
				{
					if(jSon.getString("status").equals("success"))
					{
						selectAdapter.setFollowingUsers(jSon.getJSONArray("following"));
						// Attaching the scroll listener only now means onScroll cannot ask for a
						// "more" page before the first page is in the adapter.
						contactList.setOnScrollListener(SelectContact.this);
						searchProgressBar.setVisibility(View.GONE);
					}
					else if (jSon.getString("status").equals("error"))
					{
						if (!jSon.isNull("error"))
						{
							if(jSon.getString("error").equals("authentication_required")){
								selectContactOAuthHandler.tokenChecker();
								searchProgressBar.setVisibility(View.GONE);
							}
						}
					}
				}
				//get more followings
				else if (loadType.equals("more"))
				{
					if(jSon.getString("status").equals("success"))
					{
						// An empty page marks the end of the followings; a non-empty one keeps
						// paging open.
						if(jSon.getJSONArray("following").length()>0){
							isLast =false;
						}else{
							isLast = true;
						}
						mLoading = false;
						selectAdapter.setFollowingUsers(jSon.getJSONArray("following"));
					}
					else if (jSon.getString("status").equals("error"))
					{
						if (!jSon.isNull("error"))
						{
							if(jSon.getString("error").equals("authentication_required"))
							{
								selectContactOAuthHandler.tokenChecker();
							}
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	//something changed in searchbar
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-only text counts as empty and resets the search state.
		if (s != null && s.length() != 0 && !s.toString().trim().equals("")) {
			isSearching = true;
			done = false;
			// The list is cleared on every keystroke and refilled only when the matching Search
			// reply arrives.
			selectAdapter.clean();
			searchProgressBar.setVisibility(ProgressBar.VISIBLE);
			searchQuery = s.toString();
			searchHandler.removeMessages(20);
			// For example, typing "a" then "ab" within 200 ms removes the pending message for "a",
			// so only one search runs, for "ab".
			searchHandler.sendEmptyMessageDelayed(20, 200);
		} else {
			searchProgressBar.setVisibility(View.GONE);
			selectAdapter.clean();
			contactList.refreshDrawableState();
			// Setting done makes any search reply still in flight get ignored.
			done = true;
			isSearching = false;
		}
	}

	private class Search extends FetchUserAsync{
		/**
		 * Captures the query at the moment the handler creates the task, to compare with
		 * searchQuery when the reply arrives.
		 */
		private final String query = searchQuery;

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if(result!=null){
				try {
					if(result.getString("status").equals("success"))
					{
						//get all users details on server
						if (!done && query.equals(searchQuery)) {
							contactList.refreshDrawableState();
							selectAdapter.getResults(result);
						}
						searchProgressBar.setVisibility(View.GONE);
					}
					else if (result.getString("status").equals("error"))
					{
						if (!result.isNull("error"))
						{
							if(result.getString("error").equals("authentication_required")){
								selectContactOAuthHandler.tokenChecker();
								Toast.makeText(SelectContact.this, getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(SelectContact.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}

	//refresh item list in selected user list
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UserObject selectedUser = selectAdapter.getItem(position);
		selectAdapter.updateSelectedList(selectedUser);
		// Clearing the text fires onTextChanged with empty input, which cleans the adapter and
		// sets done and isSearching back.
		searchContact.setText("");
		if (!canMultiSelect)
		{
			// In single mode a tap confirms at once, since there is no confirm menu.
			confirm();
		}
		isSearching = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last row is visible when this equals the total; for example first 5, visible 10,
		// total 15 triggers a load.
		int mLastItem = firstVisibleItem + visibleItemCount;
		//start fetching more users
		if(mLastItem == totalItemCount && !mLoading && !isLast && !isSearching){
			if(selectContactNetworkHandler.isOnline())
			{
				// The next page's offset comes from the adapter, which tracks how many followings
				// it holds.
				String finalOffset = String.valueOf(selectAdapter.returnFollowingOffset());
				mLoading = true;
				GetFollowings task = new GetFollowings("more");
				task.execute(selectContactOAuthHandler.tokenReturn(), finalOffset, "15");
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	//create menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The confirm menu exists only in multi-select modes; single mode confirms through the
		// item tap.
		if (canMultiSelect) {
			getMenuInflater().inflate(R.menu.select_contact_menu, menu);
			return super.onCreateOptionsMenu(menu);
		}
		else
			return false;
	}

	//go back or call select_contact_actionbar_confirm
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.select_contact_actionbar_confirm:
			confirm();
			break;
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}
}
