package com.pelvelor.anar.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvelor.anar.ConfirmPhoneNumber;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.SelectContact;
import com.pelvelor.anar.dataUtils.VerificationHandler;

/**
 * Hosts either MessageFragment, when a token exists, or GoToLoginFragment in R.id.container. It
 * also shows the new message, group message and verification entries.
 */
public class MessageContainer extends Fragment implements View.OnClickListener {
	private OAuthHandler oAuthHandlerMessageContainerObj;
	private VerificationHandler verificationHandler;
	private TextView verificationTV;
	private LinearLayout newMessage, newGroupMessage;
	private MessageFragment messageFragment;
	private GoToLoginFragment goTologinFragment;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		verificationHandler = new VerificationHandler(activity);
		oAuthHandlerMessageContainerObj = new OAuthHandler(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.message_container, container, false);
		
		newMessage = (LinearLayout) v.findViewById(R.id.new_message);
		newGroupMessage = (LinearLayout) v.findViewById(R.id.new_group_message);
		verificationTV = (TextView) v.findViewById(R.id.not_verified_tv);

		verificationTV.setOnClickListener(this);
		newMessage.setOnClickListener(this);
		newGroupMessage.setOnClickListener(this);

		// The child is otherwise added from setUserVisibleHint when the page becomes visible.
		if (this.isVisible()) {
			addMainFragment();
		}
		
		// The verification banner shows only for logged-in users who are not verified.
		if (oAuthHandlerMessageContainerObj.tokenReturn() != null) {
			if (!verificationHandler.isVerified()) {
				verificationTV.setVisibility(View.VISIBLE);
			}
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		// Clicks do nothing while logged out.
		if (oAuthHandlerMessageContainerObj.tokenReturn() != null) {
			switch (v.getId()) {
			case R.id.new_message:
				if (verificationHandler.isVerified()) {
					Intent conversationIntent = new Intent(getActivity(),
							SelectContact.class);
					conversationIntent.putExtra("contact select type",
							"single contact select");
					startActivity(conversationIntent);
				} else {
					verificationHandler.notVerifiedDialogue();
				}
				break;
	
			case R.id.new_group_message:
				if (verificationHandler.isVerified()) {
					Intent conversationIntent = new Intent(getActivity(),
							SelectContact.class);
					conversationIntent.putExtra("contact select type",
							"group contact select");
					startActivity(conversationIntent);
				} else {
					verificationHandler.notVerifiedDialogue();
				}
				break;
	
			case R.id.not_verified_tv:
				Intent i = new Intent(getActivity(),
						ConfirmPhoneNumber.class);
				i.putExtra("count", "not_count");
				startActivity(i);
				break;
			}
		}
	}

	/**
	 * Each call adds a new child and pushes a back stack entry, so it must run at most once per
	 * login state.
	 */
	public void addMainFragment() {
		if (oAuthHandlerMessageContainerObj.tokenReturn() != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			messageFragment = new MessageFragment();
			ft.add(R.id.container, messageFragment, "messageFragment");
			ft.addToBackStack(null);
			ft.commit();
		}else {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			goTologinFragment = new GoToLoginFragment();
			ft.add(R.id.container, goTologinFragment, "goTologinFragment");
			ft.addToBackStack(null);
			ft.commit();
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// messageFragment is set only on the logged-in path. While logged out, the login fragment
		// is added only once.
		if (isVisibleToUser && messageFragment == null
				&& (goTologinFragment == null || oAuthHandlerMessageContainerObj.tokenReturn() != null)) {
			addMainFragment();
		}
	}

}
