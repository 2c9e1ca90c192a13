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

			public void presenceUpdate(String presenceId, String[] presenceTypes, int group, String presenceName) {
				System.out.println("presenceUpdate " + presenceId + " " + Arrays.toString(presenceTypes) + " " + group + " " + presenceName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			public void contactsRetrieved(String contacts, String[] group) {
				System.out.println("contactsRetrieved " + contacts + " " + Arrays.toString(group)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void groupsRetrieved(String groups, String[] reason) {
				System.out.println("groupsRetrieved " + groups + " " + Arrays.toString(reason)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void hyperlinkOpened(String displayname, int hyperlinktype, String hyperlink, String hyperlinkname) {
				System.out.println("hyperlinkOpened " + displayname + " " + hyperlinktype + " " + hyperlink + " " + hyperlinkname); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}

			public void openHyperlink(String displayname, String href) {
				System.out.println("openHyperlink " + displayname + " " + href); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void pingReceived(String id, String displayname) {
				System.out.println("pingReceived " + id + " " + displayname); //$NON-NLS-1$ //$NON-NLS-2$
			}

			public void pingAnswered(String id, String displayname) {
				System.out.println("pingAnswered " + id + " " + displayname); //$NON-NLS-1$ //$NON-NLS-2$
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
