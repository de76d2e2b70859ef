/*
 * Turns known emoji into image spans: setText copies the text into a builder, and addEmojis lays
 * spans on it. The code-point-to-drawable map is static, so it is shared with the other emoji
 * views in this package.
 */
package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.TextView;

import com.pelvelor.anar.emoji.Emojicon;
import com.pelvelor.anar.emoji.People;

/**
 * TextView that shows each emoji of People.DATA as its image (drawable emoji_<hex>) at text size.
 */
public class EmojiconTextView extends TextView {

	/**
	 * Maps each code point to its drawable id; it is built once on first use and then shared, and
	 * 0 means no drawable was found.
	 */
	private static SparseIntArray sIcons;

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		addEmojis(getContext(), builder, (int) getTextSize());
		super.setText(builder, type);
	}

	/** Puts an ImageSpan of size x size px on every known emoji of text that has none yet. */
	static void addEmojis(Context context, Spannable text, int size) {
		// The map is filled locally and assigned only once it is complete.
		if (sIcons == null) {
			SparseIntArray icons = new SparseIntArray();
			for (Emojicon e : People.DATA) {
				int cp = e.getEmoji().codePointAt(0);
				icons.put(cp, context.getResources().getIdentifier("emoji_" + Integer.toHexString(cp), "drawable", context.getPackageName()));
			}
			sIcons = icons;
		}
		for (int i = 0; i < text.length(); ) {
			// Walks the text by code point, so a surrogate pair such as U+1F600 (n = 2) is matched
			// and spanned as one unit.
			int cp = Character.codePointAt(text, i), n = Character.charCount(cp), icon = sIcons.get(cp);
			// Ranges that already have a span are skipped, so repeated calls on the same editable
			// text add no duplicate images.
			if (icon != 0 && text.getSpans(i, i + n, ImageSpan.class).length == 0) {
				Drawable d = context.getResources().getDrawable(icon);
				d.setBounds(0, 0, size, size);
				text.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i += n;
		}
	}
}
