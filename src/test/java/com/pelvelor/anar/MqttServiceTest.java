/*
 * Runs MQTTMainService under Robolectric against a live MQTT broker and the app's HTTP API. A
 * second test user acts through the API, and the assertions read the local database, posted
 * notifications, scheduled alarms and shared preferences. connect() is the common entry point: it
 * starts the service, sends the connectivity broadcast and waits for CONNECTED. It then keeps
 * publishing probes to the user's topic until the service broadcasts MSGRECVD, so the subscription
 * exists before any test sends a message. The tests share ctx, the signed-in user me and the
 * opened database from setUp, and tearDown destroys whatever service a test connected.
 */
package com.pelvelor.anar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelvelor.anar.asyncAbstracts.DeleteDiscussionDBAsync;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.services.MQTTMainService;
import com.pelvelor.anar.services.PullingService;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The MQTT service against the stand-in broker: what the server publishes for the signed-in user reaches the database and the screens. */
@RunWith(AppRunner.class)
public class MqttServiceTest {
	/**
	 * The Robolectric application; every service, receiver, preference and system manager used
	 * here is reached through it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private Accounts.User me;
	/**
	 * Assigned only by tests that connect, so tearDown knows which service to destroy.
	 */
	private ServiceController<MQTTMainService> service;
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		Accounts.device(ctx);
		// The helper is opened before sign-in so tests can read the stored messages and inbox rows
		// directly.
		db = new DatabaseHelper(ctx);
		db.open();
		// Each test gets a newly created user, so topics and server data from one test do not
		// reach another.
		me = Accounts.newUser("Mina");
		Accounts.signIn(ctx, me);
	}

	@After
	public void tearDown() {
		// Tests such as the starter and pulling tests never assign the field, so it can still be
		// null here.
		if (service != null)
			service.destroy();
	}

	/** Starts the service as the system does and lets the network broadcast connect it. */
	static ServiceController<MQTTMainService> connect(Context ctx) {
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, like a first start by
		// the system.
		ServiceController<MQTTMainService> s = Robolectric.buildService(MQTTMainService.class).create().startCommand(0, 1);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Accounts.waitFor(() -> s.get().getConnectionStatus() == MQTTMainService.MQTTConnectionStatus.CONNECTED);
		// subscribing follows the connection: probe the user's topic until the service reports a message
		boolean[] heard = {false};
		// Listens for the action the service broadcasts after handling an arriving message; any
		// message counts, including probes.
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				heard[0] = true;
			}
		}, new IntentFilter("com.pelvelor.anar.MSGRECVD"));
		try {
			// A nanoTime suffix keeps the client id unique, so the probe does not take over the
			// service's session or an earlier probe's. The intruder in the keep-alive test relies
			// on the broker doing exactly that for a repeated id.
			MqttClient probe = new MqttClient("tcp://notif.broker.example:1883", "probe" + System.nanoTime(), new MemoryPersistence());
			probe.connect();
			// Same TOPICS/SINGLE/<userId>/ prefix that the watcher in the first test subscribes to
			// with a trailing #.
			String topic = "TOPICS/SINGLE/" + new UserDetails(ctx).returnUserId() + "/Probe";
			Accounts.waitFor(() -> {
				try {
					// Each pass publishes a new non-retained QoS 1 payload. A probe sent before
					// the service subscribed is simply lost, and the next pass tries again after
					// 50 ms.
					probe.publish(topic, ("{\"n\":" + System.nanoTime() + "}").getBytes(), 1, false);
					Thread.sleep(50);
				} catch (Exception e) {
					// The condition lambda cannot throw checked exceptions, so they are wrapped.
					throw new RuntimeException(e);
				}
				return heard[0];
			});
			probe.disconnect();
		} catch (MqttException e) {
			throw new RuntimeException(e);
		}
		return s;
	}

	/**
	 * Closes the cursor after reading its size, so conditions that call it repeatedly do not leave
	 * cursors open. The cursor cannot be used after this call.
	 */
	static int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * reduce((a, b) -> b) keeps the final element of the shadow's notification list, which is the
	 * latest one posted. It returns null when nothing has been posted.
	 */
	private Notification last() {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.reduce((a, b) -> b).orElse(null);
	}

	/** Whether a notification would open the screen with that extra. */
	private boolean opens(Class<?> screen, String key, String value) {
		// Unwraps each notification's content PendingIntent through its shadow to get the saved
		// Intent. A match needs both the target class name and the string extra. value.equals also
		// handles an Intent that lacks the extra.
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.map(n -> shadowOf(n.contentIntent).getSavedIntent())
				.anyMatch(i -> i.getComponent().getClassName().equals(screen.getName()) && value.equals(i.getStringExtra(key)));
	}

	@Test
	public void aMessageTheOtherUserSendsIsStoredAndNotified() throws Exception {
		service = connect(ctx);
		// Paho calls the listener on its own thread while the test thread reads the list, so a
		// copy-on-write list is used.
		List<String[]> seen = new CopyOnWriteArrayList<>();
		MqttClient watcher = new MqttClient("tcp://notif.broker.example:1883", "watcher" + System.nanoTime(), new MemoryPersistence());
		watcher.connect();
		// Records the exact topic and payload the broker delivered for this user, so the same
		// delivery can be replayed into the service below.
		watcher.subscribe("TOPICS/SINGLE/" + me.id + "/#", (topic, m) -> seen.add(new String[] {topic, new String(m.getPayload(), "UTF-8")}));
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = MessageJobsTest.chat("create", t, "participants[]", me.id).getString("id");
		MessageJobsTest.chat("send", t, "discussionId", disc, "body", "salam Mina", "dummyId", "d1");

		// Waits for both the stored message and a posted notification, because they may not
		// complete together.
		Accounts.waitFor(() -> count(db.getMessage(disc)) == 1 && last() != null);
		Cursor inbox = db.getInboxRow(disc);
		inbox.moveToFirst();
		// An account created as "Sara" has the full name "Sara Tester" on the server, and the
		// inbox takes its title from it.
		assertEquals("Sara Tester", inbox.getString(inbox.getColumnIndex("title")));
		assertTrue(shadowOf(last()).getBigText().toString().contains("Sara Tester"));
		// The current title is kept, so the replay below can be shown to post nothing new.
		String title = shadowOf(last()).getContentTitle().toString();

		// the broker hands the same message over again: it is neither stored nor notified twice
		Accounts.waitFor(() -> seen.size() == 1);
		// The watcher disconnects before the replay, so the recorded entry stays the only one.
		watcher.disconnect();
		// The recorded topic and bytes are passed straight to the callback at QoS 1, not retained,
		// as a repeated broker delivery would arrive.
		service.get().publishArrived(seen.get(0)[0], seen.get(0)[1].getBytes("UTF-8"), 1, false);
		// The sleep gives background work from the replay time to finish, and the idle then runs
		// anything it posted to the main thread, before the assertions.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(db.getMessage(disc)));
		assertEquals(title, shadowOf(last()).getContentTitle().toString());

		// a payload that is no JSON is dropped, and the wake lock taken for it is let go
		service.get().publishArrived(seen.get(0)[0], "no json".getBytes("UTF-8"), 1, false);
		// The latest wake lock is the one created for the bad payload, so it must be released even
		// though parsing failed.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void keepAlivePingsAndALostConnectionIsMadeAgain() throws Exception {
		service = connect(ctx);
		// After connecting, the next scheduled alarm is the keep-alive ping.
		ShadowAlarmManager.ScheduledAlarm ping = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, ping.type);
		assertEquals("com.pelvelor.anar.PING", shadowOf(ping.operation).getSavedIntent().getAction());
		// The trigger time must be about 30 s ahead with a 5 s tolerance. For example, a trigger
		// at now + 31000 ms gives |1000| < 5000 and passes.
		assertTrue(Math.abs(ping.triggerAtTime - System.currentTimeMillis() - 30000) < 5000);
		// Fires the PendingIntent as the alarm would, then idles the looper so the PING broadcast
		// is delivered before the status is read.
		ping.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MQTTMainService.MQTTConnectionStatus.CONNECTED, service.get().getConnectionStatus());

		// a second client with the device's id takes the connection over; the service gets it back
		MqttClient intruder = new MqttClient("tcp://notif.broker.example:1883", new NetworkHandler(ctx).generateClientId(), new MemoryPersistence());
		intruder.connect();
		// The intruder being dropped in turn shows that the service reconnected with the same id.
		Accounts.waitFor(() -> !intruder.isConnected());
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = MessageJobsTest.chat("create", t, "participants[]", me.id).getString("id");
		MessageJobsTest.chat("send", t, "discussionId", disc, "body", "still there?", "dummyId", "d1");
		// The message arriving shows the service subscribed again after reconnecting.
		Accounts.waitFor(() -> count(db.getMessage(disc)) == 1);
	}

	@Test
	public void theStarterStartsTheServiceOnBootAndNetworkChanges() {
		// getNextStartedService consumes the record it returns, so each pass of the loop checks
		// only the start caused by its own broadcast.
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION}) {
			ctx.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(MQTTMainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		}
	}

	@Test
	public void pullingServiceSetsARepeatingGetNewAlarm() {
		// Only created, because onStartCommand is called directly below so that its return value
		// can be checked.
		ServiceController<PullingService> pulling = Robolectric.buildService(PullingService.class).create();
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		assertEquals(Service.START_NOT_STICKY, pulling.get().onStartCommand(new Intent(), 0, 1));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// Elapsed-realtime alarms count from boot and are unaffected by wall-clock changes; the
		// wakeup variant wakes the device.
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// 5 * 60 * 1000 = 300000 ms, so the broadcast repeats every five minutes.
		assertEquals(5 * 60 * 1000, alarm.interval);
		assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
		assertEquals("Get New", shadowOf(alarm.operation).getSavedIntent().getAction());
	}

	private int notifications() {
		// Counts every notification posted through the shadow NotificationManager.
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void notificationsForFollowsAndCommentsHonourThePreference() throws Exception {
		service = connect(ctx);
		Accounts.User sara = Accounts.newUser("Sara");
		// mine is the token the app holds for the signed-in user, read the same way the app reads
		// it.
		String t = Accounts.token(sara), mine = new OAuthHandler(ctx).tokenReturn();
		// commit writes synchronously, so the service already sees the switch off when the message
		// arrives.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("receiveNotifications", false).commit();
		String disc = MessageJobsTest.chat("create", t, "participants[]", me.id).getString("id");
		MessageJobsTest.chat("send", t, "discussionId", disc, "body", "quiet", "dummyId", "d1");
		Accounts.waitFor(() -> count(db.getMessage(disc)) == 1);
		// The message is stored even with notifications switched off; only the notification is
		// suppressed.
		assertEquals(0, notifications());

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("receiveNotifications", true).commit();
		Accounts.post(Accounts.API + "user/follow?access_token=" + t, "userId", me.id);
		Accounts.waitFor(() -> notifications() == 1);
		// sFollowCount is a static counter in the service and reads 1 after this single follow.
		assertEquals(1, MQTTMainService.sFollowCount);
		assertTrue(opens(UserProfile.class, "userId", sara.id));

		Accounts.post(Accounts.API + "post/add?access_token=" + mine, "body", "my day", "circle", "2");
		// The user has exactly one post, so index 0 of the fetch is the one just added.
		String post = new JSONObject(Accounts.post(Accounts.API + "post/fetch?access_token=" + mine)).getJSONArray("posts").getJSONObject(0).getString("id");
		Accounts.post(Accounts.API + "comment/add?access_token=" + t, "postId", post, "body", "nice");
		Accounts.waitFor(() -> notifications() == 2);
		assertTrue(opens(SinglePost.class, "postID", post));

		// someone in the synced contacts joins
		String email = "newcomer" + System.nanoTime() + "@mail.example";
		Accounts.post(Accounts.API + "contacts/sync?access_token=" + mine, "contacts[0][type]", "Email", "contacts[0][value]", email);
		// The phone number is unique per run: nanoTime / 1000 % 10^7 is padded to seven digits.
		// For example, 1234 gives 0001234, and the full number is 9350001234.
		String joined = new JSONObject(Accounts.post(Accounts.API + "user/signup", "email", email, "password", "secret1", "firstName", "Nima",
				"lastName", "Tester", "gender", "1", "numberCode", "98", "number", "935" + String.format("%07d", System.nanoTime() / 1000 % 10000000),
				"clientId", "other")).getJSONObject("user").getString("id");
		// The contact's signup is the third notification, after the follow and the comment.
		Accounts.waitFor(() -> notifications() == 3);
		assertTrue(opens(UserProfile.class, "userId", joined));
	}

	/** The other user puts the device's user into a group; returns its id once its messages arrive. */
	private String joinedGroup(String t) throws Exception {
		// The group has a title and two participants besides its creator: the device user and a
		// third account.
		String group = MessageJobsTest.chat("create", t, "title", "Team", "participants[]", me.id, "participants[]", Accounts.newUser("Reza").id).getString("id");
		// The group counts as followed once its inbox row exists and its id appears in the stored
		// topics string; contains allows for other ids in that string.
		Accounts.waitFor(() -> count(db.getInboxRow(group)) == 1 && ctx.getSharedPreferences("anar_topics", 0).getString("topics", "").contains(group));
		// the server's Subscribe is handled on a worker: send until the group's messages come through
		String[] sent = {"one"};
		Accounts.waitFor(() -> {
			try {
				MessageJobsTest.chat("send", t, "discussionId", group, "body", sent[0], "dummyId", "d");
				sent[0] += "!";
				Thread.sleep(200);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Any stored group message proves the subscription works; retries that arrive later
			// only raise the count.
			return count(db.getMessage(group)) > 0;
		});
		return group;
	}

	/** Sends a group message and gives the broker time to deliver it: true if the device stored it. */
	private boolean arrives(String t, String group) throws Exception {
		// Messages already stored before this call are taken as the baseline, so only the new one
		// counts.
		int before = count(db.getMessage(group));
		MessageJobsTest.chat("send", t, "discussionId", group, "body", "later", "dummyId", "d2");
		// Absence cannot be waited for, so a fixed second is allowed for delivery, then pending
		// main-thread work runs before the count is compared.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		return count(db.getMessage(group)) > before;
	}

	@Test
	public void aGroupDeletedOnTheDeviceIsNoLongerFollowed() throws Exception {
		service = connect(ctx);
		String t = Accounts.token(Accounts.newUser("Sara"));
		String group = joinedGroup(t);
		// Deletes the discussion through the app's own asynchronous task, the same path a user
		// deletion takes.
		new DeleteDiscussionDBAsync(ctx).execute(group);
		Accounts.waitFor(() -> count(db.getInboxRow(group)) == 0);
		// Lets any main-thread work following the deletion run before the test sends to the group.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(arrives(t, group));
	}

	@Test
	public void logoutDropsTheUsersAndTheGroupTopics() throws Exception {
		service = connect(ctx);
		String t = Accounts.token(Accounts.newUser("Sara"));
		String group = joinedGroup(t);
		// The Unsubscribe broadcast, with the user's id as its extra, is what the app sends on
		// logout.
		ctx.sendBroadcast(new Intent("Unsubscribe").putExtra("user_id", me.id));
		shadowOf(Looper.getMainLooper()).idle();
		// After unsubscribing, a follow must neither count nor notify, which the assertion on
		// sFollowCount checks.
		Accounts.post(Accounts.API + "user/follow?access_token=" + t, "userId", me.id);
		assertFalse(arrives(t, group));
		assertEquals(0, MQTTMainService.sFollowCount);
	}

	@Test
	public void aGapInTheSequenceIsFilledFromTheServer() throws Exception {
		Accounts.User sara = Accounts.newUser("Sara");
		String t = Accounts.token(sara);
		String disc = MessageJobsTest.chat("create", t, "participants[]", me.id).getString("id");
		MessageJobsTest.chat("send", t, "discussionId", disc, "body", "m1", "dummyId", "d1");
		// Opening the discussion screen loads m1 while no MQTT service is running.
		Discussion d = MessageJobsTest.open(disc, "Sara Tester", false);
		Accounts.waitFor(() -> count(db.getMessage(disc)) == 1);
		d.finish();
		// m2 is sent while no service exists, so no MQTT delivery of it can reach the device.
		MessageJobsTest.chat("send", t, "discussionId", disc, "body", "m2", "dummyId", "d2");

		service = connect(ctx);
		MessageJobsTest.chat("send", t, "discussionId", disc, "body", "m3", "dummyId", "d3");
		// All three must be stored: m3 comes over MQTT, and m2 can only come from the server
		// filling the gap before m3.
		Accounts.waitFor(() -> count(db.getMessage(disc)) == 3);
		Cursor c = db.getMessage(disc);
		List<String> bodies = new ArrayList<>();
		while (c.moveToNext())
			bodies.add(c.getString(c.getColumnIndex("lastm_body")));
		c.close();
		// Sorted because the order of stored rows is not part of the assertion.
		Collections.sort(bodies);
		assertEquals(List.of("m1", "m2", "m3"), bodies);
		assertEquals(3, db.getLastSequence(disc));
	}

	@Test
	public void groupsInTheInboxAreFollowedFromTheStart() throws Exception {
		String t = Accounts.token(Accounts.newUser("Sara"));
		String group = MessageJobsTest.chat("create", t, "title", "Team", "participants[]", me.id, "participants[]", Accounts.newUser("Reza").id)
				.getString("id");
		// Starting the home screen loads the inbox, which records the group's topic before the
		// service exists.
		ListView inbox = MessageJobsTest.inbox(Robolectric.buildActivity(AnarContainer.class).setup().get());
		Accounts.waitFor(() -> MessageJobsTest.rows(inbox).size() == 1);
		// The stored topics string equals exactly this group's id, because it is the only group.
		assertEquals(group, ctx.getSharedPreferences("anar_topics", 0).getString("topics", ""));

		service = connect(ctx);
		MessageJobsTest.chat("send", t, "discussionId", group, "body", "welcome", "dummyId", "d1");
		// The message arrives only if the service subscribed to the stored topic when it started.
		Accounts.waitFor(() -> count(db.getMessage(group)) == 1);
	}
}
