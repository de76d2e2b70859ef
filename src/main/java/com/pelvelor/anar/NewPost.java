/*
 * Composes and submits a new post. Option lists for place, activity, people and mood come either
 * from a JSON string extra or from a server fetch by GetNewPostData, and they are kept both as raw
 * JSONArrays and as lists of JSONObjects. Action shows one option fragment at a time in a shared
 * container. Each fragment reports its selection back through its SendData callback, which stores
 * it, toggles an indicator icon and rebuilds the animated typewriter preview. A photo can come
 * from the camera or the gallery, and location is looked up in the background through
 * LocationFinder's static fields. makeNewPost first runs finishUp to turn the stored selections
 * into ids and texts, then hands everything to OAuthHandler.makePost, whose Handler reports the
 * outcome and closes the screen on success.
 */
package com.pelvelor.anar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.pelvelor.anar.asyncAbstracts.NewPostTokenAsync;
import com.pelvelor.anar.dataUtils.ImageFilePath;
import com.pelvelor.anar.fragments.CircleFragment;
import com.pelvelor.anar.fragments.DoingFragment;
import com.pelvelor.anar.fragments.FreeTextFragment;
import com.pelvelor.anar.fragments.MoodFragment;
import com.pelvelor.anar.fragments.WhereFragment;
import com.pelvelor.anar.fragments.WithFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SendData callback of all six option fragments, so every fragment pushes its
 * current selection back into this activity's fields instead of the activity reading it from them.
 */
public class NewPost extends ActionBarActivity implements CircleFragment.SendData,
                                                   FreeTextFragment.SendData,
                                                   DoingFragment.SendData,
                                                   WhereFragment.SendData,
                                                   WithFragment.SendData,
                                                   MoodFragment.SendData{

    /**
     * True until the first Action call; that call hides the default image and text and then sets
     * this to false, so the hiding runs once.
     */
    private boolean firstClick = true;
    private LinearLayout mPlaceHolder;
    private LinearLayout mActivityHolder;
    private LinearLayout mPeopleHolder;
    private LinearLayout mMoodHolder;
    private LinearLayout mFreeTextHolder;
    private LinearLayout mCircleHolder;
    private ImageView mDefaultImage;
    private TextView mDefaultText;
    private ImageView location_select0;
    private ImageView location_select1;
    private ImageView location_select2;
    private ImageView location_select3;
    private ImageView location_select4;
    private ImageView location_select5;
    private ImageView location_select6;
    private ImageView coverImg;
    private ImageView blackCover;
    private ProgressBar waitingForLocation;
    private TextView pinnedLocation;
    /**
     * Name of the tab shown now, set by Action to freetext, where, doing, with, moods or circle;
     * addNew reads it to decide which fragment receives a new item.
     */
    private String sectionName = null;
    private FragmentManager fm;
    /**
     * Each fragment is created on the first visit to its tab and is hidden or shown after that,
     * never replaced, so its state survives switching tabs.
     */
    private Fragment whereFragment, doingFragment,moodFragment, freeTextFragment, circleFragment, withFragment;
    /**
     * Fragment visible now, hidden before the next one is shown; it is null when the last tab
     * opened had no data and so created no fragment.
     */
    private Fragment currentFragment;
    /**
     * The final* fields and moodID are outputs of finishUp, reset to the empty string on every
     * call; makeNewPost treats length 0 as not chosen.
     */
    private String moodID = "";
    private String finalWhere = "";
    private String finalWhat = "";
    private String finalWhatID = "";
    private String finalWhereID = "";
    private String finalWho = "";
    private LocationFinder locationFinder;
    private TextView typeWriter;
    /**
     * Preview texts reported by the fragments; they stay null until a fragment reports, and
     * setTypeWriter leaves out any part that is null.
     */
    private String whereString = null;
    private String whatString = null;
    private String freeTextStr = null;
    /**
     * Starts as "1" and is replaced by the trimmed text from CircleFragment; it is sent to
     * makePost unchanged.
     */
    private String cicleStr ="1";
    private String withString = null;
    /**
     * Filled from the JSON by checkData or GetNewPostData, then replaced by the list each fragment
     * passes back, so finishUp matches selections against whatever the fragment sent last.
     */
    private ArrayList<JSONObject> mPlaceList = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> mActList = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> mMoodList = new ArrayList<JSONObject>();
    private ArrayList<JSONObject> mPeopleList = new ArrayList<JSONObject>();
    /**
     * Raw option arrays; Action serialises one of them into a fragment's arguments under the key
     * "array".
     */
    public JSONArray jArrayMood;
    public JSONArray jArrayWho;
    public JSONArray jArrayWhere;
    public JSONArray jArrayWhat ;
    /**
     * Selections reported by the fragments. finishUp compares place and activity entries with
     * "id", people entries with "title" and mood entries with "name". It uses only the first entry
     * for mood, place and activity, but every entry for people.
     */
    public ArrayList<String> mPlacePositionArray = new ArrayList<String>();
    public ArrayList<String> mActPositionArray = new ArrayList<String>();
    public ArrayList<String> mPeoplePositionArray = new ArrayList<String>();
    public ArrayList<String> mMoodPositionArray = new ArrayList<String>();
    /**
     * Ids of selected people whose type is "user"; finishUp clears this list and rebuilds it each
     * time, then copies it into mentions.
     */
    public ArrayList<String> finalMentions = new ArrayList<>();
    private String[] mentions;
    private OAuthHandler oAuthHandlerNewPostObj;
    private NetworkHandler networkHandlerNewPostObj;
    private ProgressDialog newPostDialog;
    private ProgressBar loadingProgressBar;
    private ImageLoader imageLoader;
    /**
     * Parallel arrays from resources: the drawable name at index i in moodNames belongs to the key
     * at index i in moodCodes.
     */
    private String[] moodCodes ;
    private String[] moodNames ;
    private ImageView moodImage;
    private Dialog chooseMediaSource;
    /**
     * File URI handed to the camera as EXTRA_OUTPUT; onActivityResult reads the photo back from it
     * for request code 55.
     */
    private Uri postPhotoUri;
    /**
     * The big file is the camera's full-size output; the small file is what gets uploaded, and
     * null means no photo is attached.
     */
    private File postPhotoFileBig, postPhotoFileSmall;
    /**
     * Camera photo decoded at half size, kept only to be re-encoded; onDestroy recycles it.
     */
    Bitmap anarPostImgReturned = null;
    private ImageView cameraIcon;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup must run before the two Handler assignments below and before checkData, because it
        // creates locationFinder, oAuthHandlerNewPostObj, the network helper and the progress bar
        // that getJSON uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newpost);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().hide();
        Setup();
        checkData();

        //handler that receives the name of the found location
        locationFinder.baseHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only what == 1 is handled: it swaps the spinner for the location name
                // LocationFinder stored in its static tmpLocation. Other codes are ignored but
                // still count as handled.
                switch(msg.what){
                    case 1:
                        waitingForLocation.setVisibility(View.GONE);
                        pinnedLocation.setText(LocationFinder.tmpLocation);
                        pinnedLocation.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });

        //handle post results and error modes
        oAuthHandlerNewPostObj.oAuthHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Result codes from a makePost call. Cases 4, 8 and 5 each show a different toast
                // and dismiss the dialog but leave the activity open so the user can try again.
                // The dialog object is kept so makeNewPost can show it once more.
                switch (msg.what){

                    case 4:
                        Toast.makeText(NewPost.this,getString(R.string.error_in_server_connection),Toast.LENGTH_SHORT).show();
                        if(newPostDialog != null){
                            newPostDialog.dismiss();
                        }
                        break;

                    case 8://invalid data
                        Toast.makeText(NewPost.this.getApplication(),getString(R.string.invalid_data_error),Toast.LENGTH_SHORT).show();
                        if(newPostDialog != null){
                            newPostDialog.dismiss();
                        }
                        break;

                    case 5:
                        Toast.makeText(NewPost.this.getApplication(),getString(R.string.please_try_again_toast),Toast.LENGTH_SHORT).show();
                        if(newPostDialog != null){
                            newPostDialog.dismiss();
                        }
                        break;

                    // On code 7 the caller receives RESULT_OK. The dialog is dismissed and
                    // released before finish so no dialog window outlives the activity.
                    case 7:
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK,returnIntent);
                        if(newPostDialog != null){
                            newPostDialog.dismiss();
                            newPostDialog = null;
                        }
                        finish();
                        break;

                }
                return true;
            }
        });
    }

    /**
     * Click handler for the six tab holders. Each case selects its own holder, deselects the other
     * five, hides the current fragment, and then either shows the existing target fragment or
     * creates and adds it. Tabs that need option data create their fragment only when the list is
     * non-empty. For example, while mPlaceList is still empty the where tab shows nothing and
     * leaves currentFragment null; a later click, once GetNewPostData has filled the list, creates
     * the fragment.
     */
    public void Action(View v){
        if(firstClick) {
            mDefaultImage.setVisibility(View.GONE);
            mDefaultText.setVisibility(View.GONE);
            // The views are dropped after hiding because firstClick guarantees they are never
            // touched again.
            mDefaultImage = null;
            mDefaultText = null;
            firstClick = false;
        }
        switch(v.getId()){
            case R.id.newpost_freetext_holder:
                v.setSelected(true);
                mPlaceHolder.setSelected(false);
                mPeopleHolder.setSelected(false);
                mMoodHolder.setSelected(false);
                mActivityHolder.setSelected(false);
                mCircleHolder.setSelected(false);
                sectionName = "freetext";
                // The fragment is added with a tag on the first visit and only shown on later
                // visits, so typed free text is kept between tab switches.
                FragmentTransaction ft = fm.beginTransaction();
                if(currentFragment !=null){
                    ft.hide(currentFragment);
                }
                if(freeTextFragment != null){
                    ft.show(freeTextFragment);
                }
                else{
                    freeTextFragment = new FreeTextFragment();
                    ft.add(R.id.newpost_container,freeTextFragment,"freeTextFragment");
                }
                ft.commit();
                currentFragment = freeTextFragment;
                break;
            case R.id.newpost_place_holder:
                v.setSelected(true);
                mActivityHolder.setSelected(false);
                mPeopleHolder.setSelected(false);
                mMoodHolder.setSelected(false);
                mFreeTextHolder.setSelected(false);
                mCircleHolder.setSelected(false);
                sectionName = "where";
                FragmentTransaction ftWhere = fm.beginTransaction();
                if(currentFragment !=null){
                    ftWhere.hide(currentFragment);
                }
                if(whereFragment != null){
                    ftWhere.show(whereFragment);
                }
                else if(mPlaceList.size() > 0){
                    Bundle bundle = new Bundle();
                    bundle.putString("array", jArrayWhere.toString());
                    whereFragment = new WhereFragment();
                    whereFragment.setArguments(bundle);
                    ftWhere.add(R.id.newpost_container,whereFragment,"whereFragment");
                }
                ftWhere.commit();
                // Stays null if nothing was added above, so the next tab click has nothing to
                // hide.
                currentFragment = whereFragment;
                break;
            case R.id.newpost_activity_holder:
                v.setSelected(true);
                mPlaceHolder.setSelected(false);
                mPeopleHolder.setSelected(false);
                mMoodHolder.setSelected(false);
                mFreeTextHolder.setSelected(false);
                mCircleHolder.setSelected(false);
                sectionName = "doing";
                FragmentTransaction ftDoing = fm.beginTransaction();
                if(currentFragment !=null){
                    ftDoing.hide(currentFragment);
                }
                if(doingFragment != null){
                    ftDoing.show(doingFragment);
                }
                else if(mActList.size() > 0){
                    Bundle bundle = new Bundle();
                    bundle.putString("array", jArrayWhat.toString());
                    doingFragment = new DoingFragment();
                    doingFragment.setArguments(bundle);
                    ftDoing.add(R.id.newpost_container,doingFragment,"doingFragment");
                }
                ftDoing.commit();
                currentFragment = doingFragment;
                break;
            case R.id.newpost_people_holder:
                v.setSelected(true);
                mActivityHolder.setSelected(false);
                mPlaceHolder.setSelected(false);
                mMoodHolder.setSelected(false);
                mFreeTextHolder.setSelected(false);
                mCircleHolder.setSelected(false);
                sectionName = "with";
                FragmentTransaction ftWith = fm.beginTransaction();
                if(currentFragment !=null){
                    ftWith.hide(currentFragment);
                }
                if(withFragment != null){
                    ftWith.show(withFragment);
                }
                else if(mPeopleList.size() > 0){
                    Bundle bundle = new Bundle();
                    bundle.putString("array", jArrayWho.toString());
                    withFragment = new WithFragment();
                    withFragment.setArguments(bundle);
                    ftWith.add(R.id.newpost_container,withFragment,"withFragment");
                }
                ftWith.commit();
                currentFragment = withFragment;
                break;
            case R.id.newpost_mood_holder:
                v.setSelected(true);
                mActivityHolder.setSelected(false);
                mPeopleHolder.setSelected(false);
                mPlaceHolder.setSelected(false);
                mFreeTextHolder.setSelected(false);
                mCircleHolder.setSelected(false);
                sectionName = "moods";
                FragmentTransaction ftMood = fm.beginTransaction();
                if(currentFragment !=null){
                    ftMood.hide(currentFragment);
                }
                if(moodFragment != null){
                    ftMood.show(moodFragment);
                }
                else if(mMoodList.size() > 0){
                    Bundle bundle = new Bundle();
                    bundle.putString("array", jArrayMood.toString());
                    moodFragment = new MoodFragment();
                    moodFragment.setArguments(bundle);
                    ftMood.add(R.id.newpost_container,moodFragment,"moodFragment");
                }
                ftMood.commit();
                currentFragment = moodFragment;
                break;
            case R.id.newpost_circle_holder:
                v.setSelected(true);
                mPlaceHolder.setSelected(false);
                mPeopleHolder.setSelected(false);
                mMoodHolder.setSelected(false);
                mActivityHolder.setSelected(false);
                mFreeTextHolder.setSelected(false);
                sectionName = "circle";
                FragmentTransaction ftCircle = fm.beginTransaction();
                if(currentFragment !=null){
                    ftCircle.hide(currentFragment);
                }
                if(circleFragment != null){
                    ftCircle.show(circleFragment);
                }
                else{
                    circleFragment = new CircleFragment();
                    ftCircle.add(R.id.newpost_container,circleFragment,"circleFragment");
                }
                ftCircle.commit();
                currentFragment = circleFragment;
                break;
        }
    }

    private void Setup(){

        // Creates the helpers and the sending dialog, and binds every view the other methods use;
        // nothing here depends on option data.
        locationFinder = new LocationFinder(this);
        oAuthHandlerNewPostObj = new OAuthHandler(this);
        networkHandlerNewPostObj = new NetworkHandler(this);
        newPostDialog = new ProgressDialog(this);
        newPostDialog.setTitle(null);
        newPostDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_circle));
        newPostDialog.setMessage(getString(R.string.new_post_sending_dialog));
        newPostDialog.isIndeterminate();
        // Not cancelable, so the user cannot close it while a post is in flight; only the OAuth
        // result handler dismisses it.
        newPostDialog.setCancelable(false);
        imageLoader = AnarController.getInstance().getImageLoader();
        loadingProgressBar = (ProgressBar)findViewById(R.id.newpost_loading_progressbar);
        mDefaultImage = (ImageView)findViewById(R.id.newpost_default_image);
        mDefaultText = (TextView)findViewById(R.id.newpost_default_text);
        mPlaceHolder = (LinearLayout)findViewById(R.id.newpost_place_holder);
        mActivityHolder = (LinearLayout)findViewById(R.id.newpost_activity_holder);
        mPeopleHolder = (LinearLayout)findViewById(R.id.newpost_people_holder);
        mMoodHolder = (LinearLayout)findViewById(R.id.newpost_mood_holder);
        mFreeTextHolder = (LinearLayout)findViewById(R.id.newpost_freetext_holder);
        mCircleHolder = (LinearLayout)findViewById(R.id.newpost_circle_holder);
        location_select0 = (ImageView)findViewById(R.id.location_select0);
        location_select1 = (ImageView)findViewById(R.id.location_select1);
        location_select2 = (ImageView)findViewById(R.id.location_select2);
        location_select3 = (ImageView)findViewById(R.id.location_select3);
        location_select4 = (ImageView)findViewById(R.id.location_select4);
        location_select5 = (ImageView)findViewById(R.id.location_select5);
        location_select6 = (ImageView)findViewById(R.id.location_select6);
        coverImg = (ImageView)findViewById(R.id.coverimg);
        blackCover = (ImageView)findViewById(R.id.black_cover);
        waitingForLocation = (ProgressBar)findViewById(R.id.newpost_waiting_location);
        pinnedLocation = (TextView)findViewById(R.id.newpost_location_text);
        typeWriter = (TextView)findViewById(R.id.textView1);
        cameraIcon = (ImageView)findViewById(R.id.post_camera_icon);
        final ImageView cursor = (ImageView)findViewById(R.id.newpost_cursor);
        // The profile picture URL is read from the private "userPref" preferences; no_pic serves
        // as both the placeholder and the error image.
        final SharedPreferences userPrefs = getSharedPreferences("userPref", Context.MODE_PRIVATE);
        com.android.volley.toolbox.NetworkImageView profPic = (com.android.volley.toolbox.NetworkImageView)findViewById(R.id.newpost_picure);
        profPic.setDefaultImageResId(R.drawable.no_pic);
        profPic.setErrorImageResId(R.drawable.no_pic);
        profPic.setImageUrl(userPrefs.getString("userUrl",null), imageLoader);
        // Fades from opaque to transparent in 200 ms and reverses forever, so the cursor blinks
        // with a 400 ms cycle (200 ms out, 200 ms back).
        Animation startAnim = new AlphaAnimation(1.0f, 0.0f); //blinking cursor
        startAnim.setDuration(200);
        startAnim.setInterpolator(new LinearInterpolator());
        startAnim.setRepeatCount(Animation.INFINITE);
        startAnim.setRepeatMode(Animation.REVERSE);
        cursor.startAnimation(startAnim);
        moodImage = (ImageView)findViewById(R.id.newpost_mood);
        fm = getSupportFragmentManager();
        //mood keys and their matching drawable names
        Resources res = getResources();
        // checkMood finds a key's index in moodCodes and uses that same index in moodNames, so the
        // two resource arrays must stay the same length and order.
        moodCodes = res.getStringArray(R.array.mood_keys);
        moodNames = res.getStringArray(R.array.mood_names);
    }

    /**
     * Shows a dialog listing photo_post_options_array, where position 0 opens the camera and
     * position 1 opens the gallery. The shown dialog is stored in chooseMediaSource so the list's
     * click handler can close it after launching an app.
     */
    public void takePostImage(View view){
        AlertDialog.Builder pickPhotoSource = new AlertDialog.Builder(this);
        View convertView = getLayoutInflater().inflate(R.layout.abstract_dialog_with_listview,null);
        pickPhotoSource.setView(convertView);
        final ListView lv = (ListView)convertView.findViewById(R.id.abstract_dialog_listview);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.photo_post_options_array,
                R.layout.abstract_listview_row);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // Makes sure the hidden .anar folder exists on external storage and
                        // creates an empty anar_post_big.jpg. It passes that file's URI to the
                        // camera so the full-size photo is written there. Request code 55 routes
                        // the result to the camera branch.
                        if(hardwareCameraSupport()){
                            postPhotoFileBig = new File(Environment.getExternalStorageDirectory() + "/.anar/"
                                    + "anar_post_big" + ".jpg");
                            File anarDir = new File(Environment.getExternalStorageDirectory()+"/.anar");
                            if(!anarDir.exists()){
                                //noinspection ResultOfMethodCallIgnored
                                anarDir.mkdirs();
                            }
                            try {
                                //noinspection ResultOfMethodCallIgnored
                                postPhotoFileBig.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }catch (Exception x){
                                x.printStackTrace();
                            }
                            postPhotoUri = Uri.fromFile(postPhotoFileBig);
                            Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startCamera.putExtra(MediaStore.EXTRA_OUTPUT,postPhotoUri);
                            startActivityForResult(startCamera, 55);
                            // The dialog closes only after a launch; when no camera is present it
                            // stays open so the gallery can still be chosen.
                            chooseMediaSource.cancel();
                        }
                        else{
                            Toast.makeText(NewPost.this,getString(R.string.no_camera_detected),Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        // Checking resolveActivity first avoids starting an intent that no
                        // installed app handles; request code 56 routes the result to the gallery
                        // branch.
                        Intent imageSource = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                        if (imageSource.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(imageSource, 56);
                            chooseMediaSource.cancel();
                        } else {
                            Toast.makeText(NewPost.this,getString(R.string.no_app_found_for_image),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        });
        // The title view is looked up after show because it lives in the dialog's view. The
        // platform title divider is found by resource name and may not exist, hence the null
        // check.
        chooseMediaSource = pickPhotoSource.show();
        TextView txt = (TextView) chooseMediaSource.findViewById(R.id.dialog_title);
        txt.setText(R.string.postphoto_popup_title);
        Resources res = chooseMediaSource.getContext().getResources();
        int dividerId = res.getIdentifier("android:id/titleDivider",null,null);
        View divider = chooseMediaSource.findViewById(dividerId);
        if(divider != null){
            divider.setBackgroundColor(Color.WHITE);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Camera branch. inSampleSize 2 halves each dimension, so a 4000x3000 photo decodes as
        // 2000x1500, a quarter of the pixels. That bitmap is then re-encoded as JPEG at quality 50
        // into anar_post_small.jpg, which becomes the upload file.
        if(requestCode == 55 && resultCode == Activity.RESULT_OK){

            BitmapFactory.Options inputBitmapOptions = new BitmapFactory.Options();
            inputBitmapOptions.inSampleSize = 2;

            InputStream photoStream = null;
            try {
                photoStream = getContentResolver().
                        openInputStream(Uri.parse(String.valueOf(postPhotoUri)));
                anarPostImgReturned = BitmapFactory.decodeStream(photoStream,
                        null, inputBitmapOptions);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (Exception x){
                x.printStackTrace();
            }finally {
                if(photoStream != null){
                    try {
                        photoStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // If decoding failed, the method returns here and postPhotoFileSmall keeps whatever it
            // held before, including a photo picked earlier.
            if(anarPostImgReturned == null){
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            assert anarPostImgReturned != null;
            anarPostImgReturned.compress(Bitmap.CompressFormat.JPEG, 50, bytes);

            // Fixed path: each new camera photo overwrites the previous small file.
            String tempPath = Environment.getExternalStorageDirectory() + "/.anar/"
                    + "anar_post_small" + ".jpg";
            postPhotoFileSmall = new File(tempPath);
            try {
                //noinspection ResultOfMethodCallIgnored
                postPhotoFileSmall.createNewFile();
                FileOutputStream fo = new FileOutputStream(postPhotoFileSmall);
                try {
                    fo.write(bytes.toByteArray());
                } finally {
                    fo.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception x){
                x.printStackTrace();
            }

            // Re-encoding through Bitmap.compress writes no EXIF data, so the orientation tag is
            // copied from the big file into the small one. Viewers can then still rotate the image
            // correctly.
            ExifInterface mExifOfBigFile=null, mExifOfSmallFile=null;
            try {
                mExifOfBigFile = new ExifInterface(String.valueOf(postPhotoFileBig));
                mExifOfSmallFile = new ExifInterface(String.valueOf(postPhotoFileSmall));
                mExifOfSmallFile.setAttribute(ExifInterface.TAG_ORIENTATION,
                        mExifOfBigFile.getAttribute(ExifInterface.TAG_ORIENTATION));
                mExifOfSmallFile.saveAttributes();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // 2097152 bytes is 2 * 1024 * 1024, i.e. 2 MiB. A larger file is dropped with a toast.
            // Otherwise the small file is decoded for the cover preview, the photo indicator
            // location_select1 is shown and the camera icon is marked selected.
            if(postPhotoFileSmall.length() > 2097152){
                postPhotoFileSmall = null;
                Toast.makeText(this,getString(R.string.invalid_data_error),Toast.LENGTH_SHORT).show();
            }
            else{
                Bitmap photo = BitmapFactory.decodeFile(tempPath);
                blackCover.setVisibility(View.VISIBLE);
                coverImg.setImageBitmap(photo);
                coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                location_select1.setVisibility(View.VISIBLE);
                cameraIcon.setSelected(true);
            }

        }

        // Gallery branch: it runs whenever data came back, and the chosen file itself is uploaded
        // without re-encoding, under the same 2 MiB limit.
        if (requestCode == 56 && data != null){
            Bitmap photo = null;
            Uri galleryPhotoUri = data.getData();
            try{
                // ImageFilePath.getPath turns the content URI into a file path. If that yields
                // null, new File throws before the assignment, the catch logs it, and
                // postPhotoFileSmall keeps its earlier value.
                String tempPath = ImageFilePath.getPath(this, galleryPhotoUri);
                postPhotoFileSmall = new File(tempPath);
                if(postPhotoFileSmall.length() > 2097152){
                    Toast.makeText(this,getString(R.string.invalid_data_error),Toast.LENGTH_SHORT).show();
                    postPhotoFileSmall = null;

                }
                else{
                    // Only the preview is decoded at half size; the upload still uses the original
                    // file.
                    BitmapFactory.Options inputBitmapOptions = new BitmapFactory.Options();
                    inputBitmapOptions.inSampleSize = 2;
                    if (galleryPhotoUri != null)
                        photo = BitmapFactory.decodeFile(tempPath,inputBitmapOptions);
                    blackCover.setVisibility(View.VISIBLE);
                    coverImg.setImageBitmap(photo);
                    coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    location_select1.setVisibility(View.VISIBLE);
                    cameraIcon.setSelected(true);

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }


    private void checkData(){
        // With extras present, the four arrays are read from the "json" string extra; without
        // extras, the options are fetched from the server. If "json" is missing or malformed, the
        // parse throws, both catches swallow it, the lists stay empty and no fetch is started. If
        // a later key such as "doing" is missing, jArrayWhere is already set but none of the lists
        // is filled.
        if(getIntent().getExtras() != null){
            String tokens = getIntent().getStringExtra("json");
            JSONObject mainJson;
            try {
                mainJson = new JSONObject(tokens);
                jArrayWhere = mainJson.getJSONArray("where");
                jArrayWhat = mainJson.getJSONArray("doing");
                jArrayWho = mainJson.getJSONArray("with");
                jArrayMood = mainJson.getJSONArray("moods");
                for(int i = 0; i<jArrayWhere.length();i++){
                    JSONObject obj = jArrayWhere.getJSONObject(i);
                    mPlaceList.add(obj);
                }
                for(int i = 0; i<jArrayWhat.length();i++){
                    JSONObject obj = jArrayWhat.getJSONObject(i);
                    mActList.add(obj);
                }
                for(int i = 0; i<jArrayWho.length();i++){
                    JSONObject obj = jArrayWho.getJSONObject(i);
                    mPeopleList.add(obj);
                }
                for(int i = 0; i<jArrayMood.length();i++){
                    JSONObject obj = jArrayMood.getJSONObject(i);
                    mMoodList.add(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else
            getJSON();
    }

    public void askForLocation(View v){
        // Toggles the location. When one is pinned, it is cleared and "don't send location" is
        // shown. When none is pinned, onResume is called to start a new lookup. Both need the
        // device online, the sendLocation preference on and a location source enabled; each failed
        // condition shows its own dialog or toast.
        if(networkHandlerNewPostObj.isOnline()){
            if(checkLocationPreferences()){
                if(locationFinder.locationSourceEnabled()){
                    if(LocationFinder.tmpLocation != null){
                        waitingForLocation.setVisibility(View.GONE);
                        pinnedLocation.setText(getString(R.string.dont_send_location));
                        location_select6.setVisibility(View.GONE);
                        pinnedLocation.setVisibility(View.VISIBLE);
                        LocationFinder.tmpLocation = null;
                    }
                    else
                        onResume();
                }
                else{
                    //No Location services
                    locationFinder.noLocationSourceDialog(getString(R.string.location_dialog_title),
                            getString(R.string.location_dialog_message),
                            getString(R.string.setting_string_for_dialogbox),
                            getString(R.string.cancel_string_for_dialogbox));
                }
            }
            else{
                //Location preference is turned off
                Toast.makeText(this,getString(R.string.location_is_off_from_preferences),Toast.LENGTH_SHORT ).show();
                // Clearing the static location here means makeNewPost sends no location.
                LocationFinder.tmpLocation = null;
            }
        }
        else{
            networkHandlerNewPostObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    public boolean checkLocationPreferences(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing "sendLocation" key counts as true, so location is used until the user turns it
        // off.
        return prefs.getBoolean("sendLocation", true);
    }

    //Get new post options from server
    private void getJSON(){
        // Starts a GetNewPostData fetch with the stored token and shows the loading bar, which
        // onPostExecute hides. Without a token a login prompt appears instead, and the option
        // lists stay empty.
        if(networkHandlerNewPostObj.isOnline()){
            if(oAuthHandlerNewPostObj.tokenReturn() != null){
                GetNewPostData task = new GetNewPostData();
                task.execute(oAuthHandlerNewPostObj.tokenReturn());
                loadingProgressBar.setVisibility(View.VISIBLE);
            }
            else
                oAuthHandlerNewPostObj.loginPrompt(getString(R.string.login_prompt_title_text),getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),getString(R.string.login_prompt_cancel_button));
        }
        else
            networkHandlerNewPostObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));

    }
    //Type writer content StartAnimations
    private void StartAnimations(String text){
        // The animation is reloaded on every call with its duration forced to 100 ms;
        // clearAnimation before starting makes every update replay the fade from the beginning.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim.setDuration(100);
        anim.reset();
        typeWriter.setText(text);
        typeWriter.clearAnimation();
        typeWriter.startAnimation(anim);
    }
    //Update Typewriter text
    private void setTypeWriter(){
        // Builds the preview sentence in a fixed order: free text, then place, then people, then
        // activity, each after its own fixed prefix word. A part is left out when it is null, and
        // free text is also left out when blank. For example, free text "hi" and place "park" give
        // "hi " + place prefix + "park". People and activity parts start with a space, while the
        // place part relies on the free text's trailing space.
        String mMainString = "";
        if(freeTextStr != null && !freeTextStr.equals("") && freeTextStr.trim().length() != 0){
            mMainString +=  freeTextStr + " ";
        }
        // The three prefixes are literal words placed before their parts; they are not read from
        // resources.
        String wherePrefix = "\u062a\u0648\u06cc ";
        if(whereString != null){
            mMainString+= wherePrefix + whereString;
        }
        String withPrefix = "\u0628\u0627 ";
        if(withString != null){
            mMainString+= " " + withPrefix + withString;
        }
        String whatPrefix = "\u062f\u0627\u0631\u0645 ";
        if(whatString != null){
            mMainString += " " + whatPrefix + whatString;
        }
        StartAnimations(mMainString);
    }

    private void finishUp(){
        // Every output is reset first, so values from an earlier, failed attempt are not resent
        // when the user taps send again.
        finalWhat = "";
        finalWhere = "";
        moodID = "";
        finalWhatID = "";
        finalWhereID = "";
        finalWho = "";
        finalMentions.clear();
        //get mood id
        if( mMoodPositionArray.size() > 0){
            String var = mMoodPositionArray.get(0);
            for (JSONObject mood: mMoodList){
                JSONObject item = mood;
                try {
                    String dataNames = item.getString("name");
                    if(var.equals(dataNames)){
                        String id = item.getString("id");
                        moodID = id;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
        // get place
        if(mPlacePositionArray.size() > 0 ){
            String var = mPlacePositionArray.get(0);
            for (JSONObject place: mPlaceList){
                JSONObject item = place;
                try {
                    String dataNames = item.getString("id");
                    if(var.equals(dataNames)){
                        if (var.startsWith("random")){
                            String id = item.getString("title");
                            finalWhere = id;
                        }
                        else{
                            finalWhereID = var;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
        //get action
        if(mActPositionArray.size() > 0){
            String var = mActPositionArray.get(0);
            for (JSONObject act: mActList){
                JSONObject item = act;
                try {
                    String dataNames = item.getString("id");
                    if(var.equals(dataNames)){
                        if (var.startsWith("random")){
                            String id = item.getString("title");
                            finalWhat = id;
                        }
                        else
                            finalWhatID = var;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
        //get people
        if (mPeoplePositionArray.size() > 0){
            for (String aMPeoplePositionArray : mPeoplePositionArray) {
                String var = aMPeoplePositionArray;
                for (JSONObject person : mPeopleList) {
                    JSONObject item = person;
                    try {
                        String dataNames = item.getString("title");
                        if (var.equals(dataNames)) {
                            String id = item.getString("id");
                            if(!id.equals("")){
                                String type = item.getString("type");
                                if(type.equals("user"))
                                    finalMentions.add(id);
                                else
                                    finalWho = id;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            }
        }
        // mentions is never null after this call, which makeNewPost relies on when it checks
        // mentions.length.
        mentions = finalMentions.toArray(new String[finalMentions.size()]);
    }

    public void makeNewPost(View v){
        // finishUp must run before the checks below, because they read the ids and the mentions
        // array it produces.
        finishUp();
        if(networkHandlerNewPostObj.isOnline()){
            if(oAuthHandlerNewPostObj.tokenReturn() != null){
                // Refuses to post when nothing at all is set: no mood, location, place, activity,
                // people, mentions, photo or free text. Free text counts here whenever its length
                // is non-zero, even if it is only spaces.
                if(moodID.length() == 0 && LocationFinder.tmpLocation == null
                        && finalWhere.length() == 0 && finalWhereID.length() == 0
                        && finalWhat.length() == 0
                        && finalWhatID.length() == 0 && finalWho.length() == 0
                        && mentions.length == 0 && postPhotoFileSmall == null
                        && (freeTextStr == null || freeTextStr.length() == 0))
                    Toast.makeText(this,getString(R.string.newpost_select_atleast),Toast.LENGTH_SHORT).show();
                else{
                    // The two makePost calls differ only in whether the upload file is passed.
                    // Location comes from LocationFinder's static longitude, latitude and
                    // tmpLocation fields, and tmpLocation is null when no location should be sent.
                    // The dialog stays up until the OAuth handler receives a result code.
                    if(postPhotoFileSmall == null){
                        newPostDialog.show();
                        oAuthHandlerNewPostObj.makePost(oAuthHandlerNewPostObj.tokenReturn(), "1", moodID,
                                LocationFinder.mLong, LocationFinder.mLat, LocationFinder.tmpLocation, "where", finalWhere,
                                finalWhereID, "doing", finalWhat, finalWhatID, finalWho, freeTextStr, cicleStr, mentions);
                    }
                    else{
                        newPostDialog.show();
                        oAuthHandlerNewPostObj.makePost(oAuthHandlerNewPostObj.tokenReturn(), "1", moodID,
                                LocationFinder.mLong, LocationFinder.mLat, LocationFinder.tmpLocation, postPhotoFileSmall, "where", finalWhere,
                                finalWhereID, "doing", finalWhat, finalWhatID, finalWho, freeTextStr, cicleStr, mentions);
                    }
                }
            }
            else
                oAuthHandlerNewPostObj.loginPrompt(getString(R.string.login_prompt_title_text),getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button),getString(R.string.login_prompt_cancel_button));
        }
        else
            networkHandlerNewPostObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
    }

    public void addNew(View v){
        // Forwards the add button only to the doing or where fragment, and only while that tab is
        // active and its fragment exists; on other tabs it does nothing.
        if("doing".equals(sectionName) && doingFragment != null){
            ((DoingFragment) doingFragment).addNewItem();
        }
        else if("where".equals(sectionName) && whereFragment != null) {
            ((WhereFragment) whereFragment).addNewItem();
        }
    }

    /**
     * Handles the server's option data. It hides the loading bar first, then on status "success"
     * reads the four arrays from the "acts" object and appends their entries to the lists. For any
     * other status it checks for an authentication error. If jSon is null, the first getString
     * throws and the catch logs it, but the bar is already hidden.
     */
    private class GetNewPostData extends NewPostTokenAsync{
        /**
         * Holds the "acts" object only while parsing and is released afterwards.
         */
        private JSONObject mainJson = null;
        @Override
        protected void onPostExecute(JSONObject jSon) {
            super.onPostExecute(jSon);
            try {
                loadingProgressBar.setVisibility(View.GONE);
                if(jSon.getString("status").equals("success")){
                    mainJson = jSon.getJSONObject("acts");
                    jArrayWhere = mainJson.getJSONArray("where");
                    jArrayWhat = mainJson.getJSONArray("doing");
                    jArrayWho = mainJson.getJSONArray("with");
                    jArrayMood = mainJson.getJSONArray("moods");
                    for(int i = 0; i<jArrayWhere.length();i++){
                        JSONObject obj = jArrayWhere.getJSONObject(i);
                        mPlaceList.add(obj);
                    }
                    for(int i = 0; i<jArrayWhat.length();i++){
                        JSONObject obj = jArrayWhat.getJSONObject(i);
                        mActList.add(obj);
                    }
                    for(int i = 0; i<jArrayWho.length();i++){
                        JSONObject obj = jArrayWho.getJSONObject(i);
                        mPeopleList.add(obj);
                    }
                    for(int i = 0; i<jArrayMood.length();i++){
                        JSONObject obj = jArrayMood.getJSONObject(i);
                        mMoodList.add(obj);
                    }
                    mainJson = null;
                }
                else{
                    //authentication required: check the token and close
                    if(!jSon.isNull("error"))
                        if(jSon.getString("status").equals("error")
                                && jSon.getString("error").equals("authentication_required")){
                            oAuthHandlerNewPostObj.tokenChecker();
                            finish();
                        }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With the preference on, a location source enabled and the device online, the spinner
        // shows and a lookup starts; its result arrives in baseHandler as what == 1. With the
        // preference off, "don't send location" is shown and the static location is cleared. With
        // the preference on but no source or no network, nothing changes.
        if(checkLocationPreferences()){
            if(locationFinder.locationSourceEnabled() && networkHandlerNewPostObj.isOnline()){
                //try to find a good location if possible
                waitingForLocation.setVisibility(View.VISIBLE);
                pinnedLocation.setVisibility(View.GONE);
                locationFinder.findCurrentLocation();
                location_select6.setVisibility(View.VISIBLE);
            }
        }
        else{
            waitingForLocation.setVisibility(View.GONE);
            pinnedLocation.setText(getString(R.string.dont_send_location));
            location_select6.setVisibility(View.GONE);
            pinnedLocation.setVisibility(View.VISIBLE);
            LocationFinder.tmpLocation = null;
        }

        // onStop releases the image loader, so it is fetched again from AnarController here.
        if(imageLoader == null )
            imageLoader = AnarController.getInstance().getImageLoader();
    }
    //Get doing info for Typewriter
    @Override
    public void startSequenceDoing(ArrayList<String> posList, String text, ArrayList<JSONObject> actList) {
        // Adopts the activity list and selection passed back by DoingFragment. The indicator
        // location_select3 is shown only while something is selected, and the preview is rebuilt.
        mActList = actList;
        mActPositionArray = posList;
        if(mActPositionArray.size() > 0)
            location_select3.setVisibility(View.VISIBLE);
        else
            location_select3.setVisibility(View.GONE);
        whatString = text;
        setTypeWriter();
    }
    //Get location for Typewriter
    @Override
    public void startSequenceWhere(ArrayList<String> posList, String text, ArrayList<JSONObject> actList) {
        // Same for places: takes over the list and selection, toggles location_select2 and
        // rebuilds the preview.
        mPlaceList = actList;
        mPlacePositionArray = posList;
        if(mPlacePositionArray.size() > 0)
            location_select2.setVisibility(View.VISIBLE);
        else
            location_select2.setVisibility(View.GONE);
        whereString = text;
        setTypeWriter();
    }
    //Get people info for Typewriter
    @Override
    public void startSequenceWith(ArrayList<String> posList, String text, ArrayList<JSONObject> actList) {
        // Same for people: takes over the list and selection, toggles location_select4 and
        // rebuilds the preview.
        mPeopleList = actList;
        mPeoplePositionArray = posList;
        if(mPeoplePositionArray.size() > 0)
            location_select4.setVisibility(View.VISIBLE);
        else
            location_select4.setVisibility(View.GONE);
        withString = text;
        setTypeWriter();
    }
    //Get mood info for Typewriter
    @Override
    public void startSequenceMood(ArrayList<String> posList, String id) {
        // Stores the selected mood names, toggles location_select5 and lets checkMood update the
        // mood image; the mood takes no part in the preview sentence.
        mMoodPositionArray = posList;
        if(mMoodPositionArray.size() > 0){
            location_select5.setVisibility(View.VISIBLE);
        }
        else{
            location_select5.setVisibility(View.GONE);
        }
        checkMood(id);
    }

    public void checkMood(String tokenId){

        // Finds the index of tokenId in moodCodes and shows the drawable named at that index in
        // moodNames, found with getIdentifier. If the key is missing, moodPos stays 0 and the
        // first mood's image is shown. With keys {a, b} and names {x, y}, id "b" shows drawable y.
        // With no selection, resource 0 clears the image.
        if( mMoodPositionArray.size() > 0) {
            int moodPos = 0;
            for (int i = 0; i < moodCodes.length; i++) {
                String dataNames = moodCodes[i];
                if (tokenId.equals(dataNames))
                    moodPos = i;
            }
            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.bounce);
            moodImage.setImageResource(getResources().getIdentifier(moodNames[moodPos],"drawable",
                    getPackageName()));
            moodImage.startAnimation(anim1);
        }
        else
            moodImage.setImageResource(0);
    }

    public boolean hardwareCameraSupport(){
        PackageManager pm = getPackageManager();
        // FEATURE_CAMERA reports a back-facing camera, so a device with only a front camera gets
        // the "no camera" toast.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    public void startSequenceFreeText(String text) {
        // The indicator appears only for non-blank text, but the text is stored either way;
        // setTypeWriter skips it when blank.
        if(text.trim().length() != 0 && !text.equals("")){
            location_select0.setVisibility(View.VISIBLE);
        }
        else{
            location_select0.setVisibility(View.GONE);
        }
        freeTextStr = text;
        setTypeWriter();
    }

    @Override
    public void startSequenceCircle(String text) {
        // Trimmed before storing, so surrounding spaces never reach makePost.
        cicleStr = text.trim();
    }

    public void close(View v){
        finish();
    }

    @Override
    protected void onStop() {
        // The image loader reference is dropped while the activity is stopped; onResume gets it
        // again.
        super.onStop();
        imageLoader = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops location updates so LocationFinder does not keep running after the screen is gone.
        // Then recycles the half-size camera bitmap; the cover preview uses a separately decoded
        // bitmap, not this one.
        locationFinder.stopUpdates();
        if(anarPostImgReturned != null){
            anarPostImgReturned.recycle();
        }
    }
}
