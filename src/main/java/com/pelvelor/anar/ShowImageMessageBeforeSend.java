package com.pelvelor.anar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.pelvelor.anar.dataUtils.RandomMessageGen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Preview of an image message with a caption. Started for result by Discussion ("sendPhotoUri",
 * "code" 55 camera / 56 gallery): the image is saved as a JPEG under DCIM/Anar and returned with
 * result code "code" as "postPhotoUri" (file path) and "title", for Discussion to send with
 * SendImageMessageAsync. Started by SelectContactToSendMessage to forward ("url" and the
 * discussion extras): send opens Discussion, which forwards it with the caption.
 */
public class ShowImageMessageBeforeSend extends ActionBarActivity implements View.OnClickListener {

	private Bitmap photo;
	private int code;
	private EditText image_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_send_image_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("");
		image_title = (EditText) findViewById(R.id.image_title);
		findViewById(R.id.send_image).setOnClickListener(this);
		ImageView imageView = (ImageView) findViewById(R.id.volley_image_message);
		Bundle extras = getIntent().getExtras();
		try {
			BitmapFactory.Options inputBitmapOptions = new BitmapFactory.Options();
			inputBitmapOptions.inSampleSize = 2;
			if (extras.containsKey("sendPhotoUri")) {
				code = extras.getInt("code");
				InputStream in = getContentResolver().openInputStream(
						Uri.parse(extras.getString("sendPhotoUri")));
				try {
					photo = BitmapFactory.decodeStream(in, null, inputBitmapOptions);
				} finally {
					if (in != null)
						in.close();
				}
				imageView.setImageBitmap(photo);
			} else {
				image_title.setText(extras.getString("title"));
				if (extras.getString("url").trim().startsWith("http"))
					AnarController.getInstance().getImageLoader().get(extras.getString("url"),
							ImageLoader.getImageListener(imageView, 0, 0));
				else
					imageView.setImageBitmap(BitmapFactory.decodeFile(extras.getString("url"), inputBitmapOptions));
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		Bundle extras = getIntent().getExtras();
		if (!extras.containsKey("sendPhotoUri")) {
			Intent chatIntent = new Intent(this, Discussion.class);
			chatIntent.putExtras(extras);
			chatIntent.putExtra("title", image_title.getText().toString());
			chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(chatIntent);
			finish();
			return;
		}
		try {
			// A camera shot is already a file of its own under DCIM/Anar and is replaced by the
			// smaller copy; a gallery image is copied to a new file there.
			File photoFile = code == 55 ? new File(Uri.parse(extras.getString("sendPhotoUri")).getPath())
					: new File(Environment.getExternalStorageDirectory() + "/DCIM/Anar/anar_image_message"
							+ new RandomMessageGen(this).GetRandomMessage() + ".jpg");
			photoFile.getParentFile().mkdirs();
			FileOutputStream fo = new FileOutputStream(photoFile);
			photo.compress(Bitmap.CompressFormat.JPEG, 50, fo);
			fo.close();
			Intent data = new Intent();
			data.putExtra("postPhotoUri", photoFile.getPath());
			data.putExtra("title", image_title.getText().toString());
			setResult(code, data);
			finish();
		} catch (Exception x) {
			x.printStackTrace();
			Toast.makeText(this, getString(R.string.invalid_data_error), Toast.LENGTH_SHORT).show();
		}
	}
}
