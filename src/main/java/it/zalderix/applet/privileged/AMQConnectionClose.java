/*
 * Closes a JMS topic connection inside a privileged action. Any close failure is logged rather
 * than thrown, and the same connection object is handed back either way.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.security.PrivilegedAction;

import javax.jms.TopicConnection;

public class AMQConnectionClose implements PrivilegedAction<TopicConnection> {
	private TopicConnection connection;

	public AMQConnectionClose(TopicConnection connection) {
		this.connection = connection;
	}

	@Override
	public TopicConnection run() {
		try {
			connection.close();
		} catch (Exception e) {
			Logger.writeError("ElcoActiveMQ.close() - " + e.getMessage());
		}
		// The result is returned even when close failed, so a non-null return does not prove the
		// connection was closed.
		return connection;
	}
}
