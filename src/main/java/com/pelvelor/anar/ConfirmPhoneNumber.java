/*
 * Verifies a phone number by SMS code: the user picks a country entry and types a number, the
 * server is asked to send a code, and the typed or received code is posted back. A 60-second
 * countdown on the retry button runs after the server accepts a number, or at once when the
 * activity opens with one. An SMS receiver registered between onResume and onPause can fill in the
 * code. One click handler either requests or confirms, chosen by the static receiveMessage flag.
 * That flag is set by the code field's watcher and by the receiver.
 */
package com.pelvelor.anar;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.ConfirmCodeAsync;
import com.pelvelor.anar.asyncAbstracts.GetVerifiedCodeAsync;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.mainAdapters.CountryCodeAdapter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPhoneNumber extends ActionBarActivity {
	/**
	 * Seconds left in the countdown; each tick lowers it by one, and it is reset to 60 whenever a
	 * countdown ends, so the next run again lasts 60 ticks.
	 */
	int i = 60;
	/**
	 * code holds the part of mainCode sent with the last code request and reused as the stored
	 * country code; mainCode is the adapter item currently selected in the spinner.
	 */
	String code, mainCode;
	/**
	 * Set only when the activity is opened with the change_number extra; stopChanging needs both
	 * this and hasChangedNumOnServer before it rolls back the verified flag.
	 */
	boolean inChanging = false;
	boolean hasChangedNumOnServer = false;
	private BroadcastReceiver mIntentReceiver;
	/**
	 * Both flags are static, so they outlive this activity instance. stopCounting is cleared when a
	 * countdown starts and when a countdown tick ends it.
	 */
	private static boolean receiveMessage, stopCounting = false;
	EditText validateCodeEt, phonNumEt;
	TextView titleTxt, subTitle;
	Button retry_btn, nothing_btn;
	/**
	 * Set by a "daily limitation." reply; from then on, for this instance, the button shows a
	 * toast instead of requesting another code.
	 */
	private boolean deliveryLimit = false;
	SharedPreferences userPrefs;

	ProgressDialog anarDownloadProgressBar;
	/**
	 * Must match the whole input as one or more ASCII digits, so "0912" passes while "+98", "09
	 * 12" or an empty string fail.
	 */
	public final Pattern NUMBER_PATTERN = Pattern.compile("[0-9]+");
	private OAuthHandler oAuthHandlerConvo;
	Spinner codeSelection;
	private FaCalendar faCalendar;
	private Timer countTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_number);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(
				getResources().getString(R.string.verify_btn));

		userPrefs = getSharedPreferences("userPref", Context.MODE_PRIVATE);

		retry_btn = (Button) findViewById(R.id.retry_btn);
		nothing_btn = (Button) findViewById(R.id.nothing_btn);
		titleTxt = (TextView) findViewById(R.id.titleTxt);
		subTitle = (TextView) findViewById(R.id.subTitle);
		validateCodeEt = (EditText) findViewById(R.id.validate_code_edt);
		phonNumEt = (EditText) findViewById(R.id.phonNumEt);
		codeSelection = (Spinner) findViewById(R.id.codeSelection);

		codeSelection = (Spinner) findViewById(R.id.codeSelection);
		final CountryCodeAdapter adapter = new CountryCodeAdapter(this);
		codeSelection.setAdapter(adapter);
		// Keeps mainCode in step with the spinner; setSelection(0) below makes the first entry the
		// starting choice.
		codeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mainCode = adapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		codeSelection.setSelection(0);

		validateCodeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Any text in the code field turns the button into a verify button and sets
			// receiveMessage, so the next click posts the code instead of asking for a new one;
			// clearing the field switches back.
			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().length() == 0) {
					receiveMessage = false;
					retry_btn.setText(getString(R.string.retry_btn));
				} else {
					receiveMessage = true;
					retry_btn.setText(getString(R.string.verify_btn));
				}

			}
		});

		// Reset on each creation because the flag is static and could still be true from an
		// earlier instance.
		receiveMessage = false;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {

			// The checks form an else-if chain, so when several of these extras are present only
			// the first matching one is acted on.
			if (extras.containsKey("count")) {
				retry_btn.setText(getString(R.string.retry_btn));
			} else if (extras.containsKey("change_number")) {
				// when we change our number to another one
				// there is =>"change_number" that shows if we have pressed the
				// change number button on local profile or not

				titleTxt.setText(getString(R.string.confirm_titel_change_num));
				subTitle.setText(getString(R.string.confirm_subtitel_change_num));
				inChanging = true;
				retry_btn.setText(getString(R.string.change_num));

				getSupportActionBar().setTitle(
						getResources().getString(
								R.string.confirm_actionbar_change_num));

			} else if (extras.containsKey("phoneNumber")) {
				// The number is shown and the countdown starts without any server request from
				// this activity.
				phonNumEt.setText(intent.getExtras().getString("phoneNumber")); 
				count_down();
			}
		}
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
			// Home, back and the cancel button all go through stopChanging, so the change-number
			// rollback runs the same way for each.
			stopChanging();

			break;

		default:
			break;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");

		// A new receiver is made on each resume and unregistered in onPause, keeping one
		// registered while the activity is in the foreground.
		mIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Object[] pdusObj = (Object[]) bundle.get("pdus");
					for (int i = 0; i < pdusObj.length; i++) {
						SmsMessage SMessage = SmsMessage
								.createFromPdu((byte[]) pdusObj[i]);
						String pNumber = SMessage.getOriginatingAddress();
						String msg = SMessage.getMessageBody().toString()
								.replace("\n", "");
						// Only messages whose sender address contains this string are used; other
						// messages in the same broadcast are ignored.
						if (pNumber.contains("9800000000")) {
							Toast.makeText(getApplicationContext(),
									getString(R.string.check_your_sms_box),
									Toast.LENGTH_LONG).show();
							validateCodeEt.setText(msg.toString());
							// The code is the text after the first colon, then after the next
							// colon skipping two characters: for "Code: x: 1234" temp is " x:
							// 1234" and code is "1234". When a colon is missing indexOf gives -1,
							// so the first cut keeps the whole text and the second drops only its
							// first character.
							String temp = msg.toString()
									.substring(
											msg.toString().indexOf(":") + 1);
							String code = temp.substring(temp.indexOf(":") + 2);
							validateCodeEt.setText(code);
							// Setting the flag also ends a running countdown on its next tick,
							// with the button showing the verify text.
							receiveMessage = true;
						}
					}
				}
			}
		};

		registerReceiver(mIntentReceiver, intentFilter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		unregisterReceiver(mIntentReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops further ticks once the activity is gone so no task updates its views afterwards.
		if (countTimer != null) {
			countTimer.cancel();
		}
	}

	/**
	 * A java.util.Timer fires once a second on its own thread, and each tick is posted to a
	 * Handler made here, so the button changes on the thread that called count_down. The button
	 * stays disabled until a tick sees the count at 0 or sees receiveMessage or stopCounting set.
	 * Starting from 60, that takes about 60 seconds.
	 */
	public void count_down() {
		faCalendar = new FaCalendar(this);
		retry_btn.setEnabled(false);
		// Cleared first so a stop request left over from an earlier reply does not end this
		// countdown on its first tick.
		stopCounting = false;

		final Handler handler = new Handler();
		final Timer t = new Timer();
		// Kept so onDestroy can cancel it; each call replaces the reference with the newest timer.
		countTimer = t;

		TimerTask scanTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {

					@Override
					public void run() {
						i--;
						retry_btn.setText(faCalendar.translateNumber(String
								.valueOf(i)) + " " + getString(R.string.second));

						// Check if we need to stop counting

						if (i == 0 || receiveMessage || stopCounting) {
							// When receiveMessage is also true, the verify text set next replaces
							// the retry text.
							if (i == 0 || stopCounting) {
								retry_btn
										.setText(getString(R.string.retry_btn));
								stopCounting = false;
							}
							if (receiveMessage) {
								retry_btn
										.setText(getString(R.string.verify_btn));
							}
							retry_btn.setEnabled(true);
							// Reset before cancelling so a later count_down starts again from 60.
							i = 60;
							t.cancel(); // stop counter
							return; // stop 'run' executing.
						}

					}// run
				});

			}
		};

		// Looping every 1000 milliseconds, starting after 1000 milliseconds
		t.schedule(scanTask, 1000, 1000);

	}

	public void requestCodeFromServer() {
		String phoneNum = phonNumEt.getText().toString();
		// Drops the first four characters and the last one of the selected entry; an entry of nine
		// characters yields the four characters at indexes 4 to 7. mainCode must already have been
		// set by a spinner selection.
		code = mainCode.substring(4, mainCode.length() - 1);

		if (phoneNum.equals("")) {
			phonNumEt.requestFocus();
			phonNumEt.setError(getString(R.string.register_warning_no_number));

		} else if (!isValidMobile(phoneNum)) {
			phonNumEt.requestFocus();
			phonNumEt.setError(getString(R.string.wrong_num_entered_error));

		} else {
			// A new handler per request; the reply callbacks use its tokenChecker when the server
			// reports authentication_required.
			oAuthHandlerConvo = new OAuthHandler(this);
			GetVerifiedCode task = new GetVerifiedCode();

			task.execute(new String[] { oAuthHandlerConvo.tokenReturn(),
					phoneNum, code });
		}
	}

	public void sendCodeToServer() {
		String verifyCode = validateCodeEt.getText().toString();
		// Whitespace-only input counts as empty and is rejected before anything is sent.
		if (verifyCode.trim().length() == 0 || verifyCode.trim().equals("")) {
			validateCodeEt.requestFocus();
			validateCodeEt.setError(getString(R.string.phone_number_error));
		} else {
			confirmCode task = new confirmCode();
			oAuthHandlerConvo = new OAuthHandler(this);
			task.execute(new String[] { oAuthHandlerConvo.tokenReturn(),
					verifyCode });
		}
	}

	public void retry_btn_click(View v) {

		// A set receiveMessage means a code was typed or arrived by SMS, so it is posted;
		// otherwise a new code is requested unless the daily limit was reported.
		if (receiveMessage) {
			sendCodeToServer();
		} else {
			if (!deliveryLimit) {
				requestCodeFromServer();
			} else {
				Toast.makeText(this, getString(R.string.delivery_limit_error),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	public void cancel_btn_click(View v) {
		stopChanging();
	}

	@Override
	public void onBackPressed() {
		stopChanging();
	}

	/**
	 * Rolls back only when this is a number change and the server already accepted the new number:
	 * the stored number is marked unverified and LocalProfile is brought to the top with the "Exit
	 * me" extra. In every case this activity then finishes.
	 */
	public void stopChanging() {
		// if we are in changing our number and we have sent a request to server
		if (inChanging // when we change the number from local profile
				&& hasChangedNumOnServer // when we sent a request to server to
											// change num successfully
		) {
			SharedPreferences.Editor activUserEditor = userPrefs.edit();
			activUserEditor.putString("isVerifiedNumber", "false");
			activUserEditor.commit();
			// go to local profile(register)
			Intent intent = new Intent(this, LocalProfile.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("Exit me", true);
			startActivity(intent);
		}

		finish();
	}

	private boolean isValidMobile(String pPhoneNumber) {
		return NUMBER_PATTERN.matcher(pPhoneNumber).matches();
	}

	/**
	 * Wraps the code request in a non-cancelable progress dialog and reads the reply; success with
	 * either accepted message records that the server holds the number and starts the countdown.
	 */
	private class GetVerifiedCode extends GetVerifiedCodeAsync {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog lives in a shared field that both task classes overwrite, so it refers to
			// whichever task started last.
			anarDownloadProgressBar = new ProgressDialog(ConfirmPhoneNumber.this);
			anarDownloadProgressBar.setTitle(null);
			anarDownloadProgressBar.setIndeterminateDrawable(getResources()
					.getDrawable(R.drawable.progressbar_circle));
			anarDownloadProgressBar
					.setMessage(getString(R.string.waiting_dialogbox));
			anarDownloadProgressBar.setCancelable(false);
			anarDownloadProgressBar.setIndeterminate(true);
			anarDownloadProgressBar.show();
		}

		@Override
		protected void onPostExecute(JSONObject jSon) {
			super.onPostExecute(jSon);
			if (anarDownloadProgressBar.isShowing()) {
				anarDownloadProgressBar.dismiss();
			}
			try {
				if (jSon != null) {
					if (jSon.getString("status").equals("success")) {
						if (jSon.getString("message").equals(
								"check your sms box.")
								|| jSon.getString("message").equals(
										"saved number.")) {
							hasChangedNumOnServer = true;
							count_down();
						}
					} else if (jSon.getString("status").equals("error")) {
						// Each message check has its own try block, so a reply without a message
						// field only skips that check and the later validationErrors checks still
						// run.
						try {
							if (jSon.getString("message").equals(
									"retry again.")) {
								Toast.makeText(ConfirmPhoneNumber.this,
										getString(R.string.retry_again),
										Toast.LENGTH_LONG).show();
								stopCounting = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							if (jSon.getString("message").equals(
									"not entered mobile number.")) {
								Toast.makeText(
										ConfirmPhoneNumber.this,
										getString(R.string.not_entered_mobile_number),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							if (jSon.getString("message").equals(
									"daily limitation.")) {
								Toast.makeText(
										ConfirmPhoneNumber.this,
										getString(R.string.delivery_limit_error),
										Toast.LENGTH_LONG).show();
								deliveryLimit = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Removing brackets and quotes turns text such as ["This number has
						// already been taken."] into the plain sentence compared here.
						try {
							String err = jSon.getJSONObject("validationErrors")
									.getString("number").replace("[", "")
									.replace("]", "").replace("\"", "");
							if (err
									.equals("This number has already been taken.")) {

								Toast.makeText(ConfirmPhoneNumber.this,
										getString(R.string.eterate_num),
										Toast.LENGTH_LONG).show();
								stopCounting = true;

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try {
							String err = jSon.getJSONObject("validationErrors")
									.getString("numberCode").replace("[", "")
									.replace("]", "").replace("\"", "");
							if (err.equals("Only Mobile Number.")) {
								Toast.makeText(
										ConfirmPhoneNumber.this,
										getString(R.string.phone_number_error),
										Toast.LENGTH_LONG).show();
								stopCounting = true;

							}
						} catch (JSONException e) {
							// An error reply with no validationErrors.numberCode entry lands here,
							// so it also sets stopCounting and ends a running countdown.
							stopCounting = true;
						}

						// if token is not correct
						if (!jSon.isNull("error")) {
							// check the token
							if (jSon.getString("error").equals(
									"authentication_required")) {
								oAuthHandlerConvo.tokenChecker();
							}
						}
					}
				} else {
					Toast.makeText(ConfirmPhoneNumber.this,
							getString(R.string.error_in_server_connection),
							Toast.LENGTH_LONG).show();
					// With no reply the countdown is stopped so the button returns to the retry
					// text.
					stopCounting = true;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

	}

	/**
	 * Posts the typed code with the same progress dialog as the request task and acts on the
	 * server's verdict.
	 */
	private class confirmCode extends ConfirmCodeAsync {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			anarDownloadProgressBar = new ProgressDialog(ConfirmPhoneNumber.this);
			anarDownloadProgressBar.setTitle(null);
			anarDownloadProgressBar.setIndeterminateDrawable(getResources()
					.getDrawable(R.drawable.progressbar_circle));
			anarDownloadProgressBar
					.setMessage(getString(R.string.waiting_dialogbox));
			anarDownloadProgressBar.setCancelable(false);
			anarDownloadProgressBar.setIndeterminate(true);
			anarDownloadProgressBar.show();
		}

		@Override
		protected void onPostExecute(JSONObject jSon) {
			super.onPostExecute(jSon);
			if (anarDownloadProgressBar.isShowing()) {
				anarDownloadProgressBar.dismiss();
			}

			try {
				if (jSon != null) {

					// On success the verified flag, country code and number are saved before
					// AnarContainer opens on a cleared stack and this activity closes.
					if (jSon.getString("status").equals("success")) {
						// set the number verification equal to true in sharePref
						SharedPreferences.Editor activUserEditor = userPrefs
								.edit();
						activUserEditor.putString("isVerifiedNumber", "true");
						activUserEditor.commit();

						Intent clearAnarTrace = new Intent(
								ConfirmPhoneNumber.this, AnarContainer.class);
						clearAnarTrace
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						SharedPreferences.Editor editor = userPrefs.edit();

						// Uses the code sent by requestCodeFromServer with a '+' added, so the
						// stored code matches what was sent.
						editor.putString("countryCode",
								"+"
										+ (code != null ? code : mainCode.substring(4,
												mainCode.length() - 1)));
						// Saves whatever the number field holds at confirmation time.
						editor.putString("phonNumber", phonNumEt.getText()
								.toString());
						editor.commit();

						startActivity(clearAnarTrace);
						finish();

					} else if (jSon.getString("status").equals("error")) {

						// Any error reply marks the number unverified, even if it was verified
						// before, and shows the wrong-code message.
						SharedPreferences.Editor activUserEditor = userPrefs
								.edit();
						activUserEditor.putString("isVerifiedNumber", "false");
						activUserEditor.commit();

						Toast.makeText(ConfirmPhoneNumber.this,
								getString(R.string.send_wrong_verify_code),
								Toast.LENGTH_LONG).show();

						if (!jSon.isNull("error")) {
							// check the token
							if (jSon.getString("error").equals(
									"authentication_required")) {
								oAuthHandlerConvo.tokenChecker();
							}
						}
					}
				} else {
					Toast.makeText(ConfirmPhoneNumber.this,
							getString(R.string.retry_again), Toast.LENGTH_LONG)
							.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}

}
