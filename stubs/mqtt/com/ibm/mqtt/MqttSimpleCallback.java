// Stand-in for IBM's wmqtt client class MqttSimpleCallback, handing on to Eclipse Paho.
package com.ibm.mqtt;

public interface MqttSimpleCallback {
	void connectionLost() throws Exception;

	void publishArrived(String topic, byte[] payload, int qos, boolean retained) throws Exception;
}
