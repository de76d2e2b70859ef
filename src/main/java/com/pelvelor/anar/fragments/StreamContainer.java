/*
 * Builds the stream screen's header and hosts a child StreamFragment in the container view. The
 * header holds a profile picture, location text, a category filter icon, a new-post button and a
 * notice for unverified users. onAttach creates the network, OAuth, location and verification
 * helpers and wires Handlers for their callbacks. It then starts a location lookup when
 * permission, a location source and a network are all available, and registers a receiver that
 * reloads the profile picture. Most header taps pass through the same online, logged-in and
 * verified checks, and onDestroy stops location updates and unregisters the receiver.
 */
package com.pelvelor.anar.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.ConfirmPhoneNumber;
import com.pelvelor.anar.NewPost;
import com.pelvelor.anar.LocalProfile;
import com.pelvelor.anar.LocationFinder;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.dataUtils.VerificationHandler;

public class StreamContainer extends Fragment implements View.OnClickListener{

    /**
     * Null until addMainFragment runs, either from onCreateView or from setUserVisibleHint;
     * triggerRetry checks it for null before use.
     */
    private StreamFragment streamFragment;
    private ImageView streamFilter;
    private NetworkImageView profile;
    private TextView location;

    /**
     * The filter and receiver are created in onAttach and used by register; registered is set
     * there so onDestroy unregisters only after a registration was made.
     */
    private IntentFilter filter;
    private ChangePicReceiver cpReceiver;
    private boolean registered = false;

    // service objects initialized at onAttach
    private NetworkHandler networkHandlerStreamContainerObj;
    private OAuthHandler oAuthHandlerStreamContainerObj;
    private LocationFinder locationFinder;
    private VerificationHandler verificationHandler;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // init service objects
        networkHandlerStreamContainerObj = new NetworkHandler(activity);
        oAuthHandlerStreamContainerObj = new OAuthHandler(activity);
        locationFinder = new LocationFinder(activity);
        verificationHandler = new VerificationHandler(activity);

        cpReceiver = new ChangePicReceiver();
        filter = new IntentFilter();

        // Message code 1 from the LocationFinder calls getLocation to show the found location; any
        // other code is ignored but still reported as handled by returning true.
        locationFinder.baseHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        getLocation();
                        break;
                }
                return true;
            }
        });

        // Code 3 shows a wrong email or password toast and code 4 a server connection error toast;
        // other codes are consumed silently.
        oAuthHandlerStreamContainerObj.oAuthHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 3:
                        Toast.makeText(getActivity(), getString(R.string.wrong_email_or_password), Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(getActivity(), getString(R.string.error_in_server_connection), Toast.LENGTH_SHORT).show();
                        break;
                }
                return true;
            }
        });

        // From API 23 location is a runtime permission and must be checked here; below 23 it is
        // granted at install, so the lookup starts directly.
        if (Build.VERSION.SDK_INT>=23){
            if(ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                // When the permission was requested before and the platform reports that no
                // rationale should be shown, the user is sent to this app's details screen in
                // Settings. Otherwise the permission is requested with code 61. That result is
                // delivered to the host activity, not this fragment, because the request is made
                // through the activity.
                SharedPreferences permPref = getActivity().getSharedPreferences("permissionPref", Context.MODE_PRIVATE);
                if (permPref.getBoolean("locationAsked", false)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)){
                    new AlertDialog.Builder(getActivity())
                            .setMessage("\u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u0631\u0633\u06cc\u200c \u0628\u0647 \u0627\u06cc\u0646 \u0628\u062e\u0634\u060c \u0648\u0627\u0631\u062f \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0634\u062f\u0647 \u0648 \u0627\u0632 \u0642\u0633\u0645\u062a Permissions \u06af\u0632\u06cc\u0646\u0647\u0654 Location \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f.")
                            .setPositiveButton("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0646\u062f\u0631\u0648\u06cc\u062f",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            })
                            .show();
                }else {
                    permPref.edit().putBoolean("locationAsked", true).apply();
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            61);
                }
            }else {
                // A lookup starts only when a location source is enabled and the device is online;
                // otherwise nothing is requested and the header text is left unchanged.
                if (locationFinder.locationSourceEnabled()) {
                    if (networkHandlerStreamContainerObj.isOnline())
                            locationFinder.findCurrentLocation();
                }
            }
        }else
            if (locationFinder.locationSourceEnabled()) {
                if (networkHandlerStreamContainerObj.isOnline())
                    locationFinder.findCurrentLocation();
            }

        // Registration happens on every attach, and onDestroy undoes it on the same host activity.
        register();
    }
    /**
     * Reads the stored picture URL from the "userPref" preferences; with no URL the view keeps the
     * no_pic placeholder set in onCreateView. It needs the profile view, so it works only once
     * onCreateView has run; ChangePicReceiver calls it again after a change broadcast.
     */
    private void getProfileImage(){
        SharedPreferences pref=getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        String url=pref.getString("userUrl",null);
        if (url!=null){
            ImageLoader imageLoader= AnarController.getInstance().getImageLoader();
            profile.setImageUrl(url,imageLoader);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.stream_container, container, false);
        ImageView newPostButton = (ImageView) v.findViewById(R.id.newpost_button);
        profile = (NetworkImageView) v.findViewById(R.id.newpost_picure);
        // Default and error images are both no_pic, so a missing, loading or failed picture shows
        // the same placeholder.
        profile.setDefaultImageResId(R.drawable.no_pic);
        profile.setErrorImageResId(R.drawable.no_pic);
        location = (TextView) v.findViewById(R.id.stream_location_text);
        streamFilter = (ImageView) v.findViewById(R.id.stream_cat_option);
        TextView verificationTV = (TextView) v.findViewById(R.id.not_verified_tv);
        verificationTV.setOnClickListener(this);

        newPostButton.setOnClickListener(this);
        profile.setOnClickListener(this);
        location.setOnClickListener(this);
        streamFilter.setOnClickListener(this);

        // If the container is already visible, the child stream is added now; otherwise
        // setUserVisibleHint adds it when the fragment becomes visible.
        if (isVisible()) {
            addMainFragment();
        }
        getProfileImage();
        // The unverified notice appears only for a logged-in user whose account is not verified.
        // Logged-out users keep the visibility from the layout.
        if (oAuthHandlerStreamContainerObj.tokenReturn()!=null) {
            if (!verificationHandler.isVerified()){
                verificationTV.setVisibility(View.VISIBLE);
            }
        }
        return v;
    }

    /**
     * Copies the shared LocationFinder.tmpLocation into the header only while a location source is
     * enabled; otherwise the previous text stays.
     */
    private void getLocation() {
        if (locationFinder.locationSourceEnabled())
            location.setText(LocationFinder.tmpLocation);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Code 60 matches the NewPost launch in onClick. The stream refreshes only when a
            // post was actually created (RESULT_OK) and the user is online and logged in. Any
            // failure, such as no stream fragment yet, is logged rather than thrown.
            if (requestCode == 60){
                if (resultCode == Activity.RESULT_OK) {
                    if (networkHandlerStreamContainerObj.isOnline())
                        if (oAuthHandlerStreamContainerObj.tokenReturn()!=null)
                            streamFragment.getNewPosts();
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The notice is tappable without any checks and opens phone confirmation with the
            // "count" extra set to "not_count".
            case R.id.not_verified_tv:
                Intent i = new Intent(getActivity(),ConfirmPhoneNumber.class);
                i.putExtra("count","not_count");
                startActivity(i);
                break;

            // Each guarded header action checks in this order: online, then logged in, then
            // verified. The first check that fails picks the dialog, for example an offline user
            // gets the no-internet dialog even when logged out. REORDER_TO_FRONT brings an
            // existing LocalProfile forward instead of stacking a new one.
            case R.id.newpost_picure:
                if (networkHandlerStreamContainerObj.isOnline()) {
                    if (oAuthHandlerStreamContainerObj.tokenReturn()!=null) {
                        if(verificationHandler.isVerified()){
                            Intent intent = new Intent(getActivity(), LocalProfile.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }else{
                            verificationHandler.notVerifiedDialogue();
                        }
                    } else {
                        oAuthHandlerStreamContainerObj.loginPrompt(getString(R.string.login_prompt_title_text),
                                getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),
                                        getString(R.string.login_prompt_cancel_button));
                    }
                } else {
                    networkHandlerStreamContainerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                            getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox),
                                    getString(R.string.cancel_string_for_dialogbox));
                }
                break;

            case R.id.newpost_button:
                // The new post screen opens with no online or login check. Request code 60 is the
                // one onActivityResult matches, and starting it from the fragment routes the
                // result back here.
                startActivityForResult(new Intent(getActivity(), NewPost.class), 60);
                break;

            case R.id.stream_location_text:
                if (networkHandlerStreamContainerObj.isOnline()) {
                    if (oAuthHandlerStreamContainerObj.tokenReturn()!=null) {
                        if(verificationHandler.isVerified()){
                            // The location text, once the checks pass, opens the system location
                            // source settings so the user can turn a provider on.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }else{
                            verificationHandler.notVerifiedDialogue();
                        }
                    } else {
                        oAuthHandlerStreamContainerObj.loginPrompt(getString(R.string.login_prompt_title_text),
                                getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),
                                getString(R.string.login_prompt_cancel_button));
                    }
                } else {
                    networkHandlerStreamContainerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                            getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox),
                            getString(R.string.cancel_string_for_dialogbox));
                }
                break;

            case R.id.stream_cat_option:
                if (networkHandlerStreamContainerObj.isOnline()) {
                    if (oAuthHandlerStreamContainerObj.tokenReturn()!=null) {
                        if(verificationHandler.isVerified()){
                            // The category menu belongs to the child stream; this fragment only
                            // guards access and later shows the chosen icon through
                            // changeCatImage.
                            streamFragment.riseCategoryMenu();
                        }else{
                            verificationHandler.notVerifiedDialogue();
                        }
                    } else {
                        oAuthHandlerStreamContainerObj.loginPrompt(getString(R.string.login_prompt_title_text),
                                getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button),
                                getString(R.string.login_prompt_cancel_button));
                    }
                } else {
                    networkHandlerStreamContainerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                            getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox),
                            getString(R.string.cancel_string_for_dialogbox));
                }
                break;
        }
    }
    /**
     * Maps category codes to icons: 1 public, 2 place, 3 group. Any other value, such as 0 or 4,
     * falls back to the public icon, the same as 1.
     */
    public void changeCatImage(int type){
        switch (type){
            case 1:
                streamFilter.setImageResource(R.drawable.ic_public_white_24dp);
                break;
            case 2:
                streamFilter.setImageResource(R.drawable.ic_place_white_24dp);
                break;
            case 3:
                streamFilter.setImageResource(R.drawable.ic_group_white_24dp);
                break;
            default:
                streamFilter.setImageResource(R.drawable.ic_public_white_24dp);
                break;
        }
    }
    /**
     * An inner class, so it can call getProfileImage on this fragment. Any exception during the
     * reload is printed and swallowed, so a broadcast that arrives before the view exists does not
     * throw out of onReceive.
     */
    public class ChangePicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
               getProfileImage();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Registers with the host activity rather than the fragment, so the receiver keeps working
     * while this fragment's view is rebuilt. It must be unregistered from the same activity, which
     * onDestroy does.
     */
    public void register(){
        registered=true;
        filter.addAction("com.pelvelor.anar.PIC_CHANGE");
        getActivity().registerReceiver(cpReceiver,filter);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Location updates are stopped first so the finder does not keep posting to baseHandler
        // after the fragment is gone.
        locationFinder.stopUpdates();
        if (registered)
            getActivity().unregisterReceiver(cpReceiver);
    }

    /**
     * Each call creates a new StreamFragment, adds it to the child fragment manager under
     * R.id.container with the tag "streamFragment", and points the field at it. Because the
     * transaction goes on the back stack, Back removes the stream before leaving the container.
     * commit is asynchronous, so the field is set before the child is actually attached.
     */
    public void addMainFragment(){
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        streamFragment = new StreamFragment();
        ft.add(R.id.container, streamFragment, "streamFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Forwards a retry only when the stream exists and is marked visible to the user; otherwise
     * the tap is dropped.
     */
    public void triggerRetry(View v){
        if (streamFragment != null && streamFragment.getUserVisibleHint())
            streamFragment.retryComment(v);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if ( streamFragment == null) {
                addMainFragment();
            }
        }
    }
}
