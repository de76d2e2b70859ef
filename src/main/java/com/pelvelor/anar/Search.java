/*
 * Searches users as the user types. Every edit clears the list and cancels any pending search, and
 * non-blank text schedules message 20 for 200 ms later, so only a pause in typing sends a request.
 * That message starts FindUsers with the stored token and the latest text. The reply fills the
 * adapter only if the box is still non-blank and its query is still the latest; an authentication
 * error triggers a re-login and a toast asking the user to retry.
 */
package com.pelvelor.anar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.FetchUserAsync;
import com.pelvelor.anar.mainAdapters.SearchAdapter;

import org.json.JSONObject;

/**
 * User search: typing waits 200 ms (handler message 20), then FetchUserAsync fills SearchAdapter.
 */
public class Search extends ActionBarActivity implements TextWatcher {

	private OAuthHandler searchOAuthHandler;
	private SearchAdapter searchAdapter;
	private ProgressBar searchProgressBar;
	private Handler searchHandler;
	private String searchQuery;
	/**
	 * True while the box is blank, which stops late replies from refilling the list.
	 */
	private boolean done = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.search_title));
		searchOAuthHandler = new OAuthHandler(this);
		searchAdapter = new SearchAdapter(this);
		((ListView) findViewById(R.id.search_list)).setAdapter(searchAdapter);
		searchProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		searchProgressBar.setVisibility(View.GONE);
		((EditText) findViewById(R.id.search_box)).addTextChangedListener(this);
		searchHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 20)
					new FindUsers().execute(searchOAuthHandler.tokenReturn(), searchQuery);
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		searchAdapter.clean();
		// Cancels a search that an earlier keystroke scheduled and that has not fired yet.
		searchHandler.removeMessages(20);
		if (s != null && !s.toString().trim().equals("")) {
			done = false;
			searchProgressBar.setVisibility(View.VISIBLE);
			searchQuery = s.toString();
			searchHandler.sendEmptyMessageDelayed(20, 200);
		} else {
			done = true;
			searchProgressBar.setVisibility(View.GONE);
		}
	}

	private class FindUsers extends FetchUserAsync {
		/**
		 * Set when FindUsers is created in handleMessage, so it keeps the query this request was
		 * sent for even if searchQuery changes while the request runs.
		 */
		private final String query = searchQuery;

		@Override
		protected void onPostExecute(JSONObject result) {
			searchProgressBar.setVisibility(View.GONE);
			if (result != null) {
				try {
					if (result.getString("status").equals("success")) {
						// Stale replies are dropped: after typing ab and then abc, the reply for
						// ab finds searchQuery abc and is ignored.
						if (!done && query.equals(searchQuery)) {
							searchAdapter.clean();
							searchAdapter.getResults(result);
						}
					} else if (!result.isNull("error") && result.getString("error").equals("authentication_required")) {
						// tokenChecker signs in again on its own thread; the search is not
						// repeated, and the toast asks the user to do it.
						searchOAuthHandler.tokenChecker();
						Toast.makeText(Search.this, getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else {
				Toast.makeText(Search.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
}
