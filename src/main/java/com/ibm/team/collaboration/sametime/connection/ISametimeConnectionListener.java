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
     * @param presenceId
     * @param presenceTypes
     * @param group
     * @param presenceName
     */
    public void presenceUpdate(String presenceId, String[] presenceTypes, int group,
            String presenceName);

    /**
     * List of contacts is retrieved from the community server
     * 
     * @param contacts
     * @param group
     */
    public void contactsRetrieved(String contacts, String[] group);

    /**
     * List of groups is retrieved from the community server
     * 
     * @param groups
     * @param reason
     */
    public void groupsRetrieved(String groups, String[] reason);

    /**
     * Opens or "knocks" on the hyperlink in Sametime
     * 
     * @param displayname
     * @param hyperlinktype
     * @param hyperlink
     * @param hyperlinkname
     */
    public void hyperlinkOpened(String displayname, int hyperlinktype, String hyperlink,
            String hyperlinkname);

    /**
     * Opens hyperlink in Sametime Chat
     * 
     * @param displayname
     * @param href
     */
    public void openHyperlink(String displayname, String href);

    /**
     * Receive ping from Sametime user
     * 
     * @param id
     * @param displayname
     */
    public void pingReceived(String id, String displayname);

    /**
     * Answered ping from Sametime user
     * 
     * @param id
     * @param displayname
     */
    public void pingAnswered(String id, String displayname);

}
