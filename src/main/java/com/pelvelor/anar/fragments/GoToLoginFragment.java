package com.pelvelor.anar.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvelor.anar.Login;
import com.pelvelor.anar.R;

/**
 * Placeholder shown to logged-out users. Its only button opens the Login screen.
 */
public class GoToLoginFragment extends Fragment {
	private Button gotologin_btn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.dummy_login, container, false);

		gotologin_btn = (Button) view.findViewById(R.id.gotologin);
		gotologin_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity() , Login.class);
				startActivity(i);
			}
		});

		return view;
	}

}
