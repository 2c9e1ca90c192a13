/*
 * Stand-in for the com.ibm.mqttclient library, which no registry serves. Only the members that
 * SametimeConnection uses are here; MqttClient hands the MQTT work to Eclipse Paho.
 */
package com.ibm.mqttclient;

import com.ibm.mqttclient.utils.MqttPayload;

/**
 * Receives the events of an MqttClient after registerCallback.
 */
public interface MqttAdvancedCallback {

	public void connectionLost(Throwable e);

	/**
	 * Returns whether the message was handled.
	 */
	public boolean publishArrived(String topic, MqttPayload payload, byte qos, boolean retained, int msgId);

	public void published(int msgId);

	public void subscribed(int msgId, byte[] qos);

	public void unsubscribed(int msgId);
}
