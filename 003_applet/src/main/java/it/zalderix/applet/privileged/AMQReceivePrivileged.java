package it.zalderix.applet.privileged;

import it.zalderix.applet.aMQ.ElcoActiveMQ;
import it.zalderix.applet.aMQ.MsgListener;
import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;

import java.security.PrivilegedAction;

import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

public class AMQReceivePrivileged implements PrivilegedAction<TopicConnection> {

	String topic, filter, clientId;
	elcoApplet eA;
	ElcoActiveMQ eAQ;

	public AMQReceivePrivileged(String topic, String filter, String clientId, ElcoActiveMQ eAQ, elcoApplet eA) {
		super();
		this.topic = topic;
		this.filter = filter;
		this.clientId = clientId;
		this.eAQ = eAQ;
		this.eA = eA;
	}

	@Override
	public TopicConnection run() {
		Logger.writeInfo("ElcoActiveMQ - receive -  start");
		TopicConnection tC = null;
		TopicSession session = null;
		try {
			Logger.writeDebug("Imposto connessione");
			
			// Create a ConnectionFactory
			ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(eAQ.BrokerUrl);

			connectionFactory.setCloseTimeout(5000);
			connectionFactory.setWatchTopicAdvisories(false);
			
			// Create a Connection
			tC = connectionFactory.createTopicConnection();
			tC.setClientID(clientId);
			tC.start();
			Logger.writeDebug("Connessione avviata, creo sessione");

			// Create a Session()
			session = tC.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Logger.writeDebug("Sessione creata, istanzio il topic");

			// Create the destination topic
			ActiveMQTopic destination = new ActiveMQTopic(topic);
			Logger.writeDebug("Topic istanziato, istanzio il subscriber");
			TopicSubscriber messageConsumer = session.createDurableSubscriber(destination,clientId+"_sub", filter, false);   
			Logger.writeDebug("Topic istanziato, imposto il listener");

			// Messages are handled asynchronously by the listener
			messageConsumer.setMessageListener(new MsgListener(eA, session));
			
			try {
				Logger.writeDebug("Thread.sleep");
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				Logger.writeError(e.getLocalizedMessage());
			}
			Logger.writeDebug("Thread.sleep done");
		} catch (Exception e) {
			Logger.writeError("ElcoActiveMQ - receive - Unable to receive message: " + e.getMessage());
			try {
				if (session != null)
					session.close();
				if (tC != null)
					tC.close();
			} catch (Exception e1) {
				Logger.writeError("ElcoActiveMQ - receive - Unable to close connection: " + e1.getMessage());
			}
		}
		return tC;
	}

}
