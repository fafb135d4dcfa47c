/*
 * Publishes one text message to an ActiveMQ topic and logs whether the send succeeded. A started
 * connection gives a non-transacted, auto-acknowledge session. That session creates a producer for
 * the topic, and the message carries string properties that a subscriber's selector can match.
 * Connection and session are closed in the finally block on both paths, and errors while closing
 * are only logged.
 */
package it.zalderix.applet.test;

import it.zalderix.applet.base.Logger;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

public class testAQSend {

	public static void main(String[] args) {

		try{

			// The failover transport makes the client try to reconnect to the listed broker when
			// the link drops, instead of failing at once.
			String    aqBrokerUrl    = "failover://tcp://203.0.113.30:61616";
			String    aqQueue        = "generic";
			String    aqLogin        = "testuser";
			String[]  aqFilters      = new String[]
					{
					"action = NOTICE", null, null
				};
	
			Connection  aqConnection    = null;
			Session     aqSession       = null;

				try{
					
					ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory( aqBrokerUrl );
					connectionFactory.setCloseTimeout(10000);// Wait at most 10 seconds while closing
					
					aqConnection = connectionFactory.createConnection();
					aqConnection.start();
					
					aqSession = aqConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					ActiveMQTopic aqDestination = new ActiveMQTopic( aqQueue );
					MessageProducer aqProducer = aqSession.createProducer( aqDestination );
					
					Message aqTextMessage = aqSession.createTextMessage( "Gagge culo!!!!!!!! :D" );
	
					// These properties let a selector such as action = NOTICE pick this message.
					aqTextMessage.setStringProperty("user", "testuser");
					aqTextMessage.setStringProperty("action", "NOTICE");
					
					aqProducer.setPriority(1);
					// Time to live is in milliseconds, so the broker drops the message if it is
					// not delivered within 10 seconds.
					aqProducer.setTimeToLive(10000);
					aqProducer.send(aqDestination, aqTextMessage);
					
					Logger.writeInfo( "ElcoActiveMQ - send - Fine" );
					
				} catch (Exception aqException) {
	
					Logger.writeError( "ElcoActiveMQ - send - Unable to send message: " + aqException.getMessage() );
	
				} finally {
	
					try{ 
						
						if (aqConnection != null)
						aqConnection.close();
						if (aqSession != null)
						aqSession.close();
						
					} catch (Exception aqException) {
	
						Logger.writeError( "ElcoActiveMQ - send - Unable to close connection: " + aqException.getMessage() );
	
					}
				
				}
			
		} catch (Exception e) {
			
			System.out.println(e);
			
		}
		
	}
	
}
