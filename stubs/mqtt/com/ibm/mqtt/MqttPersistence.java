// Stand-in for IBM's wmqtt client class MqttPersistence, handing on to Eclipse Paho (which keeps its state in memory).
package com.ibm.mqtt;

public interface MqttPersistence {
}
