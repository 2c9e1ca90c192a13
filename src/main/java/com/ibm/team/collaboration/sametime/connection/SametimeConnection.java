package com.ibm.team.collaboration.sametime.connection;

import com.ibm.mqttclient.MqttAdvancedCallback;
import com.ibm.mqttclient.MqttClient;
import com.ibm.mqttclient.MqttException;
import com.ibm.mqttclient.MqttNotConnectedException;
import com.ibm.mqttclient.factory.MqttClientFactory;
import com.ibm.mqttclient.factory.MqttFactoryException;
import com.ibm.mqttclient.factory.MqttProperties;
import com.ibm.mqttclient.utils.MqttPayload;
import com.ibm.team.collaboration.internal.sametime.BrokerMessages;
import com.ibm.team.collaboration.internal.sametime.connection.XMLMessage;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public final class SametimeConnection {

	/**
	 * Receives events from the MQTT client and turns them into listener callbacks; it reads and
	 * writes the outer instance's fields directly.
	 */
	private final class MQTTCallBack implements MqttAdvancedCallback {

		@Override
		public void connectionLost(Throwable e) {
			fMQTTCallback = null;
			fMQTTClient = null;

			if (TRACE_CONNECTION) {
				System.out.print("Received 'connectionLost' event: ");
				if (e == null) {
					System.out.println("No exception available");
				} else {
					System.out.println("Exception occurred:");
					e.printStackTrace(System.out);
					System.out.println();
				}
			}

			// The listener array is a snapshot, so listeners added or removed while this
			// notification runs do not change who is called this time.
			final Object[] conn_listeners = fConnectionListeners.getListeners();
			if (TRACE_CONNECTION) {
				System.out.println("Following listeners have been notified about 'connectionLost':");
				for (int i = 0; i < conn_listeners.length; i++) {
					System.out.println(conn_listeners[i]);
				}
			}
            for (int i = 0; i < conn_listeners.length; i++) {
                final ISametimeConnectionListener listener = (ISametimeConnectionListener) conn_listeners[i];
                // SafeRunner catches whatever a listener throws, so one failing listener does not
                // stop the others; the failure is only traced.
                SafeRunner.run(new ISafeRunnable() {

                    @Override
                    public void handleException(Throwable exception) {
                        if (TRACE_CONNECTION) {
                            System.out.println("Event handling problem in 'disconnected()': Got exception:");
                            exception.printStackTrace(System.out);
                        }
                    }

                    @Override
                    public void run() throws Exception {
                        listener.disconnected();
                    }
                });
            }
		}

		@Override
		public boolean publishArrived(String topic, MqttPayload payload, byte qos, boolean retained, int msgId) {
			Assert.isNotNull(topic);
			Assert.isNotNull(payload);
			
			final XMLMessage message = new XMLMessage(payload.getTrimmedBuffer(), null);
			// The same map is read by every listener's runnable; the partnerAlias handling below
			// shows that a value may be either a String or a String[].
			final Map arguments = message.getArguments();
			final Object[] conn_listeners = fConnectionListeners.getListeners();
			
			if (TRACE_CONNECTION) {
				System.out.println("Received 'publishArrived' event: Associated message:");
				// Tracing decodes the bytes as UTF-16LE, a charset every Java runtime supports, so
				// the catch branch is treated as impossible and fails an assertion.
				byte[] trace_bytes = message.toBytes();
				try {
					System.out.println(new String(trace_bytes, 0, trace_bytes.length, "UTF-16LE"));
				} catch (UnsupportedEncodingException e) {
					Assert.isLegal(false);
				}
				System.out.println("Following listeners are notified about 'publishArrived':");
				for (int i = 0; i < conn_listeners.length; i++) {
					System.out.println(conn_listeners[i].toString());
				}
			}
			for (int i = 0; i < conn_listeners.length; i++) {
				final ISametimeConnectionListener listener = (ISametimeConnectionListener) conn_listeners[i];
				SafeRunner.run(new ISafeRunnable() {

                    @Override
                    public void handleException(Throwable exception) {
                        if (TRACE_CONNECTION) {
                            System.out.println("Event handling problem in 'publishArrived()': Got exception:");
                            exception.printStackTrace(System.out);
                        }
                    }

					@Override
					public void run() throws Exception {
						String type = message.getType();
						if ("STOIC/FROM-ST".equals(topic)) {
                			if ("PartnerStatusUpdate".equals(type)) {
                				String id = (String) arguments.get("partnerID");
                				String[] aliases = null;
                				Object aliases_arg = arguments.get("partnerAlias");
                				// Normalises partnerAlias: an array is passed as is, a single
                				// String becomes a one-element array, and a missing value leaves
                				// null for the listener.
                				if(aliases_arg instanceof String[]) {
                					aliases = (String[]) aliases_arg;
                				} 
                				else if(aliases_arg instanceof String) {
                					aliases = new String[] {(String) aliases_arg};
                				} 
                				String status_code = (String) arguments.get("statusCode");
                				String status_text = (String) arguments.get("statusText");
                				// partnerID and statusCode are both required; a statusCode of "32"
                				// reaches presenceUpdate as 32, while "abc" throws
                				// NumberFormatException and the update is dropped.
                				if (id != null && status_code != null) {
                					try {
                						listener.presenceUpdate(id, aliases, Integer.parseInt(status_code), status_text);
                					}
                					catch (NumberFormatException e) {
                						// The status code wasn't a valid number
                						if (TRACE_CONNECTION) {
                							System.out.println("Invalid message received:" + type);
                						}
                					}
                				} else {
                    				if (TRACE_CONNECTION) {
                    					System.out.println("Invalid message received: " + type);
                    				}
                				}
                			} else if ("getGroupsResponse".equals(type)) {
                				String group_type = (String) arguments.get("groupType");
                				String[] groups = (String[]) arguments.get("groups");
                				if (group_type != null && groups != null) {
                    				listener.groupsRetrieved(group_type, groups);
                				} else {
                    				if (TRACE_CONNECTION) {
                    					System.out.println("Invalid message received: " + type);
                    				}
                				}
                			} else if ("getContactsResponse".equals(type)) {
                				String group_name = (String) arguments.get("groupName");
                				String[] contacts = (String[]) arguments.get("contacts");
                				if (group_name != null && contacts != null) {
                    				listener.contactsRetrieved(group_name, contacts);
                				} else {
                    				if (TRACE_CONNECTION) {
                    					System.out.println("Invalid message received:" + type);
                    				}
                				}
                			} else if ("ImDisconnected".equals(type)) {
                				// Unlike connectionLost, this path does not clear fMQTTClient or
                				// fMQTTCallback, so isConnected can still report true after
                				// listeners hear disconnected().
                				listener.disconnected();
                			} else {
                    			if (TRACE_CONNECTION) {
                    				System.out.println("Unknown message received:" + type);
                    			}
                			}
                		} else if ("STOIC/HYPERLINK".equals(topic)) {
                			if ("openHyperlink".equals(type)) {
                				String connection_id = (String) arguments.get("connectionId");
                				// This connection also publishes openHyperlink on the topic it
                				// subscribes to, so a message carrying its own connectionId is
                				// skipped; only a missing id is traced, and the connection's own
                				// messages are dropped silently.
                				if (connection_id != null && !fConnectionId.equals(connection_id)) {
                    				String conversation_id = (String) arguments.get("conversationID");
                    				String hyperlink_uri = (String) arguments.get("hyperlinkURI");
                    				if (hyperlink_uri != null && conversation_id != null) {
                       					// Reverses the XMLMessage.encode applied by openHyperlink
                       					// before the URI reaches the listener.
                       					hyperlink_uri = XMLMessage.decode(hyperlink_uri);
                       					listener.openHyperlink(conversation_id, hyperlink_uri);
                    				} else {
                        				if (TRACE_CONNECTION) {
                        					System.out.println("Invalid message received:" + type);
                        				}
                    				}
                				} else {
                    				if (TRACE_CONNECTION && connection_id == null) {
                    					System.out.println("Invalid message received:" + type);
                    				}
                				}
                			} else if ("openHyperlinkReturn".equals(type)) {
                				String connection_id = (String) arguments.get("connectionId");
                				// Replies sent by this same connection are skipped in the same way
                				// as openHyperlink.
                				if (connection_id != null && !fConnectionId.equals(connection_id)) {
                					String conversation_id = (String) arguments.get("conversationID");
                					String hyperlink_uri = (String) arguments.get("hyperlinkURI");
                					String hyperlink_severity = (String) arguments.get("hyperlinkSeverity");
                					if (conversation_id != null && hyperlink_uri != null && hyperlink_severity != null) {
                						try {
                							// Only known severities are forwarded to the listeners
                    						switch (Integer.parseInt(hyperlink_severity)) {
                    							case IStatus.OK :
                    							case IStatus.INFO :
                    							case IStatus.WARNING :
                    							case IStatus.ERROR :
                    							case IStatus.CANCEL :
                    								// Parsing again is safe here because the switch
                    								// above has already parsed the same string.
                    								listener.hyperlinkOpened(conversation_id, Integer.parseInt(hyperlink_severity),
                    										(String) arguments.get("hyperlinkMessage"), hyperlink_uri);
                    								break;
                    						}
                						}
                						catch (NumberFormatException e) {
                    						// The severity wasn't a valid number
                    						if (TRACE_CONNECTION) {
                    							System.out.println("Invalid message received:" + type);
                    						}
                    					}
                					} else {
                    					if (TRACE_CONNECTION) {
                    						System.out.println("Invalid message received:" + type);
                    					}
                					}
                				} else {
                    				if (TRACE_CONNECTION && connection_id == null) {
                    					System.out.println("Invalid message received:" + type);
                    				}
                				}
                			} else {
                    			if (TRACE_CONNECTION) {
                    				System.out.println("Unknown message received:" + type);
                    			}
                			}
                		} else if ("STOIC/PING".equals(topic)) {
                			// Ping messages are not filtered by connectionId, so listeners also
                			// see pings and replies that carry this connection's own id.
                			if ("pingSend".equals(type)) {
                				String connection_id = (String) arguments.get("connectionId");
                				String ping_type = (String) arguments.get("pingType");
                				if (connection_id != null && ping_type != null) {
                					listener.pingReceived(connection_id, ping_type);
                				} else {
                    				if (TRACE_CONNECTION) {
                    					System.out.println("Invalid message received:" + type);
                    				}
                				}
                			} else if ("pingReturn".equals(type)) {
                				String connection_id = (String) arguments.get("connectionId");
                				String ping_type = (String) arguments.get("pingType");
                				if (connection_id != null && ping_type != null) {
                					listener.pingAnswered(connection_id, ping_type);
                				} else {
                    				if (TRACE_CONNECTION) {
                    					System.out.println("Invalid message received:" + type);
                    				}
                				}
                			} else {
                    			if (TRACE_CONNECTION) {
                    				System.out.println("Unknown message received:" + type);
                    			}
                			}
                		} else {
                    		if (TRACE_CONNECTION) {
                    			System.out.println("Unknown topic received:" + topic);
                    		}
                		}
					}
				});
			}
			
			// The result does not depend on whether any listener accepted the message.
			return true;
		}

		@Override
		public void published(int msgId) {
			if(TRACE_CONNECTION) {
				System.out.println("Received 'published' event: Message ID: " + msgId);
			}
		}

		@Override
		public void subscribed(int msgId, byte[] qos) {
			if(TRACE_CONNECTION) {
				System.out.println("Received 'subscribed' event: Message ID: " + msgId + ", QoS: " + qos);
			}
		}

		@Override
		public void unsubscribed(int msgId) {
			if(TRACE_CONNECTION) {
				System.out.println("Received 'unsubscribed' event: Message ID: " + msgId);
			}
		}
	}
	
	/**
	 * Used as the prefix of both debug option keys and as the plugin id of every Status this class
	 * returns.
	 */
	private static final String PLUGIN_ID = "com.ibm.team.collaboration.sametime.rcp.broker";
	/**
	 * Set once at class load; true only when the option "<plugin id>/traceSametimeConnection"
	 * equals "true", ignoring case, and absent or any other value means false.
	 */
	static final boolean TRACE_CONNECTION;

	static {
		String trace_option = Platform.getDebugOption(PLUGIN_ID + "/traceSametimeConnection");
		TRACE_CONNECTION = trace_option != null && trace_option.equalsIgnoreCase("true"); 
	}
	/**
	 * Controls publish tracing the same way, from the option "<plugin id>/traceSametimePublish".
	 */
	static final boolean TRACE_PUBLISH;
	static {
		String trace_option = Platform.getDebugOption(PLUGIN_ID + "/traceSametimePublish");
		TRACE_PUBLISH = trace_option != null && trace_option.equalsIgnoreCase("true");
	}
	/**
	 * Used as the MQTT client id and written into hyperlink and ping messages, so receivers can
	 * tell which connection sent them.
	 */
	final String fConnectionId;
	
	/**
	 * IDENTITY mode compares listeners with ==, so adding the same instance twice keeps one entry,
	 * while two equal but distinct instances both get notified.
	 */
	final ListenerList fConnectionListeners = new ListenerList(ListenerList.IDENTITY);
	/**
	 * Non-null exactly while a connection is set up; connect, disconnect and connectionLost set or
	 * clear it together with fMQTTClient.
	 */
	MQTTCallBack fMQTTCallback = null;
	MqttClient fMQTTClient = null;
	
	private final int fPort;
	
	/**
	 * Only validates and stores; no network activity happens until connect. The id must be 1 to 23
	 * characters, the client id length allowed by MQTT 3.1, and the port must be positive.
	 */
	public SametimeConnection(String connectionId, int port) {
		Assert.isNotNull(connectionId);
		Assert.isLegal(!"".equals(connectionId), "Id must not be empty."); //$NON-NLS-1$
		Assert.isLegal(connectionId.length() <= 23, "Length of id must be less or equal 23."); //$NON-NLS-1$
		Assert.isLegal(port > 0, "Port must be greater than 0");
		
		fConnectionId = connectionId;
		fPort = port;
	}

	public void addConnectionListener(ISametimeConnectionListener listener) {
		Assert.isNotNull(listener);
		fConnectionListeners.add(listener);

		if (TRACE_CONNECTION) {
			System.out.println("Added listener to connection: Listener is " + listener.toString()); //$NON-NLS-1$
		}
	}

	/**
	 * Requires the disconnected state. It creates the client, registers the callback, connects,
	 * subscribes to the three inbound topics and then notifies connected(). It returns OK, or an
	 * ERROR status with code 3, and shares the instance lock with disconnect.
	 */
	public synchronized IStatus connect() {
		Assert.isTrue(fMQTTClient == null, "Client must be null.");
		Assert.isTrue(fMQTTCallback == null, "Callback must be null.");
		
		MqttProperties props = new MqttProperties();
		// A clean start means the broker keeps no subscriptions or queued messages from an earlier
		// session with the same id, which is why the subscription is repeated on every connect.
		props.setCleanStart(true);
		props.setMaxInflight(50);
		try {
			if (TRACE_PUBLISH) {
				System.out.println(NLS.bind("SametimeConnection:connect About to connect: {0}", fConnectionId)); 
			}
			// When the factory throws, fMQTTClient stays null and control falls through to the
			// ERROR status at the end, which carries no exception.
			fMQTTClient = MqttClientFactory.INSTANCE.createMqttClient(fConnectionId, "tcp://127.0.0.1:" + fPort, props);
		} catch (MqttFactoryException e1) {
    		if (TRACE_CONNECTION) {
    			System.out.println("Factory creation problem in 'connect()': Got exception:");
    			e1.printStackTrace(System.out);
    		}
		}
		if(fMQTTClient != null) {
			try {
				// The callback is registered before connect and subscribe, so events raised during
				// those calls already reach the listeners.
				fMQTTCallback = new MQTTCallBack();
				fMQTTClient.registerCallback(fMQTTCallback);
				fMQTTClient.connect();
				// Each of the three topics is subscribed with QoS 2, once-only delivery.
				fMQTTClient.subscribe(new String [] {"STOIC/FROM-ST", "STOIC/HYPERLINK", "STOIC/PING"}, new byte [] { 2, 2, 2 });
		
				final Object[] conn_listeners = fConnectionListeners.getListeners();
				if (TRACE_CONNECTION) {
					System.out.println("Following listeners are notified about 'connect':");
					for (int i = 0; i < conn_listeners.length; i++) {
						System.out.println(conn_listeners[i].toString());
					}
    			}
	            for (int i = 0; i < conn_listeners.length; i++) {
	                final ISametimeConnectionListener listener = (ISametimeConnectionListener) conn_listeners[i];
	                SafeRunner.run(new ISafeRunnable() {
	
	                    @Override
	                    public void handleException(Throwable exception) {
	                        if (TRACE_CONNECTION) {
	                            System.out.println("Event handling problem in 'connected()': Got exception:");
	                            exception.printStackTrace(System.out);
	                        }
	                    }
	
	                    @Override
	                    public void run() throws Exception {
	                        listener.connected();
	                    }
	                });
	            }
			}
			catch (Throwable e) {
				// Any failure after the client was created, except a listener's exception, which
				// SafeRunner absorbs, lands here. The client is disconnected on a best-effort
				// basis and both fields are reset, so connect can be called again.
				if(fMQTTClient != null) {
					try {
						fMQTTClient.disconnect();
					} catch (MqttException e1) {
						// Ignore
					}
				}
				fMQTTClient = null;
				fMQTTCallback = null;
				
	    		if (TRACE_CONNECTION) {
	    			System.out.println("Connection problem: Got exception while connecting:");
	    			e.printStackTrace(System.out);
	    		}
				// A refused connection returns message SametimeConnection_2 without a cause; any
				// other failure returns SametimeConnection_0 and attaches the exception.
				if(e instanceof MqttNotConnectedException) {
					return new Status(Status.ERROR, PLUGIN_ID, 3, BrokerMessages.SametimeConnection_2, null);
				} else {
					return new Status(Status.ERROR, PLUGIN_ID, 3, BrokerMessages.SametimeConnection_0, e);
				}
			}
			return Status.OK_STATUS;
		}
		if (TRACE_CONNECTION) {
			System.out.println("Connection problem: MQTT client factory returned null when creating client!");
		}
		return new Status(Status.ERROR, PLUGIN_ID, 3, BrokerMessages.SametimeConnection_0, null);
	}

	/**
	 * Requires the connected state, so calling it after connectionLost has cleared the fields
	 * fails the assertions. Listeners hear disconnected() only when the client disconnects
	 * cleanly; otherwise an ERROR status with code 7 is returned.
	 */
	public synchronized IStatus disconnect() {
		Assert.isTrue(fMQTTClient != null, "Client must be non-null.");
		Assert.isTrue(fMQTTCallback != null, "Callback must be non-null.");
		
		try {
			fMQTTClient.disconnect();
	
			final Object[] conn_listeners = fConnectionListeners.getListeners();
			if (TRACE_CONNECTION) {
				System.out.println("Following listeners are notified about 'disconnect':");
				for (int i = 0; i < conn_listeners.length; i++) {
					System.out.println(conn_listeners[i].toString());
				}
			}
            for (int i = 0; i < conn_listeners.length; i++) {
                final ISametimeConnectionListener listener = (ISametimeConnectionListener) conn_listeners[i];
                SafeRunner.run(new ISafeRunnable() {

                    @Override
                    public void handleException(Throwable exception) {
                        if (TRACE_CONNECTION) {
                            System.out.println("Event handling problem in 'disconnected()': Got exception:");
                            exception.printStackTrace(System.out);
                        }
                    }

                    @Override
                    public void run() throws Exception {
                        listener.disconnected();
                    }
                });
            }
		}
		catch (Throwable e) {
    		if (TRACE_CONNECTION) {
    			System.out.println("Connection problem: Got exception while connecting:");
    			e.printStackTrace(System.out);
    		}
			return new Status(Status.ERROR, PLUGIN_ID, 7, BrokerMessages.SametimeConnection_1, e);
		}
		finally {
			// Runs on success and on failure, leaving the instance ready for another connect
			// either way.
			fMQTTClient = null;
			fMQTTCallback = null;
		}
		return Status.OK_STATUS;
	}

	public String getConnectionId() {
		return fConnectionId;
	}
	
	public boolean isConnected() {
		// Reflects only the local fields, not a check against the broker, so the result can change
		// at any moment when connectionLost runs on another thread.
		if(fMQTTClient == null || fMQTTCallback == null) {
			return false;
		}
		return true;
	}

	/**
	 * Asks the other side to open a URI. The URI is encoded here and decoded by the receiving
	 * publishArrived, and the sender's own id lets that receiver skip its own message.
	 */
	public void openHyperlink(String hyperlinkURI, String conversationId) {
		Assert.isNotNull(hyperlinkURI);
		Assert.isNotNull(conversationId);
		
		try {
			Map arguments = new HashMap(3);
			arguments.put("connectionId", fConnectionId); //$NON-NLS-1$
			arguments.put("conversationID", conversationId); //$NON-NLS-1$
			arguments.put("hyperlinkURI", XMLMessage.encode(hyperlinkURI)); //$NON-NLS-1$
    		publishMessage("STOIC/HYPERLINK", new XMLMessage("openHyperlink", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		catch (UnsupportedEncodingException e) {
			// XMLMessage.encode is expected never to hit an unsupported charset, so reaching this
			// branch fails an assertion.
			Assert.isLegal(false);
		}
	}

	public void openNwayChat(String[] partnerIDs, String chatTitle) {
		// partnerIDs must hold at least one entry because element 0 forms the conversation id:
		// {"p1","p2"} gives "p1:jazznwaychat".
		Map arguments = new HashMap(3);
		arguments.put("chatTopic", chatTitle); //$NON-NLS-1$
    	arguments.put("partnerID", partnerIDs); //$NON-NLS-1$
    	arguments.put("conversationID", partnerIDs[0] + ":jazznwaychat"); //$NON-NLS-1$ //$NON-NLS-2$
		// The open request is sent before the focus request, and both carry the same argument map.
		publishMessage("STOIC/TO-ST", new XMLMessage("nwayChatConnectionOpen", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
		publishMessage("STOIC/TO-ST", new XMLMessage("ImChatWindowForceFocus", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void openNwayVoice(String[] partnerIDs) {
		// The conversation id is built from the first partner in the same way, e.g.
		// "p1:jazznwayphone", and an open request is again followed by a focus request.
		Assert.isNotNull(partnerIDs);

		Map arguments = new HashMap(2);
		arguments.put("partnerID", partnerIDs); //$NON-NLS-1$
		arguments.put("conversationID", partnerIDs[0] + ":jazznwayphone"); //$NON-NLS-1$ //$NON-NLS-2$
		publishMessage("STOIC/TO-ST", new XMLMessage("phoneConnectionOpen", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
		publishMessage("STOIC/TO-ST", new XMLMessage("ImChatWindowForceFocus", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void openPeerChat(String partnerID, String text, boolean html) {
		Assert.isNotNull(partnerID);
		
		// With null or empty text, the conversation "<partner>:jazzpeerchat" is opened and
		// focused. Otherwise a replaceText event is sent to that conversation id without a
		// partnerID.
		if (text == null || text.length() == 0) {
			Map arguments = new HashMap(2);
			arguments.put("partnerID", partnerID); //$NON-NLS-1$
			arguments.put("conversationID", partnerID + ":jazzpeerchat"); //$NON-NLS-1$ //$NON-NLS-2$
			publishMessage("STOIC/TO-ST", new XMLMessage("ImTextConnectionOpen", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
			publishMessage("STOIC/TO-ST", new XMLMessage("ImChatWindowForceFocus", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			Map arguments = new HashMap(4);
			arguments.put("conversationID", partnerID + ":jazzpeerchat"); //$NON-NLS-1$ //$NON-NLS-2$
			arguments.put("eventType", "replaceText"); //$NON-NLS-1$ //$NON-NLS-2$
			arguments.put("text", text); //$NON-NLS-1$
			if (html) {
				// The flag is added only for HTML; when it is absent, the text goes out without
				// hasRichText.
				arguments.put("hasRichText", Boolean.toString(true)); //$NON-NLS-1$
			}
			publishMessage("STOIC/TO-ST", new XMLMessage("ImChatWindowEventResponse", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void openPeerVoice(String partnerID) {
		Assert.isNotNull(partnerID);

		// Opens a voice conversation "<partner>:jazzpeerphone" and then asks for its window to
		// take focus.
		Map arguments = new HashMap(2);
		arguments.put("partnerID", partnerID); //$NON-NLS-1$
		arguments.put("conversationID", partnerID + ":jazzpeerphone"); //$NON-NLS-1$ //$NON-NLS-2$
		publishMessage("STOIC/TO-ST", new XMLMessage("phoneConnectionOpen", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
		publishMessage("STOIC/TO-ST", new XMLMessage("ImChatWindowForceFocus", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Every outbound message passes through here. When the connection is down, the message is
	 * dropped and only traced, and MQTT failures are likewise only traced, so callers never learn
	 * whether a message was sent.
	 */
	private void publishMessage(String topic, XMLMessage message) {
		Assert.isNotNull(topic);
		Assert.isNotNull(message);

		byte[] bytes = null;
		// Read once, as connectionLost may clear the field on the broker thread at any time.
		MqttClient client = fMQTTClient;
		try {
			bytes = message.toBytes();
			
			// Both the local copy and the fields must still be set; if either was cleared in the
			// meantime, the message takes the trace-only branch.
			if(client != null && isConnected() && bytes != null) {
				if (TRACE_PUBLISH) {
		    		System.out.println(NLS.bind("Client [UserName:{0} clientId:{1} connection:{2}] sending to {3}", new Object [] {
		    			client.getParameter("username"), 
		    			client.getParameter("clientid"),
		    			client.getParameter("connection"),
		    			topic} 
		    		));
					if (bytes != null) {
					    try {
					    	System.out.println(new String(bytes, 0, bytes.length, "UTF-16LE")); //$NON-NLS-1$
					    } catch (UnsupportedEncodingException e) {
					    	Assert.isLegal(false);
					    }
					} 
				}
				// Published with QoS 2 and without the retained flag, so the broker does not
				// replay it to later subscribers.
				client.publish(topic, new MqttPayload(bytes, 0), (byte) 2, false);
			}
			else {
	    		if (TRACE_CONNECTION) {
	    			System.out.println("Problem while publishing message: Connected: " + isConnected() + ", Message: "); //$NON-NLS-1$ //$NON-NLS-2$
	    			if (bytes != null) {
						try {
		    		    	System.out.println(new String(bytes, 0, bytes.length, "UTF-16LE"));
		    		    } catch (UnsupportedEncodingException e) {
		    		    	Assert.isLegal(false);
		    		    }
					} else {
		    			System.out.println("<None>"); //$NON-NLS-1$
					}
	    		}
			}
		} catch (MqttNotConnectedException e1) {
    		if (TRACE_CONNECTION) {
    			System.out.println("Problem while publishing message: Got exception:");
    			e1.printStackTrace(System.out);
    		}
		} catch (IllegalArgumentException e1) {
			// An IllegalArgumentException from building or publishing the message becomes an
			// assertion failure and is thrown to the caller, unlike the MQTT exceptions above.
			Assert.isTrue(false);
		}
		catch (MqttException e) {
    		if (TRACE_CONNECTION) {
    			System.out.println("Problem while publishing message: Got exception:");
    			e.printStackTrace(System.out);
    		}
		}
	}

	/**
	 * Removal also compares by identity; removing a listener that was never added changes nothing.
	 */
	public void removeConnectionListener(ISametimeConnectionListener listener) {
		Assert.isNotNull(listener);
		fConnectionListeners.remove(listener);
		
		if (TRACE_CONNECTION) {
			System.out.println("Removed listener from connection: Listener is " + listener.toString()); //$NON-NLS-1$
		}
	}

	public void retrieveContacts(String group) {
		Assert.isNotNull(group);

		Map arguments = new HashMap(2);
		// The uid is "jazz" plus the current milliseconds, e.g. 12345 gives "jazz12345", so two
		// requests in the same millisecond share a uid. The reply comes back through
		// getContactsResponse and is matched by groupName, not by this uid.
		arguments.put("messageUid", "jazz" + System.currentTimeMillis()); //$NON-NLS-1$ //$NON-NLS-2$
		arguments.put("groupName", group); //$NON-NLS-1$
    	publishMessage("STOIC/TO-ST", new XMLMessage("getContacts", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void retrieveGroups(String type) {
		Assert.isNotNull(type);

		Map arguments = new HashMap(2);
		// The uid is built the same way; the reply comes back through getGroupsResponse and
		// reaches listeners as groupsRetrieved with its groupType.
		arguments.put("messageUid", "jazz" + System.currentTimeMillis()); //$NON-NLS-1$ //$NON-NLS-2$
		arguments.put("groupType", type); //$NON-NLS-1$
    	publishMessage("STOIC/TO-ST", new XMLMessage("getGroups", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void retrieveStatus(String[] partnerIDs) {
		Assert.isNotNull(partnerIDs);

		Map arguments = new HashMap(1);
		// The whole array goes into a single lookupNames argument of one liveNameResolve request.
		arguments.put("lookupNames", partnerIDs); //$NON-NLS-1$
    	publishMessage("STOIC/TO-ST", new XMLMessage("liveNameResolve", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Answers an openHyperlink request. The severity is sent as a decimal string, e.g.
	 * IStatus.WARNING becomes "2", and a null or empty message is left out. The URI is sent
	 * unencoded, and the receiving side does not decode it for this message type.
	 */
	public void returnOpenHyperlink(String conversationId, int hyperlinkSeverity, String hyperlinkMessage, String hyperlinkURI) {
		Assert.isNotNull(hyperlinkURI);
		
		Map arguments = new HashMap(5);
		arguments.put("connectionId", fConnectionId); //$NON-NLS-1$
		arguments.put("conversationID", conversationId); //$NON-NLS-1$
		arguments.put("hyperlinkSeverity", String.valueOf(hyperlinkSeverity)); //$NON-NLS-1$
		arguments.put("hyperlinkURI", hyperlinkURI); //$NON-NLS-1$
		if (hyperlinkMessage != null && !"".equals(hyperlinkMessage)) { //$NON-NLS-1$
			arguments.put("hyperlinkMessage", hyperlinkMessage); //$NON-NLS-1$
		}
		publishMessage("STOIC/HYPERLINK", new XMLMessage("openHyperlinkReturn", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sends the reply that the peer's publishArrived forwards to its listeners as pingAnswered,
	 * tagged with this connection's id.
	 */
	public void returnPing(String pingType) {
		Assert.isNotNull(pingType);

		Map arguments = new HashMap(2);
		arguments.put("connectionId", fConnectionId); //$NON-NLS-1$
		arguments.put("pingType", pingType); //$NON-NLS-1$
		publishMessage("STOIC/PING", new XMLMessage("pingReturn", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Sends a ping that every subscriber's publishArrived, this connection's included, forwards as
	 * pingReceived.
	 */
	public void sendPing(String pingType) {
		Assert.isNotNull(pingType);

		Map arguments = new HashMap(2);
		arguments.put("connectionId", fConnectionId); //$NON-NLS-1$
		arguments.put("pingType", pingType); //$NON-NLS-1$
		publishMessage("STOIC/PING", new XMLMessage("pingSend", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The status code travels as a decimal string, e.g. 32 becomes "32", and statusText is added
	 * only when a message is given.
	 */
	public void setStatus(int connectionStatus, String statusMessage) {
		Map arguments = new HashMap(2);
		arguments.put("statusCode", Integer.toString(connectionStatus)); //$NON-NLS-1$
		if (statusMessage != null) {
			arguments.put("statusText", statusMessage); //$NON-NLS-1$
		}
		publishMessage("STOIC/TO-ST", new XMLMessage("imConnectionStatusChangeRequest", arguments)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
