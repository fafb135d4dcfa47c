/*
 * Opens a connection to an ActiveMQ broker and registers a durable topic subscription, then
 * returns without reading any message. main runs this once and prints any error message. The
 * client ID set on the connection and the subscription name built from the login together identify
 * the durable subscription on the broker.
 */
package it.zalderix.applet.test;

import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

public class testAQReceive{

	public void Receive() throws Exception {
		
		// ------------------------------------------------------------------------------------------------------- DATI TEST
		
		String aqIP = "tcp://203.0.113.10:61616";
		String aqQueue = "generic";
		String aqSelector = "testuser";
		String aqLogin = "testuser";

		String[] selectors = new String[]{
			"action = NOTICE", null, null
		};

		// ------------------------------------------------------- INSTANZIO LA CONNESSIONE ATTIVA E LA VARIABILE DI SESSIONE
		
		TopicConnection topicConnection = null;
		TopicSession topicSession = null;

		try {
			
			// ----------------------------------------------------------------------------- INSTANZIO LA CONNESSIONE ACTIVE
			
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(aqIP);
			connectionFactory.setCloseTimeout(10000);// Wait at most 10 seconds while closing

			topicConnection = connectionFactory.createTopicConnection();
			// JMS requires the client ID to be set before any other use of the connection, and
			// durable subscriptions are keyed by client ID plus subscription name.
			topicConnection.setClientID(aqLogin);
			topicConnection.start();

			// With CLIENT_ACKNOWLEDGE, a message counts as delivered only once the receiver calls
			// acknowledge on it.
			topicSession = topicConnection.createTopicSession(false, Session.CLIENT_ACKNOWLEDGE);
			// The login string is passed as the message selector, and false means messages
			// published on this same connection are not filtered out.
			topicSession.createDurableSubscriber( new ActiveMQTopic(aqQueue), aqLogin+"_sub", aqSelector, false );
		
		} catch (Exception e) {
			System.out.println("ElcoActiveMQ - receive - Unable to receive message: " + e.getMessage());
			// The connection is closed only on failure
			try { if (topicSession != null) topicSession.close(); if (topicConnection != null) topicConnection.close(); } catch (Exception closeException) { System.out.println("ElcoActiveMQ - receive - Unable to close connection: " + closeException.getMessage()); }
			// Rethrown after cleanup so the caller still sees the original failure.
			throw (e);
		}
	
	}
	

	public static void main(String args[]) {
		
		try {

			testAQReceive factory = new testAQReceive();
			factory.Receive();

		} catch (Exception e) {
			System.out.println(e.getMessage());;
		}

	}

}
