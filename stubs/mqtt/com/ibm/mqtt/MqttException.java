// Stand-in for IBM's wmqtt client class MqttException, handing on to Eclipse Paho.
package com.ibm.mqtt;

public class MqttException extends Exception {
	public MqttException(String message, Throwable cause) {
		super(message, cause);
	}
}
