/*
 * Opens an ActiveMQ topic connection as a privileged action, using the user, password and broker
 * URL held on the ElcoActiveMQ instance. It registers a durable subscriber filtered by the
 * selector and passes messages to a MsgListener bound to the applet and the session. It returns
 * the started connection so the caller can later close it, for example through AMQConnectionClose.
 * On any failure it closes what was built and returns null, so callers must null-check the result.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.aMQ.ElcoActiveMQ;
import it.zalderix.applet.aMQ.MsgListener;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;

import java.security.PrivilegedAction;

import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

public class AMQReceivePrivileged implements PrivilegedAction<TopicConnection>{
	String topic;
	String filter;
	String clientId;
	elcoApplet eA;
	ElcoActiveMQ eAQ;

	public AMQReceivePrivileged(String topic, String filter, String clientId, ElcoActiveMQ eAQ, elcoApplet eA) {
		this.topic = topic;
		this.filter = filter;
		this.clientId = clientId;
		this.eAQ = eAQ;
		this.eA = eA;
	}
	
	@Override
	public TopicConnection run() {
		
		Logger.writeInfo("ElcoActiveMQ - receive -  start");
		
		ActiveMQConnectionFactory connectionFactory = null;
		TopicConnection connection = null;
		TopicSession session = null;
		

		try {
			// Create a ConnectionFactory
			Logger.writeDebug("Imposto connessione");
			
			connectionFactory = new ActiveMQConnectionFactory(eAQ.User, eAQ.Password, eAQ.BrokerUrl);
			
			// Close waits at most 5000 ms, and advisory topics are not watched, so the connection
			// only tracks the subscribed topic.
			connectionFactory.setCloseTimeout(5000);
			connectionFactory.setWatchTopicAdvisories(false);
			

			// Create a Connection
			connection = connectionFactory.createTopicConnection();
			// Durable subscriptions need a client ID, and it must be set before the connection is
			// used; the same ID also names the subscription, e.g. "abc" becomes "abc_sub".
			connection.setClientID(clientId);
			connection.start();
			
			Logger.writeDebug("Connessione avviata, creo sessione");
			
			
			// Create a Session
			session = connection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
			
			// The session uses CLIENT_ACKNOWLEDGE, so messages are acknowledged only by code that
			// holds the session, which is why the listener receives it.
			Logger.writeDebug("Sessione creata, istanzio il topic");
			
			// Create the destination (Topic or Queue)
			Topic dest = new ActiveMQTopic(topic);
			
			Logger.writeDebug("Topic istanziato, istanzio il subscriber");
			
			// Create a durable subscriber on the topic
			TopicSubscriber consumer = session.createDurableSubscriber(dest, clientId + "_sub", filter, false);
			
			// The subscriber uses the filter as its message selector and passes noLocal false, so
			// messages published over this same connection are delivered too.
			Logger.writeDebug("Topic istanziato, imposto il listener");
			
			// Messages are handled asynchronously by the listener
			consumer.setMessageListener(new MsgListener(eA, session));

			// A one-second pause before returning; an interruption is only logged and the
			// connection is still returned.
			try {
				Logger.writeDebug("Thread.sleep");
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				Logger.writeError(e.getLocalizedMessage());
			}
			
			Logger.writeDebug("Thread.sleep done");
			

		} catch (Exception e) {
			// Resources are closed in reverse order of creation, and a second failure while
			// closing is only logged.
			Logger.writeError("ElcoActiveMQ - receive - Unable to receive message: " + e.getMessage());
			
			try {
				if (session != null) {
					session.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e1) {
				Logger.writeError("ElcoActiveMQ - receive - Unable to close connection: " + e1.getMessage());
			}
			// Null tells the caller that no subscription is active.
			connection = null;
			
		}
		
		return connection;
	}

}
