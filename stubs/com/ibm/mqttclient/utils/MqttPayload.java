/*
 * Stand-in for the com.ibm.mqttclient library, which no registry serves. Only the members that
 * SametimeConnection uses are here; MqttClient hands the MQTT work to Eclipse Paho.
 */
package com.ibm.mqttclient.utils;

import java.util.Arrays;

/**
 * The bytes of a message, which start at an offset into a buffer.
 */
public class MqttPayload {

	private final byte[] fBuffer;

	private final int fOffset;

	public MqttPayload(byte[] buffer, int offset) {
		fBuffer = buffer;
		fOffset = offset;
	}

	/**
	 * Returns the bytes from the offset to the end of the buffer.
	 */
	public byte[] getTrimmedBuffer() {
		return Arrays.copyOfRange(fBuffer, fOffset, fBuffer.length);
	}
}
