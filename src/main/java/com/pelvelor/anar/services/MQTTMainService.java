package com.pelvelor.anar.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttNotConnectedException;
import com.ibm.mqtt.MqttPersistence;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;
import com.pelvelor.anar.AnarContainer;
import com.pelvelor.anar.Constants;
import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.Discussion;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.SinglePost;
import com.pelvelor.anar.UserProfile;
import com.pelvelor.anar.asyncAbstracts.DeleteUserAsync;
import com.pelvelor.anar.asyncAbstracts.InsertInboxAsync;
import com.pelvelor.anar.asyncAbstracts.InsertMQTTWrapper;
import com.pelvelor.anar.asyncAbstracts.RenameDBDiscussionAsync;
import com.pelvelor.anar.asyncAbstracts.WriteUsersToDBAsync;
import com.pelvelor.anar.dataUtils.FaCalendar;
import com.pelvelor.anar.dataUtils.NotificationTextMaker;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.receiver.NetworkStateChangeReceiver;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the incoming MQTT messages.
 *
 */
public class MQTTMainService extends Service implements MqttSimpleCallback {
    // Notification counters for SINGLE group
    public static int       sNotificationCount = 0;
    public static int       sFollowCount = 0;
    public static int       discussionID = -1;

    // Used for caching notifications
    private Hashtable<String, Integer> notifCache = new Hashtable<>();

    // Connection status of the push service. Visible elsewhere via getConnectionStatus()
    private MQTTConnectionStatus connectionStatus = MQTTConnectionStatus.INITIAL;

    // MqttPersistence obj used in persistence
    // Null means no persistence store is used
    private MqttPersistence usePersistence = null;

    // MQTT client object used to communicate with the MQTT server
    private IMqttClient mqttClient = null;

    // Custom local binder
    private MQTTMainService.LocalBinder<MQTTMainService> mBinder;

    // NotificationTextMaker object
    private NotificationTextMaker notifMaker;

    // Reference to the BackgroundDataChangeIntentReceiver receiver object
    private BackgroundDataChangeIntentReceiver dataEnabledReceiver;

    private FaCalendar faCalendar;

    private UserDetails             userDetails;                // User object
    NetworkHandler                  networkHandlerMQTTObj;      // Network Handler object
    // OAuthHandler object
    private OAuthHandler            oAuthHandlerMqttObj;

    // PingSender object used for scheduling pingers
    private PingSender              pingSender;

    // Used for storing cache data
    private Hashtable<String, String> dataCache = new Hashtable<>();

    // Database object
    private DatabaseHelper  dbHelper;

    // Used for handling inbox ringtones
    private MediaPlayer mp;

    // onCreate method for the Service
    @Override
    public void onCreate() {
        super.onCreate();

        connectionStatus = MQTTConnectionStatus.INITIAL;

        // Instantiate LocalBinder
        mBinder = new LocalBinder<>(this);

        // Initialize Notifications object
        notifMaker = new NotificationTextMaker(this);

        // Initialize database object
        dbHelper = new DatabaseHelper(this);

        // Initialize background data listener
        dataEnabledReceiver = new BackgroundDataChangeIntentReceiver();
        registerReceiver(dataEnabledReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Initialize the Connection parameters to the broker
        defineConnectionToBroker("notif.broker.example");

        userDetails = new UserDetails(this);           // Initialize userDetails Object
        networkHandlerMQTTObj = new NetworkHandler(this);   // Initialize networkHandlerMQTTObj object

        faCalendar = new FaCalendar(this);

        // Initialize the OAuthHandler object
        oAuthHandlerMqttObj = new OAuthHandler(this);


        if (userDetails.returnUserId() != null) {      // User id is known
            String general_subscribe_topic = "TOPICS/SINGLE/".concat(userDetails.returnUserId()).concat("/#");
            topicsArray = new String[2];
            topicsArray[0] = general_subscribe_topic;
            topicsArray[1] = "TOPICS/BROADCAST/GenericMessage";
        } else {
            topicsArray = new String[1];
            topicsArray[0] = "TOPICS/BROADCAST/GenericMessage";
        }
        // Logout Intent-filter
        IntentFilter unsubFilter = new IntentFilter("Unsubscribe");
        BroadcastReceiver unsubBroadcast = new LogoutReceiver();
        registerReceiver(unsubBroadcast, unsubFilter);

        // Discussion topics Intent-filter
        IntentFilter subDiscTopicFilter = new IntentFilter("subscribe disc topics");
        subDiscTopicFilter.addAction("unsubscribe disc topics");
        BroadcastReceiver groupChatTopicsCast = new GroupChatTopicsReceiver();
        registerReceiver(groupChatTopicsCast, subDiscTopicFilter);

        mp = MediaPlayer.create(this, R.raw.pling);
        mp.setVolume(1, 1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (Build.VERSION.SDK_INT == 14) {
            // Restart service in one second
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent =
                PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

            super.onTaskRemoved(rootIntent);
        }
    }

    /************************************************************************/
    /*    METHODS - core Service lifecycle methods                          */
    /************************************************************************/

    // Service started from network state change
    synchronized void handleStart(Intent intent, int startId) {
        if (mqttClient == null) {
            stopSelf();
        } else if (!networkHandlerMQTTObj.isOnline()) {
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_DATADISABLED;
            broadcastServiceStatus("Not connected - background data disabled");
        } else {
            // Re-broadcast current status
            rebroadcastStatus();

            // Re-broadcast received messages
            rebroadcastReceivedMessages();

            if (!isAlreadyConnected()) {
                // Set status
                connectionStatus = MQTTConnectionStatus.CONNECTING;

                // Connect to the MQTT server
                if (networkHandlerMQTTObj.isOnline()) {
                    if (connectToBroker()) {
                        for (String desiredTopic : topicsArray) {
                            // Subscribe to desired topic
                            subscribeToTopic(desiredTopic);
                        }
                    }
                // No network connection is available
                } else {
                    // Set connection
                    connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
                    // Display current status
                    broadcastServiceStatus("Waiting for network connection");
                }
            }

            // Register ping sender and receiver on condition that the pingSender is null
            if (pingSender == null) {
                pingSender = new PingSender();
                registerReceiver(pingSender, new IntentFilter("com.pelvelor.anar.PING"));
            }
        }
    }

    // Unsubscribes user from all topics passed by
    public void unSubscribeAll(String user) {
        // Retrieve userDetails object
        userDetails = new UserDetails(getApplicationContext());
        // Subscription topic string
        String general_subscribe_topic = "TOPICS/SINGLE/" + user + "/#";
        // Unsubscribe from all topics before deleting from db
        // General Subscriptions
        unsubscribeFromTopic(general_subscribe_topic);
        unsubscribeFromTopic("TOPICS/BROADCAST/GenericMessage");
        // Clear notification area
        NotificationManager anarNotification =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        anarNotification.cancelAll();
        // Broadcast Intent
        Intent setNewNotificationFlag = new Intent("clear notif text");
        sendBroadcast(setNewNotificationFlag);

        DatabaseHelper dbHelper = new DatabaseHelper(getBaseContext());
        dbHelper.open();
        // Discussion topics retrieved from group table
        Cursor cursor = dbHelper.getGroups();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Group: GROUP
                String topic = "TOPICS/GROUP/discussion/" +
                    cursor.getString(cursor.getColumnIndex("conversation_id")) + "/#";
                unsubscribeFromTopic(topic);
                // Move cursor
                cursor.moveToNext();
            }
        }
        dbHelper.close();
    }

    // Simple broadcaster for connection status
    private void broadcastServiceStatus(String statusDescription) {

        // Logcat
        Log.v("connectionStatus", statusDescription);

        // Create an intent to communicate with receiver
        Intent broadcastIntent = new Intent(this, NetworkStateChangeReceiver.class);
        // Add intent action
        broadcastIntent.setAction("com.pelvelor.anar.STATUS");
        // Add intent data
        broadcastIntent.putExtra("com.pelvelor.anar.STATUS_MSG", statusDescription);
        // Send broadcast
        sendBroadcast(broadcastIntent);
    }

    // Simple broadcaster for messages received from server
    private void broadcastReceivedMessage(String topic, String message) {
        // Create an intent to communicate with receiver
        Intent broadcastIntent = new Intent();
        // Add intent action
        broadcastIntent.setAction("com.pelvelor.anar.MSGRECVD");
        // Add topic data
        broadcastIntent.putExtra("com.pelvelor.anar.MSGRECVD_TOPIC", topic);
        // Add message body data
        broadcastIntent.putExtra("com.pelvelor.anar.MSGRECVD_MSGBODY", message);
        // Send broadcast
        sendBroadcast(broadcastIntent);
    }

    // Sends a notification message to the user
    private void notifyUser(int type, JSONObject mqttJSON) {
        try {
            // New comment
            if (type == 1) {
                // Notification handler
                int count = handleNotifCache(mqttJSON.getJSONObject("post").getString("id").concat("-1"));
                if (oAuthHandlerMqttObj.tokenReturn() != null) {
                    // Create notification
                    createPushNotif(mqttJSON.getJSONObject("post").getString("id").concat("1"),
                            getString(R.string.mqtt_new_comment_received),
                            notifMaker.createCommentNotif(mqttJSON), count, SinglePost.class,
                            "postID", mqttJSON.getJSONObject("post").getString("id"));
                }
            // Like post
            } else if (type == 2) {
                // Notification handler
                int count = handleNotifCache(mqttJSON.getJSONObject("post").getString("id").concat("-2"));
                if (oAuthHandlerMqttObj.tokenReturn() != null) {
                    // Create notification
                    createPushNotif(mqttJSON.getJSONObject("post").getString("id").concat("2"),
                        getString(R.string.mqtt_new_like_received),
                            notifMaker.createLikeNotif(mqttJSON), count, SinglePost.class,
                            "postID", mqttJSON.getJSONObject("post").getString("id"));
                }
            // Follow user
            } else if (type == 3) {
                // Notification handler
                int count = handleNotifCache(userDetails.returnUserId());
                if (oAuthHandlerMqttObj.tokenReturn() != null) {
                    // Create notification
                    createPushNotif(userDetails.returnUserId(),
                        getString(R.string.mqtt_new_follower_received),
                            notifMaker.createFollowerNotif(mqttJSON), count, UserProfile.class,
                            "userId", mqttJSON.getJSONObject("follower").getString("id"));
                }
            // New message
            } else if (type == 4) {
                // New inbox obj
                dbHelper.open();
                Cursor c = dbHelper.getInboxRow(mqttJSON.getJSONObject("discussion").getString("id"));
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    boolean isGroup, canReply;
                    if (c.getInt(c.getColumnIndex("discussionType")) == 2) {
                        isGroup = true;
                    } else {
                        isGroup = false;
                    }
                    if (c.getInt(c.getColumnIndex("canReply")) == 1) {
                        canReply = true;
                    } else {
                        canReply = false;
                    }
                    String convoIdStr = mqttJSON.getJSONObject("discussion").getString("id");
                    // Notification handler
                    int count = handleNotifCache(convoIdStr);
                    if (oAuthHandlerMqttObj.tokenReturn() != null) {
                        // Create notification
                        createPushNotif(convoIdStr,
                                getString(R.string.mqtt_new_message_received),
                                notifMaker.createMessageNotif(mqttJSON, c), count, Discussion.class,
                                "convoId", convoIdStr, "name",
                                c.getString(c.getColumnIndex("title")), "isGroup",
                                isGroup, "canReply", canReply);
                    }
                }
            // Generic broadcast message
            } else if (type == 5) {
                if (oAuthHandlerMqttObj.tokenReturn() != null) {
                    // Create notification
                    createPushNotif(mqttJSON.getJSONObject("message").getString("title"),
                            mqttJSON.getJSONObject("message").getString("body"));
                }
            // YouJoined object
            } else if (type == 6) {
                boolean z = mqttJSON.getJSONObject("discussion").getJSONObject("info").
                        getInt("discussionType") == 2;
                if (oAuthHandlerMqttObj.tokenReturn() != null) {
                    // Create notification
                    createPushNotif(getString(R.string.mqtt_new_message_group),
                        notifMaker.createGroupNotif(mqttJSON), Discussion.class,
                        "convoId", mqttJSON.getJSONObject("discussion").getString("id"),
                        "name", mqttJSON.getJSONObject("discussion").getJSONObject("info")
                            .getString("title"), "isGroup", z);
                }
            // Joined user to contacts
            } else if (type == 7) {
                if (oAuthHandlerMqttObj.tokenReturn() != null) {
                    // Create notification
                    createPushNotif(mqttJSON.getJSONObject("user").getString("id"),
                        getString(R.string.notification_newcontact_title),
                            notifMaker.createNewContactNotif(mqttJSON), 1, UserProfile.class,
                            "userId", mqttJSON.getJSONObject("user").getString("id"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Creates a push notification that opens a single activity upon tap
    private void createPushNotif(String id, String title,
        String body, int count, Class<?> intentClass, String extraKey, String extraValue) {
        // Instantiate the notification
        final NotificationManager anarNotification =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        // Set ticker and content title
        notification.setTicker(faCalendar.translateNumber(String.valueOf(count)) + " " + title);
        notification.setContentTitle(faCalendar.translateNumber(String.valueOf(count)) + " " + title);
        // Set content text
        notification.setContentText(body);
        // Set icon
        notification.setSmallIcon(R.drawable.notif_icon);
        // Set style
        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // Set default sound and lights
        notification.setDefaults(
            Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        // Intent that starts the desired intent class
        Intent notifIntent = new Intent(this, intentClass);
        notifIntent.setAction(Long.toString(System.currentTimeMillis()));
        // Data
        notifIntent.putExtra(extraKey, extraValue);
        // Send intent
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
            notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(contentIntent);
        // Set auto cancel
        notification.setAutoCancel(true);
        BigInteger bi = new BigInteger(id, 16);
        // Send notification
        anarNotification.notify(bi.intValue(), notification.build());
    }

    // Creates a push notification that opens AnarContainer upon tap
    private void createPushNotif(String title, String body) {
        // Instantiate the notification
        final NotificationManager anarNotification =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        // Set ticker and content title
        notification.setTicker(title);
        notification.setContentTitle(title);
        // Set content text
        notification.setContentText(body);
        // Set icon
        notification.setSmallIcon(R.drawable.notif_icon);
        // Set style
        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // Set default sound and lights
        notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        // Intent that starts the desired intent class
        Intent notifIntent = new Intent(this, AnarContainer.class);
        notifIntent.setAction(Long.toString(System.currentTimeMillis()));
        // Send intent
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(contentIntent);
        // Set auto cancel
        notification.setAutoCancel(true);
        // Send notification
        anarNotification.notify(0, notification.build());
    }

    // Creates a push notification that opens an activity with several extras upon tap
    private void createPushNotif(String title, String body, Class<?> intentClass,
        String extraKey, String extraValue, String secondExtraKey, String secondExtraValue,
            String thirdExtraKey, boolean thirdExtraValue) {
        // Instantiate the notification
        final NotificationManager anarNotification =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        // Set ticker and content title
        notification.setTicker(title);
        notification.setContentTitle(title);
        // Set content text
        notification.setContentText(body);
        // Set icon
        notification.setSmallIcon(R.drawable.notif_icon);
        // Set style
        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // Set default sound and lights
        notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        // Intent that starts the desired intent class
        Intent notifIntent = new Intent(this, intentClass);
        notifIntent.setAction(Long.toString(System.currentTimeMillis()));
        // Extras
        notifIntent.putExtra(extraKey, extraValue);
        notifIntent.putExtra(secondExtraKey, secondExtraValue);
        notifIntent.putExtra(thirdExtraKey, thirdExtraValue);
        // Send intent
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
            notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(contentIntent);
        // Set auto cancel
        notification.setAutoCancel(true);
        // Send notification
        anarNotification.notify(0, notification.build());
    }

    // Create notification
    private void createPushNotif(String id, String title, String body, int count,
        Class<?> intentClass, String extraKey, String extraValue, String secondExtraKey,
            String secondExtraValue, String thirdExtraKey, boolean thirdExtraValue,
                String forthExtraKey, boolean forthExtraValue) {
        // Instantiate the notification
        final NotificationManager anarNotification =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        // Set ticker and content title
        notification.setTicker(faCalendar.translateNumber(String.valueOf(count)) + " " + title);
        notification.setContentTitle(faCalendar.translateNumber(String.valueOf(count)) + " " + title);
        // Set content text
        notification.setContentText(body);
        // Set icon
        notification.setSmallIcon(R.drawable.notif_icon);
        // Set style
        notification.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // Set default sound and lights
        notification.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
        // Intent that starts the desired intent class
        Intent notifIntent = new Intent(this, intentClass);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notifIntent.setAction(Long.toString(System.currentTimeMillis()));
        // Data
        notifIntent.putExtra(extraKey, extraValue);
        notifIntent.putExtra(secondExtraKey, secondExtraValue);
        notifIntent.putExtra(thirdExtraKey, thirdExtraValue);
        notifIntent.putExtra(forthExtraKey, forthExtraValue);
        // Send intent
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
            notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(contentIntent);
        // Set auto cancel
        notification.setAutoCancel(true);
        // Notification id parsed from the hex id
        BigInteger bi = new BigInteger(id, 16);
        // Send notification
        anarNotification.notify(bi.intValue(), notification.build());
    }

    // Return the Binder
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Gets the connection status
    public MQTTConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    // Subscription topic array
    protected String[] topicsArray;

    public void generalSubscribe() {
        String general_subscribe_topic = "TOPICS/SINGLE/" + userDetails.returnUserId() + "/#";
        topicsArray = new String[1];
        topicsArray[0] = general_subscribe_topic;
        if (networkHandlerMQTTObj.isOnline()) {
            if (connectToBroker()) {
                for (String desiredTopic : topicsArray) {
                    // Subscribe to desired topic
                    subscribeToTopic(desiredTopic);
                }
            }
        } else {
            // Set connection
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
            // Display current status
            broadcastServiceStatus("Waiting for network connection");
        }
    }

    // Broadcasts connection and subscription status
    public void rebroadcastStatus() {
        String status = "";

        switch (connectionStatus) {
            case INITIAL:
                status = "Please wait for network connection";
                break;
            case CONNECTING:
                status = "Connecting...";
                break;
            case CONNECTED:
                status = "Connected";
                break;
            case NOTCONNECTED_UNKNOWNREASON:
                status = "Not connected - waiting for network connection";
                break;
            case NOTCONNECTED_USERDISCONNECT:
                status = "Disconnected";
                break;
            case NOTCONNECTED_DATADISABLED:
                status = "Not connected - background data disabled";
                break;
            case NOTCONNECTED_WAITINGFORINTERNET:
                status = "Unable to connect";
                break;
            default:
                break;
        }

        // Display current status
        broadcastServiceStatus(status);
    }

    // Connection lost to broker
    public void connectionLost() throws Exception {

        // Acquire a partial wake lock
        final PowerManager.WakeLock wl =
            ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Anar");
        wl.acquire();

        if (!networkHandlerMQTTObj.isOnline()) {
            // Set connection
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_WAITINGFORINTERNET;
            // Display current status
            broadcastServiceStatus("Connection lost - no network connection");
        // We have an internet connection - have another try at connecting
        } else {
            // Set connection
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
            // Display current status
            broadcastServiceStatus("Connection lost - reconnecting...");
            if (connectToBroker()) {
                for (String desiredTopic : topicsArray) {
                    // Subscribe to desired topic
                    subscribeToTopic(desiredTopic);
                }
            }
        }
        // Release the wake lock
        wl.release();
    }

    // Handling new message arrivals
    public void publishArrived(String topic, byte[] payloadbytes, int qos, boolean retained) {
        // Acquire a partial wake lock
        final PowerManager.WakeLock wl =
            ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Anar");
        wl.acquire();
        try {
            // Topic type (SINGLE, GROUP or BROADCAST)
            String topicPart = getTopic(topic);

            // Check if notifications are constrained, based on preference setting
            boolean notificationStatus = PreferenceManager.getDefaultSharedPreferences(this).
                getBoolean("receiveNotifications", true);

            String messageBody = new String(payloadbytes);
            // Convert string to json object
            JSONObject mqttJSON = new JSONObject(messageBody);
            // _ value
            String duplicateFlagRemoved = null;

            if (addReceivedMessageToStore(topic, messageBody)) {
                // Notify the Activity UI if it is running ...
                broadcastReceivedMessage(topic, messageBody);

                // Get _ value
                if (!mqttJSON.isNull("_")) {
                    duplicateFlagRemoved = mqttJSON.getString("_");
                }

                // If topic type is SINGLE
                if (topicPart.equals("SINGLE")) {
                    analyzeSingleMessage(getSingleChannel(topic), notificationStatus, mqttJSON, duplicateFlagRemoved);
                // If topic type is GROUP
                } else if (topicPart.equals("GROUP")) {
                    analyzeDiscussMessage(getDiscussionChannel(topic), notificationStatus, mqttJSON, duplicateFlagRemoved);
                // If topic type is BROADCAST
                } else if (topicPart.equals("BROADCAST")) {
                    analyzeBroadcastMessage(getGeneralChannel(topic), notificationStatus, mqttJSON, duplicateFlagRemoved);
                }
            }
            // Reset ping schedule
            scheduleNextPing();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Release wake lock
            wl.release();
        }
    }

    // Handle generic broadcast messages
    private void analyzeBroadcastMessage(String channel, boolean notificationStatus, JSONObject mqttJSON,
        String duplicateFlagRemoved) {
        // Message received
        if (channel.equals("GenericMessage") &&
            notificationStatus) {
            notifyUser(5, mqttJSON);
        }
    }

    // Analyzes the received message and reacts accordingly
    private void analyzeSingleMessage(String channel, boolean notificationStatus, JSONObject mqttJSON,
        String duplicateFlagRemoved) {
        // Comment object
        if (channel.equals("Comment")) {

            // Notifications count value
            try {
                sNotificationCount = mqttJSON.getInt("unreadCount");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set new notification intent
            Intent setNewNotificationFlag = new Intent("new notifs");
            // Send intent to notification
            sendBroadcast(setNewNotificationFlag);

            // Create new intent and broadcast the Comment
            try {
                final Intent newCMT = new Intent(mqttJSON.getJSONObject("post").getString("id"));
                // Put the comment obj value
                newCMT.putExtra("COMMENT_JSON", mqttJSON.toString());
                sendBroadcast(newCMT);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Notification handler
            if (notificationStatus) {
                notifyUser(1, mqttJSON);
            }
        // LikePost object
        } else if (channel.equals("LikePost")) {

            // Notifications count value
            try {
                sNotificationCount = mqttJSON.getInt("unreadCount");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set new notification intent
            Intent setNewNotificationFlag = new Intent("new notifs");
            // Send intent to notification
            sendBroadcast(setNewNotificationFlag);

            // Notification handler
            if (notificationStatus) {
                notifyUser(2, mqttJSON);
            }
        // FollowUser object
        } else if (channel.equals("FollowUser")) {

            // Followers count
            try {
                sFollowCount = mqttJSON.getInt("unreadCount");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Set new notification intent
            Intent setNewNotificationFlag = new Intent("new followers");
            // Send intent to notification
            sendBroadcast(setNewNotificationFlag);

            // Notification handler
            if (notificationStatus) {
                notifyUser(3, mqttJSON);
            }
        // Subscribe object
        } else if (channel.equals("Subscribe")) {
            try {
                // Get topic string
                String subscribeTopic = mqttJSON.getString("topic");
                subscribeTopic = subscribeTopic.replace("\\", " ").trim();

                // Call subscription process
                Subscribtion task = new Subscribtion(1);
                task.execute(new String[]{subscribeTopic});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // Unsubscribe object
        } else if (channel.equals("Unsubscribe")) {
            try {
                // Get topic string
                String unSubscribeTopic = mqttJSON.getString("topic").replace("\\", " ").trim();
                // Call unSubscription process
                Subscribtion task = new Subscribtion(2);
                task.execute(new String[]{unSubscribeTopic});
            } catch (JSONException e) {
                e.printStackTrace();
            }
        // YouJoined object
        } else if (channel.equals("YouJoined")) {
            // Call inbox save process
            InsertInbox task = new InsertInbox(this);
            task.execute(new String[]{mqttJSON.toString()});

            // Notification handler
            if (notificationStatus) {
                notifyUser(6, mqttJSON);
            }
        // New2ParticipantMessage object
        } else if (channel.equals("New2ParticipantMessage")) {
            try {
                if (filter(mqttJSON)) {
                    String conversationId = mqttJSON.getJSONObject("discussion").getString("id");
                    BigInteger bi = new BigInteger(conversationId, 16);
                    // If notification is received from opened discussion activity
                    if (MQTTMainService.discussionID == bi.intValue()) {
                        // Clear notification cache
                        clearNotifCache(conversationId);
                        notificationStatus = false;
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // Start MediaPlayer
                        if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            mp.start();
                        }
                    }
                    // Call write message process
                    Insert task = new Insert(this, mqttJSON, notificationStatus);
                    task.execute(new String[]{conversationId, mqttJSON.getJSONObject("message").
                            getJSONObject("sender").getString("fullName"), "1",
                            mqttJSON.getJSONObject("message").toString()});
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Joined Contact User object
        } else if (channel.equals("JoinedContactUser")) {
            try {
                // Notifications count value
                sFollowCount = mqttJSON.getInt("unreadCount");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set new notification intent
            Intent setNewNotificationFlag = new Intent("new followers");
            // Send intent to notification
            sendBroadcast(setNewNotificationFlag);
            // Notification handler
            if (notificationStatus) {
                notifyUser(7, mqttJSON);
            }
            new UpdateNewContact().execute(mqttJSON);
        }
    }

    // Handle messages belonging to group chats
    private void analyzeDiscussMessage(String channel, boolean notificationStatus, JSONObject mqttJSON,
        String duplicateFlagRemoved) {
        try {
            // NewMessage object
            if (channel.equals("NewMessage")) {
                if (filter(mqttJSON)) {
                    String conversationId = mqttJSON.getJSONObject("discussion").getString("id");
                    BigInteger bi = new BigInteger(conversationId, 16);
                    // If notification is received from opened discussion activity
                    if (MQTTMainService.discussionID == bi.intValue()) {
                        // Clear notification cache
                        clearNotifCache(conversationId);
                        notificationStatus = false;
                        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // Start MediaPlayer
                        if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            mp.start();
                        }
                    }
                    // Call write message process
                    Insert task = new Insert(this, mqttJSON, notificationStatus);
                    task.execute(new String[]{conversationId, null, null, mqttJSON.getJSONObject("message").toString()});
                }
            // UserJoined object
            } else if (channel.equals("UserJoined")) {
                // Call write user process
                WriteUser task = new WriteUser("SINGLE", getApplicationContext());
                task.execute(new String[]{mqttJSON.getJSONObject("discussion").getString("id"), mqttJSON.getJSONObject("user").toString()});
            // UserLeft object
            } else if (channel.equals("UserLeft")) {
                // Call delete user process
                DeleteUser task = new DeleteUser(new DatabaseHelper(this));
                task.execute(mqttJSON.getJSONObject("discussion").getString("id"),
                    mqttJSON.getJSONObject("user").getString("id"));
            // TitleChanged object
            } else if (channel.equals("TitleChanged") && !duplicateFlagRemoved.equals(
                userDetails.returnUserId())) {
                // Call rename group process
                RenameDBDiscussionAsync task = new RenameDBDiscussionAsync(this);
                task.execute(new String[]{mqttJSON.getJSONObject("discussion").getString("id"),
                    mqttJSON.getJSONObject("discussion").getString("title")});
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the client for the connection to the broker
    private void defineConnectionToBroker(String brokerHostName) {
        String mqttConnSpec = "tcp://" + brokerHostName + "@" + 1883;

        try {
            // Define the connection as anonymous
            mqttClient = MqttClient.createMqttClient(mqttConnSpec, usePersistence);
            mqttClient.registerSimpleHandler(this);
        } catch (MqttException e) {
            mqttClient = null;

            // Set connection
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
            // Display current status
            broadcastServiceStatus("Invalid connection parameters");
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    // Connect to the broker
    private boolean connectToBroker() {
        boolean isConnected = false;

        try {
            // Try to connect to the broker
            mqttClient.connect(networkHandlerMQTTObj.generateClientId(), false,
                (short) 30);

            // Display current status
            broadcastServiceStatus("Connected");
            // GroupChatTopics subscriptions method
            subscribeGroupChatTopics(getGroupChatTopics());

            // Set connection
            connectionStatus = MQTTConnectionStatus.CONNECTED;
            // Schedule next ping
            scheduleNextPing();

            // Connection succeeded
            isConnected = true;
        } catch (MqttException e) {
            // Catch any exception that may occur
            connectionStatus = MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON;
            // Display current status
            broadcastServiceStatus("Unable to connect");
            // Failed to connect - reschedule ping
            scheduleNextPing();
        } catch (Exception x) {}
        return isConnected;
    }

    // Subscribe to a topic
    private void subscribeToTopic(String topicName) {
        boolean subscribed = false;

        if (isAlreadyConnected()) {
            try {
                // Subscribe to topic
                // Create an array based on passed topic
                String[] topics = {topicName};
                // Subscribe
                mqttClient.subscribe(topics, Constants.MQTT_QOS_GENERAL);
                // Subscribed
                subscribed = true;
            } catch (MqttNotConnectedException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (MqttException e) {
                e.printStackTrace();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
        // Unable to subscribe
        if (!subscribed) {
            // Display current status
            broadcastServiceStatus("Unable to subscribe");
        }
    }

    // Unsubscribe to a topic
    private void unsubscribeFromTopic(String topicName) {
        boolean unsubscribed = false;

        if (isAlreadyConnected()) {
            try {
                // Unsubscribe from topic
                // Create an array based on passed topic
                String[] topics = {topicName};
                // Unsubscribe
                mqttClient.unsubscribe(topics);
                // Unsubscribed
                unsubscribed = true;
            } catch (MqttNotConnectedException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (MqttException e) {
                e.printStackTrace();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
        // Unable to unsubscribe
        if (!unsubscribed) {
            // Display current status
            broadcastServiceStatus("Unable to subscribe");
        }
    }

    // Stops the pinger and disconnects from the broker
    private void disconnectFromBroker() {
        try {
            if (pingSender != null) {
                unregisterReceiver(pingSender);
                pingSender = null;
            }
        } catch (Exception eee) {
            eee.printStackTrace();
        }
        try {
            if (mqttClient != null) {
                // Disconnect
                mqttClient.disconnect();
            }
        } catch (MqttPersistenceException e) {
        } finally {
            mqttClient = null;
        }
    }

    // Check if the client is connected
    private boolean isAlreadyConnected() {
        return ((mqttClient != null) && (mqttClient.isConnected()));
    }

    // Schedule the next ping message
    private void scheduleNextPing() {
        // Create intent and add action
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
            new Intent("com.pelvelor.anar.PING"), PendingIntent.FLAG_UPDATE_CURRENT);

        // Next ping in 30 seconds
        Calendar wakeUpTime = Calendar.getInstance();
        wakeUpTime.add(Calendar.SECOND, 30);

        AlarmManager aMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        aMgr.set(AlarmManager.RTC_WAKEUP, wakeUpTime.getTimeInMillis(), pendingIntent);
    }

    // Cache messages. Return true if new, false otherwise
    private boolean addReceivedMessageToStore(String key, String value) {
        String old;
        if (value.length() == 0) {
            old = dataCache.remove(key);
        } else {
            old = dataCache.put(key, value);
        }
        return (old == null || !old.equals(value));
    }

    // Re-sends the cached received messages
    public void rebroadcastReceivedMessages() {
        Enumeration<String> e = dataCache.keys();
        while (e.hasMoreElements()) {
            String nextKey = e.nextElement();
            String nextValue = dataCache.get(nextKey);

            broadcastReceivedMessage(nextKey, nextValue);
        }
    }

    // Get group chat topics
    private String[] getGroupChatTopics() {
        // Obtain a handle to shared preferences
        SharedPreferences settings = getSharedPreferences("anar_topics", Context.MODE_PRIVATE);
        // Retrieve topic string from preferences
        String topic = settings.getString("topics", "");
        // Convert topic to string array
        if (!topic.trim().equals("")) {
            return topic.split(",");
        }
        return null;
    }

    // Subscribe group chat topics
    private void subscribeGroupChatTopics(String[] GroupChatTopics) {
        if (GroupChatTopics != null) {
            for (String topic : GroupChatTopics) {
                // Group chat topics
                topic = "TOPICS/GROUP/discussion/" + topic + "/#";
                // Subscribe topic
                subscribeToTopic(topic);
            }
        }
    }

    public String getTopic(String topic) {
        return topic.split("/")[1];
    }

    public String getGeneralChannel(String topic) {
        return topic.split("/")[2];
    }

    public String getSingleChannel(String topic) {
        return topic.split("/")[3];
    }

    public String getDiscussionChannel(String topic) {
        return topic.split("/")[4];
    }

    // Returns false if the message was sent by the current user
    public boolean filter(JSONObject test) {
        boolean flag = true;
        try {
            if (!test.getJSONObject("message").isNull("sender")) {
                if (test.getJSONObject("message").getJSONObject("sender").
                        getString("id").equals(userDetails.returnUserId())) {
                    flag = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    // Notification count analyser
    private int handleNotifCache(String notifId) {
        int count = 1;
        // Check cache size
        checkNotifCacheSize();
        if (notifCache.containsKey(notifId)) {
            count = notifCache.get(notifId) + 1;
            notifCache.remove(notifId);
            notifCache.put(notifId, count);
        } else {
            notifCache.put(notifId, count);
        }
        return count;
    }

    // Clear notification cache for opened discussion
    private void clearNotifCache(String notifId) {
        if (notifCache.containsKey(notifId)) {
            notifCache.remove(notifId);
            notifCache.put(notifId, 0);
        }
    }

    // Clear notification cache when limit is reached
    private void checkNotifCacheSize() {
        if (notifCache.size() > 100) {
            notifCache.clear();
        }
    }

    // Destroy service
    public void onDestroy() {
        super.onDestroy();

        disconnectFromBroker();
        // Display current status
        broadcastServiceStatus("Disconnected");

        // Unregister background data enable listener
        if (dataEnabledReceiver != null) {
            unregisterReceiver(dataEnabledReceiver);
            dataEnabledReceiver = null;
        }

        // Cleanup binder
        if (mBinder != null) {
            mBinder.close();
            mBinder = null;
        }
    }

    private class Subscribtion extends AsyncTask<String, Void, String> {

        private String topic;
        private int type;

        public Subscribtion(int type) {
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {
            topic = params[0];
            if (type == 1) {
                subscribeToTopic(topic);
            } else {
                unsubscribeFromTopic(topic);
            }
            return topic;
        }
    }

    private class Insert extends InsertMQTTWrapper {
        private Context context; // Context
        private boolean notificationStatus; // Notifications status
        private JSONObject mqttJSON; // JSONObject

        public Insert(Context context, JSONObject mqttJSON, boolean notificationStatus) {
            super(context);
            this.context = context;
            this.notificationStatus = notificationStatus;
            this.mqttJSON = mqttJSON;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Notification handler
            if (notificationStatus) {
                notifyUser(4, mqttJSON);
            }

            // Send broadcast for conversation
            try {
                final Intent newMSG = new Intent(result);
                newMSG.putExtra("NewMessage", mqttJSON.getJSONObject("message").getString("messageId"));
                context.sendBroadcast(newMSG);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Broadcast for inbox
            Intent setNewNotificationFlag = new Intent("new inbox");
            MQTTMainService.this.sendBroadcast(setNewNotificationFlag);

            // Broadcast for adapter
            Intent newInboxIntent = new Intent("inbox changes");
            MQTTMainService.this.sendBroadcast(newInboxIntent);
        }
    }

    // Used by AsyncTask to handle saving objects into inbox table
    private class InsertInbox extends InsertInboxAsync {

        public InsertInbox(Context context) {
            super(context);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Send broadcast for adapter
            Intent newInboxIntent = new Intent("inbox changes");
            newInboxIntent.putExtra("discussionId", result);
            MQTTMainService.this.sendBroadcast(newInboxIntent);

            // Send broadcast for inbox
            Intent setNewNotificationFlag = new Intent("new inbox");
            MQTTMainService.this.sendBroadcast(setNewNotificationFlag);
        }
    }

    // Used by AsyncTask to handle writing conversation contacts
    private class WriteUser extends WriteUsersToDBAsync {
        public WriteUser(String type, Context context) {
            super(type, context);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Send broadcast
            Intent newUserIntent = new Intent(result);
            newUserIntent.putExtra("UserJoined", "UserJoined");
            MQTTMainService.this.sendBroadcast(newUserIntent);
        }
    }

    // Used by AsyncTask to handle deleting conversation contacts
    private class DeleteUser extends DeleteUserAsync {

        public DeleteUser(DatabaseHelper dbHelper) {
            super(dbHelper);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Send broadcast
            Intent newUserIntent = new Intent(result);
            newUserIntent.putExtra("UserLeft", "UserLeft");
            MQTTMainService.this.sendBroadcast(newUserIntent);
        }
    }

    // Broadcast Receiver to recognize system network connection state change
    private class BackgroundDataChangeIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, final Intent intent) {

            // Acquire a partial wake lock
            final PowerManager.WakeLock wl =
                ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "Anar");
            wl.acquire();

            if (networkHandlerMQTTObj.isOnline()) {
                // Close the old connection before its client is replaced
                disconnectFromBroker();
                // Define connection
                defineConnectionToBroker("notif.broker.example");
                // Start service
                new Thread(new Runnable() {
                    public void run() {
                        handleStart(intent, 0);
                    }
                }).start();
            } else {
                // Set connection
                connectionStatus = MQTTConnectionStatus.NOTCONNECTED_DATADISABLED;
                // Display current status
                broadcastServiceStatus("Not connected - background data disabled");

                // Disconnect from the broker
                disconnectFromBroker();
            }
            // Release Wake lock
            wl.release();
        }
    }

    // Pings the broker and tries to reconnect when the ping fails
    public class PingSender extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                mqttClient.ping();
            } catch (MqttException e) {
                try {
                    // Disconnect from broker
                    mqttClient.disconnect();
                } catch (MqttPersistenceException e1) {
                    e.printStackTrace();
                } catch (Exception x) {
                    x.printStackTrace();
                }
                new Thread(new Runnable() {
                    public void run() {
                        if (connectToBroker()) {
                            for (String desiredTopic : topicsArray) {
                                subscribeToTopic(desiredTopic);
                            }
                        }
                    }
                }).start();
            } catch (Exception x) {
                x.printStackTrace();
            }
            // Reset ping schedule
            scheduleNextPing();
        }
    }

    // The different possible connection status
    public enum MQTTConnectionStatus {
        INITIAL,                            // initial status
        CONNECTING,                         // attempting to connect
        CONNECTED,                          // connected
        NOTCONNECTED_WAITINGFORINTERNET,    // can't connect because the phone
        // does not have Internet access
        NOTCONNECTED_USERDISCONNECT,        // user has explicitly disconnected
        NOTCONNECTED_DATADISABLED,          // can't connect because the user
        // has disabled data access
        NOTCONNECTED_UNKNOWNREASON          // failed to connect for some reason
    }

    // Custom binder
    public class LocalBinder<S> extends Binder {
        private WeakReference<S> mService;

        public LocalBinder(S service) {
            mService = new WeakReference<>(service);
        }

        public S getService() {
            return mService.get();
        }

        public void close() {
            mService = null;
        }
    }

    // Used to unSubscribe from all topics when the user logs out
    public class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String userIdBeforeDelete = intent.getExtras().getString("user_id");

            if (intent != null && intent.getAction().equals("Unsubscribe")) {
                unSubscribeAll(userIdBeforeDelete);
            }
        }
    }

    // Used to handle update the contact list with a new contact
    private class UpdateNewContact extends AsyncTask<JSONObject, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // Retrieve data from the JSON string and insert it into the database
        protected JSONObject doInBackground(final JSONObject... param) {
            String email = null;
            String phone = null;
            try {
                String userId = param[0].getJSONObject("user").getString("id");
                String userName = param[0].getJSONObject("user").getString("fullName");
                String userUrl = param[0].getJSONObject("user").
                        getJSONObject("profilePicture").getString("url");
                JSONArray jsonArray = param[0].getJSONArray("contacts");

                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                db.open();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj.getString("type").equals("Email")) {
                        email = obj.getString("value");
                    } else if (obj.getString("type").equals("Number")) {
                        phone = obj.getString("value");
                    }
                    db.newJoinedContact(email, phone, userId, userName, userUrl);
                }
                db.close();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        // Called when the background processing is finished
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
        }
    }

    // Used to handle the receiver and dispatcher of new discussion chat topics
    public class GroupChatTopicsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String discussionTopics = intent.getExtras().getString("discussionTopics");

            if (intent != null) {
                if (intent.getAction().equals("subscribe disc topics")) {
                    if (!discussionTopics.equals("")) {
                        String[] topics = discussionTopics.split(",");
                        subscribeGroupChatTopics(topics);
                    }
                } else {
                    discussionTopics = "TOPICS/GROUP/discussion/" +
                            discussionTopics + "/#";
                    unsubscribeFromTopic(discussionTopics);
                }
            }
        }
    }

}
