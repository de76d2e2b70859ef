/*
 * Builds the header of the "more" screen: the user's name, profile picture and verification badge,
 * read from the "userPref" preferences, above a child MoreFragment. onAttach creates the helpers.
 * onCreateView binds the views, fills them through getUserData and registers a receiver for the
 * PIC_CHANGE action, which refills them. The child fragment is added at most once, either on view
 * creation if already visible or when setUserVisibleHint reports visibility. Clicking the header
 * opens the profile or login screen, and clicking the badge opens phone confirmation or login.
 */
package com.pelvelor.anar.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.ConfirmPhoneNumber;
import com.pelvelor.anar.LocalProfile;
import com.pelvelor.anar.Login;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.dataUtils.VerificationHandler;

public class MoreContainer extends Fragment implements  View.OnClickListener{
    private ChangePicReceiver cpReceiver;
    private IntentFilter filter;
    /**
     * Set by register(), so onDestroy only unregisters a receiver that was registered.
     */
    private boolean registered = false;
    private NetworkHandler networkHandlerMoreContainerObj;
    private Button active_btn;
    private SharedPreferences userPrefs;
    private VerificationHandler verificationHandler;
    private NetworkImageView profilePic;
    private TextView userName;
    /**
     * Stays null until addMainFragment runs; setUserVisibleHint checks it so the child is added
     * only once.
     */
    private MoreFragment moreFragment;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        networkHandlerMoreContainerObj = new NetworkHandler(activity);
        cpReceiver = new ChangePicReceiver();
        filter = new IntentFilter();
        verificationHandler = new VerificationHandler(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.more_container, container, false);
        RelativeLayout profileLayout = (RelativeLayout) v.findViewById(R.id.more_header);
        profilePic = (NetworkImageView)v.findViewById(R.id.more_picure);
        profilePic.setDefaultImageResId(R.drawable.no_pic);
        profilePic.setErrorImageResId(R.drawable.no_pic);
        active_btn = (Button) v.findViewById(R.id.active_btn);
        userName = (TextView) v.findViewById(R.id.more_user_name);

        profileLayout.setOnClickListener(this);
        active_btn.setOnClickListener(this);
        getUserData();
        // Registered after the views are bound, because the receiver calls getUserData, which
        // writes to them.
        register();

        // Handles the case where the fragment is already visible when its view is created;
        // otherwise setUserVisibleHint adds the child later.
        if(isVisible()){
            addMainFragment();
        }
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the first time the fragment becomes visible adds the child, since moreFragment is
        // no longer null afterwards.
        if(isVisibleToUser && moreFragment == null)
            addMainFragment();
    }

    private void addMainFragment() {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        moreFragment = new MoreFragment();

        // Placed in R.id.container of this fragment's layout, under the tag "moreFragment",
        // through the child fragment manager.
        ft.add(R.id.container, moreFragment, "moreFragment");

        ft.commit();
    }

    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.more_header:
                // Checks run in order: online, logged in (a "userName" preference exists),
                // verified; a missing user name leads to the login screen.
                if (networkHandlerMoreContainerObj.isOnline()) {
                    userPrefs = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
                    if (userPrefs.getString("userName", null) != null) {
                        if (verificationHandler.isVerified()) {
                            i = new Intent(getActivity(), LocalProfile.class);
                            getActivity().startActivity(i);
                        } else {
                            verificationHandler.notVerifiedDialogue();
                        }
                    } else {
                        i = new Intent(getActivity(), Login.class);
                        getActivity().startActivity(i);
                    }
                } else {
                    networkHandlerMoreContainerObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg),
                            getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
                }
                break;
            case R.id.active_btn:
                userPrefs = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
                // A null value means no logged-in user, which leads to login. Only the exact
                // string "false" opens phone confirmation, and any other value disables the
                // button.
                String verified = userPrefs.getString("isVerifiedNumber", null);
                userPrefs.getString("hasNumber", null);
                if (verified != null) {
                    if (verified.equals("false")) {
                        i = new Intent(getActivity(), ConfirmPhoneNumber.class);
                        i.putExtra("count", "not_count");
                        startActivity(i);
                    } else {
                        active_btn.setEnabled(false);
                    }
                } else {
                    i = new Intent(getActivity(), Login.class);
                    startActivity(i);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(registered) {
            getActivity().unregisterReceiver(cpReceiver);
        }
    }

    /**
     * A saved "userName" marks a logged-in user. Guests get the badge hidden and the guest text
     * shown. The badge icon is set only when "isVerifiedNumber" is present, and the picture loads
     * only when "userUrl" is present.
     */
    private void getUserData() {
        userPrefs = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
        if (userPrefs.getString("userName", null) != null) {
            String userUrl = userPrefs.getString("userUrl", null);
            String nameText = userPrefs.getString("userName", null);
            String verified = userPrefs.getString("isVerifiedNumber", null);
            if (userUrl != null) {
                ImageLoader imageLoader = AnarController.getInstance().getImageLoader();
                profilePic.setImageUrl(userUrl, imageLoader);
            }
            if (nameText != null) {
                if (verified != null) {
                    if (verified.equals("false")) {
                        active_btn.setBackgroundResource(R.drawable.ic_warning_white_24dp);
                    } else {
                        active_btn.setBackgroundResource(R.drawable.ic_verified_user_white_24dp);
                    }
                }
                userName.setText(nameText);
            }
        } else {
            active_btn.setVisibility(View.GONE);
            userName.setText(R.string.guest_user_text);
        }
    }

    /**
     * This is a broadcast receiver that reloads the user data when the profile picture changes
     */
    public class ChangePicReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Reloads every header field from the preferences, not only the picture; failures
                // are printed and swallowed.
                getUserData();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void  register(){
        registered =true;
        // Adds the PIC_CHANGE action to the shared filter and registers the receiver with the host
        // activity; onDestroy undoes this.
        filter.addAction("com.pelvelor.anar.PIC_CHANGE");
        getActivity().registerReceiver(cpReceiver, filter);
    }
}
