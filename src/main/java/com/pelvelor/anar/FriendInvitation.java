/*
 * Sends an invitation to an email address the user enters, after checking connectivity and login.
 * sendInvitation hands the token and address to the OAuthHandler. The outcome comes back as a
 * message on the Handler that onCreate installs in that object, which shows a toast and, on
 * success, closes the screen.
 */
package com.pelvelor.anar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class FriendInvitation extends ActionBarActivity {

    protected EditText enteredEmailAddress;
    OAuthHandler friendInvitationOAuthHandler;
    NetworkHandler friendInvitationNetworkHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_invitation);
        getSupportActionBar().setTitle(getString(R.string.friendInvitation));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        this.friendInvitationNetworkHandler = new NetworkHandler(this);
        this.friendInvitationOAuthHandler = new OAuthHandler(this);
        this.enteredEmailAddress = (EditText)findViewById(R.id.invitation_email);

        // Replaces the OAuthHandler's handler field so its messages reach this activity. Messages
        // other than 4, 5 and 7 are ignored.
        this.friendInvitationOAuthHandler.oAuthHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                switch(message.what) {
                    case 4 :
                        Toast.makeText(FriendInvitation.this, getString(R.string.error_in_server_connection), Toast.LENGTH_SHORT).show();
                        break;
                    case 5 :
                        // The toasts for 5 and 7 use the application context, which stays valid
                        // after finish() in case 7.
                        Toast.makeText(getApplication(), getString(R.string.please_try_again_toast), Toast.LENGTH_SHORT).show();
                        break;
                    case 7 :
                        Toast.makeText(getApplication(), getString(R.string.friend_invitation_success_toast), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home :
                finish();
                break;
        }
        return true;
    }

    /**
     * Takes the clicked View but does not use it. The checks run in order: connection, then token,
     * then a non-empty address. The invitation is sent only when all three pass.
     */
    public void sendInvitation(View v) {
        String getEmail = this.enteredEmailAddress.getText().toString();

        if(this.friendInvitationNetworkHandler.isOnline()) {
            if(this.friendInvitationOAuthHandler.tokenReturn() != null) {

                // Only an empty string is refused here; an address made of spaces passes this
                // check.
                if(getEmail.length() != 0) {
                    // Nothing is returned here; the outcome arrives later on the handler set in
                    // onCreate.
                    this.friendInvitationOAuthHandler.sendAnarInvitation(this.friendInvitationOAuthHandler.tokenReturn(), getEmail);
                }
                else {
                    Toast.makeText(FriendInvitation.this, getString(R.string.friend_invitation_enter_email_toast), Toast.LENGTH_SHORT).show();
                }
            }
            else {
                this.friendInvitationOAuthHandler.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
            }
        }
        else {
            this.friendInvitationNetworkHandler.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
        }
    }
}
