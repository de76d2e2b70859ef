/*
 * Tests the app classes that work without server calls, each built straight from the application
 * context. TimeCalculator and FaCalendar turn epoch times into labels and calendar dates,
 * NotificationTextMaker builds texts from JSON payloads and cursors, DatabaseHelper stores
 * conversations, messages and contacts, and ChangeLogActivity records its dismissal in shared
 * preferences. Expected texts are put together from the app's string resources, so the checks
 * follow whatever the resources hold.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.widget.Button;
import android.widget.ListView;

import com.pelvelor.anar.dataUtils.ContactObject;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.dataUtils.NotificationTextMaker;
import com.pelvelor.anar.dataUtils.TimeCalculator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Jobs of the parts that need no server: time labels, notification texts, the local database, the change log. */
@RunWith(AppRunner.class)
public class CoreTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void timeLabelsRecentYesterdayAndPersianDate() {
		TimeCalculator tc = new TimeCalculator(false, ctx);
		// getTime takes epoch seconds, while getCurrentShamsidate takes milliseconds, hence the
		// old * 1000 below.
		long now = System.currentTimeMillis() / 1000;
		assertEquals("همین الان", tc.getTime(now));
		// Offsets are in seconds: 86400 is one day, so now - 86400 and now - 2 * 86400 give the
		// one-day and two-day labels.
		assertEquals("دیروز", tc.getTime(now - 86400));
		assertEquals("پریروز", tc.getTime(now - 2 * 86400));
		// Forty days back is past the short labels, so the label must equal the full calendar
		// date.
		long old = now - 40 * 86400;
		assertEquals(new FaCalendar(ctx).getCurrentShamsidate(old * 1000), tc.getTime(old));
	}

	@Test
	public void persianCalendarDate() {
		// 20 March 2024 is 1 Farvardin 1403; 19 March 2024 is 29 Esfand 1402
		FaCalendar fa = new FaCalendar(ctx);
		// Noon keeps both instants well inside their day in any time zone. The checks only look at
		// the day at the start and the year at the end, so the month name is not asserted.
		String nowruz = fa.getCurrentShamsidate(new GregorianCalendar(2024, Calendar.MARCH, 20, 12, 0).getTimeInMillis());
		assertTrue(nowruz, nowruz.startsWith("۱ ") && nowruz.endsWith("۱۴۰۳"));
		String eve = fa.getCurrentShamsidate(new GregorianCalendar(2024, Calendar.MARCH, 19, 12, 0).getTimeInMillis());
		assertTrue(eve, eve.startsWith("۲۹ ") && eve.endsWith("۱۴۰۲"));
		// Each digit is mapped and the colon is kept in place.
		assertEquals("۹:۵", fa.translateNumber("9:5"));
	}

	@Test
	public void notificationTexts() throws Exception {
		NotificationTextMaker maker = new NotificationTextMaker(ctx);
		// A cursor row supplies the discussion type and title. Type 1 builds the text from the
		// sender's fullName in the JSON and ends with a period; type 2 builds it from the cursor's
		// title with no period.
		MatrixCursor single = new MatrixCursor(new String[] {"discussionType", "title"});
		single.addRow(new Object[] {1, "chat"});
		JSONObject msg = new JSONObject("{\"message\":{\"sender\":{\"fullName\":\"Sara\"}}}");
		assertEquals(ctx.getString(R.string.notification_message_single_first_part) + " \"Sara\" "
				+ ctx.getString(R.string.notification_message_last_part) + ".", maker.createMessageNotif(msg, single));
		MatrixCursor group = new MatrixCursor(new String[] {"discussionType", "title"});
		group.addRow(new Object[] {2, "Team"});
		assertEquals(ctx.getString(R.string.notification_message_group_first_part) + " \"Team\" "
				+ ctx.getString(R.string.notification_message_last_part), maker.createMessageNotif(msg, group));
		// A cursor with no rows gives null instead of a text.
		assertNull(maker.createMessageNotif(msg, new MatrixCursor(new String[] {"discussionType"})));

		// recipientType 1 with both bodies present quotes the post body and the comment body
		// between the three string parts, after the commenter's name.
		JSONObject comment = new JSONObject("{\"recipientType\":1,\"post\":{\"body\":\"Hi\"},"
				+ "\"comment\":{\"body\":\"Nice\",\"sender\":{\"fullName\":\"Ali\"}}}");
		assertEquals("Ali " + ctx.getString(R.string.notification_comment_yourpost_fist_part) + " \"Hi\" "
				+ ctx.getString(R.string.notification_comment_yourpost_middle_part) + " \"Nice\" "
				+ ctx.getString(R.string.notification_comment_yourpost_ending_part) + ".", maker.createCommentNotif(comment));
		// With a JSON null post body the text switches to the no-body first part.
		comment.getJSONObject("post").put("body", JSONObject.NULL);
		assertTrue(maker.createCommentNotif(comment).startsWith("Ali " + ctx.getString(R.string.notification_comment_yourpost_nobody_first_part)));

		JSONObject follow = new JSONObject("{\"follower\":{\"fullName\":\"Reza\"}}");
		assertEquals("\"Reza\"" + ctx.getString(R.string.notification_follower_last_part) + " .", maker.createFollowerNotif(follow));
		// A payload without a follower object gives null.
		assertNull(maker.createFollowerNotif(new JSONObject("{}")));
	}

	@Test
	public void databaseKeepsInboxMessagesAndContacts() throws Exception {
		DatabaseHelper db = new DatabaseHelper(ctx);
		db.open();
		db.insertNewConversation("d1", "Team", 2, "http://x/img", "u1");
		// A second insert with the same id "d1" leaves one inbox row, and type 2 makes isGroup
		// true.
		db.insertNewConversation("d1", "Again", 2, "http://x/img", "u1");
		Cursor inbox = db.getData();
		assertEquals(1, inbox.getCount());
		assertTrue(db.isGroup("d1"));
		// Inserting the conversation also writes its id into the topics entry of anar_topics.
		assertEquals("d1", ctx.getSharedPreferences("anar_topics", 0).getString("topics", ""));

		// Three text messages with sequence numbers 1 to 3, then a sticker with sequence 4 and no
		// body.
		for (int seq = 1; seq <= 3; seq++)
			db.InsertMessages(new JSONObject("{\"type\":\"Text\",\"messageId\":\"m" + seq + "\",\"body\":\"hello " + seq
					+ "\",\"sequenceNumber\":" + seq + ",\"datetime\":{\"sec\":100,\"usec\":0},\"sender\":{\"id\":\"u2\",\"model\":\"User\"}}"), "d1");
		db.InsertMessages(new JSONObject("{\"type\":\"Sticker\",\"messageId\":\"m4\",\"sticker\":{\"id\":\"s1\",\"packId\":\"p1\"},"
				+ "\"sequenceNumber\":4,\"datetime\":{\"sec\":100,\"usec\":0}}"), "d1");
		Cursor messages = db.getMessage("d1");
		assertEquals(4, messages.getCount());
		messages.moveToFirst();
		// The first row returned is the sticker, sequence 4, and its stored body is the
		// sticker_body string because it had no text.
		assertEquals(ctx.getString(R.string.sticker_body), messages.getString(messages.getColumnIndex("lastm_body")));
		// Asked for the rows older than sequence "3", the database returns sequences 1 and 2, and
		// the first of them is "hello 1".
		Cursor older = db.getMessage("d1", "3");
		assertEquals(2, older.getCount());
		older.moveToFirst();
		assertEquals("hello 1", older.getString(older.getColumnIndex("lastm_body")));
		assertEquals(4, db.getLastSequence("d1"));

		ArrayList<ContactObject> contacts = new ArrayList<>();
		// The stored name contains an apostrophe, yet a search for "Sara" finds it. A search for
		// "Nobody" finds nothing.
		ContactObject sara = new ContactObject("7", "Sa'ra", null);
		sara.setNumber("+98912");
		contacts.add(sara);
		// Empty e-mail and phone lists are passed, so only the number set on the object is stored.
		db.addContactsToSqlite1(contacts, new ArrayList<String[]>(), new ArrayList<String[]>());
		Cursor found = db.getContactsCursor("Sara");
		assertEquals(1, found.getCount());
		found.moveToFirst();
		assertEquals("+98912", found.getString(found.getColumnIndex("phonenumber")));
		assertEquals(0, db.getContactsCursor("Nobody").getCount());
	}

	@Test
	public void changeLogListsTheLinesAndIsDismissedForGood() {
		ChangeLogActivity activity = Robolectric.buildActivity(ChangeLogActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.changelog_listview);
		// One list row per entry of the array resource.
		assertEquals(ctx.getResources().getStringArray(R.array.array_for_activity).length, list.getAdapter().getCount());
		((Button) activity.findViewById(R.id.positive_btn)).performClick();
		// The default "TRUE" makes a missing key fail this check; the button must write "FALSE"
		// and finish the activity.
		assertEquals("FALSE", ctx.getSharedPreferences("changelog_stat", 0).getString("state", "TRUE"));
		assertTrue(activity.isFinishing());
	}
}
