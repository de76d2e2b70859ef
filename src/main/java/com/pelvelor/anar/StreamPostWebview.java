/*
 * Shows a web page in an activity with an up button, loading a URL from the launching intent with
 * an access token appended. onCreate builds the views and configures the WebView and its client.
 * It then installs a Handler on the OAuthHandler, so message 1000 starts the load. A progress
 * dialog stays up until a page finishes, load errors show one reused alert, and one endpoint URL
 * closes the activity.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

public class StreamPostWebview extends ActionBarActivity {

	private WebView streamPostsWebView;
	private ProgressDialog progressBar;
	/**
	 * Supplies the access token; onCreate replaces its oAuthHandler field with the Handler that
	 * starts the load.
	 */
	private OAuthHandler oAuthHandlerStreamAdapterObj;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.purchase_str));

		setContentView(R.layout.purchase_web_view);
		// activitySetup must run first, because prepareWebView uses the WebView and the
		// OAuthHandler that it creates.
		activitySetup();
		prepareWebView();

		oAuthHandlerStreamAdapterObj.oAuthHandler = new Handler(
				new Handler.Callback() {

					@Override
					public boolean handleMessage(Message message) {

						switch (message.what) {

						// Message 1000 loads the REQ-URL extra with ?access_token= and the token
						// from tokenReturn appended, so a URL u becomes u?access_token=T.
						case 1000:
							streamPostsWebView.loadUrl(getIntent().getExtras()
									.getString("REQ-URL")
									+ "?access_token="
									+ oAuthHandlerStreamAdapterObj.tokenReturn());
							break;
						default:
							break;
						}
						// Every message counts as handled, including unknown codes.
						return true;
					}
				});

	}

	private void activitySetup() {

		streamPostsWebView = (WebView) findViewById(R.id.purchase_webview);
		progressBar = ProgressDialog.show(this, null,
				getString(R.string.waiting_dialogbox));
		// Back dismisses the dialog without leaving the page.
		progressBar.setCancelable(true);
		oAuthHandlerStreamAdapterObj = new OAuthHandler(this);

	}

	private void prepareWebView() {

		WebSettings settings = streamPostsWebView.getSettings();
		streamPostsWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		streamPostsWebView.getSettings().setJavaScriptEnabled(true);
		streamPostsWebView.setWebChromeClient(new WebChromeClient());

		streamPostsWebView.getSettings().setBlockNetworkLoads(false);
		streamPostsWebView.getSettings().setRenderPriority(
				WebSettings.RenderPriority.HIGH);

		streamPostsWebView.getSettings().setCacheMode(
				WebSettings.LOAD_NO_CACHE);

		// setAllowContentAccess exists from API 11, so older devices skip it.
		if (Build.VERSION.SDK_INT > 10) {
			streamPostsWebView.getSettings().setAllowContentAccess(true);
		}

		// setMixedContentMode exists from API 21.
		if (Build.VERSION.SDK_INT > 20) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// Created once and reused by every onReceivedError call.
		final AlertDialog alertDialog = new AlertDialog.Builder(
				StreamPostWebview.this).create();

		streamPostsWebView.setWebViewClient(new WebViewClient() {

			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {

				handler.cancel(); // Do not load pages with invalid certificates
			}

			// Always returns true, so the WebView never follows a link by itself: the endpoint URL
			// closes the activity, and every other URL is loaded through loadUrl in this view.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				boolean handled = true;

				if (url.equals("http://service.example/apps/appanar/wallet/endpoint")) {
					finish();
				} else {
					view.loadUrl(url);
				}

				return handled;
			}

			public void onPageFinished(WebView view, String url) {

				// After each page, stored HTTP auth and form credentials in the WebView database
				// are cleared.
				WebViewDatabase.getInstance(StreamPostWebview.this)
						.clearHttpAuthUsernamePassword();
				WebViewDatabase.getInstance(StreamPostWebview.this)
						.clearUsernamePassword();

				// The dialog is dismissed on the first finished page, and later pages find it
				// already hidden.
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}

			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				alertDialog.setTitle(getString(R.string.error_title));
				alertDialog
						.setMessage(getString(R.string.please_try_again_toast));
				alertDialog.setButton(getString(R.string.ok_str),
						new DialogInterface.OnClickListener() {
							// The OK button only closes the alert.
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

				alertDialog.show();

			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {

				super.onReceivedHttpAuthRequest(view, handler, host, realm);
				handler.proceed("", "");
				handler.proceed(null, null);
			}

		});

		// Starts the token check once the WebView and its client are configured.
		oAuthHandlerStreamAdapterObj.tokenChecker();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog from outliving the activity's window.
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			// The up button closes the activity, and every item is reported as handled.
			finish();
			break;

		default:
			break;
		}

		return true;

	}

}
