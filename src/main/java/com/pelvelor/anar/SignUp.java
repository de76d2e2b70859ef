/*
 * Runs the sign-up screen: it collects email, password, names, gender, a country code and phone
 * number, plus an optional profile photo, checks them locally, and passes them to
 * OAuthHandler.doSignUp while a blocking progress dialog is shown. The server's reply comes back
 * as a Message on the Handler installed in onCreate, which either flags the offending field or, on
 * success, stores the credentials, restarts MQTTMainService and moves on to ConfirmPhoneNumber.
 * Photo picking goes through setProfilePhoto, which starts the camera or gallery with request
 * codes 55 or 56, and onActivityResult, which sets userPhotoFile; verifyAndSend later uploads that
 * file if it was set.
 */
package com.pelvelor.anar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.dataUtils.ImageFilePath;
import com.pelvelor.anar.mainAdapters.CountryCodeAdapter;
import com.pelvelor.anar.services.MQTTMainService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class SignUp extends ActionBarActivity{


	/**
	 * Email and password (with signupPassText) captured at submit time, so that the success branch
	 * saves what was sent, not what the fields hold later.
	 */
	String signupEmailAddress;
	/**
	 * Full-size camera output; onActivityResult reads its EXIF orientation after decoding the
	 * photo from signupPhotoUri.
	 */
	protected File signupPhotoFileBig;
	Uri signupPhotoUri;
	/**
	 * Photo to upload. It stays null until a camera or gallery result arrives, and verifyAndSend
	 * picks the doSignUp overload from that.
	 */
	protected File userPhotoFile;
	private Spinner codeSelection;
	/**
	 * Text of the selected country-code item, updated by the spinner listener. verifyAndSend trims
	 * characters from it to get the code that is sent.
	 */
	String mainCode;
	private Spinner genderSelection;
	ImageView userPhoto;
	ImageView anarLogo;
	OAuthHandler oAuthHandlerLoginObj;
	NetworkHandler networkHandlerLoginObj;
	PhotoManager photoManager;
	String signupPassText;
	String code;
	String number;
	private SharedPreferences anarLogins;
	SharedPreferences.Editor saveAuth;
	boolean first=true;
	Button signUpButton;
	Dialog chooseMediaSource;
	protected EditText firstNameInput , lastNameInput , emailInput , passwordInput , number_input;
	private TextView acceptLaw;
	ProgressDialog oauthProgress;
	String emailAddress;
	String passwordText;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
					"\\@" +
					"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + 
					"(" +
					"\\." +
					"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + 
					")+" 
					); 

	/**
	 * Digits only, at least one; "+98 12" fails because of the plus and the space.
	 */
	public final Pattern NUMBER_PATTERN = Pattern
			.compile("[0-9]+"); 


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		getSupportActionBar().hide();
		
		//code spinner
		codeSelection = (Spinner) findViewById(R.id.codeSelection);
		final CountryCodeAdapter adapter = new CountryCodeAdapter(this);
		codeSelection.setAdapter(adapter);
		codeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
					// Keeps mainCode in step with the visible choice; this listener is its only
					// writer.
					mainCode = adapter.getItem(position);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		// Selecting item 0 up front lets the listener fill mainCode before the user touches the
		// spinner.
		codeSelection.setSelection(0);
		
		//accept law link
		acceptLaw = (TextView) findViewById(R.id.acceptLaw);
		// Builds the agreement sentence from three strings, with the middle one quoted and shown
		// in red.
		acceptLaw.setText(Html.fromHtml(getString(R.string.laws)+"<font color='red'> \""+getString(R.string.laws2)+"\" </font>"+getString(R.string.laws3)));

		//progress dialogger
		oauthProgress = new ProgressDialog(this);
		oauthProgress.setTitle(null);
		oauthProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_circle));
		oauthProgress.setMessage(getString(R.string.waiting_dialogbox));
		// The dialog can't be dismissed by the user; only the handler branches below close it.
		oauthProgress.setCancelable(false);
		oauthProgress.setIndeterminate(true);

		//defining global required classes
		networkHandlerLoginObj = new NetworkHandler(this);
		oAuthHandlerLoginObj = new OAuthHandler(this);
		photoManager = new PhotoManager();

		
		//handling sign up process messages 
		oAuthHandlerLoginObj.oAuthHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message message) 
			{
				// Each code that is handled dismisses the progress dialog opened by verifyAndSend.
				// Error codes focus the matching field and set its error text. Unlisted codes
				// leave the dialog showing.
				switch(message.what)
				{
				
				
				case 4: //server connection error
					oauthProgress.dismiss();
					Toast.makeText(SignUp.this, getString(R.string.error_in_server_connection) ,Toast.LENGTH_SHORT).show();
					break;
				case 5: //Singup successful 
															
					oauthProgress.dismiss();
					// anarLogins is assigned at the end of onCreate, before any sign-up can be
					// sent, so it is set by the time this branch runs.
					saveAuth = anarLogins.edit();
					saveAuth.putString("LOGINEMAIL", signupEmailAddress);
					saveAuth.putString("LOGINPASS", signupPassText);
					saveAuth.commit();

                    // Stopping before starting replaces any running instance with a new one;
                    // startService alone would only deliver a new command to a running instance.
                    stopService(new Intent(SignUp.this, MQTTMainService.class));
                    startService(new Intent(SignUp.this, MQTTMainService.class));
					
					Intent confirm = new Intent(SignUp.this, ConfirmPhoneNumber.class);
					// The number passed on has not been trimmed, unlike the number sent to the
					// server.
					confirm.putExtra("phoneNumber", number_input.getText().toString());
					startActivity(confirm);
					finish();
					break;
				case 6: //signup error email already exist
					oauthProgress.dismiss();
					emailInput.requestFocus();
					emailInput.setError(SignUp.this.getString(R.string.email_already_exist_error));
					break;
				case 8: //signup error phonenumber already exist
					oauthProgress.dismiss();
					number_input.requestFocus();
					number_input.setError(SignUp.this.getString(R.string.eterate_phon_num));
					break;
				case 9: //singup error lastname only alphabet
					oauthProgress.dismiss();
					lastNameInput.requestFocus();
					lastNameInput.setError(SignUp.this.getString(R.string.alphebetical_error_last_name));
					break;
				case 10: //signup error firstname name only contain alphabet
					oauthProgress.dismiss();
					firstNameInput.requestFocus();
					firstNameInput.setError(SignUp.this.getString(R.string.alphebetical_error));
					break;
				case 11: //signup error wrong number
                    oauthProgress.dismiss();
					number_input.requestFocus();
                    number_input.setError(SignUp.this.getString(R.string.wrong_num_entered_error));

					break;
					
				case 12: //signup error phone number
                    oauthProgress.dismiss();
					number_input.requestFocus();
                    number_input.setError(SignUp.this.getString(R.string.phone_number_error));
					break;
					
				}
				// Returning true marks every message as consumed, including codes with no case.
				return true;
			}
		});

        userPhoto = (ImageView) findViewById(R.id.register_photo);
        anarLogo = (ImageView) findViewById(R.id.login_logo);
        firstNameInput = (EditText) findViewById(R.id.firstname_input);
        // Sets the initial focus so typing begins with the first name.
        firstNameInput.requestFocus();
        number_input = (EditText) findViewById(R.id.number_input);
        lastNameInput = (EditText) findViewById(R.id.lastname_input);
        emailInput = (EditText) findViewById(R.id.email_input);
        passwordInput = (EditText) findViewById(R.id.password_input);
        genderSelection = (Spinner) findViewById(R.id.genderSelection);
        // Position 0 of this list counts as "no choice" in verifyAndSend.
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this,
                R.array.gender_selection, R.layout.my_spinner_textview);
        genderAdapter.setDropDownViewResource(R.layout.my_spinner_textview);
        genderSelection.setAdapter(genderAdapter);

        signUpButton = (Button) findViewById(R.id.register_button);

        //logins SharedPreferences obj
        anarLogins = this.getSharedPreferences("anar_logins", MODE_PRIVATE);

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Sign up button click listener. 
	 * This checks the Internet connection,&nbsp;user credentials and calls the
	 * oAuth sign up method.
	 * 
	 * @param v The view that was pressed
	 */
	public void doSignup(View v){
		
		// The online check comes first; offline, no validation runs and a dialog offers the
		// settings screen or cancel.
		if (networkHandlerLoginObj.isOnline())
			  verifyAndSend();
			else 
				networkHandlerLoginObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg), 
						getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
		}

	/**
	 * Listener for the user photo. Brings a dialog with two choices : get a&nbsp;photo 
	 * from the gallery or take it with the hardware camera.
	 * 
	 * @param v The view 
	 */
	public void setProfilePhoto(View v) {

		// chooseMediaSource is only assigned when show() runs below. The item listener uses it at
		// click time, after that assignment.
		AlertDialog.Builder pickPhotoSource = new AlertDialog.Builder(this);
		View convertView = getLayoutInflater().inflate(R.layout.abstract_dialog_with_listview, null);
		pickPhotoSource.setView(convertView);
		ListView lv = (ListView) convertView.findViewById(R.id.abstract_dialog_listview);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.photo_post_options_array, R.layout.abstract_listview_row
				);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Position 0 is the camera and 1 the gallery, matching the order of
				// photo_post_options_array.
				switch (position)
				{
				case 0: //take photo from camera
					if(hardwareCameraSupport()){
						//Create a new file
						signupPhotoFileBig = new File(Environment.getExternalStorageDirectory() + "/.anar/anar_signup_big.jpg");
						// The hidden directory is created if missing, so createNewFile below has a
						// parent to write into.
						File anarDir = new File(Environment.getExternalStorageDirectory() + "/.anar"); 
						if (!anarDir.exists())
							anarDir.mkdirs();
						try {
							// A failure here is only logged, and the camera intent is started
							// anyway.
							signupPhotoFileBig.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						} 
						//Get a URI for that new file
						signupPhotoUri = Uri.fromFile(signupPhotoFileBig); 
					
						//Start the intent to take picture
						Intent pickCamera = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// Here we specify the extra file to be used for saving
						// the picture
						pickCamera.putExtra(MediaStore.EXTRA_OUTPUT,
								signupPhotoUri);
						// The camera writes to the EXTRA_OUTPUT file, so the result arrives under
						// code 55 with the photo on disk rather than in the Intent.
						startActivityForResult(pickCamera, 55);
						//close the media source dialog
						chooseMediaSource.cancel();
					}
					else
					Toast.makeText(SignUp.this, getString(R.string.no_camera_detected), Toast.LENGTH_SHORT).show();
					break;

				case 1: //fetch a photo from the gallery
					// resolveActivity avoids starting an intent no app can handle; if none is
					// found, a toast is shown and the dialog stays open.
					Intent imageSource = new Intent(Intent.ACTION_GET_CONTENT)
					.setType("image/*");
					if (imageSource.resolveActivity(getPackageManager()) != null) 
					{
						startActivityForResult(imageSource, 56);
						chooseMediaSource.cancel();
					}
					else
						Toast.makeText(SignUp.this,getString(R.string.no_app_found_for_image) , Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});

                //show media source dialog box
		chooseMediaSource = pickPhotoSource.show();
                // The title lives in the custom layout and is set after show(), once the dialog's
                // views exist.
                TextView tv = (TextView) chooseMediaSource.findViewById(R.id.dialog_title);
		 tv.setText(R.string.userphoto_popup_title);
                // The platform title divider is looked up by name and may not exist, hence the
                // null check before recoloring it.
                int divierId = chooseMediaSource.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = chooseMediaSource.findViewById(divierId);
                if (divider != null)
                    divider.setBackgroundColor(Color.WHITE);

		
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		//Case user has taken a picture
		if (requestCode == 55 && resultCode == RESULT_OK) {
			Bitmap signupAnarImage;

			// Decode the image at half size
			BitmapFactory.Options signupBitmapOps = new BitmapFactory.Options();
			// inSampleSize 2 halves each side, so a 4000x3000 photo decodes to 2000x1500, a
			// quarter of the pixels.
			signupBitmapOps.inSampleSize = 2;
			signupAnarImage = null;
			InputStream signupPhotoStream = null;
			try {
				// Reads back the file the camera wrote through the URI saved when the intent was
				// built.
				signupPhotoStream = getContentResolver().openInputStream(Uri.parse(String.valueOf(signupPhotoUri)));
				signupAnarImage = BitmapFactory.decodeStream(
						signupPhotoStream, null,
						signupBitmapOps);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				if (signupPhotoStream != null) {
					try {
						signupPhotoStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// If decoding failed or the file could not be opened, nothing is shown and
			// userPhotoFile is left as it was.
			if (signupAnarImage == null)
				return;

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Re-encodes at JPEG quality 50; these bytes, not the camera file, become the upload
			// file.
			signupAnarImage.compress(Bitmap.CompressFormat.JPEG, 50, bytes);


			// Each new capture overwrites the same small file.
			userPhotoFile = new File(Environment.getExternalStorageDirectory() + "/.anar/anar_signup_small.jpg");


			try {
				//create a new file, specify a path and write bytes
				userPhotoFile.createNewFile();
				FileOutputStream fo = new FileOutputStream(
						userPhotoFile);
				try {
					fo.write(bytes.toByteArray());

				} finally {
					fo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
			Bitmap roundedRegisterPhoto = photoManager.completeCrop(signupAnarImage , 110);
			// Re-encoding drops EXIF data, so the orientation tag is copied from the camera file
			// to keep the uploaded image's rotation; errors are only logged.
			try {
				//copy the orientation of the big file to the small one
				ExifInterface mExifOfBigFile = new ExifInterface(String.valueOf(signupPhotoFileBig));
				ExifInterface mExifOfSmallFile = new ExifInterface(String.valueOf(userPhotoFile));
				mExifOfSmallFile.setAttribute(ExifInterface.TAG_ORIENTATION, mExifOfBigFile.getAttribute(ExifInterface.TAG_ORIENTATION));
				mExifOfSmallFile.saveAttributes();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The round crop from completeCrop at size 110 is shown over a base drawable. The file
			// on disk keeps the uncropped half-size image.
			userPhoto.setBackgroundResource(R.drawable.profile_picture_base);
			userPhoto.setImageBitmap(roundedRegisterPhoto);

		}

		//user choose photo from gallery
		else if (requestCode == 56 && data != null)
		{
			final Uri galleryPhotoUri = data.getData(); //get the photo uri
			try {

				// The gallery file is uploaded as is, without re-encoding; only the preview is
				// decoded at half size and cropped.
				String tempPath = ImageFilePath.getPath(this, galleryPhotoUri);
				userPhotoFile = new File(tempPath); //set the userPhotoFile
				BitmapFactory.Options signupGalBitmapOps = new BitmapFactory.Options();;
				signupGalBitmapOps.inSampleSize = 2;
				Bitmap galleryPhoto = null;
				if (galleryPhotoUri != null) {
					galleryPhoto = BitmapFactory.decodeFile(tempPath, signupGalBitmapOps);
				}

				//crop photo and convert to Circle
				Bitmap roundedRegisterPhotoGallery = photoManager.completeCrop(galleryPhoto, 110);

				// Unlike the camera branch, no background resource is set here. Any exception in
				// this branch is only logged.
				userPhoto.setImageBitmap(roundedRegisterPhotoGallery);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This method checks the whole user credentials and informs the user of
	 * the validation, then calls the doSignUp method of the OAuthHandler with 
	 * the user credentials.
	 * 
	 */
	public void verifyAndSend() 
	{

		
		// Checks run in a fixed order and stop at the first failure, so only one field shows an
		// error at a time.
		int genderPos = genderSelection.getSelectedItemPosition();
		
		if (emailInput.getText().toString().equals("")) 
		{
			emailInput.requestFocus();
		emailInput.setError(getString(R.string.no_email_entered_error));
		} 
		else if (!EMAIL_ADDRESS_PATTERN.matcher(emailInput.getText()
				.toString()).matches()) 
		{
			// A non-empty address that fails EMAIL_ADDRESS_PATTERN, for example one with a space,
			// is flagged here.
			emailInput.requestFocus();
			emailInput.setError(SignUp.this.getString(R.string.wrong_email_entered_error));
		}		 
		else if (passwordInput.getText().toString().equals("")) 
		{
			passwordInput.requestFocus();
		passwordInput.setError(SignUp.this.getString(R.string.no_password_entered_error));
		}
		else if (passwordInput.getText().length() < 6)
		{
			// A password must have at least 6 characters; "abc12" (5) is flagged.
			passwordInput.requestFocus();
			passwordInput.setError(SignUp.this.getString(R.string.register_warning_6_character_pass_limit));
		}
		else if (firstNameInput.getText().toString().equals("") )
		{
			firstNameInput.requestFocus();
    	firstNameInput.setError(SignUp.this.getString(R.string.register_warning_no_firstname));
		}
		else if (firstNameInput.getText().length() < 3)
		{
			// The first name needs at least 3 characters: "Al" (2) is flagged, while "Ali" passes.
			firstNameInput.requestFocus();
			firstNameInput.setError(SignUp.this.getString(R.string.register_warning_two_character_limit_firstname));
		}

		else if (lastNameInput.getText().toString().equals(""))
		{
			lastNameInput.requestFocus();
	    lastNameInput.setError(SignUp.this.getString(R.string.register_warning_no_lastname));
		}
		else if (lastNameInput.getText().length() < 2)
		{
			// The last name needs at least 2 characters, so a single letter is flagged.
			lastNameInput.requestFocus();
			lastNameInput.setError(SignUp.this.getString(R.string.register_warning_two_character_limit_lastname));
		}

		else if (genderPos == 0) 
		{
			// Gender has no field to mark, so a toast is shown instead.
			Toast.makeText(SignUp.this,
					SignUp.this.getString(R.string.signup_choose_gender) , Toast.LENGTH_SHORT).show();
		}

		else if (number_input.getText().toString().trim().equals(""))
		{
			number_input.requestFocus();
      number_input.setError(SignUp.this.getString(R.string.register_warning_no_number));
		}
		else if (!isValidMobile(number_input.getText().toString().trim()))
        {
            // Validated after trimming, so " 912 " passes as "912", but "912-345" fails the
            // digits-only pattern.
            number_input.requestFocus();
            number_input.setError(SignUp.this.getString(R.string.wrong_num_entered_error));
        }

		else 
		{
			//progress dialog
			oauthProgress.show();
			
			//userProvidedInformations
			signupEmailAddress = emailInput.getText().toString();
			// The values are read only after every check passes; the progress dialog is already
			// showing and stays up until the handler replies.
			signupPassText = passwordInput.getText().toString();
            // Drops the first four characters and the last one of the selected item: from a
            // 9-character item, the characters at indexes 4 to 7 remain.
            code = mainCode.substring(4, mainCode.length()-1);
            number = number_input.getText().toString().trim();
			String signupFirstName = firstNameInput.getText().toString();
			String signupLastName = lastNameInput.getText().toString();
			// Gender is sent as the spinner index, for example "1" for the first real choice after
			// the placeholder.
			String signupGender = String.valueOf(genderSelection.getSelectedItemPosition());

			// With no photo chosen, the overload without a file is called; both calls pass a
			// client id from NetworkHandler.generateClientId plus the code and number.
			if (userPhotoFile == null) 
				oAuthHandlerLoginObj.doSignUp(signupEmailAddress,
						signupPassText, signupFirstName, signupLastName, signupGender,
						networkHandlerLoginObj.generateClientId(), code, number);
			else 
				oAuthHandlerLoginObj.doSignUp(signupEmailAddress,
						signupPassText, signupFirstName, signupLastName, signupGender,
						userPhotoFile , networkHandlerLoginObj.generateClientId(), code, number);
		}
	}


	/**
	 * Checks hardware capability for the existence of a camera
	 * @return true&nbsp;or&nbsp;false
	 */
	public boolean hardwareCameraSupport()
	{
		// Only checks for the camera feature; whether a camera app can take the intent is not
		// checked.
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	public void acceptLaw(View v) {
		try {
			// Opens the rules page in any app that handles ACTION_VIEW; if the start fails, the
			// exception is caught and a toast is shown.
			Intent getLaw = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://app-portal.example/rules"));
			startActivity(getLaw);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplication(), SignUp.this.getString(
					R.string.login_forget_password_no_intent_found),
					Toast.LENGTH_SHORT).show();
		}
	}

    private boolean isValidMobile(String pPhoneNumber)
    {
        // matches() needs the whole string to fit, so any non-digit anywhere fails.
        return NUMBER_PATTERN.matcher(pPhoneNumber).matches();
    }

	
}
