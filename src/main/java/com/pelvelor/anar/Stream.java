/*
 * Shows a paged post feed whose kind ("public", "geo" or "friends") is picked from a dropdown
 * through a(int, long). Every feed load is a FeedFetchTask with a nine-slot argument array:
 * session token, feed type, page size, page token, fetch path, three more slots and a last page
 * token. A mode string ("firstFetch", "refresh", "loadMore", "newFetch") tells each task which
 * kind of load it is. onCreate builds the views and starts the first fetch, scrolling to the list
 * end pulls the next page from feedCursor, and a successful NewPost result triggers a "newFetch".
 * The flags loadingMore, navigationPending and menuLocked are shared between the scroll, dropdown
 * and menu handlers and decide whether they act at all.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ac;
import android.support.v7.a.d_2;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import utils.NetworkChecker;
import utils.SessionManager;
import data.Paginator;
import mqttServices.PollingService;

public class Stream extends BaseActivity implements d_2, AbsListView.OnScrollListener{
	private Menu optionsMenu;
	/**
	 * Position just past the last visible row, recomputed on every onScroll call.
	 */
	private int lastVisibleItem=0;
	/**
	 * Set true when a load-more starts, and onScroll starts no further load-more while it stays
	 * true.
	 */
	boolean loadingMore=false;
	/**
	 * Cleared on every dropdown selection, even a locked one; while true, onScroll starts no
	 * load-more.
	 */
	boolean navigationPending=false;
	/**
	 * Starts true, and while it stays true both a() and onOptionsItemSelected ignore selections.
	 */
	boolean menuLocked=true;
	boolean locationRequested=false;
	boolean hasUnread = false;
	SharedPreferences userPrefs;
	SharedPreferences unreadPrefs;
	SessionManager session;
	NetworkChecker network;
	GetNewReceiver getNewReceiver;
	NotificationReceiver notificationReceiver;
	IntentFilter getNewFilter;
	IntentFilter notificationFilter; 
	View emptyView;
	View loadMoreView;
	ImageView notifOverlay;
	ListView listView;
	/**
	 * One of "public", "geo" or "friends", as set by a(), and sent as the second task argument.
	 */
	String feedType="public";
	/**
	 * Sent as a string in the third argument slot.
	 */
	String pageSize="30";
	/**
	 * Token taken from feedCursor.nextPageToken() for the most recent load-more.
	 */
	private String nextCursor;
	String fetchPath="/apps/appanar/stream/fetch";
	/**
	 * Read without a null check in onScroll and onActivityResult, but with one in
	 * onOptionsItemSelected.
	 */
	Paginator feedCursor;
	ProgressBar progressBar;
	TextView emptyText;
	/**
	 * Guards onDestroy, because unregisterReceiver throws IllegalArgumentException for a receiver
	 * that was never registered.
	 */
	boolean receiversRegistered=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stream);
		// action bar setup
		    g().a(true);
	        g().b(true);
	        if(android.os.Build.VERSION.SDK_INT!=19){ //non-kitkat
	        g().a(new ColorDrawable(Color.parseColor("#dddedede")));
	        g().b(new ColorDrawable(Color.parseColor("#eededede")));
	        }
		// navigation type: list
	        g().b(1);
		    ArrayAdapter<CharSequence> drop = ArrayAdapter.createFromResource(
		    		this, 
		    		R.array.stream_dropdown_nav_array,
		    		android.R.layout.simple_spinner_dropdown_item);
		    g().a(drop, this);
		    progressBar= (ProgressBar) findViewById(R.id.stream_progressbar);
		    // BackgroundInit runs on its own thread, at the same time as the rest of onCreate.
		    new Thread(new BackgroundInit(this)).start();
        
        
		    session=new SessionManager(this);
		    network=new NetworkChecker(this);
        listView=(ListView)findViewById(android.R.id.list);
        // Both layouts are inflated with a null parent, so neither is attached to the screen here.
        emptyView = getLayoutInflater().inflate(R.layout.stream_empty, null);
        loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
        emptyText= (TextView)findViewById(R.id.stream_empty_view);
        notifOverlay=(ImageView) findViewById(R.id.profile_notif_button_overlay);
        userPrefs=getSharedPreferences("userPref", MODE_PRIVATE);
        // onResume reads the "isThere" flag from this file to show or hide the notification
        // overlay.
        unreadPrefs=getSharedPreferences("unreadCount", MODE_PRIVATE);
        
        getNewReceiver = new GetNewReceiver(this);
        notificationReceiver = new NotificationReceiver(this);
        // Each filter matches a single action string, "Get New" or "new notification"; this method
        // only builds them.
        getNewFilter = new IntentFilter();
        getNewFilter.addAction("Get New");
        notificationFilter = new IntentFilter();
        notificationFilter.addAction("new notification");
        
        
        // Both calls need progressBar, session and network, which are all assigned above, so these
        // lines must stay after those assignments.
        fetchFirstPage();
        refreshUnreadCount();
        
        
        
        handler=new Handler(new FetchResultHandler(this));
       
        // The session object gets its own handler, bound to this activity through
        // NotifCountHandler.
        session.handler=new Handler(new NotifCountHandler(this));
       
        
        
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		// The stored flag defaults to false, so a missing value hides the overlay.
		hasUnread=unreadPrefs.getBoolean("isThere", false);
		if(hasUnread){
			notifOverlay.setVisibility(View.VISIBLE);
		}else{
			notifOverlay.setVisibility(View.INVISIBLE);
		}
		
        setupDrawer();
        
        // A location request runs only while the network provider is enabled and the device is
        // online; otherwise the last location state stays as it was.
        if(isNetworkProviderEnabled() && (network.isOnline())){
        	requestLocation();
        }
        
        refreshUserInfo();
		
		
		
		
		
	}
	
	/**
	 * Does nothing offline or when there is no session token; otherwise passes the token and a
	 * null second argument.
	 */
	final void refreshUserInfo(){
		if(network.isOnline()){
			if(session.getSessionToken()!=null){
				new UserInfoTask(this).execute(session.getSessionToken(),null);
			}
		}
	}
	
	/**
	 * Starts the task only when online and logged in, so an anonymous user never fetches a count.
	 */
	final void refreshUnreadCount(){
		if(network.isOnline()){
			if(session.getSessionToken()!=null){
				new UnreadCountTask(this).execute(session.getSessionToken());
			}
		}
	}

	
	public void showUpdateDialog(){
		AlertDialog.Builder updateDialog=new AlertDialog.Builder(this);
		updateDialog.setTitle(getString(R.string.anar_update_dialog_title));
		updateDialog.setMessage(getString(R.string.anar_update_dialog_msg));
		// Not cancelable, so back or an outside tap cannot close it; only the download or cancel
		// button can.
		updateDialog.setCancelable(false);
		updateDialog.setPositiveButton(getString(R.string.anar_update_dialog_download_button), 
				new UpdateDownloadListener(this));
		updateDialog.setNegativeButton(getString(R.string.anar_update_dialog_cancel_button), 
				new UpdateCancelListener(this));
		updateDialog.show();

	}
	
	 /**
	  * Returns with no effect until onCreateOptionsMenu has stored the menu, or when the menu has
	  * no refresh item.
	  */
	 public void setRefreshing(boolean refreshing){
	    	Menu om=optionsMenu;
	    	if(om!=null){
				MenuItem refreshActionButton=om.findItem(R.id.stream_refresh_actionbar);
				if(refreshActionButton!=null){
					if(refreshing==true){
						ac.b(refreshActionButton, R.layout.stream_refresh_widget);
					}else{
					ac.a(refreshActionButton);
					ac.a(refreshActionButton, (View) null);
					
					
					}	
				}
		    		
			}
	    
	    }
	
	   
	/**
	 * Offline it starts nothing and leaves the progress bar as it was. Online it shows the bar and
	 * fetches the first page, passing a null token in the first slot when no one is logged in.
	 */
	private void fetchFirstPage(){
		if((network.isOnline())){
			if(session.getSessionToken()!=null){
				progressBar.setVisibility(View.VISIBLE);
				new FeedFetchTask(this, "firstFetch").execute(session.getSessionToken(), 
															feedType, 
															pageSize, 
															null, 
															fetchPath,
															null,
															null,
															null,
															null);
				
			}else{
				progressBar.setVisibility(View.VISIBLE);
				new FeedFetchTask(this, "firstFetch").execute(null, 
						feedType, 
						pageSize, 
						null, 
						fetchPath,
						null,
						null,
						null,
						null);
			}
			
		}
		
	}
	

	@Override
	public boolean a(int itemPosition, long itemId) {
		// switch the feed type by the selected dropdown position
		
		navigationPending=false;
		if(!menuLocked){
			switch(itemPosition){
			case 0:
				// feedType switches before the network check, so after an offline alert, picking
				// "public" again finds it already set and does nothing.
				if(!feedType.equals("public")){
					
					feedType="public";
					if(network.isOnline()){
						if(session.getSessionToken()!=null){
							setRefreshing(true);
							new FeedFetchTask(this, "refresh").execute(session.getSessionToken(), 
														feedType, 
														pageSize, 
														null, 
														fetchPath,
														null,
														null,
														null,
														null);
						}else{
							setRefreshing(true);
							new FeedFetchTask(this, "refresh").execute(null, 
									feedType, 
									pageSize, 
									null, 
									fetchPath,
									null,
									null,
									null,
									null);
						}
					}else{
						network.showAlertDialog(
								getString(R.string.no_internet_dialog_title), 
								getString(R.string.no_internet_dialog_msg), 
								getString(R.string.setting_string_for_dialogbox),
								getString(R.string.cancel_string_for_dialogbox));
					}
					
					
				}
				break;
			case 1:
				if(!feedType.equals("geo")){
					
					// feedType switches only once the network and location checks pass, so picking
					// this entry again after a failed check tries again.
					if(network.isOnline()){
						if(isNetworkProviderEnabled()){
							feedType="geo";
							locationRequested=true;
							setRefreshing(true);
							// Calling onResume again reruns its location request, whose two checks
							// have just passed, and also redraws the overlay, reruns drawer setup
							// and refreshes user info.
							onResume();
							
						}else{ 
							showAlertDialog(getString(R.string.location_dialog_title), 
									getString(R.string.location_dialog_message), 
									getString(R.string.setting_string_for_dialogbox),
									getString(R.string.cancel_string_for_dialogbox));
						}
					}else{
						network.showAlertDialog(
								getString(R.string.no_internet_dialog_title), 
								getString(R.string.no_internet_dialog_msg), 
								getString(R.string.setting_string_for_dialogbox),
								getString(R.string.cancel_string_for_dialogbox));
					}
					
				}
				break;
			case 2:
				if(!feedType.equals("friends")){
					
					feedType="friends";
					if(network.isOnline()){
						if(session.getSessionToken()!=null){
							setRefreshing(true);
							new FeedFetchTask(this, "refresh").execute(session.getSessionToken(), 
														feedType, 
														pageSize, 
														null, 
														fetchPath,
														null,
														null,
														null,
														null);
						}else{
							// By this point feedType has already been set to "friends", even
							// though no fetch starts.
							session.showLoginPrompt(getString(R.string.login_prompt_title_text), 
									getString(R.string.login_prompt_body_text), 
									getString(R.string.login_prompt_login_button), 
									getString(R.string.login_prompt_cancel_button));
							g().a(0);
						}
					}else{
						network.showAlertDialog(
								getString(R.string.no_internet_dialog_title), 
								getString(R.string.no_internet_dialog_msg), 
								getString(R.string.setting_string_for_dialogbox),
								getString(R.string.cancel_string_for_dialogbox));
						g().a(0);
					}
					
				}
				break;
				
			}
		}//endif menu locked
		// The selection is reported as handled in every case, including while the menu is locked.
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, a first visible row of 20 and 10 visible rows give 30; with 30 rows in
		// total the list end is reached. An empty list also matches, since 0 + 0 equals 0.
		this.lastVisibleItem = firstVisibleItem + visibleItemCount;
		if(lastVisibleItem==totalItemCount){
			if(!loadingMore && !navigationPending){
			
				// The flag is set before the online check, so it is true even when no task starts.
				loadingMore=true;
				if(network.isOnline()){
					if(session.getSessionToken()!=null){
						setRefreshing(true);
						FeedFetchTask feedTask=new FeedFetchTask(this, "loadMore");
						nextCursor=feedCursor.nextPageToken();
						// A load-more sends only the token and the next-page cursor; feed type,
						// page size and path are null here, unlike in the other fetches.
						feedTask.execute(session.getSessionToken(), 
													null, 
													null, 
													nextCursor, 
													null,
													null,
													null,
													null,
													null);
					}else{
						setRefreshing(true);
						FeedFetchTask feedTask=new FeedFetchTask(this, "loadMore");
						nextCursor=feedCursor.nextPageToken();
						feedTask.execute(null, 
								null, 
								null, 
								nextCursor, 
								null,
								null,
								null,
								null,
								null);
				}
				}
		
		
			}
		}
			
		

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		
		
	}
	
	
	
	public void restoreScrollPosition(){
		// Reads the first visible row and its pixel offset from the top, then selects the same row
		// at the same offset. With no child views the offset is taken as 0.
		int index = listView.getFirstVisiblePosition();
	    View v = listView.getChildAt(0);
	    int top = (v == null) ? 0 : v.getTop();
	    listView.setSelectionFromTop(index, top);
	}

	
	public void goToNewPost(View view){
		if((network.isOnline())){
			if(session.getSessionToken()!=null){
				Intent i=new Intent(this,NewPost.class);
				// Request code 60 is the code that onActivityResult checks for.
				startActivityForResult(i,60);
			}else{
				session.showLoginPrompt(getString(R.string.login_prompt_title_text), 
						getString(R.string.login_prompt_body_text), 
						getString(R.string.login_prompt_login_button), 
						getString(R.string.login_prompt_cancel_button));
			}
		}else{
			network.showAlertDialog(
					getString(R.string.no_internet_dialog_title), 
					getString(R.string.no_internet_dialog_msg), 
					getString(R.string.setting_string_for_dialogbox),
					getString(R.string.cancel_string_for_dialogbox));
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			// When NewPost returns RESULT_OK, it fetches with "1" in the eighth slot and the
			// current page token in the ninth. Offline or without a token, nothing happens.
			if(requestCode==60 && resultCode==RESULT_OK){
				if(network.isOnline()){
					if(session.getSessionToken()!=null){
						setRefreshing(true);
						String pageToken=feedCursor.currentPageToken();
						new FeedFetchTask(this, "newFetch").execute(
								session.getSessionToken(), 
								feedType, 
								pageSize, 
								null, 
								fetchPath,
								null,
								null,
								"1",
								pageToken);
						
					}
				}
				
			}
		}catch(Exception e){
			// Any exception here, such as feedCursor still being null, is printed and the refresh
			// indicator is cleared.
			e.printStackTrace();
			setRefreshing(false);
		}
	}
	
	public void openNotifDrawer(View view){
		if(network.isOnline()){
			if(session.getSessionToken()!=null){
				Intent i=new Intent(this,Notifications.class);
				startActivity(i);
		        // The custom animation must follow startActivity to apply to this transition.
		        overridePendingTransition(R.anim.enter,R.anim.exit);
			}else{
				session.showLoginPrompt(getString(R.string.login_prompt_title_text), 
						getString(R.string.login_prompt_body_text), 
						getString(R.string.login_prompt_login_button), 
						getString(R.string.login_prompt_cancel_button));
			}
		}else{
			network.showAlertDialog(getString(R.string.no_internet_dialog_title), 
					getString(R.string.no_internet_dialog_msg), 
					getString(R.string.setting_string_for_dialogbox), 
					getString(R.string.cancel_string_for_dialogbox));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Stored so that setRefreshing can find the refresh item later.
		optionsMenu=menu;
		MenuInflater mi=getMenuInflater();
	    mi.inflate(R.menu.stream_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(!menuLocked){
			switch(item.getItemId()){
			case R.id.stream_refresh_actionbar:
				if(network.isOnline()){
					// The null check keeps a refresh before the first page loads from reaching
					// feedCursor.
					String pageToken=(feedCursor!=null)?feedCursor.currentPageToken():null;
					// Without a current page token no refresh task starts and no spinner is shown.
					if(pageToken!=null){
						ac.b(item,R.layout.stream_refresh_widget);
						// The spinner view is set on the item before the task starts, and the task
						// is given the same item.
						new RefreshMenuTask(this, pageToken,item).execute();
					}
					
				}else{
					network.showAlertDialog(getString(R.string.no_internet_dialog_title), 
							getString(R.string.no_internet_dialog_msg), 
							getString(R.string.setting_string_for_dialogbox), 
							getString(R.string.cancel_string_for_dialogbox));
				}
				break;
			}
		}
		// The superclass is called for every item, locked or not.
		return super.onOptionsItemSelected(item);
		
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stopping PollingService is inside the same guard, so it only happens when the receivers
		// were registered.
		if(receiversRegistered){
			unregisterReceiver(getNewReceiver);
			unregisterReceiver(notificationReceiver);
			stopService(new Intent(this, PollingService.class));
		}	
		
	}
	

}
