/*
 * setText adds link spans, and onTouchEvent consumes only the down and up events that land on a
 * link, firing the link on up.
 */
package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose web links and e-mail addresses open on a tap, while a touch anywhere else is
 * left to the list row (its click and long click).
 */
public class LinkifiedTextView extends TextView {

	public LinkifiedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		// Links are recomputed on every setText, including text that a subclass has already given
		// emoji spans.
		Linkify.addLinks(builder, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		super.setText(builder, type);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		Layout layout = getLayout();
		// Any action other than down or up, and text without a layout or spans, is declined so the
		// parent handles the touch.
		if (layout == null || !(getText() instanceof Spanned) || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP))
			return false;
		// Converts the touch point into layout coordinates by removing padding and adding scroll,
		// before mapping it to a character offset.
		int x = (int) event.getX() - getTotalPaddingLeft() + getScrollX();
		int y = (int) event.getY() - getTotalPaddingTop() + getScrollY();
		int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
		ClickableSpan[] links = ((Spanned) getText()).getSpans(offset, offset, ClickableSpan.class);
		if (links.length == 0)
			return false;
		// Down is claimed so that the up arrives here; only the up opens the first link at that
		// offset.
		if (action == MotionEvent.ACTION_UP)
			links[0].onClick(this);
		return true;
	}
}
