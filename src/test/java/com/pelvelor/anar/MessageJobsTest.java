package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvelor.anar.dataUtils.SlidingTabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Messages: the inbox, chats and groups, between the signed-in device and a second user acting on the server over HTTP. */
@RunWith(AppRunner.class)
public class MessageJobsTest {
	static final String CHAT = "http://chatservice.example/apps/appchat/discussion/";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Accounts.User me;

	@Before
	public void setUp() throws Exception {
		Accounts.device(ctx);
		ctx.getSharedPreferences("first_run", 0).edit().putString("state", "FALSE").commit();
		me = Accounts.newUser("Mina");
		Accounts.signIn(ctx, me);
	}

	/** The other user's own session on the server. */
	static String token(Accounts.User u) throws Exception {
		return new JSONObject(Accounts.post(Accounts.API + "user/login", "email", u.email, "password", u.password, "clientId", "other")).getString("access_token");
	}

	static JSONObject chat(String call, String token, String... form) throws Exception {
		return new JSONObject(Accounts.post(CHAT + call + "?access_token=" + token, form));
	}

	/** The texts of each row (name and last message) as the list shows them. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItemViewType(i) < 0)
				continue;
			android.view.View v = a.getView(i, null, list);
			TextView name = (TextView) v.findViewById(R.id.notifdrawer_default_text_name), body = (TextView) v.findViewById(R.id.notifdrawer_default_text_status);
			out.add(name.getText() + ": " + body.getText());
		}
		return out;
	}

	private ListView inbox(AnarContainer home) {
		((SlidingTabLayout) home.findViewById(R.id.sliding_tabs)).getChildAt(1).performClick();
		Fragment container = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		Accounts.waitFor(() -> container.getChildFragmentManager().findFragmentByTag("messageFragment") != null
				&& container.getChildFragmentManager().findFragmentByTag("messageFragment").getView() != null);
		return (ListView) container.getChildFragmentManager().findFragmentByTag("messageFragment").getView().findViewById(R.id.message_listview);
	}

	@Test
	public void inboxListsTheChatsTheOtherUserStarted() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = token(sara);
		String disc = chat("create", t, "participants[]", me.id).getString("id");
		assertEquals("success", chat("send", t, "discussionId", disc, "body", "salam Mina", "dummyId", "d1").getString("status"));

		AnarContainer home = Robolectric.buildActivity(AnarContainer.class).setup().get();
		ListView list = inbox(home);
		Accounts.waitFor(() -> rows(list).size() == 1);
		assertEquals("Sara Tester: salam Mina", rows(list).get(0));
	}
}
