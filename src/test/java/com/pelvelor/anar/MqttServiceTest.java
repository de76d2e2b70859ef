package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.pelvelor.anar.services.MQTTMainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The MQTT service against the stand-in broker: what the server publishes for the signed-in user reaches the database and the screens. */
@RunWith(AppRunner.class)
public class MqttServiceTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Accounts.User me;
	private ServiceController<MQTTMainService> service;

	@Before
	public void setUp() throws Exception {
		Accounts.device(ctx);
		me = Accounts.newUser("Mina");
		Accounts.signIn(ctx, me);
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
	}

	/** Starts the service as the system does and lets the network broadcast connect it. */
	static ServiceController<MQTTMainService> connect(Context ctx) {
		ServiceController<MQTTMainService> s = Robolectric.buildService(MQTTMainService.class).create().startCommand(0, 1);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Accounts.waitFor(() -> s.get().getConnectionStatus() == MQTTMainService.MQTTConnectionStatus.CONNECTED);
		return s;
	}

	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	private Notification last() {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.reduce((a, b) -> b).orElse(null);
	}

	@Test
	public void aMessageTheOtherUserSendsIsStoredAndNotified() throws Exception {
		service = connect(ctx);
		Accounts.User sara = Accounts.newUser("Sara");
		String t = MessageJobsTest.token(sara);
		String disc = MessageJobsTest.chat("create", t, "participants[]", me.id).getString("id");
		MessageJobsTest.chat("send", t, "discussionId", disc, "body", "salam Mina", "dummyId", "d1");

		DatabaseHelper db = new DatabaseHelper(ctx);
		db.open();
		Accounts.waitFor(() -> count(db.getMessage(disc)) == 1 && last() != null);
		Cursor inbox = db.getInboxRow(disc);
		inbox.moveToFirst();
		assertEquals("Sara Tester", inbox.getString(inbox.getColumnIndex("title")));
		assertTrue(shadowOf(last()).getBigText().toString().contains("Sara Tester"));
	}
}
