/*
 * Shows one contact's phone numbers and email addresses through CustomContactsAdapter and turns a
 * tapped row into an invitation. Rows of view type 4 send it by email and all other rows by SMS.
 * The lists, name and photo Uri come from the launching intent's extras, which must be present.
 */
package com.pelvelor.anar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvelor.anar.mainAdapters.CustomContactsAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactDetail extends ActionBarActivity implements
		AdapterView.OnItemClickListener {
	Uri[] userPhoto;

	ArrayList<HashMap<String, String>> contactlist = new ArrayList<HashMap<String, String>>();
	ArrayList<String> contactEmail = new ArrayList<String>();
	ArrayList<String> contactNum = new ArrayList<String>();

	private CustomContactsAdapter contactsAdapter;
	private ListView contact_lv;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list_detail);
		// getExtras() must return a bundle here, or onCreate fails before the list is built.
		contactEmail = getIntent().getExtras().getStringArrayList("email");
		contactNum = getIntent().getExtras().getStringArrayList("Num");
		String contactName = getIntent().getExtras().getString("contactName");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.contactlist_detail));

		// get the contact image uri, if there is one
		Uri contactUri;
		// An empty imageUri extra means no photo, so the adapter receives null instead of a parsed
		// Uri.
		if (!getIntent().getExtras().getString("imageUri").equals("")) {
			contactUri = Uri.parse(getIntent().getExtras()
					.getString("imageUri"));
		} else {
			contactUri = null;
		}

		contact_lv = (ListView) findViewById(R.id.contact_lv);

		contactsAdapter = new CustomContactsAdapter(this, contactEmail,
				contactNum, contactUri, contactName);
		contact_lv.setAdapter(contactsAdapter);
		contact_lv.setOnItemClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Email rows map back to contactEmail by subtracting an offset k and the number count from
		// the position: k is 2, or 3 when both lists are non-empty. With 2 numbers and 1 email, k
		// is 3 and position 5 gives index 5 - 3 - 2 = 0.
		if (contactsAdapter.getItemViewType(position) == 4) {
			int k = 2;

			int countNum = contactNum.size();
			if (contactEmail.size() > 0 && countNum > 0)
				k = 3;

			// The mailto Uri addresses the chosen email; subject and body both carry the
			// invitation text.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto",
					contactEmail.get(position - k - contactNum.size())
							.toString(), null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.invitation_str));
			emailIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.invitation_str));
			startActivity(Intent.createChooser(emailIntent, "Send email..."));

		} else {
			// Other rows map to contactNum at position minus 2, so position 2 is the first number;
			// it goes into both the address extra and the smsto Uri, with the invitation as the
			// message body.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.putExtra("address",
					contactNum.get(position - 2).toString());
			intent.putExtra("sms_body",
					getString(R.string.invitation_str));
			intent.setData(Uri.parse("smsto:"
					+ contactNum.get(position - 2).toString()));
			startActivity(intent);
		}
	}
}
