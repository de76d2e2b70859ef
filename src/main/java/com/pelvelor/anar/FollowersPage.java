/*
 * Shows a paged list of either followers or followed users, chosen by the type extra, and loads
 * more when the list is scrolled to its end. onCreate checks connectivity and the access token,
 * sets the request path and list type, and starts a first GetFollowers task. That task's result
 * creates the FollowerAdapter and only then registers the scroll listener. onScroll then starts
 * "more" tasks offset by the adapter's count, with mLoading keeping one request in flight and
 * isLast stopping paging once the server returns an empty page.
 */
package com.pelvelor.anar;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvelor.anar.mainAdapters.FollowerAdapter;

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

public class FollowersPage extends ActionBarActivity implements OnScrollListener {
	
	private NetworkHandler networkHandlerObjectFollowers;
	private OAuthHandler oAuthHandlerObjectFollowers;

	private ListView mSearchList;
	private ProgressBar progressBar;
	private FollowerAdapter followerAdapter;
	private Bundle receivedIntent;
	private String userId = null;
	/**
	 * 0 for followers and 1 for followings. It is passed to the adapter and picks which JSON array
	 * a later page is read from.
	 */
	private int type;

	/**
	 * The request path, read from the activity by every GetFollowers task when it builds the URI.
	 */
	private String path = null;

	private boolean mLoading = false;
	/**
	 * Set once a "more" page comes back empty; onScroll then stops requesting.
	 */
	private boolean isLast = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		//Getting list view
		mSearchList = (ListView)findViewById(R.id.search_list);		
		//Getting progressbar
		this.progressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		this.progressBar.setVisibility(View.VISIBLE);
		oAuthHandlerObjectFollowers = new OAuthHandler(this);
		networkHandlerObjectFollowers = new NetworkHandler(this);
		this.receivedIntent = getIntent().getExtras();

		// Without a connection or a token no task starts, so the screen shows only the progress
		// bar and a dialog.
		if(networkHandlerObjectFollowers.isOnline()) {
			if(oAuthHandlerObjectFollowers.tokenReturn() != null) {
				if(receivedIntent!=null) {
					if(receivedIntent.getString("type").equals("follower")) {
						getSupportActionBar().setTitle(getString(R.string.followers_string_title));
						this.path = "/apps/appanar/user/followers";
						this.type = 0;
					}
					else if(receivedIntent.getString("type").equals("following")) {
						getSupportActionBar().setTitle(getString(R.string.following_string_title));
						this.path = "/apps/appanar/user/followings";
						this.type = 1;
					}
					handleFollowers();
				}
			}
			else {
				oAuthHandlerObjectFollowers.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		}
		else {
			networkHandlerObjectFollowers.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg),
					getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
		}

	}

	private void handleFollowers() {
		// Without a userId extra, the request leaves userId out. Both branches load the first 15
		// items by passing a null offset.
		if(receivedIntent.getString("userId") != null) {
			this.userId = receivedIntent.getString("userId");
			GetFollowers task = new GetFollowers("first");
			task.execute(new String[]{oAuthHandlerObjectFollowers.tokenReturn(),this.userId,null,"15"});
		}
		else {
			GetFollowers task = new GetFollowers("first");
			task.execute(new String[]{oAuthHandlerObjectFollowers.tokenReturn(),null,null,"15"});
		}
	}

	private class GetFollowers extends AsyncTask<String, Void, JSONObject> {

		private InputStream is = null;
		private JSONObject jObj = null;
		private String json = "";
		private URI uri;
		/**
		 * Each task owns its client and shuts its connection manager down when done, so every page
		 * needs a new task.
		 */
		private HttpClient anarHttpClient = new DefaultHttpClient();
		private HttpGet streamGet = null;
		private String accessToken;
		private String userId;
		private String offset;
		private String followerLimit;
		/**
		 * "first" builds the adapter; "more" appends to it.
		 */
		private String loadType;

		public GetFollowers(String type) {
			this.loadType = type;
		}

		@Override
		protected JSONObject doInBackground(String... params) {

			this.accessToken = params[0];
			this.userId    	= params[1];
			this.offset    	= params[2];
			this.followerLimit = params[3];
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();

				// The stored token is URL-decoded first, because URLEncodedUtils.format encodes
				// the values again when it builds the query string.
				if (this.accessToken != null) {
					this.accessToken = URLDecoder.decode(this.accessToken, "UTF-8");
				}
				streamParams.add(new BasicNameValuePair("access_token", this.accessToken));

				if (this.userId != null) {
					streamParams.add(new BasicNameValuePair("userId", this.userId));
				}

				if (this.offset != null) {
					streamParams.add(new BasicNameValuePair("offset", this.offset));
				}

				// limit is always sent; userId and offset are sent only when non-null.
				streamParams.add(new BasicNameValuePair("limit", this.followerLimit));

				uri = URIUtils.createURI("https", "api-server.example", 443, FollowersPage.this.path, 
						URLEncodedUtils.format(streamParams, "UTF-8"), null);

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
			// If the request failed, is is still null. The reader setup then throws and is caught,
			// json stays empty, and the parse below fails, so the method returns null.
			BufferedReader in = null;
			try {
				in =
						new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder("");
				String line = null;
				String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line).append(NL);
				}
				json = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				anarHttpClient.getConnectionManager().shutdown();
			}
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch(Exception x) {
				x.printStackTrace();
			}
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject jSon) {
			// For paging requests, mLoading is released first, before any parsing that could
			// throw.
			if(this.loadType.equals("more")) {
				FollowersPage.this.mLoading = false;
			}
			if(jSon!=null) {
				try {
					if(this.loadType.equals("first")) {
						if(jSon.getString("status").equals("success")) {
							followerAdapter = new FollowerAdapter(FollowersPage.this,jSon,FollowersPage.this.type);
							mSearchList.setAdapter(followerAdapter);
							// The scroll listener is attached only after the adapter exists,
							// because onScroll reads followerAdapter.getCount().
							mSearchList.setOnScrollListener(FollowersPage.this);
							progressBar.setVisibility(View.GONE);							
						}
						else if(jSon.getString("status").equals("error") && !jSon.isNull("error")) {
								if(jSon.getString("error").equals("authentication_required")) {
									oAuthHandlerObjectFollowers.tokenChecker();
									Toast.makeText(FollowersPage.this, getString(R.string.please_try_again_toast), Toast.LENGTH_LONG).show();
									progressBar.setVisibility(View.GONE);
								}
								else {
									Toast.makeText(FollowersPage.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
									progressBar.setVisibility(View.GONE);
								}
						}
						else {
							Toast.makeText(FollowersPage.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
							progressBar.setVisibility(View.GONE);
						}
					}
					else if(this.loadType.equals("more")) {
						if(jSon.getString("status").equals("success")) {
							// The page's array is named after the list type: following for type 1,
							// followers otherwise. An empty array marks the last page.
							if(FollowersPage.this.type==1) {
								if(jSon.getJSONArray("following").length()>0) {
									FollowersPage.this.isLast = false;
								}
								else {
									FollowersPage.this.isLast = true;
								}
							}
							else {
								if(jSon.getJSONArray("followers").length()>0) {
									FollowersPage.this.isLast = false;
								}
								else {
									FollowersPage.this.isLast = true;
								}
							}
							// mLoading is cleared whenever a page request ends, which lets
							// onScroll send the next request.
							FollowersPage.this.mLoading = false;
							followerAdapter.addNew(jSon);
						}
						else if(jSon.getString("status").equals("error") && !jSon.isNull("error")) {
								if(jSon.getString("error").equals("authentication_required")) {
									oAuthHandlerObjectFollowers.tokenChecker();
									Toast.makeText(FollowersPage.this, getString(R.string.please_try_again_toast), Toast.LENGTH_LONG).show();
									progressBar.setVisibility(View.GONE);
								}
						}
					}
				}
				catch (JSONException jsonE) {
					jsonE.printStackTrace();
					Toast.makeText(FollowersPage.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
					progressBar.setVisibility(View.GONE);
				}
				catch(Exception e) {
					e.printStackTrace();
					Toast.makeText(FollowersPage.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
					progressBar.setVisibility(View.GONE);
				}
			}
			else {
				Toast.makeText(FollowersPage.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home :
			finish();
			break;
		}
		// Always reports the item as handled, without calling super.
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible item 20 with 10 visible gives 30. With 30 items in total, the end
		// has been reached.
		int mLastItem = firstVisibleItem + visibleItemCount;

		// if last item is visible and has more data then pull for new data
		if(mLastItem == totalItemCount) {
			if (!mLoading && !this.isLast) {
				if(this.networkHandlerObjectFollowers.isOnline()) {
					// The offset is the count already loaded. For example, after a first page of
					// 15 the next request starts at item 15.
					String finalOffset = String.valueOf(followerAdapter.getCount());
					mLoading = true;
					if(this.userId != null) {
						GetFollowers task = new GetFollowers("more");
						task.execute(new String[]{oAuthHandlerObjectFollowers.tokenReturn(),this.userId,finalOffset,"15"});
					}
					else {
						GetFollowers task = new GetFollowers("more");
						task.execute(new String[]{oAuthHandlerObjectFollowers.tokenReturn(),null,finalOffset,"15"});
					}
				}
				else {
					// When offline nothing is sent and mLoading stays false, so the next scroll to
					// the end tries again.
					mLoading = false;
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
