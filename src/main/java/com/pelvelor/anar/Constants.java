package com.pelvelor.anar;

public class Constants {

	// true while the contacts list may be synced again from its menu
	public static boolean UPDATE_CONTACT = false;

	// QoS of every MQTT subscription, one entry per subscribed topic
	public static final int[] MQTT_QOS_GENERAL = { 1 };
}
