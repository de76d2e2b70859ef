package com.pelvelor.anar.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.UserProfile;
import com.pelvelor.anar.dataUtils.VerificationHandler;
import com.pelvelor.anar.mainAdapters.FollowFragmentAdapter;
import com.pelvelor.anar.services.MQTTMainService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
 * Shows the follower notification list. The first page of 30 loads on attach. Scrolling to the
 * bottom loads older entries, and a swipe or a "new followers" broadcast loads newer ones. Loaded
 * unread ids are then flagged and subtracted from the shared follow count.
 */
public class FollowerFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		SwipeRefreshLayout.OnRefreshListener {
	private ProgressBar progressBar;
	private View loading;

	private OAuthHandler followerFragmentOAuthObj;
	private NetworkHandler followerFragmentNetworkObj;
	private VerificationHandler verificationHandler;

	private TextView emptyView;

	private Handler flagHandler;

	private ListView followerListView;
	private FollowFragmentAdapter followerAdapter;

	private SwipeRefreshLayout swipeLayout;

	private RefreshTexts mtextCallBack;
	private SetFlag mFlagCallBack;

	private NotifReceiver notifReceiver;
	private IntentFilter filter;

	/**
	 * Paging waits until a first load succeeds (isFirst), no page is in flight (mLoading), the
	 * server has not returned an empty page (isLast), and the user has dragged the list
	 * (userScrolled). newLoading does the same job for getNew.
	 */
	private Boolean isFirst = true;
	private Boolean mLoading = false;
	private Boolean isLast = false;
	private Boolean userScrolled = false;
	private Boolean newLoading = false;
	private Boolean registered = false;

	private String[] unreadArray;

	public interface RefreshTexts {
		public void getUnreads();
	}

	public interface SetFlag {
		public void setNumbers();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement both interfaces. If it does not, the callbacks stay
		// null.
		try {
			mtextCallBack = (RefreshTexts) activity;
			mFlagCallBack = (SetFlag) activity;
		} catch (ClassCastException e) {
			e.getMessage();
		}
		
		notifReceiver = new NotifReceiver();
		filter = new IntentFilter();

		loading = activity.getLayoutInflater().inflate(R.layout.loading_footer, null);
		
		followerFragmentOAuthObj = new OAuthHandler(activity);
		followerFragmentNetworkObj = new NetworkHandler(activity);
		verificationHandler = new VerificationHandler(activity);
		
		// what == 39 refreshes the unread texts in the activity, then queues message 22 four
		// seconds later to reapply the unread flags.
		followerFragmentOAuthObj.oAuthHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message message) {
						switch (message.what) {
						case 39:
							mtextCallBack.getUnreads();
							flagHandler.sendEmptyMessageDelayed(22, 4000);
							break;

						default:
							break;
						}
						return true;
					}
				});
		
		flagHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// unreadArray is set only after a successful load, so earlier 22 messages do
				// nothing.
				if (msg.what == 22 && unreadArray != null) {
					followerAdapter.changeState(unreadArray);
					mFlagCallBack.setNumbers();
				}
				
				return true;
			}
		});
		
		// Parameter order is token, limit, offset, direction, group. The first page sends no
		// offset or direction.
		GetFollower getFollow = new GetFollower("first");
		getFollow.execute(new String[] { followerFragmentOAuthObj.tokenReturn(), "30", null, null, "follower"});
		// The receiver is registered only when a token exists, and the registered flag limits
		// unregistering in onDestroy to that case.
		if (followerFragmentOAuthObj.tokenReturn() != null) {
			register();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notif_fragment, container, false);
		followerListView = (ListView) view.findViewById(R.id.notification_listview);
		progressBar = (ProgressBar) view.findViewById(R.id.notification_progress);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.notif_swiperefresh);
		swipeLayout.setColorSchemeColors(getResources().getColor(R.color.blue_indigo),
				getResources().getColor(R.color.anar_red_color));
		emptyView = (TextView) view.findViewById(R.id.notifdrawer_empty_text);

		swipeLayout.setOnRefreshListener(this);
		// Pull to refresh stays off until the first load succeeds and the list sits at its top.
		swipeLayout.setEnabled(false);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (followerFragmentNetworkObj.isOnline()) {
			if (followerFragmentOAuthObj.tokenReturn() != null) {
				if (verificationHandler.isVerified()) {
					// Position 0 is the header view added on the first load, so adapter positions
					// are one lower.
					String postId = followerAdapter.returnResId(position - 1);
					Intent intent = new Intent(getActivity(), UserProfile.class);
					intent.putExtra("userId", postId);
					startActivity(intent);
				} else {
					verificationHandler.notVerifiedDialogue();
				}
			} else {
				followerFragmentOAuthObj.loginPrompt(getString(R.string.login_prompt_title_text),
						getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),
						getString(R.string.login_prompt_cancel_button));
			}
		} else {
			followerFragmentNetworkObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
					getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox),
					getString(R.string.cancel_string_for_dialogbox));
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Refresh is enabled only when row 0 is visible with its top at pixel 0. Otherwise a
		// downward drag scrolls the list instead of refreshing.
		boolean enable = false;
		if (followerListView != null && followerListView.getChildCount() > 0) {
			// check if the first item of the list is visible
			boolean firstItemVisible = (followerListView.getFirstVisiblePosition() == 0 ? true : false);

			// check if the top of the first item is visible
			boolean topOfFirstItemVisible = (followerListView.getChildAt(0).getTop() == 0 ? true : false);

			enable = (firstItemVisible && topOfFirstItemVisible ? true : false);
		}

		swipeLayout.setEnabled(enable);

		int mLastItem = firstVisibleItem + visibleItemCount;
		// Fires when the last row is visible. mLoading keeps repeated scroll callbacks from
		// starting a second request.
		if (mLastItem == totalItemCount && !mLoading && !isLast && !isFirst && userScrolled) {
			if (followerFragmentNetworkObj.isOnline()) {
				// MAKE OFFSET FORMAT
				NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
				nf.setMinimumFractionDigits(3);
				nf.setMaximumFractionDigits(3);
				nf.setMaximumIntegerDigits(10);
				nf.setMinimumIntegerDigits(10);
				nf.setGroupingUsed(false);
				String mInboxOffset = String.valueOf(nf.format(followerAdapter.returnOffset()));
				// "lt" pairs with the oldest offset, and its result is appended through getOlder.
				String mInboxDir = "lt";
				if (followerFragmentOAuthObj.tokenReturn() != null) {
					// The answer, whatever it is, clears mLoading and removes the footer.
					mLoading = true;
					followerListView.addFooterView(loading, null, false);
					GetFollower getNotif = new GetFollower("get more");
					getNotif.execute(new String[] { followerFragmentOAuthObj.tokenReturn(), "30", mInboxOffset,
							mInboxDir, "follower" });
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a finger drag counts, so the scroll callbacks fired by the first layout cannot
		// trigger paging.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			userScrolled = true;
		}
	}

	/**
	 * type selects how the response is applied: "first" builds the list, "get more" appends older
	 * entries, "get new" adds newer ones.
	 */
	public class GetFollower extends AsyncTask<String, Void, JSONObject> {

		private String accessToken;
		private String limit;
		private String offset;
		private String direct;
		private String group;
		private String type;

		private InputStream is = null;
		private JSONObject jObj = null;
		private String json = "";

		private URI uri;
		private HttpGet inboxGet;
		private HttpClient anarHttpClient = new DefaultHttpClient();

		public GetFollower(String type) {
			this.type = type;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			
			accessToken = params[0];
			limit = params[1];
			offset = params[2];
			direct = params[3];
			group = params[4];
			
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if (accessToken != null) {
					// The stored token is URL-decoded here because URLEncodedUtils.format encodes
					// it again. Without this step an encoded token would be sent double-encoded.
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				// access_token and group are always sent. direct, offset and limit are sent only
				// when non-null, so getNew sends no limit.
				streamParams.add(new BasicNameValuePair("access_token", accessToken));
				streamParams.add(new BasicNameValuePair("group", group));
				if (direct != null) {
					streamParams.add(new BasicNameValuePair("direct", direct));
				}
				if (offset != null) {
					streamParams.add(new BasicNameValuePair("offset", offset));
				}
				if (limit != null) {
					streamParams.add(new BasicNameValuePair("limit", limit));
				}

				uri = URIUtils.createURI("https", "api.example", 443, "/apps/appanar/notification/notif",
						URLEncodedUtils.format(streamParams, "UTF-8"), null);

				inboxGet = new HttpGet(uri);

				HttpResponse httpResponse = anarHttpClient.execute(inboxGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

				// The body is decoded one char per byte, and lines are rejoined with the platform
				// separator before JSON parsing.
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder("");
				String l = "";
				String nl = System.getProperty("line.separator");
				while ((l = in.readLine()) != null) {
					sb.append(l + nl);
				}
				in.close();
				json = sb.toString();
				jObj = new JSONObject(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			// Null after any failure, including a body that is not JSON. onPostExecute shows a
			// toast for null.
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject j) {
			if (type.equals("get new")) {
				newLoading = false;
				if (swipeLayout.isRefreshing())
					swipeLayout.setRefreshing(false);
			} else if (type.equals("get more")) {
				// The footer is removed whatever the outcome.
				mLoading = false;
				followerListView.removeFooterView(loading);
			}
			// A response whose status is neither "success" nor "error" is ignored.
			if (j != null) {
				try {
					if (type.equals("first")) {
						if (j.getString("status").equals("success")) {
							if (swipeLayout.isRefreshing()) {
								swipeLayout.setRefreshing(false);
							}

							followerListView.setOnScrollListener(FollowerFragment.this);
							followerListView.setOnItemClickListener(FollowerFragment.this);

							if (progressBar.getVisibility() == View.VISIBLE) {
								progressBar.setVisibility(View.GONE);
							}

							// Paging becomes possible only after this point.
							isFirst = false;
							followerAdapter = new FollowFragmentAdapter(getActivity(), j);
							// The footer is added before setAdapter so it can be added again when
							// paging, then removed so it shows only while a page loads.
							followerListView.addFooterView(loading);

							View view = getActivity().getLayoutInflater().inflate(R.layout.empty_layout, null);
							// This header shifts every row down by one; see onItemClick.
							if (followerListView.getHeaderViewsCount() == 0)
								followerListView.addHeaderView(view);

							followerListView.setAdapter(followerAdapter);
							followerListView.setEmptyView(emptyView);
							followerListView.removeFooterView(loading);

							swipeLayout.setEnabled(true);
							
							// Rows are marked read as soon as they are shown.
							unreadArray = followerAdapter.returnUnread();
							ChangeState(unreadArray);

						} else if (j.getString("status").equals("error")) {
							if (!j.isNull("error")) {
								if (j.getString("error").equals("authentication_required")) {
									followerFragmentOAuthObj.tokenChecker();
								}
							}
						}
					} else if (type.equals("get more")) {
						if (j.getString("status").equals("success")) {
							// A count of 0 ends paging for good until refresh().
							if (j.getJSONObject("notification").getInt("count") == 0) {
								isLast = true;
							} else {
								isLast = false;
								followerAdapter.getOlder(j);
								
								unreadArray = followerAdapter.returnUnread();
								ChangeState(unreadArray);
							}

						} else if (j.getString("status").equals("error")) {
							if (!j.isNull("error")) {
								if (j.getString("error").equals("authentication_required")) {
									followerFragmentOAuthObj.tokenChecker();
								}
							}
						}
					} else if (type.equals("get new")) {
						if (j.getString("status").equals("success")) {
							followerAdapter.getNewer(j);
							
							// Newer entries are marked read only when the parent fragment is
							// visible and reports tab 0 as visible.
							if(getParentFragment().getUserVisibleHint() == true) {
								if(((NotificationContainer)getParentFragment()).returnVisible(0) == true) {
									unreadArray = followerAdapter.returnUnread();
									ChangeState(unreadArray);
								}
							}
						} else if (j.getString("status").equals("error")) {
							if (!j.isNull("error")) {
								if (j.getString("error").equals("authentication_required")) {
									followerFragmentOAuthObj.tokenChecker();
								}
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}catch(Exception x){
					x.printStackTrace();
				}
			} else if (isAdded()) {
				Toast.makeText(getActivity(), getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Flags ids as read on the server and lowers the static follow count, clamped at zero: count 5
	 * with 8 ids gives 0. Does nothing when offline, logged out, or ids is null.
	 */
	public void ChangeState(String[] ids) {
		if (followerFragmentNetworkObj.isOnline()) {
			if (followerFragmentOAuthObj.tokenReturn() != null) {
				if(ids != null) {
					
					followerFragmentOAuthObj.setNotifFlag(followerFragmentOAuthObj.tokenReturn(), ids);
					
					int followerCount = MQTTMainService.sFollowCount;
					if (followerCount - ids.length >= 0) {
						MQTTMainService.sFollowCount = followerCount - ids.length;
					} else {
						MQTTMainService.sFollowCount = 0;
					}
				}
			}
		}
	}

	/**
	 * Resets all paging flags and reloads the first page. Offline or logged out, it shows a dialog
	 * instead.
	 */
	public void refresh() {
		if (followerFragmentNetworkObj.isOnline()) {
			if (followerFragmentOAuthObj.tokenReturn() != null) {
				isFirst = true;
				mLoading = false;
				isLast = false;
				userScrolled = false;
				
				GetFollower getFollow = new GetFollower("first");
				getFollow.execute(new String[] { followerFragmentOAuthObj.tokenReturn(), "30", null, null, "follower"});
			} else {
				followerFragmentOAuthObj.loginPrompt(getString(R.string.login_prompt_title_text),
						getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),
						getString(R.string.login_prompt_cancel_button));
			}

		} else {
			followerFragmentNetworkObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
					getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox),
					getString(R.string.cancel_string_for_dialogbox));
		}
	}

	@Override
	public void onRefresh() {
		getNew();
	}
	
	private void getNew() {
		// Only one newer-items request runs at a time. The flag clears when its response arrives.
		if (newLoading == false && followerAdapter != null) {

			// MAKE OFFSET FORMAT
			NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
			nf.setMinimumFractionDigits(3);
			nf.setMaximumFractionDigits(3);
			nf.setMaximumIntegerDigits(10);
			nf.setMinimumIntegerDigits(10);
			nf.setGroupingUsed(false);
			// "gt" with the newest offset asks for entries after it; the result goes through
			// getNewer.
			String mInboxOffset = String.valueOf(nf.format(followerAdapter.returnNewOffset()));
			String mInboxDir = "gt";
			if (followerFragmentOAuthObj.tokenReturn() != null) {
				// The spinner also shows for broadcast-triggered loads, not only swipes.
				newLoading = true;
				swipeLayout.setRefreshing(true);
				GetFollower getNotif = new GetFollower("get new");
				getNotif.execute(new String[] { followerFragmentOAuthObj.tokenReturn(), null, mInboxOffset, mInboxDir,
						"follower" });
			}
		}
	}
	
	public class NotifReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Each "new followers" broadcast runs the same guarded getNew as a swipe.
				getNew();				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void register() {
		registered = true;
		// Each call adds the action to the same filter again.
		filter.addAction("new followers");
		getActivity().registerReceiver(notifReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister only what register() registered.
		if(registered) {
			getActivity().unregisterReceiver(notifReceiver);
		}
	}
	
	/**
	 * Does nothing before the first load has created the adapter.
	 */
	public void setUnreads() {
		if (followerAdapter != null) {
			unreadArray = followerAdapter.returnUnread();
			ChangeState(unreadArray);
		}
	}
}
