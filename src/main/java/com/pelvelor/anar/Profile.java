/*
 * Shows a user's profile screen: a header with picture, cover, name and status sits above a paged
 * list of that user's posts, with a footer row at the end. The target user comes from the "userId"
 * intent extra; without it the screen acts as the signed-in user's own profile, hiding the follow
 * and message buttons and offering a menu to edit info and photos. onCreate wires the views,
 * starts a profile load task and a first post fetch, and onScroll asks for further pages using a
 * paginator token, gated by the loading, allLoaded and userScrolled flags. Most user actions check
 * connectivity first, then the session token, and otherwise show a no-internet dialog or a login
 * prompt. Photo changes run from the menu through a camera or gallery chooser, then
 * onActivityResult, then uploadPhoto, with photoType choosing which picture is replaced.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class Profile extends BaseActivity
        implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Supplies the auth token passed as the first argument to every background task and upload
     * here. Its handler is pointed at a MessageCallback bound to this activity at the end of
     * onCreate.
     */
    helpers.SessionManager session;
    helpers.NetworkChecker networkChecker;
    imaging.ImageCache imageCache;
    dataUtils.DataStore dataStore;

    /**
     * Registered in initViews and unregistered in onDestroy; keep the two calls paired so the
     * receiver is released when the activity is destroyed.
     */
    private NotifReceiver notifReceiver;

    JSONObject profileJson;

    /**
     * Next-page token, read from paginator just before each load-more request. paginator must be
     * set before the first load-more scroll, because onScroll dereferences it.
     */
    private String pageToken;
    paging.Paginator paginator;
    /**
     * Sent as a string in the second task argument, for both the first fetch and each load-more
     * fetch.
     */
    private String pageSize = "10";

    LinearLayout stickyBar;

    TextView nameText;
    TextView statusText;

    ListView streamList;
    private View loadMoreView;
    private View headerView;

    ImageView profilePictureView;
    ImageView coverImage;
    ImageView addButton;
    ImageView messageButton;
    ImageView newPostButton;
    ImageView inviteButton;

    TextView noFriendsText;
    TextView noFollowsText;

    ProgressBar progressBar;

    private Intent intent;
    private Menu optionsMenu;

    Bitmap coverBitmap = null;

    Animation fadeInAnimation;

    /**
     * Image location read by the camera-result branch of onActivityResult; this class never
     * assigns it, so it must be set before that result arrives.
     */
    Uri photoUri;
    private File photoFile;
    File outputFile;
    /**
     * Either "profilePicture" or "coverProfilePicture", chosen by the menu item before the chooser
     * opens, and later passed to uploadPicture.
     */
    private String photoType;

    /**
     * Null means the signed-in user's own profile. The value is passed unchanged, null included,
     * to the load tasks, the follow task and invite.
     */
    String profileUserId = null;
    String postFetchPath = "/apps/appanar/post/fetch";
    String profilePath = "/apps/appanar/user/profile";

    String userName;

    private int lastVisibleItem = 0;
    /**
     * Page count given to ProfileLoadTask on the first load only; reloadProfile passes 1 instead.
     */
    int initialPage = 3;

    /**
     * loading blocks overlapping load-more requests, and allLoaded stops them for good. onScroll
     * checks both flags but never clears either.
     */
    boolean loading = false;
    boolean allLoaded = false;
    boolean isFollowing = false;
    boolean isOwnProfile = false;

    /**
     * Lets onResume tell the first resume after onCreate, which already loaded the profile, apart
     * from later resumes, which reload it.
     */
    private boolean firstResume = true;

    SharedPreferences prefs;
    boolean hasNotifications = false;

    ImageView notifOverlay;

    /**
     * Becomes true on the first touch-driven scroll and is never reset, so no page loads until the
     * user has dragged the list at least once.
     */
    private boolean userScrolled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before initViews, because every findViewById there looks up
        // views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);
        j();
        g().a(true);
        g().b(true);
        // On KitKat exactly, the defaults are kept. On every other release, two colour drawables
        // parsed from ARGB strings are given to g().
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            // nothing to do here
        } else {
            g().a(new ColorDrawable(Color.parseColor("#dddedede")));
            g().b(new ColorDrawable(Color.parseColor("#eededede")));
        }

        // Runs before the intent is read, because the own-profile branch below hides and shows
        // buttons that initViews looks up.
        initViews();

        intent = getIntent();
        // A non-null "userId" extra means another user's profile is shown, and that id is used for
        // every later request.
        if (intent.getStringExtra("userId") != null) {
            profileUserId = intent.getStringExtra("userId");
            isOwnProfile = false;
        } else {
            // On the user's own profile the message and follow buttons are removed from layout
            // (GONE) and the new-post button is shown.
            messageButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            newPostButton.setVisibility(View.VISIBLE);
            // force overflow menu to show
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // Clears a private framework flag by reflection, so the platform reports that
                // there is no hardware menu key. Any exception, such as the field being absent, is
                // caught and ignored, so the screen still opens.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
        // Both loadProfile and fetchFirstPosts do nothing without a connection and a token, so in
        // that case the screen stays empty.
        loadProfile();

        fetchFirstPosts();

        // Assigned after both tasks have been started; messages handled through session go to
        // MessageCallback, which holds this activity.
        session.handler = new Handler(new MessageCallback(this));

    }

    private void initViews() {
        networkChecker = new helpers.NetworkChecker(this);
        session = new helpers.SessionManager(this);
        dataStore = new dataUtils.DataStore(this);

        stickyBar = (LinearLayout) findViewById(R.id.profile_sticky);
        inviteButton = (ImageView) findViewById(R.id.profile_invite_button);

        // Inflated with no parent so it can be added to the list as a header view below; the
        // header's child views are found through headerView, not the activity.
        headerView = (getLayoutInflater()).inflate(R.layout.profile_header, null);

        streamList = (ListView)findViewById(R.id.profile_stream_list);
        profilePictureView = (ImageView) headerView.findViewById(R.id.profile_picture);
        coverImage = (ImageView) headerView.findViewById(R.id.profile_cover);
        loadMoreView = (getLayoutInflater()).inflate(R.layout.loadmore, null);

        // The header takes list position 0, so post rows start at position 1. The footer goes
        // after every row, and its data object is "empty" with isSelectable false, so it cannot be
        // clicked.
        streamList.addHeaderView(headerView);
        streamList.addFooterView(loadMoreView, "empty", false);

        nameText = (TextView) headerView.findViewById(R.id.profile_name);
        statusText = (TextView) headerView.findViewById(R.id.profile_status);
        noFriendsText = (TextView) headerView.findViewById(R.id.profile_no_friends);
        noFollowsText = (TextView) headerView.findViewById(R.id.profile_no_follows);
        addButton = (ImageView) findViewById(R.id.profile_add_button);
        messageButton = (ImageView) findViewById(R.id.profile_message_button);
        newPostButton = (ImageView) findViewById(R.id.profile_new_button);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        // Only addButton sends its clicks to onClick. The other public methods that take a View
        // match the signature Android uses for onClick handlers declared in a layout.
        addButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.profile_progressBar);

        notifOverlay = (ImageView) findViewById(R.id.profile_notif_button_overlay);

        // Listens for broadcasts with the action "new notification" for as long as the activity
        // exists.
        notifReceiver = new NotifReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("new notification");
        registerReceiver(notifReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so setRefreshing can find the refresh item later; until this runs, setRefreshing
        // does nothing.
        optionsMenu = menu;
        // The menu, including the refresh item, is inflated only for the own profile. On another
        // user's profile findItem returns null, so setRefreshing has no effect there.
        if (profileUserId == null) {   // user's own profile
            getMenuInflater().inflate(R.menu.profile_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void setRefreshing(boolean bool){
        if(optionsMenu != null){
            MenuItem refreshItem = optionsMenu.findItem(R.id.profile_refresh_actionbar);
            if(refreshItem != null){
                // true replaces the refresh item with the spinner layout stream_refresh_widget.
                // false calls MenuItemCompat.a on the item and then clears its action view.
                if (bool) {
                    MenuItemCompat.setActionView(refreshItem, R.layout.stream_refresh_widget);
                } else {
                    MenuItemCompat.a(refreshItem);
                    MenuItemCompat.setActionView(refreshItem, (View) null);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checks the connection first and then the token, so with no network the login prompt is
        // never shown even when logged out.
        if(networkChecker.isConnected()){
            if(session.getToken() != null){
                switch(item.getItemId()){
                    case R.id.profile_change_info:
                        startActivity(new Intent(this, ChangeSettings.class));
                        break;
                    case R.id.profile_change_prof_pic:
                        // photoType must be set before the chooser opens, because uploadPhoto
                        // reads it only after the picked image comes back.
                        photoType = "profilePicture";
                        showPhotoChoice();
                        break;
                    case R.id.profile_change_cover_pic:
                        photoType = "coverProfilePicture";
                        showPhotoChoice();
                        break;
                    default:
                        break;
                }
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
        // Always falls through to the superclass, including for ids not handled in the switch.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleListItem, int visibleListItemCount, int totalListItemCount) {
        // Index one past the last visible row. Example: first visible 5 and 6 visible gives 11; if
        // the adapter also holds 11 rows, counting the header and footer, the end of the list is
        // on screen.
        lastVisibleItem = firstVisibleListItem + visibleListItemCount;

        if (lastVisibleItem == totalListItemCount) {
            // A page is requested only at the end of the list, when no request is running, more
            // pages may exist, and the user has touch-scrolled.
            if (!loading && !allLoaded && userScrolled) {
                // loading is set only once a request starts, and nothing in this method clears
                // it; further pages load only after loading is reset to false elsewhere.
                if (networkChecker.isConnected() && session.getToken() != null) {
                    loading = true;
                    setRefreshing(true);
                    PostFetchTask task = new PostFetchTask(this, "loadMore");
                    pageToken = paginator.getPageToken();
                    // Arguments: token, page size, page token, null and profile id. The fourth
                    // slot, which fetchFirstPosts fills with postFetchPath, is null here.
                    task.execute(session.getToken(), pageSize, pageToken, null, profileUserId);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // Only a finger drag counts. Flings and the idle state leave the flag unchanged.
        if (i == SCROLL_STATE_TOUCH_SCROLL) {
            userScrolled = true;
        }
    }

    private void loadProfile(){
        if(networkChecker.isConnected() && session.getToken() != null){
            // The progress bar is shown only on this first load; reloadProfile runs without it.
            progressBar.setVisibility(View.VISIBLE);
            ProfileLoadTask task = new ProfileLoadTask(this, initialPage);
            // Seven positional arguments: token, profile id, two nulls, the profile path and two
            // more nulls. ProfileLoadTask relies on this order.
            task.execute(session.getToken(), profileUserId, null, null, profilePath, null, null);
        }
    }

    public void reloadProfile(){
        if(networkChecker.isConnected() && session.getToken() != null){
            ProfileLoadTask task = new ProfileLoadTask(this, 1);
            task.execute(session.getToken(), profileUserId, null, null, profilePath, null, null);
        }
    }

    public void FriendsClick(View view){
        if(networkChecker.isConnected()){
            if(session.getToken() != null){
                // The id is forwarded only when viewing another user; without the extra,
                // FollowersPage gets no userId.
                if (profileUserId != null) {
                    Intent intent = new Intent(this, FollowersPage.class);
                    intent.putExtra("userId", profileUserId);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, FollowersPage.class));
                }

            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    public void showPhotoChoice(){
        final AlertDialog.Builder chooser = new AlertDialog.Builder(this);
        chooser.setTitle(getString(R.string.userphoto_popup_title));

        // Item order matters: index 0 is the camera and index 1 is the gallery, and the click
        // index goes to PhotoChoiceListener.
        final CharSequence[] choice = {
                getString(R.string.camera_popup_string),
                getString(R.string.gallery_popup_string)
        };

        chooser.setItems(choice, new PhotoChoiceListener(this));
        chooser.show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The camera branch needs RESULT_OK. The gallery branch below checks only that data is
        // non-null.
        if (requestCode == 55 && resultCode == RESULT_OK) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each side, so a 4000x3000 photo decodes to 2000x1500, a
            // quarter of the pixels.
            options.inSampleSize = 2;
            Bitmap signUpPhoto = null;
            try {
                InputStream input = getContentResolver()
                        .openInputStream(Uri.parse(String.valueOf(photoUri)));
                try {
                    signUpPhoto = BitmapFactory.decodeStream(input, null, options);
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If decoding produced no bitmap, nothing is written or uploaded.
            if (signUpPhoto == null) {
                return;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The image is re-encoded as JPEG at quality 50 into memory before it is written.
            signUpPhoto.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            // A fixed file name under the hidden ".anar" folder, so each camera photo replaces the
            // previous one. createNewFile returns false when the file exists, and FileOutputStream
            // then truncates it.
            photoFile = new File(Environment
                    .getExternalStorageDirectory() + "/.anar/" + "anar_signup_small.jpg");
            try{
                photoFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(photoFile);
                fos.write(stream.toByteArray());
                fos.close();
            }catch(IOException ioe){
                ioe.printStackTrace();
            }
            uploadPhoto();
        } else if(requestCode == 56 && data != null) {
            final Uri selectedImage = data.getData();
            String imagePath = getImagePath(selectedImage);
            // The file path comes from the media store, so the upload sends the original gallery
            // file rather than a re-encoded copy.
            photoFile = new File(imagePath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            try {
                InputStream input = getContentResolver().openInputStream(selectedImage);
                try {
                    BitmapFactory.decodeStream(input, null, options);
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            uploadPhoto();
        }
    }

    public String getImagePath(Uri uri){
        String picturePath;
        String[] projection = { MediaStore.Images.Media.DATA };

        // Document URIs on KitKat and later need their id looked up in the media store; other URIs
        // are queried directly for their data column.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(this, uri)) {
            // Document ids here have the form "type:id", so "image:42" gives "42"; an id with no
            // colon would throw ArrayIndexOutOfBoundsException.
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, "_id=?", new String[]{id}, null);
            assert cursor != null;
            int columnIndex = cursor.getColumnIndex(projection[0]);
            // Stays empty when no media row matches the id, and new File("") then refers to an
            // empty path.
            picturePath = "";
            if (cursor.moveToFirst()) {
                picturePath = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            assert cursor != null;
            // Throws IllegalArgumentException if the provider's result lacks the data column.
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            picturePath = cursor.getString(columnIndex);
            cursor.close();
        }
        return picturePath;
    }

    public void uploadPhoto() {
        if(networkChecker.isConnected()) {
            if (session.getToken() != null) {
                // Silently skipped when no file was produced. The spinner starts here, and nothing
                // in this method turns it off.
                if (photoFile != null) {
                    setRefreshing(true);
                    session.uploadPicture(session.getToken(), photoType, photoFile);
                }
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    public void openNotifDrawer(View view) {
        if (networkChecker.isConnected()) {
            if (session.getToken() != null) {
                startActivity(new Intent(this, Notifications.class));
                // Must follow startActivity so the enter and exit animations apply to this
                // transition.
                overridePendingTransition(R.anim.enter, R.anim.exit);
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    public void Add(View view){
        if(networkChecker.isConnected()){
            if(session.getToken() != null){
                startActivity(new Intent(this, NewPost.class));
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    public void fetchFirstPosts(){
        if(networkChecker.isConnected() && session.getToken() != null){
            // The "firstFetch" mode with a null page token asks for the first page. The load-more
            // path uses "loadMore" and a paginator token instead.
            PostFetchTask task = new PostFetchTask(this, "firstFetch");
            task.execute(session.getToken(), pageSize, null, postFetchPath, profileUserId);
        }
    }

    @Override
    protected void onResume(){

        // Read on every resume, so the notification overlay reflects changes made while another
        // screen was in front. A missing "isThere" key counts as false.
        prefs = getSharedPreferences("unreadCount", 0);
        hasNotifications = prefs.getBoolean("isThere", false);
        if (hasNotifications) {
            notifOverlay.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the overlay's space in the layout.
            notifOverlay.setVisibility(View.INVISIBLE);
        }
        super.onResume();
        // The first resume follows onCreate, which already started a load, so only later resumes
        // call reloadProfile.
        if (firstResume) {  //prevents code from running in first run
            firstResume = false;
        } else {
            reloadProfile();
        }
    }

    @Override
    public void onClick(View view){
        if(networkChecker.isConnected()){
            if(session.getToken() != null){
                switch(view.getId()){
                    case R.id.profile_add_button :
                        // isFollowing chooses the FollowTask mode: 0 when not following and 1 when
                        // following. The icon switches to the opposite state before the task runs,
                        // and this method never changes isFollowing itself.
                        if (!isFollowing){
                            // Clearing the animation before setting it again lets the fade-in
                            // replace any animation already set on the button.
                            addButton.clearAnimation();
                            addButton.setAnimation(fadeInAnimation);
                            addButton.setImageResource(R.drawable.unfollow_selector);
                            FollowTask task = new FollowTask(this, 0);
                            task.execute(session.getToken(), profileUserId);
                        } else {
                            addButton.clearAnimation();
                            addButton.setAnimation(fadeInAnimation);
                            addButton.setImageResource(R.drawable.follow_selector);
                            FollowTask task = new FollowTask(this, 1);
                            task.execute(session.getToken(), profileUserId);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    public void sendMessage(View view) {
        if (networkChecker.isConnected()) {
            if (session.getToken() != null) {
                Intent intent = new Intent(this, Conversation.class);
                // userName is sent as the conversation title. It is never assigned in this class,
                // so it stays null until set elsewhere.
                intent.putExtra("userId", profileUserId);
                intent.putExtra("name", userName);
                startActivity(intent);
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    public void followerGet(View view){
        if(networkChecker.isConnected()){
            if(session.getToken() != null){
                if (profileUserId != null) {
                    Intent followerIntent = new Intent(Profile.this, FollowersPage.class);
                    // The "type" extra tells FollowersPage which list to show, "follower" here and
                    // "following" in followingGet; userId is added only for another user's
                    // profile.
                    followerIntent.putExtra("type", "follower");
                    followerIntent.putExtra("userId", profileUserId);
                    startActivity(followerIntent);
                } else {
                    Intent followerIntent = new Intent(Profile.this, FollowersPage.class);
                    followerIntent.putExtra("type", "follower");
                    startActivity(followerIntent);
                }
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    public void followingGet(View view){
        if(networkChecker.isConnected()){
            if(session.getToken() != null){
                if (profileUserId != null) {
                    Intent followingintent = new Intent(Profile.this, FollowersPage.class);
                    followingintent.putExtra("type", "following");
                    followingintent.putExtra("userId", profileUserId);
                    startActivity(followingintent);
                } else {
                    Intent followingintent = new Intent(Profile.this, FollowersPage.class);
                    followingintent.putExtra("type", "following");
                    startActivity(followingintent);
                }
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registerReceiver call in initViews.
        unregisterReceiver(notifReceiver);
    }

    public void invite(View view) {
        if (networkChecker.isConnected()) {
            if (session.getToken() != null) {
                // The button is disabled before the invite is sent, which blocks repeat taps;
                // nothing here enables it again.
                inviteButton.setEnabled(false);
                session.sendInvite(session.getToken(), profileUserId);
            } else {
                session.showLoginPrompt(getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        } else {
            networkChecker.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }
}
