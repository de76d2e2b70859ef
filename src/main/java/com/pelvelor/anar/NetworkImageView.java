package com.pelvelor.anar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Volley's NetworkImageView under the app's name, as the zoom layouts (zoom_volley_image,
 * volley_image_message) declare it.
 */
public class NetworkImageView extends com.android.volley.toolbox.NetworkImageView {

	public NetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
