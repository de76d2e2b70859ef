/*
 * Runs the contacts screen end to end against the server that AppRunner starts. PhoneBook answers
 * the app's contacts queries from three static row lists, which setUp clears and refills after
 * creating three server users and signing the device in as one of them. Each test opens
 * ContactsList and waits until its list shows the three phone book contacts, then drives import,
 * sync, search, follow or invite. The helpers find rows by contact name through the list adapter,
 * and read a contact's state from the drawable its action button was inflated from. synced runs
 * the sync dialog and returns only after the success toast and the reloaded list.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone book: import, sync with the server, search, follow, invite. */
@RunWith(AppRunner.class)
public class ContactJobsTest {
	private final Application ctx = RuntimeEnvironment.getApplication();
	/**
	 * Reset in every setUp: me is the signed-in device user, ali is matched to a contact by phone
	 * number only, and bahar by e-mail only.
	 */
	private Accounts.User me, ali, bahar;

	/** The device's phone book, served under ContactsContract's authority: contacts, their e-mails and numbers. */
	public static class PhoneBook extends Accounts.DeviceProvider {
		/**
		 * Static because Robolectric builds its own provider instance, so the test and the
		 * provider can only share these lists. Each row is {contact id, value}: the display name
		 * for contacts, the address for emails, the number for phones.
		 */
		static final List<Object[]> contacts = new ArrayList<>(), emails = new ArrayList<>(), phones = new ArrayList<>();

		/**
		 * Selection, args and sort order are ignored, so every query returns all rows of the list
		 * its path picks: exactly "/contacts" gives contacts, a path ending in "emails" gives
		 * e-mails, and any other path gives the numbers.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			boolean people = uri.getPath().equals("/contacts");
			List<Object[]> rows = people ? contacts : uri.getPath().endsWith("emails") ? emails : phones;
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] row : rows) {
				Object[] out = new Object[projection.length];
				// Fills each asked column from the row: display_name, sort_key and data1 get
				// row[1], photo_thumb_uri and lookup get null, and every other column gets row[0].
				// For example, the phones row {3, "0935-000-0000"} read with the projection
				// [contact_id, data1] yields {3, "0935-000-0000"}.
				for (int i = 0; i < projection.length; i++)
					out[i] = projection[i].equals("display_name") || projection[i].equals("sort_key") ? row[1]
							: projection[i].equals("data1") ? row[1] : projection[i].equals("photo_thumb_uri") || projection[i].equals("lookup") ? null : row[0];
				c.addRow(out);
			}
			return c;
		}
	}

	@Before
	public void setUp() throws Exception {
		// The device identity comes first, then the server users; signIn needs the users to exist,
		// and the provider is registered only after its lists are filled.
		Accounts.device(ctx);
		me = Accounts.newUser("Sara");
		ali = Accounts.newUser("Ali");
		bahar = Accounts.newUser("Bahar");
		Accounts.signIn(ctx, me);
		PhoneBook.contacts.clear();
		PhoneBook.emails.clear();
		PhoneBook.phones.clear();
		PhoneBook.contacts.add(new Object[] {1, "Ali Karimi"});
		// Stores ali's number in a local written form: a leading 0, the first three digits, a
		// space, then the rest, so 9121234567 becomes "0912 1234567". The first test expects the
		// list to show it as +98 followed by the number.
		PhoneBook.phones.add(new Object[] {1, "0" + ali.number.substring(0, 3) + " " + ali.number.substring(3)});
		PhoneBook.contacts.add(new Object[] {2, "Bahar Ahmadi"});
		PhoneBook.emails.add(new Object[] {2, bahar.email});
		// Contact 3 has a number and an address that belong to no server user, so after a sync it
		// keeps the invite mark.
		PhoneBook.contacts.add(new Object[] {3, "Cyrus Nobody"});
		PhoneBook.phones.add(new Object[] {3, "0935-000-0000"});
		PhoneBook.emails.add(new Object[] {3, "cyrus@example.com"});
		// Routes every query under ContactsContract.AUTHORITY to PhoneBook.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/**
	 * Builds ContactsList through its whole lifecycle, then polls until the adapter reports all
	 * three phone book contacts, because the list fills in the background.
	 */
	private ContactsList open() {
		ContactsList list = Robolectric.buildActivity(ContactsList.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.contact_lv);
		Accounts.waitFor(() -> lv.getAdapter().getCount() == 3);
		return list;
	}

	/**
	 * Scans the adapter, building a fresh view for each position and comparing its name text. A
	 * missing name throws AssertionError, which fails the test at that point.
	 */
	private static int position(ContactsList list, String name) {
		ListView lv = (ListView) list.findViewById(R.id.contact_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.ContactNameTxt)).getText().toString().equals(name))
				return i;
		throw new AssertionError("no row " + name);
	}

	/**
	 * Builds a new view from the adapter's current data instead of reading the one on screen, so
	 * it reflects changes the moment the adapter has them.
	 */
	private static View row(ContactsList list, String name) {
		ListView lv = (ListView) list.findViewById(R.id.contact_lv);
		return lv.getAdapter().getView(position(list, name), null, lv);
	}

	/**
	 * Returns the resource id the action button's background was created from. Tests compare it
	 * with R.drawable ids to tell follow, unfollow and invite marks apart.
	 */
	private static int background(View row) {
		return shadowOf(row.findViewById(R.id.isAnar_btn).getBackground()).getCreatedFromResId();
	}

	private ContactsList synced() {
		ContactsList list = open();
		list.dorefresh(null);
		// dorefresh(null) shows the confirmation dialog, and its positive button starts the sync.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
		Accounts.waitFor(() -> ctx.getString(R.string.sunching_success).equals(ShadowToast.getTextOfLatestToast()));
		// The toast appears before the rows change, so this second wait is needed before reading
		// any mark.
		Accounts.waitFor(() -> background(row(list, "Ali Karimi")) != R.drawable.contact_invite); // the list reloads from the database
		return list;
	}

	/**
	 * Posts to the followers call without a token and returns the array as text, so callers check
	 * for a user id with contains.
	 */
	private static String following(Accounts.User u) throws Exception {
		return new JSONObject(Accounts.post(Accounts.API + "user/followers?userId=" + u.id)).getJSONArray("followers").toString();
	}

	@Test
	public void phoneBookIsImportedWithInternationalNumbers() {
		ContactsList list = open();
		assertEquals("+98" + ali.number, ((TextView) row(list, "Ali Karimi").findViewById(R.id.phoneNumTxt)).getText().toString());
		assertEquals(bahar.email, ((TextView) row(list, "Bahar Ahmadi").findViewById(R.id.emailTxt)).getText().toString());
		DatabaseHelper db = new DatabaseHelper(ctx);
		db.open();
		// Three local contacts, one per phone book contact, and contact id 3 has one stored number
		// row.
		assertEquals(3, db.dbIsFull());
		assertEquals(1, db.getContactsNumbers(3).getCount());
		db.close();
	}

	@Test
	public void aConfirmedUserSigningInOnANewDeviceImportsAndSyncsContacts() {
		ctx.getSharedPreferences("userPref", 0).edit().clear().commit(); // ConfirmPhoneNumber never ran here
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.email_input)).setText(me.email);
		((EditText) login.findViewById(R.id.password_input)).setText(me.password);
		login.findViewById(R.id.login_button).performClick();
		// The country code saved as "+98" in userPref shows that the sign-in flow has finished its
		// work; the sync below needs that code.
		Accounts.waitFor(() -> "+98".equals(ctx.getSharedPreferences("userPref", 0).getString("countryCode", null)));
		ContactsList list = synced();
		assertEquals("+98" + ali.number, ((TextView) row(list, "Ali Karimi").findViewById(R.id.phoneNumTxt)).getText().toString());
		assertEquals(R.drawable.red_follower, background(row(list, "Ali Karimi")));
	}

	@Test
	public void syncMarksTheContactsWhoAreOnTheServer() {
		ContactsList list = synced();
		// Both server users are marked as followable, one matched by number and one by e-mail; the
		// third contact keeps the invite mark.
		assertEquals(R.drawable.red_follower, background(row(list, "Ali Karimi")));
		assertEquals(R.drawable.red_follower, background(row(list, "Bahar Ahmadi")));
		assertEquals(R.drawable.contact_invite, background(row(list, "Cyrus Nobody")));
		// A completed sync writes a non-empty update time.
		assertTrue(((TextView) list.findViewById(R.id.updateTime)).getText().length() > 0);

		// a new entry in the phone book is taken in by the refresh item, and the marks of the sync stay
		PhoneBook.contacts.add(new Object[] {4, "Dara New"});
		shadowOf(list).clickMenuItem(R.id.refresh_contacts);
		ListView lv = (ListView) list.findViewById(R.id.contact_lv);
		// The refresh item rereads the phone book, so the count goes from 3 to 4.
		Accounts.waitFor(() -> lv.getAdapter().getCount() == 4);
		assertEquals(R.drawable.red_follower, background(row(list, "Ali Karimi")));
		assertEquals(R.drawable.contact_invite, background(row(list, "Dara New")));
	}

	@Test
	public void searchNarrowsTheListByName() {
		ContactsList list = open();
		list.dorefresh(null); // a sync that is then declined leaves the search box usable
		ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();
		assertTrue(list.findViewById(R.id.search_txt).isEnabled());
		ListView lv = (ListView) list.findViewById(R.id.contact_lv);
		((EditText) list.findViewById(R.id.search_txt)).setText("bahar");
		// Advances the main looper's clock by 300 ms so any filtering posted with a delay can run.
		// Lowercase "bahar" matching "Bahar Ahmadi" shows the search ignores case.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Accounts.waitFor(() -> lv.getAdapter().getCount() == 1);
		assertNotNull(row(list, "Bahar Ahmadi"));
		((EditText) list.findViewById(R.id.search_txt)).setText("");
		// Clearing the search box brings back all three rows.
		Accounts.waitFor(() -> lv.getAdapter().getCount() == 3);
	}

	@Test
	public void followAndUnfollowAContactWhoIsAUser() throws Exception {
		ContactsList list = synced();
		row(list, "Ali Karimi").findViewById(R.id.isAnar_btn).performClick();
		// The first click follows, which turns the mark to unfollow; the server's follower list of
		// ali must then hold me's id.
		Accounts.waitFor(() -> background(row(list, "Ali Karimi")) == R.drawable.red_unfollow);
		assertTrue(following(ali).contains(me.id));
		row(list, "Ali Karimi").findViewById(R.id.isAnar_btn).performClick();
		Accounts.waitFor(() -> background(row(list, "Ali Karimi")) == R.drawable.red_follower);
		assertFalse(following(ali).contains(me.id));
	}

	@Test
	public void inviteAContactWhoIsNotAUserBySmsOrEmail() {
		ContactsList list = synced();
		row(list, "Cyrus Nobody").findViewById(R.id.isAnar_btn).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		ListView ways = (ListView) choose.findViewById(R.id.abstract_dialog_listview);
		// Choice 0 is SMS. The number "0935-000-0000" reaches the intent as smsto:+989350000000:
		// the dashes and leading 0 are dropped and +98 is added.
		ways.performItemClick(null, 0, 0);
		Intent sms = shadowOf(list).getNextStartedActivity();
		assertEquals("smsto:+989350000000", sms.getDataString());
		assertEquals(ctx.getString(R.string.invitation_str), sms.getStringExtra("sms_body"));
		ways.performItemClick(null, 1, 1);
		// Choice 1 starts a chooser, so the mail intent is read from its EXTRA_INTENT.
		Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("cyrus@example.com", mail.getData().getSchemeSpecificPart());

		int pos = position(list, "Cyrus Nobody");
		((ListView) list.findViewById(R.id.contact_lv)).performItemClick(null, pos, pos);
		Intent toDetail = shadowOf(list).getNextStartedActivity();
		// The detail screen is built from the intent the row click started, so it receives the
		// same contact the list sent.
		ContactDetail detail = Robolectric.buildActivity(ContactDetail.class, toDetail).setup().get();
		ListView entries = (ListView) detail.findViewById(R.id.contact_lv);
		ListAdapter a = entries.getAdapter();
		// Five entries for this contact; position 4 opens mail to its address and position 2 opens
		// SMS to its number.
		assertEquals(5, a.getCount());
		entries.performItemClick(null, 4, 4);
		assertEquals("cyrus@example.com",
				((Intent) shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
		entries.performItemClick(null, 2, 2);
		assertEquals("smsto:+989350000000", shadowOf(detail).getNextStartedActivity().getDataString());
	}
}
