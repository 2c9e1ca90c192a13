/*
 * Stand-in for the com.ibm.mqttclient library, which no registry serves. Only the members that
 * SametimeConnection uses are here; MqttClient hands the MQTT work to Eclipse Paho.
 */
package com.ibm.mqttclient.factory;

/**
 * The factory could not create a client, for example for a malformed URI.
 */
public class MqttFactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public MqttFactoryException(Throwable cause) {
		super(cause);
	}
}
