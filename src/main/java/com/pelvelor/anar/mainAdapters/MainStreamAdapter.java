/*
 * Backs a ListView of stream posts: each post's JSON object sits in JsonList, and parallel lists
 * hold its type, like count, comment count, like state, delete right and block flag, all kept in
 * step by row position. Pages of posts enter through the JSON constructor, add, addNew,
 * startProfile and refresh, which also record the newest post id and the next paging URL; delete,
 * clear and removeListItem take rows out. Row clicks first pass a network, token and verification
 * check, then open profiles, a zoom dialog, a post options dialog, or full-screen comment and like
 * dialogs. Those dialogs load pages through AsyncTask classes that call the stream HTTP API in the
 * background and apply results on the UI thread, sharing the loading, last-page and scroll flags
 * with the dialogs' scroll listeners. A double tap on a post photo likes it and replays a heart
 * fade on the next bind.
 */
package com.pelvelor.anar.mainAdapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.text.ClipboardManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.LocalProfile;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.StreamPostWebview;
import com.pelvelor.anar.UserProfile;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.pelvelor.anar.dataUtils.DownloadManager;
import com.pelvelor.anar.dataUtils.RandomMessageGen;
import com.pelvelor.anar.dataUtils.TimeCalculator;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.dataUtils.VerificationHandler;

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
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter, the click listener for every clickable view in a card row, the touch
 * listener for the post photo, and the long-click listener for the comment dialog's list. One
 * instance therefore routes all row events through onClick by view id and keeps dialog state in
 * fields.
 */
public class MainStreamAdapter extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemLongClickListener,GestureDetector.OnDoubleTapListener, View.OnTouchListener {
    private CommentAdapter mCommentAdapter; // -------------------- Comment Adapter
    private Dialog postComments, postLikes; //-------------------- Comment Dialog, likeDialog
    private ListView commentListView, likeListView; //-------------------- Comments' listview, likeListview
    private LikeAdapter mLikeAdapter;
    private ProgressBar mProgressBar, loadMoreProgressBar; //-------------------- Progressbars for the comment and like dialogs
    /**
     * Every list below must stay the same length as this one and in the same order, because
     * getView, onClick and the gesture listener all index them with the same row position. Every
     * method here that adds or removes a post updates all seven lists together.
     */
    public ArrayList<JSONObject> JsonList = new ArrayList<>(); //-------------------- Main stream post list
    /**
     * Holds the "posts" array of the page most recently parsed by add, startProfile or getJSON;
     * each pass over it copies its objects into JsonList.
     */
    private JSONArray jSonTable = null; // -------------------- Main stream JSON Array for handling the JSON Object
    /**
     * Scratch lists that handleMentions clears and refills on every call, once per bound row, so
     * they only hold data for the row being bound at that moment.
     */
    private ArrayList<String> mentionURLs = new ArrayList<>(); // -------------------- Mentions' URLs - Temp
    private ArrayList<String> ids = new ArrayList<>();
    /**
     * isBlocked holds 1 when the post owner is ignored and 0 otherwise; non-post rows always get
     * 0. likeCount and commentCount are edited locally after a like or comment, so the row shows
     * the new number before the server is asked again.
     */
    private ArrayList<Integer> likeCount = new ArrayList<>(),
                                type = new ArrayList<>(),
                                commentCount = new ArrayList<>(),
                                isBlocked = new ArrayList<>();
    private ArrayList<Boolean> likeStates = new ArrayList<>(),
                            canDelete = new ArrayList<>(); //-------------------- ArrayLists for each datatype
    private Activity mActivity; //-------------------- Activity context - current activity
    private ImageLoader imageLoader;
    /**
     * Set by handleMentions to the first one to five avatar views of the row being bound; its
     * length decides how many mention pictures are filled.
     */
    private ImageView[] handleViews; //-------------------- image views of the mentioned users in a post
    private TimeCalculator timeCalc; // ----------TimeCalculator Object to generate time readable strings
    private OAuthHandler oAuthHandlerStreamAdapterObj;
    private NetworkHandler networkHandlerStreamAdapterObj;
    private RandomMessageGen randomGen; //----------Temporary ID generator
    private Resources res;
    private VerificationHandler verificationHandler;
    private String[] moodCodes, moodNames; //----------Moods
    private Animation likeAnimation; //----------Like Animation
    /**
     * finalPositionForDelete and commentPosition are written when an options dialog opens and read
     * later, when one of its buttons is pressed, so the most recently opened dialog decides which
     * row a delete acts on. mLastItem is the index just past the last visible like row.
     */
    private int mLastItem, finalPositionForDelete, commentPosition;
    /**
     * finalPostIdForComment is shared by the comment and like dialogs; whichever opened last
     * supplies the post id for paging requests. finalCommentAbuseId holds "postId-commentId" for
     * the comment report and delete calls.
     */
    private String nextUrl, firstId, finalPostIdForAbuse, finalPostIdForComment, finalCommentAbuseId, dummyId;
    /**
     * Running total of older comments added by "getMore" pages in the open comment dialog; it is
     * reset to 0 each time a comment or like dialog opens.
     */
    private int oldTotal = 0; //-------------------- Variables needed for Loading new comments and likes
    /**
     * Shared by the comment and like dialogs: mLoading blocks a second page request while one is
     * pending, isLast stops paging after an empty or failed page, userScrolled waits for a real
     * finger drag, and gotComments lets comments be sent only after the first fetch has built
     * mCommentAdapter.
     */
    private boolean mLoading = false, isLast = false, userScrolled=false, gotComments = false; //-------------------- Variables needed for Loading new comments and likes and delete a post
    /**
     * Reassigned on every getView call, either to a new holder or to the recycled row's tag, so it
     * only refers to the row currently being bound.
     */
    private ViewHolder holder;
    /**
     * Ids of posts reported in this adapter's lifetime; addNew and refresh skip any post whose id
     * is listed, so a reported post does not come back on the next load.
     */
    private List<String> abuseReportList = new ArrayList<>();
    /**
     * Set to a post id by a double tap; getView plays the heart fade on the row with that id and
     * then clears it, so the animation plays once.
     */
    private String likedPostId = "";
    private JSONObject jSon;
    private customGestureListener gesturListener;
    private GestureDetectorCompat mDetector;

    /**
     * Starts with an empty list; posts arrive later through add, startProfile or refresh. It
     * builds its own OAuthHandler, unlike the next constructor.
     */
    public MainStreamAdapter(Activity activity) {
        mActivity = activity;
        oAuthHandlerStreamAdapterObj = new OAuthHandler(activity);
        networkHandlerStreamAdapterObj = new NetworkHandler(activity);
        timeCalc = new TimeCalculator(false, activity);
        imageLoader = AnarController.getInstance().getImageLoader();
        randomGen = new RandomMessageGen(activity);
        res = activity.getResources();
        verificationHandler = new VerificationHandler(activity);
        moodCodes = res.getStringArray(R.array.mood_keys);
        moodNames = res.getStringArray(R.array.mood_names);
        likeAnimation = AnimationUtils.loadAnimation(activity, R.anim.like_animation);
        gesturListener = new customGestureListener();
        mDetector = new GestureDetectorCompat(mActivity, gesturListener);
    }

    /**
     * Same as the empty constructor except that the caller supplies the OAuthHandler, so this
     * adapter shares that handler's token and block calls.
     */
    public MainStreamAdapter(Activity activity, OAuthHandler blockOAuthHandler) {
        mActivity = activity;
        oAuthHandlerStreamAdapterObj = blockOAuthHandler;
        networkHandlerStreamAdapterObj = new NetworkHandler(activity);
        timeCalc = new TimeCalculator(false, activity);
        imageLoader = AnarController.getInstance().getImageLoader();
        randomGen = new RandomMessageGen(activity);
        res = activity.getResources();
        verificationHandler = new VerificationHandler(activity);
        moodCodes = res.getStringArray(R.array.mood_keys);
        moodNames = res.getStringArray(R.array.mood_names);
        likeAnimation = AnimationUtils.loadAnimation(activity, R.anim.like_animation);
        gesturListener = new customGestureListener();
        mDetector = new GestureDetectorCompat(mActivity, gesturListener);
    }

    /**
     * Fills the lists from the given page at construction time. getJSON runs here before any
     * observer is attached, so it does not call notifyDataSetChanged; it needs only jSon and the
     * lists, which are initialised before the constructor body runs.
     */
    public MainStreamAdapter(Activity activity, JSONObject StreamJSON){
        //-------------------- Constructor for first loading of the stream
        mActivity = activity;
        jSon = StreamJSON;
        oAuthHandlerStreamAdapterObj = new OAuthHandler(activity);
        networkHandlerStreamAdapterObj = new NetworkHandler(activity);
        imageLoader = AnarController.getInstance().getImageLoader();
        getJSON();
        timeCalc = new TimeCalculator(false, activity);
        randomGen = new RandomMessageGen(activity);
        verificationHandler = new VerificationHandler(activity);
        res = activity.getResources();
        moodCodes = res.getStringArray(R.array.mood_keys);
        moodNames = res.getStringArray(R.array.mood_names);
        likeAnimation = AnimationUtils.loadAnimation(activity, R.anim.like_animation);
        gesturListener = new customGestureListener();
        mDetector = new GestureDetectorCompat(mActivity, gesturListener);
    }

    public int getCount() {
        return JsonList.size();
    }

    /**
     * Returns the position itself, not the post; callers that need the post read JsonList at that
     * index.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Must match the three values getItemViewType can return (0, 1, 2), or ListView would hand a
     * recycled view of the wrong layout to getView.
     */
    public int getViewTypeCount(){
        return 3;
    }

    /**
     * Maps the server post type to a view type: 1 gives 0 (post card), 2 gives 1 (banner row), 3
     * gives 2 (shop row). Any other type, or a position past the end of type, falls through to 0;
     * for example type 3 returns 2, type 7 returns 0.
     */
    public int getItemViewType(int position){
        //-------------------- Setting the righ type of row
        try{
            if (type.get(position) == 1){
                return 0;
            }else if (type.get(position) == 2){
                return 1;
            }else if (type.get(position) == 3){
                return 2;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Because view types are declared, ListView only recycles a row into a position of the same
     * type, so a non-null rowView already carries a holder built for that layout. The binding step
     * below must set every tag and visibility each time, since recycled rows keep values from the
     * post they showed before.
     */
    public View getView(int position, View rowView, ViewGroup parent) {
        //-------------------- Making the View
        if (rowView == null) {
            //-------------------- Inflating the view if it's null
            switch (getItemViewType(position)){
                case 0:
                    // Card row: looks up every child view once and keeps it in the holder, so
                    // later binds of a recycled row skip findViewById.
                    LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = mInflater.inflate(R.layout.post_cardview, parent, false); //-------------------- inlate the view from layout
                    holder = new ViewHolder(); //-------------------- Take holders - ViewHolder
                    assert rowView != null;
                    holder.streamPhotoProgressBar = (ProgressBar) rowView.findViewById(R.id.stream_photo_progressbar);
                    holder.mPicFrame = (NetworkImageView) rowView.findViewById(R.id.post_picture_frame);
                    holder.mPostName = (TextView) rowView.findViewById(R.id.post_name);
                    holder.mPostTime = (TextView) rowView.findViewById(R.id.post_time);
                    holder.mPicture = (NetworkImageView) rowView.findViewById(R.id.post_picture_holder);
                    holder.mFriendOne = (NetworkImageView) rowView.findViewById(R.id.post_friend_one);
                    holder.mFriendTwo = (NetworkImageView) rowView.findViewById(R.id.post_friend_two);
                    holder.mFriendThree = (NetworkImageView) rowView.findViewById(R.id.post_friend_three);
                    holder.mFriendFour = (NetworkImageView) rowView.findViewById(R.id.post_friend_four);
                    holder.mFriendFive = (NetworkImageView) rowView.findViewById(R.id.post_friend_five);
                    holder.mComment = (ImageView) rowView.findViewById(R.id.post_comment_icon);
                    holder.mLocation = (TextView) rowView.findViewById(R.id.post_place);
                    holder.mComments = (TextView) rowView.findViewById(R.id.post_comment_number);
                    holder.mLikes = (TextView) rowView.findViewById(R.id.post_like_number);
                    holder.mLikeList = (ImageView)rowView.findViewById(R.id.post_like_icon_list);
                    holder.mBody = (TextView) rowView.findViewById(R.id.post_body);
                    holder.mLike = (ImageView) rowView.findViewById(R.id.post_like_icon);
                    holder.postExtras = (ImageView)rowView.findViewById(R.id.post_extra_options);
                    holder.mMood = (ImageView)rowView.findViewById(R.id.post_smiley);
                    holder.mPlaceIcon = (ImageView)rowView.findViewById(R.id.post_place_icon);
                    holder.friendsLayout = (LinearLayout)rowView.findViewById(R.id.post_friends_holder);
                    holder.postLike = (ImageView)rowView.findViewById(R.id.post_like_picture);
                    holder.postZoom = (ImageView)rowView.findViewById(R.id.post_zoom_pic);
                    //-------------------- Setting default and error images
                    holder.mPicFrame.setDefaultImageResId(R.drawable.post_pic_noborder);
                    holder.mPicFrame.setErrorImageResId(R.drawable.broken_image);
                    holder.mPicture.setDefaultImageResId(R.drawable.no_pic);
                    holder.mPicture.setErrorImageResId(R.drawable.no_pic);
                    holder.mFriendOne.setDefaultImageResId(R.drawable.no_pic_squar);
                    holder.mFriendTwo.setDefaultImageResId(R.drawable.no_pic_squar);
                    holder.mFriendThree.setDefaultImageResId(R.drawable.no_pic_squar);
                    holder.mFriendFour.setDefaultImageResId(R.drawable.no_pic_squar);
                    holder.mFriendFive.setDefaultImageResId(R.drawable.no_pic_squar);
                    //-------------------- Click listeners for views
                    holder.mPicture.setOnClickListener(this);
                    holder.mComment.setOnClickListener(this);
                    holder.postZoom.setOnClickListener(this);
                    holder.mLike.setOnClickListener(this);
                    holder.mLikeList.setOnClickListener(this);
                    holder.postExtras.setOnClickListener(this);
                    holder.mFriendOne.setOnClickListener(this);
                    holder.mFriendTwo.setOnClickListener(this);
                    holder.mFriendThree.setOnClickListener(this);
                    holder.mFriendFour.setOnClickListener(this);
                    holder.mFriendFive.setOnClickListener(this);
                    // The photo takes touch events instead of clicks so the gesture detector can
                    // see both taps of a double tap.
                    holder.mPicFrame.setOnTouchListener(this);
                    break;
                // Banner row: only the progress bar and the image frame exist, and a click on the
                // frame opens the link stored in its tag.
                case 1:
                    LayoutInflater adInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = adInflater.inflate(R.layout.type_2_row_ad, parent, false);
                    holder = new ViewHolder();
                    assert rowView != null;
                    holder.streamPhotoProgressBar = (ProgressBar) rowView.findViewById(R.id.stream_photo_progressbar);
                    holder.mPicFrame = (NetworkImageView) rowView.findViewById(R.id.post_ad_frame_user);
                    holder.mPicFrame.setDefaultImageResId(R.drawable.post_pic_noborder);
                    holder.mPicFrame.setErrorImageResId(R.drawable.broken_image);
                    holder.mPicFrame.setOnClickListener(this);
                    break;
                // Shop row: same two views as the banner row, but a click opens the tagged link in
                // the in-app web view.
                case 2:
                    LayoutInflater shopInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = shopInflater.inflate(R.layout.type_3_row_shop, parent, false);
                    holder = new ViewHolder();
                    assert rowView != null;
                    holder.streamPhotoProgressBar = (ProgressBar) rowView.findViewById(R.id.stream_photo_progressbar);
                    holder.mPicFrame = (NetworkImageView) rowView.findViewById(R.id.post_ad_frame_local);
                    holder.mPicFrame.setDefaultImageResId(R.drawable.post_pic_noborder);
                    holder.mPicFrame.setErrorImageResId(R.drawable.broken_image);
                    holder.mPicFrame.setOnClickListener(this);
                    break;
            }
            assert rowView != null;
            // The holder is stored on the row so the else branch can fetch it when this row is
            // recycled.
            rowView.setTag(holder); // ----------taging the finalHolder to the position of the row
            //-------------------- finalHolder taking is done
        } else {
            holder = (ViewHolder) rowView.getTag(); //-------------------- if the view is already inflate take the holders for the row
        }

        // Binds data for the row's type; a JSON error is printed and the row is returned partly
        // bound.
        try {
            JSONObject c = JsonList.get(position); //-------------------- pasing the JSONObject in the current position
            JSONObject temp;

            switch (getItemViewType(position)){
                case 0:
                    // Positions are stored as Integer tags and cast back in onClick, which is why
                    // they are rewritten on every bind: a recycled row would otherwise act on the
                    // post it showed earlier.
                    holder.mComment.setTag(position); //-------------------- Comment Click listener
                    holder.mLike.setTag(position); //-------------------- Like Click listener
                    holder.mLikeList.setTag(position); // ----------ListLike Click Listener
                    // The post options button needs both the position and the row itself, so that
                    // reporting can fade the row out in removeListItem.
                    holder.postExtras.setTag(new RowTag(rowView, position)); // -------- post Extra Listener
                    holder.mPicFrame.setTag(position);
                    holder.postZoom.setTag(position);
                    // Hidden by default so a recycled row does not keep a heart from an earlier
                    // double tap; it is shown again below only for likedPostId.
                    holder.postLike.setVisibility(View.GONE);

                    //-------------------- Filling the holders with JSON values

                    temp = c.getJSONObject("owner"); //-------------------- Whos owner of the post
                    holder.mPostName.setText(temp.getString("fullName")); //-------------------- Post owner's full name
                    // The avatar tag is the owner's id, or the string "null" when the owner is the
                    // logged-in user; onClick opens UserProfile for an id and LocalProfile for
                    // "null".
                    if (!temp.getBoolean("isLoggedInUser")) {
                        holder.mPicture.setTag(temp.getString("id")); //-------------------- If the owner is the user making tag "null" else making tag the id
                    }else{
                        holder.mPicture.setTag("null");
                    }
                    holder.mPostTime.setText(timeCalc.getTime(c.getLong("createdDate"))); //-------------------- Getting the created time
                    // Counts come from the parallel lists, not the JSON, so a local like or new
                    // comment shows at once.
                    holder.mComments.setText(String.valueOf(commentCount.get(position))); //-------------------- Number of Comments
                    holder.mLikes.setText(String.valueOf(likeCount.get(position))); //-------------------- Number of Likes

                    temp = temp.getJSONObject("profilePicture"); //-------------------- Profille picture
                    holder.mPicture.setImageUrl(temp.getString("url"), imageLoader); //-------------------- Method to load the picture to the holders
                    JSONArray mentionsArray = c.getJSONArray("mentions"); //-------------------- Array for handling the mentions in every post; contains the ones who mentioned

                    // moodPos ends as the last index whose code equals the post's mood, and stays
                    // 0 when none matches, so an unknown mood shows the first mood image. For
                    // example, a mood equal to moodCodes[2] gives the drawable named moodNames[2],
                    // resolved by name through getIdentifier.
                    int moodPos = 0;
                    if (!(c.isNull("mood"))) {
                        if (!(c.getString("mood").equals(""))){
                            holder.mMood.setVisibility(View.VISIBLE);
                            for (int i = 0; i < moodCodes.length; i++){
                                if (c.getString("mood").equals(moodCodes[i])){
                                    moodPos = i;
                                }
                            }
                            holder.mMood.setImageResource(mActivity.getResources().getIdentifier(moodNames[moodPos], "drawable", mActivity.getPackageName()));
                        }else
                            holder.mMood.setVisibility(View.GONE);
                    }else
                        holder.mMood.setVisibility(View.GONE);

                    // The selected state drives the like icon's look and is rewritten on each bind
                    // so recycled rows show this post's state.
                    if (likeStates.get(position)){
                        holder.mLike.setSelected(true);
                    }else
                        holder.mLike.setSelected(false);

                    // Only a non-empty mentions array fills the avatar strip; handleMentions reads
                    // the holder from rowView's tag, which was set above.
                    if (mentionsArray.length() > 0){
                        holder.friendsLayout.setVisibility(View.VISIBLE);
                        handleMentions(mentionsArray, rowView);
                    }else
                        holder.friendsLayout.setVisibility(View.GONE);

                    if (!c.isNull("body")){
                        // Decodes HTML entities in a fixed order: the double-encoded "&amp;amp;"
                        // is replaced first, so "Tom &amp;amp; Jerry" becomes "Tom & Jerry". If
                        // "&amp;" ran first, the same text would leave "Tom &amp; Jerry".
                        String postBody = c.getString("body").replace("&amp;amp;","&").replace("&amp;", "&").replace("&quot;","\"").replace("&apos;","'").replace("&lt;", "<").replace("&gt;", ">").replace("&#039;", "'");
                        holder.mBody.setText(postBody); //-------------------- Body of the Post
                    }else
                        holder.mBody.setText("");

                    temp = c.getJSONObject("coordinate"); //-------------------- Location
                    // The location text and pin icon show only when "location" is present and
                    // non-empty; otherwise both are hidden.
                    if (!(temp.isNull("location")) && temp.getString("location").length() != 0) {
                        holder.mLocation.setVisibility(View.VISIBLE); //-------------------- Text View for location
                        holder.mPlaceIcon.setVisibility(View.VISIBLE);
                        holder.mLocation.setText(temp.getString("location")); //-------------------- Filling the text view
                    }else {
                        holder.mLocation.setVisibility(View.GONE);
                        holder.mPlaceIcon.setVisibility(View.GONE);
                    }

                    // Posts without an image hide the frame, its progress bar and the zoom button
                    // together.
                    if (c.isNull("image")){
                        holder.mPicFrame.setVisibility(View.GONE);
                        holder.streamPhotoProgressBar.setVisibility(View.GONE);
                        holder.postZoom.setVisibility(View.GONE);
                    }else {
                        holder.mPicFrame.setVisibility(View.VISIBLE);
                        holder.postZoom.setVisibility(View.VISIBLE);
                        holder.streamPhotoProgressBar.setVisibility(View.VISIBLE);
                        temp = c.getJSONObject("image"); // ------------------ Image Object
                        holder.mPicFrame.setImageUrl(temp.getString("url"), imageLoader); //-------------------- Load the image to the frame
                        // Only a post with an image can reach this check, which matches the double
                        // tap coming from the photo. likedPostId is cleared before the animation
                        // starts, so a later bind of this row does not replay it.
                        if (c.getString("id").equals(likedPostId)){ //-------------- Check if this was like on double tap
                            likedPostId = ""; // -------------reset likedPostID to empty strings
                            holder.postLike.setVisibility(View.VISIBLE);
                            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(holder.postLike, "alpha", 1, 0);
                            fadeOut.setDuration(500);
                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(holder.postLike, "alpha", 0, 1);
                            fadeIn.setDuration(500);
                            final AnimatorSet mAnimationSet = new AnimatorSet();
                            // play(fadeOut).after(fadeIn) runs fadeIn first (alpha 0 to 1 over 500
                            // ms) and then fadeOut (1 to 0 over 500 ms), so the heart shows for
                            // about one second in total.
                            mAnimationSet.play(fadeOut).after(fadeIn);
                            mAnimationSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                            mAnimationSet.start();
                        }
                    }
                    break;
                // Banner row: the post body is used as the link and stored as the frame's tag,
                // which onClick reads back for the post_ad_frame_user case.
                case 1:
                    holder.mPicFrame.setVisibility(View.VISIBLE);
                    holder.streamPhotoProgressBar.setVisibility(View.VISIBLE);
                    temp = c.getJSONObject("image"); // ------------------ Image Object
                    holder.mPicFrame.setImageUrl(temp.getString("url"), imageLoader); //-------------------- Load the image to the frame
                    holder.mPicFrame.setTag(c.getString("body"));
                    break;
                // Shop row: the body is likewise stored as the tag and passed to the web view
                // activity as "REQ-URL" when clicked.
                case 2:
                    holder.mPicFrame.setVisibility(View.VISIBLE);
                    holder.streamPhotoProgressBar.setVisibility(View.VISIBLE);
                    temp = c.getJSONObject("image"); // ------------------ Image Object
                    holder.mPicFrame.setImageUrl(temp.getString("url"), imageLoader); //-------------------- Load the image to the frame
                    holder.mPicFrame.setTag(c.getString("body"));
                    break;
            }
        }catch (JSONException e1){
            e1.printStackTrace();
        }catch (Exception e1){
            e1.printStackTrace();
        }
        return rowView;
    }

    /**
     * Appends one page to the end of the list. Unlike addNew and refresh it does not filter
     * reported posts. It also stores the page in jSon, so the return value reflects this page.
     */
    public boolean add(JSONObject jObj) {
        //-------------------- Adding new posts to the post list
        //-------------------- return true if it finds more; then we can continue, if it's false that means there is nomore posts
        try {
            jSon = jObj;
            if (jSon != null) {
                jSonTable = jSon.getJSONArray("posts"); //-------------------- Taking the posttable from the JSON Object
                for (int i = 0; i < jSonTable.length(); i++) { //-------------------- Iterating all the posts in the Array
                    JSONObject obj = jSonTable.getJSONObject(i); //-------------------- Setting the current JSON Object in the current position
                    JsonList.add(obj); //-------------------- Adding the current JSON Object to the post list
                    int postType = obj.getInt("type"); // ----------Current Post Type
                    type.add(postType);
                    likeCount.add(obj.getInt("likeCount")); //-------------------- Adding the number of likes to the Likelist
                    commentCount.add(obj.getInt("commentCount")); //-------------------- Adding the number of comments to the Commentlist
                    likeStates.add(obj.getBoolean("userHasLiked")); //------------------ Adding like state
                    canDelete.add(obj.getBoolean("canDelete")); //------------- Adding if the user can delete the Post
                    // Only post type 1 has an owner whose "isIgnored" is read; every other type
                    // gets 0, so isBlocked still grows by one per post.
                    if (postType == 1){
                        isBlocked.add((obj.getJSONObject("owner")).getInt("isIgnored")); // ------------Adding the isIgnored to block ArrayList
                    }else{
                        isBlocked.add(0);
                    }
                }
                // After appending, the first post is unchanged unless the list was empty, so
                // firstId only changes here on the first page.
                getFirstId();
                getNextUrl(jObj); //-------------------- Getting the next url (next pagination) - it is needed to load more posts
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception x){
            x.printStackTrace();
        }
        notifyDataSetChanged(); //-------------------- Notifying the change of the post list
        assert jSon != null;
        // Returns true when this page has a non-null "paging" object, meaning another page can be
        // requested with returnUrl(). A null input gives false.
        return jSon != null && !jSon.isNull("paging"); //-------------------- Return if there are more posts to be loaded
    }

    /**
     * Prepends posts newer than the current top. Walking the array backwards while inserting at
     * index 0 keeps server order: [A, B, C] is inserted as C, then B, then A, giving A, B, C, then
     * the old posts.
     */
    public int addNew(JSONObject j){
        //--------------------This add is used get new posts that are added to the server from the last added post
        int offset = 0;
        try {
            JSONArray jArray = j.getJSONArray("posts");
            // offset starts at the page size and drops by one for each reported post skipped; for
            // example 3 new posts with 1 reported returns 2, the number of rows actually added at
            // the top.
            offset = jArray.length();
            for (int i = jArray.length() - 1; i >= 0; i--) { //-------------------- Iterating all the posts in the Array
                JSONObject obj = jArray.getJSONObject(i); //-------------------- Setting the current JSON Object in the current position
                boolean is = false;
                if (obj.has("id")) {
                    String newId = obj.getString("id");
                    for (String abuseId : abuseReportList) {
                        if (abuseId.equals(newId)){
                            is = true;
                            offset--;
                            break;
                        }
                    }
                }
                if (!is) {
                    JsonList.add(0, obj); //-------------------- Adding the current JSON Object to the post list
                    int postType = obj.getInt("type"); // ----------Current Post Type
                    type.add(0, postType);
                    likeCount.add(0, obj.getInt("likeCount")); //-------------------- Adding the number of likes to the Likelist
                    commentCount.add(0, obj.getInt("commentCount")); //-------------------- Adding the number of comments to the Commentlist
                    likeStates.add(0, obj.getBoolean("userHasLiked")); //------------------ Adding like state
                    canDelete.add(0, obj.getBoolean("canDelete")); //------------- Adding if the user can delete the Post
                    if (postType == 1) {
                        isBlocked.add(0, (obj.getJSONObject("owner")).getInt("isIgnored")); // ------------Adding the isIgnored to block ArrayList
                    }else{
                        isBlocked.add(0, 0);
                    }
                }
            }
            // The newest post is now at index 0, so firstId moves to it for the next "newer than"
            // request.
            getFirstId();
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception x){
            x.printStackTrace();
        }
        notifyDataSetChanged(); //-------------------- Notifying the change of the post list
        return offset;
    }

    /**
     * nextUrl is only overwritten when "paging" is present; on the last page it keeps the previous
     * value, so callers rely on the boolean from add or startProfile to stop paging.
     */
    private void getNextUrl(JSONObject jObj) {
        //-------------------- Getting the next url for pagination the list view.
        try {
            if (!(jObj.isNull("paging"))){
                JSONObject paging = jObj.getJSONObject("paging");
                nextUrl = paging.getString("next");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception x){
            x.printStackTrace();
        }
    }

    public String returnUrl(){
        return nextUrl;
    }

    /**
     * On an empty list firstId keeps whatever value it had before.
     */
    public void getFirstId(){
        //-------------------- Getting first id of the list
        if (JsonList.size()> 0){
            JSONObject object = JsonList.get(0);
            try{
                firstId = object.getString("id"); // -----------Id of the most recent post in the list - in the beginning it's the first post
            }catch (JSONException j){
                j.printStackTrace();
            }catch (Exception x){
                x.printStackTrace();
            }
        }
    }

    public String returnFirstId(){
        return firstId;
    }

    /**
     * Appends a page like add but returns false only when "paging" is null; it returns true after
     * any caught exception as well as when more pages exist. jSon is left untouched here.
     */
    public boolean startProfile(JSONObject profileJSON) {
        try {
            jSonTable = profileJSON.getJSONArray("posts"); //-------------------- Taking the posttable from the JSON Object
            for (int i = 0; i < jSonTable.length(); i++) { //-------------------- Iterating all the posts in the Array
                JSONObject obj = jSonTable.getJSONObject(i); //-------------------- Setting the current JSON Object in the current position
                JsonList.add(obj); //-------------------- Adding the current JSON Object to the post list
                int postType = obj.getInt("type"); // ----------Current Post Type
                type.add(postType);
                likeCount.add(obj.getInt("likeCount")); //-------------------- Adding the number of likes to the Likelist
                commentCount.add(obj.getInt("commentCount")); //-------------------- Adding the number of comments to the Commentlist
                likeStates.add(obj.getBoolean("userHasLiked")); //------------------- Adding the likes
                canDelete.add(obj.getBoolean("canDelete")); //------------- Adding if the user can delete the Post
                if (postType == 1) {
                    isBlocked.add((obj.getJSONObject("owner")).getInt("isIgnored")); // ------------Adding the isIgnored to block ArrayList
                }else{
                    isBlocked.add(0);
                }
            }
            getFirstId();
            getNextUrl(profileJSON); //-------------------- Getting the next url (next pagination) - it is needed to load more posts
            if (profileJSON.isNull("paging")) {
                notifyDataSetChanged(); //-------------------- Notifying the change of the post list
                return false;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception x){
            x.printStackTrace();
        }
        notifyDataSetChanged(); //-------------------- Notifying the change of the post list
        return true;
    }

    /**
     * Used by the JSON constructor: appends the page held in jSon without notifying observers. It
     * returns false when "paging" is null, and true when more pages exist or parsing failed.
     */
    private boolean getJSON() {
        //-------------------- Adding posts from a JSON Object
        //-------------------- return true if it finds more; then we can
        //-------------------- continue, if it's false that means there is nomore posts
        try {
            jSonTable = jSon.getJSONArray("posts"); //-------------------- Taking the posttable from the JSON Object
            for (int i = 0; i < jSonTable.length(); i++) { //-------------------- Iterating all the posts in the Array
                JSONObject obj = jSonTable.getJSONObject(i); //-------------------- Setting the current JSON Object in the current position
                JsonList.add(obj); //-------------------- Adding the current JSON Object to the post list
                int postType = obj.getInt("type"); // ----------Current Post Type
                type.add(postType);
                likeCount.add(obj.getInt("likeCount")); //-------------------- Adding the number of likes to the Likelist
                commentCount.add(obj.getInt("commentCount")); //-------------------- Adding the number of comments to the Commentlist
                likeStates.add(obj.getBoolean("userHasLiked")); //------------- Addin if the user has Liked the Post
                canDelete.add(obj.getBoolean("canDelete")); //------------- Adding if the user can delete the Post
                if (postType == 1) {
                    isBlocked.add((obj.getJSONObject("owner")).getInt("isIgnored")); // ------------Adding the isIgnored to block ArrayList
                }else{
                    isBlocked.add(0);
                }
            }

            getFirstId();
            getNextUrl(jSon); //-------------------- Getting the next url (next pagination) - it is needed to load more posts

            return !(jSon.isNull("paging"));

        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception x){
            x.printStackTrace();
        }
        return true;
    }

    /**
     * Clears all seven lists before reading the new page, so they stay the same length. Reported
     * post ids are skipped as in addNew. notifyDataSetChanged runs only after the whole page has
     * been parsed.
     */
    public void refresh(JSONObject jObj) {
        //-------------------- Replace the whole list with the given posts, skipping reported ones
        try {
            JsonList.clear();
            type.clear();
            likeCount.clear();
            commentCount.clear();
            likeStates.clear();
            canDelete.clear();
            isBlocked.clear();
            JSONArray jArray = jObj.getJSONArray("posts");
            for (int i = 0; i < jArray.length(); i++) { //-------------------- Iterating all the posts in the Array
                JSONObject obj = jArray.getJSONObject(i); //-------------------- Setting the current JSON Object in the current position
                boolean is = false;
                if (obj.has("id")) {
                    String newId = obj.getString("id");
                    for (String abuseId : abuseReportList) {
                        if (abuseId.equals(newId)){
                            is = true;
                            break;
                        }
                    }
                }
                if (!is) {
                    JsonList.add(obj); //-------------------- Adding the current JSON Object to the post list
                    int postType = obj.getInt("type"); // ----------Current Post Type
                    type.add(postType);
                    likeCount.add(obj.getInt("likeCount")); //-------------------- Adding the number of likes to the Likelist
                    commentCount.add(obj.getInt("commentCount")); //-------------------- Adding the number of comments to the Commentlist
                    likeStates.add(obj.getBoolean("userHasLiked")); //------------------- Adding likeStates
                    canDelete.add(obj.getBoolean("canDelete")); //------------- Adding if the user can delete the Post
                    if (postType == 1) {
                        isBlocked.add((obj.getJSONObject("owner")).getInt("isIgnored")); // ------------Adding the isIgnored to block ArrayList
                    }else{
                        isBlocked.add(0);
                    }
                }
            }
            getFirstId();
            getNextUrl(jObj); //-------------------- Getting the next url (next pagination) - it is needed to load more posts
            notifyDataSetChanged(); //-------------------- Notifying the change of the post list
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception x){
            x.printStackTrace();
        }
    }

    /**
     * Every row click passes three checks in order: network, then an access token, then account
     * verification. Each failing check shows its own dialog and nothing else happens.
     */
    public void onClick(View v) {
        //-------------------- OnClick Listener for all the holders, images, likes
        if (networkHandlerStreamAdapterObj.isOnline()){
            if (oAuthHandlerStreamAdapterObj.tokenReturn() != null){
                if (verificationHandler.isVerified()){
                    String postId = null, postOwnerId = null;
                    switch (v.getId()){
                        // The tag holds the owner's user id, or "null" for the logged-in user (set
                        // in getView), which decides between UserProfile with "userId" and
                        // LocalProfile.
                        case R.id.post_picture_holder:
                            //-------------------- User Profile Click Listener --> it finds the user
                            if (!(v.getTag().toString()).equals("null")){
                                Intent intent = new Intent(mActivity, UserProfile.class);
                                intent.putExtra("userId", v.getTag().toString());
                                mActivity.startActivity(intent);
                            }else {
                                Intent intent = new Intent(mActivity, LocalProfile.class);
                                mActivity.startActivity(intent);
                            }
                            break;
                        // The zoom button's tag is the row position; only rows with an image show
                        // this button, so "image" is expected to be present.
                        case R.id.post_zoom_pic:
                            //-------------------- Zoom Picture's button click listener
                            int position = (int) v.getTag();
                            JSONObject c = JsonList.get(position);
                            try{
                                openMagnifyDialog(c.getJSONObject("image").getString("url"), position);
                            }catch (JSONException e1){
                                e1.printStackTrace();
                            }
                            break;
                        case R.id.post_extra_options:
                            //-------------------- Extra Post Options such as Abuse Report and Report and stuff
                            RowTag obj = (RowTag)v.getTag();
                            int position1 = obj.getPosition(); // row tag position for the extras
                            final View rowView1 = obj.getRowView();
                            JSONObject retJ = JsonList.get(position1);

                            //-------------------- Taking post id and users id needed for reporting and deleting posts and users

                            try {
                                postId = retJ.getString("id");
                                postOwnerId = (retJ.getJSONObject("owner")).getString("id");
                            }catch (JSONException e2){
                                e2.printStackTrace();
                            }catch (Exception x){
                                x.printStackTrace();
                            }

                            //-------------------- Post Options Dialog showing reports, deleting and stuff

                            final Dialog postOptions = new Dialog(mActivity);
                            postOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            // Posts the user may delete get the layout with a delete entry; all
                            // others get the layout with report and block entries.
                            if (canDelete.get(position1)){
                                postOptions.setContentView(R.layout.local_post_options);
                            }else {
                                postOptions.setContentView(R.layout.post_options);
                            }

                            WindowManager.LayoutParams optionsDialogLayout = new WindowManager.LayoutParams();

                            // These fields, not locals, are read by the report, download, magnify
                            // and delete listeners when pressed, so they must be set before the
                            // dialog is shown.
                            finalPostIdForAbuse = postId;
                            finalPositionForDelete = position1;

                            // Copies the dialog's window attributes and widens them to full width;
                            // they are applied after show() at the end of this case.
                            optionsDialogLayout.copyFrom(postOptions.getWindow().getAttributes());
                            optionsDialogLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
                            optionsDialogLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;

                            TextView copyTxt = (TextView)postOptions.findViewById(R.id.copy_option);
                            TextView shareTxt = (TextView)postOptions.findViewById(R.id.share_option);

                            // Copy and share are shown only for a body that is not blank after
                            // decoding and trimming. When "body" is null these two views keep the
                            // layout's visibility and get no click listener.
                            if (!(retJ.isNull("body"))) {
                                try {
                                    final String body = retJ.getString("body").replace("&amp;amp;", "&").replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&#039;", "'");
                                    if (!body.trim().equals("")) {
                                        copyTxt.setVisibility(View.VISIBLE);
                                        shareTxt.setVisibility(View.VISIBLE);
                                    } else {
                                        copyTxt.setVisibility(View.GONE);
                                        shareTxt.setVisibility(View.GONE);
                                    }
                                    copyTxt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            //--------------------Copy the Post body to clipboard
                                            if (Build.VERSION.SDK_INT < 11) {
                                                ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                                clipboard.setText(body);
                                            } else { //--------------------For other devices
                                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                                ClipData clip = ClipData.newPlainText("text label", body);
                                                clipboard.setPrimaryClip(clip);
                                            }
                                            Toast.makeText(mActivity, mActivity.getString(R.string.clipboard_copy_str), Toast.LENGTH_LONG).show();
                                            postOptions.dismiss();
                                        }
                                    });
                                    shareTxt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            //--------------------Sharing the body of the post to any application availible
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                                            sendIntent.setType("text/plain");
                                            mActivity.startActivity(Intent.createChooser(sendIntent, mActivity.getString(R.string.share_text_str)));
                                            postOptions.dismiss();
                                        }
                                    });
                                } catch (JSONException e5) {
                                    e5.printStackTrace();
                                }
                            }

                            TextView downloadImageTxt = (TextView)postOptions.findViewById(R.id.download_image_option);
                            TextView magnifyImageTxt = (TextView)postOptions.findViewById(R.id.magnify_image_option);
                            // Download and magnify are offered only for posts with an image;
                            // otherwise both entries are hidden and get no listener.
                            if (retJ.isNull("image")){
                                downloadImageTxt.setVisibility(View.GONE);
                                magnifyImageTxt.setVisibility(View.GONE);
                            }else {
                                downloadImageTxt.setVisibility(View.VISIBLE);
                                magnifyImageTxt.setVisibility(View.VISIBLE);

                                // The post object is copied to a final local so the anonymous
                                // listeners below can capture it.
                                final JSONObject finalRetJ = retJ;
                                downloadImageTxt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            if (!finalRetJ.isNull("image")) {
                                                String url = finalRetJ.getJSONObject("image").getString("url");
                                                // The row position is passed as notifId, the last
                                                // argument of DownloadManager's constructor, along
                                                // with the image URL.
                                                downloadImage(url, finalPositionForDelete);
                                            }
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }catch (Exception x){
                                            x.printStackTrace();
                                        }
                                        postOptions.dismiss();
                                    }
                                });

                                magnifyImageTxt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            if (!finalRetJ.isNull("image")) {
                                                String url = finalRetJ.getJSONObject("image").getString("url");
                                                openMagnifyDialog(url, finalPositionForDelete);
                                            }
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }catch (Exception x){
                                            x.printStackTrace();
                                        }
                                        postOptions.dismiss();
                                    }
                                });
                            }

                            TextView doAbuseReport = (TextView)postOptions.findViewById(R.id.abuse_report_option);
                            // Report and block are wired only for posts the user cannot delete,
                            // that is, other people's posts; for own posts the report entry is
                            // hidden.
                            if (!canDelete.get(position1)){
                                doAbuseReport.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //-------------------- Doing abuse report on post
                                        oAuthHandlerStreamAdapterObj.abuseReport(oAuthHandlerStreamAdapterObj.tokenReturn(), finalPostIdForAbuse, "Post");
                                        Toast.makeText(mActivity, mActivity.getString(R.string.abuse_report_done_toast), Toast.LENGTH_SHORT).show();
                                        // The id is recorded before the row is removed, so addNew
                                        // and refresh will skip this post later. removeListItem
                                        // fades the row and deletes it about one second later.
                                        abuseReportList.add(finalPostIdForAbuse);
                                        removeListItem(rowView1, finalPositionForDelete);
                                        postOptions.dismiss();
                                    }
                                });

                                TextView blockUserTxt = (TextView) postOptions.findViewById(R.id.post_block_option);
                                final String finalPostOwnerId = postOwnerId;
                                // isBlocked 1 means the owner is already ignored, so this entry
                                // unblocks; otherwise it blocks.
                                if(isBlocked.get(position1) == 1){
                                    blockUserTxt.setText(mActivity.getString(R.string.post_unblock_option_str));
                                    blockUserTxt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            oAuthHandlerStreamAdapterObj.unBlockUser(finalPostOwnerId);
                                            // Inside a UserProfile activity the profile is told
                                            // through setBlock(-1) instead of showing a toast.
                                            if (!(mActivity instanceof UserProfile)){
                                                Toast.makeText(mActivity, mActivity.getString(R.string.unblock_toast_str), Toast.LENGTH_SHORT).show();
                                            }else
                                                ((UserProfile)mActivity).setBlock(-1);
                                            // Updates the flag on every post by the same owner, so
                                            // other posts' option dialogs offer the matching
                                            // action.
                                            setIsBlockedPost(finalPostOwnerId, 0);
                                            postOptions.dismiss();
                                        }
                                    });
                                } else {
                                    blockUserTxt.setText(mActivity.getString(R.string.post_block_option_str));
                                    blockUserTxt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            oAuthHandlerStreamAdapterObj.blockUser(finalPostOwnerId);
                                            if (!(mActivity instanceof UserProfile)) {
                                                Toast.makeText(mActivity, mActivity.getString(R.string.block_toast_str), Toast.LENGTH_SHORT).show();
                                            }else
                                                ((UserProfile)mActivity).setBlock(-1);
                                            setIsBlockedPost(finalPostOwnerId, 1);
                                            postOptions.dismiss();
                                        }
                                    });
                                }
                            }else {
                                doAbuseReport.setVisibility(View.GONE);
                            }

                            // Delete asks for confirmation in a second dialog built from a generic
                            // prompt layout whose title, message and button texts are set here.
                            if (canDelete.get(position1)){
                                //-------------------- Deleting the post
                                TextView deletePost = (TextView)postOptions.findViewById(R.id.delete_post_option);
                                deletePost.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {

                                        //--------------------Delete post prompt
                                        AlertDialog.Builder showPrompt = new AlertDialog.Builder(mActivity);
                                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        View convertView = inflater.inflate(R.layout.abstract_dialog_prompt, null);
                                        showPrompt.setView(convertView);
                                        showPrompt.setCancelable(false);
                                        final Dialog d = showPrompt.show();
                                        Button b1 = (Button) d.findViewById(R.id.positive_btn);
                                        b1.setText(mActivity.getString(R.string.delete_dialoge_confirm));
                                        b1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View arg0) {
                                                // The delete request runs in the background while
                                                // the row is removed locally at once, without
                                                // waiting for the server reply.
                                                DeletePost task = new DeletePost();
                                                task.execute(oAuthHandlerStreamAdapterObj.tokenReturn(), finalPostIdForAbuse);
                                                delete(finalPositionForDelete);
                                                Toast.makeText(mActivity, mActivity.getString(R.string.delete_toast), Toast.LENGTH_SHORT).show();
                                                d.cancel();
                                            }
                                        });
                                        Button b2 = (Button) d.findViewById(R.id.negative_btn);
                                        b2.setText(R.string.delete_dialoge_cancel);
                                        b2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View arg0) {
                                                d.cancel();
                                            }

                                        });
                                        TextView textViewTitle = ((TextView)d.findViewById(R.id.dialog_title));
                                        textViewTitle.setText(R.string.delete_dialoge_title);
                                        TextView textViewMSG = (TextView)d.findViewById(R.id.dialog_message);
                                        textViewMSG.setText(R.string.delete_dialoge_message);
                                        // Looks up the platform title divider by name; when the
                                        // lookup finds no view, divider is null and the
                                        // recolouring is skipped.
                                        int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                                        View divider = d.findViewById(dividerId);
                                        if (divider != null)
                                            divider.setBackgroundColor(Color.WHITE);
                                        postOptions.dismiss();
                                    }
                                });
                            }

                            postOptions.show();
                            postOptions.getWindow().setAttributes(optionsDialogLayout);

                            break;
                        // Opens the full-screen comment dialog. The paging flags are reset first
                        // because the like dialog shares them.
                        case R.id.post_comment_icon:
                            //-------------------- Making Comments listview - in this listview Comments will be showed
                            mLoading = false;
                            isLast = false;
                            userScrolled=false;
                            oldTotal = 0;
                            gotComments = false;

                            // Full-screen dialog in the app theme with a custom window animation;
                            // it is sized to match the parent after show().
                            postComments = new Dialog(mActivity, R.style.AnarTheme);
                            postComments.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            postComments.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            postComments.setContentView(R.layout.comment);

                            loadMoreProgressBar = (ProgressBar) postComments.findViewById(R.id.load_more_bar);
                            mProgressBar = ((ProgressBar)postComments.findViewById(R.id.comment_layout_progressbar));
                            mProgressBar.setVisibility(View.VISIBLE);

                            ImageView backButton = (ImageView)postComments.findViewById(R.id.comment_back_button);
                            backButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // -------------Dismiss the dialog
                                    postComments.dismiss();
                                }
                            });

                            WindowManager.LayoutParams commentsDialogLayout = new WindowManager.LayoutParams();

                            commentsDialogLayout.copyFrom(postComments.getWindow().getAttributes());
                            commentsDialogLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
                            commentsDialogLayout.height = WindowManager.LayoutParams.MATCH_PARENT;

                            // The comment icon's tag is the row position set in getView.
                            int position3 = (int) v.getTag();
                            JSONObject retJ3 = JsonList.get(position3);
                            try {
                                postId = retJ3.getString("id");
                            }catch (JSONException e6){
                                e6.printStackTrace();
                            }catch (Exception x){
                                x.printStackTrace();
                            }

                            finalPostIdForComment = postId;
                            // Kept final so the send listener can pass the row position to
                            // SendComment, which adds one to that row's comment count on success.
                            final int finalPosition = position3;
                            ImageView commentSend = (ImageView)postComments.findViewById(R.id.comment_typing_confirm); //-------------------- Confirm the typing and send out the comment
                            final EditText commentText = (EditText)postComments.findViewById(R.id.comment_typing_edittext); //-------------------- Type your Comment
                            commentListView = (ListView) postComments.findViewById(R.id.comment_listview);

                            // The first fetch asks for 20 comments with a null offset, so no
                            // offset parameter is sent. Its onPostExecute builds mCommentAdapter
                            // and sets gotComments.
                            GetComments task = new GetComments("firstFetch");
                            task.execute(oAuthHandlerStreamAdapterObj.tokenReturn(), finalPostIdForComment, "20", null);

                            commentSend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (networkHandlerStreamAdapterObj.isOnline()){
                                        if (oAuthHandlerStreamAdapterObj.tokenReturn() != null){
                                            //-------------------- Making new SendComment Object and excecute it to send comments to comment lilst and show in comment listview
                                            if (commentText.getText().toString().length() > 0 && gotComments){
                                                // The comment is shown at once under a temporary id.
                                                // SendComment later replaces it with the server
                                                // copy, or marks it failed, using that same id.
                                                dummyId = randomGen.GetRandomMessage();
                                                String actualCommentText = commentText.getText().toString();
                                                mCommentAdapter.addComment(actualCommentText, dummyId);
                                                SendComment task = new SendComment(finalPosition);
                                                task.execute(oAuthHandlerStreamAdapterObj.tokenReturn(), finalPostIdForComment, actualCommentText, dummyId);
                                                commentText.setText("");
                                            }
                                        }else {
                                            oAuthHandlerStreamAdapterObj.loginPrompt(mActivity.getString(R.string.login_prompt_title_text),
                                                    mActivity.getString(R.string.login_prompt_body_text),
                                                    mActivity.getString(R.string.login_prompt_login_button),
                                                    mActivity.getString(R.string.login_prompt_cancel_button));
                                        }
                                    }else {
                                        networkHandlerStreamAdapterObj.noInternetDialog(mActivity.getString(R.string.no_internet_dialog_title),
                                                mActivity.getString(R.string.no_internet_dialog_msg),
                                                mActivity.getString(R.string.setting_string_for_dialogbox),
                                                mActivity.getString(R.string.cancel_string_for_dialogbox));
                                    }
                                }
                            });
                            // scrollState 1 is the touch-scroll state, so userScrolled only turns
                            // true after a finger drag. This keeps the first layout, which sits at
                            // the top, from triggering a load.
                            commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                    if (scrollState == 1) {
                                        userScrolled = true;
                                    }
                                }

                                public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    // The list stacks from the bottom with the newest comments
                                    // last, so reaching item 0 means the user scrolled up to the
                                    // oldest loaded comment.
                                    if (firstVisibleItem == 0) {
                                        if (!mLoading && !isLast && userScrolled && networkHandlerStreamAdapterObj.isOnline()) {
                                            //-------------------- Load more comments
                                            String offset = mCommentAdapter.returnOldOffset();
                                            mLoading = true;
                                            if (oAuthHandlerStreamAdapterObj.tokenReturn() != null) {
                                                loadMoreProgressBar.setVisibility(View.VISIBLE);
                                                GetComments task = new GetComments("getMore");
                                                task.execute(oAuthHandlerStreamAdapterObj.tokenReturn(), finalPostIdForComment, "10", offset);
                                            }
                                        }
                                    }
                                }
                            });

                            postComments.show();
                            postComments.getWindow().setAttributes(commentsDialogLayout);
                            break;

                        // Opens the full-screen like dialog; it resets the shared paging flags but
                        // leaves gotComments untouched.
                        case R.id.post_like_icon_list:
                            //-------------------- Showing the listview containing the users who have liked this posts
                            mLoading = false;
                            isLast = false;
                            userScrolled=false;
                            oldTotal = 0;

                            postLikes = new Dialog(mActivity, R.style.AnarTheme);
                            postLikes.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            postLikes.setContentView(R.layout.likes);
                            mProgressBar = (ProgressBar) postLikes.findViewById(R.id.like_layout_progressbar);
                            mProgressBar.setVisibility(View.VISIBLE);

                            ImageView backButton1 = (ImageView)postLikes.findViewById(R.id.likes_back_button);
                            backButton1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // -------------Dismiss the dialog
                                    postLikes.dismiss();
                                }
                            });

                            WindowManager.LayoutParams likesDialogLayout = new WindowManager.LayoutParams();
                            likesDialogLayout.copyFrom(postLikes.getWindow().getAttributes());
                            likesDialogLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
                            likesDialogLayout.height = WindowManager.LayoutParams.MATCH_PARENT;

                            likeListView = (ListView) postLikes.findViewById(R.id.likes_listview);

                            int position4 = (int) v.getTag();
                            JSONObject retJ1 = JsonList.get(position4);
                            try {
                                postId = retJ1.getString("id");
                            }catch (JSONException e6){
                                e6.printStackTrace();
                            }catch (Exception x){
                                x.printStackTrace();
                            }
                            finalPostIdForComment = postId;

                            // The first fetch asks for 20 likes with no offset; its onPostExecute
                            // builds mLikeAdapter and hides the progress bar.
                            GetLikes task2 = new GetLikes("firstFetch");
                            task2.execute(oAuthHandlerStreamAdapterObj.tokenReturn(), finalPostIdForComment, "20", null);

                            likeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                    if (scrollState == 1) {
                                        userScrolled = true;
                                    }
                                }
                                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    // The bottom is reached when the first visible index plus the
                                    // visible count equals the total; for example 15 + 5 = 20 rows
                                    // triggers a load of 10 more.
                                    mLastItem = firstVisibleItem + visibleItemCount;
                                    if (mLastItem == totalItemCount) {
                                        if (!mLoading && !isLast && userScrolled && networkHandlerStreamAdapterObj.isOnline()) {
                                            // The offset is the number of likes already loaded, so
                                            // the next page continues from there.
                                            String likeOffset = String.valueOf(mLikeAdapter.getCount());
                                            mLoading = true;
                                            if (oAuthHandlerStreamAdapterObj.tokenReturn() != null) {
                                                GetLikes task = new GetLikes("getMore");
                                                task.execute(oAuthHandlerStreamAdapterObj.tokenReturn(), finalPostIdForComment, "10", likeOffset);
                                            }
                                        }
                                    }
                                }
                            });
                            postLikes.show();
                            postLikes.getWindow().setAttributes(likesDialogLayout);
                            break;

                        // Like toggling updates the UI first: the like state and count change
                        // locally before the server call. For example, an unliked post with 4
                        // likes becomes liked with 5. The else-if branch is the unlike case.
                        case R.id.post_like_icon:
                            //-------------------- Liking or Unliking the posts
                            v.startAnimation(likeAnimation);
                            int position2 = (int)v.getTag();
                            if (!likeStates.get(position2)){
                                v.setSelected(true);
                                likeStates.set(position2, true);
                                int size = likeCount.get(position2) + 1;
                                likeCount.set(position2, size);
                                JSONObject retJ2 = JsonList.get(position2);
                                try{
                                    postId = retJ2.getString("id");
                                    oAuthHandlerStreamAdapterObj.Like(oAuthHandlerStreamAdapterObj.tokenReturn(), postId);
                                }catch (JSONException e1){
                                    e1.printStackTrace();
                                }catch (Exception x){
                                    x.printStackTrace();
                                }
                            } else if (likeStates.get(position2)){
                                v.setSelected(false);
                                likeStates.set(position2, false);
                                int size = likeCount.get(position2) - 1;
                                likeCount.set(position2, size);

                                JSONObject retJ2 = JsonList.get(position2);
                                try{
                                    postId = retJ2.getString("id");
                                    oAuthHandlerStreamAdapterObj.Unlike(oAuthHandlerStreamAdapterObj.tokenReturn(), postId);
                                }catch (JSONException e1) {
                                    e1.printStackTrace();
                                }catch (Exception x){
                                    x.printStackTrace();
                                }
                            }
                            // Rebinds the rows so the new count text shows; the selected state was
                            // already set on the view directly.
                            notifyDataSetChanged();
                            break;
                        // The banner tag holds the post body, used as a link for ACTION_VIEW. Any
                        // failure to start an activity is caught and reported with a toast.
                        case R.id.post_ad_frame_user:
                            //-------------------- Open the user ads link when user clicks on the ad banner
                            String adUrl = (String)v.getTag();
                            try {
                                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                                mActivity.startActivity(openLink);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                Toast.makeText(mActivity, mActivity.getString(R.string.login_forget_password_no_intent_found), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case R.id.post_ad_frame_local:
                            //-------------------- Open the shop link in the in-app web view
                            Intent showWebView = new Intent(mActivity, StreamPostWebview.class);
                            showWebView.putExtra("REQ-URL", v.getTag().toString());
                            mActivity.startActivity(showWebView);
                            break;
                        // Reached by the five mention avatars, whose tags handleMentions sets to a
                        // user id or "null" for the logged-in user.
                        default:
                            //-------------------- User Profile Click Listener --> it finds the user
                            if ((v.getTag().toString()).equals("null")){
                                Intent intent = new Intent(mActivity, LocalProfile.class);
                                mActivity.startActivity(intent);
                            }else {
                                Intent intent = new Intent(mActivity, UserProfile.class);
                                intent.putExtra("userId", v.getTag().toString());
                                mActivity.startActivity(intent);
                            }
                    }
                }else
                    verificationHandler.notVerifiedDialogue();
            }else {
                oAuthHandlerStreamAdapterObj.loginPrompt(mActivity.getString(R.string.login_prompt_title_text),
                        mActivity.getString(R.string.login_prompt_body_text),
                        mActivity.getString(R.string.login_prompt_login_button),
                        mActivity.getString(R.string.login_prompt_cancel_button));
            }
        }else {
            networkHandlerStreamAdapterObj.noInternetDialog(mActivity.getString(R.string.no_internet_dialog_title), mActivity.getString(R.string.no_internet_dialog_msg),
                    mActivity.getString(R.string.setting_string_for_dialogbox), mActivity.getString(R.string.cancel_string_for_dialogbox));
        }
    }

    /**
     * Shows the image full screen with download, back and share buttons. position is used only as
     * the download notifId.
     */
    private void openMagnifyDialog(final String url, final int position){
        final Dialog dialog = new Dialog(mActivity, R.style.AnarTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoomlayout);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Uses the app's own NetworkImageView class, not Volley's, for the zoomable image.
        com.pelvelor.anar.NetworkImageView zoomImage = (com.pelvelor.anar.NetworkImageView)dialog.getWindow().findViewById(R.id.zoom_volley_image);
        zoomImage.setImageUrl(url, imageLoader);

        ImageView downloadBtn = (ImageView)dialog.findViewById(R.id.download_btn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadImage(url, position);
            }
        });

        ImageView backBtn = (ImageView)dialog.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        final ImageView shareBtn = (ImageView)dialog.findViewById(R.id.share_btn);
        final ProgressBar shareProgress = (ProgressBar) dialog.findViewById(R.id.share_progress);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Handler is created inside this click, on the UI thread, so handleMessage
                // runs there and may touch views after the worker thread finishes.
                final Message msg = new Message();
                final Bundle b = new Bundle();
                final Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        shareBtn.setVisibility(View.VISIBLE);
                        shareProgress.setVisibility(View.GONE);
                        // The result codes are set by the worker below: 1 means saved (with the
                        // file URI in "URI"), -1 means offline, and any other value means the save
                        // failed.
                        if ((message.getData()).getInt("result") == 1) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.getData().getString("URI")));
                            shareIntent.setType("image/jpeg");
                            mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.share_image_str)));
                        }
                        else if ((message.getData()).getInt("result") == -1) {
                            Toast.makeText(mActivity, mActivity.getString(R.string.no_internet_dialog_msg), Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(mActivity, mActivity.getString(R.string.please_try_again_toast), Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                });

                // The saved file name is whatever follows the first "&id=" in the URL; for example
                // ".../img?size=l&id=abc123" gives "abc123", saved as abc123.jpg.
                final String name = url.substring(url.indexOf("&id=") + 4);
                // A file saved earlier is shared directly; otherwise the button is swapped for a
                // progress bar while a plain thread downloads it, because saveImageOfUrl opens a
                // network stream and must not run on the UI thread.
                if (!isDownloadedBefore(name)) {
                    shareBtn.setVisibility(View.GONE);
                    shareProgress.setVisibility(View.VISIBLE);
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            if (networkHandlerStreamAdapterObj.isOnline()) {
                                try {
                                    Uri uri = saveImageOfUrl(url, name);
                                    b.putString("URI", uri.toString());
                                    b.putInt("result", 1);
                                    msg.setData(b);
                                } catch (IOException e) {
                                    b.putInt("result", 0);
                                    msg.setData(b);
                                    e.printStackTrace();
                                }
                            } else {
                                b.putInt("result", -1);
                                msg.setData(b);
                            }
                            handler.sendMessage(msg);
                        }

                    }).start();
                }else {
                    shareProgress.setVisibility(View.GONE);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/DCIM/Anar", name+".jpg")));
                    shareIntent.setType("image/jpeg");
                    mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getString(R.string.share_image_str)));
                }

            }
        });

        dialog.show();
    }



    /**
     * Plays the fade-out and deletes the row after 1000 ms, once the animation has had time to
     * run. The index is fixed when this is called.
     */
    private void removeListItem(View v, final int posotion){
        final Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.splashfadeout);
        v.startAnimation(animation);

        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                delete(posotion);
                animation.cancel();
            }
        }, 1000);
    }

    /**
     * Fills up to five mention avatars for one row: 1 to 5 mentions use that many slots and hide
     * the rest, and more than five show only the first five. getView only calls this for a
     * non-empty array.
     */
    private void handleMentions(JSONArray mentions, View v){
        //-------------------- Handling the mentions'(persons who mentioned) pictures in the post
        JSONObject obj;
        // Reads this row's own holder from the view tag instead of the shared holder field.
        ViewHolder holder = (ViewHolder) v.getTag(); //-------------------- Take holders
        switch (mentions.length()){
            case 0:
                break;
            case 1:
                try {
                    mentionURLs.clear();
                    ids.clear();
                    obj = mentions.getJSONObject(0);
                    // The logged-in user is tagged "null", matching the post avatar rule, so a tap
                    // opens LocalProfile.
                    if (!obj.getBoolean("isLoggedInUser")) {
                        String id = obj.getString("id");
                        ids.add(id);
                    } else {
                        ids.add("null");
                    }
                    String url = (obj.getJSONObject("profilePicture")).getString("url");
                    mentionURLs.add(url);
                    // The first slot is never hidden here; getView controls the whole strip
                    // through friendsLayout.
                    handleViews = new ImageView[]{holder.mFriendOne};
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
                holder.mFriendTwo.setVisibility(View.GONE);
                holder.mFriendThree.setVisibility(View.GONE);
                holder.mFriendFour.setVisibility(View.GONE);
                holder.mFriendFive.setVisibility(View.GONE);
                break;
            case 2:
                try {
                    mentionURLs.clear();
                    ids.clear();
                    for (int i = 0; i < mentions.length(); i++){
                        obj = mentions.getJSONObject(i);
                        if (!obj.getBoolean("isLoggedInUser")) {
                            String id = obj.getString("id");
                            ids.add(id);
                        } else {
                            ids.add("null");
                        }
                        String url = (obj.getJSONObject("profilePicture")).getString("url");
                        mentionURLs.add(url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
                handleViews = new ImageView[]{holder.mFriendOne, holder.mFriendTwo};
                holder.mFriendTwo.setVisibility(View.VISIBLE);
                holder.mFriendThree.setVisibility(View.GONE);
                holder.mFriendFour.setVisibility(View.GONE);
                holder.mFriendFive.setVisibility(View.GONE);
                break;
            case 3:
                try {
                    mentionURLs.clear();
                    ids.clear();
                    for (int i = 0; i < mentions.length(); i++){
                        obj = mentions.getJSONObject(i);
                        if (!obj.getBoolean("isLoggedInUser")) {
                            String id = obj.getString("id");
                            ids.add(id);
                        } else {
                            ids.add("null");
                        }
                        String url = (obj.getJSONObject("profilePicture")).getString("url");
                        mentionURLs.add(url);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
                handleViews = new ImageView[]{holder.mFriendOne, holder.mFriendTwo, holder.mFriendThree};
                holder.mFriendTwo.setVisibility(View.VISIBLE);
                holder.mFriendThree.setVisibility(View.VISIBLE);
                holder.mFriendFour.setVisibility(View.GONE);
                holder.mFriendFive.setVisibility(View.GONE);
                break;
            case 4:
                try {
                    mentionURLs.clear();
                    ids.clear();
                    for (int i = 0; i < mentions.length(); i++){
                        obj = mentions.getJSONObject(i);
                        if (!obj.getBoolean("isLoggedInUser")) {
                            String id = obj.getString("id");
                            ids.add(id);
                        } else {
                            ids.add("null");
                        }
                        String url = (obj.getJSONObject("profilePicture")).getString("url");
                        mentionURLs.add(url);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
                handleViews = new ImageView[]{holder.mFriendOne, holder.mFriendTwo, holder.mFriendThree, holder.mFriendFour};
                holder.mFriendTwo.setVisibility(View.VISIBLE);
                holder.mFriendThree.setVisibility(View.VISIBLE);
                holder.mFriendFour.setVisibility(View.VISIBLE);
                holder.mFriendFive.setVisibility(View.GONE);
                break;
            case 5:
                try {
                    mentionURLs.clear();
                    ids.clear();
                    for (int i = 0; i < mentions.length(); i++){
                        obj = mentions.getJSONObject(i);
                        if (!obj.getBoolean("isLoggedInUser")) {
                            String id = obj.getString("id");
                            ids.add(id);
                        } else {
                            ids.add("null");
                        }
                        String url = (obj.getJSONObject("profilePicture")).getString("url");
                        mentionURLs.add(url);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
                handleViews = new ImageView[]{holder.mFriendOne, holder.mFriendTwo, holder.mFriendThree, holder.mFriendFour, holder.mFriendFive};
                holder.mFriendTwo.setVisibility(View.VISIBLE);
                holder.mFriendThree.setVisibility(View.VISIBLE);
                holder.mFriendFour.setVisibility(View.VISIBLE);
                holder.mFriendFive.setVisibility(View.VISIBLE);
                break;
            default:
                try {
                    mentionURLs.clear();
                    ids.clear();
                    for (int i = 0; i < 5; i++){
                        obj = mentions.getJSONObject(i);
                        if (!obj.getBoolean("isLoggedInUser")) {
                            String id = obj.getString("id");
                            ids.add(id);
                        } else {
                            ids.add("null");
                        }
                        String url = (obj.getJSONObject("profilePicture")).getString("url");
                        mentionURLs.add(url);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
                handleViews = new ImageView[]{holder.mFriendOne, holder.mFriendTwo, holder.mFriendThree, holder.mFriendFour, holder.mFriendFive};
                holder.mFriendTwo.setVisibility(View.VISIBLE);
                holder.mFriendThree.setVisibility(View.VISIBLE);
                holder.mFriendFour.setVisibility(View.VISIBLE);
                holder.mFriendFive.setVisibility(View.VISIBLE);
        }
        //------------- Method to set the pictures to the views
        for (int i = 0; i < handleViews.length; i++) {
            NetworkImageView imageView = (NetworkImageView)handleViews[i];
            imageView.setTag(ids.get(i));
            imageView.setImageUrl(mentionURLs.get(i), imageLoader);
        }
    }

    /**
     * Removes the same index from all seven lists so they stay aligned, then refreshes the list.
     */
    public void delete(int delPos) {
        //-------------------- Deleting the post at the given position
        JsonList.remove(delPos);
        type.remove(delPos);
        likeCount.remove(delPos);
        commentCount.remove(delPos);
        likeStates.remove(delPos);
        canDelete.remove(delPos);
        isBlocked.remove(delPos);
        notifyDataSetChanged();
    }

    /**
     * Keeps the visible comment in place after older comments are added above it. The new first
     * index is the old one plus newTotal, and the pixel offset of the top child is kept. For
     * example, first visible 0 at top -12 with 10 added selects row 10 at -12.
     */
    public void fixPosition(int newTotal){
        //-------------------- This method is for fixing the listview position
        //-------------------- when getting new comments
        int index = commentListView.getFirstVisiblePosition() + newTotal;
        View v = commentListView.getChildAt(0);
        int i = (v == null) ? 0 : v.getTop();
        // The adapter is notified before setSelectionFromTop so the list knows about the added
        // rows when it jumps.
        mCommentAdapter.notifyDataSetChanged();
        commentListView.setSelectionFromTop(index, i);
    }

    /**
     * Empties all seven lists together; firstId and nextUrl keep their old values.
     */
    public void clear(){
        //-------------------- Clear the adapter
        JsonList.clear();
        type.clear();
        likeCount.clear();
        commentCount.clear();
        likeStates.clear();
        canDelete.clear();
        isBlocked.clear();
        notifyDataSetChanged();
    }

    /**
     * Comments whose id starts with "messageId" get no options dialog; for all others a dialog
     * with copy, report, block or delete is built.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        //-------------------- Long Click Listener on the comments in the listview
        if (!((mCommentAdapter.returnCommentId(position)).startsWith("messageId"))){
            // Report and delete use the composite id "postId-commentId"; for example post "p1" and
            // comment "c9" give "p1-c9".
            finalCommentAbuseId = mCommentAdapter.getPostId()+"-"+mCommentAdapter.returnCommentId(position);
            commentPosition = position;

            final Dialog postOptions = new Dialog(mActivity);
            postOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The layout with a delete entry is used only when the comment can be deleted and the
            // adapter knows its post id.
            if (!mCommentAdapter.returnCanDelete(position) || mCommentAdapter.getPostId() == null) {
                postOptions.setContentView(R.layout.comment_options);
            }else {
                postOptions.setContentView(R.layout.local_comment_options);
            }

            WindowManager.LayoutParams optionsDialogLayout = new WindowManager.LayoutParams();
            optionsDialogLayout.copyFrom(postOptions.getWindow().getAttributes());
            optionsDialogLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
            optionsDialogLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;

            TextView copyComment = (TextView)postOptions.findViewById(R.id.copy_comment_option);
            final String body = mCommentAdapter.returnBody(position);
            copyComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //--------------------Copy the comment body to clipboard
                    if (Build.VERSION.SDK_INT < 11) {
                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(body);
                    } else { //--------------------For other devices
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text label", body);
                        clipboard.setPrimaryClip(clip);
                    }
                    postOptions.dismiss();
                }
            });

            TextView doAbuseReport = (TextView)postOptions.findViewById(R.id.abuse_report_option);

            TextView blockUserTxt = (TextView)postOptions.findViewById(R.id.comment_block_option);
            UserDetails userDetails = new UserDetails(mActivity);

            // Report and block are offered only for comments written by someone other than the
            // logged-in user, compared by user id; for own comments both entries are hidden.
            if (!(mCommentAdapter.returnOwnerCommentId(position).equals(userDetails.returnUserId()))) {
                doAbuseReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //-------------------- Doing abuse report on comment
                        oAuthHandlerStreamAdapterObj.abuseReport(oAuthHandlerStreamAdapterObj.tokenReturn(), finalCommentAbuseId, "Comment");
                        Toast.makeText(mActivity, mActivity.getString(R.string.abuse_report_done_toast), Toast.LENGTH_SHORT).show();
                        postOptions.dismiss();
                    }
                });

                final String finalCommentUserId = mCommentAdapter.returnOwnerCommentId(position);
                if (mCommentAdapter.returnIsBlocked(position)) {
                    blockUserTxt.setText(mActivity.getString(R.string.post_unblock_option_str));
                    blockUserTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            oAuthHandlerStreamAdapterObj.unBlockUser(finalCommentUserId);
                            if (!(mActivity instanceof UserProfile)) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.unblock_toast_str), Toast.LENGTH_SHORT).show();
                            } else
                                ((UserProfile) mActivity).setBlock(-1);
                            // The comment adapter updates its own block flag for that user, so the
                            // next long press offers the opposite action.
                            mCommentAdapter.setIsBlockedPost(finalCommentUserId, false);
                            postOptions.dismiss();
                        }
                    });
                } else {
                    blockUserTxt.setText(mActivity.getString(R.string.post_block_option_str));
                    blockUserTxt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            oAuthHandlerStreamAdapterObj.blockUser(finalCommentUserId);
                            if (!(mActivity instanceof UserProfile)) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.block_toast_str), Toast.LENGTH_SHORT).show();
                            } else
                                ((UserProfile) mActivity).setBlock(-1);
                            mCommentAdapter.setIsBlockedPost(finalCommentUserId, true);
                            postOptions.dismiss();
                        }
                    });
                }
            }else {
                doAbuseReport.setVisibility(View.GONE);
                blockUserTxt.setVisibility(View.GONE);
            }

            if (mCommentAdapter.returnCanDelete(position)) {
                //-------------------- Deleting the comment
                TextView deletePost = (TextView) postOptions.findViewById(R.id.delete_post_option);
                deletePost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        //--------------------Delete comment prompt
                        AlertDialog.Builder showPrompt = new AlertDialog.Builder(mActivity);
                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View convertView = inflater.inflate(R.layout.abstract_dialog_prompt, null);
                        showPrompt.setView(convertView);
                        showPrompt.setCancelable(false);
                        final Dialog d = showPrompt.show();
                        Button b1 = (Button) d.findViewById(R.id.positive_btn);
                        b1.setText(mActivity.getString(R.string.delete_dialoge_confirm));
                        b1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // The delete request runs in the background while the comment is
                                // removed from the list at once. commentPosition was stored when
                                // this dialog opened.
                                DeleteComment task = new DeleteComment();
                                task.execute(oAuthHandlerStreamAdapterObj.tokenReturn(), finalCommentAbuseId);
                                mCommentAdapter.deleteComment(commentPosition);
                                Toast.makeText(mActivity, mActivity.getString(R.string.delete_comment_toast), Toast.LENGTH_SHORT).show();
                                d.cancel();
                            }
                        });
                        Button b2 = (Button) d.findViewById(R.id.negative_btn);
                        b2.setText(R.string.delete_dialoge_cancel);
                        b2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                d.cancel();
                            }

                        });
                        TextView textViewTitle = ((TextView) d.findViewById(R.id.dialog_title));
                        textViewTitle.setText(R.string.delete_comment_dialoge_title);
                        TextView textViewMSG = (TextView) d.findViewById(R.id.dialog_message);
                        textViewMSG.setText(R.string.delete_comment_dialoge_message);
                        int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                        View divider = d.findViewById(dividerId);
                        if (divider != null)
                            divider.setBackgroundColor(Color.WHITE);
                        postOptions.dismiss();
                    }
                });
            }

            postOptions.show();
            postOptions.getWindow().setAttributes(optionsDialogLayout);
        }
        // Returns false, so the long press is reported as not consumed even when the dialog
        // opened.
        return false;
    }

    /**
     * Called by a failed comment's resend view, whose tag is the comment's row index. The comment
     * is sent again under its existing temporary id so SendComment can find the same row on
     * success or failure.
     */
    public void retryComment(View v) {
        //-------------------- Method to resend the comment from the ResendView
        //-------------------- taking time and id and resending
        if (networkHandlerStreamAdapterObj.isOnline()){
            if (oAuthHandlerStreamAdapterObj.tokenReturn() != null){
                // Resending needs the comment adapter, which exists only after a successful first
                // fetch.
                if (gotComments) {
                    int pos = (int) v.getTag();
                    mCommentAdapter.setTimeToNull(pos);
                    String commentId = mCommentAdapter.returnCommentId(pos);
                    String body = mCommentAdapter.returnBody(pos);
                    String postId = mCommentAdapter.getPostId();
                    SendComment task = new SendComment(mCommentAdapter.returnPostPosition());
                    task.execute(oAuthHandlerStreamAdapterObj.tokenReturn(), postId, body, commentId);
                }
            }else {
                oAuthHandlerStreamAdapterObj.loginPrompt(mActivity.getString(R.string.login_prompt_title_text),
                        mActivity.getString(R.string.login_prompt_body_text),
                        mActivity.getString(R.string.login_prompt_login_button),
                        mActivity.getString(R.string.login_prompt_cancel_button));
            }
        }else {
            networkHandlerStreamAdapterObj.noInternetDialog(mActivity.getString(R.string.no_internet_dialog_title), mActivity.getString(R.string.no_internet_dialog_msg),
                    mActivity.getString(R.string.setting_string_for_dialogbox), mActivity.getString(R.string.cancel_string_for_dialogbox));
        }
    }

    /**
     * Receives the photo's touch events through mDetector. position is set just before each event
     * is fed in, so a double tap acts on the row last touched.
     */
    private class customGestureListener extends GestureDetector.SimpleOnGestureListener{
        private int position;
        public void setPosition(int pos){
            position = pos;
        }

        /**
         * Returning true from onDown keeps the detector tracking the gesture; without it the
         * second tap of a double tap would not be recognised.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        /**
         * Only likes, never unlikes. likedPostId is set even if the post was already liked, so the
         * rebind below plays the heart fade either way.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (networkHandlerStreamAdapterObj.isOnline()){
                if (oAuthHandlerStreamAdapterObj.tokenReturn() != null){
                    if (verificationHandler.isVerified()){
                        String postId = null;
                        JSONObject retJ = null;
                        try {
                            retJ = JsonList.get(this.position);
                            postId = retJ.getString("id");
                            likedPostId = postId;
                        } catch (JSONException e5) {
                            e5.printStackTrace();
                        } catch (Exception x) {
                            x.printStackTrace();
                        }

                        // The like state and count change locally first; for example an unliked
                        // post with 7 likes becomes liked with 8 before the server call.
                        if (!likeStates.get(this.position)){
                            likeStates.set(this.position, true);
                            int size = likeCount.get(this.position) + 1;
                            likeCount.set(this.position, size);
                            oAuthHandlerStreamAdapterObj.Like(oAuthHandlerStreamAdapterObj.tokenReturn(), postId);
                        }
                        notifyDataSetChanged();
                    } else
                        verificationHandler.notVerifiedDialogue();
                }else {
                    oAuthHandlerStreamAdapterObj.loginPrompt(mActivity.getString(R.string.login_prompt_title_text),
                            mActivity.getString(R.string.login_prompt_body_text),
                            mActivity.getString(R.string.login_prompt_login_button),
                            mActivity.getString(R.string.login_prompt_cancel_button));
                }
            }else {
                networkHandlerStreamAdapterObj.noInternetDialog(mActivity.getString(R.string.no_internet_dialog_title), mActivity.getString(R.string.no_internet_dialog_msg),
                        mActivity.getString(R.string.setting_string_for_dialogbox), mActivity.getString(R.string.cancel_string_for_dialogbox));
            }
            return true;
        }
    }

    /**
     * Saves the image into the DCIM subfolder on external storage, naming the file from the text
     * after "&id=" as in openMagnifyDialog. Offline, it only shows the no-internet dialog.
     */
    private void downloadImage(String downloadImageUrl, int notifId){
        if (networkHandlerStreamAdapterObj.isOnline()) {
            final String name = downloadImageUrl.substring(downloadImageUrl.indexOf("&id=") + 4);
            DownloadManager downloadManager = new DownloadManager(downloadImageUrl, Environment.getExternalStorageDirectory() + "/DCIM/Anar", name, notifId, mActivity);
            downloadManager.downloadImageHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // Message codes: 0 shows the download error toast; 1 and 2 both show the saved
                    // toast.
                    switch (message.what) {
                        case 0:
                            Toast.makeText(mActivity, mActivity.getString(R.string.download_error), Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            Toast.makeText(mActivity, mActivity.getString(R.string.saved_in_anar_str), Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(mActivity, mActivity.getString(R.string.saved_in_anar_str), Toast.LENGTH_LONG).show();
                            break;
                    }
                    return true;
                }
            });
            downloadManager.downloadImage();
        }else {
            networkHandlerStreamAdapterObj.noInternetDialog(mActivity.getString(R.string.no_internet_dialog_title), mActivity.getString(R.string.no_internet_dialog_msg),
                    mActivity.getString(R.string.setting_string_for_dialogbox), mActivity.getString(R.string.cancel_string_for_dialogbox));
        }
    }

    /**
     * Passes the row position to the gesture listener before feeding the event, since the
     * detector's callbacks carry no row information.
     */
    public boolean onTouchEvent(MotionEvent e, int position){
        gesturListener.setPosition(position);
        return mDetector.onTouchEvent(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent arg0) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent arg0) {
        return false;
    }

    /**
     * The photo's tag is its row position, set in getView. Returning the detector's result, which
     * is true for a down event, keeps the photo receiving the rest of the gesture.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return onTouchEvent(motionEvent, (int)view.getTag());
    }

    /**
     * Loads one page of comments. Parameters are, in order: token, post id, limit and offset (null
     * on the first fetch). type is "firstFetch" or "getMore" and selects what onPostExecute does.
     */
    private class GetComments extends AsyncTask<String, Void, JSONObject > {
        String accessToken, postID, limit, offset;
        URI uri;
        HttpGet commentsGet;
        String json = "";
        JSONObject jObj;
        InputStream is=null;
        HttpClient anarHttpClient = new DefaultHttpClient();
        private  String type;

        public GetComments (String type) {
            this.type = type;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            accessToken = params[0];
            postID = params[1];
            limit = params[2];
            offset = params[3];

            try {
                List<NameValuePair> streamParams = new ArrayList<> ();
                // The stored token is URL-decoded first because URLEncodedUtils.format encodes it
                // again; for example "a%2Bb" becomes "a+b" and is sent as "a%2Bb", not "a%252Bb".
                if (accessToken != null)
                    accessToken = URLDecoder.decode(accessToken, "UTF-8");
                streamParams.add(new BasicNameValuePair("access_token", accessToken));
                streamParams.add(new BasicNameValuePair("postId", postID));
                streamParams.add(new BasicNameValuePair("limit", limit));

                // The offset parameter is left out when null, which asks for the newest comments.
                if (offset != null)
                    streamParams.add(new BasicNameValuePair("offset", offset));
                uri = URIUtils.createURI("https", "stream-api.example", 443, "/apps/stream/comment/fetch", URLEncodedUtils.format(streamParams,"UTF-8"), null);
                commentsGet = new HttpGet(uri);
                HttpResponse httpResponse = anarHttpClient.execute(commentsGet);
                HttpEntity messageEntity = httpResponse.getEntity();
                is= messageEntity.getContent();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }

            // Reads the whole response as ISO-8859-1 lines. If the request failed, is is null and
            // reading throws, so json stays "". Parsing "" then fails, jObj stays null, and
            // onPostExecute shows the connection error toast.
            try{
                BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder("");
                String l;
                String nl = System.getProperty("line.separator");
                while ((l = in.readLine())!=null) {
                    sb.append(l).append(nl);
                }
                in.close();
                json = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }
            return jObj ;
        }
        /**
         * Runs on the UI thread, so it may create adapters and touch the dialog views.
         */
        protected void onPostExecute(JSONObject jSon) {
            if(loadMoreProgressBar.isShown()) {
                loadMoreProgressBar.setVisibility(View.GONE);
            }
            if (jSon != null) {
                try {
                    if (type.equals("firstFetch")) { //-------------------- Fitst fetch - we will fetch all the comments and set the adapter
                        if ((jSon.getString("status")).equals("success")) {
                            // A count of "0" (compared as a string) builds an empty adapter for
                            // the post, so new comments can still be added and sent.
                            if ((jSon.getString("count")).equals("0")) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.comment_listview_no_comment_toast), Toast.LENGTH_SHORT).show();
                                mCommentAdapter = new CommentAdapter(mActivity, postID);
                                commentListView.setAdapter(mCommentAdapter);
                                commentListView.setOnItemLongClickListener(MainStreamAdapter.this);
                                // Normal transcript mode with stacking from the bottom keeps the
                                // newest comments at the bottom and scrolls to them as they
                                // arrive.
                                commentListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                                commentListView.setStackFromBottom(true);
                            } else {
                                mCommentAdapter = new CommentAdapter(mActivity, jSon, postID);
                                commentListView.setAdapter(mCommentAdapter);
                                commentListView.setOnItemLongClickListener(MainStreamAdapter.this);
                                commentListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
                                commentListView.setStackFromBottom(true);
                            }
                            gotComments = true;
                        } else if ((jSon.getString("status")).equals("error")) {
                            // A missing post closes the dialog with its own message; other errors
                            // with an "error" field also close it, after a token check when
                            // authentication is required.
                            if (!(jSon.isNull("validationErrors")) && (jSon.getString("validationErrors")).equals("Post Not Found")) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.post_not_found_toast), Toast.LENGTH_SHORT).show();
                                postComments.dismiss();
                            } else {
                                if (!(jSon.isNull("error"))) {
                                    if ((jSon.getString("error")).equals("authentication_required")) {
                                        oAuthHandlerStreamAdapterObj.tokenChecker();
                                    }
                                    Toast.makeText(mActivity, mActivity.getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                                    postComments.dismiss();
                                }
                            }
                        }
                        mProgressBar.setVisibility(View.GONE);
                    } else if (type.equals("getMore")){ //-------------------- Get more, when scrolled to the top the older comments are added to the adapter
                        // Older comments go in at the top. A count of 0 ends paging; otherwise
                        // fixPosition holds the scroll spot and oldTotal grows by the count, for
                        // example from 0 to 10.
                        if ((jSon.getString("status")).equals("success")) {
                            mCommentAdapter.addNew(jSon);
                            mLoading = false;
                            gotComments = true;
                            if (jSon.getInt("count") == 0) {
                                isLast = true;
                            } else {
                                fixPosition(jSon.getInt("count"));
                                oldTotal = oldTotal + jSon.getInt("count");
                                isLast = false;
                            }
                        } else if ((jSon.getString("status")).equals("error") && !(jSon.isNull("error")) && (jSon.getString("error")).equals("authentication_required")) {
                            oAuthHandlerStreamAdapterObj.tokenChecker();
                        }else
                            isLast = true;
                    }
                } catch (JSONException j){
                    j.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
            }else {
                Toast.makeText(mActivity, mActivity.getString(R.string.error_in_server_connection), Toast.LENGTH_SHORT).show();
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts one new comment. Parameters are token, post id, body and temporary id. finalPosition
     * is the post's row index, or -1 when there is no row to update.
     */
    private class SendComment extends AsyncTask<String, Void, JSONObject> {
        String accessToken, postId, body, dummyId;
        HttpPost chatPost;
        String json = "";
        JSONObject jObj;
        InputStream is = null;
        HttpClient anarHttpClient = new DefaultHttpClient();
        private int finalPosition;

        public SendComment(int position){
            this.finalPosition = position;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            accessToken = params[0];
            postId = params[1];
            body = params[2];
            dummyId = params[3];
            try {
                // Sends the fields as UTF-8 multipart text parts; the temporary id goes up as
                // "fakeCommentId".
                chatPost = new HttpPost("https://stream-api.example/apps/stream/comment/add?" + "access_token" + "=" + accessToken);
                MultipartEntityBuilder chatEntity = MultipartEntityBuilder.create();
                chatEntity.addTextBody("postId", postId, ContentType.create("application/text", Charset.forName("UTF-8")));
                chatEntity.addTextBody("body", body, ContentType.create("application/text", Charset.forName("UTF-8")));
                chatEntity.addTextBody("fakeCommentId", dummyId, ContentType.create("application/text", Charset.forName("UTF-8")));
                chatPost.setEntity(chatEntity.build());
                HttpResponse httpResponse = anarHttpClient.execute(chatPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder("");
                String line;
                String nl = System.getProperty("line.separator");
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append(nl);
                }
                reader.close();
                json = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }
            return jObj;
        }

        /**
         * On success the temporary comment is replaced by the server copy and the row's comment
         * count goes up by one, unless finalPosition is -1.
         */
        protected void onPostExecute(JSONObject jSon) {
            if (jSon != null){
                try{
                    if ((jSon.getString("status")).equals("success")){
                        mCommentAdapter.replaceComment(jSon);
                        if (finalPosition != -1){
                            int size = commentCount.get(finalPosition) + 1;
                            commentCount.set(finalPosition, size);
                            notifyDataSetChanged();
                        }
                    }else if ((jSon.getString("status")).equals("error") && !(jSon.isNull("error"))){
                        // "ignored_by_peer" shows one message when ignore direction is 1 and
                        // another for any other direction.
                        if ((jSon.getString("error")).equals("ignored_by_peer")){
                            if ((jSon.getJSONObject("ignore")).getInt("direction") == 1){
                                Toast.makeText(mActivity, mActivity.getString(R.string.you_ignored_error_str), Toast.LENGTH_LONG).show();
                            }else {
                                Toast.makeText(mActivity, mActivity.getString(R.string.he_ignored_error_str), Toast.LENGTH_LONG).show();
                            }
                        }else if ((jSon.getString("error")).equals("authentication_required")){
                            oAuthHandlerStreamAdapterObj.tokenChecker();
                        }else if (!(jSon.isNull("validationErrors"))){
                            JSONObject validationObj = jSon.getJSONObject("validationErrors");
                            String error = mActivity.getString(R.string.comment_validation_error);
                            if (!(validationObj.isNull("filter_spam"))){
                                JSONArray filterSpam = validationObj.getJSONArray("filter_spam");
                                error = (String)filterSpam.get(0);
                            }
                            Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                        }
                        // Any error status with an "error" field marks the temporary comment
                        // failed, so its resend view can call retryComment.
                        mCommentAdapter.setFailed(dummyId, finalPosition);
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
            }else {
                mCommentAdapter.setFailed(dummyId, finalPosition);
                Toast.makeText(mActivity, mActivity.getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a post delete request as a GET with the token and post id; the row has already been
     * removed locally.
     */
    private class DeletePost extends AsyncTask<String, Void, JSONObject> {
        String accessToken, postID;
        URI uri;
        HttpGet deleteGet;
        String json = "";
        JSONObject jObj;
        InputStream is=null;
        HttpClient anarHttpClient = new DefaultHttpClient();

        @Override
        protected JSONObject doInBackground(String... params) {
            accessToken = params[0];
            postID = params[1];

            try {
                List<NameValuePair> streamParams = new ArrayList<> ();
                if (accessToken != null)
                    accessToken = URLDecoder.decode(accessToken, "UTF-8");
                streamParams.add(new BasicNameValuePair("access_token", accessToken));
                streamParams.add(new BasicNameValuePair("id", postID));
                uri = URIUtils.createURI("https", "stream-api.example", 443, "/apps/stream/post/delete", URLEncodedUtils.format(streamParams,"UTF-8"), null);
                deleteGet = new HttpGet(uri);
                HttpResponse httpResponse = anarHttpClient.execute(deleteGet);
                HttpEntity messageEntity = httpResponse.getEntity();
                is= messageEntity.getContent();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }

            try{
                BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder("");
                String l;
                String nl = System.getProperty("line.separator");
                while ((l = in.readLine())!=null) {
                    sb.append(l).append(nl);
                }
                in.close();
                json = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }
            return jObj ;
        }

        protected void onPostExecute(JSONObject jSon) {

        }
    }

    /**
     * Sends a comment delete request; the "id" value is the composite "postId-commentId" from
     * finalCommentAbuseId.
     */
    private class DeleteComment extends AsyncTask<String, Void, JSONObject> {
        String accessToken, postID;
        URI uri;
        HttpGet deleteGet;
        String json = "";
        JSONObject jObj;
        InputStream is=null;
        HttpClient anarHttpClient = new DefaultHttpClient();

        @Override
        protected JSONObject doInBackground(String... params) {
            accessToken = params[0];
            postID = params[1];

            try {
                List<NameValuePair> streamParams = new ArrayList<> ();
                if (accessToken != null)
                    accessToken = URLDecoder.decode(accessToken, "UTF-8");
                streamParams.add(new BasicNameValuePair("access_token", accessToken));
                streamParams.add(new BasicNameValuePair("id", postID));
                uri = URIUtils.createURI("https", "stream-api.example", 443, "/apps/stream/comment/delete", URLEncodedUtils.format(streamParams,"UTF-8"), null);
                deleteGet = new HttpGet(uri);
                HttpResponse httpResponse = anarHttpClient.execute(deleteGet);
                HttpEntity messageEntity = httpResponse.getEntity();
                is= messageEntity.getContent();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }

            try{
                BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder("");
                String l;
                String nl = System.getProperty("line.separator");
                while ((l = in.readLine())!=null) {
                    sb.append(l).append(nl);
                }
                in.close();
                json = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }
            return jObj ;
        }

        protected void onPostExecute(JSONObject jSon) {

        }
    }

    /**
     * Loads one page of likes. Parameters are token, post id, limit and offset (null on the first
     * fetch). type selects between building the adapter and appending a page.
     */
    private class GetLikes extends AsyncTask<String, Void, JSONObject > {
        String accessToken, postID, limit, offset;
        URI uri;
        HttpGet likeGet;
        String json = "";
        JSONObject jObj;
        InputStream is = null;
        HttpClient anarHttpClient = new DefaultHttpClient();
        private  String type;

        public GetLikes(String type) {
            this.type = type;
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            accessToken = params[0];
            postID = params[1];
            limit = params[2];
            offset = params[3];

            try {
                List<NameValuePair> streamParams = new ArrayList<> ();
                if (accessToken != null)
                    accessToken = URLDecoder.decode(accessToken, "UTF-8");
                streamParams.add(new BasicNameValuePair("access_token", accessToken));
                streamParams.add(new BasicNameValuePair("postId", postID));
                streamParams.add(new BasicNameValuePair("limit", limit));

                if (offset != null)
                    streamParams.add(new BasicNameValuePair("offset", offset));
                uri = URIUtils.createURI("https", "stream-api.example", 443, "/apps/stream/post/getpostlike", URLEncodedUtils.format(streamParams,"UTF-8"), null);
                likeGet = new HttpGet(uri);
                HttpResponse httpResponse = anarHttpClient.execute(likeGet);
                HttpEntity messageEntity = httpResponse.getEntity();
                is= messageEntity.getContent();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }catch (Exception x){
                x.printStackTrace();
            }

            try{
                BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder("");
                String l;
                String nl = System.getProperty("line.separator");
                while ((l = in.readLine())!=null) {
                    sb.append(l).append(nl);
                }
                in.close();
                json = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                jObj = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception x){
                x.printStackTrace();
            }
            return jObj ;
        }

        /**
         * The progress bar is hidden only when a response was parsed; a null result shows the
         * connection error toast.
         */
        protected void onPostExecute(JSONObject jSon) {
            if (jSon != null){
                try {
                    mProgressBar.setVisibility(View.GONE);
                    if (type.equals("firstFetch")) {
                        if ((jSon.getString("status")).equals("success")) {
                            mLikeAdapter = new LikeAdapter(mActivity, jSon);
                            likeListView.setAdapter(mLikeAdapter);
                        } else if ((jSon.getString("status")).equals("error")) {
                            // A missing post closes the dialog with its own message; any other
                            // error shows a retry toast and closes it, after a token check when
                            // authentication is required.
                            if (!(jSon.isNull("validationErrors")) && (jSon.getString("validationErrors")).equals("Post Not Found")) {
                                Toast.makeText(mActivity, mActivity.getString(R.string.post_not_found_toast), Toast.LENGTH_SHORT).show();
                                postLikes.dismiss();
                            } else {
                                if (!(jSon.isNull("error"))) {
                                    if ((jSon.getString("error")).equals("authentication_required"))
                                        oAuthHandlerStreamAdapterObj.tokenChecker();
                                }
                                Toast.makeText(mActivity, mActivity.getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                                postLikes.dismiss();
                            }
                        }
                    }else if (type.equals("getMore")){
                        if (jSon != null){
                            if ((jSon.getString("status")).equals("success")){
                                mLikeAdapter.addNew(jSon);
                                mLoading = false;
                                // A page reporting 0 in "likeCounts" marks the last page and stops
                                // the bottom-scroll loader.
                                if (jSon.getInt("likeCounts") == 0) {
                                    isLast = true;
                                }else
                                    isLast = false;
                            }else if ((jSon.getString("status")).equals("error") && !jSon.isNull("error") && (jSon.getString("error")).equals("authentication_required")){
                                oAuthHandlerStreamAdapterObj.tokenChecker();
                            }else
                                isLast = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }catch (Exception x){
                    x.printStackTrace();
                }
            }else
                Toast.makeText(mActivity, mActivity.getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Card rows fill every field; banner and shop rows fill only streamPhotoProgressBar and
     * mPicFrame, so other fields stay null for those rows.
     */
    static class ViewHolder {
        TextView mPostName;
        TextView mPostTime;
        NetworkImageView mPicture;
        NetworkImageView mFriendOne;
        NetworkImageView mFriendTwo;
        NetworkImageView mFriendThree;
        NetworkImageView mFriendFour;
        NetworkImageView mFriendFive;
        NetworkImageView mPicFrame;
        ImageView mComment;
        TextView mLocation;
        TextView mComments;
        ImageView mLikeList;
        TextView mLikes;
        TextView mBody;
        ImageView mLike;
        ImageView postExtras;
        ProgressBar streamPhotoProgressBar;
        LinearLayout friendsLayout;
        ImageView postLike;
        ImageView postZoom;
        ImageView mMood;
        ImageView mPlaceIcon;
    }

    /**
     * Tag for the post options button, carrying the row view alongside the position so that a
     * report can animate the row away.
     */
    private class RowTag{
        private int position;
        private View rowView;
        public RowTag(View rowView, int position){
            this.rowView = rowView;
            this.position = position;
        }
        public int getPosition(){
            return position;
        }
        public View getRowView(){
            return rowView;
        }
    }

    /**
     * Searches the DCIM subfolder for fileName + ".jpg"; a missing or empty folder gives false.
     */
    private boolean isDownloadedBefore(String fileName){
        File root = new File(Environment.getExternalStorageDirectory() + "/DCIM/Anar");
        File[] listFile = root.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (File aListFile : listFile) {
                if ((aListFile.getName()).endsWith(".jpg")) {
                    if ((aListFile.getName()).equals(fileName + ".jpg"))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets isBlocked for every post by that owner, so all of that user's rows flip together. A
     * post without an "owner" object is skipped through the caught exception.
     */
    private void setIsBlockedPost(String postOwnerUserId, int val){
        for (int pos = 0; pos < JsonList.size();pos++){
            try {
                JSONObject j = JsonList.get(pos);
                JSONObject ownerJ = j.getJSONObject("owner");
                if (ownerJ.getString("id").equals(postOwnerUserId))
                    isBlocked.set(pos, val);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets every row's block flag to the same value without notifying the list; the new value
     * takes effect when a post options dialog next opens.
     */
    public void setIsBlockedForAllPosts(int val){
        for (int pos = 0; pos < JsonList.size();pos++)
            isBlocked.set(pos, val);
    }

    /**
     * Downloads the URL into the DCIM subfolder as name + ".jpg" and returns a file Uri. It opens
     * a network stream, so callers run it off the UI thread.
     */
    public Uri saveImageOfUrl(String coverImageUrl, String name) throws IOException {
        File anarImgeDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Anar");
        if (!anarImgeDir.exists()) {
            anarImgeDir.mkdirs();
        }
        URL url = new URL(coverImageUrl);
        InputStream input = url.openStream();
        File storagePath = Environment.getExternalStorageDirectory();
        File storageImage = new File(storagePath + "/DCIM/Anar", name + ".jpg");
        try {
            OutputStream output = new FileOutputStream(storageImage);
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies in 1 KB chunks until read returns -1. A read or write error deletes the
                // partial file and rethrows; the output is closed in the inner finally and the
                // input in the outer one.
                while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                storageImage.delete();
                throw e;
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
        return Uri.fromFile(storageImage);
    }


}
