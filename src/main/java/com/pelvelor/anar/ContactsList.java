/*
 * Lists the phone's contacts from a local SQLite copy, lets the user filter them, sync them with a
 * server, and invite or follow them. On first open the table is empty, so three contact-provider
 * loaders (IDs 3, 1, 2) run in a chain, each started from onLoadFinished of the one before. They
 * fill contacts, contactsEmails and contactsPhones, which InsertAllContactsInDb writes to the
 * database. Every display path ends in bindAdapterToList, whose loader 4 queries the database with
 * searchQuery and swaps the cursor into ContactsAdapter. Sync and follow requests update database
 * rows and then rebind the same way, while the static Constants.UPDATE_CONTACT flag blocks a
 * refresh during a sync.
 */
package com.pelvelor.anar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import com.pelvelor.anar.asyncAbstracts.ContactsListAsync;
import com.pelvelor.anar.dataUtils.ContactObject;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.dataUtils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the loaders, the search box and the background tasks; it is its own loader,
 * list-click and text callback, so every loader ID is routed through the one onCreateLoader and
 * onLoadFinished pair below.
 */
public class ContactsList extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, TextWatcher {

	/**
	 * One ContactObject per visible contact, built by the display-name loader; the email and phone
	 * loaders then look entries up by id to attach an address and number.
	 */
	private ArrayList<ContactObject> contacts;
	/**
	 * Pairs of {contact id, email}; filled by the email loader on first load, or read back from
	 * the database by GetContactlist before a sync.
	 */
	private ArrayList<String[]> contactsEmails;
	/**
	 * Pairs of {contact id, normalized number}, filled the same two ways as contactsEmails.
	 */
	private ArrayList<String[]> contactsPhones;
	private ListView contactListView;
	private ContactsAdapter mAdapter;
	/**
	 * Shared helper, opened in onCreate when the table has rows and closed when loader 4 delivers
	 * its cursor; InsertAllContactsInDb also opens and closes it on a worker thread.
	 */
	private DatabaseHelper db;
	private ProgressBar anarContactProgressBar;
	private ProgressBar first_loading_progress;
	private NetworkHandler networkHandlerObj;
	private OAuthHandler oAuthHandlerContact;
	/**
	 * Stays null until GetContactlist.onPostExecute creates it, and ContactList reuses it for
	 * tokenChecker when the server reports an authentication error.
	 */
	private OAuthHandler oAuthHandlerConvo;
	private TextView updateTime;
	/**
	 * Read from preferences with "" as default; codeNumFormat uses it to rewrite local numbers
	 * into international form.
	 */
	private String countryCode;
	/**
	 * Debounces searches: message 20 starts a Search, and afterTextChanged removes any pending 20
	 * before posting a new one.
	 */
	private Handler handler;
	private ProgressBar searchProgressBar;
	private LinearLayout search_layout;
	private ImageView searchIcon;
	/**
	 * True while the search box holds non-blank text; Search only rebinds when it is still true,
	 * so a delayed search that arrives after the box was cleared does nothing.
	 */
	private boolean publish = false;
	private EditText searchET;
	/**
	 * Filter handed to LoadDataAsyncTask each time loader 4 is recreated; "" means no filter.
	 */
	private String searchQuery = "";
	private SharedPreferences userPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.contactlist));
		// Must run before the code below, which uses the views, preferences and database helper it
		// creates.
		setUp();
		// Only message code 20 does anything; it comes from afterTextChanged after a 200 ms delay.
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 20)
					new Search().execute();
				return true;
			}
		});
		// shows a loading text while the list view is empty
		TextView empty_list = (TextView) findViewById(R.id.empty_list);
		// The empty view shows the loading text until loader 4 returns rows.
		contactListView.setEmptyView(empty_list);
		empty_list.setText(getString(R.string.loading_str));
		// Search stays hidden until bindAdapterToList shows it, so no query is typed before data
		// exists.
		search_layout.setVisibility(View.GONE);
		// get last saved contact update time
		Long lastContactUpdateTime = userPrefs.getLong("lastContactUpdateTime",
				0);
		FaCalendar fc = new FaCalendar(this);
		// A stored time of 0 (the default) means no sync has succeeded yet, so the label stays
		// hidden.
		if (lastContactUpdateTime != 0) {
			updateTime.setVisibility(View.VISIBLE);
			updateTime.setText("آخرین زمان به روز رسانی"
					+ fc.getCurrentShamsidate(lastContactUpdateTime));
		}
		// db is empty (for the first time) so it goes to readContactsFromPhon
		// in order to fill the table up.
		// otherwise it goes to bindAdapterToList
		db.open();
		// A result of 0 means the table is empty, so the phone's contacts are read and inserted
		// first; the helper is closed here because the loader chain opens it again itself.
		// Otherwise it stays open until loader 4 finishes and onLoadFinished closes it.
		if (db.dbIsFull() == 0) {
			readContactsFromPhon();
			db.close();
		} else {
			first_loading_progress.setVisibility(View.VISIBLE);
			bindAdapterToList();
		}
	}

	/**
	 * Finds the views and creates the helpers. The adapter starts with a null cursor, so getCount
	 * reports 0 until loader 4 delivers.
	 */
	private void setUp() {
		anarContactProgressBar = (ProgressBar) findViewById(R.id.sync);
		searchIcon = (ImageView) findViewById(R.id.searchicon);
		searchProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
		first_loading_progress = (ProgressBar) findViewById(R.id.first_loading_progress);
		search_layout = (LinearLayout) findViewById(R.id.search_layout);
		searchET = (EditText) findViewById(R.id.search_txt);
		searchET.addTextChangedListener(this);
		db = new DatabaseHelper(this);
		contactListView = (ListView) findViewById(R.id.contact_lv);
		userPrefs = getApplicationContext().getSharedPreferences("userPref", Context.MODE_PRIVATE);
		updateTime = (TextView) findViewById(R.id.updateTime);
		contacts = new ArrayList<ContactObject>();
		countryCode = userPrefs.getString("countryCode", "");
		mAdapter = new ContactsAdapter(this);
		contactListView.setAdapter(mAdapter);
		// creates new networkHandler object
		networkHandlerObj = new NetworkHandler(this);
		// creates new oAuth object
		oAuthHandlerContact = new OAuthHandler(this);
	}
	
	/**
	*called in order to inflate the actionbar.
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contact_refresh_actionbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	* handles the home (finish) and refresh items of the actionbar
	**/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, handled or not.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.refresh_contacts:
			// UPDATE_CONTACT is cleared when a sync is accepted and set again by bindAdapterToList
			// or the timeout path, so re-reading the phone book during a sync only shows a toast.
			if (Constants.UPDATE_CONTACT)
				readContactsFromPhon();
			else
				Toast.makeText(this, getString(R.string.retry_after_sync),
						Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
		return true;
	}
        
	/**
	*The callback function in order to show synched contacts from all available
	*in Db based on current search query.
	*/
	private void bindAdapterToList() {
		// restartLoader rather than initLoader, so a new LoadDataAsyncTask is built with the
		// current searchQuery instead of reusing the old result.
		getSupportLoaderManager().restartLoader(4, null, this);
		first_loading_progress.setVisibility(View.GONE);
		search_layout.setVisibility(View.VISIBLE);
		contactListView.setOnItemClickListener(this);
		searchET.setEnabled(true);
		// Rebinding is the end of every load, sync and follow path, so this is where refresh
		// becomes allowed again.
		Constants.UPDATE_CONTACT = true;
	}
        
	/**
	*called from dorefresh when the db already has contacts. a dialog pops up to ask
	*users whether they want to sync their contact list (which will send their contact
	*list to the server). if the user accepts it, a new sync starts with a one hour
	*timeout, otherwise the dialog is canceled.
	*/
	public void showAcceptSync() {
		AlertDialog.Builder syncAlert = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(
				R.layout.abstract_dialog_prompt, null);
		syncAlert.setView(convertView);
		// Not cancelable, so only the two buttons can dismiss it; each of them decides when the
		// search box is enabled again.
		syncAlert.setCancelable(false);
		// The buttons and texts live in the custom layout, so they are looked up on the dialog
		// after show() has inflated it.
		final Dialog d = syncAlert.show();
		Button b1 = (Button) d.findViewById(R.id.positive_btn);
		b1.setText(getString(R.string.accept_txt));
		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Cleared before the task starts so the refresh menu item is refused while
				// syncing.
				Constants.UPDATE_CONTACT = false;
				Toast.makeText(ContactsList.this, getString(R.string.synching),
						Toast.LENGTH_LONG).show();
				final GetContactlist tsk = new GetContactlist();
				tsk.execute();
				// Waits up to 60 * 60 * 1000 = 3,600,000 ms for GetContactlist's result. Any
				// exception from get, whether a timeout, an interruption or a failure inside the
				// task, cancels the task and restores the UI through runOnUiThread, because toasts
				// and views must be touched on the main thread.
				Thread timeOutThread = new Thread() {
					public void run() {
						try {
							tsk.get(60 * 60 * 1000, TimeUnit.MILLISECONDS);
						} catch (Exception e) {
							tsk.cancel(true);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									anarContactProgressBar
											.setVisibility(View.GONE);
									Toast.makeText(ContactsList.this,
											getString(R.string.timeoutStr),
											Toast.LENGTH_LONG).show();
									searchET.setEnabled(true);
									Constants.UPDATE_CONTACT = true;
								}
							});
						}
					}
				};
				timeOutThread.start();
				d.cancel();
			}
		});
		Button b2 = (Button) d.findViewById(R.id.negative_btn);
		b2.setText(getString(R.string.cancel_string_for_dialogbox));
		b2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// dorefresh disabled the box before showing this dialog; declining only re-enables
				// it.
				searchET.setEnabled(true);
				d.cancel();
			}
		});
		TextView textViewTitle = (TextView) d.findViewById(R.id.dialog_title);
		textViewTitle.setText(R.string.sync_txt);
		TextView textViewMessage = (TextView) d
				.findViewById(R.id.dialog_message);
		textViewMessage.setText(getString(R.string.contactEmptyView));
		// The title divider is looked up by name because it is a platform resource; on layouts
		// without it the lookup finds nothing and the colour step is skipped.
		int dividerId = d.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		View divider = d.findViewById(dividerId);
		if (divider != null)
			divider.setBackgroundColor(Color.WHITE);
	}
        
	/**
	*initiates new callbacks in order to load contacts in 3 steps. (by using CursorLoader)
	*The reason is that the whole contacts data is dispersed in 3 tables (in contacts Db)
	*/
	public void readContactsFromPhon() {
		// The three lists are replaced before the chain starts because each loader only appends to
		// them; reusing the old lists would duplicate every contact.
		first_loading_progress.setVisibility(View.VISIBLE);
		contacts = new ArrayList<ContactObject>();
		contactsEmails = new ArrayList<String[]>();
		contactsPhones = new ArrayList<String[]>();
		getSupportLoaderManager().restartLoader(DisplayContactsQuery.QUERY_ID,
				null, this);
	}
        
	/**
	*get all phone numbers of a contact with its id provided by "contactId" parameter
	*at the time the user presses on a contact list item.
	*an id uniquely identifies any contact in the list.
	*/
	public ArrayList<String> readContactNumbers(int contactId) {
		// Uses its own DatabaseHelper, so the open or closed state of the shared db field is not
		// disturbed; column 0 of each row is added, and a contact with no rows gives an empty
		// list.
		ArrayList<String> contactNumbers = new ArrayList<String>();
		DatabaseHelper db = new DatabaseHelper(this);
		db.open();
		Cursor tempCursor = db.getContactsNumbers(contactId);
		while (tempCursor.moveToNext()) {
			String num = tempCursor.getString(0);
			contactNumbers.add(num);
		}
		tempCursor.close();
		db.close();
		return contactNumbers;
	}
        
	/**
	*get all email accounts of a contact with its id provided by "contactId" parameter
	*at the time the user presses on a contact list item.
	*an id uniquely identifies any contact in the list.
	*/
	public ArrayList<String> readContactEmails(int contactId) {
		ArrayList<String> contactEmails = new ArrayList<String>();
		DatabaseHelper db = new DatabaseHelper(this);
		db.open();
		Cursor tempCursor = db.getContactsEmail(contactId);
		while (tempCursor.moveToNext()) {
			String num = tempCursor.getString(0);
			contactEmails.add(num);
		}
		tempCursor.close();
		db.close();
		return contactEmails;
	}
        
	/**
	*reads all contacts Phone numbers in pairs (of contact_id's, and thier phones)
	*by getting all the data present in the table.
	*/
	public ArrayList<String[]> readContactNumbers() {
		// Walks the cursor exactly getCount() times, turning each row into {column 0, column 1};
		// an empty table gives an empty list. GetContactlist calls this on a worker thread.
		ArrayList<String[]> contactNumbers = new ArrayList<String[]>();
		DatabaseHelper db = new DatabaseHelper(this);
		db.open();
		Cursor tempCursor = db.getContactsNumbers();
		Log.v("number tempCursor.getCount()", tempCursor.getCount() + "");
		for (int index = 0, count = tempCursor.getCount(); index < count; index++) {
			String[] temp = new String[2];
			tempCursor.moveToNext();
			temp[0] = tempCursor.getString(0);
			temp[1] = tempCursor.getString(1);
			contactNumbers.add(temp);
		}
		tempCursor.close();
		db.close();
		return contactNumbers;
	}
        
	/**
	*reads all contacts Emails in pairs (of contact_id's, and thier emails)
	*by getting all the data present in the table.
	*/
	public ArrayList<String[]> readContactEmails() {
		// Same row-to-pair walk as readContactNumbers(), over the email rows.
		ArrayList<String[]> contactEmails = new ArrayList<String[]>();
		DatabaseHelper db = new DatabaseHelper(this);
		db.open();
		Cursor tempCursor = db.getContactsEmail();
		Log.v("tempCursor.getCount()", tempCursor.getCount() + "");
		for (int index = 0, count = tempCursor.getCount(); index < count; index++) {
			String[] temp = new String[2];
			tempCursor.moveToNext();
			temp[0] = tempCursor.getString(0);
			temp[1] = tempCursor.getString(1);
			contactEmails.add(temp);
		}
		tempCursor.close();
		db.close();
		return contactEmails;
	}
        
	/**
	*it gets the id of the contact that has selected at the moment, gives the id to
	*"readContactEmails" and "readContactNumber" to get Email and Number of this contact
	*and sends an Intent to "ContactDetail" and start the related activity.
	*/
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Each adapter getter moves the shared cursor to position before reading it, so the three
		// values come from the same row.
		int contactId = mAdapter.getContactId(position);
		Uri imageUri = mAdapter.getUri(position);
		String contactName = mAdapter.getContactName(position);

		Intent i = new Intent(this, ContactDetail.class);
		// getUri parses the stored string, so an empty uri column arrives here as an empty Uri and
		// is passed on as "".
		if (imageUri != null) {
			i.putExtra("imageUri", imageUri.toString());
		} else
			i.putExtra("imageUri", "");
		// Numbers and emails are read from the database by contact_id, not from the row, so every
		// stored value is included and not just the one shown in the list.
		i.putExtra("Num", readContactNumbers(contactId));
		i.putExtra("email", readContactEmails(contactId));
		i.putExtra("contactName", contactName);
		startActivity(i);
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			// Whitespace-only text counts as empty. For non-blank text, typing "a", "ab", "abc"
			// within 200 ms of each other leaves one pending message, so only one search runs, 200
			// ms after the last key.
			if (s.length() > 0 && !s.toString().trim().equals("")) {
				searchIcon.setVisibility(View.GONE);
				searchProgressBar.setVisibility(View.VISIBLE);
				publish = true;
				searchQuery = s.toString();
				handler.removeMessages(20);
				handler.sendEmptyMessageDelayed(20, 200);
			} else {
				// Clearing the box rebinds at once with an empty query, and clearing publish stops
				// any search still pending from redrawing.
				publish = false;
				searchQuery = "";
				bindAdapterToList();
				searchIcon.setVisibility(View.VISIBLE);
				searchProgressBar.setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Has no background work; it exists so the rebind runs in onPostExecute on the main thread
	 * once the debounce message fires, and is skipped if publish was cleared in the meantime.
	 */
	private class Search extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (publish)
				searchProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (publish) {
					bindAdapterToList();
					searchProgressBar.setVisibility(View.GONE);
					searchIcon.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cursor adapter over loader 4's rows, which it reads by the column names fullname,
	 * phonenumber, email, uri, contact_id, is_anar, is_follow and anar_id. It chooses one of two
	 * row layouts by the uri value, and it handles clicks on each row's action button itself.
	 */
	private class ContactsAdapter extends CursorAdapter implements
			SectionIndexer, View.OnClickListener {
		private LayoutInflater mInflater;
		private PhotoManager photoManager;
		private ImageLoader imageLoader = AnarController.getInstance()
				.getImageLoader();

		public ContactsAdapter(Context context) {
			// Starts with no cursor and flags 0, so it never requeries on its own; new data only
			// arrives through swapCursor from onLoadFinished.
			super(context, null, 0);
			mInflater = LayoutInflater.from(context);
			photoManager = new PhotoManager();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			View itemLayout = null;
			ViewHolder holder = new ViewHolder();
			// Inflates by view type, so a ViewHolder has only contactImage filled for type 0 and
			// only contactUriImage for type 1; bindView chooses with the same uri test, so it only
			// touches the field that exists.
			switch (getItemViewType(cursor.getPosition())) {
			case 0:
				itemLayout = mInflater.inflate(R.layout.contacts_items_show,
						viewGroup, false);
				holder.nameText = (TextView) itemLayout
						.findViewById(R.id.ContactNameTxt);
				holder.phoneNumTxt = (TextView) itemLayout
						.findViewById(R.id.phoneNumTxt);
				holder.emailTxt = (TextView) itemLayout
						.findViewById(R.id.emailTxt);
				holder.contactImage = (NetworkImageView) itemLayout
						.findViewById(R.id.navdrawer_default_pic);
				holder.contactImage.setDefaultImageResId(R.drawable.no_pic);
				holder.contactImage.setErrorImageResId(R.drawable.no_pic);
				holder.isanar = (Button) itemLayout
						.findViewById(R.id.isAnar_btn);
				itemLayout.setTag(holder);
				break;
			case 1:
				itemLayout = mInflater.inflate(
						R.layout.contacts_items_show_uri, viewGroup, false);
				holder.nameText = (TextView) itemLayout
						.findViewById(R.id.ContactNameTxt);
				holder.phoneNumTxt = (TextView) itemLayout
						.findViewById(R.id.phoneNumTxt);
				holder.emailTxt = (TextView) itemLayout
						.findViewById(R.id.emailTxt);
				holder.contactUriImage = (ImageView) itemLayout
						.findViewById(R.id.navdrawer_default_pic);
				holder.isanar = (Button) itemLayout
						.findViewById(R.id.isAnar_btn);
				itemLayout.setTag(holder);
				break;
			default:
				break;
			}
			return itemLayout;
		}

		// 0 for pictures loaded from the network, 1 for local ones
		private int getItemViewType(Cursor cursor) {
			// The uri column must not be null. A value starting with "http" gives type 0, and
			// anything else, "" included, gives type 1.
			String uri = cursor.getString(cursor
					.getColumnIndex("uri"));
			int itemViewType = uri.startsWith("http") ? 0 : 1;
			return itemViewType;

		}

		@Override
		public int getItemViewType(int position) {
			// getItem moves the cursor to position, so the type is read from that row.
			Cursor cursor = (Cursor) getItem(position);
			return getItemViewType(cursor);
		}

		@Override
		public int getViewTypeCount() {
			// Must match the two values getItemViewType returns, so the list only hands back
			// recycled rows of the matching layout.
			return 2;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			String name = cursor.getString(cursor
					.getColumnIndex("fullname"));
			String number = cursor.getString(cursor
					.getColumnIndex("phonenumber"));
			String email = cursor.getString(cursor
					.getColumnIndex("email"));
			String uri = cursor.getString(cursor
					.getColumnIndex("uri"));
			holder.nameText.setText(name);
			holder.emailTxt.setText(email);
			holder.phoneNumTxt.setText(number);
			// Rows are recycled, so visibility is reset on every bind before the empty-value
			// checks below hide fields.
			holder.emailTxt.setVisibility(View.VISIBLE);
			holder.phoneNumTxt.setVisibility(View.VISIBLE);

			if (number.equals("")) {
				holder.phoneNumTxt.setVisibility(View.GONE);
			} else {
				holder.phoneNumTxt.setVisibility(View.VISIBLE);
			}
			if (email.equals("")) {
				holder.emailTxt.setVisibility(View.GONE);
			} else {
				holder.emailTxt.setVisibility(View.VISIBLE);
			}
			// Three photo cases: an "http" uri is fetched through the network image view and
			// Volley's ImageLoader, "" shows the placeholder, and any other value is loaded as a
			// local URI and then cropped with photoManager.completeCrop at size 110. A null
			// drawable from the local load throws and falls back to the placeholder.
			if (uri.startsWith("http")) {
				holder.contactImage.setImageUrl(uri, imageLoader);
			} else if (uri.equals("")) {
				holder.contactUriImage.setImageResource(R.drawable.no_pic);
			} else {
				holder.contactUriImage.setImageURI(Uri.parse(uri));
				try {
					Bitmap bitmap = ((BitmapDrawable) holder.contactUriImage
							.getDrawable()).getBitmap();
					Bitmap bmap_t = photoManager.completeCrop(bitmap, 110);
					holder.contactUriImage.setImageBitmap(bmap_t);
				} catch (NullPointerException e) {
					holder.contactUriImage.setImageResource(R.drawable.no_pic);
				}
			}
			// Button state: is_anar not 1 shows the invite image; is_anar 1 with is_follow 1 shows
			// the unfollow image; is_anar 1 otherwise shows the follower image. The row position
			// is stored as the tag in every case so onClick can find the row, and any failure
			// while reading the flags falls back to the invite image.
			try {
				boolean isAnar = false;
				if (cursor.getInt(cursor
						.getColumnIndex("is_anar")) == 1)
					isAnar = true;
				if (!isAnar) {
					holder.isanar.setBackgroundResource(R.drawable.contact_invite);
					holder.isanar.setTag(cursor.getPosition());
					holder.isanar.setOnClickListener(this);
				} else {
					boolean isFollow = false;
					if (cursor.getInt(cursor
							.getColumnIndex("is_follow")) == 1)
						isFollow = true;
					if (isFollow) {
						holder.isanar
								.setBackgroundResource(R.drawable.red_unfollow);
						holder.isanar.setTag(cursor.getPosition());
						holder.isanar.setOnClickListener(this);
					} else {
						holder.isanar
								.setBackgroundResource(R.drawable.red_follower);
						holder.isanar.setTag(cursor.getPosition());
						holder.isanar.setOnClickListener(this);
					}
				}
			} catch (Exception e) {
				holder.isanar.setBackgroundResource(R.drawable.contact_invite);
				holder.isanar.setTag(cursor.getPosition());
				holder.isanar.setOnClickListener(this);
			}
		}

		/**
		 * Swaps in a new Cursor, returning the old Cursor. The returned old
		 * Cursor is <em>not</em> closed.
		 * 
		 * @param newCursor
		 *            The new {@link Cursor} to be used.
		 * @return Returns the previously set Cursor, or null if there was not
		 *         one. If the given new Cursor is the same instance is the
		 *         previously set Cursor, null is also returned.
		 */
		@Override
		public Cursor swapCursor(Cursor newCursor) {
			return super.swapCursor(newCursor);
		}

		@Override
		public int getCount() {
			// No cursor until loader 4 has delivered, so this guard keeps the list empty instead
			// of failing.
			if (getCursor() == null) {
				return 0;
			}
			return super.getCount();
		}

		@Override
		public Object[] getSections() {
			// No sections are defined, so every position and section maps to 0.
			return null;
		}

		@Override
		public int getPositionForSection(int i) {
			if (getCursor() == null) {
				return 0;
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int i) {
			if (getCursor() == null) {
				return 0;
			}
			return 0;
		}

		/**
		 * These getters move the adapter's own cursor; that is harmless because bindView is always
		 * given a cursor already positioned on its row.
		 */
		public String getContactName(int pos) {
			getCursor().moveToPosition(pos);
			return getCursor().getString(
					getCursor().getColumnIndex("fullname"));
		}

		public int getContactId(int pos) {
			getCursor().moveToPosition(pos);
			return getCursor().getInt(
					getCursor().getColumnIndex("contact_id"));
		}

		public Uri getUri(int pos) {
			getCursor().moveToPosition(pos);
			return Uri.parse(getCursor().getString(
					getCursor().getColumnIndex("uri")));
		}

		public boolean getIsAnar(int pos) {
			getCursor().moveToPosition(pos);
			return getCursor().getInt(
					getCursor().getColumnIndex("is_anar")) == 1;
		}

		public String getNumber(int pos) {
			getCursor().moveToPosition(pos);
			return getCursor().getString(
					getCursor().getColumnIndex("phonenumber"));
		}

		public String getEmail(int pos) {
			getCursor().moveToPosition(pos);
			return getCursor().getString(
					getCursor().getColumnIndex("email"));
		}

		public boolean getFollow(int pos) {
			getCursor().moveToPosition(pos);
			return getCursor().getInt(
					getCursor().getColumnIndex("is_follow")) == 1;
		}

		public String getAnarId(int pos) {
			getCursor().moveToPosition(pos);
			return getCursor().getString(
					getCursor().getColumnIndex("anar_id"));
		}

		@Override
		public void onClick(View v) {
			// Tag set in bindView to the cursor position of the row that owns the button.
			int position = (Integer) v.getTag();
			if (!getIsAnar(position)) {
				// Number and email are captured before the dialog opens, so the choice handler
				// below does not depend on where the cursor is when the user picks.
				final String phone_num = getNumber(position);
				final String email_add = getEmail(position);
				AlertDialog.Builder pickPhotoSource = new AlertDialog.Builder(
						ContactsList.this);

				LayoutInflater inflater = (LayoutInflater) ContactsList.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View convertView = inflater.inflate(
						R.layout.abstract_dialog_with_listview, null);

				pickPhotoSource.setView(convertView);
				ListView lv = (ListView) convertView
						.findViewById(R.id.abstract_dialog_listview);

				ArrayAdapter<CharSequence> adapter = ArrayAdapter
						.createFromResource(ContactsList.this,
								R.array.invite_array,
								R.layout.abstract_listview_row);
				adapter.setDropDownViewResource(R.layout.my_spinner_textview);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Index 0 of invite_array opens an SMS to the number with the invitation
						// text, and index 1 opens an email chooser addressed to the email; picking
						// an item does not close the dialog.
						switch (position) {
						case 0:
							Intent intent = new Intent(
									Intent.ACTION_VIEW);
							intent.putExtra("address", phone_num);
							intent.putExtra("sms_body",
									getString(R.string.invitation_str));
							intent.setData(Uri.parse("smsto:" + phone_num));
							startActivity(intent);
							break;
						case 1:
							Intent emailIntent = new Intent(
									Intent.ACTION_SENDTO, Uri.fromParts(
											"mailto", email_add, null));
							emailIntent.putExtra(Intent.EXTRA_SUBJECT,
									getString(R.string.invitation_str));
							emailIntent.putExtra(Intent.EXTRA_TEXT,
									getString(R.string.invitation_str));
							startActivity(Intent.createChooser(emailIntent,
									"Send email..."));
							break;
						default:
							break;
						}
					}
				});
				Dialog d = pickPhotoSource.show();
				TextView textViewTitle = (TextView) d
						.findViewById(R.id.dialog_title);
				textViewTitle.setText(R.string.contact_invite_popup_title);
				int dividerId = d.getContext().getResources()
						.getIdentifier("android:id/titleDivider", null, null);
				View divider = d.findViewById(dividerId);
				if (divider != null)
					divider.setBackgroundColor(Color.WHITE);
			} else {
				// Toggles the follow state: a followed contact is sent following=false (unfollow),
				// and any other contact is sent true (follow).
				if (getFollow(position)) {
					boolean following = false;
					DoFollow(getAnarId(position), following, position);
				} else {
					boolean following = true;
					DoFollow(getAnarId(position), following, position);
				}
			}
		}

		private class ViewHolder {
			/**
			 * For a given layout only one of contactImage and contactUriImage is set; the other
			 * stays null.
			 */
			public TextView nameText, phoneNumTxt, emailTxt;
			public NetworkImageView contactImage;
			public ImageView contactUriImage;
			public Button isanar;
		}
	}

	@SuppressLint("InlinedApi")
	public interface DisplayContactsQuery {

		Uri CONTENT_URI = Contacts.CONTENT_URI;
		Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;
		int QUERY_ID = 3;
		@SuppressLint("InlinedApi")
		String SELECTION = buildSelection();
		/**
		 * SORT_KEY_PRIMARY on Honeycomb and later, DISPLAY_NAME before that.
		 */
		String SORT_ORDER = Utils.hasHoneycomb() ? Contacts.SORT_KEY_PRIMARY
				: Contacts.DISPLAY_NAME;

		// Selects visible contacts that have a display name.
		private static String buildSelection() {
			// Keeps only contacts whose display name is not empty and which are in a visible
			// group.
			final StringBuilder selection = new StringBuilder();
			selection.append(Contacts.DISPLAY_NAME).append("<>''");
			selection.append(" AND ");
			selection.append(Contacts.IN_VISIBLE_GROUP).append("=1");
			return selection.toString();
		}

		@SuppressLint("InlinedApi")
		final static String[] PROJECTION = buildProjection();

		/**
		 * Returns the columns to fetch from the contacts provider.
		 */
		private static String[] buildProjection() {
			// Before Honeycomb the fourth column is _ID again, so PHOTO_THUMBNAIL_DATA then yields
			// the id string as the stored uri.
			return new String[] { Contacts._ID, Contacts.LOOKUP_KEY,
					Contacts.DISPLAY_NAME,
					Utils.hasHoneycomb() ? Contacts.PHOTO_THUMBNAIL_URI
							: Contacts._ID, SORT_ORDER };
		}

		final static int ID = 0;
		final static int LOOKUP_KEY = 1;
		final static int DISPLAY_NAME = 2;
		final static int PHOTO_THUMBNAIL_DATA = 3;
		final static int SORT_KEY = 4;
	}

	/**
	 * This interface defines constants for the Cursor and CursorLoader, based
	 * on constants defined in the {@link
	 * android.provider.ContactsContract.Contacts} class.
	 */

	public interface NumberContactsQuery {
		Uri CONTENT_URI = Contacts.CONTENT_URI;
		Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;
		int QUERY_ID = 2;
		// The query projection (columns to fetch from the provider)
		String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
				Phone.CONTACT_ID, Phone.DATA };

		// The query selection criteria
		@SuppressLint("InlinedApi")
		String SELECTION = buildSelection();

		private static String buildSelection() {
			final StringBuilder selection = new StringBuilder();
			selection.append(Contacts.DISPLAY_NAME).append("<>''");
			selection.append(" AND ");
			selection.append(Contacts.IN_VISIBLE_GROUP).append("=1");
			return selection.toString();
		}

		final static int ID = 0;
		final static int LOOKUP_KEY = 1;
		final static int DISPLAY_NAME = 2;
		final static int PHOTO_THUMBNAIL_DATA = 3;
		final static int SORT_KEY = 4;

	}

	/**
	 * Constants for loader 1, which reads email rows as {contact id, address}.
	 */
	public interface EmailContactsQuery {
		Uri CONTENT_URI = Contacts.CONTENT_URI;
		Uri FILTER_URI = Contacts.CONTENT_FILTER_URI;
		int QUERY_ID = 1;
		// The query projection (columns to fetch from the provider)

		String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
				CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.DATA };

		final static int ID = 0;
		final static int LOOKUP_KEY = 1;
		final static int DISPLAY_NAME = 2;
		final static int PHOTO_THUMBNAIL_DATA = 3;
		final static int SORT_KEY = 4;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		Loader<Cursor> loader = null;
		if (id == EmailContactsQuery.QUERY_ID) {
			Uri baseUri = CommonDataKinds.Email.CONTENT_URI;
			// Email rows are kept only when both the address and the contact's display name are
			// not null.
			String select = "((" + CommonDataKinds.Email.DATA + " NOTNULL) AND ("
					+ Contacts.DISPLAY_NAME + " NOTNULL))";
			String listOFWhere = null;
			loader = new CursorLoader(this, baseUri,
					EmailContactsQuery.CONTACTS_SUMMARY_PROJECTION, select,
					null, listOFWhere
							+ " COLLATE LOCALIZED ASC");
		} else if (id == NumberContactsQuery.QUERY_ID) {
			// Queries the phone numbers of the contacts
			Uri baseUri = CommonDataKinds.Phone.CONTENT_URI;
			loader = new CursorLoader(this, baseUri,
					NumberContactsQuery.CONTACTS_SUMMARY_PROJECTION,
					NumberContactsQuery.SELECTION, null, null
							+ " COLLATE LOCALIZED ASC");
		} else if (id == DisplayContactsQuery.QUERY_ID) {
			// Returns a new CursorLoader for querying the Contacts table. No arguments are used
			// for the selection clause. The search criteria are constants. See
			// the DisplayContactsQuery interface.
			Uri baseUri;
			baseUri = DisplayContactsQuery.CONTENT_URI;
			loader = new CursorLoader(this, baseUri,
					DisplayContactsQuery.PROJECTION,
					DisplayContactsQuery.SELECTION, null,
					DisplayContactsQuery.SORT_ORDER);
		} else if (id == 4) {
			// Loader 4 reads the app's own table rather than the provider, filtered by the
			// searchQuery in effect at creation time.
			loader = new LoadDataAsyncTask(getApplicationContext(), searchQuery);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// Each branch consumes a fresh cursor from position -1 and starts the next loader, so the
		// order is always contacts, then emails, then numbers, then the database insert.
		if (loader.getId() == DisplayContactsQuery.QUERY_ID) {
			while (data.moveToNext()) {
				String id = data.getString(DisplayContactsQuery.ID);
				String name = data.getString(DisplayContactsQuery.DISPLAY_NAME);
				String uri = data
						.getString(DisplayContactsQuery.PHOTO_THUMBNAIL_DATA);
				ContactObject c = new ContactObject(id, name, uri);
				contacts.add(c);
			}
			// Restarts LoaderManager with the corresponding ID (in order to start querying
			// EmailContactsQuery Table)
			getSupportLoaderManager().restartLoader(EmailContactsQuery.QUERY_ID, null, this);
		} else if (loader.getId() == EmailContactsQuery.QUERY_ID) {
			while (data.moveToNext()) {
				String id = data.getString(0);
				String mail = data.getString(1);
				// gmail addresses are stored without the dots of their local part
				if (mail.contains("@gmail.com")) {
					int gmailIndex = mail.indexOf("@");
					mail = mail.substring(0, gmailIndex);
					mail = mail.replace(".", "");
					mail = mail + "@gmail.com";
				}
				String[] email = { id, mail };
				contactsEmails.add(email);
				// Searches from the end and stops at the first matching id; when a contact has
				// several addresses, each later row overwrites the one on the ContactObject, while
				// contactsEmails keeps them all.
				for (int i = contacts.size() - 1; i >= 0; i--) {
					ContactObject c = contacts.get(i);
					if (c.getId().equals(id)) {
						c.setEmail(mail);
						contacts.set(i, c);
						break;
					}
				}
			}
			// Restarts LoaderManager with the corresponding ID (in order to start querying
			// NumberContactsQuery Table)
			getSupportLoaderManager().restartLoader(
					NumberContactsQuery.QUERY_ID, null, this);

		} else if (loader.getId() == NumberContactsQuery.QUERY_ID) {
			while (data.moveToNext()) {
				String id = data.getString(0);
				String number = data
						.getString(1);
				// With countryCode "+44": "020 7946 0000" becomes "02079460000" and then
				// "+442079460000"; "0044 20..." becomes "+4420..."; "44 20..." becomes "+4420...".
				// A leading "+" is removed by removeNonDigits, so "+44..." takes the third path.
				number = removeNonDigits(number);
				// Eliminate spaces within the number
				number = number.replaceAll("\\s", "");
				// make international standard number format
				number = codeNumFormat(number, countryCode);
				String[] phon = { id, number };
				contactsPhones.add(phon);
				for (int i = contacts.size() - 1; i >= 0; i--) {
					ContactObject c = contacts.get(i);
					if (c.getId().equals(id)) {
						c.setNumber(number);
						contacts.set(i, c);
						break;
					}
				}
			}
			// Runs only after all three queries have filled the lists; the task snapshots them in
			// onPreExecute.
			new InsertAllContactsInDb().execute();

		} else if (loader.getId() == 4) {
			// The adapter takes ownership of the new cursor, and the shared helper opened in
			// onCreate is closed now that the query has finished.
			mAdapter.swapCursor(data);
			db.close();
		}
	}

	public static String removeNonDigits(final String str) {
		// Null and empty input both give ""; besides digits, only '*' and '#' survive, so "+1
		// (555) 0100" becomes "15550100".
		if (str == null || str.length() == 0) {
			return "";
		}
		return str.replaceAll("[^0-9*#]", "");
	}
        
	/**
	*adds country code to contacts phone numbers and makes them standards 
	*/
	private String codeNumFormat(String phoneNum, String code) {
		// code is expected as a one-character prefix followed by digits, since substring(1) drops
		// its first character; an empty code makes that call throw. An empty phoneNum matches no
		// branch and is returned unchanged.
		if (phoneNum.startsWith("0")) {
			if (phoneNum.startsWith("00")) {
				phoneNum = "+" + phoneNum.substring(2);
			} else if (phoneNum.startsWith("0" + code.substring(1))) {
				phoneNum = "+" + phoneNum.substring(1);
			} else {
				phoneNum = code + phoneNum.substring(1);
			}
		} else if (phoneNum.startsWith(code.substring(1))) {
			phoneNum = "+" + phoneNum;
		}
		return phoneNum;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}
        
	/**
	*called when the referesh button is pressed.
	*first cheks for the network connection, then asks to sync the contacts
	*with the server if the Db already has contacts, otherwise tells that the
	*phone book is still loading.
	*/
	public void dorefresh(View v) {
		// Offline skips the database check and only shows the settings dialog.
		if (networkHandlerObj.isOnline()) {
			// Disabled while the decision is pending; the decline, timeout and rebind paths each
			// turn it back on.
			searchET.setEnabled(false);
			DatabaseHelper db = new DatabaseHelper(this);
			db.open();
			// Sync is offered only when the table already has rows; otherwise the phone book is
			// still being read and the toast says so.
			if (db.dbIsFull() > 0) {
				showAcceptSync();
			} else {
				Toast.makeText(
						this,
						"در حال بارگذاری دفترچه تلفن",
						Toast.LENGTH_LONG).show();
				searchET.setEnabled(true);
			}
			db.close();
		} else {
			networkHandlerObj.noInternetDialog(
					getString(R.string.no_internet_dialog_title),
					getString(R.string.no_internet_dialog_msg),
					getString(R.string.setting_string_for_dialogbox),
					getString(R.string.cancel_string_for_dialogbox));
		}

	}

	private class GetContactlist extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Opens a helper of its own, but readContactEmails and readContactNumbers each open
			// and close another one, so the lists come from those inner calls.
			DatabaseHelper db = new DatabaseHelper(ContactsList.this);
			db.open();
			contactsEmails = new ArrayList<String[]>();
			contactsPhones = new ArrayList<String[]>();
			contactsEmails = readContactEmails();
			contactsPhones = readContactNumbers();
			db.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reads a fresh token and keeps the OAuthHandler in oAuthHandlerConvo so the result
			// handler can call tokenChecker on the same object.
			ContactList task = new ContactList(contactsPhones, contactsEmails);
			oAuthHandlerConvo = new OAuthHandler(ContactsList.this);
			task.execute(oAuthHandlerConvo.tokenReturn());
		}
	}
        
	/**
	*this AsyncTask sends the whole Contact list to the server with an access Token
	*in order to check weather which of our contacts are registered in the server and
	*get their Anar ids and retrieve the data back.
	*OnPostExecute all active contacts based on returned userID are being fed with all
	*the data related to them IN THE CONTACTS table (it writes it into the db).
	*/
	private class ContactList extends ContactsListAsync {

		public ContactList(ArrayList<String[]> contactNumbers,
				ArrayList<String[]> contactEmails) {
			super(contactNumbers, contactEmails);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(JSONObject jSon) {
			// A null result shows a connection error, status "success" stores and writes the data,
			// and status "error" may trigger a token check; every case, including a caught
			// exception, ends in a rebind.
			super.onPostExecute(jSon);
			try {
				if (jSon != null) {
					if (jSon.getString("status").equals("success")) {
						// get current time in milliseconds
						long update_date = System.currentTimeMillis();

						// The time is stored before any rows are written, so the label shows this
						// sync even if writing the active list later fails.
						SharedPreferences.Editor editor = userPrefs.edit();
						editor.putLong("lastContactUpdateTime", update_date);
						editor.commit();

						FaCalendar fc = new FaCalendar(ContactsList.this);
						updateTime = (TextView) findViewById(R.id.updateTime);
						updateTime.setVisibility(View.VISIBLE);
						updateTime.setText("آخرین زمان به روز رسانی"
								+ fc.getCurrentShamsidate(update_date));

						JSONArray active = jSon.getJSONArray("active");

						DatabaseHelper db = new DatabaseHelper(
								ContactsList.this);
						db.open();
						// Each active entry passes its contact array, id, fullName,
						// profilePicture.url and follow value to sync_contacts; a missing key
						// throws JSONException, which stops the loop, skips db.close and the
						// success toast, and leaves the rows written so far.
						for (int i = 0; i < active.length(); i++) {
							JSONObject activ_obj = active.getJSONObject(i);
							String id = activ_obj.getString("id");
							String fullName = activ_obj.getString("fullName");

							String url = (activ_obj
									.getJSONObject("profilePicture"))
									.getString("url");

							if (activ_obj != null) {
								JSONArray contact = activ_obj
										.getJSONArray("contact");
								db.sync_contacts(contact, id, fullName, url,
										activ_obj.getString("follow"));
							}
						}
						db.close();
						Toast.makeText(ContactsList.this,
								getString(R.string.sunching_success),
								Toast.LENGTH_LONG).show();
					} else if (jSon.getString("status").equals("error")) {
						if (!jSon.isNull("error")
								&& jSon.getString("error").equals(
										"authentication_required")) {
							oAuthHandlerConvo.tokenChecker();
						}
						Toast.makeText(ContactsList.this,
								getString(R.string.sync_unsuccess),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(ContactsList.this,
							getString(R.string.error_in_server_connection),
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}
			first_loading_progress.setVisibility(View.VISIBLE);
			bindAdapterToList();
		}

	}
        
	/**
	*adds/updates all contacts list in a seperate thread and than calls the function to 
	*bind all synched contacts from all available in Db based on current search query.
	*/
	private class InsertAllContactsInDb extends AsyncTask<String, Void, Void> {

		private ArrayList<ContactObject> insertContacts;
		private ArrayList<String[]> insertEmails;
		private ArrayList<String[]> insertPhones;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The lists are captured on the main thread; readContactsFromPhon assigns new lists
			// instead of clearing these, so a later reload cannot change what this batch inserts.
			insertContacts = contacts;
			insertEmails = contactsEmails;
			insertPhones = contactsPhones;
		}

		@Override
		protected Void doInBackground(String... arg0) {
			// Uses the shared db field, which is why the loader 4 result closes it once more after
			// the rebind.
			db.open();
			db.addContactsToSqlite1(insertContacts, insertEmails, insertPhones);
			db.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Shows the inserted rows through loader 4 and re-allows refresh.
			bindAdapterToList();
		}

	}
        
	/**
	*sends a request when the follow/unfollow button on every list item is tapped.
	* @param userId the id of the contact on list that this request is sent to
	* @param following a boolean to determine the status of following to start
	* following or unfollowing by special request to the server
	* @param position number of contact on the contact list
	*/
	public void DoFollow(String userId, boolean following, int position) {
		if (networkHandlerObj.isOnline()) {
			// Without a token no request is sent and the login prompt is shown.
			if (oAuthHandlerContact.tokenReturn() != null) {
				// for unfollow
				if (!following) {
					// Code 0 selects the unfollow endpoint and code 1 selects the follow endpoint;
					// the token and user id are passed as execute parameters.
					Follow follow = new Follow(0, position);
					follow.execute(oAuthHandlerContact.tokenReturn(), userId);
				}
				// for follow
				else {
					Follow follow = new Follow(1, position);
					follow.execute(oAuthHandlerContact.tokenReturn(), userId);
				}
			} else {
				oAuthHandlerContact.loginPrompt(
						getString(R.string.login_prompt_title_text),
						getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button),
						getString(R.string.login_prompt_cancel_button));
			}
		} else {
			networkHandlerObj.noInternetDialog(
					getString(R.string.no_internet_dialog_title),
					getString(R.string.no_internet_dialog_msg), 
					getString(R.string.setting_string_for_dialogbox),
					getString(R.string.cancel_string_for_dialogbox));

		}

	}

	/**
	 * Sends one follow or unfollow POST and turns the response body into a JSONObject, then
	 * updates the contact's follow flag on success.
	 */
	public class Follow extends AsyncTask<String, Void, JSONObject> {

		private String accessToken;
		private InputStream is = null;
		private JSONObject jObj = null;
		private String json = "";
		private HttpClient anarHttpClient;
		private int activityCode;
		private HttpPost followPost;
		private String userId;

		public Follow(int code, int position) {
			this.anarHttpClient = new DefaultHttpClient();
			activityCode = code;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			this.accessToken = params[0];
			this.userId = params[1];
			try {
				// The token goes in the query string and the user id goes as a UTF-8 multipart
				// text field.
				if (activityCode == 1)
					followPost = new HttpPost(
							"https://app.example/apps/appanar/user/follow?access_token="
							+ accessToken);
				else
					followPost = new HttpPost(
							"https://app.example/apps/appanar/user/unfollow?access_token="
							+ accessToken);
				MultipartEntityBuilder chatEntity = MultipartEntityBuilder
						.create();
				chatEntity.addTextBody("userId", userId, ContentType.create(
						"application/text", Charset.forName("UTF-8")));
				followPost.setEntity(chatEntity.build());
				HttpResponse httpResponse = anarHttpClient
						.execute(followPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}
			// If the request failed, is is still null, the reader throws, json stays "", the
			// JSONObject constructor throws, and null is returned, which onPostExecute reports as
			// a connection error.
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder("");
				String l;
				String nl = System.getProperty("line.separator");
				while ((l = in.readLine()) != null) {
					sb.append(l).append(nl);
				}
				in.close();
				json = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}
			return jObj;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					if (result.getString("status").equals("success")) {
						// Requires a secondUser object; without one getJSONObject throws, the
						// catch below handles it, and the database is not changed.
						result.getJSONObject("secondUser");
						DatabaseHelper db = new DatabaseHelper(
								ContactsList.this);
						db.open();
						// Code 0 stores follow flag 0 and code 1 stores 1, and the rebind then
						// redraws the row's button.
						if (activityCode == 0)
							// unfollow
							db.followContact(userId, 0);
						else
							// follow
							db.followContact(userId, 1);
						db.close();
						bindAdapterToList();
					} else if (result.getString("status").equals("error")) {
						// An authentication error triggers a token check; of the other errors, two
						// exact server messages get their own toast, any other message shows
						// nothing, and a missing message shows the retry toast.
						if (!result.isNull("error")
								&& result.getString("error").equals(
										"authentication_required"))
							oAuthHandlerContact.tokenChecker();
						else if (!result.isNull("message")) {
							if (result.getString("message").equals(
									"User cannot follow itself."))
								Toast.makeText(
										ContactsList.this,
										getString(R.string.no_follow_itself),
										Toast.LENGTH_SHORT).show();
							else if (result
									.getString("message")
									.equals("Entity has already followed the to-be-followed entity."))
								Toast.makeText(
										ContactsList.this,
										getString(R.string.has_been_followed),
										Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									ContactsList.this,
									getString(R.string.please_try_again_toast),
									Toast.LENGTH_SHORT).show();
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else
				Toast.makeText(ContactsList.this,
						getString(R.string.error_in_server_connection),
						Toast.LENGTH_LONG).show();
		}
	}
}
