package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that shows the emoji of People.DATA as images while typing or inserting them.
 */
public class EmojiconEditText extends EditText {

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		EmojiconTextView.addEmojis(getContext(), getText(), (int) getTextSize());
	}
}
