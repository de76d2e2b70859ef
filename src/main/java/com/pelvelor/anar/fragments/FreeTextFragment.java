/*
 * onAttach takes the host activity as SendData, onCreateView hooks up the text box, and
 * afterTextChanged sends the full text on each change.
 */
package com.pelvelor.anar.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvelor.anar.R;

/**
 * NewPost's free-text page: every change of the text is reported to the host through SendData.
 */
public class FreeTextFragment extends Fragment implements TextWatcher {

	private SendData sendData;

	public interface SendData {
		void startSequenceFreeText(String text);
	}

	public FreeTextFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement SendData leaves sendData null; the cast failure is
		// swallowed and no text is sent.
		try {
			sendData = (SendData) activity;
		} catch (ClassCastException e) {
			e.getMessage();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.freetext, container, false);
		((EditText) rootView.findViewById(R.id.freetxt)).addTextChangedListener(this);
		return rootView;
	}

	/**
	 * Only the after-change callback is used; the other two are empty.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The null check covers such a host; the whole current text is sent on each edit, not just
		// the change.
		if (sendData != null)
			sendData.startSequenceFreeText(s.toString());
	}
}
