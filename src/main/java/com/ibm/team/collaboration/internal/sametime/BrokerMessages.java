/*
 * Localized strings for the Sametime connection: the static block has NLS fill each public static
 * String field from the bundle's properties file, matching keys to field names.
 */
package com.ibm.team.collaboration.internal.sametime;

import org.eclipse.osgi.util.NLS;

public final class BrokerMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.team.collaboration.internal.sametime.BrokerMessages"; //$NON-NLS-1$
	public static String SametimeConnection_0;
	public static String SametimeConnection_1;
	public static String SametimeConnection_2;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, BrokerMessages.class);
	}

	private BrokerMessages() {
		super();
	}
}
