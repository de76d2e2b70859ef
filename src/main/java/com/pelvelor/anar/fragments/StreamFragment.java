/*
 * Shows a paged feed of posts in a ListView and keeps it current through several fetch paths. Each
 * fetch is a StreamData task tagged firstFetch, loadMore, refresh or newFetch, and its
 * onPostExecute branches on that tag to build, extend, replace or prepend to the MainStreamAdapter
 * and to reset the progress bar, swipe-to-refresh and loading footer. onScroll asks for the next
 * page at the end of the list, while swipe-to-refresh and PollingReceiver ask for newer posts, and
 * the category dialog switches the shared type field between public, geo and friends. The scroll
 * listener, polling service and receiver are set up only after the first successful fetch, because
 * later paths read from the adapter that fetch creates.
 */
package com.pelvelor.anar.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.LocationFinder;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.asyncAbstracts.FetchPostAsync;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.mainAdapters.MainStreamAdapter;
import com.pelvelor.anar.services.PullingService;

import org.json.JSONObject;

/**
 * Also acts as the list's scroll listener, the new-post banner's click listener and the swipe
 * layout's refresh listener, so all three callbacks work on the fields below.
 */
public class StreamFragment extends Fragment implements AbsListView.OnScrollListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private OAuthHandler oAuthStreamHandlerObject;
    private NetworkHandler networkHandlerStreamObj;
    private FaCalendar faCal;
    private LocationFinder locationFinder;
    /**
     * Holds the single "Get New" action that pReceiver is registered for.
     */
    private IntentFilter filter;
    private PollingReceiver pReceiver;

    /**
     * Current stream category; the code uses "public", "geo" and "friends". It is sent with every
     * request and also decides whether coordinates are added.
     */
    private String type = "public";
    /**
     * Request path passed to every first, refresh and new-post fetch; load-more requests use the
     * adapter's next URL instead.
     */
    private String path = "/apps/appanar/stream/fetch";

    /**
     * First visible position from the previous onScroll call, compared with the new one to tell
     * the scroll direction.
     */
    private int prevVisibleItem;

    private ProgressBar mStreamProgressBar;
    private ListView mStreamListView;
    private TextView newpostCounterView;
    private TextView emptyView;

    private LinearLayout noInternetNotification;
    private LinearLayout newpostNotif;
    private SwipeRefreshLayout swipeLayout;
    private MainStreamAdapter mMainStreamAdapter;

    private View loading;

    /**
     * True while a next-page request is pending; together with isLast it stops onScroll from
     * sending another load-more request.
     */
    private boolean mLoading = false;
    /**
     * Set when there is no further page, either from a null "paging" value or from the adapter's
     * add returning false.
     */
    private boolean isLast = false;
    private boolean isFirstTime = true;
    /**
     * Marks that the nearby option is waiting for a location; the location handler fetches the geo
     * stream only while this is true.
     */
    private boolean openNearby = false;
    /**
     * Makes PollingReceiver skip the first broadcast it gets, since that call only sets this to
     * true.
     */
    private boolean registered = false;
    /**
     * Whether the new-posts banner is showing; scrolling and goTop hide it and clear this flag.
     */
    private boolean popupVisible = false;
    /**
     * True after the latest direction change was downward, so the banner is hidden once per
     * downward run rather than on every step.
     */
    private boolean scrollDown = false;
    /**
     * True once pReceiver is registered and the polling service started, so onDestroy undoes only
     * what was done.
     */
    private boolean isRegistered = false;

    private Animation popupSlideDown;

    /**
     * The host activity, cast at creation; it gets the new-post count when the parent fragment is
     * not visible to the user.
     */
    private RefreshStreamTexts mtextCallBack;

    /**
     * Host activities implement this to show a new-post count outside the stream.
     */
    public interface RefreshStreamTexts {
        public void setStreamText(int count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stream_fragment, container, false);

        // All helpers are bound to the host activity; throughout the class, tokenReturn() on the
        // OAuth helper decides whether a request carries an access token.
        oAuthStreamHandlerObject = new OAuthHandler(getActivity());
        networkHandlerStreamObj = new NetworkHandler(getActivity());
        faCal = new FaCalendar(getActivity());
        locationFinder = new LocationFinder(getActivity());

        // The receiver and its filter are only created here; registration waits for the first
        // successful fetch.
        pReceiver = new PollingReceiver();
        filter = new IntentFilter();
        filter.addAction("Get New");

        popupSlideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown);

        // Footer shown at the end of the list while a next page loads; this one shared view is
        // added and removed around each load-more request.
        loading = getActivity().getLayoutInflater().inflate(R.layout.loading_footer, null);

        // The cast succeeds only when the host activity implements RefreshStreamTexts.
        try {
            mtextCallBack = (RefreshStreamTexts) getActivity();
        } catch (ClassCastException e) {
            e.getMessage();
        }

        mStreamProgressBar = (ProgressBar) v.findViewById(R.id.stream_progressbar);
        mStreamListView = (ListView) v.findViewById(android.R.id.list);

        // The progress bar stays until the first fetch result arrives or the offline path hides
        // it.
        mStreamProgressBar.setVisibility(View.VISIBLE);

        emptyView = (TextView) v.findViewById(R.id.stream_empty_view);

        noInternetNotification = (LinearLayout) v.findViewById(R.id.stream_no_internet_popup);
        newpostNotif = (LinearLayout) v.findViewById(R.id.stream_newpost_popup);
        newpostNotif.setOnClickListener(this);
        newpostCounterView = (TextView) v.findViewById(R.id.stream_newpost_counter);
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.stream_swiperefresh);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.blue_indigo), getResources().getColor(R.color.anar_red_color));
        swipeLayout.setOnRefreshListener(this);
        // Swipe-to-refresh stays disabled until the first fetch ends or getPost takes its offline
        // branch; after that, onScroll enables it only at the very top of the list.
        swipeLayout.setEnabled(false);

        // The empty header is added before any adapter is set, which older ListView versions
        // require for header views; it also makes position 0 this header rather than the first
        // post.
        View view = inflater.inflate(R.layout.empty_layout, null);
        mStreamListView.addHeaderView(view);

        // Starts the initial fetch, which here covers only the public category, the default type.
        getPost();

        // Location results arrive through this handler; on message code 1 it fetches the geo
        // stream as a refresh, but only after the nearby option has set openNearby.
        locationFinder.baseHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                        if (openNearby) {
                            if (oAuthStreamHandlerObject.tokenReturn() != null) {
                                StreamData getData = new StreamData("refresh");
                                // Coordinates go longitude first, then latitude, the same order
                                // used when load-more URLs get coordinates appended.
                                getData.execute(oAuthStreamHandlerObject.tokenReturn(), "geo", "30", null, path, String.valueOf(LocationFinder.mLong), String.valueOf(LocationFinder.mLat), null, null, type);
                            } else {
                                StreamData getData = new StreamData("refresh");
                                getData.execute(null, "geo", "30", null, path, String.valueOf(LocationFinder.mLong), String.valueOf(LocationFinder.mLat), null, null, type);
                            }
                        }
                        break;
                }

                return true;
            }
        });

        return v;
    }

    /**
     * Reacts to the count from a newFetch result; a count of zero does nothing.
     */
    public void newPostsPopup(int number) {
        if (number != 0) {
            // When the parent fragment is not the page the user sees, the host activity gets the
            // count through RefreshStreamTexts.
            if (!this.getParentFragment().getUserVisibleHint())
                mtextCallBack.setStreamText(number);

            // The banner appears only when the user has scrolled away from the top; if it is
            // already showing, only its text changes to the new count passed through
            // faCal.translateNumber followed by the new-posts string.
            if (!popupVisible) {
                if (mStreamListView.getFirstVisiblePosition() != 0) {
                    newpostCounterView.setText(faCal.translateNumber(String.valueOf(number)) + " " + getString(R.string.stream_newposts_available));
                    newpostNotif.setVisibility(View.VISIBLE);
                    newpostNotif.startAnimation(popupSlideDown);
                    popupVisible = true;
                }
            } else
                newpostCounterView.setText(faCal.translateNumber(String.valueOf(number)) + " " + getString(R.string.stream_newposts_available));
        }
    }

    /**
     * Hides the banner, clears popupVisible and jumps to position 0, which is the empty header
     * view.
     */
    public void goTop() {
        if (newpostNotif.getVisibility() == View.VISIBLE)
            newpostNotif.setVisibility(View.GONE);
        popupVisible = false;
        mStreamListView.setSelection(0);
    }

    /**
     * Keeps the rows the user was looking at in place after the adapter changes by selecting the
     * item offset rows below the current first visible one at the same pixel top. Example: first
     * visible 5 with top -40 and offset 3 gives setSelectionFromTop(8, -40), so three rows
     * inserted above leave the view still.
     */
    public void fixPosition(int offset) {
        int index = mStreamListView.getFirstVisiblePosition() + offset;
        View v = mStreamListView.getChildAt(0);
        // With no child views yet, the top offset falls back to 0.
        int i = (v == null) ? 0 : v.getTop();
        mStreamListView.setSelectionFromTop(index, i);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Swipe-to-refresh is enabled only when the first row sits fully at the top, so the pull
        // gesture does not fight normal upward scrolling; a list with no children keeps it
        // disabled.
        boolean enable = false;
        if (mStreamListView != null && mStreamListView.getChildCount() > 0) {
            // check if the first item of the list is visible
            boolean firstItemVisible = mStreamListView.getFirstVisiblePosition() == 0;
            // check if the top of the first item is visible
            boolean topOfFirstItemVisible = mStreamListView.getChildAt(0).getTop() == 0;
            // enabling or disabling the refresh layout
            enable = firstItemVisible && topOfFirstItemVisible;
        }
        swipeLayout.setEnabled(enable);

        // Direction comes from the change in first visible position. A larger value means
        // scrolling down, which hides the banner once per downward run, and scrolling up to
        // position 0 hides it too.
        if (prevVisibleItem != firstVisibleItem) {
            if (prevVisibleItem < firstVisibleItem) {
                if (!scrollDown) {
                    scrollDown = true;
                    if (popupVisible && newpostNotif.getVisibility() == View.VISIBLE) {
                        newpostNotif.setVisibility(View.GONE);
                        popupVisible = false;
                    }
                }
            } else {
                if (firstVisibleItem == 0 && popupVisible && newpostNotif.getVisibility() == View.VISIBLE) {
                    newpostNotif.setVisibility(View.GONE);
                    popupVisible = false;
                }
                if (scrollDown) {
                    scrollDown = false;
                }
            }
        }
        prevVisibleItem = firstVisibleItem;
        // One past the last visible position. With first 20, 10 visible and 30 total it equals
        // totalItemCount, so the end of the list is in view and the next page is requested.
        int mLastItem = firstVisibleItem + visibleItemCount;
        // mLoading, isLast and the online check can each block the request; the footer added below
        // also raises totalItemCount by one.
        if (mLastItem == totalItemCount && !mLoading && !isLast && networkHandlerStreamObj.isOnline()) {
            mLoading = true;
            if (oAuthStreamHandlerObject.tokenReturn() != null) {
                mStreamListView.addFooterView(loading);
                StreamData getData = new StreamData("loadMore");
                // returnUrl() gives the next-page URL; when a token exists, the URL's access_token
                // parameter is replaced with the current token before use.
                String nextUrl = mMainStreamAdapter.returnUrl();
                nextUrl = oAuthStreamHandlerObject.replaceUriParam(Uri.parse(nextUrl), "access_token", oAuthStreamHandlerObject.tokenReturn());
                // The geo stream needs coordinates on each page request, so two coordinates[]
                // parameters are appended, longitude first; longitude 10.5 and latitude 20.25
                // append "&coordinates[]=10.5&coordinates[]=20.25".
                if (type.equals("geo")) {
                    String longitude = String.valueOf(LocationFinder.mLong);
                    String latitude = String.valueOf(LocationFinder.mLat);
                    nextUrl += "&coordinates[]=" + longitude + "&coordinates[]=" + latitude;
                }
                // Only the token, next URL and type are sent; path, the "30" value and ids stay
                // null for load-more.
                getData.execute(oAuthStreamHandlerObject.tokenReturn(), null, null, nextUrl, null, null, null, null, null, type);
            } else {
                mStreamListView.addFooterView(loading);
                StreamData getData = new StreamData("loadMore");
                String nextUrl = mMainStreamAdapter.returnUrl();
                if (type.equals("geo")) {
                    String longitude = String.valueOf(LocationFinder.mLong);
                    String latitude = String.valueOf(LocationFinder.mLat);
                    nextUrl += "&coordinates[]=" + longitude + "&coordinates[]=" + latitude;
                }
                getData.execute(null, null, null, nextUrl, null, null, null, null, null, type);
            }
        }
    }

    /**
     * Nothing is needed on scroll state changes; all scroll handling happens in onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Initial load. When online and the category is public, it starts a firstFetch, with the token
     * if one exists. When offline, it shows the list and the no-internet banner, hides the
     * progress bar and enables swipe so the user can retry by pulling.
     */
    public void getPost() {
        if (networkHandlerStreamObj.isOnline()) {
            if (type.equals("public")) {
                if (oAuthStreamHandlerObject.tokenReturn() != null) {
                    StreamData getData = new StreamData("firstFetch");
                    getData.execute(oAuthStreamHandlerObject.tokenReturn(), "public", "30", null, path, null, null, null, null, type);
                } else {
                    StreamData getData = new StreamData("firstFetch");
                    getData.execute(null, "public", "30", null, path, null, null, null, null, type);
                }
            }
        } else {
            mStreamListView.setVisibility(View.VISIBLE);
            swipeLayout.setEnabled(true);
            if (swipeLayout.isRefreshing())
                swipeLayout.setRefreshing(false);
            noInternetNotification.setVisibility(View.VISIBLE);
            mStreamProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches posts newer than the adapter's first id, or falls back to a firstFetch when no
     * adapter exists yet. Refreshing is switched on here so the newFetch result can tell that the
     * user asked and jump to the top.
     */
    public void getNewPosts() {
        swipeLayout.setRefreshing(true);
        if (mMainStreamAdapter != null) {
            String newId = mMainStreamAdapter.returnFirstId();
            StreamData getData = new StreamData("newFetch");
            String longitude = null, latitude = null;
            if (type.equals("geo")) {
                longitude = String.valueOf(LocationFinder.mLong);
                latitude = String.valueOf(LocationFinder.mLat);
            }
            // The "1" and newId arguments are sent only on new-post fetches; coordinates stay null
            // unless the type is geo.
            getData.execute(oAuthStreamHandlerObject.tokenReturn(), type, "30", null, path, longitude, latitude, "1", newId, type);
        } else {
            String longitude = null, latitude = null;
            if (type.equals("geo")) {
                longitude = String.valueOf(LocationFinder.mLong);
                latitude = String.valueOf(LocationFinder.mLat);
            }
            StreamData getData = new StreamData("firstFetch");
            getData.execute(oAuthStreamHandlerObject.tokenReturn(), type, "30", null, path, longitude, latitude, null, null, type);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the new-posts banner uses this listener; tapping it scrolls to the top.
        switch (v.getId()) {
            case R.id.stream_newpost_popup:
                goTop();
                break;
        }
    }

    /**
     * Hands a comment retry straight to the adapter, which must already exist.
     */
    public void retryComment(View view) {
        mMainStreamAdapter.retryComment(view);
    }

    /**
     * Shows the category dialog and returns at once, so the returned type is the one current when
     * the dialog opened; the option listeners change type only after a later tap.
     */
    public String riseCategoryMenu() {
        final Dialog streamOptions = new Dialog(getActivity());
        streamOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
        streamOptions.setContentView(R.layout.stream_filter_items);

        // Layout params are copied from the dialog window with a wrap_content size and applied
        // after show(), so the shown window takes that size.
        WindowManager.LayoutParams optionsDialogLayout = new WindowManager.LayoutParams();
        optionsDialogLayout.copyFrom(streamOptions.getWindow().getAttributes());
        optionsDialogLayout.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        optionsDialogLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        LinearLayout publicOpt = (LinearLayout) streamOptions.findViewById(R.id.public_option);
        publicOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking the current category only closes the dialog. Switching to public clears
                // openNearby so a late location result cannot replace this stream with the geo
                // one.
                if (!type.equals("public")) {
                    type = "public";
                    openNearby = false;
                    if (networkHandlerStreamObj.isOnline()) {
                        mStreamProgressBar.setVisibility(View.VISIBLE);
                        ((StreamContainer) getParentFragment()).changeCatImage(1);
                        if (oAuthStreamHandlerObject.tokenReturn() != null) {
                            // With a token, the existing adapter is refreshed in place; without
                            // one, a new firstFetch builds a fresh adapter.
                            StreamData getData = new StreamData("refresh");
                            getData.execute(oAuthStreamHandlerObject.tokenReturn(), "public", "30", null, path, null, null, null, null, type);
                        } else {
                            StreamData getData = new StreamData("firstFetch");
                            getData.execute(null, "public", "30", null, path, null, null, null, null, type);
                        }
                    } else
                        networkHandlerStreamObj.noInternetDialog(
                                getString(R.string.no_internet_dialog_title),
                                getString(R.string.no_internet_dialog_msg),
                                getString(R.string.setting_string_for_dialogbox),
                                getString(R.string.cancel_string_for_dialogbox)
                        );
                }
                streamOptions.dismiss();
            }
        });

        LinearLayout nearbyOpt = (LinearLayout) streamOptions.findViewById(R.id.nearby_option);
        nearbyOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing geo sets type at once, but no request is sent here; the location
                // handler sends it when findCurrentLocation reports, because openNearby is set.
                if (!type.equals("geo")) {
                    type = "geo";
                    if (networkHandlerStreamObj.isOnline()) {
                        mStreamProgressBar.setVisibility(View.VISIBLE);
                        ((StreamContainer) getParentFragment()).changeCatImage(2);
                        if (locationFinder.locationSourceEnabled()) {
                            // Coordinates of exactly 0,0 count as no location yet and get a
                            // waiting toast; both branches then ask for a fresh location.
                            if (LocationFinder.mLat == 0 && LocationFinder.mLong == 0) {
                                Toast.makeText(getActivity(), getString(R.string.waiting_for_location_toast_stream), Toast.LENGTH_SHORT).show();
                                openNearby = true;
                                locationFinder.findCurrentLocation();
                            } else {
                                openNearby = true;
                                locationFinder.findCurrentLocation();
                            }
                        } else {
                            // Without a location source, the progress bar is hidden and a dialog
                            // points the user to the settings, while type stays geo.
                            mStreamProgressBar.setVisibility(View.GONE);
                            locationFinder.noLocationSourceDialog(
                                    getString(R.string.location_dialog_title),
                                    getString(R.string.location_dialog_message),
                                    getString(R.string.setting_string_for_dialogbox),
                                    getString(R.string.cancel_string_for_dialogbox));
                        }
                    } else
                        networkHandlerStreamObj.noInternetDialog(
                                getString(R.string.no_internet_dialog_title),
                                getString(R.string.no_internet_dialog_msg),
                                getString(R.string.setting_string_for_dialogbox),
                                getString(R.string.cancel_string_for_dialogbox));
                }
                streamOptions.dismiss();
            }
        });

        LinearLayout friendsOpt = (LinearLayout) streamOptions.findViewById(R.id.friends_option);
        friendsOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Friends needs a token. With one, the adapter is refreshed with the friends
                // stream; without one, a login prompt is shown and no request is sent.
                if (!type.equals("friends")) {
                    openNearby = false;
                    type = "friends";
                    if (networkHandlerStreamObj.isOnline()) {
                        if (oAuthStreamHandlerObject.tokenReturn() != null) {
                            mStreamProgressBar.setVisibility(View.VISIBLE);
                            ((StreamContainer) getParentFragment()).changeCatImage(3);
                            StreamData getData = new StreamData("refresh");
                            getData.execute(oAuthStreamHandlerObject.tokenReturn(), "friends", "30", null, path, null, null, null, null, type);
                        } else
                            oAuthStreamHandlerObject.loginPrompt(getString(R.string.login_prompt_title_text),
                                    getString(R.string.login_prompt_body_text),
                                    getString(R.string.login_prompt_login_button),
                                    getString(R.string.login_prompt_cancel_button));
                    } else
                        networkHandlerStreamObj.noInternetDialog(
                                getString(R.string.no_internet_dialog_title),
                                getString(R.string.no_internet_dialog_msg),
                                getString(R.string.setting_string_for_dialogbox),
                                getString(R.string.cancel_string_for_dialogbox));
                }
                streamOptions.dismiss();
            }
        });

        streamOptions.show();
        streamOptions.getWindow().setAttributes(optionsDialogLayout);

        return type;
    }

    /**
     * Pull-to-refresh uses the same new-post path as getNewPosts.
     */
    @Override
    public void onRefresh() {
        getNewPosts();
    }

    /**
     * Handles the "Get New" broadcasts registered after the first successful fetch by fetching
     * posts newer than the adapter's first id. It skips the first broadcast, and any exception is
     * caught and printed inside onReceive.
     */
    public class PollingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (registered) {
                    if (networkHandlerStreamObj.isOnline()) {
                        // The result arrives as a newFetch while the swipe is not refreshing, so a
                        // non-zero count shows the banner instead of jumping to the top.
                        String newId = mMainStreamAdapter.returnFirstId();
                        StreamData getData = new StreamData("newFetch");
                        String longitude = null, latitude = null;
                        if (type.equals("geo")) {
                            longitude = String.valueOf(LocationFinder.mLong);
                            latitude = String.valueOf(LocationFinder.mLat);
                        }
                        if (oAuthStreamHandlerObject.tokenReturn() != null)
                            getData.execute(oAuthStreamHandlerObject.tokenReturn(), type, "30", null, path, longitude, latitude, "1", newId, type);
                        else
                            getData.execute(null, type, "30", null, path, longitude, latitude, "1", newId, type);

                    }
                } else
                    registered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops location updates and, only when the first fetch set them up, unregisters the receiver
     * and stops PullingService.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        locationFinder.stopUpdates();
        if (isRegistered) {
            getActivity().unregisterReceiver(pReceiver);
            getActivity().stopService(new Intent(getActivity(), PullingService.class));
        }
    }

    /**
     * Fetch task whose fetchType tag decides how onPostExecute applies the JSON result; callers
     * pass that tag to the constructor and run execute with ten string arguments.
     */
    public class StreamData extends FetchPostAsync {

        private String fetchType;

        public StreamData(String fetchType) {
            this.fetchType = fetchType;
        }

        /**
         * Offline, every fetch type clears its loading state and shows the no-internet banner
         * without reading j. Online, the banner is hidden and j is handled per fetchType: a null j
         * means the request failed, and "status" holds "success" or "error", with JSON errors
         * going to the catch below.
         */
        @Override
        protected void onPostExecute(JSONObject j) {
            if (networkHandlerStreamObj.isOnline()) {
                noInternetNotification.setVisibility(View.GONE);
                try {
                    if (fetchType.equals("firstFetch")) {
                        if (j != null) {
                            if (j.getString("status").equals("success")) {
                                mMainStreamAdapter = new MainStreamAdapter(getActivity(), j);
                                // The loading footer is added before setAdapter and then removed
                                // so the ListView wraps the adapter for footers, which lets later
                                // addFooterView calls in onScroll work on older platform versions.
                                mStreamListView.addFooterView(loading);
                                mStreamListView.setAdapter(mMainStreamAdapter);
                                mStreamListView.removeFooterView(loading);
                                // A null "paging" value means no further page exists.
                                isLast = j.isNull("paging");
                                // The scroll listener is attached only here, so load-more never
                                // runs before mMainStreamAdapter exists.
                                mStreamListView.setOnScrollListener(StreamFragment.this);

                                emptyView.setText(getString(R.string.stream_no_posts));
                                mStreamListView.setEmptyView(emptyView);

                                isFirstTime = false;

                                // Polling starts only after a successful first fetch because the
                                // receiver reads the adapter's first id.
                                getActivity().startService(new Intent(getActivity(), PullingService.class));
                                getActivity().registerReceiver(pReceiver, filter);
                                isRegistered = true;

                                swipeLayout.setEnabled(true);
                                if (swipeLayout.isRefreshing())
                                    swipeLayout.setRefreshing(false);
                                mStreamProgressBar.setVisibility(View.GONE);
                            } else if (j.getString("status").equals("error")) {
                                if (!j.isNull("error")) {
                                    if (j.getString("error").equals("authentication_required")) {
                                        oAuthStreamHandlerObject.tokenChecker();
                                        Toast.makeText(getActivity(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                                    }
                                    if (swipeLayout.isRefreshing())
                                        swipeLayout.setRefreshing(false);
                                    swipeLayout.setEnabled(true);
                                    mStreamProgressBar.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // A null result shows a retry message in the empty view and ends all
                            // loading indicators.
                            emptyView.setText(getString(R.string.please_try_again_toast));
                            mStreamListView.setEmptyView(emptyView);
                            if (swipeLayout.isRefreshing())
                                swipeLayout.setRefreshing(false);
                            swipeLayout.setEnabled(true);
                            mStreamProgressBar.setVisibility(View.GONE);
                        }
                    } else if (fetchType.equals("loadMore")) {
                        if (j != null) {
                            if (j.getString("status").equals("success")) {
                                // mLoading is cleared and the footer removed before the rows are
                                // added, so the next scroll to the end can ask for another page;
                                // add returning false marks the last page.
                                mLoading = false;
                                mStreamListView.removeFooterView(loading);
                                boolean b = mMainStreamAdapter.add(j);
                                isLast = !b;
                                // fixPosition(0) keeps the same first row at the same pixel offset
                                // while the appended rows are bound.
                                fixPosition(0);
                                mMainStreamAdapter.notifyDataSetChanged();
                            } else if (j.getString("status").equals("error")) {
                                if (!j.isNull("error") && j.getString("error").equals("authentication_required")) {
                                    // On an authentication error mLoading stays true, which blocks
                                    // further load-more, until this handler on the OAuth helper
                                    // receives message code 1000 and clears both mLoading and
                                    // isLast; the handler is installed before tokenChecker runs.
                                    oAuthStreamHandlerObject.oAuthHandler = new Handler(new Handler.Callback() {

                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            if (msg.what == 1000) {
                                                mLoading = false;
                                                isLast = false;
                                            }

                                            return true;
                                        }
                                    });
                                    mStreamListView.removeFooterView(loading);
                                    mMainStreamAdapter.notifyDataSetChanged();
                                    oAuthStreamHandlerObject.tokenChecker();
                                    Toast.makeText(getActivity(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Other errors only clear mLoading and drop the footer, so a
                                    // later scroll to the end can try again.
                                    mLoading = false;
                                    mStreamListView.removeFooterView(loading);
                                }
                            }
                        } else {
                            // A null result also sets isLast back to false, so reaching the end
                            // again retries the page.
                            mLoading = false;
                            isLast = false;
                            mStreamListView.removeFooterView(loading);
                            mMainStreamAdapter.notifyDataSetChanged();
                            if (swipeLayout.isRefreshing())
                                swipeLayout.setRefreshing(false);
                            swipeLayout.setEnabled(true);
                            mStreamProgressBar.setVisibility(View.GONE);
                        }
                    } else if (fetchType.equals("refresh")) {
                        if (j != null) {
                            if (j.getString("status").equals("success")) {
                                // A positive count replaces the adapter's posts and jumps to the
                                // top; a zero count empties the list and marks it as having no
                                // further page.
                                if (j.getInt("count") > 0) {
                                    mStreamProgressBar.setVisibility(View.GONE);
                                    mMainStreamAdapter.refresh(j);
                                    mStreamListView.setSelection(0);
                                    isLast = j.isNull("paging");
                                } else {
                                    isLast = true;
                                    mStreamProgressBar.setVisibility(View.GONE);
                                    mMainStreamAdapter.clear();
                                }
                            } else if (j.getString("status").equals("error")) {
                                if (!j.isNull("error")) {
                                    mStreamProgressBar.setVisibility(View.GONE);
                                    if (j.getString("error").equals("authentication_required")) {
                                        Toast.makeText(getActivity(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                                        oAuthStreamHandlerObject.tokenChecker();
                                    }
                                }
                            }
                        } else {
                            mStreamProgressBar.setVisibility(View.GONE);
                        }
                    } else if (fetchType.equals("newFetch")) {
                        if (j != null) {
                            if (j.getString("status").equals("success")) {
                                // addNew returns an offset that serves as both the row shift and
                                // the new-post count. Example: with 4 and position 10 first
                                // visible, fixPosition selects 14. The list then jumps to the top
                                // if a swipe refresh started this fetch, and otherwise the banner
                                // shows 4.
                                int offset = mMainStreamAdapter.addNew(j);
                                fixPosition(offset);
                                if (swipeLayout.isRefreshing()) {
                                    swipeLayout.setRefreshing(false);
                                    swipeLayout.setEnabled(true);
                                    goTop();
                                } else
                                    newPostsPopup(offset);
                            } else if (j.getString("status").equals("error")) {
                                // Errors reset the swipe indicator whether or not an "error" field
                                // is present; only authentication errors run tokenChecker.
                                if (!j.isNull("error")) {
                                    if (j.getString("error").equals("authentication_required")) {
                                        Toast.makeText(getActivity(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                                        oAuthStreamHandlerObject.tokenChecker();
                                    }
                                }
                                if (swipeLayout.isRefreshing())
                                    swipeLayout.setRefreshing(false);
                                swipeLayout.setEnabled(true);
                            }
                        } else {
                            // A null result also puts the retry text on the empty view, which the
                            // ListView shows only when the adapter is empty.
                            if (swipeLayout.isRefreshing())
                                swipeLayout.setRefreshing(false);
                            swipeLayout.setEnabled(true);

                            emptyView.setText(getString(R.string.please_try_again_toast));
                            mStreamListView.setEmptyView(emptyView);

                        }
                    }
                } catch (Exception x) {
                    // Any exception resets all indicators; for loadMore it also clears mLoading
                    // and removes the footer so paging is not left blocked.
                    mStreamProgressBar.setVisibility(View.GONE);
                    if (swipeLayout.isRefreshing())
                        swipeLayout.setRefreshing(false);
                    swipeLayout.setEnabled(true);
                    if (fetchType.equals("loadMore")) {
                        mLoading = false;
                        mStreamListView.removeFooterView(loading);
                    }

                    emptyView.setText(getString(R.string.please_try_again_toast));
                    mStreamListView.setEmptyView(emptyView);

                    x.printStackTrace();
                }
            } else {
                // Offline result: stops the indicators, shows the no-internet banner and enables
                // swipe so the user can retry; for loadMore it also frees mLoading and drops the
                // footer.
                if (swipeLayout.isRefreshing())
                    swipeLayout.setRefreshing(false);
                mStreamProgressBar.setVisibility(View.GONE);
                noInternetNotification.setVisibility(View.VISIBLE);
                swipeLayout.setEnabled(true);
                if (fetchType.equals("loadMore")) {
                    mLoading = false;
                    mStreamListView.removeFooterView(loading);
                }
            }
        }
    }
}
