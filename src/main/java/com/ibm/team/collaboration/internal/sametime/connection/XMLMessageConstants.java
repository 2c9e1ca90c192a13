/*
 * Names the message types, argument and attribute names, values and topic strings exchanged over
 * the Sametime connection, plus two integer capability flags.
 */
package com.ibm.team.collaboration.internal.sametime.connection;

/**
 * Every field is implicitly public, static and final, so each string is a compile-time constant
 * copied into the code that uses it.
 */
public interface XMLMessageConstants {
	String addContacts = "addContacts"; //$NON-NLS-1$

	/**
	 * Values mix leading capitals with lower case; XMLMessage uses a type as an element name and
	 * compares names exactly, so the case must be kept.
	 */
	String capabilityEvent = "CapabilityEvent"; //$NON-NLS-1$

	String chatTopic = "chatTopic"; //$NON-NLS-1$

	String chatWindowEventResponse = "ImChatWindowEventResponse"; //$NON-NLS-1$

	String connectionId = "connectionId"; //$NON-NLS-1$

	String connectionStatusChangeRequest = "imConnectionStatusChangeRequest"; //$NON-NLS-1$

	String connectionUserUpdate = "connectionUserUpdate"; //$NON-NLS-1$

	String contacts = "contacts"; //$NON-NLS-1$

	String conversationID = "conversationID"; //$NON-NLS-1$

	/**
	 * Same value as the element XMLMessage writes around each string of a string array.
	 */
	String data = "data"; //$NON-NLS-1$

	String directoryMatches = "matches"; //$NON-NLS-1$

	String directoryResponse = "directoryServiceResponse"; //$NON-NLS-1$

	String directoryServiceResolve = "directoryServiceResolve"; //$NON-NLS-1$

	String eventType = "eventType"; //$NON-NLS-1$
	
	String forceFocus = "ImChatWindowForceFocus"; //$NON-NLS-1$

	String getConnectionUser = "getConnectionUser"; //$NON-NLS-1$

	String getContacts = "getContacts"; //$NON-NLS-1$

	String getContactsResponse = "getContactsResponse"; //$NON-NLS-1$

	String getGroups = "getGroups"; //$NON-NLS-1$

	String getGroupsResponse = "getGroupsResponse"; //$NON-NLS-1$

	String groupName = "groupName"; //$NON-NLS-1$

	String groups = "groups"; //$NON-NLS-1$

	String groupType = "groupType"; //$NON-NLS-1$

	String groupTypeAll = "all"; //$NON-NLS-1$

	String groupTypePrivate = "private"; //$NON-NLS-1$

	String groupTypePublic = "public"; //$NON-NLS-1$

	String hasRichText = "hasRichText"; //$NON-NLS-1$

	String heartbeat = "heartbeat"; //$NON-NLS-1$

	String hyperlinkMessage = "hyperlinkMessage"; //$NON-NLS-1$

	String hyperlinkSeverity = "hyperlinkSeverity"; //$NON-NLS-1$

	/**
	 * Unlike the other values, the topic strings contain a slash, which an XML element name cannot
	 * hold, so none can serve as an XMLMessage type.
	 */
	String hyperlinkTopic = "STOIC/HYPERLINK"; //$NON-NLS-1$

	String hyperlinkUri = "hyperlinkURI"; //$NON-NLS-1$

	String imDisconnected = "ImDisconnected"; //$NON-NLS-1$

	/**
	 * Matches the attribute XMLMessage writes on a string array, though parsing counts the data
	 * elements instead of reading it.
	 */
	String length = "length"; //$NON-NLS-1$

	String liveNameResolve = "liveNameResolve"; //$NON-NLS-1$

	String lookupName = "lookupName"; //$NON-NLS-1$

	String lookupNames = "lookupNames"; //$NON-NLS-1$

	/**
	 * Matches the valueType value XMLMessage reads for arrays of maps; toBytes never writes one.
	 */
	String mapArray = "mapArray"; //$NON-NLS-1$

	String messageUid = "messageUid"; //$NON-NLS-1$

	String nestedDelimiter = "$NESTED$"; //$NON-NLS-1$

	String newContact = "newContact"; //$NON-NLS-1$

	String newContactId = "id"; //$NON-NLS-1$

	String newContactName = "name"; //$NON-NLS-1$

	String nwayChatConnectionOpen = "nwayChatConnectionOpen"; //$NON-NLS-1$

	/**
	 * Has the same value as chatTopic, so the two compare equal.
	 */
	String nwayChatTopic = "chatTopic"; //$NON-NLS-1$

	String openContactList = "openContactList"; //$NON-NLS-1$

	String openHyperlink = "openHyperlink"; //$NON-NLS-1$

	String openHyperlinkReturn = "openHyperlinkReturn"; //$NON-NLS-1$

	String partnerAlias = "partnerAlias"; //$NON-NLS-1$

	String partnerID = "partnerID"; //$NON-NLS-1$
	
	String partnerIgnore = "partnerIgnore"; //$NON-NLS-1$
	
	String partnerStatusUpdate = "PartnerStatusUpdate"; //$NON-NLS-1$
	
	String partnerWatch = "PartnerWatch"; //$NON-NLS-1$

	String phoneConnectionOpen = "phoneConnectionOpen"; //$NON-NLS-1$

	String pingReturn = "pingReturn"; //$NON-NLS-1$

	String pingSend = "pingSend"; //$NON-NLS-1$
	
	String pingTopic = "STOIC/PING"; //$NON-NLS-1$

	String pingType = "pingType"; //$NON-NLS-1$

	String preferredAction = "preferredAction"; //$NON-NLS-1$

	String publishTopic = "STOIC/TO-ST"; //$NON-NLS-1$

	String quickFind = "quickFind"; //$NON-NLS-1$

	String quickFindPhone = "phone"; //$NON-NLS-1$

	String quickFindText = "chat"; //$NON-NLS-1$

	String quickFindVoice = "voiceChat"; //$NON-NLS-1$

	String replaceChatText = "replaceText"; //$NON-NLS-1$

	String sametimeStatus = "status"; //$NON-NLS-1$

	String statusCode = "statusCode"; //$NON-NLS-1$
	
	String statusText = "statusText"; //$NON-NLS-1$

	/**
	 * Serves both as the valueType value and as the inner element name for string arrays in
	 * XMLMessage.
	 */
	String stringArray = "stringArray"; //$NON-NLS-1$

	String subscribeTopic = "STOIC/FROM-ST"; //$NON-NLS-1$

	String text = "text"; //$NON-NLS-1$

	String textConnectionOpen = "ImTextConnectionOpen"; //$NON-NLS-1$

	/**
	 * Attribute XMLMessage reads to tell a string array or map array from a plain text argument.
	 */
	String valueType = "valueType"; //$NON-NLS-1$

	String voiceConnectionOpen = "imVoiceConnectionOpen"; //$NON-NLS-1$

	/* capability flags */
	int capabilityCall = 2;

	/**
	 * The two flags are distinct bits, so a value with both set is 3 and each one can be tested
	 * with a bitwise and.
	 */
	int capabilityVoice = 1;

}
