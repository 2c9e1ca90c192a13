/*
 * Stand-in for the com.ibm.mqttclient library, which no registry serves. Only the members that
 * SametimeConnection uses are here; MqttClient hands the MQTT work to Eclipse Paho.
 */
package com.ibm.mqttclient;

import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.utils.MqttPayload;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * An MQTT client for one broker. Publishing does not wait for delivery, so a callback may
 * publish; delivery is reported to the registered callback's published.
 */
public class MqttClient {

	/**
	 * A broker that can't be reached, or a client that isn't connected, becomes
	 * MqttNotConnectedException; other failures become MqttException.
	 */
	private static MqttException convert(org.eclipse.paho.client.mqttv3.MqttException e) {
		switch (e.getReasonCode()) {
			case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_SERVER_CONNECT_ERROR :
			case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CLIENT_NOT_CONNECTED :
			case org.eclipse.paho.client.mqttv3.MqttException.REASON_CODE_CONNECTION_LOST :
				return new MqttNotConnectedException(e);
			default :
				return new MqttException(e);
		}
	}

	private MqttAdvancedCallback fCallback;

	private final MqttAsyncClient fClient;

	private final MqttConnectOptions fOptions = new MqttConnectOptions();

	public MqttClient(String clientId, String uri, MqttProperties properties) throws org.eclipse.paho.client.mqttv3.MqttException {
		fClient = new MqttAsyncClient(uri, clientId, new MemoryPersistence());
		fOptions.setCleanSession(properties.isCleanStart());
		fOptions.setMaxInflight(properties.getMaxInflight());
	}

	public void connect() throws MqttException {
		try {
			fClient.connect(fOptions).waitForCompletion();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		}
	}

	/**
	 * Closes the connection, after the messages in flight are delivered, and frees the client.
	 */
	public void disconnect() throws MqttException {
		try {
			if (fClient.isConnected()) {
				fClient.disconnect().waitForCompletion();
			}
			fClient.close();
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		}
	}

	/**
	 * Knows "clientid", "connection" (the broker URI) and "username"; returns null for others.
	 */
	public String getParameter(String name) {
		if ("clientid".equals(name)) { //$NON-NLS-1$
			return fClient.getClientId();
		} else if ("connection".equals(name)) { //$NON-NLS-1$
			return fClient.getServerURI();
		} else if ("username".equals(name)) { //$NON-NLS-1$
			return fOptions.getUserName();
		}
		return null;
	}

	public void publish(String topic, MqttPayload payload, byte qos, boolean retained) throws MqttException {
		try {
			fClient.publish(topic, payload.getTrimmedBuffer(), qos, retained);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		}
	}

	public void registerCallback(MqttAdvancedCallback callback) {
		fCallback = callback;
		fClient.setCallback(new MqttCallback() {

			@Override
			public void connectionLost(Throwable cause) {
				fCallback.connectionLost(cause);
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
				fCallback.published(token.getMessageId());
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				fCallback.publishArrived(topic, new MqttPayload(message.getPayload(), 0), (byte) message.getQos(), message.isRetained(), message.getId());
			}
		});
	}

	public void subscribe(String[] topics, byte[] qos) throws MqttException {
		int[] qualities = new int[qos.length];
		for (int i = 0; i < qos.length; i++) {
			qualities[i] = qos[i];
		}
		try {
			IMqttToken token = fClient.subscribe(topics, qualities);
			token.waitForCompletion();
			if (fCallback != null) {
				fCallback.subscribed(token.getMessageId(), qos);
			}
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw convert(e);
		}
	}
}
