/*
 * Shows a single post with its comments and likes, and lets the user comment, like, copy, report,
 * block, delete and download. The post id comes from the launching intent. PostData loads the post
 * into the list header, and only after it succeeds does it start the first GetComments fetch.
 * Further comment pages, and pages of the likes dialog, load on scroll through their loading,
 * last-page and user-scrolled flags. A new comment is shown at once under a random placeholder id,
 * and SendComment later replaces it or marks it failed. PollingReceiver, registered for an action
 * equal to the post id, pushes new comment JSON into the same adapter until onDestroy unregisters
 * it.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.pelvelor.anar.dataUtils.RandomMessageGen;
import com.pelvelor.anar.dataUtils.TimeCalculator;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.mainAdapters.CommentAdapter;
import com.pelvelor.anar.mainAdapters.LikeAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the header's like, like-list and extra-options icons, and
 * the long-click and scroll listener of the comment list. The comment-list listeners are attached
 * only after the first comment fetch succeeds.
 */
public class SinglePost extends ActionBarActivity implements OnClickListener,OnItemLongClickListener, OnScrollListener {

	/**
	 * Source of random strings, used both as placeholder comment ids and as file names for
	 * downloaded images.
	 */
	private RandomMessageGen randomGen;
	/**
	 * Key of the comment last long-pressed, in the form postId-commentId, read later by the report
	 * and delete actions of that comment's dialog.
	 */
	private String finalCommentAbuseId;
	/**
	 * Adapter index of the long-pressed comment, which is its list position minus one for the
	 * header row.
	 */
	private int commentPosition;
	/**
	 * Copied from the post's canDelete flag; it picks the own-post options layout, hides reporting
	 * and blocking, and enables delete.
	 */
	private boolean canDelete;
	private TextView mPostName,mPostTime,mLocation,mComments,mLikes,mBody;
	private NetworkImageView mPicture,mPicFrame,mFriendOne,mFriendTwo,mFriendThree,mFriendFour,mFriendFive;
	private ImageView mLike,mMood,mLocationIcon;
	private EditText commentText;
    private ImageLoader imageLoader ;
	/**
	 * Parallel arrays: the index of a mood code in moodCodes selects the drawable name at the same
	 * index in moodNames.
	 */
	private String[] moodCodes,moodNames;
	private Dialog postLikes;
	private LikeAdapter mLikeAdapter;
	private ListView mCommentListView,mLikeListView;
	private View loadingFooter;
	private ProgressBar mProgressBar,mSinglePostProgressBar,mSinglePostPhotoProgressBar;
	private LinearLayout friendsLayout;
	/**
	 * Mention thumbnails to fill, sized by handleMentions to the number of mentions shown, at most
	 * four real ones.
	 */
	private ImageView [] handleViews;
	private TimeCalculator timeCalc;
	/**
	 * Owner's user id from the post JSON; stays null until PostData succeeds and is the target of
	 * the post dialog's block and unblock actions.
	 */
	private String postId,postOwnerId=null;
	private NetworkHandler postNetworkHandlerObject;
	private OAuthHandler postOAuthHandlerObject;
	private CommentAdapter mCommentAdapter;
	/**
	 * Parallel lists filled by handleMentions: entry i of ids is the user shown with the picture
	 * at entry i of mentionURLs.
	 */
	private ArrayList<String> mentionURLs =new ArrayList<String>(),ids=new ArrayList<String>();
	private Animation likeAnimation;
	/**
	 * Local like state, changed at once on tap while the server call runs, so the icon and count
	 * do not wait for the network.
	 */
	private boolean liked;
	private int likeCount;
	/**
	 * Paging flags for the two lists: loading stops a second request while one is pending, and
	 * isLast stops requests after an empty or failed page.
	 */
	private boolean likeLoading=false,commentLoading=false ;
	private boolean likeIsLast=false,commentIsLast=false ;
	/**
	 * Set only by a touch scroll, so scroll callbacks fired by layout alone do not start paging.
	 */
	private boolean  likeUserScrolled = false,commentUserScrolled = false;
	/**
	 * Set once a comment fetch succeeds; sendComment and retryComment do nothing while it is
	 * false.
	 */
	private boolean gotComments=false;
	/**
	 * Stays true until the first fetch reports a non-zero count, which keeps onScroll from asking
	 * for more comments of an empty post.
	 */
	private boolean noComments=true;
	private int oldTotal=0;
	/**
	 * Stays null when the post has no image; the download option is hidden in that case.
	 */
	private String postImageUrl=null;
	private String postBody="";
	/**
	 * 1 when the post owner is ignored by the user and 0 otherwise, taken from isIgnored and
	 * flipped by the block actions so the next dialog shows the opposite label.
	 */
	private int isBlocked=0;
	private PollingReceiver pReceiver;
	private IntentFilter filter;
	/**
	 * Records that the receiver was registered, so onDestroy unregisters only then.
	 */
	private boolean registered=false;

	private InputMethodManager inputMethodManager;
	/**
	 * Setup must run before GetPost because GetPost and the fetches after it use the views and
	 * handlers that Setup creates.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_post);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

        // Read before Setup, because the comment adapter and the receiver's intent filter are both
        // built from postId.
        postId=getIntent().getStringExtra("postID");

        Setup();
        // The header spinner stays visible until PostData's onPostExecute hides it.
        mSinglePostProgressBar.setVisibility(View.VISIBLE);
        GetPost();
	}

	/**
	 * Wires the header views, handlers, resources and the polling receiver; it is called once,
	 * from onCreate.
	 */
	private void Setup(){
		inputMethodManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
		// The header is inflated without a parent and added as list header, so list position 0 is
		// the header and comment rows start at position 1.
		View header = getLayoutInflater().inflate(R.layout.single_post_header, null, false);
		// Footer row added to the list while a comment page loads and removed when the result
		// arrives.
		loadingFooter = getLayoutInflater().inflate(R.layout.loading_footer, null);
		commentText=(EditText) findViewById(R.id.comment_typing_edittext);
		mCommentListView=(ListView)findViewById(R.id.single_post_listview);
		mCommentListView.addHeaderView(header);
		mCommentAdapter = new CommentAdapter(this, postId);
		mCommentListView.setAdapter(mCommentAdapter);
		mSinglePostProgressBar = (ProgressBar)header.findViewById(R.id.single_post_progressbar);
		mSinglePostPhotoProgressBar = (ProgressBar)header.findViewById(R.id.singlepost_photo_progressbar);
		mPicFrame=(NetworkImageView) header.findViewById(R.id.post_picture_frame);
		// The default image shows while the network image loads and the error image replaces it on
		// failure; each friend thumbnail gets the same pair.
		mPicFrame.setDefaultImageResId(R.drawable.post_pic_noborder);
		mPicFrame.setErrorImageResId(R.drawable.broken_image);
		mPostName=(TextView)header.findViewById(R.id.post_name);
		mPostTime=(TextView)header.findViewById(R.id.post_time);
		mPicture=(NetworkImageView) header.findViewById(R.id.post_picture_holder);
		mPicture.setDefaultImageResId(R.drawable.no_pic);
		mPicture.setErrorImageResId(R.drawable.no_pic);
		mFriendOne=(NetworkImageView) header.findViewById(R.id.post_friend_one);
		mFriendOne.setDefaultImageResId(R.drawable.no_pic_squar);
		mFriendOne.setErrorImageResId(R.drawable.no_pic_squar);
		mFriendTwo=(NetworkImageView) header.findViewById(R.id.post_friend_two);
		mFriendTwo.setDefaultImageResId(R.drawable.no_pic_squar);
		mFriendTwo.setErrorImageResId(R.drawable.no_pic_squar);
		mFriendThree=(NetworkImageView) header.findViewById(R.id.post_friend_three);
		mFriendThree.setDefaultImageResId(R.drawable.no_pic_squar);
		mFriendThree.setErrorImageResId(R.drawable.no_pic_squar);
		mFriendFour=(NetworkImageView) header.findViewById(R.id.post_friend_four);
		mFriendFour.setDefaultImageResId(R.drawable.no_pic_squar);
		mFriendFour.setErrorImageResId(R.drawable.no_pic_squar);
		mFriendFive=(NetworkImageView) header.findViewById(R.id.post_friend_five);
		mFriendFive.setDefaultImageResId(R.drawable.no_pic_squar);
		mFriendFive.setErrorImageResId(R.drawable.no_pic_squar);
		mLocationIcon=(ImageView)header.findViewById(R.id.post_place_icon);
		mLocation=(TextView)header.findViewById(R.id.post_place);
		mComments=(TextView)header.findViewById(R.id.post_comment_number);
		mLikes=(TextView)header.findViewById(R.id.post_like_number);
		mBody=(TextView)header.findViewById(R.id.post_body);
		mLike=(ImageView)header.findViewById(R.id.post_like_icon);
		ImageView mLikeList=(ImageView)header.findViewById(R.id.post_like_icon_list);
		ImageView mPostExtras=(ImageView)header.findViewById(R.id.post_extra_options);
		mMood=(ImageView)header.findViewById(R.id.post_smiley);
		friendsLayout=(LinearLayout)header.findViewById(R.id.post_friends_holder);
		postNetworkHandlerObject=new NetworkHandler(this);
		postOAuthHandlerObject=new OAuthHandler(this);
		timeCalc = new TimeCalculator(false,this);
        imageLoader = AnarController.getInstance().getImageLoader();
		randomGen=new RandomMessageGen(this);
		Resources res=getResources();
		moodCodes=res.getStringArray(R.array.mood_keys);
		moodNames=res.getStringArray(R.array.mood_names);
		// One animation instance is reused for every like tap.
		likeAnimation=AnimationUtils.loadAnimation(this,R.anim.like_animation);
		mLike.setOnClickListener(this);
		mLikeList.setOnClickListener(this);
		mPostExtras.setOnClickListener(this);
		// The receiver is registered right away, so pushed comments can reach the adapter even
		// before the first fetch finishes.
		pReceiver=new PollingReceiver();
		filter=new IntentFilter();
		register();

	}

	/**
	 * Reads the tag set by PostData or handleMentions: the string "null" marks the logged-in user
	 * and opens the local profile, any other tag is passed as the user id, and a missing tag does
	 * nothing.
	 */
	public void openProfile(View v){
		if(v.getTag() != null){
			if(!v.getTag().toString().equals("null")){
				Intent intent=new Intent(this,UserProfile.class);
				intent.putExtra("userId", v.getTag().toString());
				startActivity(intent);
			}else {
				Intent intent=new Intent(this,LocalProfile.class);
				startActivity(intent);
			}
		}
	}
	/**
	 * Starts the post load only when online and a token exists; otherwise it shows the login
	 * prompt or the no-internet dialog, as the other network actions do.
	 */
	private void GetPost(){
		if (postNetworkHandlerObject.isOnline()){
			if (postOAuthHandlerObject.tokenReturn()!=null){
		    	PostData getPost=new PostData();
		    	// Arguments are passed positionally: token, then post id, matching the params
		    	// order PostData reads.
		    	getPost.execute(postOAuthHandlerObject.tokenReturn(),postId);
			}
			else {
				//prompt dialog to login
				postOAuthHandlerObject.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),getString(R.string.login_prompt_cancel_button));
			}
		}
		else {
			//prompt dialog to setting
			postNetworkHandlerObject.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
		}
	}

	/**
	 * Picks which mention thumbnails to show from the array length and fills ids and mentionURLs
	 * from each entry's id and profilePicture.url. Up to five mentions each get a thumbnail. With
	 * more, only the first four load and the fifth view shows the more image with the tag
	 * moreFriends. For example, seven mentions take the default case: entries 0 to 3 are read and
	 * all five views become visible. A parse error in any case is only printed, and the loop after
	 * the switch still runs.
	 */
	private void handleMentions(JSONArray mentions){
		JSONObject tempJ;
		// Zero mentions does nothing here; PostData only calls this method when the array is not
		// empty.
		switch(mentions.length()){
			case 0:
				break;
			case 1:
				try {
				ids.clear();
				tempJ=mentions.getJSONObject(0);
				String id=tempJ.getString("id");
				ids.add(id);
				tempJ=tempJ.getJSONObject("profilePicture");
				String url=tempJ.getString("url");
				mentionURLs.add(url);                         
				// handleViews holds only the first thumbnail, so the final loop reads only entry 0
				// of each list.
				handleViews=new ImageView[]{mFriendOne};
				// The loop after the switch sets this view's tag again from ids.
				mFriendOne.setTag(tempJ.get("id"));
				} 
				catch (JSONException e){
					e.printStackTrace();
				}
		        catch (Exception x) {
					x.printStackTrace();
				}
				// Thumbnails not used by this case are hidden, so views shown for a previous post
				// do not stay on screen.
				mFriendTwo.setVisibility(View.GONE);
				mFriendThree.setVisibility(View.GONE);
				mFriendFour.setVisibility(View.GONE);
				mFriendFive.setVisibility(View.GONE);
				break;
			case 2:
				try {
				mentionURLs.clear();
				ids.clear();
				for(int i=0;i<mentions.length();i++){
					tempJ=mentions.getJSONObject(i);
					String id=tempJ.getString("id");
					ids.add(id);
					String url=tempJ.getJSONObject("profilePicture").getString("url");
					mentionURLs.add(url);                  
				}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
		        catch (Exception x) {
					x.printStackTrace();
				}
				handleViews=new ImageView[]{mFriendOne,mFriendTwo};
				mFriendTwo.setVisibility(View.VISIBLE);
				mFriendThree.setVisibility(View.GONE);
				mFriendFour.setVisibility(View.GONE);
				mFriendFive.setVisibility(View.GONE);
				break;
			case 3:
				try {
				mentionURLs.clear();
				ids.clear();
				for(int i=0;i<mentions.length();i++){
					tempJ=mentions.getJSONObject(i);
					String id=tempJ.getString("id");
					ids.add(id);
					String url=tempJ.getJSONObject("profilePicture").getString("url");
					mentionURLs.add(url);                  
				}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
		        catch (Exception x) {
					x.printStackTrace();
				}
				handleViews=new ImageView[]{mFriendOne,mFriendTwo,mFriendThree};
				mFriendTwo.setVisibility(View.VISIBLE);
				mFriendThree.setVisibility(View.VISIBLE);
				mFriendFour.setVisibility(View.GONE);
				mFriendFive.setVisibility(View.GONE);
				break;
			case 4:
				try {
				mentionURLs.clear();
				ids.clear();
				for(int i=0;i<mentions.length();i++){
					tempJ=mentions.getJSONObject(i);
					String id=tempJ.getString("id");
					ids.add(id);
					String url=tempJ.getJSONObject("profilePicture").getString("url");
					mentionURLs.add(url);                  
				}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
		        catch (Exception x) {
					x.printStackTrace();
				}
				handleViews=new ImageView[]{mFriendOne,mFriendTwo,mFriendThree,mFriendFour};
				mFriendTwo.setVisibility(View.VISIBLE);
				mFriendThree.setVisibility(View.VISIBLE);
				mFriendFour.setVisibility(View.VISIBLE);
				mFriendFive.setVisibility(View.GONE);
				break;
			case 5:
				try {
				mentionURLs.clear();
				ids.clear();
				for(int i=0;i<mentions.length();i++){
					tempJ=mentions.getJSONObject(i);
					String id=tempJ.getString("id");
					ids.add(id);
					String url=tempJ.getJSONObject("profilePicture").getString("url");
					mentionURLs.add(url);                  
				}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
		        catch (Exception x) {
					x.printStackTrace();
				}
				handleViews=new ImageView[]{mFriendOne,mFriendTwo,mFriendThree,mFriendFour,mFriendFive};
				mFriendTwo.setVisibility(View.VISIBLE);
				mFriendThree.setVisibility(View.VISIBLE);
				mFriendFour.setVisibility(View.VISIBLE);
				mFriendFive.setVisibility(View.VISIBLE);
				break;
			default:
				try {
				mentionURLs.clear();
				ids.clear();
				// Only four entries are read here, because the fifth view is used for the more
				// image instead of a fifth friend.
				for(int i=0;i<4;i++){
					tempJ=mentions.getJSONObject(i);
					String id=tempJ.getString("id");
					ids.add(id);
					String url=tempJ.getJSONObject("profilePicture").getString("url");
					mentionURLs.add(url);                  
				}
		        } 
				catch (JSONException e){
					e.printStackTrace();
				}
		        catch (Exception x) {
					x.printStackTrace();
				}
				handleViews=new ImageView[]{mFriendOne,mFriendTwo,mFriendThree,mFriendFour};
				mFriendTwo.setVisibility(View.VISIBLE);
				mFriendThree.setVisibility(View.VISIBLE);
				mFriendFour.setVisibility(View.VISIBLE);
				mFriendFive.setVisibility(View.VISIBLE);
				mFriendFive.setImageResource(R.drawable.more);
				// This view is not in handleViews, so the loop below leaves this tag and image in
				// place.
				mFriendFive.setTag("moreFriends");
				break;
		}
		// For each chosen view, the tag becomes the user id that openProfile reads, and the image
		// loads from the URL at the same index.
		for(int i=0;i<handleViews.length;i++){
            imageLoader = AnarController.getInstance().getImageLoader();
			NetworkImageView imageView = (NetworkImageView) handleViews[i];
			imageView.setTag(ids.get(i));
            imageView.setImageUrl(mentionURLs.get(i), imageLoader);
		}
	}
	@Override
	public void onBackPressed(){
		// Back closes the activity directly.
		finish();
	}
	/**
	 * The up button closes the activity; every item returns true, so no other handler sees the
	 * selection.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
		break;
		}
		return true;
	}
	@Override
	public void onClick(View v) {
		if (postNetworkHandlerObject.isOnline()){
			if (postOAuthHandlerObject.tokenReturn()!=null){
				switch (v.getId()){
				case R.id.post_extra_options:
					// The options dialog is built fresh on each tap, so its labels reflect the
					// current canDelete, isBlocked and postImageUrl values.
					final Dialog postOptions = new Dialog(this);
					postOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
					if(canDelete){
						postOptions.setContentView(R.layout.local_post_options);
					}
					else{
						postOptions.setContentView(R.layout.post_options);
					} 
					TextView copyTxt=(TextView)postOptions.findViewById(R.id.copy_option);
					// The copy option is only made visible here, when the body has something
					// besides whitespace.
					if (!postBody.trim().equals("")){
						copyTxt.setVisibility(View.VISIBLE);
					}
					copyTxt.setOnClickListener(new OnClickListener(){
						@SuppressWarnings("deprecation")
						@Override
						public void onClick(View v) {
							// Below API 11 the older text clipboard service is used; from API 11
							// the text is wrapped in a plain ClipData.
							if (android.os.Build.VERSION.SDK_INT < 11) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
								clipboard.setText(postBody);
							}
							else{
								android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
								ClipData clip = ClipData.newPlainText("text label",postBody);
								clipboard.setPrimaryClip(clip);
							}
							Toast.makeText(SinglePost.this, getString(R.string.clipboard_copy_str), Toast.LENGTH_LONG).show();
							postOptions.dismiss();
						}
						
					});
					TextView downloadImageTxt=(TextView)postOptions.findViewById(R.id.download_image_option);
					// With no image URL the download row is hidden and gets no listener.
					if(postImageUrl==null){
						downloadImageTxt.setVisibility(View.GONE);
					}
					else{
						downloadImageTxt.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v){
								try {
									// The notification id is fixed at 1, so a second download
									// reuses the same notification.
									downloadImage(postImageUrl,1);
								} catch (Exception x){
									x.printStackTrace();
								}
								postOptions.dismiss();
							}
						});
						}
					
					// The window attributes are copied and widened to full width here, then
					// applied only after the dialog is shown.
					LayoutParams optionsDialogLayout = new LayoutParams();
					optionsDialogLayout.copyFrom(postOptions.getWindow().getAttributes());
					optionsDialogLayout.width = LayoutParams.MATCH_PARENT;
					optionsDialogLayout.height = LayoutParams.WRAP_CONTENT;
					TextView doAbuseReport=(TextView)postOptions.findViewById(R.id.abuse_report_option);
					// Abuse reports are only offered on posts the user cannot delete; for
					// deletable posts the row is hidden.
					if(!canDelete){
						doAbuseReport.setOnClickListener(new OnClickListener(){
							public void onClick(View v){
								postOAuthHandlerObject.abuseReport(postOAuthHandlerObject.tokenReturn(), postId,"Post");
								Toast.makeText(getApplication(), getString(R.string.abuse_report_done_toast), Toast.LENGTH_SHORT).show();
								postOptions.dismiss();
							}
						});
					}
					else{
						doAbuseReport.setVisibility(View.GONE);
					}
					// The block row's label and action are chosen from isBlocked when the dialog
					// is built. The action also updates the adapter for that user's comments and
					// flips isBlocked.
					if(!canDelete){
						TextView blockUser=(TextView)postOptions.findViewById(R.id.post_block_option);
						if(isBlocked==1){
							blockUser.setText(getString(R.string.post_unblock_option_str));
							blockUser.setOnClickListener(new OnClickListener(){
								public void onClick(View v){
									postOAuthHandlerObject.unBlockUser(postOwnerId);
									Toast.makeText(SinglePost.this, getString(R.string.unblock_toast_str), Toast.LENGTH_SHORT).show();
									mCommentAdapter.setIsBlockedPost(postOwnerId, false);
									isBlocked=0;
									postOptions.dismiss();
								}
							});
						}
						else{
							blockUser.setText(getString(R.string.post_block_option_str));
							blockUser.setOnClickListener(new OnClickListener(){
								public void onClick(View v){
									postOAuthHandlerObject.blockUser(postOwnerId);
									Toast.makeText(SinglePost.this, getString(R.string.block_toast_str), Toast.LENGTH_SHORT).show();
									mCommentAdapter.setIsBlockedPost(postOwnerId, true);
									isBlocked=1;
									postOptions.dismiss();
								}
							});
							
						}
					}
	    		    // Delete asks for confirmation in a second dialog; confirming starts
	    		    // DeletePost and closes the activity at once, without waiting for the server's
	    		    // answer.
	    		    if(canDelete){
	    			 TextView deletePost=(TextView)postOptions.findViewById(R.id.delete_post_option);
	    			 deletePost.setOnClickListener(new OnClickListener(){
	    			 @Override
	    			 public void onClick(View arg0) {
	     				 AlertDialog.Builder showPrompt=new AlertDialog.Builder(SinglePost.this);
	     				 LayoutInflater inflater = (LayoutInflater)SinglePost.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     				 View convertView = inflater.inflate(R.layout.abstract_dialog_prompt, null);
	     				 showPrompt.setView(convertView);
	     				 showPrompt.setCancelable(false);
	     				 final Dialog d = showPrompt.show();
	     				 Button b1 = (Button) d.findViewById(R.id.positive_btn);
	     				 b1.setText(R.string.delete_dialoge_confirm);
	     				 b1.setOnClickListener(new OnClickListener(){
	     				 @Override
	     				 public void onClick(View arg0) {
	     					 DeletePost task=new DeletePost();
	     					 task.execute(postOAuthHandlerObject.tokenReturn(),postId);
	     					 Toast.makeText(getApplication(), getString(R.string.delete_toast), Toast.LENGTH_SHORT).show();
	     					 finish();
			    	         }
			    	         });
			    	         Button b2 = (Button) d.findViewById(R.id.negative_btn);
			    	         b2.setText(R.string.delete_dialoge_cancel);
			    	         b2.setOnClickListener(new OnClickListener(){
			    	         @Override
			    	         public void onClick(View arg0) {
			    	         d.cancel();
			    	         }
			    	         });
			    	         ((TextView)d.findViewById(R.id.dialog_title)).setText(R.string.delete_dialoge_title);
			    	         ((TextView)d.findViewById(R.id.dialog_message)).setText(R.string.delete_dialoge_message);
			                 // The title divider is looked up by name and recolored only when the
			                 // lookup finds a view.
			                 final int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
			                 View divider = d.findViewById(dividerId);
			                 if (divider != null)
			                     divider.setBackgroundColor(Color.WHITE);
			                 // The options dialog closes once the confirmation prompt is on
			                 // screen.
			                 postOptions.dismiss();

	     				}
	     				});
	    		    }
					
	    		    postOptions.show();
	    		    postOptions.getWindow().setAttributes(optionsDialogLayout);
	    		    break;
					
				// The like paging state is reset on every open, so flags left by an earlier dialog
				// do not block paging in this one.
				case R.id.post_like_icon_list:
					  likeLoading = false;
					  likeIsLast = false;
					  likeUserScrolled = false;
					  oldTotal = 0;
					postLikes=new Dialog(this,R.style.AnarTheme);
	                postLikes.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                postLikes.setContentView(R.layout.likes);
	                ImageView backButton=(ImageView)postLikes.findViewById(R.id.likes_back_button);
	                backButton.setOnClickListener(new OnClickListener(){
	                	@Override
	                	public void onClick(View v){
	                		postLikes.dismiss();
	                	}
	                });
	                mProgressBar=(ProgressBar)postLikes.findViewById(R.id.like_layout_progressbar);
	                mProgressBar.setVisibility(View.VISIBLE);
	                LayoutParams likesDialogLayout = new LayoutParams();
					likesDialogLayout.copyFrom(postLikes.getWindow().getAttributes());
					likesDialogLayout.width = LayoutParams.MATCH_PARENT;

	                likesDialogLayout.height = LayoutParams.MATCH_PARENT;
					mLikeListView=(ListView)postLikes.findViewById(R.id.likes_listview);
					GetLikes task2=new GetLikes("firstFetch");
					// The first page asks for 20 likes with a null offset, which GetLikes leaves
					// out of the query.
					task2.execute(postOAuthHandlerObject.tokenReturn(),postId,"20",null);
					mLikeListView.setOnScrollListener(new OnScrollListener(){

						@Override
						public void onScrollStateChanged(AbsListView absListView, int scrollState) {
							if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
								  likeUserScrolled = true;
							  }
						}

						@Override
						public void onScroll(AbsListView absListView,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							// The list is at the bottom when first visible plus visible count
							// equals the total. For example, with 20 likes loaded the next request
							// asks for 10 more at offset 20, and likeLoading blocks repeats until
							// the result arrives.
							int mLastItem = firstVisibleItem + visibleItemCount;
							if(mLastItem==totalItemCount) {
								if(!likeLoading && !likeIsLast ){
									if(likeUserScrolled && postNetworkHandlerObject.isOnline()){
										String likeOffset=String.valueOf(mLikeAdapter.getCount());
										likeLoading = true;
										if(postOAuthHandlerObject.tokenReturn() != null){
											GetLikes task=new GetLikes("getMore");
											task.execute(postOAuthHandlerObject.tokenReturn(),postId,"10",likeOffset);
										}
									}
								}
							}
						}
						
					});
					postLikes.show();
					postLikes.getWindow().setAttributes(likesDialogLayout);
					break;
					
				case R.id.post_like_icon:
					  // The tap only toggles local state and sends Like or Unlike; the count shown
					  // is changed by one either way without waiting for the server.
					  v.startAnimation(likeAnimation);
					  if(liked==false){
						  v.setSelected(true);
						  liked=true;
						  likeCount++;
						  mLikes.setText(String.valueOf(likeCount));
						  postOAuthHandlerObject.Like(postOAuthHandlerObject.tokenReturn(), postId);

					  }
					  else if(liked==true){
						  v.setSelected(false);
						  liked=false;
						  likeCount--;
						  mLikes.setText(String.valueOf(likeCount));
						  postOAuthHandlerObject.Unlike(postOAuthHandlerObject.tokenReturn(), postId);
					  }
					  break;
				}
			}
				
			else {
				//prompt dialog to login
				postOAuthHandlerObject.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),getString(R.string.login_prompt_cancel_button));
	    	}
	    }
	    else {
	    	//prompt dialog to setting
	    	postNetworkHandlerObject.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
    	}
	}
	/**
	 * Keeps the first visible row at the same pixel offset after rows are added. For example, if
	 * row 3 is first with its top at -40, the list is set back to row 3 at -40; with no child
	 * views the offset is 0.
	 */
	public void fixPosition(int newTotal){
		int index = mCommentListView.getFirstVisiblePosition();
		View v = mCommentListView.getChildAt(0);
		int i;
		if(v != null){
			i = v.getTop();
		}
		else{
			i = 0;
		}
		mCommentListView.setSelectionFromTop(index, i);
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Position 0 is the header and is ignored, as are comments whose id starts with messageId;
		// the adapter index is the position minus one.
		if(position!=0 && !mCommentAdapter.returnCommentId(position-1).startsWith("messageId")){
			// The key joins the adapter's post id and the comment id with a dash, so post p1 and
			// comment c9 give p1-c9.
			finalCommentAbuseId=mCommentAdapter.getPostId()+"-"+mCommentAdapter.returnCommentId(position-1);
			commentPosition=position-1;
			final Dialog postOptions = new Dialog(this);
			postOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The deletable-comment layout is chosen per comment from the adapter's canDelete
			// value.
			if(mCommentAdapter.returnCanDelete(position-1)){
				postOptions.setContentView(R.layout.local_comment_options);
			}
			else{
				postOptions.setContentView(R.layout.comment_options);
			} 
			LayoutParams optionsDialogLayout = new LayoutParams();
			optionsDialogLayout.copyFrom(postOptions.getWindow().getAttributes());
			optionsDialogLayout.width = LayoutParams.MATCH_PARENT;
			optionsDialogLayout.height = LayoutParams.WRAP_CONTENT;
			TextView copyComment=(TextView)postOptions.findViewById(R.id.copy_comment_option);
			// The body is captured when the dialog opens, so the copy action uses the text of the
			// row that was pressed.
			final String body=mCommentAdapter.returnBody(position-1);
			copyComment.setOnClickListener(new OnClickListener(){

				@SuppressWarnings("deprecation")
				@Override
				public void onClick(View v) {
					if (android.os.Build.VERSION.SDK_INT < 11) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
						clipboard.setText(body);
					}
					else{
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
						ClipData clip = ClipData.newPlainText("text label",body);
						clipboard.setPrimaryClip(clip);
					}
					postOptions.dismiss();
				}
				
			});
			
			TextView doAbuseReport=(TextView)postOptions.findViewById(R.id.abuse_report_option);
			TextView blockUserTxt=(TextView)postOptions.findViewById(R.id.comment_block_option);
			UserDetails userDetails= new UserDetails(SinglePost.this);
			// Report and block are offered only for comments whose owner id differs from the
			// logged-in user's id; on the user's own comments both rows are hidden.
			if(!mCommentAdapter.returnOwnerCommentId(position-1).equals(userDetails.returnUserId())){
				final String finalCommentUserId=mCommentAdapter.returnOwnerCommentId(position-1);
				doAbuseReport.setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						postOAuthHandlerObject.abuseReport(postOAuthHandlerObject.tokenReturn(),finalCommentAbuseId, "Comment");
						Toast.makeText(SinglePost.this, getString(R.string.abuse_report_done_toast), Toast.LENGTH_SHORT).show();
						postOptions.dismiss();
					}
				});
				if(mCommentAdapter.returnIsBlocked(position-1)){
					blockUserTxt.setText(getString(R.string.post_unblock_option_str));
					blockUserTxt.setOnClickListener(new OnClickListener(){
						public void onClick(View v){
							postOAuthHandlerObject.unBlockUser(finalCommentUserId);
							Toast.makeText(SinglePost.this, getString(R.string.unblock_toast_str), Toast.LENGTH_SHORT).show();
							// When the commenter is also the post owner, isBlocked is kept in step
							// so the post's options dialog shows the right label.
							if(finalCommentUserId.equals(postOwnerId)){
								isBlocked=0;
							}
							mCommentAdapter.setIsBlockedPost(finalCommentUserId, false);
							postOptions.dismiss();
						}
					});
				}
				else{
					blockUserTxt.setText(getString(R.string.post_block_option_str));
					blockUserTxt.setOnClickListener(new OnClickListener(){
						public void onClick(View v){
							postOAuthHandlerObject.blockUser(finalCommentUserId);
							Toast.makeText(getApplication(), getString(R.string.block_toast_str), Toast.LENGTH_SHORT).show();
							if(finalCommentUserId.equals(postOwnerId)){
								isBlocked=1;
							}
							mCommentAdapter.setIsBlockedPost(finalCommentUserId, true);
							postOptions.dismiss();
						}
					});
				}
			}
			else{
				doAbuseReport.setVisibility(View.GONE);
				blockUserTxt.setVisibility(View.GONE);
			}
	    	// Confirming a delete starts DeleteComment, lowers the header count by one, and
	    	// removes the row at commentPosition at once, before the server answers.
	    	if(mCommentAdapter.returnCanDelete(position-1)){
		    	TextView deletePost=(TextView)postOptions.findViewById(R.id.delete_post_option);
		    	deletePost.setOnClickListener(new OnClickListener(){
		    	@Override
		    	public void onClick(View v) {
						new AlertDialog.Builder(SinglePost.this)
						.setMessage(R.string.delete_comment_dialoge_message)
						.setPositiveButton(R.string.delete_dialoge_confirm, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								DeleteComment task = new DeleteComment();
								task.execute(postOAuthHandlerObject.tokenReturn(),finalCommentAbuseId);
								// The count is parsed from the label text, so it only works while
								// that label holds a plain integer.
								mComments.setText(String.valueOf(Integer.valueOf(mComments.getText().toString())-1));
								mCommentAdapter.deleteComment(commentPosition);
								Toast.makeText(SinglePost.this, getString(R.string.delete_comment_toast), Toast.LENGTH_SHORT).show();
						    	}
								}).setNegativeButton(R.string.delete_dialoge_cancel,null).show();
								postOptions.dismiss();
		    					}}); }
	    		    postOptions.show();
	    		    postOptions.getWindow().setAttributes(optionsDialogLayout);	
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}
	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			  commentUserScrolled = true;
		}
	}
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int mLastItemComment = firstVisibleItem + visibleItemCount;
		if(mLastItemComment==totalItemCount) {
			if(!commentLoading && !commentIsLast && commentUserScrolled && !noComments){
				if(postNetworkHandlerObject.isOnline()){
					String offset=mCommentAdapter.returnOffsetSinglePost();
					commentLoading = true;
					if(postOAuthHandlerObject.tokenReturn() != null){
						if(offset != null){
							// The footer is added before the request and removed in every branch
							// of GetComments' getMore result.
							mCommentListView.addFooterView(loadingFooter, null, false);
							GetComments task = new GetComments("getMore");
							task.execute(postOAuthHandlerObject.tokenReturn(),postId,"10",offset);
						}
					}
				}
			}
		}
	}
	/**
	 * Adds the comment to the adapter at once under a random placeholder id, raises the header
	 * count by one, and sends it in the background. Nothing happens for empty text or before the
	 * first fetch has set gotComments. SendComment later replaces the placeholder on success, or
	 * marks it failed and, for some errors, lowers the count again.
	 */
	public void sendComment(View view){
		if (postNetworkHandlerObject.isOnline()){
			if(postOAuthHandlerObject.tokenReturn() != null){
				if(commentText.getText().toString().length()>0 && gotComments){
					String dummyId=randomGen.GetRandomMessage();     //creates a random String as a fake id for message
					mCommentListView.setSelectionAfterHeaderView();    //scroll the list to the first item below the header
					String actualCommentText=commentText.getText().toString(); 
					mCommentAdapter.addCommentSinglePost(actualCommentText, dummyId);
					mComments.setText(String.valueOf(Integer.valueOf(mComments.getText().toString())+1));
					SendComment task=new SendComment();
					// The placeholder id goes to the server as fakeCommentId and is also kept by
					// the task, so an error can mark the matching row failed.
					task.execute(postOAuthHandlerObject.tokenReturn(),postId,actualCommentText,dummyId);
					// The input is cleared only after the text has been copied into the adapter
					// and the task.
					commentText.setText("");
				}  
			}
			else {
				//prompt dialog to login
				postOAuthHandlerObject.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),getString(R.string.login_prompt_cancel_button));
	    	}
	    }
	    else {
	    	//prompt dialog to setting
	    	postNetworkHandlerObject.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
    	}
   	}
	/**
	 * The retry button's tag holds the adapter index of the failed comment. Its time is cleared
	 * and the stored body is sent again under the same id, so the header count is not raised a
	 * second time.
	 */
	public void retryComment(View view){
		if (postNetworkHandlerObject.isOnline()){
			if(postOAuthHandlerObject.tokenReturn() != null){
				if(gotComments){
					int pos = (Integer)view.getTag();
					mCommentAdapter.setTimeToNull(pos);
					String commentId = mCommentAdapter.returnCommentId(pos);
					String body = mCommentAdapter.returnBody(pos);
					// This local postId, taken from the adapter, hides the field of the same name.
					String postId = mCommentAdapter.getPostId();
					SendComment task = new SendComment();
					task.execute(postOAuthHandlerObject.tokenReturn(), postId, body, commentId);
				}
			}
			else {
				//prompt dialog to login
				postOAuthHandlerObject.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),getString(R.string.login_prompt_cancel_button));
			}
		}
		else {
			//prompt dialog to setting
			postNetworkHandlerObject.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
		}
	}
	public void focusTV(View v){
		commentText.requestFocus();
		// SHOW_FORCED opens the keyboard even when focus alone would not.
		inputMethodManager.showSoftInput(commentText, InputMethodManager.SHOW_FORCED);
	
	}
	/**
	 * Shows a download notification at 0 of 100, then saves the image on a background thread and
	 * updates the same notification with a saved or error message. setProgress(0, 0, false)
	 * removes the progress bar in both cases. Tapping the notification opens the saved file path
	 * in an image viewer.
	 */
	private void downloadImage(final String downloadImageUrl, final int notifId){
		final NotificationManager mNotifyManager = (NotificationManager)
		        getSystemService(Context.NOTIFICATION_SERVICE);
		final android.support.v4.app.NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(getString(R.string.receiving_image_str))
		    .setContentText("")
		    .setSmallIcon(R.drawable.ic_file_download_white_36dp);
        final Intent notifIntent=new Intent();
		notifIntent.setAction(android.content.Intent.ACTION_VIEW);
		// One random name is used both for the notification's file URI and for the saved file, so
		// the tap opens the file that was written.
		final String fileName = randomGen.GetRandomMessage();
        notifIntent.setDataAndType(Uri.parse("file://"+ Environment.getExternalStorageDirectory()+"/DCIM/Anar/"+fileName+".jpg"), "image/*");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setProgress(100,0, false);
		mNotifyManager.notify(notifId, mBuilder.build());
		// The network read and file write run off the UI thread; only the notification is updated
		// from it.
		new Thread(new Runnable(){

			@Override
			public void run() {
			    try {
			    	saveimgeofurl(downloadImageUrl,fileName);
			    }
			    catch(Exception e){
			    	Log.d("Exception",e.toString());
			    	mBuilder.setContentText(getString(R.string.download_image_error));
			    	mBuilder.setContentTitle("");
			    	mBuilder.setProgress(0, 0, false);
			    	mNotifyManager.notify(notifId, mBuilder.build());
			    	return;
			    }

			    mBuilder.setContentText(getString(R.string.saved_in_anar_str));
		    	mBuilder.setContentTitle("");
			    mBuilder.setProgress(0, 0, false);
			    mNotifyManager.notify(notifId, mBuilder.build());
		
			}
			
		}).start();
		
	}
	/**
	 * Copies the URL's bytes into DCIM/Anar under the given name with a .jpg suffix, creating the
	 * folder first if it is missing. read returns -1 at end of stream, which ends the loop. Any
	 * IOException goes to the caller; the finally blocks close the output and then the input.
	 */
	public void saveimgeofurl(String coverImageUrl,String name) throws IOException{
    	File anarImgeDir =new File(Environment.getExternalStorageDirectory()+"/DCIM/Anar");
		if(!anarImgeDir.exists()) {
			anarImgeDir.mkdirs();
	    }
	    URL url =  new URL(coverImageUrl);          
	    InputStream input = url.openStream();
	    try {
	        File storagePath = new File(Environment.getExternalStorageDirectory()+"/DCIM/Anar",name+".jpg");
	        OutputStream output = new FileOutputStream (storagePath);
	        try {
	            byte[] buffer = new byte[1024];
	            int bytesRead=0;
	            while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
	                output.write(buffer, 0, bytesRead);
	            }
	            // The media scan is requested after the last byte is written, before the output
	            // stream is closed.
	            galleryAddPic(storagePath);
	        } finally {
	            output.close();
	        }
	    } finally {
	        input.close();
	    }
	}
	/**
	 * Asks the media scanner to index the file so gallery apps can list it; the null type array
	 * lets the scanner infer the type.
	 */
	private void galleryAddPic(File storagePath) {
	    MediaScannerConnection.scanFile(this,new String[] { storagePath.getAbsolutePath() }, null, new OnScanCompletedListener() {  
	        @Override  
	        public void onScanCompleted(String path, Uri uri)  
	        {  
	            Log.v("onScanCompleted","onScanCompleted");  
	        }  
	    });
	}
	/**
	 * Posts a comment as multipart form data and returns the parsed JSON reply, or null on any
	 * failure. Params are token, post id, body and placeholder id, in that order. If the request
	 * fails, is stays null, creating the reader throws and is caught, json stays empty, and
	 * parsing the empty string fails, so the task returns null.
	 */
	private class SendComment extends AsyncTask<String, Void, JSONObject > {
		private InputStream is=null; 
		private HttpPost chatPost;
		private HttpClient anarHttpClient = new DefaultHttpClient();
		String postId,body,dummyId,accessToken;
		JSONObject jObj=null;
		String json = "";
		public SendComment(){}
		@Override
		protected JSONObject doInBackground(String... params) {
			accessToken=params[0];
			postId=params[1];
			body=params[2];
			dummyId=params[3];
			try {
				// The token goes in the query string while the other fields go in the multipart
				// body.
				chatPost = new HttpPost("https://api.example/apps/appanar/comment/add?access_token="+ accessToken);
				MultipartEntityBuilder chatEntity = MultipartEntityBuilder.create();
				// Each text part is tagged UTF-8 so non-ASCII comment text is sent intact.
				chatEntity.addTextBody("postId", postId, ContentType.create("application/text", Charset.forName("UTF-8")));
				chatEntity.addTextBody("body", body, ContentType.create("application/text", Charset.forName("UTF-8")));
				chatEntity.addTextBody("fakeCommentId", dummyId, ContentType.create("application/text", Charset.forName("UTF-8")));
				chatPost.setEntity(chatEntity.build());
				HttpResponse httpResponse = anarHttpClient.execute(chatPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();           
			} 
			catch (UnsupportedEncodingException e){
				e.printStackTrace();	
			} 
			catch (ClientProtocolException e){
				e.printStackTrace();	
			} 
			catch (IOException e){
				e.printStackTrace();	
			}
			catch(Exception e){
				e.printStackTrace();	
			}
			try {
				// The reply is decoded as ISO-8859-1 line by line, and the platform line separator
				// is appended after each line.
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		        StringBuilder sb = new StringBuilder("");
		        String l = "";
		        String nl = System.getProperty("line.separator");
		        while ((l = in.readLine()) != null) {
		            sb.append(l).append(nl);
		        }
		        in.close();
		        json = sb.toString();
			} 
			catch (Exception e){
				e.printStackTrace();	
			}
			try{jObj = new JSONObject(json);} 
			catch (JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x) {
		    	x.printStackTrace();
		    }
			return jObj;
		}
		@Override
		protected void onPostExecute(JSONObject jSon) {
			// Success replaces the placeholder with the server's comment. Each error status marks
			// the placeholder failed with -1, and the ignored and authentication errors also lower
			// the header count. Validation errors show a message but leave the count.
			if(jSon != null) {
			try{
				if(jSon.getString("status").equals("success")){
					mCommentAdapter.replaceComment(jSon);
				}
				else if(jSon.getString("status").equals("error") && !jSon.isNull("error")){
					if(jSon.getString("error").equals("ignored_by_peer")){
						// Direction 1 shows the message for a user the viewer ignored; any other
						// value shows the message for being ignored by the other user.
						if(jSon.getJSONObject("ignore").getInt("direction")==1){
							Toast.makeText(SinglePost.this, getString(R.string.you_ignored_error_str), Toast.LENGTH_LONG).show();
						}
						else{
							Toast.makeText(SinglePost.this, getString(R.string.he_ignored_error_str), Toast.LENGTH_LONG).show();
						}
						mComments.setText(String.valueOf(Integer.valueOf(mComments.getText().toString())-1));
					}
					else if (jSon.getString("error").equals("authentication_required")){
                        postOAuthHandlerObject.tokenChecker();
						mComments.setText(String.valueOf(Integer.valueOf(mComments.getText().toString())-1));
			 		}
					else if(!jSon.isNull("validationErrors")){
						JSONObject validationObj=jSon.getJSONObject("validationErrors");
			    		String error = getString(R.string.comment_validation_error);
			    		if(!validationObj.isNull("filter_spam")){
			    			// The first filter_spam message replaces the generic validation text
			    			// when the server sends one.
			    			error=(String) validationObj.getJSONArray("filter_spam").get(0);
			    		}
			    		Toast.makeText(SinglePost.this, error, Toast.LENGTH_LONG).show();
			    	}
					mCommentAdapter.setFailed(dummyId, -1);
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x) {
		    	x.printStackTrace();
			 }
			}
			else{
				// A null result, meaning no reply could be read or parsed, marks the placeholder
				// failed and shows a connection error.
				mCommentAdapter.setFailed(dummyId, -1);
				Toast.makeText(SinglePost.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}

	}
	/**
	 * Sends the comment delete as a GET with the token and the postId-commentId key. The caller
	 * has already updated the list and count, and no onPostExecute is defined.
	 */
	private class DeleteComment extends AsyncTask<String, Void, JSONObject > {
		private InputStream is=null; 
		private HttpGet deleteGet;
		private URI uri;
		private HttpClient anarHttpClient = new DefaultHttpClient();
		JSONObject jObj;
		String postID,accessToken;
		String json = "";
		public DeleteComment(){}
		@Override
		protected JSONObject doInBackground(String... params) {
			accessToken=params[0];
			postID=params[1];
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if (accessToken!=null) {
					// Decoding first means a token held in encoded form is not encoded twice when
					// URLEncodedUtils.format builds the query.
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				streamParams.add(new BasicNameValuePair("access_token",accessToken));
				streamParams.add(new BasicNameValuePair("id",postID));
				// The URI is assembled from scheme, host, port 443, path and the encoded query,
				// with no fragment.
				uri = URIUtils.createURI("https", "api.example", 443, "/apps/appanar/comment/delete",URLEncodedUtils.format(streamParams, "UTF-8"), null); 
				deleteGet=new HttpGet(uri);
				HttpResponse httpResponse = anarHttpClient.execute(deleteGet);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        is = httpEntity.getContent();          
			} 
			catch (UnsupportedEncodingException e){
				e.printStackTrace();
			} 
			catch (ClientProtocolException e){
				e.printStackTrace();
			} 
			catch (IOException e){
				e.printStackTrace();
			}
			catch(Exception x){
		        x.printStackTrace();
			 }
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		        StringBuilder sb = new StringBuilder("");
		        String l = "";
		        String nl = System.getProperty("line.separator");
		        while ((l = in.readLine()) != null) {
		            sb.append(l).append(nl);
		        }
		        in.close();
		        json = sb.toString();
			} 
			catch(Exception e){
				e.printStackTrace();
			}
			try{jObj = new JSONObject(json);} 
			catch (JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x) {
		       x.printStackTrace();
			 }
			return jObj;
		}
	}
	/**
	 * Sends the post delete as a GET with the token and post id. The activity has already closed
	 * when this runs, and onPostExecute is empty.
	 */
	private class DeletePost extends AsyncTask<String, Void, JSONObject> {
		private InputStream is=null;
		private HttpGet deleteGet;
		private URI uri;
		private HttpClient anarHttpClient = new DefaultHttpClient();
		JSONObject jObj;
		String postID,accessToken;
		String json = "";
		public DeletePost(){}
		@Override
		protected JSONObject doInBackground(String... params) {
			accessToken=params[0];
			postID=params[1];
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if (accessToken!=null) {
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				streamParams.add(new BasicNameValuePair("access_token",accessToken));
				streamParams.add(new BasicNameValuePair("id",postID));
				uri = URIUtils.createURI("https", "api.example", 443, "/apps/appanar/post/delete",URLEncodedUtils.format(streamParams, "UTF-8"), null); 
				deleteGet=new HttpGet(uri);
				HttpResponse httpResponse = anarHttpClient.execute(deleteGet);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        is = httpEntity.getContent();           
			} 
			catch (UnsupportedEncodingException e){
				e.printStackTrace();
			} 
			catch (ClientProtocolException e){
				e.printStackTrace();
			} 
			catch (IOException e){
				e.printStackTrace();
			}
			catch(Exception x){
		        x.printStackTrace();
			 }
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		        StringBuilder sb = new StringBuilder("");
		        String l = "";
		        String nl = System.getProperty("line.separator");
		        while ((l = in.readLine()) != null) {
		            sb.append(l).append(nl);
		        }
		        in.close();
		        json = sb.toString();
			} 
			catch (Exception e){
				e.printStackTrace();
			}
			try{jObj = new JSONObject(json);} 
			catch (JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x) {
		       x.printStackTrace();
			 }
			return jObj;
		}
		@Override
		protected void onPostExecute(JSONObject jSon) {
		}
	}
	/**
	 * Fetches one page of a post's likes. The type string firstFetch builds a new adapter, and
	 * getMore appends to the existing one. Params are token, post id, limit and an offset that may
	 * be null.
	 */
	private class GetLikes extends AsyncTask<String, Void, JSONObject> {
		private InputStream is=null;
		private HttpGet likeGet;
		private URI uri;
		private HttpClient anarHttpClient = new DefaultHttpClient();
		private String type;
		JSONObject jObj;
		String postID,accessToken,offset,limit;
		String json = "";
		public GetLikes(String type){
			this.type=type;
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			accessToken=params[0];
			postID=params[1];
			limit=params[2];
			offset=params[3];
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if (accessToken!=null) {
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				streamParams.add(new BasicNameValuePair("access_token",accessToken));
				streamParams.add(new BasicNameValuePair("postId",postID));
				streamParams.add(new BasicNameValuePair("limit",limit));
				// A null offset is left out of the query, which the first page relies on.
				if(offset!=null){
					streamParams.add(new BasicNameValuePair("offset",offset));
				}
				uri = URIUtils.createURI("https", "api.example", 443, "/apps/appanar/post/getpostlike",URLEncodedUtils.format(streamParams, "UTF-8"), null); 
				likeGet=new HttpGet(uri);
				HttpResponse httpResponse = anarHttpClient.execute(likeGet);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        is = httpEntity.getContent();          
			} 
			catch (UnsupportedEncodingException e){
				e.printStackTrace();
			} 
			catch (ClientProtocolException e){
				e.printStackTrace();
			} 
			catch (IOException e){
				e.printStackTrace();
			} catch (URISyntaxException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		        StringBuilder sb = new StringBuilder("");
		        String l = "";
		        String nl = System.getProperty("line.separator");
		        while ((l = in.readLine()) != null) {
		            sb.append(l).append(nl);
		        }
		        in.close();
		        json = sb.toString();
			} 
			catch(Exception e){
				e.printStackTrace();
			}
			try{jObj = new JSONObject(json);} 
			catch (JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x) {
		       x.printStackTrace();
			 }
			return jObj;
		}
		@Override
		protected void onPostExecute(JSONObject jSon) {
			if(jSon != null){
				try{
				  // On a first fetch success a new adapter replaces any earlier one. An
				  // authentication error refreshes the token, asks the user to retry and closes
				  // the dialog. The spinner is hidden in every case.
				  if (type.equals("firstFetch")){
					if(jSon.getString("status").equals("success")){
						mLikeAdapter=new LikeAdapter(SinglePost.this.getApplication(),jSon);
						mLikeListView.setAdapter(mLikeAdapter);
					}
					else if(jSon.getString("status").equals("error") && !jSon.isNull("error") && jSon.getString("error").equals("authentication_required")){
                        postOAuthHandlerObject.tokenChecker();
				 		Toast.makeText(SinglePost.this.getApplication(),getString(R.string.please_try_again_toast),Toast.LENGTH_SHORT).show();
				 		postLikes.dismiss();
				 	}
					mProgressBar.setVisibility(View.GONE);
				  }
				  else if (type.equals("getMore")){
					if (jSon != null){
					    // A page with likeCounts 0 marks the list finished. For example, a reply
					    // with 10 likes keeps paging open, and a later reply with 0 stops it.
					    if(jSon.getString("status").equals("success")){
						    mLikeAdapter.addNew(jSon);
						    likeLoading=false;       
							    if (jSon.getInt("likeCounts")==0){
						  	    likeIsLast = true;
							    }
							    else {
							    likeIsLast=false;
							    }
							   }
					        else if (jSon.getString("status").equals("error") && !jSon.isNull("error") && jSon.getString("error").equals("authentication_required")){
                                postOAuthHandlerObject.tokenChecker();
							}
						    else{
								// Any other error status stops paging for this dialog.
								likeIsLast = true;
						  	}
						}						
					}
				}
				catch(JSONException e){
					e.printStackTrace();
				}
		        catch (Exception x) {
					x.printStackTrace();
				}
			}
			else{
				// After a null result only a getMore clears likeLoading, so the next scroll to the
				// bottom can try again.
				if(type.equals("getMore")){
					likeLoading=false;
				}
				Toast.makeText(SinglePost.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Fetches one page of comments with reverse set to 1. The type string firstFetch fills the
	 * adapter and enables the list's listeners, and getMore appends a page. Params are token, post
	 * id, limit and an offset that may be null.
	 */
	private class GetComments extends AsyncTask<String, Void, JSONObject> {
		private InputStream is=null;
		private HttpGet commentsGet;
		private URI uri;
	    private HttpClient anarHttpClient = new DefaultHttpClient();
	    private String type;
		JSONObject jObj;
		String postID,accessToken,offset,limit;
		String json = "";
		public GetComments(String type){
			this.type=type;
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			accessToken=params[0];
			postID=params[1];
			limit=params[2];
			offset=params[3];
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if (accessToken!=null) {
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				streamParams.add(new BasicNameValuePair("access_token",accessToken));
				streamParams.add(new BasicNameValuePair("postId",postID));
				streamParams.add(new BasicNameValuePair("limit",limit));
				if(offset!=null){
					streamParams.add(new BasicNameValuePair("offset",offset));
				}
				streamParams.add(new BasicNameValuePair("reverse","1"));
				uri = URIUtils.createURI("https", "api.example", 443, "/apps/appanar/comment/fetch",URLEncodedUtils.format(streamParams, "UTF-8"), null); 
				commentsGet=new HttpGet(uri);
				HttpResponse httpResponse = anarHttpClient.execute(commentsGet);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        is = httpEntity.getContent();           
			} 
			catch (UnsupportedEncodingException e){
				e.printStackTrace();
			} 
			catch (ClientProtocolException e){
				e.printStackTrace();
			} 
			catch (IOException e){
				e.printStackTrace();
			}
			catch(URISyntaxException e){
				e.printStackTrace();
			}
			catch(Exception x){
				x.printStackTrace();
			}
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		        StringBuilder sb = new StringBuilder("");
		        String l = "";
		        String nl = System.getProperty("line.separator");
		        while ((l = in.readLine()) != null) {
		            sb.append(l).append(nl);
		        }
		        in.close();
		        json = sb.toString();
			} 
			catch(Exception e){
				e.printStackTrace();
			}
			try{jObj = new JSONObject(json);} 
			catch (JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x) {
		       x.printStackTrace();
			 }
			return jObj;
		}
		@Override
		protected void onPostExecute(JSONObject jSon) {
			if(jSon != null){
			try{
				if(type.equals("firstFetch")){
					if(jSon.getString("status").equals("success")){
						// noComments is true only when the first page's count is 0, which keeps
						// onScroll from paging an empty post.
						if(jSon.getInt("count")==0){
							noComments=true;
						}
						else{
				    		noComments=false;
				    	}
						gotComments=true;
						mCommentAdapter.getCommentsSinglePost(jSon); 
						mCommentListView.removeFooterView(loadingFooter);
						// The long-click and scroll listeners are attached only now, so options
						// and paging work only on a loaded list.
						mCommentListView.setOnItemLongClickListener(SinglePost.this);
						mCommentListView.setOnScrollListener(SinglePost.this);
						
					}
					else if(jSon.getString("status").equals("error") && !jSon.isNull("error") && jSon.getString("error").equals("authentication_required")){
                        postOAuthHandlerObject.tokenChecker();
					}
				}
				else if(type.equals("getMore")){
					if (jSon != null){
					    if(jSon.getString("status").equals("success")){
					    	mCommentListView.removeFooterView(loadingFooter);
					    	// A non-empty page is appended and the scroll position restored, so
					    	// the rows in view do not jump; a count of 0 marks the last page.
					    	mCommentAdapter.addNewSinglePost(jSon);
					    	commentLoading=false;
					    	gotComments=true;
					    	if(jSon.getInt("count")==0){
					    		commentIsLast=true;
					    	}
					    	else{
                                fixPosition(jSon.getInt("count"));
					    		oldTotal=oldTotal+jSon.getInt("count");
					    		commentIsLast=false;
					    	}		
					    }
					    else if(jSon.getString("status").equals("error") && !jSon.isNull("error") && jSon.getString("error").equals("authentication_required")){
					    	mCommentListView.removeFooterView(loadingFooter);
					    	commentLoading=false;
                            postOAuthHandlerObject.tokenChecker();
					 	}
					    else {
					    	// Any other error status stops further comment paging.
					    	mCommentListView.removeFooterView(loadingFooter);
					    	commentIsLast=true;
					    }
					}						
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x) {
				x.printStackTrace();
			}
			}
			else{
				// For a getMore with a null result, the footer goes and commentLoading is cleared
				// so a later scroll can retry; the toast shows for both types.
				if(type.equals("getMore")){
					mCommentListView.removeFooterView(loadingFooter);
					commentLoading=false;
				}
				Toast.makeText(SinglePost.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Loads the post by id and fills the header. On success it starts the first comment fetch, and
	 * on Post Not Found it closes the activity. Params are token and post id.
	 */
	public class PostData extends AsyncTask<String, Void, JSONObject > {
		private URI uri;
		private InputStream is = null; 
		private JSONObject jObj = null;
		private String json = "";
		private HttpGet streamGet;
		private String accessToken,postId;
		private HttpClient anarHttpClient = new DefaultHttpClient();   
		public PostData() {
			// The cookie policy is set in the constructor, before doInBackground runs, so it
			// applies to the only request this client makes.
			anarHttpClient.getParams().setParameter("http.protocol.cookie-policy",CookiePolicy.BROWSER_COMPATIBILITY);
		}
		@Override 
		protected JSONObject doInBackground(String... params){
			accessToken=params[0];
			postId=params[1];
			try {
				List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				if (accessToken!=null) {
					accessToken = URLDecoder.decode(accessToken, "UTF-8");
				}
				streamParams.add(new BasicNameValuePair("access_token",accessToken));
				streamParams.add(new BasicNameValuePair("postId",postId));
				uri = URIUtils.createURI("https", "api.example", 443, "/apps/appanar/post/getpost",URLEncodedUtils.format(streamParams, "UTF-8"), null); 
				streamGet=new HttpGet(uri);
				HttpResponse httpResponse = anarHttpClient.execute(streamGet);
		        HttpEntity httpEntity = httpResponse.getEntity();
		        is = httpEntity.getContent();          
			} 
			catch (UnsupportedEncodingException e){
				e.printStackTrace();
			} 
			catch (ClientProtocolException e){
				e.printStackTrace();
			} 
			catch (IOException e){
				e.printStackTrace();
			} catch (URISyntaxException e){
				e.printStackTrace();
			}
			catch(Exception x){
				x.printStackTrace();
			}
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
		        StringBuilder sb = new StringBuilder("");
		        String l = "";
		        String nl = System.getProperty("line.separator");
		        while ((l = in.readLine()) != null) {
		            sb.append(l).append(nl);
		        }
		        in.close();
		        json = sb.toString();
			} 
			catch(Exception e){
				e.printStackTrace();
			}
			try{jObj = new JSONObject(json);} 
			catch (JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x) {
		       x.printStackTrace();
			 }
			return jObj;
		}
		@Override
		protected void onPostExecute(JSONObject j) {
			if(j == null){
				mSinglePostProgressBar.setVisibility(View.GONE);
				Toast.makeText(SinglePost.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
				return;
			}
			try{
				if(j.getString("status").equals("success")){
					// The comment fetch starts before the header is parsed. The footer shows until
					// that fetch's result removes it.
					GetComments task=new GetComments("firstFetch");
                    task.execute(postOAuthHandlerObject.tokenReturn(), postId,"20",null);
                    mCommentListView.addFooterView(loadingFooter, null, false);
					JSONObject mainJSON=j.getJSONObject("posts");
					JSONObject temp=mainJSON.getJSONObject("owner");
					mPostName.setText(temp.getString("fullName"));
					postOwnerId=temp.getString("id");
					// The picture's tag is the owner id for other users and the string "null" for
					// the logged-in user, which openProfile reads.
					if(!temp.getBoolean("isLoggedInUser")){
                        mPicture.setTag(temp.getString("id"));
					}
					else {
						mPicture.setTag("null");
					}
					isBlocked=temp.getInt("isIgnored");
					mSinglePostProgressBar.setVisibility(View.GONE);
					mPostTime.setText(timeCalc.getTime(mainJSON.getLong("createdDate")));
					canDelete=mainJSON.getBoolean("canDelete");
					int commentCount=mainJSON.getInt("commentCount");
					likeCount=mainJSON.getInt("likeCount");
					mComments.setText(String.valueOf(commentCount));
					mLikes.setText(String.valueOf(likeCount));
					temp=temp.getJSONObject("profilePicture");
                    mPicture.setImageUrl(temp.getString("url"),imageLoader);
					JSONArray mentionsArray=mainJSON.getJSONArray("mentions");
					if(!mainJSON.isNull("mood") ){
						if(!mainJSON.getString("mood").equals("")){
							mMood.setVisibility(View.VISIBLE);
							int moodPos=0;
							// The last code equal to the post's mood wins, and an unknown code
							// falls back to index 0. For example, with codes a, b and c, mood b
							// gives index 1 and the drawable named by moodNames[1].
							for(int i=0;i<moodCodes.length;i++){
								if(mainJSON.getString("mood").equals(moodCodes[i])){
									moodPos=i;
								}
							}
							mMood.setImageResource(getResources().getIdentifier(moodNames[moodPos], "drawable", getPackageName()));
						}
						else {
							mMood.setVisibility(View.GONE);
						}
					}
					else {
						mMood.setVisibility(View.GONE);
					}
					if(mainJSON.getBoolean("userHasLiked")){
						liked=true;
						mLike.setSelected(true);
					}
					else{
						liked=false;
						mLike.setSelected(false);
					}
					// The mentions row is shown only when the post has mentions; handleMentions
					// then picks which thumbnails appear.
					if(mentionsArray.length()>0){
						friendsLayout.setVisibility(View.VISIBLE);
						handleMentions(mentionsArray);
					}
					else{
						friendsLayout.setVisibility(View.GONE);
					}
					// postBody stays empty when the body is null, which keeps the copy option
					// hidden.
					if(!mainJSON.isNull("body")){
						postBody=mainJSON.getString("body");
						mBody.setText(mainJSON.getString("body"));
					}
					temp=mainJSON.getJSONObject("coordinate");
					// The place row shows only when location is present and not empty.
					if(!temp.isNull("location") && temp.getString("location").length()!=0){
						mLocation.setVisibility(View.VISIBLE);
						mLocationIcon.setVisibility(View.VISIBLE);
						mLocation.setText(temp.getString("location"));	
					}
					else{
						mLocation.setVisibility(View.GONE);
						mLocationIcon.setVisibility(View.GONE);
					}
					// Without an image, the frame and its spinner are hidden and postImageUrl
					// stays null, which hides the download option.
					if(mainJSON.isNull("image")){
						mSinglePostPhotoProgressBar.setVisibility(View.GONE);
						mPicFrame.setVisibility(View.GONE);
					}
					else{
						mPicFrame.setVisibility(View.VISIBLE);
						mSinglePostPhotoProgressBar.setVisibility(View.VISIBLE);
						temp=mainJSON.getJSONObject("image");
                        mPicFrame.setImageUrl(temp.getString("url"), imageLoader);
						postImageUrl=temp.getString("url");
					}
				}
				else if(j.getString("status").equals("error") && !j.isNull("validationErrors") && j.getString("validationErrors").equals("Post Not Found")){
			        Toast.makeText(SinglePost.this,getString(R.string.post_not_found_toast),Toast.LENGTH_SHORT).show();
			        finish();
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
		    catch (Exception x){
				x.printStackTrace();
			}
		}
	}
	/**
	 * Receives broadcasts whose action is the post id and passes the COMMENT_JSON extra, when
	 * present, to the same adapter method the first fetch uses; parse errors are only printed.
	 */
	public class PollingReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent){
		try{
			if(intent.getStringExtra("COMMENT_JSON")!=null){
				String json=intent.getStringExtra("COMMENT_JSON");
				JSONObject jObj=new JSONObject(json);
				mCommentAdapter.getCommentsSinglePost(jObj);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
    }
	/**
	 * The filter's only action is the post id, so only broadcasts for this post reach the
	 * receiver.
	 */
	public void register(){
		registered=true;
		filter.addAction(postId);
		registerReceiver(pReceiver, filter);
	}
	@Override
	public void onDestroy(){
	super.onDestroy();
	  // Unregistering only when register ran keeps unregisterReceiver from being called for a
	  // receiver that was never registered.
	  if(registered){
	    unregisterReceiver(pReceiver);
	  }
    }   
}
