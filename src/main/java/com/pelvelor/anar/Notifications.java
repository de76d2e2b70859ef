/*
 * Runs a screen with three tabs (messages, notifications and followers) that share one ListView
 * backed by a FeedAdapter. onCreate clears the "isThere" flag in the "unreadCount" preferences,
 * picks the starting tab from the intent's "type" extra (messages when there are no extras) and
 * starts a first-page fetch for it. Tapping a tab clears the list, then shows that tab's cached
 * JSONObject if it is set, or fetches again. Scrolling to the end after a touch scroll asks for an
 * older page, using the last item's time as the cursor. The loadingMore, pendingFetch and
 * loadNeeded flags gate that paging, and refresh and tab switches reset them.
 */
package com.pelvelor.anar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import adapters.FeedAdapter;
import helpers.AppHelper;
import helpers.NetworkChecker;
import helpers.SessionManager;
import dataUtils.NotDrawerImageView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

public class Notifications extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener 
{

	 /**
	  * Tab selection flags read by updateTabs; every caller in this class sets exactly one of the
	  * three to true before calling it.
	  */
	 private Boolean showMessages = false;
	 private Boolean showFollowers = false;
	 private Boolean showNotifs = false;
	 /**
	  * Set by the first touch scroll; until then onScroll will not page, so layout passes that
	  * report the list end do not start a fetch.
	  */
	 private Boolean userScrolled = false;
	 ProgressBar progressBar;
	 private TextView messageText, notifText, friendText;
	 TextView emptyText;
	 private LinearLayout newMessageLayout, messageHolder, notifHolder, friendHolder;
	 /**
	  * Cleared on every tab switch so ids gathered on one tab do not carry over to another.
	  */
	 String[] pendingIds;
	 /**
	  * Per-tab data shown again on a tab switch instead of refetching, whenever the matching field
	  * is non-null.
	  */
	 JSONObject cachedMessages, cachedNotifs, cachedFollowers;
	 private SharedPreferences unreadPrefs;
	 
	 private NotDrawerImageView messagePic, notifPic, friendPic;
	 private NetworkChecker connectionHelper;
	 SessionManager sessionManager;
	 AppHelper appHelper;
	 
	 /**
	  * Holds "message", "notif" or "follower"; the intent's "follow" extra maps to "follower", and
	  * the fetch, scroll and click code switch on this value.
	  */
	 String currentType;
	 private Menu optionsMenu;
	 private String rangeStart, rangeEnd;
	 /**
	  * While true, onScroll does not page; it starts true so nothing pages before the first load.
	  */
	 Boolean loadNeeded = true;
	 /**
	  * Set just before a next-page request so repeated onScroll callbacks at the list end do not
	  * send duplicates.
	  */
	 boolean loadingMore = false;
	 boolean pendingFetch = false;
	 ListView listView;
	 FeedAdapter feedAdapter;
	 
	 @Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.notification);
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 getSupportActionBar().setDisplayShowHomeEnabled(true);
		 if(Build.VERSION.SDK_INT != 19)
		 {
		 	// These action bar colours are applied on every API level except 19.
		 	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#dddedede")));
		 	getSupportActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#eededede")));
		 }
		 
		 // Must run before the editor below, because initViews is what assigns unreadPrefs,
		 // connectionHelper and sessionManager.
		 initViews();
		 
		 SharedPreferences.Editor editor = unreadPrefs.edit();
		 editor.putBoolean("isThere", false);
		 editor.commit();
		 // When extras exist but "type" is missing or not one of the three values, no tab is
		 // selected and nothing is fetched.
		 if(getIntent().getExtras() != null)
		 {
			 String type = getIntent().getExtras().getString("type");
			 if(type != null)
			 {
				 if(type.equals("message"))
				 {
					 showProgress(true);
					 currentType = "message";
					 showFollowers = false;
					 showMessages = true;
					 showNotifs = false;
					 updateTabs();
					 loadMessages();
				 }
				 else 
					 if(type.equals("notif"))
				 {
					 showProgress(true);
					 currentType = "notif";
					 showMessages = false;
					 showFollowers = false;
					 showNotifs = true;
					 updateTabs();
					 loadNotifs();
					 // The new-message row is only for the messages tab, so the other two tabs
					 // hide it.
					 newMessageLayout.setVisibility(View.GONE);
				 }
				 else 
					 if(type.equals("follow"))
					 {
						 showProgress(true);
						 currentType = "follower";
						 showFollowers = true;
						 showMessages = false;
						 showNotifs = false;
						 updateTabs();
						 loadFollowers();
						 newMessageLayout.setVisibility(View.GONE);
				 	} 
			 }
		 }
		 else
		 {
			 showProgress(true);
			 currentType = "message";
			 showFollowers = false;
			 showMessages = true;
			 showNotifs = false;
			 updateTabs();
			 loadMessages();
		 }
		 // Runs after initViews has created sessionManager; the handler wraps this activity in a
		 // NotifHandler.
		 sessionManager.handler = new Handler(new NotifHandler(this));
	 }
	 
	 /**
	  * Unlike loadMessages, this tells the user why nothing loads: a no-connection dialog when
	  * offline, or a login prompt when there is no session token. Otherwise it asks for the first
	  * page of 30 items with no range bounds and the "notify" kind.
	  */
	 private void loadNotifs() {
		 if(connectionHelper.isConnected())
		 {
			 if(sessionManager.getSessionToken() != null)
			 {
				 showProgress(true);
				 new NotifFetchTask(Notifications.this, "first", "notif").execute(sessionManager.getSessionToken(), "30", null, null, "notify");
			 }
			 else sessionManager.showLoginPrompt(getString(R.string.login_prompt_title_text), 
					 					getString(R.string.login_prompt_body_text), 
					 						getString(R.string.login_prompt_login_button), 
					 							getString(R.string.login_prompt_cancel_button));
		 }
		 else connectionHelper.showNoConnectionDialog(getString(R.string.no_internet_dialog_title), 
				 					getString(R.string.no_internet_dialog_msg), 
				 						getString(R.string.setting_string_for_dialogbox), 
				 								getString(R.string.cancel_string_for_dialogbox));
	}

	/**
	 * Same checks and dialogs as loadNotifs, but the task is tagged "follow" and asks for the
	 * "follower" kind, still 30 items per page.
	 */
	private void loadFollowers() {
		if(connectionHelper.isConnected())
		 {
			 if(sessionManager.getSessionToken() != null)
			 {
				 showProgress(true);
				 new NotifFetchTask(Notifications.this, "first", "follow").execute(sessionManager.getSessionToken(), "30", null, null, "follower");
			 }
			 else sessionManager.showLoginPrompt(getString(R.string.login_prompt_title_text), 
					 					getString(R.string.login_prompt_body_text), 
					 						getString(R.string.login_prompt_login_button), 
					 							getString(R.string.login_prompt_cancel_button));
		 }
		 else connectionHelper.showNoConnectionDialog(getString(R.string.no_internet_dialog_title), 
				 					getString(R.string.no_internet_dialog_msg), 
				 						getString(R.string.setting_string_for_dialogbox), 
				 								getString(R.string.cancel_string_for_dialogbox));
	}

	/**
	 * Creates the helpers and binds the views; onCreate relies on every field set here, so it must
	 * run before any load or tab update.
	 */
	private void initViews() {
		 
		 appHelper = new AppHelper(Notifications.this);
		 connectionHelper = new NetworkChecker(this);
		 sessionManager = new SessionManager(this);
		 
		 listView = (ListView) findViewById(R.id.notification_listview);
		 listView.setOnScrollListener(this);
		 listView.setOnItemClickListener(this);
		 
		 messageText = (TextView) findViewById(R.id.notifdrawer_message_text);
		 // The tab texts take their drawable state from their holder, so setSelected on a holder
		 // in updateTabs also restyles its label.
		 messageText.setDuplicateParentStateEnabled(true);
		 notifText = (TextView) findViewById(R.id.notifdrawer_notif_text);
		 notifText.setDuplicateParentStateEnabled(true);
		 friendText = (TextView) findViewById(R.id.notifdrawer_friend_text);
		 friendText.setDuplicateParentStateEnabled(true);
		 
		 newMessageLayout = (LinearLayout) findViewById(R.id.notif_newmessage_layout);
		 newMessageLayout.setOnClickListener(this);
		 
		 friendPic = (NotDrawerImageView) findViewById(R.id.notifdrawer_friend_pic);
		 messagePic = (NotDrawerImageView) findViewById(R.id.notifdrawer_message_pic);
		 notifPic = (NotDrawerImageView) findViewById(R.id.notifdrawer_notif_pic);
		 
		 messageHolder = (LinearLayout) findViewById(R.id.notifdrawer_message_holder);
		 messageHolder.setOnClickListener(Notifications.this);
		 notifHolder = (LinearLayout) findViewById(R.id.notifdrawer_notif_holder);
		 notifHolder.setOnClickListener(Notifications.this);
		 friendHolder = (LinearLayout) findViewById(R.id.notifdrawer_friend_holder);
		 friendHolder.setOnClickListener(Notifications.this);
		 
		 progressBar = (ProgressBar) findViewById(R.id.notification_progress);
		 emptyText = (TextView) findViewById(R.id.notifdrawer_empty_text);
		 
		 unreadPrefs = getSharedPreferences("unreadCount", MODE_PRIVATE);
	}
	 
	/**
	 * The three checks are independent ifs, so if more than one flag were true the last one would
	 * win; with all three false nothing changes.
	 */
	public void updateTabs()
	 {
		 if(showMessages)
		 {
			 messagePic.setMessageUnreadSelected(true);
			 friendPic.setMessageUnreadSelected(false);
			 notifPic.setMessageUnreadSelected(false);
			 messageHolder.setSelected(true);
			 notifHolder.setSelected(false);
			 friendHolder.setSelected(false);
		 }
		 if(showNotifs)
		 {
			 notifPic.setMessageUnreadSelected(true);
			 friendPic.setMessageUnreadSelected(false);
			 messagePic.setMessageUnreadSelected(false);
			 notifHolder.setSelected(true);
			 messageHolder.setSelected(false);
			 friendHolder.setSelected(false);
		 }
		 if(showFollowers)
		 {
			 friendPic.setMessageUnreadSelected(true);
			 messagePic.setMessageUnreadSelected(false);
			 notifPic.setMessageUnreadSelected(false);
			 friendHolder.setSelected(true);
			 notifHolder.setSelected(false);
			 messageHolder.setSelected(false);
		 }
	 }
	 
	 @Override
	 public void onBackPressed()
	 {
		 // Closes with a custom exit animation instead of the default transition.
		 finish();
		 overridePendingTransition(R.anim.stream_enter, R.anim.notif_exit);
	 }
	
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) 
	 {
		 switch(item.getItemId())
		 {
		 case android.R.id.home:
			 // Up navigation goes to Stream with CLEAR_TOP, so an existing Stream instance higher
			 // in the task is reused and the activities above it are removed.
			 Intent upIntent = new Intent(this, Stream.class);
			 upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(upIntent);
			 finish();
			 break;
		 case R.id.stream_refresh_actionbar:			 
			 // Shows the spinner on the tapped item right away, even before the load method checks
			 // connectivity.
			 MenuItemCompat.setActionView(item, R.layout.stream_refresh_widget);
			 // A refresh resets all three paging flags and reloads only the current tab's first
			 // page; loadNeeded stays true so scrolling cannot page until the new data arrives.
			 if("message".equals(currentType))
			 {
				 pendingFetch = false;
				 loadingMore = false;
				 loadNeeded = true;
				 loadMessages();
			 }
			 else 
				 if("notif".equals(currentType))
			 	{
					loadNeeded = true;
					pendingFetch = false;
					loadingMore = false;
					loadNotifs();
			 	}
			 	else 
			 		if("follower".equals(currentType))
			 		{
			 			loadNeeded = true;
			 			pendingFetch = false;
			 			loadingMore = false;
						loadFollowers();
			 		}
			 break;
		 }
		 // Returns true for any item, including ids this switch does not handle.
		 return true;
	}
	 
	 @Override
	 public void onClick(View v) 
	 {
			 switch(v.getId())
			 {
			 case R.id.notifdrawer_message_holder:
				 // The list is cleared only once an adapter is attached, so feedAdapter is used
				 // only after it has been set.
				 if(listView.getAdapter() != null) feedAdapter.clearItems();
				 pendingIds = null;
				 showFollowers = false;
				 showMessages = true;
				 showNotifs = false;
				 updateTabs();
				 currentType = "message";
				 emptyText.setText(R.string.no_messages);
				 newMessageLayout.setVisibility(View.VISIBLE);
				 // With cached data, loadNeeded goes false at once so scrolling can page from the
				 // cached list straight away; otherwise it stays true while the first page loads.
				 if(cachedMessages != null)
				 {
					 pendingFetch = false;
					 loadingMore = false;
					 loadNeeded = false;
					 feedAdapter.setData(cachedMessages, currentType);
				 }
				 else 
				 {
					 loadNeeded = true;
					 pendingFetch = false;
					 loadMessages();
				 }
				 break;
			 case R.id.notifdrawer_notif_holder:
				 if(listView.getAdapter() != null) feedAdapter.clearItems();
				 pendingIds = null;
				 showFollowers = false;
				 showMessages = false;
				 showNotifs = true;
				 updateTabs();
				 currentType = "notif";
				 emptyText.setText(R.string.no_notifs);
				 newMessageLayout.setVisibility(View.GONE);
				 if(cachedNotifs != null)
				 {
					 loadNeeded = false;
					 pendingFetch = false;
					 loadingMore = false;
					 feedAdapter.setData(cachedNotifs, currentType);
				 }
				 else 
				 {
					 loadNeeded = true;
					 pendingFetch = false;
					 loadNotifs();
				 }
				 break;
			 case R.id.notifdrawer_friend_holder:
				 if(listView.getAdapter() != null) feedAdapter.clearItems();
				 pendingIds = null;
				 showFollowers = true;
				 showMessages = false;
				 showNotifs = false;
				 updateTabs();
				 currentType = "follower";
				 emptyText.setText(R.string.no_follows);
				 newMessageLayout.setVisibility(View.GONE);
				 if(cachedFollowers != null)
				 {
					 loadingMore = false;
					 loadNeeded = false;
					 loadNeeded = false;
					 feedAdapter.setData(cachedFollowers, currentType);
				 }
				 else 
				 {
					 loadNeeded = true;
					 pendingFetch = false;
					 loadFollowers();
				 }
				 break;
			 // Opens Conversation with no "convoId" extra, unlike a tap on a message row.
			 case R.id.notif_newmessage_layout:
				 startActivity(new Intent(this, Conversation.class));
				 break;
			 }
	 }
	 
	 @Override
	 public void onScrollStateChanged(AbsListView view, int scrollState) 
	 {
		 // State 1 is AbsListView's touch-scroll state, so only a finger drag sets the flag, not a
		 // fling or programmatic scroll.
		 if(scrollState == 1) userScrolled = true;
	 }
	 
	 @Override
	 public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	 {
		 // Load the next page once the user has scrolled to the end of the list
		 if(firstVisibleItem + visibleItemCount == totalItemCount
				 && !loadingMore
				 	&& !pendingFetch
				 		&& !loadNeeded
				 		&& userScrolled)
		 			{
			 			// Set before the request starts so that further onScroll calls during the
			 			// same scroll fail the !loadingMore check.
			 			loadingMore = true;
			 			showProgress(true);
			 			// On an empty list 0 + 0 == 0 also meets the end test, so this can run
			 			// with no last item. Messages page by 10 and the other tabs by 30. Each
			 			// request passes the formatted cursor with "lt".
			 			if(currentType.equals("message"))
			 			{
			 				// The cursor is the last item's time, padded to exactly 10 integer and
			 				// 3 fraction digits with no grouping: 1234.5 becomes "0000001234.500".
			 				// Digits above the tenth are dropped, so 12345678901.2 becomes
			 				// "2345678901.200". The separator is always a period.
			 				NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
							numberFormat.setMinimumFractionDigits(3);
							numberFormat.setMaximumFractionDigits(3);
							numberFormat.setMaximumIntegerDigits(10);
							numberFormat.setMinimumIntegerDigits(10);
							numberFormat.setGroupingUsed(false);
							// The formatted cursor for the oldest loaded item becomes the range
							// start of the "get more" request.
							String firstItem = String.valueOf(numberFormat.format(feedAdapter.getLastItemTime()));
							if(sessionManager.getSessionToken() != null)
							{
								new MessageFetchTask(Notifications.this, "get more").execute(sessionManager.getSessionToken(), "10", firstItem, "lt");
							}
			 			}
			 			else 
			 				if(currentType.equals("notif"))
			 				{
			 					// Same cursor format as the message branch, sent with the "notify"
			 					// kind.
			 					NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
								numberFormat.setMinimumFractionDigits(3);
								numberFormat.setMaximumFractionDigits(3);
								numberFormat.setMaximumIntegerDigits(10);
								numberFormat.setMinimumIntegerDigits(10);
								numberFormat.setGroupingUsed(false);
								String firstItem = String.valueOf(numberFormat.format(feedAdapter.getLastItemTime()));
								if(sessionManager.getSessionToken() != null)
									new NotifFetchTask(Notifications.this, "get more", "notif").execute(sessionManager.getSessionToken(), "30", firstItem, "lt", "notify");
			 				}
			 				else 
			 					if(currentType.equals("follower"))
			 					{
			 						// Same cursor format again, sent with the "follower" kind and
			 						// the task tagged "follower".
			 						NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
			 						numberFormat.setMinimumFractionDigits(3);
			 						numberFormat.setMaximumFractionDigits(3);
			 						numberFormat.setMaximumIntegerDigits(10);
			 						numberFormat.setMinimumIntegerDigits(10);
									numberFormat.setGroupingUsed(false);
									String firstItem = String.valueOf(numberFormat.format(feedAdapter.getLastItemTime()));
									if(sessionManager.getSessionToken() != null)
										new NotifFetchTask(Notifications.this, "get more", "follower").execute(sessionManager.getSessionToken(), "30", firstItem, "lt", "follower");
			 					}
		 			}
	 }
	 
	 /**
	  * Returns silently when offline or without a session token, so no dialog is shown and
	  * showProgress is not called; otherwise it asks for the first 10 messages within rangeStart
	  * and rangeEnd.
	  */
	 final void loadMessages()
	 {
		 if(connectionHelper.isConnected() && sessionManager.getSessionToken() != null)
		 {
			 showProgress(true);
			 new MessageFetchTask(Notifications.this, "first").execute(sessionManager.getSessionToken(), "10", rangeStart, rangeEnd);
		 }
	 }

	 @Override
	 public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	 {
		 // Offline taps show the no-connection dialog, and taps without a token show the login
		 // prompt, before any row id is read.
		 if(connectionHelper.isConnected())
		 {
			 if(sessionManager.getSessionToken() != null)
			 {
				 String id_ = null;
				 if(currentType.equals("message"))
				 {
					 // Message rows open their conversation by id; notification rows open the
					 // target post; follower rows open the target user's profile.
					 id_ = feedAdapter.getConversationId(position);
					 Intent openConvoIntent = new Intent(this, Conversation.class);
					 openConvoIntent.putExtra("convoId", id_);
					 startActivity(openConvoIntent);
				 }
				 else if(currentType.equals("notif"))
				 {
					 id_ = feedAdapter.getItemTargetId(position);
					 Intent openSinglePostIntent = new Intent(this, SinglePost.class);
					 openSinglePostIntent.putExtra("postID", id_);
					 startActivity(openSinglePostIntent);
				 }
				 else if(currentType.equals("follower"))
				 {
					 id_ = feedAdapter.getItemTargetId(position);
					 Intent openProfileIntent = new Intent(this, Profile.class);
					 openProfileIntent.putExtra("userId", id_);
					 startActivity(openProfileIntent);
				 }
			 }
			 else sessionManager.showLoginPrompt(getString(R.string.login_prompt_title_text), 
					 					getString(R.string.login_prompt_body_text), 
					 						getString(R.string.login_prompt_login_button), 
					 							getString(R.string.login_prompt_cancel_button));
		 }
		 else connectionHelper.showNoConnectionDialog(getString(R.string.no_internet_dialog_title), 
				 					getString(R.string.no_internet_dialog_msg), 
				 						getString(R.string.setting_string_for_dialogbox), 
				 								getString(R.string.cancel_string_for_dialogbox));
	}
	
	/**
	 * The ids are sent only when connected, logged in and non-null; otherwise the call is dropped
	 * without any feedback.
	 */
	public void submitSelection(String[] ids)
	{
		if(connectionHelper.isConnected() && sessionManager.getSessionToken() != null && ids != null)
			sessionManager.submitSelection(sessionManager.getSessionToken(), ids);
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu)
	 {
		 super.onCreateOptionsMenu(menu);
         // Keeps the menu so that showProgress can find the refresh item later.
         optionsMenu = menu;
		 getMenuInflater().inflate(R.menu.stream_menu, menu);
		 return super.onCreateOptionsMenu(menu);
	 }
		
	 /**
	  * Does nothing until onCreateOptionsMenu has stored the menu, so calls made before that, such
	  * as from onCreate, show no spinner.
	  */
	 public void showProgress(boolean show)
	 {
		 if(optionsMenu != null)
		 {
			 MenuItem refreshItem = optionsMenu.findItem(R.id.stream_refresh_actionbar);
			 if(refreshItem != null)
			 {
				 // Showing swaps in the spinner layout as the refresh item's action view.
				 if(show) MenuItemCompat.setActionView(refreshItem, R.layout.stream_refresh_widget);
				 else
				 {
					 MenuItemCompat.a(refreshItem);
					 // Clearing the action view brings back the item's normal icon.
					 MenuItemCompat.setActionView(refreshItem, (View) null);
				 }
			 }
		 }
	 }
}
