/*
 * Stand-in for the com.ibm.mqttclient library, which no registry serves. Only the members that
 * SametimeConnection uses are here; MqttClient hands the MQTT work to Eclipse Paho.
 */
package com.ibm.mqttclient;

/**
 * An MQTT operation failed.
 */
public class MqttException extends Exception {

	private static final long serialVersionUID = 1L;

	public MqttException(Throwable cause) {
		super(cause);
	}
}
