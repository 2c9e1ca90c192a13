/*
 * Checks that XMLMessage reads a message with no XML declaration into its type, version and
 * arguments, and that encode and decode invert each other.
 */
package com.ibm.team.collaboration.internal.sametime.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

/**
 * The wire format rules that the requests and events rest on.
 */
public class XMLMessageTest {

	@Test
	public void parsesMapArrayWithoutDeclaration() throws Exception {
		// The "half" entry has a name but no value element, and the root carries no XML
		// declaration.
		String xml = "<messageSet><matches typeVersion=\"2.0\"><found valueType=\"mapArray\"><mapArray>" //$NON-NLS-1$
				+ "<map><entry><name>id</name><value>alice</value></entry><entry><name>half</name></entry></map>" //$NON-NLS-1$
				+ "<map><entry><name>id</name><value>bob</value></entry></map></mapArray></found></matches></messageSet>"; //$NON-NLS-1$
		XMLMessage message = new XMLMessage(xml.getBytes(XMLMessage.MESSAGE_ENCODING), null);
		assertEquals("matches", message.getType()); //$NON-NLS-1$
		assertEquals("2.0", message.getVersion()); //$NON-NLS-1$
		// A found element of valueType mapArray comes back as a Map array, one map per map
		// element.
		Map[] maps = (Map[]) message.getArguments().get("found"); //$NON-NLS-1$
		assertEquals(2, maps.length);
		assertEquals("alice", maps[0].get("id")); //$NON-NLS-1$ //$NON-NLS-2$
		// A name without a value maps to null rather than to an empty string.
		assertNull(maps[0].get("half")); //$NON-NLS-1$
		assertEquals("bob", maps[1].get("id")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void encodeAndDecodeRoundTrip() throws Exception {
		String encoded = XMLMessage.encode("a \u00e9"); //$NON-NLS-1$
		// The exact encoded text is pinned, so any change to how spaces or non-ASCII characters
		// are written fails here.
		assertEquals("a+%E9%00", encoded); //$NON-NLS-1$
		assertEquals("a \u00e9", XMLMessage.decode(encoded)); //$NON-NLS-1$
	}
}
