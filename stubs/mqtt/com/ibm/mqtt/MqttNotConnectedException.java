// Stand-in for IBM's wmqtt client class MqttNotConnectedException, handing on to Eclipse Paho.
package com.ibm.mqtt;

public class MqttNotConnectedException extends MqttException {
	public MqttNotConnectedException(String message) {
		super(message, null);
	}
}
