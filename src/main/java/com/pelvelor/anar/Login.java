/*
 * Drives the sign-in screen, which has an email mode and a phone mode used to reset a forgotten
 * password. In email mode, doSignin checks the fields and hands them to OAuthHandler, whose
 * replies come back as Message codes on the Handler built in onCreate; success stores the
 * credentials and opens AnarContainer. In phone mode, receiveCode either requests an SMS code
 * through GetVerifiedCode, which starts a 60-second countdown on success, or submits the typed
 * code through confirmCode, whose success calls goToChangePassword so that doSignin then sends a
 * new password. State is shared through fields: enterPhoneMode picks doSignin's branch, the static
 * receiveMessage and stopCounting steer the receive button and the countdown, and phoneNumber and
 * receivedCode carry server results into later calls.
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
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.ForgotPassReceiveCodeAsync;
import com.pelvelor.anar.asyncAbstracts.ForgotPassSendCodeAsync;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.mainAdapters.CountryCodeAdapter;
import com.pelvelor.anar.services.MQTTMainService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends ActionBarActivity
{
    protected EditText emailInput;
    protected EditText passwordInput, rewritePasswordInput;
    Button signInButton;
    Button signUpButton;
    ImageView anarLogo;
    LinearLayout receiveCodeLayout;
    Button receiveButton;
    private Spinner codeSelection;
    /**
     * True while the screen is in phone mode or in the change-password form; doSignin reads it to
     * choose between signing in and changing the password. doForgetPassword and goToChangePassword
     * set it, and returnToLoginByEmail clears it.
     */
    private boolean enterPhoneMode = false;
    NetworkHandler networkHandlerLoginObj;
    OAuthHandler oAuthHandlerLoginObj;
    PhotoManager photoManager;
    private FaCalendar faCalendar;//countDown counter
    private Timer countTimer;
    String number;
    /**
     * Seconds left on the resend countdown; countDown lowers it once per tick and puts it back to
     * 60 when the countdown ends, so each new countdown starts from 60.
     */
    int i = 60;
    /**
     * When true, receiveCode shows the delivery-limit toast instead of requesting another code.
     */
    private boolean deliveryLimit = false;
    /**
     * Phone number taken from the server's reply to a successful code request; sendCodeToServer
     * and the change-password call send this value rather than the typed text.
     */
    private String phoneNumber;
    ProgressDialog oauthProgress, anarLoginProgressBar;
    String emailAddress;
    String passwordText;
    /**
     * Preferences file that holds the last successful email and password under LOGINEMAIL and
     * LOGINPASS.
     */
    private SharedPreferences anarLogins;
    SharedPreferences.Editor saveAuth;
    /**
     * Static flag that tracks whether the code field holds text; it decides whether receiveCode
     * sends the code or requests one, and it ends a running countdown early.
     */
    private static boolean receiveMessage = false;
    /**
     * Static flag that, when true, makes the next countdown tick stop the timer and restore the
     * button text; failed code requests set it, and starting or ending a countdown clears it.
     */
    private static boolean stopCounting = false;
    ImageView userPhoto;
    /**
     * Spinner item at the chosen position; requestCodeFromServer sends it with its first four
     * characters and its last character removed.
     */
    private String mainCode;
    /**
     * Code the server accepted, kept by goToChangePassword for the later doChangePassWord call.
     */
    private String receivedCode;
    private TextView forgotTextView;
    // Pattern declarations
    public final Pattern NUMBER_PATTERN = Pattern.compile( "[0-9]+" );
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile( "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+" );

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.login );

        getSupportActionBar().hide(); // hide action bar

        // instantiate the Progress bar
        oauthProgress = new ProgressDialog( this );
        oauthProgress.setTitle( null );

        // set the custom indeterminantDrawable
        oauthProgress.setIndeterminateDrawable( getResources().getDrawable(
                R.drawable.progressbar_circle ) );

        // set a message for the progress bar
        oauthProgress.setMessage( getString( R.string.waiting_dialogbox ) );

        // the dialog can't be cancelled by the back key or by touching
        // outside of it
        oauthProgress.setCancelable( false );

        // as oauth usually takes a long time and there is no difference in
        // state changing, so the indeterminant dialog is more suitable
        oauthProgress.setIndeterminate( true );

        networkHandlerLoginObj = new NetworkHandler( this );

        oAuthHandlerLoginObj = new OAuthHandler( this );

        photoManager = new PhotoManager();

        // the handler which receives messages from onAuthHandler, it pass
        // responses to user
        oAuthHandlerLoginObj.oAuthHandler = new Handler( new Handler.Callback()
        {
            @Override
            public boolean handleMessage( Message msg )
            {
                // A message that carries userName is checked before any what code: it switches
                // back to email mode and fills both fields from the bundle.
                if ( msg.getData().getString( "userName" ) != null )
                {
                    oauthProgress.dismiss();
                    // returnToLoginByEmail clears both fields, so the bundle values must be set
                    // after this call.
                    returnToLoginByEmail( null );
                    emailInput.setText( msg.getData().getString( "userName" ) );
                    passwordInput.setText( msg.getData().getString( "passWord" ) );
                }
                else
                {
                    // Codes without a case here do nothing, and every case below first dismisses
                    // the progress dialog that doSignin showed.
                    switch ( msg.what )
                    {

                        case 2:
                        {
                            // sign in succeeded: restart the service, store
                            // the credentials and open the container
                            // activity
                            oauthProgress.dismiss();
                            // Stopping before starting means a running service instance is shut
                            // down and started again under the new login.
                            stopService( new Intent( Login.this,
                                    MQTTMainService.class ) );
                            startService( new Intent( Login.this,
                                    MQTTMainService.class ) );
                            // goes to the next activity which is
                            // container activity
                            saveAuth = anarLogins.edit();
                            // doSignin set emailAddress and passwordText just before the request,
                            // so they hold the values that just succeeded.
                            saveAuth.putString( "LOGINEMAIL", emailAddress );
                            saveAuth.putString( "LOGINPASS", passwordText );

                            saveAuth.commit();
                            // This local i shadows the countdown field i.
                            Intent i = new Intent( Login.this,
                                    AnarContainer.class );

                            // CLEAR_TOP closes the activities above an existing AnarContainer in
                            // the task instead of stacking a second copy.
                            i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            startActivity( i );
                            break;
                        }
                        // this user has been banned forever
                        case 3:
                        {
                            oauthProgress.dismiss();
                            Toast.makeText(
                                    Login.this,
                                    getString( R.string.banned_user_dialog_msg_forever ),
                                    Toast.LENGTH_SHORT ).show();
                            break;
                        }
                        // this user has been banned for sometime
                        case 4:
                        {
                            oauthProgress.dismiss();
                            // bannedUntil is parsed as seconds and multiplied by 1000 to get
                            // milliseconds before formatting; for example "120" becomes 120000.
                            // The formatted date then replaces the _date_ placeholder in the
                            // message.
                            FaCalendar faCalendarObj = new FaCalendar(
                                    Login.this );
                            Toast.makeText(
                                    Login.this,
                                    getString(
                                            R.string.banned_user_dialog_msg_until )
                                            .replace(
                                                    "_date_",
                                                    faCalendarObj
                                                            .getCurrentShamsidate( Long.valueOf( Long.parseLong(
                                                                    OAuthHandler.bannedUntil
                                                            ) * 1000 ) ) ),
                                    Toast.LENGTH_SHORT ).show();
                            break;
                        }
                        case 5:
                        {
                            oauthProgress.dismiss();
                            Toast.makeText(
                                    Login.this,
                                    getString( R.string.wrong_email_or_password ),
                                    Toast.LENGTH_SHORT ).show();
                            break;
                        }
                        // error in server connection, sends by
                        // OAuthHandler
                        case 6:
                        {
                            oauthProgress.dismiss();
                            Toast.makeText(
                                    Login.this,
                                    getString( R.string.error_in_server_connection ),
                                    Toast.LENGTH_SHORT ).show();
                            break;
                        }
                        // switch to the phone mode so the code can be requested again
                        case 8:
                        {
                            oauthProgress.dismiss();
                            Toast.makeText(
                                    Login.this,
                                    getString( R.string.resend_login_code ),
                                    Toast.LENGTH_SHORT ).show();
                            doForgetPassword( null );
                            break;
                        }
                    }

                }
                return true;
            }

        } );

        forgotTextView = (TextView) findViewById( R.id.loging_forgot_password );
        userPhoto = (ImageView) findViewById( R.id.register_photo );
        anarLogo = (ImageView) findViewById( R.id.login_logo );
        emailInput = (EditText) findViewById( R.id.email_input );
        passwordInput = (EditText) findViewById( R.id.password_input );
        rewritePasswordInput = (EditText) findViewById( R.id.rewrite_password_input );
        signInButton = (Button) findViewById( R.id.login_button );
        signUpButton = (Button) findViewById( R.id.register_button );
        receiveButton = (Button) findViewById( R.id.receive_code_button );
        receiveCodeLayout = (LinearLayout) findViewById( R.id.receive_code_layout );

        // Mode 0 is Context.MODE_PRIVATE.
        anarLogins = getSharedPreferences( "anar_logins", 0 );
        //code selection for signing in with phnum
        codeSelection = (Spinner) findViewById( R.id.codeSelection );
        final CountryCodeAdapter adapter = new CountryCodeAdapter( this );
        codeSelection.setAdapter( adapter );
        codeSelection.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id )
            {
                // mainCode holds the item at the chosen position and is read only when a code is
                // requested.
                mainCode = adapter.getItem( position );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent )
            {
            }
        } );
        // 00 is the int literal 0, the adapter's first item.
        codeSelection.setSelection( 00 ); // default selection for international
        // code
        //if user changes his password input(his new password),the text of "receive code" button should be changed
        passwordInput.addTextChangedListener( new TextWatcher()
        {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count,
                    int after )
            {

            }

            @Override
            public void afterTextChanged( Editable s )
            {
                // An empty code field means the button requests a code, and any text turns it into
                // a send button. The SMS receiver also reaches this point when it fills the field.
                if ( s.toString().length() == 0 )
                {
                    receiveMessage = false;
                    receiveButton
                            .setText( getString( R.string.receive_code_str ) );
                }
                else
                {
                    receiveMessage = true;
                    receiveButton
                            .setText( getString( R.string.send_receive_code_str ) );

                }
            }
        } );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        getMenuInflater().inflate( R.menu.default_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    // This method opens the signup activity
    public void doSignup( View view )
    {
        Intent i = new Intent( this, SignUp.class );
        startActivity( i );
        overridePendingTransition( R.anim.slide_in_top, R.anim.slide_in_bottom );
    }

    // This method does the signin procedure
    public void doSignin( View view )
    {

        // make sure that the the user has an internet connection
        if ( !networkHandlerLoginObj.isOnline() )
        {

            networkHandlerLoginObj.noInternetDialog(
                    getString( R.string.no_internet_dialog_title ),
                    getString( R.string.no_internet_dialog_msg ),
                    getString( R.string.setting_string_for_dialogbox ),
                    getString( R.string.cancel_string_for_dialogbox ) );
        }

        else
        {
            // False means email sign-in. True here means goToChangePassword has set up the
            // change-password form, because doForgetPassword hides this button in plain phone
            // mode.
            if ( enterPhoneMode != true )
            {
                // Checks run in order: email empty, email format, password empty. The first
                // failure focuses its field and shows an error without sending anything.
                if ( emailInput.getText().toString().equals( "" ) )
                {
                    emailInput.requestFocus();
                    emailInput.setError( getString( R.string.no_email_entered_error ) );
                }
                else if ( !( EMAIL_ADDRESS_PATTERN.matcher(
                        emailInput.getText().toString() ).matches() ) )
                {
                    emailInput.requestFocus();
                    emailInput
                            .setError( getString( R.string.wrong_email_entered_error ) );
                }
                else if ( passwordInput.getText().toString().equals( "" ) )
                {
                    passwordInput.requestFocus();
                    passwordInput
                            .setError( getString( R.string.no_password_entered_error ) );
                }
                else
                {
                    // the passwordField is not empty, assign this value to
                    // this variable because the password is used in OAuth
                    // future
                    oauthProgress.show();
                    // Copied into fields because the Handler's success case saves them after the
                    // reply arrives, which happens after this method returns.
                    emailAddress = emailInput.getText().toString();
                    passwordText = passwordInput.getText().toString();
                    // pass that to OAuthHandler, the result comes back
                    // through oAuthHandler
                    oAuthHandlerLoginObj.doSignIn( emailAddress, passwordText,
                            networkHandlerLoginObj.generateClientId() );

                }
            }
            else
            {
                // Both entries must be non-blank and equal after trimming, while passwordText
                // still takes the untrimmed input.
                if ( passwordInput.getText().toString().trim().equals( "" ) )
                {
                    passwordInput.requestFocus();
                    passwordInput.setError( getString(
                            R.string.no_password_entered_error ) );

                }
                else if ( rewritePasswordInput.getText().toString().trim()
                        .equals( "" ) )
                {
                    rewritePasswordInput.requestFocus();
                    rewritePasswordInput.setError( getString(
                            R.string.no_password_entered_error ) );

                }
                else if ( !passwordInput.getText().toString().trim()
                        .equals( rewritePasswordInput.getText().toString().trim() ) )
                {
                    passwordInput.requestFocus();
                    passwordInput.setError( getString(
                            R.string.passwords_not_equal_str ) );
                }
                else
                {
                    oauthProgress.show();

                    emailAddress = emailInput.getText().toString();
                    passwordText = passwordInput.getText().toString();
                    // pass that to OAuthHandler, the result comes back
                    // through oAuthHandler
                    oAuthHandlerLoginObj.doChangePassWord( emailAddress,
                            passwordText, receivedCode, phoneNumber );
                }
            }
        }
    }

    public void doForgetPassword( View view )
    {
        // The email field is reused for the phone number and the password field for the SMS code,
        // with new hints and keyboards; the sign-in button is hidden, so the receive button drives
        // this mode.
        passwordInput.setHint( getString( R.string.login_phone_code_input ) );
        // Clearing the code field fires the text watcher, which sets receiveMessage back to false
        // and puts the button in request mode.
        passwordInput.setText( null );
        emailInput.setHint( getString( R.string.number_input ) );
        emailInput.setText( null );
        emailInput.setInputType( InputType.TYPE_CLASS_PHONE );
        passwordInput.setInputType( InputType.TYPE_CLASS_NUMBER );
        emailInput.requestFocus();
        codeSelection.setVisibility( View.VISIBLE );
        receiveCodeLayout.setVisibility( View.VISIBLE );
        signInButton.setVisibility( View.GONE );
        enterPhoneMode = true;
        forgotTextView.setVisibility( View.GONE );
        rewritePasswordInput.setVisibility( View.GONE );
        // Undoes the lock that goToChangePassword places on this field.
        emailInput.setEnabled( true );
    }

    public void returnToLoginByEmail( View view )
    {
        // Restores every view that doForgetPassword and goToChangePassword change, including the
        // sign-in button label, and clears enterPhoneMode.
        passwordInput.setHint( getString( R.string.password_input ) );
        passwordInput.setText( null );
        emailInput.setHint( getString( R.string.email_input ) );
        emailInput.setText( null );
        emailInput.setInputType( (InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) );
        passwordInput
                .setInputType( InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        emailInput.requestFocus();
        receiveCodeLayout.setVisibility( View.GONE );
        codeSelection.setVisibility( View.GONE );
        signInButton.setVisibility( View.VISIBLE );
        enterPhoneMode = false;
        forgotTextView.setVisibility( View.VISIBLE );
        rewritePasswordInput.setVisibility( View.GONE );
        emailInput.setEnabled( true );
        signInButton.setText( getString( R.string.signInStr ) );
    }

    // checks that the phone number consists of digits only
    private boolean isValidMobile( String pPhoneNumber )
    {

        // matches() needs the whole string to be digits, so a leading plus sign or a space fails;
        // the caller catches empty input first.
        Matcher matcher = NUMBER_PATTERN.matcher( pPhoneNumber );
        return matcher.matches();
    }

    // variable declarations
    private BroadcastReceiver mIntentReceiver;

    @Override
    protected void onResume()
    {
        super.onResume();

        // Each resume builds and registers a new receiver, which onPause unregisters, so codes are
        // picked up only while the screen is in the foreground.
        IntentFilter filter = new IntentFilter( "android.provider.Telephony.SMS_RECEIVED" );

        // fills the code input from the verification sms
        mIntentReceiver = new BroadcastReceiver()
        {

            @Override
            public void onReceive( Context context, Intent intent )
            {
                Bundle bundle = intent.getExtras();
                Object[] messages;

                String number;
                String body;

                if ( bundle != null )
                {
                    // The pdus extra is an array of raw PDUs, one per message part, and each is
                    // decoded on its own.
                    messages = (Object[]) bundle.get( "pdus" );

                    for ( int i = 0; i < messages.length; i++ )
                    {
                        SmsMessage SMessage = SmsMessage.createFromPdu( (byte[]) messages[i] );
                        number = SMessage.getOriginatingAddress();
                        // Line breaks are removed so the body can go straight into the single-line
                        // code field.
                        body = ( SMessage.getMessageBody().toString() ).replace(
                                "\n", "" );
                        // Only messages whose sender contains this fixed string fill the code
                        // field. Setting the text triggers the watcher, which turns the button
                        // into a send button.
                        if ( number.contains( "5550100000" ) )
                        {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getString( R.string.forgot_pass_check_your_sms_box ),
                                    Toast.LENGTH_LONG ).show();
                            passwordInput.setText( body.toString() );
                        }
                    }
                }
            }
        };
        registerReceiver( mIntentReceiver, filter );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        unregisterReceiver( mIntentReceiver );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancelling stops further ticks from posting work to the views of a destroyed activity.
        if ( countTimer != null )
        {
            countTimer.cancel();
        }
    }

    public void requestCodeFromServer()
    {
        // In phone mode the email field holds the phone number.
        String number = emailInput.getText().toString();
        if ( number.equals( "" ) )
        {
            emailInput.requestFocus();
            emailInput
                    .setError( getString( R.string.register_warning_no_number ) );
        }
        else if ( !isValidMobile( number ) )
        {
            emailInput.requestFocus();
            emailInput
                    .setError( getString( R.string.wrong_num_entered_error ) );
        }
        else
        {
            // requests a verification code for the entered number, the
            // countdown starts when the request succeeds
            GetVerifiedCode receiveCode = new GetVerifiedCode();

            // Sends the digits and the shortened country item. substring(4, length - 1) drops the
            // first four characters and the last one, so a seven-character item leaves the
            // characters at indices 4 and 5.
            receiveCode.execute(
                    new String[] { number,
                            mainCode.substring( 4, mainCode.length() - 1 )
                    } );

        }
    }

    public void receiveCode( View view )
    {
        // receiveMessage is true whenever the code field has text, and in that case the same
        // button sends the code.
        if ( receiveMessage == true )
        {
            // the button is a send button after the code has been entered
            sendCodeToServer();
        }
        else if ( deliveryLimit == false )
        {
            requestCodeFromServer();
        }
        else
        {
            Toast.makeText(
                    this,
                    getString( R.string.delivery_limit_error ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    public void countDown()
    {
        // Each countdown makes a new Timer and saves it in countTimer so onDestroy can cancel it;
        // the button stays disabled until the countdown ends.
        faCalendar = new FaCalendar( this );
        receiveButton.setEnabled( false );
        final Handler handler = new Handler();
        final Timer t = new Timer();
        countTimer = t;
        TimerTask scanTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs off the main thread, so each tick is posted to a Handler created
                // here on the main thread before it touches views or i.
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With i starting at 60, the first tick shows 59 and the 60th tick reaches
                        // 0 and ends the countdown.
                        i--;
                        receiveButton.setText( faCalendar.translateNumber( String.valueOf( i ) ) + " " + getString( R.string.second ) );
                        // Ends early when the code field gets text or a failed request set
                        // stopCounting. The send label is applied last, so it is the one shown
                        // when both conditions hold.
                        if ( i == 0 || receiveMessage || stopCounting )
                        {
                            if ( i == 0 || stopCounting )
                            {
                                // the button text should change if just countdown passes its time
                                receiveButton
                                        .setText( getString( R.string.receive_code_str ) );
                                stopCounting = false;
                            }
                            if ( receiveMessage == true )
                            {
                                // the button text should change if just
                                // countdown passes its time and user has a text
                                // to send
                                receiveButton
                                        .setText( getString( R.string.send_receive_code_str ) );
                            }
                            receiveButton.setEnabled( true );
                            i = 60;
                            // Cancels the Timer captured in t, which stays correct even if
                            // countTimer has since been replaced.
                            t.cancel();
                        }
                    }
                } );
            }
        };
        // The first tick comes after one second, then one tick per second.
        t.schedule( scanTask, 1000, 1000 );
    }

    public void sendCodeToServer()
    {

        // The typed code is checked here, but the number sent is phoneNumber from the server's
        // earlier reply, not the field text.
        String codeToSend = passwordInput.getText().toString();
        // if the user didn't receive the code
        if ( codeToSend.trim().length() == 0 || codeToSend.trim().equals( "" ) )
        {
            passwordInput.requestFocus();
            passwordInput
                    .setError( getString( R.string.code_not_entered_str ) );
        }
        else if ( emailInput.getText().toString().trim().length() == 0 )
        {
            emailInput.requestFocus();
            emailInput
                    .setError( getString( R.string.register_warning_no_number ) );
        }
        else
        {
            // sends the entered code to the server
            confirmCode codeToServer = new confirmCode( phoneNumber, codeToSend );
            codeToServer.execute( new String[] { phoneNumber, codeToSend } );
        }

    }

    /**
     * Switches to the change-password form after the server accepts a code: the email the server
     * returned is shown and locked, and enterPhoneMode stays true so doSignin takes its
     * change-password branch.
     */
    public void goToChangePassword( String receivedEmail, String receivedCode,
            String receivedPhoneNumber )
    {
        this.receivedCode = receivedCode;
        passwordInput.setHint( getString( R.string.new_password_input ) );
        passwordInput.setText( null );
        emailInput.setHint( getString( R.string.email_input ) );
        emailInput.setInputType( InputType.TYPE_CLASS_TEXT );
        passwordInput
                .setInputType( InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        emailInput.setText( receivedEmail );
        emailInput.setEnabled( false );
        receiveCodeLayout.setVisibility( View.GONE );
        signInButton.setVisibility( View.VISIBLE );
        signInButton.setText( getString( R.string.change_password_str ) );
        rewritePasswordInput.setVisibility( View.VISIBLE );
        codeSelection.setVisibility( View.GONE );
        enterPhoneMode = true;
    }

    /**
     * Posts the SMS code and shows a blocking progress dialog until the reply; on success it opens
     * the change-password form.
     */
    private class confirmCode extends ForgotPassSendCodeAsync
    {
        private String code;
        private String phoneNumber;

        public confirmCode( String phoneNumber, String code )
        {
            this.phoneNumber = phoneNumber;
            this.code = code;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // anarLoginProgressBar is shared with GetVerifiedCode; each task creates its own
            // dialog and assigns it to this field.
            anarLoginProgressBar = new ProgressDialog( Login.this );
            anarLoginProgressBar.setTitle( null );
            anarLoginProgressBar.setIndeterminateDrawable( getResources()
                    .getDrawable( R.drawable.progressbar_circle ) );
            anarLoginProgressBar.setMessage( getString( R.string.waiting_dialogbox ) );
            anarLoginProgressBar.setCancelable( false );
            anarLoginProgressBar.setIndeterminate( true );
            anarLoginProgressBar.show();
        }

        @Override
        protected void onPostExecute( JSONObject jSon )
        {
            super.onPostExecute( jSon );
            // The dialog is dismissed before parsing, so it closes even when the reply is
            // malformed.
            if ( anarLoginProgressBar.isShowing() )
            {
                anarLoginProgressBar.dismiss();
            }
            try
            {
                if ( jSon != null )
                {
                    // A reply without status makes getString throw; the JSONException is printed
                    // and no toast appears.
                    if ( jSon.getString( "status" ).equals( "success" ) )
                    {
                        goToChangePassword( jSon.getString( "Email" ),
                                code, phoneNumber );
                    }
                    else if ( !jSon.isNull( "error" )
                            && jSon.getString( "status" ).equals( "error" ) )
                    {
                        // optInt returns -1 when error is missing or not numeric, so only a
                        // numeric error of 0 gives the wrong-code toast; any other value gets the
                        // retry toast.
                        if ( jSon.getString( "error" ).equals(
                                "authentication_required" ) )
                        {
                            oAuthHandlerLoginObj.tokenChecker();
                        }
                        else if ( jSon.optInt( "error", -1 ) == 0 )
                        {
                            Toast.makeText(
                                    Login.this,
                                    getString( R.string.send_wrong_login_code ),
                                    Toast.LENGTH_LONG ).show();
                        }
                        else
                        {
                            Toast.makeText(
                                    Login.this,
                                    getString( R.string.retry_again_send ),
                                    Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                            Login.this,
                            getString( R.string.retry_again_send ),
                            Toast.LENGTH_LONG ).show();
                }
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Requests an SMS code for the number and country item passed to execute; a success reply
     * stores the server's phone value and starts the countdown.
     */
    private class GetVerifiedCode extends ForgotPassReceiveCodeAsync
    {

        public GetVerifiedCode()
        {
            super();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            anarLoginProgressBar = new ProgressDialog( Login.this );
            anarLoginProgressBar.setTitle( null );
            anarLoginProgressBar.setIndeterminateDrawable( getResources()
                    .getDrawable( R.drawable.progressbar_circle ) );
            anarLoginProgressBar.setMessage( getString( R.string.waiting_dialogbox ) );
            anarLoginProgressBar.setCancelable( false );
            anarLoginProgressBar.setIndeterminate( true );
            anarLoginProgressBar.show();

        }

        @Override
        protected void onPostExecute( JSONObject jSon )
        {
            super.onPostExecute( jSon );
            if ( anarLoginProgressBar.isShowing() )
            {
                anarLoginProgressBar.dismiss();
            }
            try
            {
                if ( jSon != null )
                {

                    if ( jSon.getString( "status" ).equals( "success" ) )
                    {

                        // Kept for sendCodeToServer and the later password change.
                        phoneNumber = jSon.getString( "phone" );
                        stopCounting = false;
                        countDown();
                    }
                    else if ( jSon.getString( "status" ).equals( "error" )
                            && !jSon.isNull( "error" ) )
                    {
                        // getInt throws on a non-numeric error other than authentication_required,
                        // and the catch only prints it. Error codes other than 409 and 509 show
                        // nothing and leave stopCounting unchanged.
                        if ( jSon.getString( "error" ).equals(
                                "authentication_required" ) )
                        {
                            stopCounting = true;
                            oAuthHandlerLoginObj.tokenChecker();
                        }
                        else if ( jSon.getInt( "error" ) == 409 )
                        {
                            Toast.makeText(
                                    Login.this,
                                    getString( R.string.ivalid_phone_num_str ),
                                    Toast.LENGTH_LONG ).show();
                            stopCounting = true;
                        }
                        else if ( jSon.getInt( "error" ) == 509 )
                        {
                            Toast.makeText(
                                    Login.this,
                                    getString( R.string.retry_again ),
                                    Toast.LENGTH_LONG ).show();
                            stopCounting = true;
                        }
                    }
                }
                else
                {
                    Toast.makeText(
                            Login.this,
                            getString( R.string.retry_again ),
                            Toast.LENGTH_LONG ).show();
                    stopCounting = true;
                }
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }

        }

    }

}
