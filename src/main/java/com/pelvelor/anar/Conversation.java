/*
 * Chat screen for one conversation. Launched with a convoId extra, it hides the contact-name row,
 * fetches the first page of messages and listens for broadcasts whose action is that id. Launched
 * with userId and name, it looks the id up in the local database and either does the same or sets
 * up an empty list for a new conversation. With neither extra, no fetch happens and the name row
 * is left as the layout sets it. Sending adds the message to the list at once and then starts
 * SendMessageTask, while scrolling to the top requests older messages with FetchMessagesTask.
 */
package com.pelvelor.anar;

import adapters.ContactSuggestAdapter;
import adapters.MessageAdapter;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import dataUtils.MessageIdGenerator;

import java.text.NumberFormat;
import java.util.Locale;

public class Conversation extends BaseActivity implements TextWatcher,
		View.OnClickListener, AbsListView.OnScrollListener {
	private Intent launchIntent;
	private TextView messageEdit;
	public ImageView addContactButton;
	public ImageView sendButton;
	public ProgressBar convoProgress;
	public ProgressBar chatProgress;
	private AutoCompleteTextView contactNameEdit;
	LinearLayout nameLayout;
	ListView messageList;
	String convoId = null;
	/**
	 * fetchParam is never assigned here and fetchDirection only by a load-more, so the first fetch
	 * passes both as null.
	 */
	private String fetchParam;
	String fetchDirection;
	String lastTimestamp;
	/**
	 * Page size goes to the fetch task as a string, like every other task parameter.
	 */
	String pageSize = "10";
	String userId;
	String userName;
	private String messageId;
	private String messageText;
	boolean isLoadingMore = false;
	boolean isLoadingOlder = false;
	/**
	 * Paging toward older messages stops only once this is false; it starts true.
	 */
	boolean hasMoreOlder = true;
	private IntentFilter intentFilter;
	private ConversationReceiver receiver;
	/**
	 * Tracks whether registerReceiver ran, so onDestroy unregisters only then; unregistering a
	 * receiver that was never registered throws IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;
	helpers.NetworkChecker internetHelper;
	helpers.AppHelper conversationDb;
	private ContactSuggestAdapter contactAdapter;
	MessageAdapter messageAdapter;
	helpers.SessionManager sessionManager;
	private MessageIdGenerator messageIdGenerator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		g().a(true);
		g().b(true);
		// The two bar colors are applied on every Android version except KitKat.
		if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.KITKAT) {
			g().a(
					new ColorDrawable(Color
							.parseColor("#dddedede")));
			g().b(
					new ColorDrawable(Color
							.parseColor("#eededede")));
		} 

		// Must come before the intent is read, since both branches use the views and helpers it
		// creates.
		initViews();

		launchIntent = Conversation.this.getIntent();

		// A convoId extra wins over userId when both are present.
		if (launchIntent.getStringExtra("convoId") != null) {
			nameLayout.setVisibility(View.GONE);
			convoId = launchIntent.getStringExtra("convoId");
			loadMessages();
			registerMessageReceiver();
		} else if (launchIntent.getStringExtra("userId") != null) {
			nameLayout.setVisibility(View.GONE);
			userId = launchIntent.getStringExtra("userId");
			userName = launchIntent.getStringExtra("name");
			openConversationForUser();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			overridePendingTransition(R.anim.stream_enter, R.anim.notif_exit);
			finish();
			break;
		}
		// Returns true for every item, so no item reaches BaseActivity's drawer handling.
		return true;
	}

	private void loadMessages() {
		if (internetHelper.isConnected() == true) {
			if (sessionManager.getToken() != null) {
				chatProgress.setVisibility(View.VISIBLE);
				// The task gets the tag firstFetch, where the scroll path uses loadMore, and its
				// parameters in the order token, conversation id, direction, timestamp and page
				// size.
				new FetchMessagesTask(Conversation.this, "firstFetch")
						.execute(sessionManager.getToken(), convoId,
								fetchDirection, fetchParam, pageSize);
			} else {
				sessionManager.showLoginPrompt(
						getString(R.string.login_prompt_title_text),
						getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button),
						getString(R.string.login_prompt_cancel_button));
			}
		} else {
			internetHelper
					.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
							getString(R.string.no_internet_dialog_msg),
							getString(R.string.setting_string_for_dialogbox),
							getString(R.string.cancel_string_for_dialogbox));
		}
	}

	private void initViews() {
		messageIdGenerator = new MessageIdGenerator(Conversation.this);
		conversationDb = new helpers.AppHelper(Conversation.this);
		sessionManager = new helpers.SessionManager(Conversation.this);
		// Assigns this class's internetHelper, which hides BaseActivity's field of the same name,
		// so the checks here use this instance.
		internetHelper = new helpers.NetworkChecker(Conversation.this);
		receiver = new ConversationReceiver(Conversation.this);
		intentFilter = new IntentFilter();

		addContactButton = (ImageView) findViewById(R.id.message_name_addbutton);
		convoProgress = (ProgressBar) findViewById(R.id.convo_progressbar);
		chatProgress = (ProgressBar) findViewById(R.id.chat_progressbar);
		nameLayout = (LinearLayout) findViewById(R.id.message_name_layout);
		messageList = (ListView) findViewById(R.id.message_listview);
		sendButton = (ImageView) findViewById(R.id.message_typing_confirm);
		messageEdit = (EditText) findViewById(R.id.message_typing_edittext);
		contactNameEdit = (AutoCompleteTextView) findViewById(R.id.message_name_edittext);

		sendButton.setOnClickListener(this);
		// Both text fields share afterTextChanged, so typing in either one updates the send button
		// and progress bar.
		messageEdit.addTextChangedListener(this);
		contactNameEdit.addTextChangedListener(this);
		contactAdapter = new ContactSuggestAdapter(Conversation.this,
				android.R.layout.simple_dropdown_item_1line);
		contactNameEdit.setAdapter(contactAdapter);

		contactNameEdit
				.setOnItemClickListener(new ContactSelectListener(this));
	}

	protected void openConversationForUser() {
		// The database is opened for the lookup and closed at the end on both branches; getConvoId
		// is queried twice with the same userId.
		conversationDb.open();
		// An existing conversation with this user is loaded; otherwise an empty one is started
		if (conversationDb.getConvoId(userId) != null) {
			convoId = conversationDb.getConvoId(userId);
			registerMessageReceiver();
			g().a(userName);
			if (internetHelper.isConnected() == true) {
				if (sessionManager.getToken() != null) {
					chatProgress.setVisibility(View.VISIBLE);
					new FetchMessagesTask(Conversation.this, "firstFetch")
							.execute(sessionManager.getToken(), convoId,
									fetchDirection, fetchParam, pageSize);
				} else {
					sessionManager
							.showLoginPrompt(getString(R.string.login_prompt_title_text),
									getString(R.string.login_prompt_body_text),
									getString(R.string.login_prompt_login_button),
									getString(R.string.login_prompt_cancel_button));
				}
			} else {
				internetHelper
						.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
								getString(R.string.no_internet_dialog_msg),
								getString(R.string.setting_string_for_dialogbox),
								getString(R.string.cancel_string_for_dialogbox));
			}
		} else {
			// A new conversation starts with an empty list pinned to the bottom; transcript mode
			// scrolls to new rows when the last row is visible, and only this branch attaches the
			// scroll listener used for paging.
			messageAdapter = new MessageAdapter(Conversation.this);
			messageList.setAdapter(messageAdapter);
			messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			messageList.setStackFromBottom(true);
			messageList.setOnScrollListener(this);

		}
		conversationDb.close();
	}

	@Override
	public void afterTextChanged(Editable s) {

		if (s == null || s.length() == 0) {
			sendButton.setEnabled(false);
			addContactButton.setVisibility(View.VISIBLE);
			convoProgress.setVisibility(View.GONE);
		} else {
			sendButton.setEnabled(true);
			// The add-contact button is hidden only once a suggestion has been picked; with text
			// but no pick it keeps its current visibility.
			if (contactAdapter.contactSelected) {
				addContactButton.setVisibility(View.GONE);
			}
			convoProgress.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onClick(View v) {

		// Captured before the field is cleared below, so the task sends what was typed.
		messageText = messageEdit.getText().toString();

		if (internetHelper.isConnected()) {
			if (sessionManager.getToken() != null) {
				// Empty text is ignored without any message to the user.
				if (messageEdit.getText().toString().length() > 0) {
					// Messages are addressed by userId, not convoId; without a userId only a toast
					// is shown.
					if (userId != null) {
						messageId = messageIdGenerator.generateId();
						// The message appears in the list with its generated id before the send
						// task starts, and the list then jumps to its last row.
						messageAdapter.addMessage(messageText, messageId);
						messageEdit.setText("");
						new SendMessageTask(this)
								.execute(sessionManager.getToken(), userId,
										messageText, messageId);
						messageList.setSelection(messageAdapter.getCount() - 1);
					} else {
						Toast.makeText(
								getBaseContext(),
								getString(R.string.please_try_again_toast),
								Toast.LENGTH_SHORT).show();
					}

				}
			} else {
				sessionManager.showLoginPrompt(getString(R.string.login_prompt_title_text),
						getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button),
						getString(R.string.login_prompt_cancel_button));
			}
		} else {
			internetHelper
					.showNoInternetDialog(getString(R.string.no_internet_dialog_title),
							getString(R.string.no_internet_dialog_msg),
							getString(R.string.setting_string_for_dialogbox),
							getString(R.string.cancel_string_for_dialogbox));
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Reaching the top of the list requests earlier messages
		if (firstVisibleItem == 0 && isLoadingMore == false
				&& isLoadingOlder == false && hasMoreOlder == true) {
			if (internetHelper.isConnected() == true) {
				if (sessionManager.getToken() != null) {
					// Set before the request so further scroll callbacks at the top don't start
					// another request while this flag stays true.
					isLoadingMore = true;
					FetchMessagesTask loadMoreTask = new FetchMessagesTask(
							Conversation.this, "loadMore");
					fetchDirection = "lt";
					// Fixed-width timestamp: 10 integer digits, 3 fraction digits, no grouping
					NumberFormat numberFormatter = NumberFormat.getInstance(Locale.US);
					numberFormatter.setMinimumFractionDigits(3);
					numberFormatter.setMaximumFractionDigits(3);
					numberFormatter.setMaximumIntegerDigits(10);
					numberFormatter.setMinimumIntegerDigits(10);
					numberFormatter.setGroupingUsed(false);
					// 1400000000.5 gives "1400000000.500" and 12345.6 gives "0000012345.600". An
					// 11-digit integer part loses its leading digit. The separator and digits
					// are always a period and ASCII digits.
					lastTimestamp = numberFormatter.format(messageAdapter
							.getOldestTimestamp());
					if (sessionManager.getToken() != null) {
						loadMoreTask
								.execute(sessionManager
										.getToken(), convoId, fetchDirection,
										lastTimestamp, pageSize);
					}

				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void restoreScrollPosition(int scrollCount) {
		// Rows added above the visible ones shift positions by scrollCount, so the same row is
		// reselected at its old pixel offset. Example: first visible position 2, top child at -15
		// px and 10 rows added give selection 12 at -15 px.
		int index = messageList.getFirstVisiblePosition() + scrollCount;
		View v = messageList.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		// The adapter is notified before the selection is set, so the list knows the new row
		// count.
		messageAdapter.notifyDataSetChanged();
		messageList.setSelectionFromTop(index, top);
	}

	public void registerMessageReceiver() {
		receiverRegistered = true;
		// convoId must be set first; the receiver then gets only broadcasts whose action equals
		// this id.
		intentFilter.addAction(convoId);
		registerReceiver(receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		// BaseActivity's onDestroy removes location updates before the receiver is unregistered
		// here.
		super.onDestroy();
		if (receiverRegistered) {
			unregisterReceiver(receiver);
		}
	}
}
