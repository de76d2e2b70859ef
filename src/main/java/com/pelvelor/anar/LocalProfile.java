/*
 * Shows the signed-in account's profile: a header with name, about text, follower, following and
 * post counts, avatar and cover, above a paged list of that account's posts. onCreate builds the
 * list through Setup and starts two background requests. ProfileData fills the header, and
 * StreamData loads the first page of posts into MainStreamAdapter; later pages are requested from
 * onScroll when the end of the list comes into view. The menu, changePhoto and onActivityResult
 * let the user take or pick a photo, shrink it into a small JPEG on external storage and hand it
 * to OAuthHandler through SendFile. The handler callback installed in onCreate then refreshes the
 * header and reports the outcome. Network actions first check NetworkHandler.isOnline and a
 * non-null token, and either skip silently or show a no-internet dialog or login prompt.
 */
package com.pelvelor.anar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.dataUtils.ImageFilePath;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.mainAdapters.MainStreamAdapter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * The activity is also the list's scroll listener, but the listener is attached only after the
 * first page of posts loads successfully, so onScroll cannot ask for more pages before that.
 */
public class LocalProfile extends ActionBarActivity implements AbsListView.OnScrollListener{

	TextView profileName,profileStatus,followerCount,postCountTxt,followingCount;
	com.android.volley.toolbox.NetworkImageView mProfileIV,mCover;
	ListView mProfileStream;
	MainStreamAdapter mMainStreamAdapter;
	ProgressBar progressBar;
	NetworkHandler networkHandlerProfileObj;
	ImageLoader imageLoader;
	OAuthHandler oAuthHandlerProfile;
	View loadingFooter;
	/**
	 * True while a load-more request is in flight, which stops onScroll from starting a second
	 * one; StreamData resets it after a successful page, and the 1000 message resets it after a
	 * token check.
	 */
	boolean mLoading = false;
    /**
     * Either "profilePicture" or "coverProfilePicture", set by the menu before changePhoto; it
     * picks the crop aspect and is passed to changePicture as the kind of image being uploaded.
     */
    private String photoType;
    /**
     * userPhotoFile is what SendFile uploads: the recompressed small JPEG for camera and crop
     * results, or the picked gallery file as it is; newPhotoFileBig is the full-size camera output
     * and the source of the EXIF orientation.
     */
    private File userPhotoFile,newPhotoFileBig;
    /**
     * File URI of newPhotoFileBig; the camera and the crop activity both write to it, and
     * decodeChangedPhoto reads from it.
     */
    private Uri changePhotoUri;
	/**
	 * Set from the adapter's return value after each page; once true, onScroll stops requesting
	 * pages.
	 */
	boolean isLast = false;
    /**
     * Lets onResume skip the refresh for the first resume, since onCreate has just fetched
     * everything.
     */
    boolean firstTime = true;
    /**
     * Set only by a touch scroll. onScroll calls that come from layout or from attaching the
     * listener, when a short list already shows its end, therefore cannot start a page load.
     */
    boolean userScrolled=false;
    /**
     * Assigned from show() in changePhoto and read by the item click handler to close the picker
     * after it launches the camera or the gallery.
     */
    private Dialog photoDialog=null;
    private FaCalendar faCal;
    /**
     * Avatar URL from the last full (activityCode 3) profile load; showFullImage does nothing
     * while it is still null.
     */
    private String profileUrl;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
        // The exit request is forwarded to AnarContainer with CLEAR_TOP, which clears the
        // activities above an existing AnarContainer instance, and this activity finishes without
        // building any views.
        if(getIntent().getBooleanExtra("Exit me", false)){
            Intent intent = new Intent(this, AnarContainer.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Exit me", true);
            startActivity(intent);
            finish();
        }else{
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The title is blank because the header shows the user's name itself.
            getSupportActionBar().setTitle("");
            // Setup must run first: GetData, GetPosts and the handler assignment below use the
            // helpers and header views it creates.
            Setup();
            try {
                // Forces the private ViewConfiguration flag to false, so the action bar acts as if
                // the device had no hardware menu key and shows its overflow button; any
                // reflection failure is only printed and the menu keeps the platform behaviour.
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The two requests run independently: ProfileData(3) fills the header including both
            // images, and GetPosts asks for the first 10 posts.
            GetData();
            GetPosts();
            // Replaces OAuthHandler's handler, so the result codes of changePicture are handled
            // here; StreamData's load-more auth path later wraps this handler and forwards every
            // code other than 1000 back to it.
            oAuthHandlerProfile.oAuthHandler = new Handler(new Handler.Callback(){

                @Override
                public boolean handleMessage(Message message) {
                    switch(message.what){
                        // On 30 the avatar has changed: the profile is fetched again when online
                        // with a token, and the progress bar and toast below run in every case.
                        case 30:
                            try{
                                if(networkHandlerProfileObj.isOnline() && (oAuthHandlerProfile.tokenReturn()!=null)){
                                    // The anonymous subclass calls super first so the header is
                                    // refreshed as usual. It then stores the new avatar URL in the
                                    // "userPref" preferences under "userUrl" and sends the
                                    // PIC_CHANGE broadcast so other components can pick it up.
                                    // JSON or other failures are only printed.
                                    ProfileData getData = new ProfileData(3){
                                        @Override
                                        protected void onPostExecute(JSONObject userVerb) {
                                            super.onPostExecute(userVerb);
                                            try{
                                                String url = userVerb.getJSONObject("user").getJSONObject("profilePicture").getString("url");
                                                mProfileIV.setImageUrl(url,imageLoader);
                                                SharedPreferences userPrefs = getSharedPreferences("userPref", MODE_PRIVATE);
                                                SharedPreferences.Editor editor = userPrefs.edit();
                                                editor.putString("userUrl",url);
                                                editor.commit();
                                                Intent changedPic = new Intent("com.pelvelor.anar.PIC_CHANGE");
                                                sendBroadcast(changedPic);
                                            }catch(JSONException e){
                                                e.printStackTrace();
                                            }catch(Exception x){
                                                x.printStackTrace();
                                            }
                                        }
                                    };
                                    // Nine entries are passed, but ProfileData reads only the
                                    // first seven; with index 5 null the query carries just the
                                    // access token and an id built from the null index 1.
                                    getData.execute(new String[]{oAuthHandlerProfile.tokenReturn(),null,null,null,"/apps/appanar/user/profile",null,null,null,null});
                                }
                            }catch(Exception x){
                                x.printStackTrace();
                            }
                            // The progress bar is hidden and the toast shown even when the refetch
                            // was skipped for lack of a network or token.
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(LocalProfile.this, getString(R.string.profile_activity_avatar_changed), Toast.LENGTH_SHORT).show();
                            break;
                        case 31:
                            try{
                                if(networkHandlerProfileObj.isOnline() && (oAuthHandlerProfile.tokenReturn()!=null)){
                                    // ProfileData(3) shows the new cover when the profile arrives.
                                    ProfileData getData = new ProfileData(3);
                                    getData.execute(new String[]{oAuthHandlerProfile.tokenReturn(),null,null,null,"/apps/appanar/user/profile",null,null});
                                }
                            }catch(Exception x){
                                x.printStackTrace();
                            }
                            // As with 30, the result is reported whether or not the refetch above
                            // ran.
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(LocalProfile.this, getString(R.string.profile_activity_cover_changed), Toast.LENGTH_SHORT).show();
                            break;
                        // On 32 or 4 only the progress bar and a toast change; the header keeps
                        // its previous images.
                        case 32:
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(LocalProfile.this, getString(R.string.profile_activity_photo_change_error), Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(LocalProfile.this, LocalProfile.this.getString(R.string.error_in_server_connection), Toast.LENGTH_SHORT).show();
                            break;
                        // Other codes are ignored; returning true marks every message as handled.
                        default:break;
                    }
                    return true;
                }

            });
        }
	}
    /**
     * Creates the helpers and wraps the adapter with two headers (a blank spacer, then the profile
     * header) and two footers (the loading footer, then a spacer). List positions 0 and 1 are
     * therefore headers, and onScroll's totalItemCount counts four extra rows besides the posts.
     */
    private void Setup(){
        faCal = new FaCalendar(this);
        networkHandlerProfileObj = new NetworkHandler(this);
        oAuthHandlerProfile = new OAuthHandler(this);
        // Taken from the app controller; onStop clears this field and onResume fetches it again.
        imageLoader = AnarController.getInstance().getImageLoader();
        View header = getLayoutInflater().inflate(R.layout.profile_header, null);
        profileName = (TextView)header.findViewById(R.id.profile_name);
        profileStatus = (TextView)header.findViewById(R.id.profile_status);
        followerCount = (TextView)header.findViewById(R.id.profile_no_friends);
        followingCount = (TextView)header.findViewById(R.id.profile_no_follows);
        postCountTxt = (TextView)header.findViewById(R.id.post_count_txt);
        progressBar = (ProgressBar)header.findViewById(R.id.profile_progressBar);
        mProfileIV = (com.android.volley.toolbox.NetworkImageView)header.findViewById(R.id.profile_picture);
        // The placeholder shows while loading and also when the URL fails, so the avatar slot is
        // never empty.
        mProfileIV.setDefaultImageResId(R.drawable.no_pic_squar);
        mProfileIV.setErrorImageResId(R.drawable.no_pic_squar);
        mCover = (com.android.volley.toolbox.NetworkImageView)header.findViewById(R.id.profile_cover);
        // Same placeholder rule for the cover; ProfileData also sets no_cover directly when the
        // profile has no cover.
        mCover.setDefaultImageResId(R.drawable.no_cover);
        mCover.setErrorImageResId(R.drawable.no_cover);
        View emptyView = getLayoutInflater().inflate(R.layout.empty_layout, null);
        loadingFooter = getLayoutInflater().inflate(R.layout.loading_footer, null);
        mMainStreamAdapter = new MainStreamAdapter(LocalProfile.this);
        mProfileStream = (ListView)findViewById(R.id.profile_stream_list);
        mProfileStream.addHeaderView(emptyView);
        mProfileStream.addHeaderView(header);
        mProfileStream.setAdapter(mMainStreamAdapter);
        mProfileStream.addFooterView(loadingFooter);
        mProfileStream.addFooterView(getLayoutInflater().inflate(R.layout.empty_layout, null));

        // show a LinkedIn link on the profiles of known developer accounts
        String[] developerIds = {"534381a5be98f08f7100008a","5398b217b0b003c45745fd04",
                "542fc21cb0b003e91c7b5f10","4fde223bbe98f01f50000013"};
        // The two arrays are parallel: the id at index i pairs with the link at the same index, so
        // both must keep the same order and length.
        String[] developerLinkedIns = {"http://linkedin.com/in/sample-dev-one","http://linkedin.com/in/sample-dev-two",
                "http://linkedin.com/in/sample-dev-three","http://linkedin.com/in/sample-dev-four"};
        UserDetails userObj = new UserDetails(LocalProfile.this);
        String userId = userObj.returnUserId();
        TextView linkedInUrlTxt = (TextView)header.findViewById(R.id.linkedInTxt);
        LinearLayout linkedInLayout = (LinearLayout)header.findViewById(R.id.linkedInLayout);
        // If returnUserId gives null or an unlisted id, contains is false and the link section
        // keeps its layout visibility.
        if(Arrays.asList(developerIds).contains(userId)){
            // indexOf repeats the search to find the matching index; String.valueOf on a String
            // returns it as it is.
            String url = String.valueOf(developerLinkedIns[Arrays.asList(developerIds).indexOf(userId)]);
            linkedInUrlTxt.setText(url);
            linkedInLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	     MenuInflater inflater = getMenuInflater();
	     inflater.inflate(R.menu.profile_menu, menu);
	     return super.onCreateOptionsMenu(menu);
	 }
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item){
		 // Home is checked before any connectivity test so the user can always leave the screen,
		 // even offline.
		 if(item.getItemId() == android.R.id.home){
			 finish();
			 return true;
		 }
		 // Every other item needs both a network and a token; otherwise a no-internet dialog or a
		 // login prompt is shown instead.
		 if(networkHandlerProfileObj.isOnline()){
             if(oAuthHandlerProfile.tokenReturn()!=null){
                 switch(item.getItemId()){
                     case android.R.id.home:
                         finish();
                         break;
                     case R.id.profile_change_info:
                         startActivity(new Intent(this,ChangeSettings.class));
                         break;
                     case R.id.profile_change_prof_pic:
                         // photoType must be set before changePhoto because onActivityResult and
                         // SendFile read it later, after the picker returns.
                         photoType = "profilePicture";
                         changePhoto();
                         break;
                     case R.id.profile_change_cover_pic:
                         photoType = "coverProfilePicture";
                         changePhoto();
                         break;
                     case R.id.profile_change_number:{
                         Intent numberIntent = new Intent(this,ConfirmPhoneNumber.class);
                         numberIntent.putExtra("change_number","change_number");
                         startActivity(numberIntent);
                         break;
                     }case R.id.profile_blocked_users:
                         Intent intent = new Intent(this,BlockUsers.class);
                         startActivity(intent);
                         break;
                     default:break;
                 }
             }else {
                 oAuthHandlerProfile.loginPrompt(
                         getString(R.string.login_prompt_title_text),
                         getString(R.string.login_prompt_body_text),
                         getString(R.string.login_prompt_login_button),
                         getString(R.string.login_prompt_cancel_button));
             }
		 }else{
			 networkHandlerProfileObj.noInternetDialog(
					 getString(R.string.no_internet_dialog_title),
					 getString(R.string.no_internet_dialog_msg),
					 getString(R.string.setting_string_for_dialogbox),
					 getString(R.string.cancel_string_for_dialogbox));
		 }
		// Every path except Home falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	    }

        @Override
	    public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount){
		    int mLastItem = firstVisibleItem + visibleItemCount;
		    if(mLastItem == totalItemCount){
		        if((!mLoading) && (!isLast) && (userScrolled)){
                   if(networkHandlerProfileObj.isOnline()){
                       if(oAuthHandlerProfile.tokenReturn()!=null){
                           // The post count is hidden while paging and is shown again only by a
                           // first fetch.
                           postCountTxt.setVisibility(View.GONE);
                           mLoading = true;
                           // The footer is added again because StreamData removes it after each
                           // result; it is removed once more when this page arrives.
                           mProfileStream.addFooterView(loadingFooter);
                           StreamData getData = new StreamData("loadMore");
                           // The adapter keeps the next-page URL from the previous response; its
                           // access_token is swapped for the current token so a renewed token is
                           // used.
                           String nextUrl = mMainStreamAdapter.returnUrl();
                           nextUrl = oAuthHandlerProfile.replaceUriParam(Uri.parse(nextUrl),"access_token",oAuthHandlerProfile.tokenReturn());
                           // Because nextUrl is not null, StreamData requests it exactly as given
                           // instead of building a URI from a path.
                           getData.execute(new String[]{oAuthHandlerProfile.tokenReturn(),"20",nextUrl,null,null});
                       }
                   }
                }
		    }
	 }

        @Override
        public void onScrollStateChanged(AbsListView view,int scrollState){
            // 1 is SCROLL_STATE_TOUCH_SCROLL; the flag is never cleared, so after the first touch
            // every later end-of-list event can load more.
            if(scrollState == 1){
                userScrolled=true;
            }
        }
	 /**
	  * Shows the progress bar, then loads the full profile with activityCode 3. On success
	  * ProfileData does not hide the bar; StreamData.onPostExecute hides it, and ProfileData hides
	  * it only when its result is null.
	  */
	 private void GetData(){
        if(networkHandlerProfileObj.isOnline()&&(oAuthHandlerProfile.tokenReturn()!=null)){
            progressBar.setVisibility(View.VISIBLE);
            ProfileData getData = new ProfileData(3);
            getData.execute(new String[]{oAuthHandlerProfile.tokenReturn(),null,null,null,"/apps/appanar/user/profile",null,null});
        }
	 }

    /**
     * Refresh used on later resumes: activityCode 1 updates name, about text and counts only,
     * leaving avatar, cover and profileUrl unchanged.
     */
    public void GetChanges(){
        if(networkHandlerProfileObj.isOnline()&&(oAuthHandlerProfile.tokenReturn()!=null)){
            ProfileData getData = new ProfileData(1);
            getData.execute(new String[]{oAuthHandlerProfile.tokenReturn(),null,null,null,"/apps/appanar/user/profile",null,null});
        }
    }

    @SuppressLint("SdCardPath")
    public void changePhoto() {
        final AlertDialog.Builder pickPhotoSource = new AlertDialog.Builder(this);
        View PickPhotoDialog = getLayoutInflater().inflate(R.layout.abstract_dialog_with_listview, null);
        pickPhotoSource.setView(PickPhotoDialog);
        ListView lv = (ListView)PickPhotoDialog.findViewById(R.id.abstract_dialog_listview);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(this,R.array.photo_post_options_array,R.layout.abstract_listview_row);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        //Hardware component check
                        if(hardwareCameraSupport()){
                            newPhotoFileBig = new File(Environment
                                    .getExternalStorageDirectory().toString()
                                    + "/.anar/anar_profile_big.jpg");
                            // The hidden directory must exist before createNewFile; a failure
                            // there is only printed and the camera intent is still sent.
                            File anarDir = new File(Environment.getExternalStorageDirectory()+"/.anar");
                            if (!anarDir.exists()) {
                                anarDir.mkdirs();
                            }
                            try {
                                newPhotoFileBig.createNewFile();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Passing the file URI as EXTRA_OUTPUT makes the camera app write the
                            // full-size photo to that file instead of returning a small bitmap in
                            // the result intent.
                            changePhotoUri = Uri.fromFile(newPhotoFileBig);
                            Intent pickCamera = new Intent(
                                    MediaStore.ACTION_IMAGE_CAPTURE);
                            pickCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                                    changePhotoUri);
                            startActivityForResult(pickCamera, 55);
                            // photoDialog is already set here, because a row can only be clicked
                            // after show() at the end of this method has returned.
                            photoDialog.cancel();
                        } else{
                            Toast.makeText(LocalProfile.this, getString(R.string.no_camera_detected), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        Intent imageSource = new Intent(
                                Intent.ACTION_GET_CONTENT).setType("image/*");
                        // resolveActivity returns null when no app handles the request, which
                        // avoids an ActivityNotFoundException from startActivityForResult.
                        if (imageSource.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(imageSource, 56);
                            photoDialog.cancel();
                        } else {
                            Toast.makeText(LocalProfile.this,
                                    getString(R.string.no_app_found_for_image),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;

                }
            }
        });
        // The custom layout's title view exists only once the dialog is shown, so it is looked up
        // after show().
        photoDialog = pickPhotoSource.show();
        TextView titleTextView = (TextView) photoDialog.findViewById(R.id.dialog_title);
        titleTextView.setText(R.string.userphoto_popup_title);
        // getIdentifier returns 0 when the platform has no such view; findViewById then gives
        // null, which the check below skips.
        int dividerId = photoDialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = photoDialog.findViewById(dividerId);
        if(titleDivider != null){
            titleDivider.setBackgroundColor(Color.WHITE);
        }
    }

    @SuppressLint("SdCardPath")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 55:
                if (resultCode == RESULT_OK) {
                    // From KitKat on the crop step is skipped and the camera file is shrunk
                    // directly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        Bitmap anarSignupImgReturned = null;
                        BitmapFactory.Options signupBitmapOps = new BitmapFactory.Options();
                        // inSampleSize 2 halves width and height: a 4000x3000 photo decodes to
                        // 2000x1500, a quarter of the pixels and memory.
                        signupBitmapOps.inSampleSize = 2;
                        try{
                            anarSignupImgReturned = decodeChangedPhoto(signupBitmapOps);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        assert anarSignupImgReturned != null;
                        // decodeChangedPhoto gives null when the file can't be decoded, and a
                        // thrown exception leaves the variable null too; the toast is shown and
                        // break leaves the switch without uploading.
                        if(anarSignupImgReturned == null){
                            Toast.makeText(LocalProfile.this, getString(R.string.profile_activity_photo_change_error), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Quality 50 JPEG is written to anar_profile_small.jpg, replacing any
                        // earlier one; write failures are only printed and SendFile still runs.
                        anarSignupImgReturned.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
                        userPhotoFile = new File(Environment
                                .getExternalStorageDirectory().toString()
                                + "/.anar/anar_profile_small.jpg");
                        try{
                            userPhotoFile.createNewFile();
                            FileOutputStream fo = new FileOutputStream(userPhotoFile);
                            fo.write(bytes.toByteArray());
                            fo.close();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            // Bitmap.compress writes no EXIF data, so the orientation tag of the
                            // camera file is copied to the small file, letting a viewer that
                            // honours the tag rotate it like the original.
                            ExifInterface mExifOfBigFile = new ExifInterface(String.valueOf(newPhotoFileBig));
                            ExifInterface mExifOfSmallFile = new ExifInterface(String.valueOf(userPhotoFile));
                            mExifOfSmallFile.setAttribute(
                                    ExifInterface.TAG_ORIENTATION,
                                    mExifOfBigFile.getAttribute(ExifInterface.TAG_ORIENTATION));
                            mExifOfSmallFile.saveAttributes();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Uploads the small file with the photoType chosen in the menu.
                        SendFile();
                    }else{
                        try {
                            final Intent cropIntent = new Intent("com.android.camera.action.CROP");
                            // indicate image type and Uri
                            cropIntent.setDataAndType(changePhotoUri, "image/*");
                            // set crop properties here
                            cropIntent.putExtra("crop", "true");
                            // indicate aspect of desired crop
                            if(photoType.equals("profilePicture")){
                                // Avatars are cropped square; covers use 1.35:1, so a
                                // 1350-pixel-wide crop would be 1000 pixels tall.
                                cropIntent.putExtra("aspectX", 1);
                                cropIntent.putExtra("aspectY", 1);
                            }else if(photoType.equals("coverProfilePicture")){
                                cropIntent.putExtra("aspectX", 1.35);
                                cropIntent.putExtra("aspectY", 1);
                            }
                            // write the result to the output uri instead of returning bitmap data
                            cropIntent.putExtra("return-data", false);
                            // indicate output changePhotoUri
                            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, changePhotoUri);
                            // The crop activity writes over changePhotoUri and returns with code
                            // 57, where the same shrink and upload steps run.
                            startActivityForResult(cropIntent, 57);
                        } catch (ActivityNotFoundException e) {
                            {
                                // Without a crop activity the photo is shrunk and uploaded
                                // uncropped, by the same steps as the KitKat path.
                                Bitmap anarSignupImgReturned = null;
                                BitmapFactory.Options signupBitmapOps = new BitmapFactory.Options();
                                signupBitmapOps.inSampleSize = 2;
                                try{
                                    anarSignupImgReturned = decodeChangedPhoto(signupBitmapOps);
                                }catch(Exception e2){
                                    e2.printStackTrace();
                                }
                                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                assert anarSignupImgReturned != null;
                                if(anarSignupImgReturned == null){
                                    Toast.makeText(LocalProfile.this, getString(R.string.profile_activity_photo_change_error), Toast.LENGTH_SHORT).show();
                                    // This break leaves the switch, so nothing is uploaded.
                                    break;
                                }
                                anarSignupImgReturned.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
                                userPhotoFile = new File(Environment
                                        .getExternalStorageDirectory().toString()
                                        + "/.anar/anar_profile_small.jpg");
                                try{
                                    userPhotoFile.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(userPhotoFile);
                                    fo.write(bytes.toByteArray());
                                    fo.close();
                                }catch (Exception e2){
                                    e2.printStackTrace();
                                }
                                try {
                                    ExifInterface mExifOfBigFile = new ExifInterface(String.valueOf(newPhotoFileBig));
                                    ExifInterface mExifOfSmallFile = new ExifInterface(String.valueOf(userPhotoFile));
                                    mExifOfSmallFile.setAttribute(
                                            ExifInterface.TAG_ORIENTATION,
                                            mExifOfBigFile.getAttribute(ExifInterface.TAG_ORIENTATION));
                                    mExifOfSmallFile.saveAttributes();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                SendFile();
                            }
                        }
                    }
                }
                break;
            case 56:
                if (resultCode == RESULT_OK) {
                    // resolve the picked image to a file on disk
                    Uri galleryPhotoUri = data.getData();
                    // The picked file is uploaded as it is, without decoding, recompressing or
                    // cropping.
                    userPhotoFile = new File(ImageFilePath.getPath(LocalProfile.this,galleryPhotoUri));
                    // 2097152 bytes is 2 × 1024 × 1024 (2 MiB); a 3,000,000-byte image is rejected
                    // with a toast, and the field is cleared so no oversized file stays selected.
                    if(userPhotoFile.length()>2097152){
                        userPhotoFile=null;
                        Toast.makeText(LocalProfile.this,getString(R.string.invalid_data_error),Toast.LENGTH_SHORT).show();
                    }else{
                        SendFile();
                    }
                }
                break;
            case 57:
                // The crop result is read from changePhotoUri, where the crop activity wrote it.
                if(resultCode == RESULT_OK){
                    Bitmap anarSignupImgReturned = null;
                    BitmapFactory.Options signupBitmapOps = new BitmapFactory.Options();
                    signupBitmapOps.inSampleSize = 2;
                    try{
                        anarSignupImgReturned = decodeChangedPhoto(signupBitmapOps);
                    }catch(Exception e2){
                        e2.printStackTrace();
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    assert anarSignupImgReturned != null;
                    if(anarSignupImgReturned == null){
                        Toast.makeText(LocalProfile.this, getString(R.string.profile_activity_photo_change_error), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    anarSignupImgReturned.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
                    userPhotoFile = new File(Environment
                            .getExternalStorageDirectory().toString()
                            + "/.anar/anar_profile_small.jpg");
                    try{
                        userPhotoFile.createNewFile();
                        FileOutputStream fo = new FileOutputStream(userPhotoFile);
                        fo.write(bytes.toByteArray());
                        fo.close();
                    }catch (Exception e2){
                        e2.printStackTrace();
                    }
                    try {
                        // newPhotoFileBig is the file behind changePhotoUri, so its orientation
                        // tag now comes from the cropped image.
                        ExifInterface mExifOfBigFile = new ExifInterface(String.valueOf(newPhotoFileBig));
                        ExifInterface mExifOfSmallFile = new ExifInterface(String.valueOf(userPhotoFile));
                        mExifOfSmallFile.setAttribute(
                                ExifInterface.TAG_ORIENTATION,
                                mExifOfBigFile.getAttribute(ExifInterface.TAG_ORIENTATION));
                        mExifOfSmallFile.saveAttributes();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    SendFile();
                }
                break;
        }

    }

    /**
     * Starts the upload of userPhotoFile as photoType. The outcome comes back later as a message
     * to the handler set in onCreate, where codes 30, 31, 32 and 4 hide the progress bar shown
     * here.
     */
    public void SendFile(){
        if(networkHandlerProfileObj.isOnline()){
            if(oAuthHandlerProfile.tokenReturn()!=null){
                // With no file nothing happens, not even a toast.
                if (userPhotoFile != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    oAuthHandlerProfile.changePicture(oAuthHandlerProfile.tokenReturn(),photoType,userPhotoFile);
                }
            }else{
                oAuthHandlerProfile.loginPrompt(
                        getString(R.string.login_prompt_title_text),
                        getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),
                        getString(R.string.login_prompt_cancel_button));
            }
        }else{
            networkHandlerProfileObj.noInternetDialog(
                    getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }
	 /**
	  * Opens NewPost only when online with a token; otherwise the usual dialog or login prompt is
	  * shown.
	  */
	 public void Add(View view){
		 if(networkHandlerProfileObj.isOnline()){
             if(oAuthHandlerProfile.tokenReturn()!=null){
                 startActivity(new Intent(this,NewPost.class));
             }else{
                 oAuthHandlerProfile.loginPrompt(
                         getString(R.string.login_prompt_title_text),
                         getString(R.string.login_prompt_body_text),
                         getString(R.string.login_prompt_login_button),
                         getString(R.string.login_prompt_cancel_button));
             }
		 }else{
			 networkHandlerProfileObj.noInternetDialog(
					 getString(R.string.no_internet_dialog_title),
					 getString(R.string.no_internet_dialog_msg),
					 getString(R.string.setting_string_for_dialogbox),
					 getString(R.string.cancel_string_for_dialogbox));
		 }
	 }
	 /**
	  * First page of the user's posts: limit 10, no next URL, no userId. Its result removes the
	  * loading footer, shows the post count and attaches the scroll listener.
	  */
	 public void GetPosts(){
        if(networkHandlerProfileObj.isOnline()&&(oAuthHandlerProfile.tokenReturn()!=null)){
            StreamData getData = new StreamData("firstFetch");
            getData.execute(new String[]{oAuthHandlerProfile.tokenReturn(),"10",null,"/apps/appanar/post/fetch",null});
        }
	 }

	 @Override
		protected void onResume() {
		    super.onResume();
		    if(imageLoader == null)
		    {
		      imageLoader = AnarController.getInstance().getImageLoader();
		    }
            // The resume right after onCreate is skipped; later ones, for example returning from
            // ChangeSettings, refresh the header text through GetChanges.
            if(firstTime){
                firstTime = false;
            }else{
                GetChanges();
            }
		}
	 /**
	  * Opens FollowersPage with type "follower"; followingGet below differs only in passing
	  * "following".
	  */
	 public void followerGet(View view){
		 if(networkHandlerProfileObj.isOnline()){
             if(oAuthHandlerProfile.tokenReturn()!=null){
                 Intent intent = new Intent(this,FollowersPage.class);
                 intent.putExtra("type","follower");
                 startActivity(intent);
             }else{
                 oAuthHandlerProfile.loginPrompt(
                         getString(R.string.login_prompt_title_text),
                         getString(R.string.login_prompt_body_text),
                         getString(R.string.login_prompt_login_button),
                         getString(R.string.login_prompt_cancel_button));
             }
		 }else{
			 networkHandlerProfileObj.noInternetDialog(
					 getString(R.string.no_internet_dialog_title),
					 getString(R.string.no_internet_dialog_msg),
					 getString(R.string.setting_string_for_dialogbox),
					 getString(R.string.cancel_string_for_dialogbox));
		 }
	 }
	 public void followingGet(View view){
		 if(networkHandlerProfileObj.isOnline()){
             if(oAuthHandlerProfile.tokenReturn()!=null){
                 Intent intent = new Intent(this,FollowersPage.class);
                 intent.putExtra("type","following");
                 startActivity(intent);
             }else{
                 oAuthHandlerProfile.loginPrompt(
                         getString(R.string.login_prompt_title_text),
                         getString(R.string.login_prompt_body_text),
                         getString(R.string.login_prompt_login_button),
                         getString(R.string.login_prompt_cancel_button));
             }
		 }else{
			 networkHandlerProfileObj.noInternetDialog(
					 getString(R.string.no_internet_dialog_title),
					 getString(R.string.no_internet_dialog_msg),
					 getString(R.string.setting_string_for_dialogbox),
					 getString(R.string.cancel_string_for_dialogbox));
		 }
	 }
	/**
	 * Passes the tapped view to the adapter, which owns the comment retry logic.
	 */
	public void retryComment(View view){
		mMainStreamAdapter.retryComment(view);
	}
    /**
     * Fetches one page of posts off the main thread. Parameters by index: 0 token, 1 limit, 2 full
     * URL or null, 3 path used when the URL is null, 4 optional userId. fetchType "firstFetch" or
     * "loadMore" selects how onPostExecute uses the result.
     */
    private class StreamData extends AsyncTask<String,Void,JSONObject>{
		HttpClient anarHttpClient;
		InputStream is=null;
		JSONObject  jObj=null;
		String json = "",limit,accessToken,url,path,userID;
		HttpGet streamGet;
		URI uri;
		private String fetchType;
		
		public StreamData(String fetchType){
			this.fetchType = fetchType;
			// Each task gets its own client, so a task instance serves exactly one request.
			anarHttpClient = new DefaultHttpClient();
		}
		@Override
		protected JSONObject doInBackground(String... params) {
			accessToken = params[0];		
			limit = params[1];					
			url  = params[2];
			path = params[3];
			userID = params[4];
			try{
            	List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
				// The token is decoded first because URLEncodedUtils.format encodes values again;
				// a stored "%2B" would otherwise be sent as "%252B".
				streamParams.add(new BasicNameValuePair("access_token", URLDecoder.decode(accessToken,"UTF-8")));
				if(userID!=null){
					streamParams.add(new BasicNameValuePair("userId", userID));
				}
				streamParams.add(new BasicNameValuePair("limit", limit));
				// With no URL an https URI on port 443 is built from the path and the encoded
				// query; a given URL is used unchanged, already carrying its token and paging
				// parameters.
				if(url==null){
					uri = URIUtils.createURI("https", "social.example", 443, path,URLEncodedUtils.format(streamParams, "UTF-8"), null);
					streamGet = new HttpGet(uri);
				}else{
					streamGet = new HttpGet(url);
				}
				HttpResponse httpResponse = anarHttpClient.execute(streamGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();		
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}catch(ClientProtocolException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(URISyntaxException e){
				e.printStackTrace();
			}catch(Exception x){
                x.printStackTrace();
            }
			try{
				// A null stream makes the reader throw, which is caught and leaves json as ""; new
				// JSONObject("") then throws, so jObj stays null and onPostExecute takes its error
				// branch. Bytes are read as ISO-8859-1 with an 8-character buffer.
				BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder("");
				String line = null;
				String NL = System.getProperty("line.separator");
				while((line = in.readLine())!= null){
					sb.append(line).append(NL);
				}
				in.close();
				json = sb.toString();
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				jObj = new JSONObject(json);
			}catch(JSONException e){
				e.printStackTrace();
			}catch(Exception x){
                x.printStackTrace();
            }
			return jObj;
		} 
		@Override
        protected void onPostExecute(JSONObject result) {
			// Hides the bar that GetData showed, whichever request finishes first.
			if(progressBar.getVisibility() == View.VISIBLE){
				progressBar.setVisibility(View.GONE);
			}
			if(result!=null){
                try{
                    // First page: the loading footer is removed, the post count is shown,
                    // startProfile's return value decides whether more pages exist (false means
                    // last), and only now is the scroll listener attached.
                    if(fetchType.equals("firstFetch")){
                        mProfileStream.removeFooterView(loadingFooter);
                        if(result!=null){
                            String status;
                            status = result.getString("status");
                            if(status.equals("success")){
                                // The total from count_total is passed through translateNumber and
                                // followed by a fixed word.
                                postCountTxt.setText(faCal.translateNumber(result.getString("count_total"))+" پست");
                                postCountTxt.setVisibility(View.VISIBLE);
                                isLast = !mMainStreamAdapter.startProfile(result);
                                mProfileStream.setOnScrollListener(LocalProfile.this);
                            }else if((!result.isNull("error")) && (status.equals("error"))
                                    && (result.getString("error").equals("authentication_required"))){
                                oAuthHandlerProfile.tokenChecker();
                                Toast.makeText(getApplication(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }else if(fetchType.equals("loadMore")){
                        if(result!=null){
                            String status;
                            status = result.getString("status");
                            if(status.equals("success")){
                                // add reports whether the page added posts; false marks the list
                                // as complete.
                                boolean added = mMainStreamAdapter.add(result);
                                // The first visible row and its pixel offset are saved and
                                // restored, so appending rows does not move what the user sees; a
                                // top of -40 means that row is scrolled 40 pixels above the list
                                // edge.
                                int index = mProfileStream.getFirstVisiblePosition();
                                View firstChild = mProfileStream.getChildAt(0);
                                int top = ((firstChild == null) ? 0 : firstChild.getTop());
                                mProfileStream.setSelectionFromTop(index,top);
                                mLoading = false;
                                isLast = !added;
                            }else if((!result.isNull("error")) && (status.equals("error"))
                                    && (result.getString("error").equals("authentication_required"))){
                                // The current handler is wrapped: code 1000 clears mLoading and
                                // isLast so paging can resume, and every other code goes to the
                                // previous handler so photo-change results are still handled.
                                // Until 1000 arrives, mLoading stays true and no page is
                                // requested.
                                final Handler previousHandler = oAuthHandlerProfile.oAuthHandler;
                                oAuthHandlerProfile.oAuthHandler = new Handler(new Handler.Callback(){
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        if(message.what == 1000){
                                            mLoading=false;
                                            isLast=false;
                                        }else if(previousHandler != null){
                                            previousHandler.dispatchMessage(message);
                                        }
                                        return true;
                                    }});
                                oAuthHandlerProfile.tokenChecker();
                                Toast.makeText(LocalProfile.this, getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // For every parsed load-more result, successful or not, the footer is
                        // removed and the list redrawn.
                        mProfileStream.removeFooterView(loadingFooter);
                        mMainStreamAdapter.notifyDataSetChanged();
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }catch(Exception x){
                    x.printStackTrace();
                }
            }else{
                // A failed or unparseable response closes the screen for both fetch types.
                Toast.makeText(LocalProfile.this,LocalProfile.this.getString(R.string.error_in_server_connection),Toast.LENGTH_LONG).show();
                LocalProfile.this.finish();
            }
		}
	}
	/**
	 * Fetches profile data off the main thread. Parameters by index: 0 token, 1 id, 2 limit, 3
	 * full URL or null, 4 path, 5 activity type, 6 user id; a null activity type gives a query of
	 * just access token and id. activityCode 3 also loads images, while 1 updates text and counts
	 * only.
	 */
	public class ProfileData extends AsyncTask<String,Void,JSONObject>{
		JSONObject  jObj=null;
		HttpGet streamGet;
		HttpClient anarHttpClient;
		URI uri;
		InputStream is=null;
		String json = "",limit,accessToken,url,path,activityType,title,type;
		private int activityCode;

        public ProfileData(int activity){
			anarHttpClient = new DefaultHttpClient();
			activityCode = activity;
		}

        @Override
		protected JSONObject doInBackground(String... params) {
			accessToken = params[0];		
			type = params[1];					
			limit = params[2];					
			url  = params[3];
			path = params[4];
			activityType = params[5];
			title = params[6];
			try{
            	List<NameValuePair> streamParams = new ArrayList<NameValuePair>();
                //URLDecode accesstoken to fetch posts properly
				if(accessToken!=null){
					accessToken = URLDecoder.decode(accessToken,"UTF-8");
				}
				// Every caller in this class passes a null index 5, so only the else branch runs
				// here.
				if(activityType!=null){
					streamParams.add(new BasicNameValuePair("access_token", accessToken));
					streamParams.add(new BasicNameValuePair("userId", title));
					streamParams.add(new BasicNameValuePair("limit", limit));
					streamParams.add(new BasicNameValuePair("offset", null));
				}else{
					streamParams.add(new BasicNameValuePair("access_token", accessToken));
					streamParams.add(new BasicNameValuePair("id", type));
				}
				if(url==null){
					uri = URIUtils.createURI("https", "social.example", 443, path,URLEncodedUtils.format(streamParams, "UTF-8"), null);
					streamGet = new HttpGet(uri);
				}else{
					streamGet = new HttpGet(url);
				}
				HttpResponse httpResponse = anarHttpClient.execute(streamGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();		
			}catch(UnsupportedEncodingException e){
				e.printStackTrace();
			}catch(ClientProtocolException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}catch(URISyntaxException e){
				e.printStackTrace();
			}catch(Exception x){
                x.printStackTrace();
            }
			try{
				BufferedReader in = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder("");
				String line = null;
				String NL = System.getProperty("line.separator");
				while((line = in.readLine())!= null){
					sb.append(line).append(NL);
				}
				in.close();
				json = sb.toString();
			}catch(Exception x){
                x.printStackTrace();
            }
			try{
				jObj = new JSONObject(json);
			}catch(JSONException e){
				e.printStackTrace();
			}catch(Exception x){
                x.printStackTrace();
            }
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// On success the name, about text and both counts are set; the about line is made
			// visible only when the profile has one, otherwise it keeps its previous state.
			if(result!=null){
                try{
                    if(result.getString("status").equals("success")){
                        JSONObject tempJ = result.getJSONObject("user");
                        String userName = tempJ.getString("fullName");
                        profileName.setText(userName);
                        if(!tempJ.isNull("about")){
                            profileStatus.setText(tempJ.getString("about"));
                            profileStatus.setVisibility(View.VISIBLE);
                        }
                        followerCount.setText(faCal.translateNumber(result.getString("followerCount"))+" ");
                        followingCount.setText(faCal.translateNumber(result.getString("followingCount"))+" ");
                        // Only the full load (activityCode 3) sets the avatar and profileUrl, and
                        // sets the cover or the no_cover drawable when the profile has no cover.
                        if(activityCode==3){
                            String url = tempJ.getJSONObject("profilePicture").getString("url");
                            profileUrl = url;
                            mProfileIV.setImageUrl(url,imageLoader);
                            tempJ = result.getJSONObject("user");
                            if(!tempJ.isNull("coverProfilePicture")){
                                url = tempJ.getJSONObject("coverProfilePicture").getString("url");
                                mCover.setImageUrl(url,imageLoader);
                            }else{
                                mCover.setImageResource(R.drawable.no_cover);
                            }
                        }
                    }else if(result.getString("status").equals("error")){
                        // An expired token closes the screen after tokenChecker; other error
                        // responses change nothing.
                        if((!result.isNull("error")) && (result.getString("error").equals("authentication_required"))){
                            oAuthHandlerProfile.tokenChecker();
                            Toast.makeText(getApplication(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                }catch(Exception x){
                    // Any missing field, such as fullName, stops the update there; views set
                    // before the failure keep their new values.
                    x.printStackTrace();
                }
            }else{
                // Unlike StreamData, a failed profile load only hides the bar and shows a toast;
                // the screen stays open.
                progressBar.setVisibility(View.GONE);
                Toast.makeText(LocalProfile.this,LocalProfile.this.getString(R.string.error_in_server_connection),Toast.LENGTH_LONG).show();
            }
		}
	}
    public boolean hardwareCameraSupport(){
        // Checks for the standard camera feature; changePhoto offers the camera path only when it
        // is present.
        return(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }
    private Bitmap decodeChangedPhoto(BitmapFactory.Options options) throws IOException {
        // Reads whatever the camera or crop activity wrote to changePhotoUri. A missing file
        // throws FileNotFoundException, which callers catch; decodeStream returns null for data it
        // can't decode, and the finally block closes the stream even when decoding throws.
        InputStream photoStream = getContentResolver().openInputStream(Uri.parse(String.valueOf(changePhotoUri)));
        try{
            return BitmapFactory.decodeStream(photoStream, null, options);
        }finally{
            if(photoStream != null){
                photoStream.close();
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // onResume fetches the loader again before images are set.
        imageLoader = null;
    }

    /**
     * Does nothing until a full profile load has stored the avatar URL.
     */
    public void showFullImage(View view){
        if(profileUrl!=null){
            openMagnifyDialog(profileUrl);
        }
    }

    private void openMagnifyDialog(String url){
        // Full-screen, untitled dialog showing the image at url with the shared imageLoader; the
        // download and share buttons are hidden, and only the back button, which dismisses it, is
        // active.
        final Dialog dialog = new Dialog(this,R.style.AnarTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoomlayout);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        NetworkImageView zoomImage = (NetworkImageView)dialog.getWindow().findViewById(R.id.zoom_volley_image);
        zoomImage.setImageUrl(url, imageLoader);
        ImageView downloadBtn = (ImageView)dialog.findViewById(R.id.download_btn);
        downloadBtn.setVisibility(View.GONE);
        ImageView backBtn = (ImageView)dialog.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ImageView shareBtn = (ImageView)dialog.findViewById(R.id.share_btn);
        shareBtn.setVisibility(View.GONE);
        dialog.show();
    }
}
