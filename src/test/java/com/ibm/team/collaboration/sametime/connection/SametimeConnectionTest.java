/*
 * Runs SametimeConnection against an embedded Moquette broker that starts once per class on a free
 * loopback port. Before each test, a Paho client with id "sametime" subscribes to the request
 * topic and queues each decoded request, and then a connection with id "test" connects and waits
 * until its Recorder hears "connected". Tests call a connection method and compare request() with
 * the expected type and sorted arguments, or publish with event() and compare the Recorder's next
 * line. Both queues are polled with a 10 second limit, so a message that never comes fails an
 * assertion instead of hanging the run.
 */
package com.ibm.team.collaboration.sametime.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.collaboration.internal.sametime.BrokerMessages;
import com.ibm.team.collaboration.internal.sametime.connection.XMLMessage;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives SametimeConnection through an embedded broker, with a plain MQTT client playing the
 * Sametime side: it reads the requests on STOIC/TO-ST and publishes events on STOIC/FROM-ST.
 */
public class SametimeConnectionTest {

	/**
	 * Records each callback as one line, so a test reads them in the order they were heard.
	 */
	private static final class Recorder implements ISametimeConnectionListener {

		/**
		 * Callbacks add from the MQTT client's thread while the test thread waits in next(), so
		 * the queue must be a blocking one.
		 */
		final BlockingQueue fEvents = new LinkedBlockingQueue();

		String next() throws InterruptedException {
			// Returns null after 10 seconds with nothing heard, which makes the caller's
			// assertEquals fail.
			return (String) fEvents.poll(10, TimeUnit.SECONDS);
		}

		public void connected() {
			fEvents.add("connected"); //$NON-NLS-1$
		}

		public void disconnected() {
			fEvents.add("disconnected"); //$NON-NLS-1$
		}

		public void presenceUpdate(String partnerId, String[] aliases, int statusCode, String statusText) {
			fEvents.add("presenceUpdate " + partnerId + " " + Arrays.toString(aliases) + " " + statusCode + " " + statusText); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		public void contactsRetrieved(String groupName, String[] contacts) {
			fEvents.add("contactsRetrieved " + groupName + " " + Arrays.toString(contacts)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void groupsRetrieved(String groupType, String[] groups) {
			fEvents.add("groupsRetrieved " + groupType + " " + Arrays.toString(groups)); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void hyperlinkOpened(String conversationId, int severity, String message, String hyperlinkURI) {
			fEvents.add("hyperlinkOpened " + conversationId + " " + severity + " " + message + " " + hyperlinkURI); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		public void openHyperlink(String conversationId, String hyperlinkURI) {
			fEvents.add("openHyperlink " + conversationId + " " + hyperlinkURI); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void pingReceived(String connectionId, String pingType) {
			fEvents.add("pingReceived " + connectionId + " " + pingType); //$NON-NLS-1$ //$NON-NLS-2$
		}

		public void pingAnswered(String connectionId, String pingType) {
			fEvents.add("pingAnswered " + connectionId + " " + pingType); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Port 0 lets the system pick a free port; the socket is closed when the block ends, so the
	 * number is free for the broker to bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Server fgBroker;

	/**
	 * Static and set only once, so a broker restarted by connectionLost binds the same port as
	 * before.
	 */
	private static int fgPort;

	private SametimeConnection fConnection;

	private Recorder fListener;

	/**
	 * Filled on the Paho client's thread by the subscription made in setUp and drained by
	 * request().
	 */
	private final BlockingQueue fRequests = new LinkedBlockingQueue();

	private MqttClient fSametime;

	/**
	 * The next request read on STOIC/TO-ST, as its type and its arguments sorted by name.
	 */
	private String request() throws Exception {
		// A null from the 10 second poll fails assertNotNull, so a request that was never
		// published is reported here.
		XMLMessage message = (XMLMessage) fRequests.poll(10, TimeUnit.SECONDS);
		assertNotNull(message);
		// The TreeMap orders the arguments by name, which keeps the printed string stable, for
		// example "getGroups {groupType=all, messageUid=jazz7}".
		Map arguments = new TreeMap(message.getArguments());
		for (Iterator i = arguments.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			if (entry.getValue() instanceof String[]) {
				// A String array prints as an identity hash, so it becomes a List that prints as
				// [alice, bob].
				entry.setValue(Arrays.asList((String[]) entry.getValue()));
			}
		}
		return message.getType() + " " + arguments; //$NON-NLS-1$
	}

	/**
	 * Publishes a Sametime event on STOIC/FROM-ST; arguments come as name and value pairs.
	 */
	private void event(String type, Object[] namesAndValues) throws Exception {
		// The array alternates name and value, so an odd length throws
		// ArrayIndexOutOfBoundsException; a value may be a String or a String array.
		Map arguments = new TreeMap();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			arguments.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		// QoS 2 without retain, so the event is delivered once and is not replayed to a client
		// that subscribes later.
		fSametime.publish("STOIC/FROM-ST", new XMLMessage(type, arguments).toBytes(), 2, false); //$NON-NLS-1$
	}

	private SametimeConnection connect(String id, Recorder listener) throws Exception {
		SametimeConnection connection = new SametimeConnection(id, fgPort);
		connection.addConnectionListener(listener);
		// A failed connect fails here before any callback is awaited.
		assertTrue(connection.connect().isOK());
		// Waiting for "connected" leaves the queue empty, so a test's first next() reads an event
		// that the test itself caused.
		assertEquals("connected", listener.next()); //$NON-NLS-1$
		return connection;
	}

	@BeforeClass
	public static void startBroker() throws Exception {
		// Only the first call picks a port; the call from connectionLost keeps it.
		if (fgPort == 0) {
			fgPort = freePort();
		}
		Properties properties = new Properties();
		properties.setProperty("host", "127.0.0.1"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("port", String.valueOf(fgPort)); //$NON-NLS-1$
		// The clients in this class connect without credentials, so anonymous access must be
		// allowed.
		properties.setProperty("allow_anonymous", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("immediate_buffer_flush", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		fgBroker = new Server();
		fgBroker.startServer(new MemoryConfig(properties));
	}

	@AfterClass
	public static void stopBroker() {
		fgBroker.stopServer();
	}

	@Before
	public void setUp() throws Exception {
		fSametime = new MqttClient("tcp://127.0.0.1:" + fgPort, "sametime", new MemoryPersistence()); //$NON-NLS-1$ //$NON-NLS-2$
		fSametime.connect();
		// The subscription exists before the connection under test connects, so no request it
		// publishes can be missed.
		fSametime.subscribe("STOIC/TO-ST", 2, (topic, message) -> fRequests.add(new XMLMessage(message.getPayload(), null))); //$NON-NLS-1$

		fListener = new Recorder();
		fConnection = connect("test", fListener); //$NON-NLS-1$
	}

	@After
	public void tearDown() throws Exception {
		// Tests such as connectionLost leave the connection closed, so disconnect is called only
		// when it is still open.
		if (fConnection.isConnected()) {
			fConnection.disconnect();
		}
		if (fSametime.isConnected()) {
			fSametime.disconnect();
		}
		// The Sametime client is closed only after the disconnect above.
		fSametime.close();
	}

	@Test
	public void connect() throws Exception {
		assertTrue(fConnection.isConnected());

		// No broker listens on a fresh free port, so connect fails and returns an ERROR status
		// with code 3.
		IStatus status = new SametimeConnection("nobroker", freePort()).connect(); //$NON-NLS-1$
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertEquals(3, status.getCode());
		assertEquals(BrokerMessages.SametimeConnection_2, status.getMessage());
		// Guards that the message key resolved to real text and not to the NLS placeholder.
		assertFalse(status.getMessage().startsWith("NLS missing message")); //$NON-NLS-1$
	}

	@Test
	public void disconnect() throws Exception {
		assertTrue(fConnection.disconnect().isOK());
		assertEquals("disconnected", fListener.next()); //$NON-NLS-1$
		assertFalse(fConnection.isConnected());

		// The same object can connect again after a disconnect.
		assertTrue(fConnection.connect().isOK());
		assertTrue(fConnection.isConnected());
	}

	@Test
	public void connectionLost() throws Exception {
		// Stopping the shared broker drops the connection, which must reach the listener as
		// "disconnected".
		fgBroker.stopServer();
		assertEquals("disconnected", fListener.next()); //$NON-NLS-1$
		assertFalse(fConnection.isConnected());
		// The broker is restarted on the same port so later tests and stopBroker find it running.
		startBroker();
	}

	@Test
	public void removedListenerHearsNothing() throws Exception {
		Recorder removed = new Recorder();
		fConnection.addConnectionListener(removed);
		fConnection.removeConnectionListener(removed);
		fConnection.disconnect();
		assertEquals("disconnected", fListener.next()); //$NON-NLS-1$
		// The queue is checked right after fListener heard the disconnect, which shows the removed
		// recorder got no callback.
		assertTrue(removed.fEvents.isEmpty());
	}

	@Test
	public void groups() throws Exception {
		fConnection.retrieveGroups("all"); //$NON-NLS-1$
		// messageUid differs per request, so it is matched as "jazz" followed by digits.
		assertTrue(request().matches("getGroups \\{groupType=all, messageUid=jazz\\d+\\}")); //$NON-NLS-1$
		event("getGroupsResponse", new Object[] {"groupType", "all", "groups", new String[] {"Friends", "Work"}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("groupsRetrieved all [Friends, Work]", fListener.next()); //$NON-NLS-1$
	}

	@Test
	public void contacts() throws Exception {
		fConnection.retrieveContacts("Friends"); //$NON-NLS-1$
		assertTrue(request().matches("getContacts \\{groupName=Friends, messageUid=jazz\\d+\\}")); //$NON-NLS-1$
		event("getContactsResponse", new Object[] {"groupName", "Friends", "contacts", new String[] {"alice", "bob"}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		assertEquals("contactsRetrieved Friends [alice, bob]", fListener.next()); //$NON-NLS-1$
	}

	@Test
	public void presence() throws Exception {
		fConnection.retrieveStatus(new String[] {"alice", "bob"}); //$NON-NLS-1$ //$NON-NLS-2$
		// A status lookup carries only the names, with no messageUid.
		assertEquals("liveNameResolve {lookupNames=[alice, bob]}", request()); //$NON-NLS-1$
		// The status code travels as the text "32" and reaches the listener as the int 32; a
		// single alias string arrives as a one-element array.
		event("PartnerStatusUpdate", new Object[] {"partnerID", "alice", "partnerAlias", "Alice", "statusCode", "32", "statusText", "Here"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		assertEquals("presenceUpdate alice [Alice] 32 Here", fListener.next()); //$NON-NLS-1$
		// A non-numeric status code reaches no listener, so the next event heard is the one after.
		event("PartnerStatusUpdate", new Object[] {"partnerID", "alice", "statusCode", "away"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// An alias array passes through as is, and a missing statusText arrives as null.
		event("PartnerStatusUpdate", new Object[] {"partnerID", "bob", "partnerAlias", new String[] {"Bob", "B"}, "statusCode", "96"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals("presenceUpdate bob [Bob, B] 96 null", fListener.next()); //$NON-NLS-1$
	}

	@Test
	public void ownStatus() throws Exception {
		fConnection.setStatus(32, "Here"); //$NON-NLS-1$
		assertEquals("imConnectionStatusChangeRequest {statusCode=32, statusText=Here}", request()); //$NON-NLS-1$
		fConnection.setStatus(96, null);
		// With null text the statusText argument is left out of the request.
		assertEquals("imConnectionStatusChangeRequest {statusCode=96}", request()); //$NON-NLS-1$
	}

	@Test
	public void peerChat() throws Exception {
		fConnection.openPeerChat("alice", null, false); //$NON-NLS-1$
		// The conversation id is the partner id followed by ":jazzpeerchat"; opening is followed
		// by a focus request.
		assertEquals("ImTextConnectionOpen {conversationID=alice:jazzpeerchat, partnerID=alice}", request()); //$NON-NLS-1$
		assertEquals("ImChatWindowForceFocus {conversationID=alice:jazzpeerchat, partnerID=alice}", request()); //$NON-NLS-1$
		fConnection.openPeerChat("alice", "<b>hi</b>", true); //$NON-NLS-1$ //$NON-NLS-2$
		// With text, only a replaceText request is sent, with no open or focus request before it.
		assertEquals("ImChatWindowEventResponse {conversationID=alice:jazzpeerchat, eventType=replaceText, hasRichText=true, text=<b>hi</b>}", request()); //$NON-NLS-1$
		fConnection.openPeerChat("alice", "hi", false); //$NON-NLS-1$ //$NON-NLS-2$
		// hasRichText appears only when it is true.
		assertEquals("ImChatWindowEventResponse {conversationID=alice:jazzpeerchat, eventType=replaceText, text=hi}", request()); //$NON-NLS-1$
	}

	@Test
	public void callsAndNwayChat() throws Exception {
		fConnection.openPeerVoice("alice"); //$NON-NLS-1$
		assertEquals("phoneConnectionOpen {conversationID=alice:jazzpeerphone, partnerID=alice}", request()); //$NON-NLS-1$
		assertEquals("ImChatWindowForceFocus {conversationID=alice:jazzpeerphone, partnerID=alice}", request()); //$NON-NLS-1$
		fConnection.openNwayVoice(new String[] {"alice", "bob"}); //$NON-NLS-1$ //$NON-NLS-2$
		// For several partners the conversation id is built from the first partner, and partnerID
		// carries the whole list.
		assertEquals("phoneConnectionOpen {conversationID=alice:jazznwayphone, partnerID=[alice, bob]}", request()); //$NON-NLS-1$
		assertEquals("ImChatWindowForceFocus {conversationID=alice:jazznwayphone, partnerID=[alice, bob]}", request()); //$NON-NLS-1$
		fConnection.openNwayChat(new String[] {"alice", "bob"}, "Plans"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("nwayChatConnectionOpen {chatTopic=Plans, conversationID=alice:jazznwaychat, partnerID=[alice, bob]}", request()); //$NON-NLS-1$
		// The chat topic is repeated in the focus request.
		assertEquals("ImChatWindowForceFocus {chatTopic=Plans, conversationID=alice:jazznwaychat, partnerID=[alice, bob]}", request()); //$NON-NLS-1$
	}

	@Test
	public void hyperlink() throws Exception {
		Recorder otherListener = new Recorder();
		// A second connection on the same broker, with its own recorder, plays the receiving side.
		SametimeConnection other = connect("other", otherListener); //$NON-NLS-1$
		fConnection.openHyperlink("http://host/a b?c=\u00e9", "conversation"); //$NON-NLS-1$ //$NON-NLS-2$
		// The URI arrives with its space and non-ASCII character unchanged.
		assertEquals("openHyperlink conversation http://host/a b?c=\u00e9", otherListener.next()); //$NON-NLS-1$
		// The broker keeps the order, so a ping sent after the echo is heard after it, if at all.
		other.sendPing("after"); //$NON-NLS-1$
		// fListener's first event is the ping, so the sender's own listener did not hear the
		// openHyperlink it sent.
		assertEquals("pingReceived other after", fListener.next()); //$NON-NLS-1$
		other.disconnect();
	}

	@Test
	public void hyperlinkAnswer() throws Exception {
		Recorder otherListener = new Recorder();
		SametimeConnection other = connect("other", otherListener); //$NON-NLS-1$
		fConnection.returnOpenHyperlink("conversation", 3, "unknown", "uri3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		fConnection.returnOpenHyperlink("conversation", 4, "opened", "uri4"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The answer with severity 3 reaches no listener, so the first line heard belongs to the
		// severity 4 answer.
		assertEquals("hyperlinkOpened conversation 4 opened uri4", otherListener.next()); //$NON-NLS-1$
		other.disconnect();
	}

	@Test
	public void ping() throws Exception {
		fConnection.sendPing("hello"); //$NON-NLS-1$
		// The sender's own listener hears the ping, with the sender's id "test" as connection id.
		assertEquals("pingReceived test hello", fListener.next()); //$NON-NLS-1$
		fConnection.returnPing("hello"); //$NON-NLS-1$
		// Returning the ping produces pingAnswered with the same id and type.
		assertEquals("pingAnswered test hello", fListener.next()); //$NON-NLS-1$
	}

	@Test
	public void sametimeSignedOut() throws Exception {
		// A sign-out event with no arguments is enough to fire "disconnected".
		event("ImDisconnected", new Object[0]); //$NON-NLS-1$
		assertEquals("disconnected", fListener.next()); //$NON-NLS-1$
		// The MQTT connection itself stays open after a Sametime sign-out.
		assertTrue(fConnection.isConnected());
	}
}
