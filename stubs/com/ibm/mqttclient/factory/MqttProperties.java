/*
 * Stand-in for the com.ibm.mqttclient library, which no registry serves. Only the members that
 * SametimeConnection uses are here; MqttClient hands the MQTT work to Eclipse Paho.
 */
package com.ibm.mqttclient.factory;

/**
 * Connection settings for a new client.
 */
public class MqttProperties {

	private boolean fCleanStart;

	private int fMaxInflight = 10;

	public int getMaxInflight() {
		return fMaxInflight;
	}

	public boolean isCleanStart() {
		return fCleanStart;
	}

	/**
	 * With a clean start the broker drops any earlier session of the client id.
	 */
	public void setCleanStart(boolean cleanStart) {
		fCleanStart = cleanStart;
	}

	/**
	 * The number of QoS 1 and 2 messages that may be in flight at once.
	 */
	public void setMaxInflight(int maxInflight) {
		fMaxInflight = maxInflight;
	}
}
