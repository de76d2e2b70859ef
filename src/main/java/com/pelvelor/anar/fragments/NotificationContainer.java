package com.pelvelor.anar.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvelor.anar.ConfirmPhoneNumber;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.dataUtils.VerificationHandler;
import com.pelvelor.anar.services.MQTTMainService;

/**
 * Two-tab container that swaps the notification and follower lists inside R.id.container. Without
 * a token it shows GoToLoginFragment instead.
 */
public class NotificationContainer extends Fragment implements
        View.OnClickListener{
    private FaCalendar faCalendar;
    private RelativeLayout notifLayout, followLayout;
    private TextView notifCounter,followCounter;
    private Fragment notif,follow,currentFragment;

    private IntentFilter filter;
    private NotifReceiver notifReceiver;
    private boolean registered = false;

    // service objects initialized at onAttach
    private OAuthHandler oAuthHandlerNotifContainerObj;
    private VerificationHandler verificationHandler;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        faCalendar = new FaCalendar(activity);
        // init service objects
        oAuthHandlerNotifContainerObj = new OAuthHandler(activity);
        verificationHandler = new VerificationHandler(activity);


        notifReceiver = new NotifReceiver();
        filter = new IntentFilter();
        // The receiver is registered only when a token exists at attach time. The registered flag
        // tells onDestroy whether there is anything to unregister, since unregistering a receiver
        // that was never registered throws.
        if (oAuthHandlerNotifContainerObj.tokenReturn()!=null)
            register();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.notif_container, container, false);

        notifLayout = (RelativeLayout) v.findViewById(R.id.notif_tab);
        notifCounter = (TextView) notifLayout.findViewById(R.id.notif_tv);
        TextView verificationTV = (TextView) v.findViewById(R.id.not_verified_tv);
        notifLayout.setOnClickListener(this);

        followLayout = (RelativeLayout) v.findViewById(R.id.follower_tab);
        followCounter = (TextView) followLayout.findViewById(R.id.follower_tv);
        followLayout.setOnClickListener(this);
        verificationTV.setOnClickListener(this);



        // The first child is added here only if the container is already visible. Otherwise
        // setUserVisibleHint adds it when the page is shown.
        if (isVisible()) {
            addMainFragment();
        }
        if (oAuthHandlerNotifContainerObj.tokenReturn()!=null) {
            if (!verificationHandler.isVerified()){
                verificationTV.setVisibility(View.VISIBLE);
            }
        }
        setNumbers();
        return v;
    }

    @Override
    public void onClick(View v) {
        if (oAuthHandlerNotifContainerObj.tokenReturn()!=null) {
            switch (v.getId()) {
                case R.id.not_verified_tv:
                    Intent i = new Intent(getActivity(),ConfirmPhoneNumber.class);
                    i.putExtra("count","not_count");
                    startActivity(i);
                    break;
                case R.id.follower_tab:
                notifLayout.setSelected(false);
                followLayout.setSelected(true);
                FragmentTransaction ft3 = getChildFragmentManager().beginTransaction();

                // The previous tab is hidden, not removed, so switching back shows the same
                // instance without adding it again.
                if(currentFragment!=null)
                    ft3.hide(currentFragment);

                // The follower fragment is created and added once, on first selection. Later
                // selections only show it.
                if(follow!=null)
                    ft3.show(follow);
                else {
                    follow = new FollowerFragment();
                    ft3.add(R.id.container, follow, "followerfFragment");
                }
                ft3.commit();
                currentFragment = follow;
                ((FollowerFragment) currentFragment).setUnreads();
                break;


            case R.id.notif_tab:
                notifLayout.setSelected(true);
                followLayout.setSelected(false);
                FragmentTransaction ft2 = getChildFragmentManager().beginTransaction();

                if(currentFragment!=null)
                    ft2.hide(currentFragment);

                if(notif!=null)
                    ft2.show(notif);
                else {
                    notif = new NotifFragment();
                    ft2.add(R.id.container, notif, "notifFragment");
                }
                ft2.commit();
                currentFragment = notif;
                ((NotifFragment) currentFragment).setUnreads();
                break;
            }
        }
    }

    public void addMainFragment(){
        if (oAuthHandlerNotifContainerObj.tokenReturn()!=null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();

            notif = new NotifFragment();
            ft.add(R.id.container, notif, "notifFragment");
            ft.commit();
            currentFragment = notif;
            notifLayout.setSelected(true);
        }else {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            Fragment goTologinFragment = new GoToLoginFragment();
            ft.add(R.id.container, goTologinFragment, "goTologinFragment");
            ft.commit();
            currentFragment=goTologinFragment;
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A non-null notif means the notification tab was already added. This check stops a
            // second copy being added on later visibility changes; while logged out, the login
            // fragment is added only once.
            if (notif == null) {
                if (currentFragment == null || oAuthHandlerNotifContainerObj.tokenReturn() != null)
                    addMainFragment();
                setNumbers();
            }
        }
    }
    public void setNumbers(){
        // The counts are held as strings, so a value that does not parse throws
        // NumberFormatException. A count of zero or below clears the label instead of showing "0".
        // For example, "3" is passed through translateNumber as "3", while "0" gives an empty
        // label.
        int notifTot=Integer.valueOf(MQTTMainService.sNotificationCount);
        if (notifTot>0)
            notifCounter.setText(faCalendar.translateNumber(String.valueOf(notifTot)));
        else
            notifCounter.setText("");

        int followTot=Integer.valueOf(MQTTMainService.sFollowCount);
        if (followTot>0)
            followCounter.setText(faCalendar.translateNumber(String.valueOf(followTot)));
        else
            followCounter.setText("");
    }
    public class NotifReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver can fire at any point between attach and destroy, including before
            // onCreateView has set the counters. Failures are logged rather than allowed to crash
            // the broadcast.
            try{
                setNumbers();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    public void register(){
        registered=true;
        // These action strings must match the senders' broadcasts exactly, or the counters never
        // refresh.
        filter.addAction("new notifs");
        filter.addAction("new followers");
        getActivity().registerReceiver(notifReceiver,filter);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (registered)
            getActivity().unregisterReceiver(notifReceiver);
    }
    /**
     * 0 selects the follower tab and any other value selects the notification tab. The chosen
     * fragment must already have been created.
     */
    public boolean returnVisible(int num){
        return num==0 ? follow.isVisible() : notif.isVisible();
    }
}
