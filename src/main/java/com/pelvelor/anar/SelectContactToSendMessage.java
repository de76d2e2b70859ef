/*
 * Shows a search-as-you-type contact picker and opens a conversation with the chosen contact,
 * optionally carrying an image, a text body or a sticker that came in the launching intent. Each
 * text change schedules a search on searchHandler 200 ms later. The search runs as a Search task
 * with the current token and query, and its results fill selectAdapter only if the query is still
 * current. Tapping a row records the selection and calls confirm, then finishUp. finishUp either
 * opens the existing conversation or first creates one on the server through Create.
 * goDiscussionActivity then builds the next screen's intent from the forwarded fields and finishes
 * this picker.
 */
package com.pelvelor.anar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.CreateDBConversationAsync;
import com.pelvelor.anar.asyncAbstracts.CreateDiscussionAsync;
import com.pelvelor.anar.asyncAbstracts.FetchUserAsync;
import com.pelvelor.anar.mainAdapters.SelectContactToSendMessageAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactToSendMessage extends ActionBarActivity implements TextWatcher,
	AdapterView.OnItemClickListener {
	
	private EditText searchContact;
	private ListView contactList;
	private ProgressBar searchProgressBar;
	private String searchQuery;
	/**
	 * True while the search field is empty or blank; Search drops any reply that arrives while it
	 * is true, so a late reply cannot refill a cleared list.
	 */
	private boolean done = true;
	private OAuthHandler selectContactOAuthHandler;
	private NetworkHandler selectContactNetworkHandler;
	private SelectContactToSendMessageAdapter selectAdapter;
	private Handler searchHandler;
	/**
	 * getBundleInfo fills only one group of these: image url and title, message body, or sticker
	 * and bundle ids.
	 */
	private String intentImageUrl = null;	
	private String intentStickerId = null;
	private String intentBundleId = null;
	private String intentBody = null;
	private String intentImageTitle = null;
	private ProgressDialog loadingProgress;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_select);
		// setup binds contactList and the other views, so it has to run before the adapter is
		// attached further down.
		setup();
        getSupportActionBar().setTitle(getString(R.string.select_contact_title));
        getBundleInfo();
		// Message 20 is the delayed search trigger posted by onTextChanged; Search copies
		// searchQuery when it is constructed here, so each request uses the text as it stood when
		// the delay ran out.
		searchHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				
				switch (msg.what) {
				case 20:
					
					Search sr = new Search();
					sr.execute(new String[] {
							selectContactOAuthHandler.tokenReturn(), searchQuery });
					
					break;
				}
				return true;
			}
		});
		selectAdapter = new SelectContactToSendMessageAdapter(this);
		contactList.setAdapter(selectAdapter);
	}
	
	private void setup() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		selectContactOAuthHandler = new OAuthHandler(this);
		selectContactNetworkHandler = new NetworkHandler(this);
		searchContact = (EditText) findViewById(R.id.conversation_search_edittext);
		contactList = (ListView) findViewById(R.id.conversation_search_list);
		searchProgressBar = (ProgressBar) findViewById(R.id.conversation_search_progressbar);
		searchContact.requestFocus();
		contactList.setOnItemClickListener(this);
		searchContact.addTextChangedListener(this);
		loadingProgress = new ProgressDialog(this);
		loadingProgress.setTitle(null);
		loadingProgress.setIndeterminateDrawable(getResources().getDrawable(
				R.drawable.progressbar_circle));
		loadingProgress.setMessage(getString(R.string.waiting_dialogbox));
		loadingProgress.setCancelable(false);
		loadingProgress.setIndeterminate(true);
		
	}
	
	/**
	 * The image url key wins over a message body. Sticker and bundle ids are read only when
	 * neither key is present, and they come back null if those keys are absent too.
	 */
	private void getBundleInfo(){
		Bundle b = this.getIntent().getExtras();	
		if (b != null) {
			if (b.containsKey("Image_message_url")) {
				intentImageUrl = b.getString("Image_message_url");
				intentImageTitle = b.getString("Image_message_title");
			} else if (b.containsKey("message_body_extra")) {
				intentBody = b.getString("message_body_extra");
			} else {
				intentStickerId = b.getString("sticker_id");
				intentBundleId = b.getString("bundle_id");
			}
		}
	}
	
	/**
	 * When offline, nothing is read from the adapter or sent; only the no-internet dialog with
	 * settings and cancel buttons appears.
	 */
	public void confirm() {
		if (selectContactNetworkHandler.isOnline()) {
			ConversationObject tempConvo = selectAdapter.returnSelected();
			finishUp(tempConvo);
		} else {
			selectContactNetworkHandler.noInternetDialog(
					getString(R.string.no_internet_dialog_title),
					getString(R.string.no_internet_dialog_msg),
					getString(R.string.setting_string_for_dialogbox),
					getString(R.string.cancel_string_for_dialogbox));
		}
	}
	
	/**
	 * A null id means the contact has no conversation yet. Each add at index 0 pushes earlier
	 * entries back: [userId], then [title, userId], then [token, title, userId], which is the
	 * order the create task receives. The blocking progress dialog stays up until
	 * Create.onPostExecute.
	 */
	public void finishUp(ConversationObject passedConvo) {
		ArrayList<String> detailToPass = new ArrayList<String>();
		String tempConvoIdExtra = passedConvo.getId();
		if (tempConvoIdExtra == null) {
			Create dr = new Create(passedConvo.getTitle(),
					passedConvo.getUserUrl(), passedConvo.getUserId());
			detailToPass.add(0, passedConvo.getUserId());
			detailToPass.add(0, passedConvo.getTitle());
			detailToPass.add(0, selectContactOAuthHandler.tokenReturn());
			loadingProgress.show();
			dr.execute(detailToPass);
		} else {
			goDiscussionActivity(passedConvo.getTitle(), tempConvoIdExtra,
					passedConvo.returnDiscType(), passedConvo.getIgnoredStatus());
		}
	}
	
	/**
	 * Keeps the contact's title, user url and user id for use after the server replies. On success
	 * it stores a type "1" conversation locally with the new server id and opens it as a
	 * non-group, not-ignored discussion. An authentication_required error runs the token checker
	 * and asks the user to retry, and a null reply shows a connection error.
	 */
	private class Create extends CreateDiscussionAsync {
		
		String name;
		String url;
		String id;
		
		public Create(String name, String url, String id) {
			this.name = name;
			this.url = url;
			this.id = id;
		}

		@Override
		protected void onPostExecute(JSONObject key) {
			super.onPostExecute(key);
			// Dismissed before the reply is inspected, so the dialog goes away on every outcome,
			// including null replies and parse failures.
			loadingProgress.dismiss();
			if (key != null) {
				try {
					if (key.getString("status").equals("success")) {
						String discType = "1";
						CreateDBConversationAsync t = new CreateDBConversationAsync(
								SelectContactToSendMessage.this);
						t.execute(new String[] { key.getString("id"), name,
								discType, url, id });
						goDiscussionActivity(name, key.getString("id"), false, false);
					} else if (key.getString("status").equals("error")) {
						if (!key.isNull("error")) {
							if (key.getString("error").equals(
									"authentication_required")) {
								selectContactOAuthHandler.tokenChecker();
								Toast.makeText(
										SelectContactToSendMessage.this,
										getString(R.string.please_try_again_toast),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(SelectContactToSendMessage.this,
						getString(R.string.error_in_server_connection),
						Toast.LENGTH_LONG).show();
			}
		}	
	}
	
	private class Search extends FetchUserAsync {
		/**
		 * Captured at construction so onPostExecute can compare it with whatever searchQuery holds
		 * when the reply arrives.
		 */
		private final String query = searchQuery;

		@Override
		protected void onPostExecute(JSONObject key) {

			if (key != null) {
				try {
					if (key.getString("status").equals("success")) {
						// Skip results if the field was emptied or changed while this request was in flight.
						if (!done && query.equals(searchQuery)) {
							contactList.refreshDrawableState();
							selectAdapter.getResults(key);
						}
						// Hidden on every success reply, including those whose results were
						// discarded.
						searchProgressBar.setVisibility(View.GONE);
					} else if (key.getString("status").equals("error")) {
						if (!key.isNull("error")) {
							if (key.getString("error").equals(
									"authentication_required")) {
								selectContactOAuthHandler.tokenChecker();
								Toast.makeText(
										SelectContactToSendMessage.this,
										getString(R.string.please_try_again_toast),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(SelectContactToSendMessage.this,
						getString(R.string.error_in_server_connection),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void afterTextChanged(Editable arg0) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-only text such as "   " counts as empty. A search already queued still runs,
		// but its results are dropped because done is set to true.
		if (s == null || s.length() == 0 || s.toString().trim().equals("")) {
			searchProgressBar.setVisibility(View.GONE);
			selectAdapter.clean();
			contactList.refreshDrawableState();
			done = true;
		} else {
			// Each keystroke clears the old results and shows the spinner. Because the pending
			// message is removed before a new one is posted, typing "abc" quickly sends a single
			// search for "abc".
			done = false;
			selectAdapter.clean();
			searchProgressBar.setVisibility(View.VISIBLE);
			searchQuery = s.toString();
			// Debounce: only search once typing pauses
			searchHandler.removeMessages(20);
			searchHandler.sendEmptyMessageDelayed(20, 200);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu; the up button is still handled in
		// onOptionsItemSelected.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ConversationObject clickedObject = selectAdapter
				.getItem(position);
		selectAdapter.updateSelectedList(clickedObject);
		// The selection is recorded before the text is cleared, because clearing fires
		// onTextChanged, which calls selectAdapter.clean().
		searchContact.setText("");
		confirm();
	}
	
	/**
	 * type true means a group conversation, and isIgnored is only sent for non-groups. The default
	 * target is Discussion. An image forward replaces that intent with the image preview screen,
	 * while a body or sticker adds its extras to the Discussion intent. The sticker branch is
	 * chosen by intentBundleId. The extras after the branches go on whichever intent was built,
	 * and finish() takes the picker off the back stack.
	 */
	private void goDiscussionActivity(String name, String id, boolean type, boolean isIgnored){
		Intent chatintent = new Intent(this, Discussion.class);
		chatintent.putExtra("convoId", id);
		if (intentImageUrl != null) {
			chatintent = new Intent(this, ShowImageMessageBeforeSend.class);
			chatintent.putExtra("convoId", id);
			chatintent.putExtra("url", intentImageUrl);
			chatintent.putExtra("title", intentImageTitle);
			if(!type){
				chatintent.putExtra("isIgnored", isIgnored);
			}
			chatintent.putExtra("name", name);
			chatintent
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}else if(intentBody != null){
			chatintent.putExtra("body", intentBody);
			chatintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);			
		}else if(intentBundleId != null){
			chatintent.putExtra("sticker_id", intentStickerId);
			chatintent.putExtra("bundle_id", intentBundleId);
			chatintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if(!type){
			chatintent.putExtra("isIgnored", isIgnored);
		}
		chatintent.putExtra("isGroup", type);
		chatintent.putExtra("name", name);
		chatintent.putExtra("forwardAuto", true);
		chatintent.putExtra("needToCompress", false);
		startActivity(chatintent);
		finish();
	}
}
