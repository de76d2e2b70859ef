// Stand-in for IBM's wmqtt client class IMqttClient, handing on to Eclipse Paho.
package com.ibm.mqtt;

public interface IMqttClient {
	void registerSimpleHandler(MqttSimpleCallback handler);

	void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException;

	int subscribe(String[] topics, int[] qos) throws MqttNotConnectedException, MqttException;

	int unsubscribe(String[] topics) throws MqttNotConnectedException, MqttException;

	void disconnect() throws MqttPersistenceException;

	boolean isConnected();

	void ping() throws MqttException;
}
