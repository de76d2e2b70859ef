/*
 * Runs one chat discussion: it loads the messages from the local database, or from the server when
 * none are stored, shows them in a list backed by ConversationAdapter, and sends text, image and
 * sticker messages through async tasks. Each new outgoing message gets a random dummy id and a
 * placeholder row first, and the matching task's onPostExecute later replaces that row or marks it
 * failed by the same id. A broadcast receiver registered under the discussion id pulls newly
 * stored messages into the list, and a second receiver adds newly downloaded sticker packs to the
 * sticker bar. Two OAuthHandler instances carry separate Handler callbacks, one for block results
 * and one for forwarded images and restarts. The database helper is opened in setup and onResume
 * and closed in onPause and onStop, so database work belongs between those calls.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.DeleteConvoAsync;
import com.pelvelor.anar.asyncAbstracts.DeleteDiscussionDBAsync;
import com.pelvelor.anar.asyncAbstracts.DeleteMessageAsync;
import com.pelvelor.anar.asyncAbstracts.DiscussionRenameAsync;
import com.pelvelor.anar.asyncAbstracts.FetchDiscussionInfo;
import com.pelvelor.anar.asyncAbstracts.FetchDiscussionMessages;
import com.pelvelor.anar.asyncAbstracts.InsertMessageAsync;
import com.pelvelor.anar.asyncAbstracts.RenameDBDiscussionAsync;
import com.pelvelor.anar.asyncAbstracts.SendImageMessageAsync;
import com.pelvelor.anar.asyncAbstracts.SendMessageAsync;
import com.pelvelor.anar.asyncAbstracts.SendStickerAsync;
import com.pelvelor.anar.asyncAbstracts.UpdateUserAsync;
import com.pelvelor.anar.asyncAbstracts.WriteUsersToDBAsync;
import com.pelvelor.anar.dataUtils.EmojiconEditText;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.dataUtils.HorizontalView;
import com.pelvelor.anar.dataUtils.RandomMessageGen;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.emoji.EmojiAdapter;
import com.pelvelor.anar.emoji.Emojicon;
import com.pelvelor.anar.mainAdapters.ConversationAdapter;
import com.pelvelor.anar.mainAdapters.ConversationDrawerAdapter;
import com.pelvelor.anar.mainAdapters.HorizontalImageAdapter;
import com.pelvelor.anar.mainAdapters.StickerGridAdapter;
import com.pelvelor.anar.services.MQTTMainService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, text changes, list scrolling, list and drawer item
 * clicks, and the emoji and sticker keys of the popup keyboard, so these callbacks all share the
 * fields below.
 */
public class Discussion extends ActionBarActivity implements
		View.OnClickListener, TextWatcher, AbsListView.OnScrollListener,
		AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener,
		HorizontalImageAdapter.BundleStickerKeyClickListener,
		StickerGridAdapter.StickerKeyClickListener,
		EmojiAdapter.EmojiKeyClickListener {

	/**
	 * Codes 55 and 56 are used both as request codes and as the result codes the preview screen
	 * returns; onActivityResult starts the preview with code 57 and tells camera from gallery by
	 * which of 55 or 56 comes back.
	 */
	private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 55;
	private static final int SELECTED_IMAGE_CODE = 56;
	private static final int REQUEST_LOAD_ONCLICK_IMAGE = 60;
	private static final int REQUEST_SHOW_SELECTED_IMAGE_RESULT = 57;

	/**
	 * The text input; the send button takes its text and emoji keys insert into it at the cursor.
	 */
	private EmojiconEditText inputText;
	private ImageView publishIM, emoticonImg;
	/**
	 * Paging guards read by onScroll: mLoading blocks a second request while one runs, isLast
	 * stops paging once the server returns zero older messages, and isFirstTime stays true until
	 * the first adapter is built.
	 */
	private boolean mLoading = false;
	private boolean isLast = false;
	private boolean isFirstTime = true;
	/**
	 * These two flags record which receivers were registered so onDestroy unregisters only those.
	 */
	private boolean registered = false;
	private boolean registeredSticer = false;
	private boolean userScroll = false;
	/**
	 * discType holds "1" for a one-to-one discussion and "2" for a group; it decides the drawer
	 * header offsets, the leave text and whether the block item shows.
	 */
	private String title, discType;
	private File postPhotoFile;
	private ProgressBar loadMoreProgressBar, mChatProgressBar;
	private DatabaseHelper dbHelper;
	private PollingReceiver pReceiver;
	private StickerReceiver sReceiver;
	private IntentFilter filter, stickerFilter;
	private ConversationAdapter convoAdapter;
	private ListView convoListView;
	private LinearLayout emoticonsCover;
	private Dialog chooseMediaSource;
	/**
	 * Separate handlers so block and unblock results reach the block callback, while restart and
	 * forwarded-image messages reach the other one.
	 */
	private OAuthHandler oAuthHandlerConvo, oAuthHandlerBlockConvo;
	private Uri sendPhotoUri;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ConversationDrawerAdapter drawerAdapter;
	/**
	 * Discussion id from the launching intent; it can stay null until the first successful send
	 * returns one, at which point the send task sets it and registers the receiver. It must be
	 * hexadecimal, since removeDiscNotification parses it in base 16.
	 */
	private String convoId;
	private RandomMessageGen randomGen;
	private FaCalendar faCal;
	/**
	 * One shared list: both handleParticipants overloads fill this instance and return it, so the
	 * drawer and conversation adapters hold the same object.
	 */
	private ArrayList<UserObject> participantList = new ArrayList<UserObject>();
	private NetworkHandler networkHandlerConvo;
	private LinearLayout parentLayout;
	private View popUpView;
	private Menu mOptionsMenu;
	/**
	 * Sticker bundle ids shown in the horizontal bar; refreshHorizontalBundleImages only appends
	 * to it.
	 */
	private List drawables = new ArrayList();
	private HorizontalImageAdapter horizontalStickerAdapter;
	/**
	 * Currently shown page of the popup grid, either "emoji" or a sticker bundle id.
	 */
	private String packId = "emoji";
	private MediaPlayer mp;
	private LinearLayout chatFooter;
    /**
     * Loaded in Setup from R.anim.slide_inverse.
     */
    Animation slideDown;
    private UserDetails userDetails;
	/**
	 * Height in pixels used for the popup and the space under the footer; changeKeyboardHeight
	 * only accepts values above 100.
	 */
	private int keyboardHeight;
	int i = 0;
	boolean forwardAuto = true;
	private float density;
	HorizontalView horizontalStickerBundlesList;
	String random_index;
	private PopupWindow sendStickePopupWindow;
	private boolean isKeyBoardVisible;
	private LinearLayout newmessageNotif;
	private TextView newmessageCounterView;
	private Animation popupSlideTop;
	private boolean popupVisible = false;
	/**
	 * Count of new messages that arrived since the user last jumped to the bottom; goBottom uses
	 * it to choose the row to show and then resets it.
	 */
	private int number = 0;
	private EmojiAdapter emojiAdater;
	private GridView emojiGrid;
	/**
	 * When false the footer is hidden and no popup window is created, so code that touches
	 * sendStickePopupWindow checks this first.
	 */
	private boolean canReply = true;
	/**
	 * 1 when the peer is blocked, 0 when not; DoBlock reads it to choose block or unblock.
	 */
	private int blocked = 0;
	private File tempFile;
	/**
	 * Stays true until an adapter is built, and openImageMenu refuses to start the image flow
	 * before that, because that flow adds rows to convoAdapter.
	 */
	private boolean isAdapterNull = true;
	/**
	 * Last measured gap between the root view height and the visible frame bottom, kept so
	 * checkKeyboardHeight can spot the keyboard closing.
	 */
	int previousHeightDiffrence = 0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.discussion);
        // Setup must run first: it creates the OAuthHandlers whose handler fields are assigned
        // below and binds the views that setMultiDelForList uses.
        Setup();
        setMultiDelForList();
		// Maps block results: 1003 and 1004 report unblock and block, 1005 and 1006 show a
		// connection error but settle blocked to 0 and 1 in the same way. Each case calls setBlock
		// with 0 or 1, which also removes the progress view that DoBlock installed through
		// setBlock(-1).
		oAuthHandlerBlockConvo.oAuthHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				switch (msg.getData().getInt("return_code")) {
					case 1003:
						Toast.makeText(Discussion.this, getString(R.string.unblock_toast_str), Toast.LENGTH_LONG).show();
						blocked = 0;
						setBlock(1);
						break;
					case 1004:
						Toast.makeText(Discussion.this, getString(R.string.block_toast_str), Toast.LENGTH_LONG).show();
						blocked = 1;
						setBlock(0);
						break;
					case 1005:
						Toast.makeText(Discussion.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
						blocked = 0;
						setBlock(1);
						break;
					case 1006:
						Toast.makeText(Discussion.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
						blocked = 1;
						setBlock(0);
						break;
				}
				return true;
			}
		});
        // Main-thread callback for this discussion: msg.what 37 restarts loading, and the
        // messageId field 38 or 39 carries a forwarded image posted from the background thread in
        // forwardMessageAutomatically. Because this Handler is created on the main thread, the
        // decoding and adapter updates below run there.
        oAuthHandlerConvo.oAuthHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
            	if (msg.what == 37) {
            		startFlow();
            	}
            	// An image fetched from an http url was saved as DCIM/Anar/<name>.jpg; it is
            	// decoded, recompressed and sent.
            	int messageId = msg.getData().getInt("messageId");
            	if (messageId == 38) {
            		String dummyId = msg.getData().getString("dummyId");
            		String name = msg.getData().getString("name");
            		String title = msg.getData().getString("title");
            		if (title == null) {
            			title = "";
            		}
                	String tempPath = "";
            		try {
            			// The whole file is decoded into a bitmap and the input is closed before
            			// the same path is opened for writing, so overwriting it in place does not
            			// cut off the read.
            			tempFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Anar/" + name + ".jpg");
						BitmapFactory.Options postBitmapOps = new BitmapFactory.Options();
						Bitmap finalBitmap = null;

						ByteArrayOutputStream bytes = null;
						try {
							InputStream in = getContentResolver().openInputStream(Uri.fromFile(tempFile));
							try {
								finalBitmap = BitmapFactory.decodeStream(in, null, postBitmapOps);
							} finally {
								in.close();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (Exception x) {
							x.printStackTrace();
						}
						bytes = new ByteArrayOutputStream();
						assert finalBitmap != null;
						// Quality 50 JPEG recompression shrinks the image before the size check;
						// the bitmap is recycled right after to free its pixel memory.
						finalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
						finalBitmap.recycle();

						tempPath = Environment.getExternalStorageDirectory() + "/DCIM/Anar/" + name + ".jpg";
						tempFile = new File(tempPath);
						try {
							tempFile.createNewFile();
							FileOutputStream fo = new FileOutputStream(tempFile);
							try {
								fo.write(bytes.toByteArray());
							} finally {
								fo.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(Discussion.this, getString(R.string.invalid_data_error), Toast.LENGTH_SHORT).show();
						return true;
					}
					// 2097152 bytes is 2 × 1024 × 1024, so a recompressed file above 2 MiB is
					// dropped with an error toast and nothing is added or sent.
					if (tempFile.length() > 2097152) {
						tempFile = null;
						Toast.makeText(Discussion.this, getString(R.string.invalid_data_error), Toast.LENGTH_SHORT).show();
					} else {
						// The token is checked before the placeholder row is added, so no row is
						// left pending when the user is asked to log in instead.
						if (oAuthHandlerConvo.tokenReturn() != null) {
							AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
								mp.start();
							}
							// The row shows the saved path, and SendFile uploads the same file
							// under the same dummy id so the result can replace this row.
							convoAdapter.addImageMessage(title, dummyId, convoId, "Image", tempPath);
							convoListView.setSelection(convoAdapter.getCount() - 1);
							SendFile(dummyId, title, Environment.getExternalStorageDirectory() + "/DCIM/Anar/" + name + ".jpg");
						} else {
							oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
									getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));	
						}
					}
            	} else if (messageId == 39) {
            		// Type 39 carries a local path or file uri that needs no download.
            		String dummyId = msg.getData().getString("dummyId");
            		String uri = msg.getData().getString("name");
            		String title = msg.getData().getString("title");
            		String filePath;
            		if (uri.startsWith("file://")) {
            			filePath = uri.substring(7);
            		} else {
            			filePath = uri;
            		}
            		if (title == null) {
            			title = "";
            		}
    				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    				if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
    					mp.start();
    				}
            		convoAdapter.addImageMessage(title, dummyId, convoId, "Image", uri);
            		convoListView.setSelection(convoAdapter.getCount() - 1);
            		SendFile(dummyId, title, filePath);
            	}
                return true;
            }
        });
        // Everything below depends on the "convoId" extra; without it convoId stays null and
        // nothing is loaded or registered here.
        Intent i = getIntent();
        if (i.getStringExtra("convoId") != null) {
        	convoId = i.getStringExtra("convoId");
        	title = i.getStringExtra("name");
        	canReply = i.getBooleanExtra("canReply", true);
        	forwardAuto = i.getBooleanExtra("forwardAuto", false);
        	getSupportActionBar().setTitle(title);
        	register();
			// For groups the membership_status extra defaults to 2: status 1 only marks the
			// discussion read, status 2 loads it and marks it read, and any other value does
			// neither.
			if (i.getBooleanExtra("isGroup", false)) {
				discType = "2";
				if (i.getIntExtra("membership_status", 2) == 1) {
					setRead();
				} else if (i.getIntExtra("membership_status", 2) == 2){
					startFlow();
					setRead();
				}
			} else {
				discType = "1";
				startFlow();
			}
        }
		// Density decides the starting popup height, a low dimension with a 230 px cover below
		// 1.33 and a high one with 270 px otherwise; changeKeyboardHeight then replaces the
		// cover's layout params when the height exceeds 100.
		if (canReply) {
            float density  = getResources().getDisplayMetrics().density;
            float popUpheight = 0;
            if(density<1.33){
                popUpheight = getResources().getDimension(R.dimen.keyboard_height_low);
                emoticonsCover.getLayoutParams().height = 230;
            }
            else{
                popUpheight = getResources().getDimension(R.dimen.keyboard_height_high);
                emoticonsCover.getLayoutParams().height = 270;
            }
            changeKeyboardHeight((int)popUpheight);
			enableStickersPopUpView();
            // This window replaces the one built inside enableStickersPopUpView and is the one
            // later shown, dismissed and resized.
            sendStickePopupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);
            checkKeyboardHeight(parentLayout);
			enableFooterView();
		} else {
			chatFooter.setVisibility(View.GONE);
		}
        // Click sound played before sends when the ringer mode is normal; it is created last, but
        // the callbacks that start it only run later.
        mp = MediaPlayer.create(Discussion.this, R.raw.click);
        mp.setVolume(0.8f, 0.8f);
    }

    /**
     * Clears the notification for this discussion and publishes its number through
     * MQTTMainService.discussionID, which onPause resets to -1.
     */
    private void removeDiscNotification(){
        // The hex id is read as a BigInteger and intValue keeps its low 32 bits, so "1f" gives
        // notification id 31.
        BigInteger bi = new BigInteger(convoId, 16);
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(bi.intValue());
        MQTTMainService.discussionID = bi.intValue();
    }

	/**
	 * Loads the participants first, then the messages; the message adapter is built with
	 * participantList.
	 */
	public void startFlow() {
		getDiscussionInfo();
		getMessages();
	}
	
	/**
	 * Chooses a source: stored messages are shown at once and a type 3 request then fetches newer
	 * ones, an online user with a token gets a type 1 full load, and otherwise a no-internet
	 * dialog appears. setRead runs on every path, offline included.
	 */
	@SuppressWarnings("deprecation")
	private void getMessages() {
		if (dbHelper.hasMessages(convoId)) {
			isFirstTime = false;
			// The adapter is built from the stored cursor; the forwarding extras are sent only
			// now, because they add rows to this adapter.
			convoAdapter = new ConversationAdapter(Discussion.this, dbHelper.getMessage(convoId), participantList, convoId);
			isAdapterNull = false;
			if (forwardAuto) {
				forwardAuto = false;
				forwardMessageAutomatically();
			}
			loadMoreProgressBar.setVisibility(View.VISIBLE);
			convoListView.setAdapter(convoAdapter);
			loadMoreProgressBar.setVisibility(View.GONE);
			// Below API 11 the per-message long-click dialog is used; newer versions use the
			// multi-choice action mode set up in setMultiDelForList.
			if (Build.VERSION.SDK_INT < 11) {
				convoListView.setOnItemLongClickListener(Discussion.this);
			}
			mDrawerList.setOnItemClickListener(this);
			convoListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			convoListView.setStackFromBottom(true); 
			convoListView.setOnScrollListener(Discussion.this);
			mChatProgressBar.setVisibility(View.GONE);
			// Selecting position getCount() scrolls to the end of the list.
			convoListView.setSelection(convoAdapter.getCount());
            // The server is asked only for messages after the newest stored sequence id; type 3
            // just saves the result to the database.
            GetMessages task = new GetMessages(3);
			task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, convoAdapter.returnNewSequenceId(), "1"});
		} else if (networkHandlerConvo.isOnline()) {
			if (oAuthHandlerConvo.tokenReturn() != null) {
				mChatProgressBar.setVisibility(View.VISIBLE);
				GetMessages task = new GetMessages(1);
				task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, null, null});
			} else {
				oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		} else {
			networkHandlerConvo.noInternetDialog(getString(R.string.no_internet_dialog_title), 
					getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), 
					getString(R.string.cancel_string_for_dialogbox));
		}
		// The discussion is marked read even when loading fails or the user is offline.
		setRead();
	}
	
	/**
	 * Participants come from the database when any are stored; the drawer adapter is built once
	 * and refreshed later, and only an empty table triggers a server fetch through FetchInfo.
	 */
	private void getDiscussionInfo() {
		Cursor cursor = dbHelper.getConvoUsers(convoId);
		if (cursor.getCount() > 0) {
			if (drawerAdapter != null) {
				drawerAdapter.setParticipantsList(handleParticipants(cursor));
			} else {
				drawerAdapter = new ConversationDrawerAdapter(Discussion.this, discType, handleParticipants(cursor), title);
				mDrawerList.setAdapter(drawerAdapter);
			}
		} else {
			FetchInfo task = new FetchInfo();
			task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId});
		}
		// The cursor is closed only after handleParticipants has read all its rows.
		cursor.close();
	}
	
	/**
	 * Creates the helpers, opens the database, binds the views and registers the sticker receiver;
	 * must run before anything that uses these fields.
	 */
	private void Setup() {
	    randomGen = new RandomMessageGen(this);
		dbHelper = new DatabaseHelper(this);
		oAuthHandlerConvo = new OAuthHandler(this);
		oAuthHandlerBlockConvo = new OAuthHandler(this);
	    networkHandlerConvo = new NetworkHandler(this);
		userDetails = new UserDetails(this);
	    pReceiver = new PollingReceiver();
	    filter = new IntentFilter();
	    stickerFilter = new IntentFilter();

		// Opened before any query in this activity; onPause and onStop close it again and onResume
		// reopens it.
		dbHelper.open();
		loadMoreProgressBar = (ProgressBar) findViewById(R.id.load_more_bar);
		mChatProgressBar = (ProgressBar) findViewById(R.id.chat_progressbar);
		convoListView = (ListView) findViewById(R.id.message_listview);
		publishIM = (ImageView) findViewById(R.id.message_input_confirm);
		inputText = (EmojiconEditText) findViewById(R.id.message_input_edittext);
		publishIM.setOnClickListener(this);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.right_drawer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
		parentLayout = (LinearLayout)findViewById(R.id.discussion_mainview);
		chatFooter = (LinearLayout)findViewById(R.id.chat_footer);
        // Inflated once here; enableStickersPopUpView later finds the bundle bar, grid and buttons
        // inside it.
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
        emojiAdater = new EmojiAdapter(this, this);
		newmessageNotif = (LinearLayout)findViewById(R.id.new_message_popup);
		newmessageNotif.setOnClickListener(this);
		newmessageCounterView = (TextView)findViewById(R.id.new_message_counter);
		popupSlideTop = AnimationUtils.loadAnimation(Discussion.this, R.anim.slidedown);
		faCal = new FaCalendar(this);
		sReceiver = new StickerReceiver();
		slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_inverse);
		// The sticker receiver stays registered for the whole activity lifetime and is
		// unregistered in onDestroy.
		registerNewSticker();
        density  = getResources().getDisplayMetrics().density;

	}
	
	/**
	 * Sets multi-select on the message list; the modal listener is only installed on API 11 and
	 * up, since earlier versions lack it.
	 */
	private void setMultiDelForList() {
        convoListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// The listener keeps checkedCount and selectedMessage in step with the adapter's
        	// selection so onPrepareActionMode can choose the visible actions.
        	convoListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
        		private ArrayList<MessageObject> selectedMessage;
				private int checkedCount = 0;
				private boolean deleteClicked = false;
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position,
						long id, boolean checked) {
					checkedCount = convoListView.getCheckedItemCount();
					if (checked) {
						convoAdapter.setNewSelection(position, checked);
					} else {
						convoAdapter.removeSelection(position);
					}
					mode.setTitle("" + checkedCount);
					selectedMessage = convoAdapter.getSelectedMessage();
					mode.invalidate();
				}
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					switch (item.getItemId()) {
					case R.id.item_delete:
						deleteClicked = true;
						checkedCount = 0;
						// The selected ids are captured before the dialog, because mode.finish
						// below ends the action mode while the dialog is still open.
						final ArrayList<String> messageDelLists = convoAdapter.getSelectedMessagIds();
						new AlertDialog.Builder(Discussion.this).setMessage(R.string.delete_message_dialoge_message)
							.setCancelable(false).setPositiveButton(R.string.delete_dialoge_confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Several ids go to the task as a list with a null single id,
									// exactly one goes as the single id, and an empty selection
									// makes no server call while the local deletes below still
									// run.
									if (messageDelLists.size() > 1) {
										DeleteMessageAsync task = new DeleteMessageAsync(messageDelLists);
										task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, null});
									} else if (messageDelLists.size() == 1){
										DeleteMessageAsync task = new DeleteMessageAsync(null);
										task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, messageDelLists.get(0)});
									}
									// The rows are removed from the adapter and the same ids from
									// the database, without waiting for the server reply.
									convoAdapter.DeleteMessages();
									dbHelper.deleteMessages(messageDelLists, convoId);
									deleteClicked = false;
									Toast.makeText(Discussion.this, getString(R.string.delete_message_toast), Toast.LENGTH_SHORT).show();
								}
							}).setNegativeButton(R.string.delete_dialoge_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									deleteClicked = false;
									convoAdapter.clearSelection();
								}
							}).show();
						// deleteClicked is already true here, so onDestroyActionMode skips
						// clearSelection and the adapter still holds the selection the positive
						// button removes; the negative button clears it itself.
						mode.finish();
						return true;
					// Copy acts on the first selected message and only for Text; API 11 and up use
					// ClipData, older versions the text clipboard.
					case R.id.item_copy:
						MessageObject messageObj_m = selectedMessage.get(0);
						if (messageObj_m.getType().equals("Text")) {
							if (Build.VERSION.SDK_INT < 11) { 
								android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
								clipboard.setText(messageObj_m.getBody());
						    } else { 
						    	android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
						        android.content.ClipData clip = android.content.ClipData.newPlainText("text label", messageObj_m.getBody());
						        clipboard.setPrimaryClip(clip);
						    }
						}
						mode.finish();
						return true;
					// Forwarding hands the message to SelectContactToSendMessage: body for Text,
					// image url and title for Image, sticker and bundle ids for anything else.
					case R.id.item_forward:
						MessageObject messageObject = selectedMessage.get(0);
						String messageType = messageObject.getType();
						Intent intent = new Intent(Discussion.this, SelectContactToSendMessage.class);
						if (messageType.equals("Text")) {
							intent.putExtra("message_body_extra", messageObject.getBody());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if (messageType.equals("Image")){
							intent.putExtra("Image_message_url", messageObject.getMessageImageUrl());
							intent.putExtra("Image_message_title", messageObject.getBody());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else {
							intent.putExtra("sticker_id", messageObject.getStickerId());
		            		intent.putExtra("bundle_id", messageObject.getStickerBundleId());
		            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            		startActivity(intent);
						}
						mode.finish();
						return true;
					// The report id joins the discussion id and the message id with a dash.
					case R.id.item_abuse_report:
						MessageObject messageOb = selectedMessage.get(0);
						final String finalMessageAbuseId = convoId + "-" + messageOb.getMessageId();
						(oAuthHandlerConvo).abuseReport(oAuthHandlerConvo.tokenReturn(), finalMessageAbuseId, "Message");
						Toast.makeText(Discussion.this, getString(R.string.abuse_report_done_toast), Toast.LENGTH_SHORT).show();
						mode.finish();
						return true;
					default:
						break;
					}
					return false;
				}
	
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					checkedCount = 0;
					MenuInflater inflater = mode.getMenuInflater();
					inflater.inflate(R.menu.contextual_menu, menu);
					return true;
				}
	
				@Override
				public void onDestroyActionMode(ActionMode mode) {
			        // Clears the selection when the mode ends by any route other than the delete
			        // button.
			        if (!deleteClicked) {
			        	convoAdapter.clearSelection();
			        }
				}
	
				// Extra actions only appear when exactly one message is checked; with any other
				// count forward, copy and report are all hidden.
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Copy shows only for a Text message.
					if (checkedCount == 1) {
						if (selectedMessage.get(0).getType().equals("Text")) {
							MenuItem item = menu.findItem(R.id.item_copy);
							item.setVisible(true);
						} else {
							MenuItem item = menu.findItem(R.id.item_copy);
							item.setVisible(false);
						}
						
						// Forward and report are hidden for Info messages and for the Activity
						// model.
						if (selectedMessage.get(0).getType().equals("Info") || selectedMessage.get(0).getMessageModel().equals("Activity")) {
							MenuItem item_forward = menu.findItem(R.id.item_forward);
							item_forward.setVisible(false);
							MenuItem item_abuse = menu.findItem(R.id.item_abuse_report);
							item_abuse.setVisible(false);
						} else {
							MenuItem item_forward = menu.findItem(R.id.item_forward);
							item_forward.setVisible(true);
							MenuItem item_abuse = menu.findItem(R.id.item_abuse_report);
							item_abuse.setVisible(true);
						}
						// This later check decides report on its own, hiding it also for the
						// user's own messages, so it overrides the visibility set just above.
						if (selectedMessage.get(0).getIsMe() || selectedMessage.get(0).getMessageModel().equals("Activity") || selectedMessage.get(0).getType().equals("Info")) {
							MenuItem item_abuse = menu.findItem(R.id.item_abuse_report);
							item_abuse.setVisible(false);						
						} else {
							MenuItem item_abuse = menu.findItem(R.id.item_abuse_report);
							item_abuse.setVisible(true);
						}
					} else {
						MenuItem item = menu.findItem(R.id.item_forward);
						item.setVisible(false);
						MenuItem item_forward = menu.findItem(R.id.item_copy);
						item_forward.setVisible(false);
						MenuItem item_abuse = menu.findItem(R.id.item_abuse_report);
						item_abuse.setVisible(false);
					}
					return true;
				}
        	});
        }
	}
	/**
	 * Looks up this discussion's participant from the database given the signed-in user id;
	 * DoBlock passes the result to block or unblock.
	 */
	private String getParticipantUserId() {
		UserDetails userDetails = new UserDetails(this);
        String userId = userDetails.returnUserId();
        String participantUserId = dbHelper.getParticipantUser(convoId, userId);
		return participantUserId;
	}

	/**
	 * The send button is enabled only while the input holds text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (s != null && s.length() != 0) {
			publishIM.setEnabled(true);
		} else {
			publishIM.setEnabled(false);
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
		AudioManager am;
		String chatText;
		switch (v.getId()) {
		case R.id.new_message_popup:
			goBottom();
            break;
		case R.id.message_input_confirm:
			// A message made only of spaces is not sent, but a sent message keeps its spaces, so "
			// hi " goes out as typed.
			if (inputText.getText().toString().trim().length() > 0) {
        		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
        			mp.start();
        		}
        		chatText = inputText.getText().toString();
        		sendTextMessage(chatText);
        		inputText.setText("");
            }
            break;
		default:
            break;
		}
	}
	
	/**
	 * Adds a placeholder row under a random dummy id, scrolls to it and starts SendMessage with
	 * token, discussion id, body and dummy id; SendMessage later finds the row again through that
	 * id. Any exception, such as a null adapter before loading ends, is only logged.
	 */
	public void sendTextMessage(String body) {
		try {
			if (oAuthHandlerConvo.tokenReturn() != null) {
				if (body.length() > 0) {
					String dummyId = randomGen.GetRandomMessage();
					convoAdapter.addTextMessage(body, dummyId, convoId, "Text");
		    		convoListView.setSelection(convoAdapter.getCount() - 1);
					SendMessage taskChat = new SendMessage(Discussion.this);
                    taskChat.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, body, dummyId});
				}
			} else {
				oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}		
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The receiver listens for broadcasts whose action is the discussion id; the send tasks call
	 * this again when the first message creates the discussion.
	 */
	public void register() {
		registered = true;
		filter.addAction(convoId);
		registerReceiver(pReceiver, filter);
	}
	
	/**
	 * Listens for the fixed sticker download action; StickerReceiver reads the pack id from its
	 * extras.
	 */
	private void registerNewSticker() {
		registeredSticer = true;
		stickerFilter.addAction("com.pelvelor.anar.STICKER_DOWNLOAD");
		registerReceiver(sReceiver, stickerFilter);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Older messages load only when the top row is visible, no load is running, more may
		// exist, the first load is done and the user has scrolled by touch.
		if (firstVisibleItem == 0 && !mLoading && !isLast && !isFirstTime && userScroll) {
			mLoading = true;
			loadMoreProgressBar.setVisibility(View.VISIBLE);
			// Older messages before the oldest shown sequence id are first read from the database;
			// if any are found they are prepended and fixPosition keeps the view in place.
			Cursor c = dbHelper.getMessage(convoId, convoAdapter.returnOldSequenceId());
			if (c.getCount() > 0) {
				isLast = false;
				mLoading = false;
				convoAdapter.addOld(c);
				fixPosition(c.getCount());
				userScroll = true;
				loadMoreProgressBar.setVisibility(View.GONE);
			} else {
				// With nothing stored, a type 2 server request asks for messages older than the
				// same id; mLoading stays true until GetMessages resets it.
				if (networkHandlerConvo.isOnline() && oAuthHandlerConvo.tokenReturn() != null) {
						GetMessages task = new GetMessages(2);
						String offset = convoAdapter.returnOldSequenceId();
                        loadMoreProgressBar.setVisibility(View.VISIBLE);
						task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, offset, null});
				} else {
					// Offline or without a token, the flags are reset, so another attempt waits
					// for the next touch scroll.
					mLoading = false;
					userScroll = false;
					loadMoreProgressBar.setVisibility(View.GONE);
				}	
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			// Only a touch scroll sets userScroll, so programmatic setSelection calls that land on
			// the top row do not start paging.
			userScroll = true;
		}
	}
	
	/**
	 * Sets the inbox flag for this discussion in the database.
	 */
	public void setRead() {
		dbHelper.setInboxFlag(convoId);
	}

	/**
	 * Sends content handed over in the launching intent's extras: an image under "url", text under
	 * "body" or a sticker under "sticker_id", checked in that order.
	 */
	public void forwardMessageAutomatically() {
		Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        if (extras != null) {
        	// An http url is named by its "id" query parameter and sent as type 38 after download;
        	// anything else is used as a path and sent as type 39. For example ".../file?id=abc"
        	// gives the name "abc" and the file DCIM/Anar/abc.jpg.
        	if (extras.containsKey("url")) {
        		String url = extras.getString("url");
                final String url2 = url;
	    		final String title = extras.getString("title");
                final String imageName;
                int messageId;
	    		if (url.trim().startsWith("http")) {
                    Uri myUri = Uri.parse(url);
                    String name = myUri.getQueryParameter("id");
                    imageName = name;
                    messageId = 38;
                } else {
                    imageName = url;
                    messageId = 39;
                }
	    		if (oAuthHandlerConvo.tokenReturn() != null) {
	    			final String dummyId = randomGen.GetRandomMessage();
                    final int msgType = messageId;
	    			// The download runs on a new thread, since network access may not run on the
	    			// main thread; the result is posted as a Message to oAuthHandlerConvo's
	    			// handler, which does the rest on the main thread.
	    			new Thread(new Runnable() {
	                    public void run() {
	                    	try {
		        				if (url2.trim().startsWith("http")) {
		                            if (!isDownloadedBefore(imageName)) {
		                            	saveImageOfUrl(url2, imageName);
		                            }
		        				}
								// The bundle carries the keys that the handler's messageId 38 and
								// 39 branches read.
								Message msg = new Message();
	        		    		Bundle b = new Bundle();
		        				b.putString("dummyId", dummyId);
	        					b.putString("title", title);
	        					b.putString("name", imageName);
	        					b.putInt("messageId", msgType);
	        		    		msg.setData(b);
								oAuthHandlerConvo.oAuthHandler.sendMessage(msg);
								
	                    	} catch (Exception x) {
	                    		x.printStackTrace();
	                    	}
	                    }
	                }).start();
    			} else {
                    oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
                            getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
                }
        	} else if (extras.containsKey("body")){
        		// Text and sticker forwards need no download and go through the normal send
        		// methods.
        		sendTextMessage(extras.get("body").toString());
        	} else if (extras.containsKey("sticker_id")){
        		sendSticker(extras.getString("sticker_id"), extras.getString("bundle_id"));
        	}
        }
	}

    /**
     * Scans DCIM/Anar for "<name>.jpg" and returns at the first match; a missing or empty folder
     * gives false.
     */
    private boolean isDownloadedBefore(String fileName){
        boolean found = false;
        File root = new File(Environment.getExternalStorageDirectory() + "/DCIM/Anar");
        File[] listFile = root.listFiles();
        if (listFile!=null && listFile.length>0){
            for (File aListFile : listFile) {
                if(aListFile.getName().equals(fileName + ".jpg")) {
                    found = true;
                    return found;
                }
            }
        }
        return found;
    }

	/**
	 * After newTotal rows are prepended, the same visible row moves down by newTotal positions;
	 * reapplying the top child's pixel offset keeps the screen still. With first visible 0, top
	 * -12 and 20 new rows, the list is set to position 20 at -12.
	 */
	public void fixPosition(int newTotal) {
		int index = convoListView.getFirstVisiblePosition() + newTotal;
		View v = convoListView.getChildAt(0);
		int i = (v == null) ? 0 : v.getTop();
		convoListView.setSelectionFromTop(index, i);
	}
	
	/**
	 * Only registered below API 11; opens an options dialog whose layout and actions depend on the
	 * message type and on whether the message is the user's own.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		final MessageObject messageObj = (MessageObject) parent.getItemAtPosition(position);
		// Ids beginning with "messageId" take the short branch below: no copy or forward, and
		// deletion touches only the adapter and database, never the server.
		if (!messageObj.getMessageId().startsWith("messageId")) {
			final String finalMessageAbuseId = convoId + "-" + messageObj.getMessageId();
            final Dialog postOptions = new Dialog(this);
            postOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Image messages get an image layout with show and save actions; the own or other
            // variant decides whether a report action exists.
            if (messageObj.getType().equals("Image")) {
            	if (messageObj.getIsMe()) {
                    postOptions.setContentView(R.layout.local_image_message_options);
                } else {
                    postOptions.setContentView(R.layout.image_message_options);
                }
            } else if(messageObj.getType().equals("Sticker")){
            	if (messageObj.getIsMe()) {
            		postOptions.setContentView(R.layout.local_message_options);
            	} else {
            		postOptions.setContentView(R.layout.message_options);
            	}
            	TextView copyPost = (TextView) postOptions.findViewById(R.id.copy_post_option);
            	boolean haveSticker = checkStickerExistance(messageObj.getStickerBundleId());
            	// For the fixed bundle id, and for bundles already installed, the copy slot is
            	// hidden; for a bundle not installed it is relabelled as a download action, which
            	// the sticker listener below wires to getNewSticker.
            	if (messageObj.getStickerBundleId().equals("556597165fa320717589dfd9")) {
            		copyPost.setVisibility(View.GONE);
            	} else if(!haveSticker) {
                    copyPost.setText(getString(R.string.sticker_download));
            	} else {
					copyPost.setVisibility(View.GONE);
            	}
            } else {
            	if (messageObj.getIsMe()) {
                    postOptions.setContentView(R.layout.local_message_options);
                } else {
                    postOptions.setContentView(R.layout.message_options);
                }
            }
            WindowManager.LayoutParams optionsDialogLayout = new WindowManager.LayoutParams();
            optionsDialogLayout.copyFrom(postOptions.getWindow().getAttributes());
            optionsDialogLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
            optionsDialogLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Only others' messages have a report action; it is hidden for Activity, Info and
            // Sticker messages.
            if (!messageObj.getIsMe()) {
                TextView doAbuseReport = (TextView) postOptions.findViewById(R.id.abuse_report_option);
                if (messageObj.getMessageModel().equals("Activity") || messageObj.getType().equals("Info") || messageObj.getType().equals("Sticker")) {
                	doAbuseReport.setVisibility(View.GONE);
                }
                doAbuseReport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        (oAuthHandlerConvo).abuseReport(oAuthHandlerConvo.tokenReturn(), finalMessageAbuseId, "Message");
						Toast.makeText(Discussion.this, getString(R.string.abuse_report_done_toast), Toast.LENGTH_SHORT).show();
						postOptions.dismiss();
                    }
                });
            }
            // Copy goes to the clipboard the same way as in the action mode, by API level.
            if (messageObj.getType().equals("Text")) {
            	TextView copyPost = (TextView) postOptions.findViewById(R.id.copy_post_option);
            	copyPost.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (Build.VERSION.SDK_INT < 11) { 
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
							clipboard.setText(messageObj.getBody());
					    } else { 
					    	android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
					        android.content.ClipData clip = android.content.ClipData.newPlainText("text label", messageObj.getBody());
					        clipboard.setPrimaryClip(clip);
					    }
						postOptions.dismiss();
					}
				});
            }
            if (messageObj.getType().equals("Sticker")) {
            	TextView copyPost = (TextView) postOptions.findViewById(R.id.copy_post_option);
            	copyPost.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						getNewSticker(messageObj.getStickerBundleId());
						postOptions.dismiss();
					}
				});
            }
            // Confirming deletes on the server by message id, then removes the row by position and
            // the database record.
            TextView deletePost = (TextView) postOptions.findViewById(R.id.delete_post_option);
            deletePost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The options dialog is dismissed at once while the confirmation stays open;
                    // position and messageObj are captured as finals for the later click.
                    new AlertDialog.Builder(Discussion.this).setMessage(R.string.delete_message_dialoge_message)
                        .setCancelable(false).setPositiveButton(R.string.delete_dialoge_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
								DeleteMessageAsync task = new DeleteMessageAsync(null);
								task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, messageObj.getMessageId()});
								convoAdapter.deleteMessage(position);
								dbHelper.deleteMessage(messageObj.getMessageId(), convoId);
								Toast.makeText(Discussion.this, getString(R.string.delete_message_toast), Toast.LENGTH_SHORT).show();
                            }
                    }).setNegativeButton(R.string.delete_dialoge_cancel, null).show();
					postOptions.dismiss();
                }
            });
            // Info messages lose copy and forward.
            TextView forwardPost = (TextView) postOptions.findViewById(R.id.forward_post_option);
            if (messageObj.getType().equals("Info")) {
            	TextView CopyPost = (TextView) postOptions.findViewById(R.id.copy_post_option);
            	CopyPost.setVisibility(View.GONE);
            	forwardPost.setVisibility(View.GONE);
            }
            forwardPost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String messageType = messageObj.getType();
					if (messageType.equals("Text")) {
						Intent intent = new Intent(Discussion.this, SelectContactToSendMessage.class);
						intent.putExtra("message_body_extra", messageObj.getBody());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else if (messageType.equals("Image")) {
						Intent intent = new Intent(Discussion.this, SelectContactToSendMessage.class);
						intent.putExtra("Image_message_url", messageObj.getMessageImageUrl());
						intent.putExtra("Image_message_title", messageObj.getBody());
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} else {
						Intent intent = new Intent(Discussion.this, SelectContactToSendMessage.class);
						intent.putExtra("sticker_id", messageObj.getStickerId());
	            		intent.putExtra("bundle_id", messageObj.getStickerBundleId());
	            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		startActivity(intent);
					}
					postOptions.dismiss();
				}
				});
            // Show opens the image screen for result with the row position; when it returns,
            // onActivityResult deletes that row.
            if (messageObj.getType().equals("Image")) {
			TextView showImagePost = (TextView) postOptions.findViewById(R.id.show_image_post_option);
			showImagePost.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Intent intent = new Intent(Discussion.this, ShowImageMesageAfterClick.class);
	                intent.putExtra("imageUrl", messageObj.getMessageImageUrl());
	                intent.putExtra("position", position);
	                intent.putExtra("title", messageObj.getBody());
	                intent.putExtra("messageId", messageObj.getMessageId());
	                intent.putExtra("convoId", convoId);
	                intent.putExtra("is_me", messageObj.getIsMe());
	                startActivityForResult(intent, REQUEST_LOAD_ONCLICK_IMAGE);
	                postOptions.dismiss();
	            }
	        });
			
			// Only http urls are downloaded; any other url belongs to an image already on the
			// device, so a toast says so.
			TextView saveImagePost = (TextView) postOptions.findViewById(R.id.save_image_post_option);
			saveImagePost.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	String url = messageObj.getMessageImageUrl();
					if (url.contains("http")){
						new Downloader(url).execute();
					} else {
						Toast.makeText(Discussion.this, getString(R.string.pic_isin_anar_str), Toast.LENGTH_LONG).show();
					}
					postOptions.dismiss();
	            }
	        });
            }
            // The width and height set above are applied after show.
            postOptions.show();
            postOptions.getWindow().setAttributes(optionsDialogLayout);
            
		} else {
			// A short dialog for ids with the "messageId" prefix, with delete as the only active
			// action.
			final Dialog postOptions = new Dialog(this);
            postOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
            postOptions.setContentView(R.layout.local_message_options);
            WindowManager.LayoutParams optionsDialogLayout = new WindowManager.LayoutParams();
            optionsDialogLayout.copyFrom(postOptions.getWindow().getAttributes());
            optionsDialogLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
            optionsDialogLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
            TextView copyPost = (TextView) postOptions.findViewById(R.id.copy_post_option);
			copyPost.setVisibility(View.GONE);
			TextView forwardPost = (TextView) postOptions.findViewById(R.id.forward_post_option);
			forwardPost.setVisibility(View.GONE);
            TextView deletePost = (TextView) postOptions.findViewById(R.id.delete_post_option);
            deletePost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new AlertDialog.Builder(Discussion.this).setMessage(R.string.delete_message_dialoge_message)
                        .setCancelable(false).setPositiveButton(R.string.delete_dialoge_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
								// Removes the row and the database record without any server
								// request.
								convoAdapter.deleteMessage(position);
								dbHelper.deleteMessage(messageObj.getMessageId(), convoId);
								Toast.makeText(Discussion.this, getString(R.string.delete_message_toast), Toast.LENGTH_SHORT).show();
                            }
                    }).setNegativeButton(R.string.delete_dialoge_cancel, null).show();
					postOptions.dismiss();
                }
            });
            postOptions.show();
            postOptions.getWindow().setAttributes(optionsDialogLayout);
		}
		return false;
	}
	
	/**
	 * Tells other screens the inbox changed and closes the database.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Broadcast action "inbox changes".
		Intent refreshInbox = new Intent("inbox changes");
        sendBroadcast(refreshInbox);
        dbHelper.close();
	}
	
	/**
	 * Clears this discussion's notification when it has an id and reopens the database closed in
	 * onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if (convoId != null) {
           removeDiscNotification();
        }
		dbHelper.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // -1 clears the open discussion number set in removeDiscNotification.
        MQTTMainService.discussionID = -1;
        dbHelper.close();
	}

	/**
	 * Rename dialog prefilled with the current title; saving a non-empty name sends it to the
	 * server and updates the local title and drawer header at once, an empty name only shows an
	 * error toast.
	 */
	public void changeName(View v){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(Discussion.this);
	    LayoutInflater factory = getLayoutInflater();
	    View convertView = factory.inflate(R.layout.abstract_dialog_with_edittext, null);
	    alertDialog.setView(convertView);
	    TextView header;
		final EditText input;
	    input = (EditText) convertView.findViewById(R.id.dialog_edittext);
		 // The title from the intent, or the last saved name.
		 input.setText(title);
		 final Dialog d = alertDialog.show();
	     header = (TextView) d.findViewById(R.id.dialog_title);
	     header.setText(R.string.conversation_name_label);
	     Button b1 = (Button) d.findViewById(R.id.positive_btn);
	     b1.setText(getString(R.string.saveStr));
	     b1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String newTitle = input.getText().toString();
				if (newTitle.length() > 0 && !newTitle.equals("")) {
					doRename(newTitle);
					title = newTitle;
					drawerAdapter.titleChange(newTitle);
		    	 } else {
		    		 Toast.makeText(getApplicationContext(), getString(R.string.change_group_name_error), Toast.LENGTH_SHORT).show();			    		 
		    	 }
				d.cancel();
			}
	     });
		 Button b2 = (Button) d.findViewById(R.id.negative_btn);
		 b2.setText(getString(R.string.noStr));
		 b2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				d.cancel();
			}
		 });
		 //Changing Divider color
		 int dividerId = d.getContext().getResources()
				.getIdentifier("android:id/titleDivider", null, null);
		 // The divider id is looked up by name and may not exist in the current theme, so it is
		 // only coloured when found.
		 View divider = d.findViewById(dividerId);
		 if (divider != null)
			divider.setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * renameGroup sends the new name and, on success, stores the server's newTitle in the
	 * database.
	 */
	private void doRename(String title){
		 renameGroup task = new renameGroup();
	     task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, title});
	}
	
	/**
	 * Opens the contact picker in add mode for this discussion.
	 */
	public void addParticipant(View v) {
		Intent addParticipantIntent = new Intent(this, SelectContact.class);
		addParticipantIntent.putExtra("contact select type", "add contact select");
		addParticipantIntent.putExtra("discussionId", convoId);
		startActivity(addParticipantIntent);
	}
	
	/**
	 * The retry view's tag holds the adapter position; the row is set sending again and resent
	 * with its original dummy id, so the result replaces the same row.
	 */
	public void retryMessage(View view) {
		int position = (Integer) view.getTag();
		convoAdapter.setSending(position);
		String dummyId = convoAdapter.getId(position);
		String chatText = convoAdapter.getBody(position);
		SendMessage taskChat = new SendMessage(Discussion.this);
		taskChat.execute(new String [] {oAuthHandlerConvo.tokenReturn(), convoId, chatText, dummyId});
	}
	
	/**
	 * Resends an image from the uri stored in its row under the same dummy id; errors are only
	 * logged.
	 */
	public void retryImageMessage(View v) {
		int position = (Integer) v.getTag();
		convoAdapter.setSending(position);
		String dummyId = convoAdapter.getId(position);
		try {
			SendFile(dummyId, convoAdapter.getBody(position), convoAdapter.getUri(position));
	    } catch (NullPointerException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
    /**
     * Uses the four-argument sendSticker, which sends without adding a new row, keeping the old
     * dummy id and bundle.
     */
    public void retryStickerMessage(View view) {
        int position = (Integer) view.getTag();
    	convoAdapter.setSending(position);
    	String dummyId = convoAdapter.getId(position);
    	String stickerId = convoAdapter.getStickerId(position);
    	String stickerPackId = convoAdapter.getBundleId(position);
        sendSticker(dummyId, stickerId, stickerPackId, convoId);
    }
	
	/**
	 * Appends each participant from the server JSON to the shared list without clearing it; an
	 * entry missing a key ends the loop and keeps the earlier entries.
	 */
	private ArrayList<UserObject> handleParticipants(JSONArray participants) {
		try {
			for (int i = 0; i < participants.length(); i++) {
				JSONObject obj = participants.getJSONObject(i);
				JSONObject profObj = obj.getJSONObject("profilePicture");
				// The update time is set to now in seconds, so checkUpdatedTime will not flag
				// these users for an hour.
				participantList.add(new UserObject(obj.getString("id"), profObj.getString("url"), obj.getString("fullName"), obj.getString("model"), (int) (System.currentTimeMillis()/1000)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return participantList;
	}
	
	/**
	 * Rebuilds the shared list from the database rows and starts a user update task for each row
	 * older than one hour.
	 */
	private ArrayList<UserObject> handleParticipants(Cursor participants) {
		try {
			// Cleared first so repeated calls, such as after a join or leave broadcast, do not
			// duplicate users.
			participantList.clear();
			participants.moveToFirst();
			while(!participants.isAfterLast()) {
				participantList.add(new UserObject(participants.getString(participants.getColumnIndex("userId")), participants.getString(participants.getColumnIndex("userUrl")),
						participants.getString(participants.getColumnIndex("fullName")), participants.getString(participants.getColumnIndex("model")),
						participants.getInt(participants.getColumnIndex("updatedDate"))));
				// Example: a row updated 4000 seconds ago passes the check and is refreshed from
				// the server; one updated 3000 seconds ago is not.
				if (checkUpdatedTime(participants.getInt(participants.getColumnIndex("updatedDate")))) {
					UpdateUserAsync task = new UpdateUserAsync(dbHelper);
					task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), participants.getString(participants.getColumnIndex("userId"))});
				}
				participants.moveToNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return participantList;
	}
	
	/**
	 * True only when more than 3600 seconds have passed, so exactly one hour returns false.
	 */
	private boolean checkUpdatedTime(int time) {
		if ((System.currentTimeMillis()/1000) - time > 3600) {
			return true;
		}
		return false;
	}
	
	/**
	 * Keeps the menu for later setBlock calls and sets the block item's starting state from the
	 * "isIgnored" extra.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mOptionsMenu = menu;
	    getMenuInflater().inflate(R.menu.disc_menu, menu);
	    MenuItem blockItem = menu.findItem(R.id.disc_block);
	    // Blocking is hidden for groups and for discussions that cannot be replied to.
	    if (discType.equals("2") || !canReply) {
	    	blockItem.setVisible(false);
	    } else {
	    	if (getIntent().getExtras().getBoolean("isIgnored")) {
	    		blockItem.setIcon(R.drawable.ic_visibility_white_24dp);
				blocked = 1;
			} else {
		    	blockItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
		    	blocked = 0;
			}
	    	// setBlock(0) gives the blocked appearance with an unblock title; setBlock(1) gives
	    	// the unblocked one.
	    	if (blocked == 1) {
	    		setBlock(0);
	    	} else {
	    		setBlock(1);
	    	}
	    }
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            break;
	        case R.id.disc_block:
	        	DoBlock();
	        	break;
	        case R.id.disc_settings:
	        	handleDrawer();
	        	break;
	    }
	    return true;
	}
	
	/**
	 * Needs a connection and a token; flips the current block state on the server and shows
	 * progress until the block handler in onCreate receives a result code.
	 */
	public void DoBlock(){
			if (networkHandlerConvo.isOnline()) {
				if (oAuthHandlerBlockConvo.tokenReturn() != null) {
					if (blocked == 1) {
						oAuthHandlerBlockConvo.unBlockUser(getParticipantUserId());
					} else if (blocked == 0){
						oAuthHandlerBlockConvo.blockUser(getParticipantUserId());
					}
					// -1 puts a progress view in the action bar item, or on old versions the icon
					// of the state being switched to.
					setBlock(-1);
				} else {
					oAuthHandlerBlockConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
							getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
				}
			} else {
				networkHandlerConvo.noInternetDialog(getString(R.string.no_internet_dialog_title), 
							getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), 
							getString(R.string.cancel_string_for_dialogbox));
			}
	}

	/**
	 * Block is 0 for the blocked look, 1 for the unblocked look and -1 for busy; it does nothing
	 * before the options menu exists.
	 */
	public void setBlock(int block) {
		if (mOptionsMenu != null) {
			MenuItem refreshItem = mOptionsMenu.findItem(R.id.disc_block);
			if (refreshItem != null) {
				if (block == 0) {
					refreshItem.setIcon(R.drawable.ic_visibility_white_24dp);
					refreshItem.setTitle(getString(R.string.unblock_users_actionbar_tag));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						refreshItem.setActionView(null);
					}
				} else if (block == 1) {
					refreshItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
					refreshItem.setTitle(getString(R.string.block_users_actionbar_tag));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						refreshItem.setActionView(null);
					}
				} else if (block == -1) {
					// Action views exist from API 11; older versions just swap the icon, so
					// blocked 1 shows the icon that setBlock(1) uses.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View abprogress = inflater.inflate(R.layout.blocked_progressbar, null);
						refreshItem.setActionView(abprogress);			
					} else {
						if (blocked == 1) {
							refreshItem.setIcon(R.drawable.ic_visibility_off_white_24dp);
						} else {
							refreshItem.setIcon(R.drawable.ic_visibility_white_24dp);	
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Closes the END drawer when it is open and opens it otherwise.
	 */
	private void handleDrawer() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
			mDrawerLayout.openDrawer(GravityCompat.END);
			mDrawerLayout.closeDrawer(GravityCompat.END);
		} else {
			mDrawerLayout.openDrawer(GravityCompat.END);
		}
	}

	/**
	 * Needs a connection and a token; offers one leave or delete action whose text depends on
	 * discType, and its confirmation starts the server delete.
	 */
	public void leaveGroup(View v) {
		if (networkHandlerConvo.isOnline()) {
			if (oAuthHandlerConvo.tokenReturn() != null) {
				final Dialog postOptions = new Dialog(this);
	            postOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
	            postOptions.setContentView(R.layout.local_inbox_options);
	            WindowManager.LayoutParams optionsDialogLayout = new WindowManager.LayoutParams();
	            optionsDialogLayout.copyFrom(postOptions.getWindow().getAttributes());
	            optionsDialogLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
	            optionsDialogLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
	            TextView deletePost = (TextView) postOptions.findViewById(R.id.delete_post_option);
	            deletePost.setText(getString(R.string.conversation_leave_label));
				String message;
	            // Groups get the leave wording, one-to-one discussions the delete wording.
	            if(discType.equals("2")){
	            	message = getString(R.string.delete_leave_discussion_dialoge_message);
					deletePost.setText(getString(R.string.conversation_leave_label));
	            } else {
	            	message = getString(R.string.delete_discussion_dialoge_message);
					deletePost.setText(getString(R.string.conversation_single_leave_label));
	            }
				final String s = message;
	            deletePost.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        new AlertDialog.Builder(Discussion.this).setMessage(s)
                            	.setPositiveButton(R.string.delete_dialoge_confirm, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    	// The progress bar stays until the DeleteMessage result
                                    	// arrives; on success that task leaves the screen.
                                    	DeleteMessage task = new DeleteMessage();
                                    	task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId});
                                   	  	loadMoreProgressBar.setVisibility(View.VISIBLE);
                                    }
                            	}).setNegativeButton(R.string.delete_dialoge_cancel, null).show();
                    	postOptions.dismiss();
                   }
	            });
	            
	            postOptions.show();
	            postOptions.getWindow().setAttributes(optionsDialogLayout);

			} else {
				oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		} else {
			networkHandlerConvo.noInternetDialog(getString(R.string.no_internet_dialog_title), 
							getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), 
							getString(R.string.cancel_string_for_dialogbox));
		}
	}

	/**
	 * Drawer taps open profiles: header rows come first, so the list position is shifted to the
	 * participant index, and one position is exempt.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (networkHandlerConvo.isOnline()) {
			if (oAuthHandlerConvo.tokenReturn() != null) {
				UserObject user;
				Intent intent;
				int exempt = 0;
				int positionOffset = 0;
				// In groups position 3 is exempt and 4 is subtracted, so a tap at position 5 opens
				// participant 1; one-to-one uses 1 and 2.
				if (discType.equals("2")) {
					exempt = 3;
					positionOffset = 4;
				} else if(discType.equals("1")) {
					exempt = 1;
					positionOffset = 2;
				}
				if (position != exempt) {
					user = (UserObject) drawerAdapter.getItem(position - positionOffset);
					intent = null;
					// The signed-in user opens their local profile, Activity entries open nothing,
					// and others open UserProfile with their id.
					if (user.getId().equals(userDetails.returnUserId())) {
                	    intent = new Intent(Discussion.this, LocalProfile.class);
					} else if (!user.getModel().equals("Activity")) {
                	    intent = new Intent(Discussion.this, UserProfile.class);
                	    intent.putExtra("userId", user.getId());
                    }
					if (intent != null) {
						startActivity(intent);
					}
				}
			} else {
				oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		} else {
			networkHandlerConvo.noInternetDialog(getString(R.string.no_internet_dialog_title), 
							getString(R.string.no_internet_dialog_msg), getString(R.string.setting_string_for_dialogbox), 
							getString(R.string.cancel_string_for_dialogbox));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful camera capture goes to the preview screen first, with the uri saved before
		// the camera was started.
		if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, ShowImageMessageBeforeSend.class);
			intent.putExtra("sendPhotoUri", sendPhotoUri.toString());
			intent.putExtra("code", CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
			startActivityForResult(intent, REQUEST_SHOW_SELECTED_IMAGE_RESULT);
		} else if (requestCode == REQUEST_SHOW_SELECTED_IMAGE_RESULT && resultCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
			// The preview returns the camera code, so the photo path and title are sent as an
			// image message under a new dummy id.
			String tempPath = data.getExtras().getString("postPhotoUri");
			postPhotoFile = new File(tempPath);
			if (oAuthHandlerConvo.tokenReturn() != null) {
				String dummyId = randomGen.GetRandomMessage();
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					mp.start();
				}
				convoAdapter.addImageMessage(data.getExtras().getString("title") , dummyId, convoId, "Image", tempPath);
				convoListView.setSelection(convoAdapter.getCount() - 1);
				SendFile(dummyId, data.getExtras().getString("title"), tempPath);
			} else {
				oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
						getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
			}
		} else if (requestCode == SELECTED_IMAGE_CODE && data != null) {
			// Gallery results are checked for data rather than for RESULT_OK, and go to the same
			// preview with the picked content uri.
			Intent intent = new Intent(this, ShowImageMessageBeforeSend.class);
			intent.putExtra("sendPhotoUri", data.getData().toString());
			intent.putExtra("code", SELECTED_IMAGE_CODE);
			startActivityForResult(intent, REQUEST_SHOW_SELECTED_IMAGE_RESULT);
		} else if (requestCode == REQUEST_SHOW_SELECTED_IMAGE_RESULT && resultCode == SELECTED_IMAGE_CODE ) {
			// Same sending path as for the camera, for a preview that returns the gallery code.
			try {
				String tempPath = data.getExtras().getString("postPhotoUri");
				postPhotoFile = new File(tempPath);
				try {
					if (oAuthHandlerConvo.tokenReturn() != null) {
						String dummyId = randomGen.GetRandomMessage();
						AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
							mp.start();
						}
						convoAdapter.addImageMessage(data.getExtras().getString("title") , dummyId, convoId, "Image", tempPath);
						convoListView.setSelection(convoAdapter.getCount() - 1);
						SendFile(dummyId, data.getExtras().getString("title"), tempPath);
					} else {
						oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
								getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUEST_LOAD_ONCLICK_IMAGE && data != null) {
			// The image screen returns the position it was opened with, and that row is removed
			// from the list.
			int position = data.getExtras().getInt("position");
			convoAdapter.deleteMessage(position);
		}
	}
	
	/**
	 * True when the device reports a camera feature.
	 */
	public boolean hardwareCameraSupport() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * The file path goes to the SendImage constructor, the other values as task parameters, with
	 * the dummy id last.
	 */
	public void SendFile(String dummyId, String photoTitle, String filePath) {
		SendImage task = new SendImage(Discussion.this, filePath);
		task.execute(new String[] {oAuthHandlerConvo.tokenReturn(), convoId, photoTitle, dummyId});
	}
	
	/**
	 * Toggles the emoji and sticker popup at the bottom of the screen, resized to the last
	 * measured keyboard height each time.
	 */
	public void openStickerFooter(View v){
		if (!sendStickePopupWindow.isShowing()){
			sendStickePopupWindow.setHeight(keyboardHeight);
			// With the keyboard open the popup sits over it, so the cover is hidden; otherwise the
			// cover, sized to keyboardHeight, takes up the space the popup covers.
			if(isKeyBoardVisible){
                emoticonsCover.setVisibility(View.GONE);
			} else {
                emoticonsCover.setVisibility(View.VISIBLE);
			}
			sendStickePopupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0,0);
		} else {
			sendStickePopupWindow.dismiss();
			emoticonsCover.setVisibility(View.GONE);
		}
	}
	
	public void openImageMenu(View v) {
		// The image flow needs an adapter to add rows to, so it waits until the messages have
		// loaded.
		if (!isAdapterNull) {
			AlertDialog.Builder pickPhotoSource = new AlertDialog.Builder(Discussion.this);
		    LayoutInflater factory = getLayoutInflater();
		    View convertView = factory.inflate(R.layout.chat_send_photo_dialog, null);
		    pickPhotoSource.setView(convertView);
		    ListView lv = (ListView) convertView.findViewById(R.id.send_photo_listview);
		    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.photo_post_options_array, 
		    		R.layout.abstract_listview_row);
		    lv.setAdapter(adapter);
		    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	@Override
		    	public void onItemClick(AdapterView<?> listView, View convertView,
	    				final int position, long arg3) {
					// Row 0 starts the camera and row 1 the gallery, matching the order of
					// photo_post_options_array.
					switch(position) {
						case 0:
							cameraClickMethod();
							chooseMediaSource.cancel();
							break;
						case 1:
							galleryClickMethod();
							chooseMediaSource.cancel();
							break;
						default:
							break;
						}
					}
			});
		    chooseMediaSource = pickPhotoSource.show();
		    // Changing Divider color
			int dividerId = chooseMediaSource.getContext().getResources()
					.getIdentifier("android:id/titleDivider", null, null);
			// The divider is only coloured when the theme has one.
			View divider = chooseMediaSource.findViewById(dividerId);
			if (divider != null)
				divider.setBackgroundColor(Color.WHITE);
		} else {
			Toast.makeText(this, getString(R.string.discussion_adapter_null), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Binds the bundle bar and grid inside the popup view, shows the emoji page and wires the shop
     * button.
     */
    private void enableStickersPopUpView(){
		horizontalStickerBundlesList = (HorizontalView)popUpView.findViewById(R.id.sticker_bundles);
        emojiGrid = (GridView)popUpView.findViewById(R.id.emoticons_grid);
        // Six emoji columns at density 1 or more, five below.
        if(density >= 1){
            emojiGrid.setNumColumns(6);
        } else {
            emojiGrid.setNumColumns(5);
        }

        // Replaced right after this method returns in onCreate.
        sendStickePopupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT,keyboardHeight, false);
        emoticonImg = (ImageView)popUpView.findViewById(R.id.emoticon_img);
        refreshHorizontalBundleImages("emoji");
        setBundleAdapter();
        ImageView getNewSticker = (ImageView)popUpView.findViewById(R.id.get_new);
        getNewSticker.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Discussion.this, StickerShop.class );
                Discussion.this.startActivity(intent);
            }
        });
	}
	
    /**
     * Heights of 100 px or less are ignored, so a partly measured layout cannot shrink the popup;
     * a valid height resizes the cover to full width and that height.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100) {
        	keyboardHeight = height;
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,keyboardHeight);
        	emoticonsCover.setLayoutParams(params);
        }
    }
	
	/**
	 * Touching the input closes the popup; returning false lets the input still take the touch and
	 * show the keyboard.
	 */
	private void enableFooterView() {
		inputText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (sendStickePopupWindow.isShowing())
				{
					sendStickePopupWindow.dismiss();
					emoticonsCover.setVisibility(View.GONE);
				}
				return false;
			}
		});
	}
	
	/**
	 * When a sticker pack download is announced, adds its bundle to the bar and shows its grid,
	 * since refreshHorizontalBundleImages makes it the current pack; a missing extra is only
	 * logged.
	 */
	public class StickerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String NewStickerPackId;
			try {
				NewStickerPackId = intent.getExtras().getString("packId");
				refreshHorizontalBundleImages(NewStickerPackId);
				setBundleAdapter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * "emoji" builds the bar from scratch: the fixed bundle id first, then each package in the
	 * user's sticker table; any other id is appended to the bar and made the current pack.
	 */
	private void refreshHorizontalBundleImages(String selectedBundle)  {
		if (selectedBundle.equals("emoji")){
            DatabaseHelper db = new DatabaseHelper(this);
            UserDetails userObj = new UserDetails(this);
            String userId = userObj.returnUserId();
            drawables.add("556597165fa320717589dfd9");
            db.open();
            Cursor packages = db.getStickerPackages(userId);
            db.close();
            // Column 0 of each row is taken as a bundle id.
            if (packages != null) {
                while (packages.moveToNext()) {
                    drawables.add(packages.getString(0));
                }
            }
			packId = selectedBundle;
            horizontalStickerAdapter = new HorizontalImageAdapter(Discussion.this, drawables, Discussion.this, selectedBundle);
            horizontalStickerBundlesList.setAdapter(horizontalStickerAdapter);
		} else {
            // The existing adapter is refreshed with the appended id, so the emoji path must have
            // built it first.
            drawables.add(selectedBundle);
            horizontalStickerAdapter.refreshHorizontalList(drawables, selectedBundle);
			packId = selectedBundle;
		}
	}

    /**
     * Shows emoji or the current sticker pack in the grid: 6 or 5 columns for emoji by density, 3
     * for stickers.
     */
    private void setBundleAdapter(){
		if (packId.equals("emoji")) {
			emoticonImg.setBackgroundColor(Color.parseColor("#616161"));
			if(density >= 1){
				emojiGrid.setNumColumns(6);
			} else {
				emojiGrid.setNumColumns(5);
			}
			emojiGrid.setAdapter(emojiAdater);
		} else {
			emojiGrid.setNumColumns(3);
			refreshStickerGrid(packId);
		}
    }

	/**
	 * While the popup shows, a key press only dismisses it and hides the cover; with replies
	 * disabled there is no popup, so keys go straight to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (canReply) {
			sendStickePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					emoticonsCover.setVisibility(View.GONE);
				}
			});
			if (sendStickePopupWindow.isShowing()) {
				sendStickePopupWindow.dismiss();
				emoticonsCover.setVisibility(View.GONE);
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Watches every layout pass to detect the soft keyboard from the gap between the root view
	 * height and the bottom of the visible window frame.
	 */
	private void checkKeyboardHeight(final View parentLayout) {
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentLayout.getRootView().getHeight();
				// Example: a root 1920 px high with the visible bottom at 1100 gives 820, a shown
				// keyboard whose height becomes keyboardHeight.
				int heightDifference = screenHeight - (r.bottom);
				// A gap shrinking by more than 50 px means the keyboard closed, so the popup goes
				// too; going from 820 back to 0 shrinks it by 820.
				if (previousHeightDiffrence - heightDifference > 50) {
					sendStickePopupWindow.dismiss();
				}
				previousHeightDiffrence = heightDifference;
				if (heightDifference > 100) { // keyboard is visible
					isKeyBoardVisible = true;
					changeKeyboardHeight(heightDifference);
				} else {
					isKeyBoardVisible = false;
				}
			}
		});
	}


    /**
     * Emoji keys insert into the message input.
     */
    @Override
    public void keyClickedEmoji(Emojicon emojicon) {
        input(inputText, emojicon);
    }

    /**
     * Replaces the current selection with the emoji, or appends it when there is no cursor; min
     * and max handle a selection made backwards, so 5..2 replaces characters 2 to 5.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }

        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            editText.getText().replace(Math.min(start, end),
                    Math.max(start, end), emojicon.getEmoji(), 0,
                    emojicon.getEmoji().length());
        }
    }

	/**
	 * A tap on the current pack is ignored; any other pack switches the grid to three sticker
	 * columns.
	 */
	@Override
	public void keyClickedIndexsticker(String packId){
		if (!this.packId.equals(packId)) {
			emojiGrid.setNumColumns(3);
			refreshStickerGrid(packId);
		}
	}

	/**
	 * Lists the .png files in the pack's folder under external storage as the grid's stickers; for
	 * the fixed bundle id no folder is read and the list passed on stays empty.
	 */
	public void refreshStickerGrid(String stickerPakageId)  {
		// Greys the emoji button to show a sticker pack is selected.
		emoticonImg.setBackgroundColor(getResources().getColor(R.color.grey_500));
		packId = stickerPakageId;
		ArrayList<String> stickersInAPage = new ArrayList<String>();
		if (!stickerPakageId.equals("556597165fa320717589dfd9")) {
			File root = new File(Environment.getExternalStorageDirectory() + "/.anar/Packs" + "/" + stickerPakageId);
			File[] listFile = root.listFiles();

			if (listFile!=null && listFile.length>0){
				for (File aListFile : listFile) {
					if(aListFile.getName().endsWith(".png")) {
						stickersInAPage.add(aListFile.getName());
					}
				}
			}
		}
        StickerGridAdapter stickerAdapter = new StickerGridAdapter(this, stickersInAPage, stickerPakageId, this);
        emojiGrid.setAdapter(stickerAdapter);
	}

	/**
	 * Plays the click sound in normal ringer mode, then sends the sticker with a new placeholder
	 * row.
	 */
	@Override
	public void keyClickedIndex(String stickerId, String stickerBundleId) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            mp.start();
        }
        sendSticker(stickerId, stickerBundleId);
	}

    /**
     * Handles the sticker send result, matching the placeholder row by the task's dummy id.
     */
    private class SendSticker extends SendStickerAsync{
        public SendSticker(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(JSONObject result){
            super.onPostExecute(result);
            try {
                if (result.getString("status").equals("success")) {
                    // A null discussion id means this send created the discussion, so its id is
                    // taken from the reply and the receiver registered.
                    if (convoId == null){
                        JSONObject temp = result.getJSONObject("message");
                        convoId = temp.getString("id");
                        register();
                    }
                    convoAdapter.replaceNewStickerMessages(result);
                } else if (result.getString("status").equals("error")) {
                    // "ignored_by_peer" shows you_ignored_error_str for direction 1 and
                    // he_ignored_error_str otherwise, "authentication_required" rechecks the
                    // token, and any error value marks the row failed.
                    if(!result.isNull("error")) {
                        if  (result.getString("error").equals("ignored_by_peer")){
                            JSONObject ignore = result.getJSONObject("ignore");
                            int direction = ignore.getInt("direction");
                            if (direction == 1){
                                Toast.makeText(Discussion.this,  getString(R.string.you_ignored_error_str) , Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(Discussion.this,  getString(R.string.he_ignored_error_str) , Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (result.getString("error").equals("authentication_required")) {
                            oAuthHandlerConvo.tokenChecker();
                        }
                        convoAdapter.setFailed(getDummyId());
                    }
                } else {
                    // Any other status, a parse error or a null result, which throws on the first
                    // getString, also marks the row failed.
                    convoAdapter.setFailed(getDummyId());
                }
            } catch (JSONException e) {
                convoAdapter.setFailed(getDummyId());
                e.printStackTrace();
            } catch (Exception x) {
                convoAdapter.setFailed(getDummyId());
                x.printStackTrace();
            }

        }
    }

    /**
     * On success builds the drawer from the server participants and saves them, so later
     * getDiscussionInfo calls read them from the database; a null result shows a connection error.
     */
    private class FetchInfo extends FetchDiscussionInfo {
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (result.getString("status").equals("success")) {
						JSONArray participantsArray = result.getJSONArray("participants");
						drawerAdapter = new ConversationDrawerAdapter(Discussion.this, discType, handleParticipants(participantsArray), title);
						mDrawerList.setAdapter(drawerAdapter);
						WriteUsersToDBAsync task = new WriteUsersToDBAsync("GROUP", Discussion.this);
						task.execute(new String[] {convoId , participantsArray.toString()});
					} else if (result.getString("status").equals("error")) {
						if (!result.isNull("error")) {
							if (result.getString("error").equals("authentication_required")) {
								oAuthHandlerConvo.tokenChecker();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else {
				Toast.makeText(Discussion.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Handles message loads by type: 1 is the first load from the server, 2 is paging to older
	 * messages and 3 is the background fetch of newer messages after a local load.
	 */
	private class GetMessages extends FetchDiscussionMessages {
		int type;
		public GetMessages (int type) {
			this.type = type;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Paging is unlocked first, so a failed or empty request still allows a later scroll
			// to retry.
			if (type == 2) {
				mLoading = false;
			}
			try {
				if (mChatProgressBar.isShown()) {
					mChatProgressBar.setVisibility(View.GONE);
				}
				if (loadMoreProgressBar.isShown()) {
					loadMoreProgressBar.setVisibility(View.GONE);
				}
				if (result != null) {
					if (result.getString("status").equals("success")) {
						// Builds the adapter from the JSON result, sends any pending forward, sets
						// up the list as getMessages does for stored messages, and saves the
						// result with the "updateInbox1" flag.
						if (type == 1) { //On onCreate && no messages exist 
							isFirstTime = false;
							convoAdapter = new ConversationAdapter(Discussion.this, result, participantList, convoId);
							isAdapterNull = false;
							if (forwardAuto) {
								forwardAuto = false;
								forwardMessageAutomatically();
							}
							loadMoreProgressBar.setVisibility(View.VISIBLE);
							convoListView.setAdapter(convoAdapter);
							convoListView.setSelection(convoAdapter.getCount());
							loadMoreProgressBar.setVisibility(View.GONE);
							if (Build.VERSION.SDK_INT < 11) {
								convoListView.setOnItemLongClickListener(Discussion.this);
							}
							mDrawerList.setOnItemClickListener(Discussion.this);
							convoListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
							convoListView.setStackFromBottom(true); 
							convoListView.setOnScrollListener(Discussion.this);
							InsertMessageAsync task = new InsertMessageAsync(Discussion.this, "GROUP", true, "updateInbox1");
							task.execute(new String[] {convoId, title, discType, result.toString()});
						} else if (type == 2) { //On scroll messages
							// More than zero older messages are prepended, kept in place by
							// fixPosition and stored; a count of zero sets isLast, so onScroll
							// stops asking.
							mLoading = false;
							if (result.getInt("count") > 0) {
								isLast = false;
								convoAdapter.addOld(result);
								fixPosition(result.getInt("count"));
								InsertMessageAsync task = new InsertMessageAsync(Discussion.this, "GROUP", true, "notupdateInbox");
								task.execute(new String[] {convoId, title, discType, result.toString()});
							} else {
								isLast = true;
							}
						} else if (type == 3) 
							if (result.getInt("count") > 0) {
								// Type 3 only stores newer messages in the database; the adapter
								// is not changed here.
								InsertMessageAsync task = new InsertMessageAsync(Discussion.this, "GROUP", false, "updateInbox3");
								task.execute(new String[] {convoId, title, discType, result.toString()});
							}
					} else if (result.getString("status").equals("error")) {
						// An authentication error asks the user to retry and rechecks the token.
						if (!result.isNull("error")) {
							if (result.getString("error").equals("authentication_required")) {
								Toast.makeText(Discussion.this, getString(R.string.please_try_again_toast), Toast.LENGTH_LONG).show();
								loadMoreProgressBar.setVisibility(View.GONE);
								oAuthHandlerConvo.tokenChecker();
							}
						}
					}
				} else {
					loadMoreProgressBar.setVisibility(View.GONE);
					Toast.makeText(Discussion.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
	
	/**
	 * Receives broadcasts sent under the discussion id, checking title changes, then joins, then
	 * departures, and otherwise loads new messages unless the "UserUpdated" extra is present.
	 */
	public class PollingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Title changes update the action bar and drawer header; joins and departures
				// reload the participants.
				if (intent.getStringExtra("title changes") != null) {
					getSupportActionBar().setTitle(intent.getStringExtra("title changes"));
					drawerAdapter.titleChange(intent.getStringExtra("title changes"));
				} else if (intent.getStringExtra("UserJoined") != null) {
					getDiscussionInfo();
				} else if (intent.getStringExtra("UserLeft") != null) {
					getDiscussionInfo();
				} else if (intent.getStringExtra("UserUpdated") == null) {
					Cursor c;
					// An empty list reads all new messages, a "NewMessage" extra reads that single
					// message, and otherwise messages after the newest offset are read.
					if (convoAdapter.getCount() < 1) {
                        // The receiver stays registered after onPause closes the database, so it
                        // opens it before each query.
                        dbHelper.open();
						c = dbHelper.getNewMessage(convoId, null);
					} else if (intent.getStringExtra("NewMessage") != null){
                        dbHelper.open();
                        c = dbHelper.getSingleMessage(convoId, intent.getStringExtra("NewMessage"));
                    } else {
						dbHelper.open();
						c = dbHelper.getNewMessage(convoId, String.valueOf(convoAdapter.returnNewOffset()));
					}
					// Found rows are appended, the discussion is marked read again and the unseen
					// counter goes up by one per broadcast.
					if (c.getCount() > 0) {
						convoAdapter.addNew(c);
						dbHelper.setInboxFlag(convoId);
						newMessagePopup(++number);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Handles a text send result in the same way as SendSticker, replacing the row through
	 * replaceNewMessages.
	 */
	private class SendMessage extends SendMessageAsync {

		public SendMessage(Context context) {
			super(context);
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				if (result.getString("status").equals("success")) {
					if (convoId == null){
						JSONObject temp = result.getJSONObject("message");
						convoId = temp.getString("id");
						register();
					}
					convoAdapter.replaceNewMessages(result);
				} else if (result.getString("status").equals("error")) {
					if (!result.isNull("error")) {
						if (result.getString("error").equals("ignored_by_peer")){
							JSONObject ignore = result.getJSONObject("ignore");
							int direction = ignore.getInt("direction");
							if (direction == 1){
								Toast.makeText(Discussion.this, getString(R.string.you_ignored_error_str), Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(Discussion.this, getString(R.string.he_ignored_error_str), Toast.LENGTH_LONG).show();
							}
						} else if (result.getString("error").equals("authentication_required")) {
							oAuthHandlerConvo.tokenChecker();
						}
						convoAdapter.setFailed(getDummyId());
					}
				} else {
					convoAdapter.setFailed(getDummyId());
				}
			} catch (JSONException e) {
				convoAdapter.setFailed(getDummyId());
				e.printStackTrace();
			} catch (Exception x) {
				convoAdapter.setFailed(getDummyId());
				x.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends without adding a row: the task parameters are token, discussion id, sticker id, pack
	 * id and dummy id, in that order.
	 */
	public void sendSticker(String dummyId, String stickerId, String stickerPackId, String discussionId) {
		SendSticker task = new SendSticker(Discussion.this);
        task.execute(new String[]{oAuthHandlerConvo.tokenReturn(), discussionId, stickerId, stickerPackId, dummyId});
    }

	private void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
    /**
     * Handles the image upload result; unlike text, a null reply shows a retry toast and success
     * also shows a toast and scrolls to the end.
     */
    private class SendImage extends SendImageMessageAsync {

		public SendImage (Context context, String filePath) {
			super(context, filePath);
		}

		@Override
		protected void onPostExecute(JSONObject jSon) {
			super.onPostExecute(jSon);
			if (jSon == null) {
				Toast.makeText(Discussion.this, getString(R.string.please_try_again_toast), Toast.LENGTH_LONG).show();
				convoAdapter.setFailed(getDummyId());
			} else {
				try {
					if (jSon.getString("status").equals("success")) {
						if (convoId == null){
							JSONObject temp = jSon.getJSONObject("message");
							convoId = temp.getString("id");
							register();
						}
						convoAdapter.replaceNewImageMessages(jSon);
						Toast.makeText(Discussion.this, getString(R.string.success_send_image), Toast.LENGTH_LONG).show();
						convoListView.setSelection(convoAdapter.getCount() - 1);
					} else if (jSon.getString("status").equals("error")) {
						if (!jSon.isNull("error")) {
							if (jSon.getString("error").equals("ignored_by_peer")) {
								JSONObject ignore = jSon.getJSONObject("ignore");
								int direction = ignore.getInt("direction");
								if (direction == 1){
									Toast.makeText(Discussion.this, getString(R.string.you_ignored_error_str), Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(Discussion.this, getString(R.string.he_ignored_error_str), Toast.LENGTH_LONG).show();
								}
							} else if (jSon.getString("error").equals("authentication_required")) {
								oAuthHandlerConvo.tokenChecker();
							} else {
								// For other errors, an "image" entry under "validationErrors"
								// shows the image error toast; a missing entry throws a
								// JSONException that is only logged.
								try {
									JSONObject validation = jSon.getJSONObject("validationErrors");
										if (validation != null) {
											if (validation.getString("image") != null) {
												Toast.makeText(Discussion.this, getString(R.string.error_image_message_send), 
														Toast.LENGTH_LONG).show();
											}
										}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							convoAdapter.setFailed(getDummyId());
						}
					} else {
						convoAdapter.setFailed(getDummyId());
					}
				} catch (JSONException e) {
					convoAdapter.setFailed(getDummyId());
					e.printStackTrace();
				} catch (Exception x) {
					convoAdapter.setFailed(getDummyId());
					x.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Handles the leave or delete reply; on success it removes the discussion from the database
	 * and returns to the inbox.
	 */
	private class DeleteMessage extends DeleteConvoAsync {

		@Override
		protected void onPostExecute(JSONObject jSon) {
			super.onPostExecute(jSon);
			if (jSon != null) {
				try {
					// The progress bar started by leaveGroup is hidden whenever a reply arrives.
					loadMoreProgressBar.setVisibility(View.GONE);
					if (jSon.getString("status").equals("success")) {
						// The database delete uses the id in the reply; CLEAR_TOP and the
						// ShowInboxFragment extra bring the container back with the inbox, and
						// finish closes this screen.
						DeleteDiscussionDBAsync task = new DeleteDiscussionDBAsync(Discussion.this);
						task.execute(new String[] {jSon.getString("id")});
						Intent AnarIntent = new Intent(Discussion.this,AnarContainer.class);
						AnarIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						AnarIntent.putExtra("ShowInboxFragment", true);
						startActivity(AnarIntent);
						finish();
					} else if (!jSon.isNull("error")) {
						if (jSon.getString("status").equals("error")) {
							if (jSon.getString("error").equals("authentication_required")) {
								oAuthHandlerConvo.tokenChecker();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else {
					Toast.makeText(Discussion.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private class renameGroup extends DiscussionRenameAsync {
		
		@Override
		protected void onPostExecute (JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (result.getString("status").equals("success")) {
						// The database gets the server's newTitle rather than the typed text.
						RenameDBDiscussionAsync task = new RenameDBDiscussionAsync(Discussion.this);
						task.execute(new String[] {convoId, result.getString("newTitle")});
					} else if (!result.isNull("error")) {
						if (result.getString("status").equals("error")) {
							if (result.getString("error").equals("authentication_required")) {
								oAuthHandlerConvo.tokenChecker();
							}
						}
					}
				} catch (JSONException e) {
						e.printStackTrace();
				} catch (Exception x) {
						x.printStackTrace();
				}
			} else {
				Toast.makeText(Discussion.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	//Camera and Gallery
	public void cameraClickMethod() {
		// Creates an empty target file named with a random value in DCIM/Anar and hands its uri to
		// the camera; without a camera only a toast is shown.
		if (hardwareCameraSupport()) {
	        random_index = randomGen.GetRandomMessage();
			postPhotoFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Anar" + 
					"/anar_image_message" + random_index + ".jpg");
			// mkdirs on a missing path creates it as a directory, parents included; the delete
			// below removes only that last directory, leaving the parents, so createNewFile can
			// make the file.
			if (! postPhotoFile.exists()) {
				postPhotoFile.mkdirs();
			}
			try {
				if (postPhotoFile.exists()) {
					postPhotoFile.delete();
				}
			    postPhotoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}
	        // The uri is kept in a field because onActivityResult passes it to the preview screen.
	        sendPhotoUri = Uri.fromFile( postPhotoFile );
	        Intent startCamera = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
	        startCamera.putExtra( MediaStore.EXTRA_OUTPUT, sendPhotoUri );
	        startActivityForResult(startCamera, CAMERA_CAPTURE_IMAGE_REQUEST_CODE);
		} else {
			Toast.makeText(this, getString(R.string.no_camera_detected), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void galleryClickMethod() {
		Intent imageSource = (new Intent(Intent.ACTION_GET_CONTENT)).setType("image/*");
		// Checking resolveActivity first avoids starting an intent that no app can handle, which
		// would throw; a toast is shown instead.
		if (imageSource.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(imageSource, SELECTED_IMAGE_CODE);
		} else {
			Toast.makeText(this, getString(R.string.no_app_found_for_image), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Adds a sticker placeholder row under a new dummy id and sends it, or asks for a login when
	 * there is no token.
	 */
	public void sendSticker(String StickerId, String bundleId) {
		if (oAuthHandlerConvo.tokenReturn() != null) {
			String dummyId = randomGen.GetRandomMessage();
			convoAdapter.addStickerMessage(dummyId, convoId, "Sticker", StickerId, bundleId);
			convoListView.setSelection(convoAdapter.getCount() - 1);
            sendSticker(dummyId, StickerId, bundleId, convoId);
		} else {
			oAuthHandlerConvo.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
					getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
		}
	}

	/**
	 * Downloads a url into DCIM/Anar/<name>.jpg on the calling thread; forwardMessageAutomatically
	 * calls it from a background thread.
	 */
	public void saveImageOfUrl(String CoverImageUrl, String name) throws IOException {
		File AnarImgeDir = new File(Environment.getExternalStorageDirectory() + "/DCIM/Anar");
		if (! AnarImgeDir.exists()) {
			AnarImgeDir.mkdirs();
		}

	    File storagePath = Environment.getExternalStorageDirectory() ;
        // The name goes through imageFileIn, which throws before any download when the path would
        // leave the folder.
        File storageImage = imageFileIn(new File(storagePath + "/DCIM/Anar"), name);

		URL url = new URL(CoverImageUrl) ;
	    InputStream input = url.openStream() ;
	    
        try {
            OutputStream output = new FileOutputStream(storageImage) ;
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies in 1 KB chunks until read returns -1.
                while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // A failed copy deletes the partial file before rethrowing, and both finally
                // blocks close the streams.
                storageImage.delete();
                throw e;
            } finally {
                output.close() ;
            }
        } finally {
            input.close() ;
        }
	}
	
	/**
	 * Rejects a name whose canonical path falls outside dir; "../x" resolves above DCIM/Anar and
	 * throws an IOException, while "abc" gives DCIM/Anar/abc.jpg.
	 */
	private File imageFileIn(File dir, String name) throws IOException {
		File file = new File(dir, name + ".jpg");
		String dirPath = dir.getCanonicalPath() + File.separator;
		// The separator is added so a sibling folder whose name starts with the same text does not
		// pass.
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Hides the new-message bar and scrolls to the first unseen row: with 50 rows and 3 unseen it
	 * selects position 46.
	 */
	public void goBottom() {
		if (newmessageNotif.getVisibility() == View.VISIBLE) {
			newmessageNotif.setVisibility(View.GONE);
		}
		popupVisible = false;
		convoListView.setSelection(convoAdapter.getCount() - (number + 1));
		number = 0;
	}
	
	/**
	 * Shows or updates the unseen-message bar; zero does nothing.
	 */
	public void newMessagePopup(int number) {
		if (number != 0) {
			if (!popupVisible) {
				// When the last visible row is count minus 2 the user was at the end, so no bar is
				// shown and the counter is reset.
				if (convoListView.getLastVisiblePosition() != convoAdapter.getCount() - 2) {
					newmessageCounterView.setText(faCal.translateNumber(String.valueOf(number)) + " " + getString(R.string.new_message_available));
					newmessageNotif.setVisibility(View.VISIBLE);
					newmessageNotif.startAnimation(popupSlideTop);
					popupVisible = true;
				} else {
					this.number = 0;
				}
			} else {
				// An already visible bar only gets its text updated.
				newmessageCounterView.setText(faCal.translateNumber(String.valueOf(number)) + " " + getString(R.string.new_message_available));
			}
		}
	}

	/**
	 * Unregisters only the receivers that were registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (registered) {
			unregisterReceiver(pReceiver);
		}
		if(registeredSticer){
			unregisterReceiver(sReceiver);
		}
	}

	/**
	 * Opens the sticker page, passing the bundle id under the "stickerId" key.
	 */
	private void getNewSticker(String bundleId) {
		Intent intent = new Intent(this, StickerPage.class);
		intent.putExtra("stickerId", bundleId);
		startActivity(intent);

	}

	/**
	 * A bundle counts as installed only when the user's database record and its folder under
	 * /.anar/Packs both exist.
	 */
	private boolean checkStickerExistance(String bundleId){
		UserDetails userObj   = new UserDetails(this);
		String userId = userObj.returnUserId();
		boolean isInLocal = dbHelper.checkBundleExistance(bundleId,userId);
		String BundleUri = Environment.getExternalStorageDirectory() + "/.anar/Packs/"+bundleId;
		File temp =  new File(BundleUri);
		if  (temp.exists() && isInLocal ){
			return true;
		}
		return false;
	}

	/**
	 * Switches the grid back to emoji and highlights the clicked button.
	 */
	public void emoticonClick(View v) {
		horizontalStickerAdapter.setPackIdToEmoji();
		packId = "emoji";
		v.setBackgroundColor(Color.parseColor("#616161"));
		if(density >= 1){
			emojiGrid.setNumColumns(6);
		} else {
			emojiGrid.setNumColumns(5);
		}
		emojiGrid.setAdapter(emojiAdater);
	}

	/**
	 * Saves a received image to DCIM/Anar while a download notification shows its state; result 1
	 * means saved, 3 already present and 0 failed.
	 */
	private class Downloader extends AsyncTask<Void,Integer, Integer> {
		private NotificationManager mNotifyManager;
		private String url;
		private NotificationCompat.Builder mBuilder;

		public Downloader(String url){
			this.url = url;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mBuilder = new NotificationCompat.Builder(Discussion.this);
			mBuilder.setTicker("دریافت");
			mBuilder.setContentTitle("ذخیره تصویر");
			mBuilder.setContentText("درحال دریافت فایل");
			mBuilder.setSmallIcon(R.drawable.ic_file_download_white_36dp);
			mBuilder.setDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_LIGHTS);
			Intent notifIntent = new Intent();
			notifIntent.setAction(android.content.Intent.ACTION_VIEW);
			// The file name is the text between "&id=" and "&access", so "...&id=abc&access=..."
			// gives abc; tapping the notification opens DCIM/Anar/abc.jpg.
			String name = url.substring(url.indexOf("&id=") + 4, url.indexOf("&access"));
			notifIntent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/DCIM/Anar/"+ name + ".jpg"), "image/*");
			PendingIntent contentIntent = PendingIntent.getActivity(Discussion.this, 0, notifIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			mBuilder.setProgress(100, 0, false);
			// The notification id is the "position" int extra of the activity's own intent, so
			// every update below replaces the same notification.
			mNotifyManager.notify(getIntent().getExtras().getInt("position"), mBuilder.build());

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mBuilder.setProgress(100, values[0], false);
			mNotifyManager.notify(getIntent().getExtras().getInt("position"), mBuilder.build());
			super.onProgressUpdate(values);

		}
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Only http urls are fetched; a file already in the folder returns 3 without
				// downloading, and a non-http url returns 1.
				if (url.startsWith("http")) {
					String name = url.substring(url.indexOf("&id=") + 4, url.indexOf("&access"));
					if (isDownloadedBefore(name)) {
						return 3;
					} else {
						saveimgeofurl(url, name);
					}
				}
			} catch (Exception x) {
				x.printStackTrace();
				return 0;
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Results 3 and 1 show the same saved message; 0 shows the download error.
			// setProgress(0, 0, false) removes the progress bar.
			if (result == 3){
				Toast.makeText(Discussion.this, getString(R.string.saved_in_anar_str), Toast.LENGTH_LONG).show();
				mBuilder.setContentText(getString(R.string.saved_in_anar_str));
				mBuilder.setProgress(0, 0, false);
				mNotifyManager.notify(getIntent().getExtras().getInt("position"), mBuilder.build());
			} else if (result == 0) {
				Toast.makeText(Discussion.this, getString(R.string.download_error), Toast.LENGTH_LONG).show();
				mBuilder.setContentText("فایل دریافت نشد.");
				mBuilder.setProgress(0, 0, false);
				mNotifyManager.notify(getIntent().getExtras().getInt("position"), mBuilder.build());
			} else {
				Toast.makeText(Discussion.this, getString(R.string.saved_in_anar_str), Toast.LENGTH_LONG).show();
				mBuilder.setContentText(getString(R.string.saved_in_anar_str));
				mBuilder.setProgress(0, 0, false);
				mNotifyManager.notify(getIntent().getExtras().getInt("position"), mBuilder.build());
			}
		}

		/**
		 * Same folder scan as the outer isDownloadedBefore.
		 */
		private boolean isDownloadedBefore(String fileName) {
			boolean found = false;
			File root = new File(Environment.getExternalStorageDirectory()
					+ "/DCIM/Anar");
			File[] listFile = root.listFiles();
			if (listFile != null && listFile.length > 0) {
				for (File aListFile : listFile) {
					if (aListFile.getName().equals(fileName + ".jpg")) {
						found = true;
						return found;
					}
				}
			}
			return found;
		}

		/**
		 * Like saveImageOfUrl, but the name check is inside the try, so the input stream is closed
		 * if it fails, and the saved file is added to the media library.
		 */
		public void saveimgeofurl(String CoverImageUrl, String name) throws IOException {
			File AnarImgeDir = new File(Environment.getExternalStorageDirectory()
					+ "/DCIM/Anar");
			if (!AnarImgeDir.exists()) {
				AnarImgeDir.mkdirs();
			}
			URL url = new URL(CoverImageUrl);
			InputStream input = url.openStream();
			OutputStream output = null;
			try {
				File storagePath = imageFileIn(new File(
						Environment.getExternalStorageDirectory()
								+ "/DCIM/Anar"),
						name);
				output = new FileOutputStream(storagePath);
				try {
					byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
						output.write(buffer, 0, bytesRead);
					}
					// Runs only after the whole body has been written.
					galleryAddPic(storagePath);
				} catch (IOException e) {
					storagePath.delete();
					throw e;
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
		}

		/**
		 * Announces the file to the media scanner with both a broadcast and
		 * MediaScannerConnection.scanFile, so gallery apps can list it.
		 */
		private void galleryAddPic(File storagePath) {
			Intent mediaScanIntent = new Intent(
					"android.intent.action.MEDIA_SCANNER_SCAN_FILE");
			Uri contentUri = Uri.fromFile(storagePath);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
			MediaScannerConnection
					.scanFile(Discussion.this, new String[] { storagePath.getAbsolutePath() }, null,
							new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
								}
							});
		}

	}
}
