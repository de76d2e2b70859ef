/*
 * Shows a paged list of notifications fetched over HTTPS by an AsyncTask in three modes: an
 * initial load, older pages when the user scrolls to the end, and newer items on pull-to-refresh
 * or a "new notifs" broadcast. Boolean fields shared by the scroll callbacks and the task's
 * onPostExecute stop a second older or newer fetch from starting while one is running, and stop
 * paging once the server reports no more items. After each successful load, the adapter's unread
 * ids go to ChangeState, which sends them through setNotifFlag and lowers the static count in
 * MQTTMainService. The host activity is expected to implement RefreshTexts and SetFlag.
 */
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
import android.util.Log;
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
import com.pelvelor.anar.SinglePost;
import com.pelvelor.anar.dataUtils.VerificationHandler;
import com.pelvelor.anar.mainAdapters.NotifAdapter;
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
 * Notification Pane Fragment.
 */
public class NotifFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ListView notifListView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeLayout;
    private View footer;
    private NetworkHandler notifFragmentNetworkObj;
    private OAuthHandler notifFragmentOAuthObj;
    private VerificationHandler verificationHandler;
    private NotifAdapter notifAdapter;
    private Handler flagHandler;
    /**
     * isFirst stays true until the first load succeeds and blocks paging until then; mLoading and
     * newLoading are true while an older or newer fetch runs; isLast stops paging after an empty
     * older page; userScrolled is set by a touch scroll; registered records whether the receiver
     * must be unregistered in onDestroy.
     */
    private Boolean isFirst, mLoading, isLast, userScrolled, newLoading, registered;
    private ProgressBar progressBar;
    private RefreshTexts mtextCallBack;
    private SetFlag mFlagCallBack;
    /**
     * Ids of unread items from the latest load, read later by flagHandler when message 21 arrives.
     */
    private String[] unreadArray;
    private NotifReceiver notifReceiver;
    private IntentFilter filter;

    //Class Constructor
    public NotifFragment() {
        isFirst = true;
        mLoading = false;
        isLast = false;
        userScrolled = false;
        newLoading = false;
        registered = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The casts expect the host activity to implement both interfaces; a
            // ClassCastException is caught and leaves the field that failed, and any after it,
            // unassigned.
            mtextCallBack = (RefreshTexts) activity;
            mFlagCallBack = (SetFlag) activity;
        } catch (ClassCastException cce) {
            cce.getMessage();
        }
        notifReceiver = new NotifReceiver();
        filter = new IntentFilter();
        // One footer view is inflated here and reused: it is added while an older page loads and
        // removed when the load ends.
        footer = (activity.getLayoutInflater()).inflate(R.layout.loading_footer, null);

        notifFragmentOAuthObj = new OAuthHandler(activity);
        notifFragmentNetworkObj = new NetworkHandler(activity);
        verificationHandler = new VerificationHandler(activity);

        // Message 39 from the OAuth object asks the activity to reload unread counts, then
        // schedules message 21 on flagHandler 4000 ms later.
        notifFragmentOAuthObj.oAuthHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 39: {
                        mtextCallBack.getUnreads();
                        flagHandler.sendEmptyMessageDelayed(21, 4000);
                        break;
                    }
                }
                return true;
            }
        });

        // The callback above reads flagHandler only when a message is handled, so assigning it
        // after that callback is enough.
        flagHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Once the unread ids are known, the adapter updates their state and the activity
                // refreshes its counters; before the first load unreadArray is null and nothing
                // happens.
                if (msg.what == 21) {
                    if (unreadArray != null) {
                        notifAdapter.changeState(unreadArray);
                        mFlagCallBack.setNumbers();
                    }
                }
                return true;
            }
        });

        // The first load asks for up to 30 items with no offset or direction, in group "notify".
        GetNotif getFollow = new GetNotif("first");
        getFollow.execute(notifFragmentOAuthObj.tokenReturn(), "30", null, null, "notify");

        // The broadcast receiver is registered only when a token exists.
        if (notifFragmentOAuthObj.tokenReturn() != null)
            register();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View notifTab = inflater.inflate(R.layout.notif_fragment, container, false);

        notifListView = (ListView) notifTab.findViewById(R.id.notification_listview);
        progressBar = (ProgressBar) notifTab.findViewById(R.id.notification_progress);
        emptyView = (TextView) notifTab.findViewById(R.id.notifdrawer_empty_text);
        swipeLayout = (SwipeRefreshLayout) notifTab.findViewById(R.id.notif_swiperefresh);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.blue_indigo), getResources().getColor(R.color.anar_red_color));
        // Pull-to-refresh stays off until the first load succeeds, and after that onScroll turns
        // it on only while the list is at its top.
        swipeLayout.setEnabled(false);
        swipeLayout.setOnRefreshListener(this);

        return notifTab;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (notifFragmentNetworkObj.isOnline()) {
            if (notifFragmentOAuthObj.tokenReturn() != null) {
                if (verificationHandler.isVerified()) {
                    // Position 0 is the header view added on the first load, so the adapter index
                    // is position minus one.
                    String post_id = notifAdapter.retrunPostId(position - 1);
                    Intent singleIntent = new Intent(getActivity(), SinglePost.class);
                    singleIntent.putExtra("postID", post_id);
                    startActivity(singleIntent);
                } else {
                    verificationHandler.notVerifiedDialogue();
                }
            } else {
                notifFragmentOAuthObj.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
            }
        } else {
            notifFragmentNetworkObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        boolean enable = false;
        // Refresh is allowed only when the first row is showing and its top edge is at 0; a list
        // with no children leaves it off.
        if (notifListView != null && notifListView.getChildCount() > 0) {
            // check if the first item of the list is visible
            boolean firstItemVisible = notifListView.getFirstVisiblePosition() == 0;
            // check if the top of the first item is visible
            boolean topOfFirstItemVisible = notifListView.getChildAt(0).getTop() == 0;
            // enabling or disabling the refresh layout
            enable = firstItemVisible && topOfFirstItemVisible;
        }
        swipeLayout.setEnabled(enable);

        // For example, with firstVisibleItem 20, visibleItemCount 10 and totalItemCount 30 the sum
        // is 30, so the end is reached; the total includes header and footer views.
        final int mLastItem = firstVisibleItem + visibleItemCount;

        // Loads the next items into the list when user has scrolled to end of the list.
        if (mLastItem == totalItemCount && !mLoading && !isLast && !isFirst && userScrolled && notifFragmentNetworkObj.isOnline()) {
            // The offset is sent as 10 integer digits and 3 fraction digits, with English digits
            // and no grouping, e.g. 1234.5 becomes "0000001234.500".
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            nf.setMinimumFractionDigits(3);
            nf.setMaximumFractionDigits(3);
            nf.setMaximumIntegerDigits(10);
            nf.setMinimumIntegerDigits(10);
            nf.setGroupingUsed(false);

            String mInboxOffset = String.valueOf(nf.format(notifAdapter.returnOffset()));
            String mInboxDir = "lt";
            if (notifFragmentOAuthObj.tokenReturn() != null) {
                // mLoading is set before the task starts so the onScroll calls that follow at the
                // list end don't start a second request; onPostExecute clears it.
                mLoading = true;
                // The footer is added as not selectable, so tapping the loading row does nothing.
                notifListView.addFooterView(footer, null, false);
                GetNotif getNotif = new GetNotif("get more");
                getNotif.execute(notifFragmentOAuthObj.tokenReturn(), "30", mInboxOffset, mInboxDir, "notify");
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            userScrolled = true;
        }
    }

    //Changes state of notifications, then lowers the stored notification count.
    public void ChangeState(String[] ids) {
        // ChangeState does nothing when offline, logged out or given null ids. The shared counter
        // is lowered by the number of ids but not below zero: 10 with 3 ids gives 7, and 5 with 8
        // ids gives 0.
        if (notifFragmentNetworkObj.isOnline() && notifFragmentOAuthObj.tokenReturn() != null && ids != null) {
            notifFragmentOAuthObj.setNotifFlag(notifFragmentOAuthObj.tokenReturn(), ids);
            int notifCount = MQTTMainService.sNotificationCount;
            if (notifCount - ids.length >= 0) {
                MQTTMainService.sNotificationCount = notifCount - ids.length;
            } else {
                MQTTMainService.sNotificationCount = 0;
            }
        }
    }

    /**
     * Refreshes the notif drawer.
     */
    public void refresh() {
        if (notifFragmentNetworkObj.isOnline()) {
            if (notifFragmentOAuthObj.tokenReturn() != null) {
                // A refresh resets the paging flags so the next load runs as a first load again
                // and scroll paging restarts from scratch; newLoading is not touched.
                isFirst = true;
                mLoading = false;
                isLast = false;
                userScrolled = false;
                GetNotif getFollow = new GetNotif("first");
                getFollow.execute(notifFragmentOAuthObj.tokenReturn(), "30", null, null, "notify");
            } else {
                notifFragmentOAuthObj.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
            }
        } else
            notifFragmentNetworkObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
    }

    /**
     * onRefresh is implemented from SwipeRefreshLayout. Refreshes notification drawer when
     * pull to refresh is triggered.
     */
    @Override
    public void onRefresh() {
        getNew();
    }

    /**
     * getNew retrieves new notifications from the server.
     */
    private void getNew() {
        // notifAdapter exists only after a successful first load, so newer items can't be fetched
        // before that; newLoading blocks overlapping requests.
        if (!newLoading && notifAdapter != null) {
            NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
            nf.setMinimumFractionDigits(3);
            nf.setMaximumFractionDigits(3);
            nf.setMaximumIntegerDigits(10);
            nf.setMinimumIntegerDigits(10);
            nf.setGroupingUsed(false);

            // The newest offset is formatted the same way as for older pages and sent with
            // direction "gt".
            String mInboxOffset = String.valueOf(nf.format(notifAdapter.returnNewOffset()));
            String mInboxDir = "gt";
            if (notifFragmentOAuthObj.tokenReturn() != null) {
                newLoading = true;
                swipeLayout.setRefreshing(true);
                GetNotif getNotif = new GetNotif("get new");
                // Limit is null here, so doInBackground leaves it out of the query.
                getNotif.execute(notifFragmentOAuthObj.tokenReturn(), null, mInboxOffset, mInboxDir, "notify");
            }
        }
    }


    /**
     * Registers receiver for new notifications.
     * Registered filter: "new notifs"
     * The receiver is unregistered in onDestroy.
     */
    public void register() {
        registered = true;
        // The receiver listens for the "new notifs" action; register is called from onAttach once
        // a token exists.
        filter.addAction("new notifs");
        getActivity().registerReceiver(notifReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver is called only when register ran.
        if (registered)
            getActivity().unregisterReceiver(notifReceiver);
    }

    //Class Interfaces
    public interface RefreshTexts {
        void getUnreads();
    }

    public interface SetFlag {
        void setNumbers();
    }

    //NotifReceiver receives broadcasts of type "new notifs".
    public class NotifReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast starts a newer-items fetch; exceptions are printed instead of
            // escaping from onReceive.
            try {
                getNew();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GetNotif handles retrieving notifications asynchronously from the server.
     */
    public class GetNotif extends AsyncTask<String, Void, JSONObject> {

        /**
         * type picks how onPostExecute applies the result: "first", "get more" or "get new".
         */
        private String type, accessToken, limit, offset, direct, group;
        private URI uri;
        private InputStream is = null;
        private JSONObject jObj = null;
        private String json = "";
        private HttpGet inboxGet;
        private HttpClient anarHttpClient;

        /**
         * Each task has its own client, which is shut down in the finally block, so a task
         * instance serves one request.
         */
        public GetNotif(String typ) {
            anarHttpClient = new DefaultHttpClient();
            type = typ;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Parameters must come in this order: access token, limit, offset, direction, group;
            // any entry may be null.
            accessToken = params[0];
            limit = params[1];
            offset = params[2];
            direct = params[3];
            group = params[4];
            try {
                List<NameValuePair> streamParams = new ArrayList<>();
                // The token is URL-decoded first because URLEncodedUtils.format encodes every
                // value again when building the query.
                if (accessToken != null)
                    accessToken = URLDecoder.decode(accessToken, "UTF-8");
                streamParams.add(new BasicNameValuePair("access_token", accessToken));
                streamParams.add(new BasicNameValuePair("group", group));
                // Direction, offset and limit are put in the query only when given; the token and
                // group are always added, even when null.
                if (direct != null)
                    streamParams.add(new BasicNameValuePair("direct", direct));
                if (offset != null)
                    streamParams.add(new BasicNameValuePair("offset", offset));
                if (limit != null)
                    streamParams.add(new BasicNameValuePair("limit", limit));
                uri = URIUtils.createURI("https", "api.example", 443, "/apps/app/notification/notif", URLEncodedUtils.format(streamParams, "UTF-8"), null);

                inboxGet = new HttpGet(uri);
                HttpResponse httpResponse = anarHttpClient.execute(inboxGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
                // The body is read as ISO-8859-1 line by line, and the lines are joined again with
                // the platform line separator before JSON parsing.
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder("");
                String l, nl;
                nl = System.getProperty("line.separator");
                while ((l = in.readLine()) != null) {
                    sb.append(l).append(nl);
                }
                in.close();
                json = sb.toString();
                // On any exception jObj stays null, and onPostExecute then shows the
                // connection-error toast.
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Shutting down the connection manager in finally frees the connection whether the
                // request worked or not.
                anarHttpClient.getConnectionManager().shutdown();
            }
            return jObj;
        }

        @Override
        protected void onPostExecute(JSONObject j) {
            Log.v("222222222222222", "" + j);
            // The running-flag for this mode is cleared before the result is checked, so a failed
            // request doesn't block the next try.
            if (type.equals("get new")) {
                newLoading = false;
                if (swipeLayout.isRefreshing())
                    swipeLayout.setRefreshing(false);
            } else if (type.equals("get more")) {
                mLoading = false;
                notifListView.removeFooterView(footer);
            }
            if (j != null) {
                try {
                    switch (type) {
                        case "first": {
                            if (footer.isShown())
                                notifListView.removeFooterView(footer);
                            if (j.getString("status").equals("success")) {
                                if (swipeLayout.isRefreshing())
                                    swipeLayout.setRefreshing(false);
                                // Scroll and click listeners are attached only after the first
                                // success, so paging and item taps do nothing before data exists.
                                notifListView.setOnScrollListener(NotifFragment.this);
                                notifListView.setOnItemClickListener(NotifFragment.this);
                                if (progressBar.getVisibility() == View.VISIBLE)
                                    progressBar.setVisibility(View.GONE);
                                isFirst = false;
                                notifAdapter = new NotifAdapter(getActivity(), j);
                                // Adding a footer before setAdapter makes the ListView wrap the
                                // adapter for header and footer views, so the later addFooterView
                                // in onScroll works; the footer is removed again right after.
                                notifListView.addFooterView(footer);
                                View headerView = getActivity().getLayoutInflater().inflate(R.layout.empty_layout, null);
                                // The header is added only once, so repeated first loads after
                                // refresh don't add more headers, and the one-row shift in
                                // onItemClick stays right.
                                if (notifListView.getHeaderViewsCount() == 0)
                                    notifListView.addHeaderView(headerView);
                                notifListView.setAdapter(notifAdapter);
                                notifListView.setEmptyView(emptyView);
                                notifListView.removeFooterView(footer);
                                swipeLayout.setEnabled(true);
                                // Items shown by the first load count as seen, so their unread ids
                                // are flagged at once.
                                unreadArray = notifAdapter.returnUnread();
                                ChangeState(unreadArray);
                            } else if (j.getString("status").equals("error")) {
                                if (!j.isNull("error")) {
                                    // An authentication error hands over to tokenChecker; other
                                    // errors are ignored.
                                    if (j.getString("error").equals("authentication_required")) {
                                        notifFragmentOAuthObj.tokenChecker();
                                    }
                                }
                            }
                            break;
                        }
                        case "get more": {
                            if (j.getString("status").equals("success")) {
                                // An older page with count 0 sets isLast, which stops onScroll
                                // paging until refresh clears it.
                                if (j.getJSONObject("notification").getInt("count") == 0) {
                                    isLast = true;
                                } else {
                                    isLast = false;
                                    notifAdapter.getOlder(j);
                                    unreadArray = notifAdapter.returnUnread();
                                    ChangeState(unreadArray);
                                }
                            } else if (j.getString("status").equals("error")) {
                                if (!j.isNull("error")) {
                                    if (j.getString("error").equals("authentication_required")) {
                                        notifFragmentOAuthObj.tokenChecker();
                                    }
                                }
                            }
                            break;
                        }
                        case "get new": {
                            if (j.getString("status").equals("success")) {
                                notifAdapter.getNewer(j);
                                // Newer items are marked read only when the parent fragment is
                                // visible and its returnVisible(1) returns true; the parent must
                                // be a NotificationContainer, or the cast fails and the catch
                                // below prints it.
                                if (getParentFragment().getUserVisibleHint()) {
                                    if (((NotificationContainer) getParentFragment()).returnVisible(1)) {
                                        unreadArray = notifAdapter.returnUnread();
                                        ChangeState(unreadArray);
                                    }
                                }
                            } else if (j.getString("status").equals("error")) {
                                if (!j.isNull("error")) {
                                    if (j.getString("error").equals("authentication_required")) {
                                        notifFragmentOAuthObj.tokenChecker();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else if (isAdded()) {
                Toast.makeText(getActivity(), getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Flags the current adapter's unread ids on request; does nothing before the first load has
     * created the adapter.
     */
    public void setUnreads() {
        if (notifAdapter != null) {
            unreadArray = notifAdapter.returnUnread();
            ChangeState(unreadArray);
        }
    }
}
