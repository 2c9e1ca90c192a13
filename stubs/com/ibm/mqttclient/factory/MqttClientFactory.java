/*
 * Stand-in for the com.ibm.mqttclient library, which no registry serves. Only the members that
 * SametimeConnection uses are here; MqttClient hands the MQTT work to Eclipse Paho.
 */
package com.ibm.mqttclient.factory;

import com.ibm.mqttclient.MqttClient;

/**
 * Creates unconnected clients.
 */
public final class MqttClientFactory {

	public static final MqttClientFactory INSTANCE = new MqttClientFactory();

	private MqttClientFactory() {
		super();
	}

	/**
	 * The URI has the form tcp://host:port.
	 */
	public MqttClient createMqttClient(String clientId, String uri, MqttProperties properties) throws MqttFactoryException {
		try {
			return new MqttClient(clientId, uri, properties);
		} catch (RuntimeException e) {
			throw new MqttFactoryException(e);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttFactoryException(e);
		}
	}
}
