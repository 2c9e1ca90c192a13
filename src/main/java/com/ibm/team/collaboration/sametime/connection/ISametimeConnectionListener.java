package com.ibm.team.collaboration.sametime.connection;

/**
 * Callbacks for a Sametime connection: connection state, contact presence, contact and group
 * lists, hyperlinks and pings. The interface has no default methods, so each implementation must
 * define all nine, even as empty bodies, and adding a method here breaks every existing
 * implementation until it adds that method too.
 */
public interface ISametimeConnectionListener {

    /**
     * Connected to Sametime server.
     */
    public void connected();

    /**
     * Disconnected from the Sametime server.
     */
    public void disconnected();

    /**
     * Presence of a contact updated
     * 
     * @param partnerId
     * @param aliases
     * @param statusCode
     * @param statusText
     */
    public void presenceUpdate(String partnerId, String[] aliases, int statusCode,
            String statusText);

    /**
     * List of contacts is retrieved from the community server
     * 
     * @param groupName
     * @param contacts
     */
    public void contactsRetrieved(String groupName, String[] contacts);

    /**
     * List of groups is retrieved from the community server
     * 
     * @param groupType
     * @param groups
     */
    public void groupsRetrieved(String groupType, String[] groups);

    /**
     * Opens or "knocks" on the hyperlink in Sametime
     * 
     * @param conversationId
     * @param severity
     * @param message
     * @param hyperlinkURI
     */
    public void hyperlinkOpened(String conversationId, int severity, String message,
            String hyperlinkURI);

    /**
     * Opens hyperlink in Sametime Chat
     * 
     * @param conversationId
     * @param hyperlinkURI
     */
    public void openHyperlink(String conversationId, String hyperlinkURI);

    /**
     * Receive ping from Sametime user
     * 
     * @param connectionId
     * @param pingType
     */
    public void pingReceived(String connectionId, String pingType);

    /**
     * Answered ping from Sametime user
     * 
     * @param connectionId
     * @param pingType
     */
    public void pingAnswered(String connectionId, String pingType);

}
