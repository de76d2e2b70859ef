// Stand-in for IBM's wmqtt client class MqttPersistenceException, handing on to Eclipse Paho.
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
	public MqttPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
