import com.ibm.team.collaboration.sametime.connection.ISametimeConnectionListener;
import com.ibm.team.collaboration.sametime.connection.SametimeConnection;

import java.util.Arrays;

/**
 * Connects to the broker on the loopback port given as the first argument (1883 by default),
 * prints each callback, makes a few requests and disconnects.
 */
public class SametimeConnectionExample {

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1883;
		SametimeConnection connection = new SametimeConnection("example", port); //$NON-NLS-1$
		connection.addConnectionListener(new ISametimeConnectionListener() {

			public void connected() {
				System.out.println("connected"); //$NON-NLS-1$
			}

			public void disconnected() {
				System.out.println("disconnected"); //$NON-NLS-1$
			}

			public void presenceUpdate(String partnerId, String[] aliases, int statusCode, String statusText) {
				System.out.println("presenceUpdate " + partnerId + " " + Arrays.toString(aliases) + " " + statusCode + " " + statusText); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			public void contactsRetrieved(String groupName, String[] contacts) {
				System.out.println("contactsRetrieved " + groupName + " " + Arrays.toString(contacts)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void groupsRetrieved(String groupType, String[] groups) {
				System.out.println("groupsRetrieved " + groupType + " " + Arrays.toString(groups)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void hyperlinkOpened(String conversationId, int severity, String message, String hyperlinkURI) {
				System.out.println("hyperlinkOpened " + conversationId + " " + severity + " " + message + " " + hyperlinkURI); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			public void openHyperlink(String conversationId, String hyperlinkURI) {
				System.out.println("openHyperlink " + conversationId + " " + hyperlinkURI); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void pingReceived(String connectionId, String pingType) {
				System.out.println("pingReceived " + connectionId + " " + pingType); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void pingAnswered(String connectionId, String pingType) {
				System.out.println("pingAnswered " + connectionId + " " + pingType); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		System.out.println(connection.connect());
		if (!connection.isConnected()) {
			return;
		}
		connection.retrieveGroups("all"); //$NON-NLS-1$
		connection.retrieveStatus(new String[] {"alice", "bob"}); //$NON-NLS-1$ //$NON-NLS-2$
		connection.openPeerChat("alice", null, false); //$NON-NLS-1$
		connection.sendPing("example"); //$NON-NLS-1$
		Thread.sleep(1000);
		connection.disconnect();
	}
}
