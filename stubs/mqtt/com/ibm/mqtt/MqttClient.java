// Stand-in for IBM's wmqtt client class MqttClient, handing on to Eclipse Paho (MQTT 3.1, state kept in memory).
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements IMqttClient, MqttCallback {
	private final String serverUri;
	private MqttAsyncClient client;
	private MqttSimpleCallback handler;
	private short keepAlive;

	private MqttClient(String serverUri) {
		this.serverUri = serverUri;
	}

	// IBM's connection string is "tcp://host@port"; Paho's is "tcp://host:port"
	public static IMqttClient createMqttClient(String connSpec, MqttPersistence persistence) throws MqttException {
		// The persistence argument is ignored in this stub, unlike IBM's client, which keeps
		// in-flight message state in the persistence it is given; here Paho keeps that state in
		// memory only.
		int at = connSpec.lastIndexOf('@');
		if (!connSpec.startsWith("tcp://") || at < 0 || !connSpec.substring(at + 1).matches("\\d+"))
			throw new MqttException("Invalid connection string: " + connSpec, null);
		return new MqttClient(connSpec.substring(0, at) + ":" + connSpec.substring(at + 1));
	}

	public void registerSimpleHandler(MqttSimpleCallback handler) {
		this.handler = handler;
	}

	public void connect(String clientId, boolean cleanStart, short keepAlive) throws MqttException {
		try {
			if (client == null || !client.getClientId().equals(clientId)) {
				if (client != null)
					client.close(true);
				client = new MqttAsyncClient(serverUri, clientId, new MemoryPersistence());
				client.setCallback(this);
			}
			MqttConnectOptions options = new MqttConnectOptions();
			options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1);
			options.setCleanSession(cleanStart);
			options.setKeepAliveInterval(keepAlive);
			this.keepAlive = keepAlive;
			client.connect(options).waitForCompletion();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e.getMessage(), e);
		}
	}

	public int subscribe(String[] topics, int[] qos) throws MqttNotConnectedException, MqttException {
		checkConnected();
		try {
			IMqttToken token = client.subscribe(topics, qos);
			token.waitForCompletion();
			return token.getMessageId();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e.getMessage(), e);
		}
	}

	public int unsubscribe(String[] topics) throws MqttNotConnectedException, MqttException {
		checkConnected();
		try {
			IMqttToken token = client.unsubscribe(topics);
			token.waitForCompletion();
			return token.getMessageId();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e.getMessage(), e);
		}
	}

	public void disconnect() throws MqttPersistenceException {
		if (!isConnected())
			return;
		try {
			client.disconnect().waitForCompletion();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttPersistenceException(e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	public void ping() throws MqttException {
		checkConnected();
		try {
			// Paho's checkPing sends a ping only when the keep-alive interval is due and otherwise
			// returns null, so, unlike IBM's ping, this call may send nothing.
			IMqttToken token = client.checkPing(null, null);
			if (token != null)
				token.waitForCompletion(keepAlive * 1000L);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e.getMessage(), e);
		}
	}

	private void checkConnected() throws MqttNotConnectedException {
		if (!isConnected())
			throw new MqttNotConnectedException("Not connected to " + serverUri);
	}

	public void connectionLost(Throwable cause) {
		// the handler reconnects; it runs on its own thread, as Paho's callback thread must not block on that
		new Thread(() -> {
			try {
				handler.connectionLost();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	public void messageArrived(String topic, MqttMessage message) throws Exception {
		handler.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
	}

	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
