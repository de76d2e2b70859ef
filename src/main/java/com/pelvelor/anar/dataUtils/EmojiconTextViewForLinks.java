/*
 * Emoji images are added first; the parent's setText then adds link spans to the same builder
 * before the text is shown.
 */
package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

/**
 * Chat bubble text: emoji images as in EmojiconTextView, links as in LinkifiedTextView.
 */
public class EmojiconTextViewForLinks extends LinkifiedTextView {

	public EmojiconTextViewForLinks(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// A null text becomes empty, so the emoji pass never sees null.
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		EmojiconTextView.addEmojis(getContext(), builder, (int) getTextSize());
		super.setText(builder, type);
	}
}
