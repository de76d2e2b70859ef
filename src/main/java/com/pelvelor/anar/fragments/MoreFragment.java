/*
 * Shows a fixed menu list and routes each tap by row position to a screen, a permission request,
 * an external link or logout. Most rows check connectivity first, then a stored login token, then
 * phone verification, showing the matching dialog at the first failed check. Logout runs in steps:
 * a confirmation dialog, then a progress dialog, then a logout request whose result comes back as
 * a message to a Handler installed on the OAuth helper. On success that Handler clears several
 * preference files, broadcasts an unsubscribe, deletes local app data and restarts the container
 * screen. The progress dialog created by the logout step is dismissed by that Handler.
 */
package com.pelvelor.anar.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.About;
import com.pelvelor.anar.AnarContainer;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.ConfirmPhoneNumber;
import com.pelvelor.anar.ContactsList;
import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.FriendInvitation;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.Preferences;
import com.pelvelor.anar.R;
import com.pelvelor.anar.Search;
import com.pelvelor.anar.dataUtils.VerificationHandler;
import com.pelvelor.anar.mainAdapters.MoreAdapter;

import java.io.File;

/**
 * Listens for its own list's clicks, so the case numbers in onItemClick must stay in step with the
 * row order the adapter produces.
 */
public class MoreFragment extends Fragment implements AdapterView.OnItemClickListener{
    /**
     * Created in onAttach; checks connectivity, shows the no-internet dialog and supplies the
     * client id sent with logout.
     */
    private NetworkHandler networkHandlerMoreObj;
    /**
     * Supplies the stored token, the login prompt and the logout request; onCreateView replaces
     * its oAuthHandler field so logout results reach this fragment.
     */
    private OAuthHandler oAuthHandlerMoreObj;
    /**
     * Decides whether the account is verified before the search, contacts and invitation rows open
     * their screens.
     */
    private VerificationHandler verificationHandler;
    /**
     * Created only after the user confirms logout and dismissed by the logout Handler on message
     * codes 2, 4 and 6.
     */
    private ProgressDialog loadingProgress;
    /**
     * Container for the sponsor image; setSponsorPic makes it visible only when a sponsor picture
     * row is found.
     */
    private LinearLayout show_sponsor_layout;
    private NetworkImageView sponsorImg;
    /**
     * Becomes true on the first READ_CONTACTS request made here; it lives only in memory, so a new
     * fragment instance starts at false again.
     */
    private boolean contactsPermissionRequested;

    /**
     * The helpers are built here because onAttach runs before onCreateView, which writes the
     * logout Handler into oAuthHandlerMoreObj.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        networkHandlerMoreObj=new NetworkHandler(activity);
        oAuthHandlerMoreObj=new OAuthHandler(activity);
        verificationHandler = new VerificationHandler(activity);
    }

    /**
     * Inflates the list, wires this fragment as its click listener and installs the Handler that
     * receives logout results.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v=inflater.inflate(R.layout.more_fragment,container,false);
        ListView moreListView=(ListView)v.findViewById(R.id.more_lv);
        sponsorImg = (NetworkImageView) v.findViewById(R.id.sponserImg);
        show_sponsor_layout = (LinearLayout) v.findViewById(R.id.show_sponser_layout);
        MoreAdapter moreAdapter=new MoreAdapter(getActivity());
        moreListView.setAdapter(moreAdapter);
        moreListView.setOnItemClickListener(this);

        /*handles the result of the logout request sent through oAuthHandler*/
        oAuthHandlerMoreObj.oAuthHandler=new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // A result can arrive after the fragment has left its activity; getActivity() is
                // then null, so the message is consumed and nothing else runs.
                if (getActivity() == null) {
                    return true;
                }
                // Code 2 means logout succeeded; 4 and 6 only show a toast and close the progress
                // dialog. Any other code falls through and is still reported as handled.
                switch (message.what) {

                    case 2:
                        /*logout successful, now remove tokens and clear user id and isVerifiedNumber from shared preferences*/
                        SharedPreferences anarTokens = getActivity().getSharedPreferences("anar_tokens", Context.MODE_PRIVATE);
                        SharedPreferences anarLogins = getActivity().getSharedPreferences("anar_logins", Context.MODE_PRIVATE);
                        SharedPreferences userPrefs = getActivity().getSharedPreferences("userPref", Context.MODE_PRIVATE);
                        SharedPreferences unreadCount = getActivity().getSharedPreferences("unreadCount", Context.MODE_PRIVATE);
                        SharedPreferences inboxFlag=getActivity().getSharedPreferences("fetch all inbox flag prefs",Context.MODE_PRIVATE);
                        SharedPreferences discTopicsFlag = getActivity().getSharedPreferences("anar_topics", Context.MODE_PRIVATE);

                        /*sending broadcast to mqtt service to unsubscribe user using user-id*/
                        Intent mqttUnSubscribe = new Intent("Unsubscribe");
                        // The user id is read here, before userPrefs is cleared a few lines below;
                        // clearing first would send a null id in the broadcast.
                        mqttUnSubscribe.putExtra("user_id",userPrefs.getString("userId", null));
                        getActivity().sendBroadcast(mqttUnSubscribe);

                        // Each preference file is cleared through its own editor; apply() writes
                        // in the background, while the last file uses commit(), which writes
                        // before returning.
                        SharedPreferences.Editor rmAuth = anarLogins.edit();
                        rmAuth.clear();
                        rmAuth.apply();

                        SharedPreferences.Editor rmUser = userPrefs.edit();
                        rmUser.clear();
                        rmUser.apply();

                        SharedPreferences.Editor rmUnread = unreadCount.edit();
                        rmUnread.clear();
                        rmUnread.apply();

                        SharedPreferences.Editor inboxEt=inboxFlag.edit();
                        inboxEt.clear();
                        inboxEt.apply();

                        SharedPreferences.Editor rmToken = anarTokens.edit();
                        rmToken.clear();
                        rmToken.apply();
                        SharedPreferences.Editor discTopicsEditFlag = discTopicsFlag.edit();
                        discTopicsEditFlag.clear();
                        discTopicsEditFlag.commit();
                        // Deletes the app's private files and external cache, then reopens the
                        // container screen with CLEAR_TOP.
                        clearApplicationData();
                        Toast.makeText(getActivity(), getString(R.string.preferences_user_logged_out), Toast.LENGTH_SHORT).show();
                        loadingProgress.dismiss();
                        break;
                    // Code 4: the server did not accept the logout, so the user is asked to try
                    // again and stays logged in.
                    case 4:
                        Toast.makeText(getActivity(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                        loadingProgress.dismiss();
                        break;
                    // Code 6: the server could not be reached; local data is left untouched.
                    case 6:
                        Toast.makeText(getActivity(), getString(R.string.error_in_server_connection), Toast.LENGTH_SHORT).show();
                        loadingProgress.dismiss();
                        break;
                }
                return true;
            }
        });
        return v;
    }

    /**
     * Row positions: 0 search, 1 contacts, 2 preferences, 3 invitation, 4 about, 5 advertise link,
     * 6 logout. Rows 0 to 3 and 5 need a connection; rows 0 to 3 also need a token; rows 0, 1 and
     * 3 also need verification.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
        switch(position){
            case 0:
                /*Search*/
                    if(networkHandlerMoreObj.isOnline()){

                        // A null token means no user is logged in, so the login prompt is shown
                        // instead of the screen.
                        if(oAuthHandlerMoreObj.tokenReturn()!=null) {
                            if(verificationHandler.isVerified()) {
                                Intent i = new Intent(getActivity(), Search.class);
                                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing Search
                                // instance forward instead of stacking a second copy on repeated
                                // taps.
                                i.setFlags(i.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(i);
                            }else{
                                verificationHandler.notVerifiedDialogue();
                            }
                        }else{
                            oAuthHandlerMoreObj.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
                        }

                    }else{
                        networkHandlerMoreObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
                    }
                break;
            case 1:
                /*Contacts list*/
                    if(networkHandlerMoreObj.isOnline()){

                        if(oAuthHandlerMoreObj.tokenReturn()!=null) {
                            if(verificationHandler.isVerified()) {
                                // Runtime permissions exist only from API 23; on older versions
                                // the permission is granted at install time, so the check is
                                // skipped there.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    //if is Marshmallow
                                    int readContactsPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
                                    if(readContactsPermission==PackageManager.PERMISSION_GRANTED){
                                        // isVerifiedNumber is stored as a string: exactly "true"
                                        // opens ContactsList, any other value opens
                                        // ConfirmPhoneNumber, and a missing value starts nothing.
                                        String verifiedNumberPref = getActivity().getSharedPreferences("userPref", getActivity().MODE_PRIVATE).getString("isVerifiedNumber", null);
                                        if (verifiedNumberPref != null) {
                                            Intent i;
                                            if (verifiedNumberPref.equals("true")) {

                                                i = new Intent(getActivity(), ContactsList.class);

                                            } else {

                                                i = new Intent(getActivity(), ConfirmPhoneNumber.class);

                                            }
                                            // Both target screens receive count set to
                                            // "not_count".
                                            i.putExtra("count", "not_count");
                                            startActivity(i);
                                        }
                                    }else {
                                        // shouldShowRequestPermissionRationale returns false both
                                        // before the first request and after the user chose not to
                                        // be asked again. Once a request has been made from here,
                                        // the user is sent to the app's settings screen instead.
                                        if (contactsPermissionRequested && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                                            /*point the user to the app settings to enable the permission*/
                                            new android.app.AlertDialog.Builder(getActivity())
                                                    .setMessage("\u0628\u0631\u0627\u06cc \u062f\u0633\u062a\u0631\u0633\u06cc\u200c \u0628\u0647 \u0627\u06cc\u0646 \u0628\u062e\u0634\u060c \u0648\u0627\u0631\u062f \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0634\u062f\u0647 \u0648 \u0627\u0632 \u0642\u0633\u0645\u062a Permissions \u06af\u0632\u06cc\u0646\u0647\u0654 Contacts \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f.")
                                                    .setPositiveButton("\u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0627\u0646\u062f\u0631\u0648\u06cc\u062f", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // Opens this app's system detail page, where the
                                                            // Contacts permission can be switched on by hand.
                                                            Intent intent = new Intent();
                                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                                            intent.setData(uri);
                                                            startActivity(intent);
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            // The flag is set before the request so the next
                                            // denied tap can reach the settings dialog. Because
                                            // the request goes through the activity, the result
                                            // goes to the activity's callback with request code
                                            // 60.
                                            contactsPermissionRequested = true;
                                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 60);
                                        }
                                    }
                                }else{
                                    //if not Marshmallow
                                    String verifiedNumberPref = getActivity().getSharedPreferences("userPref", getActivity().MODE_PRIVATE).getString("isVerifiedNumber", null);
                                    if (verifiedNumberPref != null) {
                                        Intent i;
                                        if (verifiedNumberPref.equals("true")) {

                                            i = new Intent(getActivity(), ContactsList.class);

                                        } else {

                                            i = new Intent(getActivity(), ConfirmPhoneNumber.class);

                                        }
                                        i.putExtra("count", "not_count");
                                        startActivity(i);
                                    }
                                }

                            }else {
                                verificationHandler.notVerifiedDialogue();
                            }
                        }else{
                            oAuthHandlerMoreObj.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
                        }

                    }else{
                        networkHandlerMoreObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
                    }
                break;
            case 2:
                /*Preferences*/
                    if(networkHandlerMoreObj.isOnline()){

                        // Preferences needs only a token; unlike the other protected rows, it
                        // skips the verification check.
                        if(oAuthHandlerMoreObj.tokenReturn()!=null){
                            Intent i=new Intent(getActivity(),Preferences.class);
                            i.setFlags(i.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(i);
                        }else{
                            oAuthHandlerMoreObj.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
                        }

                    }else{
                        networkHandlerMoreObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
                    }
                break;
            case 3:
                /*friend invitation*/
                    if(networkHandlerMoreObj.isOnline()){

                        if(oAuthHandlerMoreObj.tokenReturn()!=null) {
                            if(verificationHandler.isVerified()) {
                                Intent i = new Intent(getActivity(), FriendInvitation.class);
                                i.setFlags(i.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(i);
                            }else {
                                verificationHandler.notVerifiedDialogue();
                            }
                        } else{
                            oAuthHandlerMoreObj.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text), getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
                        }

                    }else{
                        networkHandlerMoreObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
                    }
                break;
            case 4:
                /*about anar*/
                    Intent i=new Intent(getActivity(),About.class);
                    i.setFlags(i.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(i);
                break;
            case 5:
                /*advertisement*/
                if(networkHandlerMoreObj.isOnline()){
                    try{
                        Intent go=new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/advertise"));
                        startActivity(go);
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(getActivity(),getString(R.string.login_forget_password_no_intent_found),Toast.LENGTH_SHORT).show();
                    }
                }else{
                    networkHandlerMoreObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
                }
                break;
            case 6:
                // Only shows the confirmation dialog; the network request starts when the user
                // presses its positive button.
                logoutUser();
                break;
        }
    }

    /*logging user out after confirmation*/
    private void logoutUser(){
        // Builds a custom two-button dialog. It cannot be cancelled, so only its two buttons close
        // it. The views are looked up on the dialog returned by show(), after its content has been
        // set.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.abstract_dialog_prompt, null);
        alertDialogBuilder.setView(convertView);
        alertDialogBuilder.setCancelable(false);
        final Dialog dialog = alertDialogBuilder.show();

        TextView title =(TextView)dialog.findViewById(R.id.dialog_title);
        title.setText(R.string.logout_dialog_title);

        TextView message =(TextView)dialog.findViewById(R.id.dialog_message);
        message.setText(R.string.logout_dialog_msg);

        Button rightButton =(Button)dialog.findViewById(R.id.positive_btn);
        rightButton.setText(R.string.logout_dialog_ok_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // The progress dialog is assigned before doLogout, so the Handler always finds it
                // set when a result arrives. It cannot be cancelled, so it stays up until a result
                // arrives.
                loadingProgress = new ProgressDialog(getActivity());
                loadingProgress.setTitle(null);
                loadingProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_circle));
                loadingProgress.setMessage(getString(R.string.waiting_dialogbox));
                loadingProgress.setCancelable(false);
                loadingProgress.setIndeterminate(true);
                loadingProgress.show();

                // Sends the current token and a client id; the outcome comes back asynchronously
                // as message code 2, 4 or 6.
                oAuthHandlerMoreObj.doLogout(oAuthHandlerMoreObj.tokenReturn(), networkHandlerMoreObj.generateClientId());

            }
        });

        /*set cancel button*/
        Button leftButton =(Button)dialog.findViewById(R.id.negative_btn);
        leftButton.setText(R.string.logout_dialog_cancel_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * appDir is the parent of the cache directory, the app's private data root. Every entry in it
     * except one named "lib" is deleted recursively, which includes the preference files cleared
     * just before. The external ".anar" directory is then emptied one level deep.
     */
    public void clearApplicationData() {
        File cache = getActivity().getCacheDir();
        File appDir = new File(cache.getParent());
        File anarCacheDir = new File(Environment.getExternalStorageDirectory() + "/.anar/");
        if(appDir.exists()){
            String[] children = appDir.list();
            for(String s : children){
                if(!s.equals("lib")){
                    deleteDir(new File(appDir, s));
                }
            }
        }
        if(anarCacheDir.isDirectory()&&anarCacheDir.exists()){
            String[] children = anarCacheDir.list();
            for(String child : children){
                // File.delete removes only files and empty directories, so this pass empties a
                // flat directory; the delete after the loop succeeds only if the directory ends up
                // empty.
                new File(anarCacheDir, child).delete();
            }
            anarCacheDir.delete();
        }
        // FLAG_ACTIVITY_CLEAR_TOP finishes any screens above an existing AnarContainer, so back
        // navigation cannot return to logged-in screens.
        Intent i = new Intent(getActivity(),AnarContainer.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Deletes depth-first, so each directory is already empty when it is deleted. For example,
     * with a/b/c.txt it removes c.txt, then b, then a. It returns false at the first failure,
     * leaving the remaining entries in place. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Reads a sponsor row from the local database, passing 3 to both calls. Element 3 of the row
     * is the image URL and element 4 is the link target. The database is closed after both reads,
     * whatever they returned.
     */
    private void setSponsorPic(){
        DatabaseHelper db = new DatabaseHelper(getActivity());
        db.open();
        final boolean hasPic = db.hasSponsorPic(3);
        if (hasPic){
            String[] sponser =  db.readSponserPic(3);
            if (sponser != null){
                // Copied into a final local so the click listener below can capture it.
                final String uri = sponser[4];
                show_sponsor_layout.setVisibility(View.VISIBLE);
                // NetworkImageView fetches the image in the background through the shared image
                // loader from the AnarController singleton.
                sponsorImg.setImageUrl(sponser[3], AnarController.getInstance().getImageLoader());
                sponsorImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openSponsorLink(uri);
                    }
                });
            }
        }
        db.close();
    }

    /**
     * Opens the sponsor target with ACTION_VIEW; if no app can handle it, the exception is caught
     * and the same toast as the advertise row is shown.
     */
    public void openSponsorLink(String uri){
        try{

            Intent go=new Intent("android.intent.action.VIEW", Uri.parse(uri));
            startActivity(go);

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getActivity(),getString(R.string.login_forget_password_no_intent_found),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
    }


}
