package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.pelvelor.anar.R;

/**
 * Spinner of the dialling codes of R.array.code_selection ("XX (digits)"), item 0 first.
 */
public class CountryCodeAdapter extends ArrayAdapter<String> {

	public CountryCodeAdapter(Context context) {
		super(context, R.layout.my_spinner_textview, context.getResources().getStringArray(R.array.code_selection));
		setDropDownViewResource(R.layout.my_spinner_textview);
	}
}
