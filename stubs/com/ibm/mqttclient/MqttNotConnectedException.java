/*
 * Stand-in for the com.ibm.mqttclient library, which no registry serves. Only the members that
 * SametimeConnection uses are here; MqttClient hands the MQTT work to Eclipse Paho.
 */
package com.ibm.mqttclient;

/**
 * The broker could not be reached, or the client is not connected.
 */
public class MqttNotConnectedException extends MqttException {

	private static final long serialVersionUID = 1L;

	public MqttNotConnectedException(Throwable cause) {
		super(cause);
	}
}
