/*
 * Shows another user's profile: it fetches the user record, fills a header at the top of a list,
 * and, only when neither side ignores the other, loads the user's posts into a stream adapter ten
 * at a time, requesting more as the list is scrolled to its end. ProfileData, StreamData and
 * Follow are AsyncTask subclasses that do the HTTP work off the main thread and apply their
 * results in onPostExecute. Block, invitation and token-check results go through two OAuthHandler
 * objects, whose Handler callbacks are set in onCreate and turn result codes into menu and text
 * updates. The action bar menu starts follow, message, block and invite, and the menu helpers
 * reach its items through the stored Menu, so they do nothing until onCreateOptionsMenu has run.
 * The fields blocked, following, mLoading and isLast are shared: the task callbacks, the Handlers
 * and the menu actions all read and write them.
 */
package com.pelvelor.anar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.pelvelor.anar.asyncAbstracts.CreateDBConversationAsync;
import com.pelvelor.anar.asyncAbstracts.CreateDiscussionAsync;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.mainAdapters.MainStreamAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends ActionBarActivity implements AbsListView.OnScrollListener{

	private NetworkHandler networkHandlerProfileObj; 
	/**
	 * Used for post fetches, follow actions, invitations and token checks; its Handler is set in
	 * onCreate for invitation results and may be wrapped by StreamData after an authentication
	 * error.
	 */
	private OAuthHandler oAuthHandlerProfile;
	/**
	 * Kept separate so block and unblock results reach their own Handler; Setup also passes this
	 * same instance to MainStreamAdapter.
	 */
	private OAuthHandler oAuthHandlerBlockProfile;
	private FaCalendar faCal;
	private ProgressDialog loadingProgress;
	/**
	 * Loading row at the foot of the list; Setup adds it, onScroll adds it again for each page
	 * request, and the response handling removes it.
	 */
	private  View loadingFooter;
	private View emptyView;
	/**
	 * True while a page request is in flight; onScroll requests nothing more until a response, a
	 * failure or a token-check message clears it.
	 */
	private boolean mLoading = false;	
	/**
	 * Set once the adapter reports that no rows were added, which stops onScroll from asking for
	 * further pages.
	 */
	private boolean isLast = false;
	private MainStreamAdapter mMainStreamAdapter;
	private com.android.volley.toolbox.NetworkImageView mProfileIV;
	private com.android.volley.toolbox.NetworkImageView mCover;
	private TextView postCountTxt;
	private TextView profileName;
	private TextView profileStatus;
	private TextView followerCount;
	private TextView blockTxt;
	private TextView followingCount;
	private ProgressBar progressBar;
	private ListView mProfileStream;
	private ImageLoader imageLoader;
	/**
	 * Follow state confirmed by the server; DoFollow flips only the menu icon, and this flag
	 * changes only when Follow gets a success response.
	 */
	private boolean following = false;
	/**
	 * Profile owner's id, taken from the launching intent's userId extra; it stays null if that
	 * extra is absent.
	 */
	private String userId = null;
	/**
	 * Becomes true at the first touch scroll and is never reset, so scroll callbacks fired during
	 * layout cannot start a page load before the user has touched the list.
	 */
	private boolean userScrolled = false;
	private String userName;
	/**
	 * Profile picture URL stored by ProfileData; showFullImage and the new-conversation record
	 * both read it.
	 */
	private String userUrl;
	/**
	 * Set in onCreateOptionsMenu and null until then, which turns every menu helper into a no-op.
	 */
	private Menu mOptionsMenu;
	/**
	 * Ignore state taken from the profile's isIgnored value: 0 means no ignore, 1 shows the
	 * you-ignored notice and -1 the he-ignored notice. It decides whether DoBlock blocks or
	 * unblocks and whether messaging is allowed.
	 */
	private int blocked=0;
	
	/**
	 * userId is read before Setup because Setup compares it with the developer list, and both
	 * Handlers are attached before GetData starts the first request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("");
		
		Intent intent = getIntent();
		if(intent.getStringExtra("userId") != null){
			userId = intent.getStringExtra("userId");
		}
		Setup();
		
		// Reflection clears the framework's private permanent-menu-key flag, so the action bar
		// shows its overflow menu even on devices with a hardware menu key; any failure, such as
		// the field not existing, is printed and ignored.
		try {
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null) {
		        menuKeyField.setAccessible(true);
		        menuKeyField.setBoolean(config, false);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		
		// Block results arrive as a return_code int in the message Bundle. Each case replaces the
		// spinner that DoBlock set through setBlock(-1); only the success cases update blocked and
		// tell the adapter the blocked state for all posts.
		oAuthHandlerBlockProfile.oAuthHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				switch(message.getData().getInt("return_code")){
					//unblock request failed
					case 1005:
						Toast.makeText(UserProfile.this,getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
						setBlock(1);
						break;
					//block request failed
					case 1006:
						Toast.makeText(UserProfile.this,getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
						setBlock(0);
						break;
					//block succeeded
					case 1004:
						Toast.makeText(UserProfile.this, getString(R.string.block_toast_str), Toast.LENGTH_LONG).show();
						blocked = 1;
						setBlock(0);
						blockTxt.setVisibility(View.VISIBLE);
						blockTxt.setText(getString(R.string.you_ignored_error_str));
						mMainStreamAdapter.setIsBlockedForAllPosts(1);
						break;
					//unblock succeeded
					case 1003:
						Toast.makeText(UserProfile.this, getString(R.string.unblock_toast_str), Toast.LENGTH_LONG).show();
						blocked = 0;
						setBlock(1);
						mMainStreamAdapter.setIsBlockedForAllPosts(0);
						break;
				}
				return true;
			}
		});
		
		// Invitation results arrive as message.what: 35 re-enables the invite item and 36 leaves
		// it disabled, each with a toast.
		oAuthHandlerProfile.oAuthHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message) {
				switch(message.what){
					//invitation sent
					case 35:
						setInviteState(true);
						Toast.makeText(UserProfile.this, getString(R.string.friend_invitation_success_toast), Toast.LENGTH_SHORT).show();
						break;
					//invitation failed
					case 36:
						setInviteState(false);
						Toast.makeText(UserProfile.this, getString(R.string.friend_invitation_fail_toast), Toast.LENGTH_SHORT).show();
						break;
				}
				return true;
			}
		});

		GetData();
	}

	
	/**
	 * Creates the two OAuthHandler objects that onCreate configures right after, so it must run
	 * before the Handlers are assigned and after userId is known.
	 */
	private void Setup(){
		
		
		faCal = new FaCalendar(this);
		networkHandlerProfileObj = new NetworkHandler(this);
		oAuthHandlerProfile = new OAuthHandler(this);
		oAuthHandlerBlockProfile = new OAuthHandler(this);
		imageLoader = AnarController.getInstance().getImageLoader();

		//set up header with views
		View header = getLayoutInflater().inflate(R.layout.profile_header, null);
		// The header is inflated without a parent, so it is only laid out once it is added to the
		// list below.
		profileName = (TextView)header.findViewById(R.id.profile_name);
		profileStatus = (TextView)header.findViewById(R.id.profile_status);
		followerCount = (TextView)header.findViewById(R.id.profile_no_friends);
		followingCount = (TextView)header.findViewById(R.id.profile_no_follows);
		progressBar = (ProgressBar)header.findViewById(R.id.profile_progressBar);
		mProfileIV = (com.android.volley.toolbox.NetworkImageView)header.findViewById(R.id.profile_picture);
		mProfileIV.setDefaultImageResId(R.drawable.no_pic_squar);
		mProfileIV.setErrorImageResId(R.drawable.no_pic_squar);
		mCover = (com.android.volley.toolbox.NetworkImageView)header.findViewById(R.id.profile_cover);
		mCover.setDefaultImageResId(R.drawable.no_cover);
		mCover.setErrorImageResId(R.drawable.no_cover);
		emptyView = getLayoutInflater().inflate(R.layout.empty_layout, null);
		blockTxt = (TextView)header.findViewById(R.id.block_txt);
		
		postCountTxt = (TextView)header.findViewById(R.id.post_count_txt);
		header.findViewById(R.id.profile_new_button).setVisibility(View.GONE); // Add is LocalProfile's
		
		loadingFooter = getLayoutInflater().inflate(R.layout.loading_footer, null);
		// The adapter receives the block OAuthHandler, the same object whose Handler onCreate
		// installs.
		mMainStreamAdapter = new MainStreamAdapter(this, oAuthHandlerBlockProfile);
		
		// Headers and footer are added before setAdapter, because on older Android versions
		// ListView accepts header views only before an adapter is set; emptyView ends up above the
		// profile header.
		mProfileStream = (ListView)findViewById(R.id.profile_stream_list);
		mProfileStream.addHeaderView(emptyView);
		mProfileStream.addHeaderView(header);
		mProfileStream.addFooterView(loadingFooter);
		mProfileStream.setAdapter(mMainStreamAdapter);
		
		// Non-cancelable wait dialog; sendMessage shows it and Create dismisses it.
		loadingProgress = new ProgressDialog(UserProfile.this);
		loadingProgress.setTitle(null);
		loadingProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_circle));
		loadingProgress.setMessage(getString(R.string.waiting_dialogbox));
		loadingProgress.setCancelable(false);
		loadingProgress.setIndeterminate(true);
		// The two arrays are parallel: a userId found at index i of the first gets the link at
		// index i of the second. A null userId is never found, so the link row stays hidden.
		String[] developerIds = {"534381a5be98f08f7100008a", "5398b217b0b003c45745fd04", "542fc21cb0b003e91c7b5f10", "4fde223bbe98f01f50000013"};
		String[] developerLinkedIns = {"http://linkedin.com/in/developer-one", "http://linkedin.com/in/developer-two", "http://linkedin.com/in/developer-three", "http://linkedin.com/in/developer-four"};
		TextView linkedInUrlTxt = (TextView)header.findViewById(R.id.linkedInTxt);
		LinearLayout linkedInLayout = (LinearLayout)header.findViewById(R.id.linkedInLayout);
		if(Arrays.asList(developerIds).contains(userId)){
			String url = String.valueOf(developerLinkedIns[Arrays.asList(developerIds).indexOf(userId)]);
			linkedInUrlTxt.setText(url);
			linkedInLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The counts include header and footer rows. For example, with firstVisibleItem 5, 7 visible
	 * and 12 in total, 5 + 7 = 12, so the last row is on screen. A page is then requested only if
	 * no load is running, more pages exist, the user has touched the list, the device is online
	 * and a token exists.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		//load more if not loading, not finished
		int mLastItem = firstVisibleItem + visibleItemCount;
		if(mLastItem == totalItemCount && !mLoading && !isLast && userScrolled &&
		(networkHandlerProfileObj.isOnline()) && (oAuthHandlerProfile.tokenReturn() != null)){
			postCountTxt.setVisibility(View.GONE);
			mLoading = true;
			// Puts back the loading footer that the previous page's response removed.
			mProfileStream.addFooterView(loadingFooter);
			StreamData getData = new StreamData("loadMore");
			// The adapter supplies the next page URL, and its access_token query value is replaced
			// with the current token so that a refreshed token is used.
			String nextUrl = mMainStreamAdapter.returnUrl();
			nextUrl = oAuthHandlerProfile.replaceUriParam(Uri.parse(nextUrl), "access_token", oAuthHandlerProfile.tokenReturn());
			// Because the URL is not null, StreamData requests it as it is; the limit and userId
			// values are built into parameters that this call never sends.
			getData.execute(oAuthHandlerProfile.tokenReturn(), "10", nextUrl, null, userId);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// when user scroll
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
            userScrolled = true;
		}
	}

	
	/**
	 * Fetches one page of posts. fetchType "firstFetch" starts the adapter's stream and "loadMore"
	 * appends to it. execute takes five strings in this order: token, limit, full URL or null,
	 * path, and user id.
	 */
	private class StreamData extends AsyncTask<String, Void, JSONObject>
	{
		private InputStream is = null;
		private JSONObject jObj = null;
		private String json = "";
		private String accessToken;
		private HttpClient anarHttpClient;
		private HttpGet streamGet;
		private String userID;
		private URI uri;
		private String url;
		private String path;
		private String limit;
		private String fetchType;
		public StreamData(String fetchType) {
			this.fetchType = fetchType;
			anarHttpClient = new DefaultHttpClient();
		}
		
		protected JSONObject doInBackground(String... params) {

			accessToken = params[0];
			limit = params[1];
			url = params[2];
			path = params[3];
			userID = params[4];
			
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if(accessToken != null){
					// URLEncodedUtils.format encodes every value, so the token is decoded first to
					// keep an already-encoded token from being encoded twice.
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				streamParams.add(new BasicNameValuePair("access_token", accessToken));
				streamParams.add(new BasicNameValuePair("userId", userID ));
				streamParams.add(new BasicNameValuePair("limit",limit));
				// Only the first page builds its URL from the path and query; later pages pass a
				// ready URL.
				if(url == null){
					uri = URIUtils.createURI("https", "api.example", 443, path, URLEncodedUtils.format(streamParams, "UTF-8"), null);
					streamGet = new HttpGet(uri);
				}else{
					streamGet = new HttpGet(url);
				}	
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
			}catch(Exception x){
				x.printStackTrace();
			}
	       

			// If the request failed, is is still null and reading throws, which leaves json empty.
			// new JSONObject("") then throws as well, so null is returned and onPostExecute takes
			// its failure branch.
			try 
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder("");
				String l = "";
				String nl = System.getProperty("line.separator");
				while ((l = in.readLine()) != null) 
				{
					sb.append(l).append(nl);
				}
				
				in.close();
				json = sb.toString();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}

			try 
			{
				jObj = new JSONObject(json);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}catch(Exception x){
				x.printStackTrace();
			}
			return jObj;
		}
		
		protected void onPostExecute(JSONObject result) {
			// Hides the header progress bar that GetData showed, whichever fetch type finishes.
			if(progressBar.getVisibility() == View.VISIBLE)
				progressBar.setVisibility(View.GONE);
			
			if (result != null) 
			{
				try {
					if(fetchType.equals("firstFetch")){
					
						if(result != null){
							if (result.getString("status").equals("success")) {
								// count_total goes through faCal.translateNumber before the suffix
								// is appended.
								postCountTxt.setText(faCal.translateNumber(result.getString("count_total"))+ " پست");
								postCountTxt.setVisibility(View.VISIBLE);	
								// startProfile's return value is inverted into isLast, so a false
								// return means there are no more pages. The scroll listener is
								// attached only here, after a successful first page, so onScroll
								// can never request more before it.
								isLast = !mMainStreamAdapter.startProfile(result);
								mProfileStream.setOnScrollListener(UserProfile.this);
							
							} else if (result.getString("status").equals("error")){
								// On an expired token the check is started and the screen closes,
								// since the profile cannot load without a token.
								if(!result.isNull("error") && result.getString("error").equals("authentication_required")){									
									oAuthHandlerProfile.tokenChecker();
									Toast.makeText(UserProfile.this.getApplication(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
									finish();
								}
							}
						}
					
						// Runs after success and after an error response alike, but is skipped if
						// a JSON read above throws.
						mProfileStream.removeFooterView(loadingFooter);
					
					}else if(fetchType.equals("loadMore")){
						if(result != null){
							if (result.getString("status").equals("success")) {
							
								// add reports whether the page brought rows; false makes isLast
								// true and ends paging.
								boolean added = mMainStreamAdapter.add(result);
								// The first visible position and its pixel offset are reapplied
								// after the data change so the view does not jump. For example,
								// row 8 with its top at -40 stays as row 8, 40 pixels under the
								// top edge.
								int index = mProfileStream.getFirstVisiblePosition();
								View firstChild = mProfileStream.getChildAt(0);
								int top = (firstChild == null) ? 0 : firstChild.getTop();
								mProfileStream.setSelectionFromTop(index, top);
								mLoading = false;
								isLast =  (added)? false : true;
							
							} else if (result.getString("status").equals("error")){
								if(!result.isNull("error") && result.getString("error").equals("authentication_required")){									
									// The current Handler is wrapped rather than replaced. Message
									// 1000 from the token check clears mLoading and isLast so
									// paging can resume, and every other message goes to the
									// previous Handler, so invitation results still arrive. Until
									// 1000 arrives, mLoading stays true and no page is requested.
									final Handler previousHandler = oAuthHandlerProfile.oAuthHandler;
									oAuthHandlerProfile.oAuthHandler = new Handler(new Handler.Callback() {
										
										@Override
										public boolean handleMessage(Message message) {
											//token check finished, allow loading again
											if(message.what == 1000){
												mLoading = false;
												isLast = false;
											}else if(previousHandler != null){
												previousHandler.dispatchMessage(message);
											}
											return true;
										}
									});
									oAuthHandlerProfile.tokenChecker();
									Toast.makeText(UserProfile.this, getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
								}
							}
						}
						
						// After each page response the loading footer is swapped for an empty
						// footer view.
						mProfileStream.removeFooterView(loadingFooter);
						mProfileStream.addFooterView(getLayoutInflater().inflate(R.layout.empty_layout, null));
					
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception x){
					x.printStackTrace();
				}
			}
			else 
			{
				// Only loadMore clears mLoading here. A failed first fetch never attaches the
				// scroll listener, so paging does not start.
				if(fetchType.equals("loadMore")){
					mLoading = false;
					mProfileStream.removeFooterView(loadingFooter);
				}
				Toast.makeText(UserProfile.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void GetData() {
		// Offline or without a token nothing is requested, and the header stays empty.
		if (networkHandlerProfileObj.isOnline()&&(oAuthHandlerProfile.tokenReturn() != null)) {
			String activityType = "/apps/appanar/user/profile";
			progressBar.setVisibility(ProgressBar.VISIBLE);
			ProfileData getData = new ProfileData();
			// Arguments follow ProfileData's seven slots: the user id goes in the second slot and
			// the endpoint path in the fifth. The sixth slot is null, so the query sends
			// access_token and id.
			getData.execute(oAuthHandlerProfile.tokenReturn(), userId, null, null, activityType, null, null);
		} 
	}
	
	/**
	 * ProfileData calls this only when isIgnored is 0; it asks for the first ten posts.
	 */
	public void GetPosts(){
		
		if (networkHandlerProfileObj.isOnline()&&(oAuthHandlerProfile.tokenReturn() != null)) {
			String requestPath = "/apps/appanar/post/fetch";
			StreamData getData = new StreamData("firstFetch");
			getData.execute(oAuthHandlerProfile.tokenReturn(), "10",null, requestPath, userId);
		}
	}
	
	/**
	 * Fetches the user record. Slots by index: 0 token, 1 user id sent as id, 2 limit, 3 full URL,
	 * 4 path, 5 activity type, 6 user id sent as userId. A non-null activity type switches the
	 * query to userId, limit and offset in place of id.
	 */
	public class ProfileData extends AsyncTask<String, Void, JSONObject>
	{
		private InputStream is = null;
		private JSONObject jObj = null;
		private String json = "";
		private String accessToken;
		private HttpClient anarHttpClient;
		private HttpGet streamGet;
		private URI uri;
		private String url;
		private String path;
		private String limit;
		private String type;
		private String activityType;
		private String title;
		
		public ProfileData() {
			anarHttpClient = new DefaultHttpClient();			
		}
		
		protected JSONObject doInBackground(String... params) {

			accessToken = params[0];
			type = params[1];
			limit = params[2];
			url = params[3];
			path = params[4];
			activityType = params[5];
			title = params[6];
			
			
			try 
			{
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if(accessToken != null){
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				if (activityType != null){
					streamParams.add(new BasicNameValuePair("access_token", accessToken));
					streamParams.add(new BasicNameValuePair("userId", title));
					streamParams.add(new BasicNameValuePair("limit",limit));
					streamParams.add(new BasicNameValuePair("offset",null));
				}
				else
				{
					streamParams.add(new BasicNameValuePair("access_token", accessToken));
					streamParams.add(new BasicNameValuePair("id", type));
				}

				if(url == null){
					uri = URIUtils.createURI("https", "api.example", 443, path, URLEncodedUtils.format(streamParams, "UTF-8"), null);
					streamGet = new HttpGet(uri);
				}
				else
				{
					streamGet = new HttpGet(url);
				}
				
				HttpResponse httpResponse = anarHttpClient.execute(streamGet);
	        	HttpEntity httpEntity = httpResponse.getEntity();
	        	is = httpEntity.getContent();
				
	        	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (URISyntaxException e) {
				e.printStackTrace();
			} catch(Exception x){
				x.printStackTrace();
			}
	        

			// On the same failure path as StreamData, a failed request ends with a null result.
			try 
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder("");
				String l = "";
				String nl = System.getProperty("line.separator");
				while ((l = in.readLine()) != null) 
				{
					sb.append(l).append(nl);
				}
				in.close();
				json = sb.toString();
			} catch(Exception x){
				x.printStackTrace();
			}
			
			try 
			{
				jObj = new JSONObject(json);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}catch(Exception x){
				x.printStackTrace();
			}
			return jObj;
		}
		
		protected void onPostExecute(JSONObject result) 
		{
			if (result != null) 
			{
				try
				{
					if (result.getString("status").equals("success"))
					{
						JSONObject tempJ = result.getJSONObject("user");
						boolean isAnarUser = tempJ.getBoolean("isAnarUser");
						// Non-members get only the invite item; members get follow, message and
						// block. If the menu does not exist yet, this call does nothing.
						anarUserMenu(isAnarUser);
						
						userName = tempJ.getString("fullName");
						profileName.setText(userName);
						following = result.getBoolean("follow");
						blocked = tempJ.getInt("isIgnored");
						
						// Only 0 goes on to load posts. -1 and 1 hide the progress bar, show the
						// matching notice and drop the loading footer. Any other value sets
						// neither the block item nor posts.
						switch(blocked){
							//blocked by user
							case -1:
								setBlock(1);
								progressBar.setVisibility(View.GONE);
								blockTxt.setVisibility(View.VISIBLE);
								blockTxt.setText(getString(R.string.he_ignored_error_str));
								mProfileStream.removeFooterView(loadingFooter);
								break;
							//not blocked
							case 0:
								setBlock(1);
								GetPosts();
								break;
							//is blocked
							case 1:
								setBlock(0);
								progressBar.setVisibility(View.GONE);
								blockTxt.setVisibility(View.VISIBLE);
								blockTxt.setText(getString(R.string.you_ignored_error_str));
								mProfileStream.removeFooterView(loadingFooter);
								break;
							
						}
						
						if (following){
							setFollow(true);
						}
						else
						{
							setFollow(false);
						}

						// The status line changes only when about is present and not empty;
						// otherwise the layout's own text remains.
						if (!(tempJ.isNull("about"))){
							if(!tempJ.getString("about").equals("")){
								profileStatus.setText(tempJ.getString("about"));
							}
						}
						
						followerCount.setText(faCal.translateNumber(result.getString("followerCount"))+" ");
						followingCount.setText(faCal.translateNumber(result.getString("followingCount"))+" ");
						// tempJ is reused for the picture object, so it is loaded again from user
						// before the cover is read.
						tempJ = tempJ.getJSONObject("profilePicture");
						userUrl = tempJ.getString("url");
						mProfileIV.setImageUrl(userUrl, imageLoader);
						
						tempJ = result.getJSONObject("user");
						//set cover of user if available
						if (!tempJ.isNull("coverProfilePicture")){
							String coverUrl = tempJ.getJSONObject("coverProfilePicture").getString("url");
							mCover.setImageUrl(coverUrl, imageLoader);
						}	
						//otherwise use the default cover
						else
						{
							mCover.setImageResource(R.drawable.no_cover);
						}
				
					}
					else
					{
						// A non-success response with no error key throws here, and the catch
						// below absorbs it.
						if(result.getString("error").equals("user_banned")){
							Toast.makeText(UserProfile.this,getString(R.string.user_is_blocked), Toast.LENGTH_SHORT).show();
						}
						else
						{
							if (result.getString("status").equals("error")){
								if (!result.isNull("error")){
									if(result.getString("error").equals("authentication_required")){
										oAuthHandlerProfile.tokenChecker();
									}
								}
							}
						}
					}
				}
				catch(Exception x){
					x.printStackTrace();
				}
			}
			else 
			{
				Toast.makeText(UserProfile.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void DoBlock(){
		// Any blocked value other than 1, including -1, sends a block request. setBlock(-1) then
		// shows a spinner on the action item until the block Handler receives a result code.
		if(networkHandlerProfileObj.isOnline()){
			if((oAuthHandlerBlockProfile.tokenReturn() != null)){
				if(blocked == 1){
					//unblock
					oAuthHandlerBlockProfile.unBlockUser(userId);
				}else{
					//block
					oAuthHandlerBlockProfile.blockUser(userId);
				}
				setBlock(-1);
			}
			else
			{
				oAuthHandlerBlockProfile.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		}
		else
		{
			networkHandlerProfileObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));		
		}
	}
	
	public void DoFollow()
	{
		// The menu icon flips before the request so the tap shows at once. Follow(0) follows and
		// Follow(1) unfollows, and the following flag is left for Follow's onPostExecute to
		// change.
		if(networkHandlerProfileObj.isOnline()){
			if((oAuthHandlerProfile.tokenReturn() != null)){
				if (!following){
					setFollow(true);
					Follow follow = new Follow(0);
					follow.execute(oAuthHandlerProfile.tokenReturn(), userId);
				}
				else
				{
					setFollow(false);
					Follow follow = new Follow(1);
					follow.execute(oAuthHandlerProfile.tokenReturn(), userId);
				}
			}
			else
			{
				oAuthHandlerProfile.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		}
		else
		{
			networkHandlerProfileObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));		
		}
	}
	
	/**
	 * Posts a follow or unfollow for one user. Constructor code 0 selects follow and any other
	 * code selects unfollow; execute takes the token and then the target user id.
	 */
	public class Follow extends AsyncTask<String, Void, JSONObject>
	{
		private InputStream is = null;
		private JSONObject jObj = null;
		private String json = "";
		private HttpClient anarHttpClient;
		private HttpPost followPost;
		private String userId;
		private String accessToken;
		private int activityCode;

		public Follow(int code){
			anarHttpClient = new DefaultHttpClient();
			this.activityCode = code; 
		}

		protected JSONObject doInBackground(String... params) {

			accessToken = params[0];
			userId = params[1];
			

			try 
			{
				// The token goes in the query string, and the user id is sent as a UTF-8 text part
				// of a multipart body.
				if(activityCode == 0){
					//follow request
					followPost = new HttpPost("https://api.example/apps/appanar/user/follow?access_token="+accessToken);
				}else{
					//unfollow request
					followPost = new HttpPost("https://api.example/apps/appanar/user/unfollow?access_token="+accessToken);
				}
			
				
				MultipartEntityBuilder chatEntity = MultipartEntityBuilder.create();
				chatEntity.addTextBody("userId",userId,ContentType.create("application/text", Charset.forName("UTF-8")));
				followPost.setEntity(chatEntity.build());
					
				HttpResponse httpResponse = anarHttpClient.execute(followPost);
	        	HttpEntity httpEntity = httpResponse.getEntity();
	        	is = httpEntity.getContent();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	catch(Exception x){
				x.printStackTrace();
			}
	        

			// A failed request leaves is null and leads to a null result, as in the other tasks.
			try 
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder("");
				String l = "";
				String nl = System.getProperty("line.separator");
				while ((l = in.readLine()) != null) 
				{
					sb.append(l).append(nl);
				}
				in.close();
				json = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try 
			{
				jObj = new JSONObject(json);
			} 
			catch (JSONException e) {
				e.printStackTrace();
			} catch(Exception x){
				x.printStackTrace();
			}
			return jObj;
		}
		
		protected void onPostExecute(JSONObject result) 
		{
			if (result != null) 
			{
				try
				{
					if (result.getString("status").equals("success"))
					{
						// On success the new follower count comes from the secondUser object, and
						// following toggles to match the request just made.
						JSONObject temp = result.getJSONObject("secondUser");
						if (result.getString("status").equals("success"))
						{
							if (!following)
							{
								following = true;
								followerCount.setText(faCal.translateNumber(temp.getString("followerCount")));
								Toast.makeText(UserProfile.this, R.string.follow, Toast.LENGTH_SHORT).show();
							}
							else
							{
								following = false;
								followerCount.setText(faCal.translateNumber(temp.getString("followerCount")));
								Toast.makeText(UserProfile.this, R.string.unfollow, Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							if(!following)
								setFollow(false);
							else
								setFollow(true);
						}
					}
					else{
						// An error response resets the icon to the state still held in following,
						// undoing DoFollow's early flip.
						if (result.getString("status").equals("error")){
							//failure to follow or unfollow
							if(!following)
								setFollow(false);
							else
								setFollow(true);
							if (!result.isNull("error")){
								if(result.getString("error").equals("ignored_by_peer")){
									JSONObject ignored = result.getJSONObject("ignore");
								
									// direction 1 shows the notice that the viewer ignores the
									// other user; any other value shows the notice for being
									// ignored.
									if(ignored.getInt("direction") == 1){
										Toast.makeText(UserProfile.this, getString(R.string.you_ignored_error_str), Toast.LENGTH_LONG).show();
									}else{
										Toast.makeText(UserProfile.this, getString(R.string.he_ignored_error_str), Toast.LENGTH_LONG).show();
									}
									
								}else if(result.getString("error").equals("authentication_required")){
									oAuthHandlerProfile.tokenChecker();
									Toast.makeText(UserProfile.this.getApplication(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
				catch(Exception x){
					x.printStackTrace();
				}
			}
			else 
			{
				Toast.makeText(UserProfile.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// onStop clears the loader, so it is fetched again here.
		if(imageLoader == null){
			imageLoader = AnarController.getInstance().getImageLoader();
		}
	}

	
	/**
	 * Opens FollowersPage with type following for this userId. Without a token it shows a login
	 * prompt, and offline it shows the no-internet dialog. The View parameter matches the layout
	 * click-handler signature.
	 */
	public void followingGet(View v){
		if(networkHandlerProfileObj.isOnline()){
			if((oAuthHandlerProfile.tokenReturn() != null)){
				Intent fPage = new Intent(this, FollowersPage.class);
				fPage.putExtra("type", "following");
				fPage.putExtra("userId", userId);
				startActivity(fPage);
			}
			else
			{
				oAuthHandlerProfile.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		}
		else
		{
			networkHandlerProfileObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));		
		}
	}
	
	/**
	 * Same checks as followingGet, with type follower.
	 */
	public void followerGet(View v){
		if(networkHandlerProfileObj.isOnline()){
			if((oAuthHandlerProfile.tokenReturn() != null)){
				Intent fPage = new Intent(this, FollowersPage.class);
				fPage.putExtra("type", "follower");
				fPage.putExtra("userId", userId);
				startActivity(fPage);
			}
			else
			{
				oAuthHandlerProfile.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		}
		else
		{
			networkHandlerProfileObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));		
		}
	}
	
	/**
	 * The argument list is built by inserting at the front; after the inserts it reads token,
	 * null, userId. Nothing happens when userId is null. Create dismisses the dialog shown here.
	 */
	public void sendMessage(){
		if(networkHandlerProfileObj.isOnline()){
			if((oAuthHandlerProfile.tokenReturn() != null)){
				if(userId != null){
	
					ArrayList<String> send = new ArrayList<String>();
					send.add(userId);
					Create task = new Create();
					send.add(0,null);
					send.add(0, oAuthHandlerProfile.tokenReturn());
					loadingProgress.show();
					task.execute(send);		
				}
			}else{
				oAuthHandlerProfile.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		}
		else
		{
			networkHandlerProfileObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));		
		}
	}
	
	//asynctask definition
	
	private class Create extends CreateDiscussionAsync{
       	/**
       	 * The base class's handling runs first, then the dialog is dismissed on every path. On
       	 * success the conversation is stored locally, Discussion opens with the new id, and this
       	 * screen closes so back does not return to it.
       	 */
       	protected void onPostExecute(JSONObject result) {
       		super.onPostExecute(result);
       		loadingProgress.dismiss();
       		if(result != null){
       			String discussionId = null;
       			//start conversation
       			if (result != null) {
       				try {
							if (result.getString("status").equals("success")) {
								discussionId = result.getString("id");
								CreateDBConversationAsync task = new CreateDBConversationAsync(UserProfile.this);
								// Passes the discussion id, the name and picture URL that
								// ProfileData loaded, the literal "1", and the user id.
								task.execute(discussionId, userName, "1", userUrl, userId);
								Intent intent = new Intent(UserProfile.this, Discussion.class);
								
								intent.putExtra("convoId", discussionId);
								intent.putExtra("isGroup", false);
								intent.putExtra("isIgnored", false);
								intent.putExtra("name", userName);
								startActivity(intent);
								finish();
							}else{
                            	if (result.getString("status").equals("error")){
                            		if (!result.isNull("error")){
                            			// The ignore notices follow the same direction rule as in
                            			// Follow.
                            			if(result.getString("error").equals("ignored_by_peer")){
                            				JSONObject ignored = result.getJSONObject("ignore");
										
                            				if(ignored.getInt("direction") == 1){
                            					Toast.makeText(UserProfile.this, getString(R.string.you_ignored_error_str), Toast.LENGTH_LONG).show();
                            				}else{
                            					Toast.makeText(UserProfile.this, getString(R.string.he_ignored_error_str), Toast.LENGTH_LONG).show();
                            				}
                            			
                            			}else if(result.getString("error").equals("authentication_required")){
                            			
                            				oAuthHandlerProfile.tokenChecker();
                            			}
                            		}
                            	}	
                            }
							} catch (JSONException e) {
								e.printStackTrace();
						}catch (Exception e){
							e.printStackTrace();
						}
					
			}
			}else{
				Toast.makeText(UserProfile.this, getString(R.string.error_in_server_connection) , Toast.LENGTH_LONG).show();
			}

		}
	}
	
	public void invite(){
		if(networkHandlerProfileObj.isOnline())
		{
			if(oAuthHandlerProfile.tokenReturn() != null)
			{
				// The outcome comes back through the profile Handler as message 35 or 36.
				oAuthHandlerProfile.sendProfileAnarInvitation(oAuthHandlerProfile.tokenReturn(), userId);
			}
			else
			{
				oAuthHandlerProfile.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		}	
		else
		{
			networkHandlerProfileObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));		
		}
	}
	
	public void retryComment(View view){
		// Passes the tapped view on to the adapter, which owns the comment rows.
		mMainStreamAdapter.retryComment(view);
	}
	
	//preparing ActionBar
	public boolean onCreateOptionsMenu(Menu menu) {
		// If ProfileData finishes before this runs, its menu calls do nothing and the items keep
		// the states given in the menu resource.
		mOptionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.anar_user_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Returns true for every item, so ids it does not handle are also reported as consumed.
		switch (item.getItemId()) {
		case android.R.id.home:
	        finish();
	        break;
        case R.id.profile_block_actionbar:
        	DoBlock();
        	break;
		case R.id.profile_message_actionbar:
			// Messaging goes ahead only with no ignore; 1 shows the you-ignored notice, and -1 or
			// any other value shows the he-ignored notice.
			if(blocked == 0){
				sendMessage();
			}else if(blocked == 1){
				Toast.makeText(this, getString(R.string.you_ignored_error_str), Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(this, getString(R.string.he_ignored_error_str), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.profile_follow_actionbar:
			DoFollow();
			break;
		case R.id.profile_invite_actionbar:
			invite();
			// The invite item is hidden and disabled at once; the Handler's result later changes
			// only its enabled state.
			item.setVisible(false);
			setInviteState(false);
			break;
		}
		return true;
	}
	
	public void setInviteState(boolean enabled){
		// Does nothing before the menu exists or when the item is missing.
		if(mOptionsMenu != null){
			MenuItem refreshItem = mOptionsMenu.findItem(R.id.profile_invite_actionbar);
			if(refreshItem != null){
				refreshItem.setEnabled(enabled);
			}
		}
	}
	
	public void setFollow(boolean follow){
		if(mOptionsMenu != null){
			MenuItem refreshItem = mOptionsMenu.findItem(R.id.profile_follow_actionbar);
			if(refreshItem != null){
				// false shows the follow icon and title; true shows the unfollow ones.
				if(!follow){
					refreshItem.setIcon(R.drawable.ic_person_add_white_24dp);
					refreshItem.setTitle(getString(R.string.follow_title));
				}else{
					refreshItem.setIcon(R.drawable.ic_person_remove_white_24dp);
					refreshItem.setTitle(getString(R.string.unfollow_title));
				}
			}
		}
	}
	
	public void setBlock(int block){
		// Takes 0, 1 or -1, and any other value changes nothing. On API 11 and later the spinner
		// is an action view, which 0 and 1 clear. Below that no action view is used, and -1 only
		// sets an icon chosen from the current blocked value.
		if(mOptionsMenu != null){
			MenuItem refreshItem = mOptionsMenu.findItem(R.id.profile_block_actionbar);
			if(refreshItem != null){
				//blocked: show unblock action and stop spinning
				if(block == 0){
					refreshItem.setIcon(R.drawable.ic_visibility_white_24dp);
					refreshItem.setTitle(getString(R.string.unblock_users_actionbar_tag));
					if (Build.VERSION.SDK_INT >= 11) {
						refreshItem.setActionView(null);
					}
				//not blocked: show block action and stop spinning
				}else if(block == 1){
					refreshItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
					refreshItem.setTitle(getString(R.string.block_users_actionbar_tag));
					if (Build.VERSION.SDK_INT >= 11) {
						refreshItem.setActionView(null);
					}
					// Switching to the not-blocked state also hides the ignore notice.
					if(blockTxt.isShown()){
						blockTxt.setVisibility(View.GONE);
					}
				//loading block or unblock
				}else if(block == -1){
					if (Build.VERSION.SDK_INT >= 11) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						View abprogress = inflater.inflate(R.layout.blocked_progressbar, null);
						refreshItem.setActionView(abprogress);
					}else{
						if(blocked == 1){
							refreshItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
						}else{
							refreshItem.setIcon(R.drawable.ic_visibility_white_24dp);
						}
					}
				}
			}
		}
	}
	
	public void anarUserMenu(boolean value){
		
		// The dummy item is hidden in both cases; invite and the three member actions are shown in
		// opposite states.
		if(mOptionsMenu != null){
			if(!value){
				MenuItem followItem = mOptionsMenu.findItem(R.id.profile_follow_actionbar);
				MenuItem messageItem = mOptionsMenu.findItem(R.id.profile_message_actionbar);
				MenuItem inviteItem = mOptionsMenu.findItem(R.id.profile_invite_actionbar);
				MenuItem dummyItem = mOptionsMenu.findItem(R.id.menu_dummy);
				MenuItem blockItem = mOptionsMenu.findItem(R.id.profile_block_actionbar);
				dummyItem.setVisible(false);
				followItem.setVisible(false);
				messageItem.setVisible(false);
				blockItem.setVisible(false);
				inviteItem.setVisible(true);
			}else{
				MenuItem followItem = mOptionsMenu.findItem(R.id.profile_follow_actionbar);
				MenuItem messageItem = mOptionsMenu.findItem(R.id.profile_message_actionbar);
				MenuItem inviteItem = mOptionsMenu.findItem(R.id.profile_invite_actionbar);
				MenuItem dummyItem = mOptionsMenu.findItem(R.id.menu_dummy);
				MenuItem blockItem = mOptionsMenu.findItem(R.id.profile_block_actionbar);
				dummyItem.setVisible(false);
				followItem.setVisible(true);
				messageItem.setVisible(true);
				blockItem.setVisible(true);
				inviteItem.setVisible(false);
			}
		}
	}
	
    //on stopping
    protected void onStop(){
    	// onResume undoes this by fetching the loader again.
    	super.onStop();
    	//clear image loader to destroy allocated memory
    	imageLoader = null;
    }
    
    public void showFullImage(View v){
    	// Does nothing until ProfileData has stored the picture URL.
    	if(userUrl != null){
    		openMagnifyDialog(userUrl);
    	}
    }
    
    private void openMagnifyDialog(String url){
    	// Shows the picture in a full-screen themed dialog with no title bar. Download and share
    	// are hidden, and the back button only dismisses the dialog.
    	final Dialog dialog = new Dialog(UserProfile.this, R.style.AnarTheme);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.zoomlayout);
	    
	    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
	    NetworkImageView zoomImage = (NetworkImageView) dialog.getWindow().findViewById(R.id.zoom_volley_image);
	    zoomImage.setImageUrl(url, imageLoader);
	    ImageView downloadBtn = (ImageView) dialog.findViewById(R.id.download_btn);
	    downloadBtn.setVisibility(View.GONE);
	    
	    ImageView backBtn = (ImageView) dialog.findViewById(R.id.back_btn);
	    backBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	    ImageView shareBtn = (ImageView) dialog.findViewById(R.id.share_btn);
	    shareBtn.setVisibility(View.GONE);
	    dialog.show();
    }

}
