package it.zalderix.applet.aMQ;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.privileged.AMQConnectionClose;
import it.zalderix.applet.privileged.AMQReceivePrivileged;

import java.security.AccessController;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSubscriber;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;
import org.json.JSONObject;

/**
 * send and getJSONMessages each open and close their own connection. receive keeps one in
 * connection until destroy closes it.
 */
public class ElcoActiveMQ {

    public String BrokerUrl;
    /**
     * getJSONMessages stops draining at the first 1000 ms gap with no message.
     */
    private final int RECEIVE_TIMEOUT = 1000;
    public final int MSG_LISTENER_INTERVAL = 1000; //INTERVALLO LISTENER MESSAGGI DA ACTIVEMQ, IN MILLISECONDI
    private TopicConnection connection;
    public String User;
    public String Password;

    elcoApplet applet;

    public ElcoActiveMQ(String brokerUrl) {
        this.BrokerUrl = brokerUrl;
    }

    public ElcoActiveMQ(String brokerUrl, String user, String passw) {
        this(brokerUrl);
        this.User = user;
        this.Password = passw;
    }

    /**
     * send: invia un messaggio JMS
     *
     * @param sendTopic: Topic su cui verrà inviato il messaggio
     * @param body: Corpo del messaggio
     * @param timeToLive: Tempo di vita del messaggio sul broker, in
     * millisecondi
     * @param priority: Valore da 0 - 9 che indica la priorita del messaggio
     * @param MessageProperties: proprieta' del messaggio, Chiave#Valore#Tipo
     */
    public void send(String sendTopic, String body, long timeToLive, int priority, String[] MessageProperties) {
        Logger.writeInfo("ElcoActiveMQ - send - Start");
        Connection connection = null;
        Session s = null;
        try {
            // User and Password may be null when the one-argument constructor was used.
            ConnectionFactory factory = new ActiveMQConnectionFactory(User, Password, BrokerUrl);
            connection = factory.createConnection();
            connection.start();
            // This session is non-transacted and auto-acknowledged, so the message is committed on
            // send with no explicit commit.
            s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            ActiveMQTopic topic = new ActiveMQTopic(sendTopic);
            MessageProducer msgProducer = s.createProducer(topic);
            TextMessage msg = s.createTextMessage(body);
            // The producer-level priority and time to live apply because send(destination,
            // message) uses the producer's defaults. In JMS a time to live of 0 means the message
            // never expires.
            msgProducer.setPriority(priority);
            msgProducer.setTimeToLive(timeToLive);
            // Invalid property entries are skipped, so the message is still sent with only the
            // properties that parsed.
            ActiveMQUtils.setMessageProperties(msg, MessageProperties);

            msgProducer.send(topic, msg);

            Logger.writeInfo("ElcoActiveMQ - send - Fine");
        } catch (JMSException e) {
            Logger.writeError("ElcoActiveMQ - send - Unable to send message: " + e.getMessage());
        } finally {
            try {
                if (connection != null)
                    connection.close();
                s.close();
            } catch (Exception e) {
                Logger.writeError("ElcoActiveMQ - send - Unable to close connection: " + e.getMessage());
            }
        }
    }

    /**
     * receive: in attesa di messaggi su un certo topic
     *
     * @param receivingTopic: Topic su cui il messaggio verrà ricevuto
     * @param selector: il selector identifica i messaggi in Broadcast//
     * @param clientId: Identifica il client ai fini della ricezione di
     * messaggi. Associato al ClientId disponiamo di una lista di messaggi
     * pendenti. Utilizziamo l'IP del computer
     * @throws java.lang.Exception
     */
    public void receive(String receivingTopic, String selector, String clientId) throws Exception {
        // The subscription runs as a privileged action and keeps this connection open. A null
        // result is reported as a JMSException.
        connection = AccessController.doPrivileged(new AMQReceivePrivileged(receivingTopic, selector, clientId, this, this.applet));
        if (connection == null)
            throw new JMSException("Sottoscrizione al topic " + receivingTopic + " non riuscita");
    }

    /**
     *Metodo utilizzato per recuperare i messaggi dal DurableSubscriber 
     * @param JSONProperty Lista delle proprietà da inviare nel messaggio JSON
     * @param topic Topic del sottoscrittore durable
     * @param clientid Nome univoco ClientID
     * @param selector Selettore per i messaggi
     * @return messaggio in formato JSON
     */
    public JSONObject getJSONMessages(String[] JSONProperty, String topic, String clientid, String selector) {
        // The durable subscription is named clientid + "_sub". Using the same clientid on every
        // call is what keeps unread messages on the broker between calls.
        Logger.writeDebug("ElcoActiveMQ  getJSONMessages - start");
        JSONObject RET = new JSONObject();
        Connection conn = null;
        
        try {
            ConnectionFactory factory = new ActiveMQConnectionFactory(User, Password, BrokerUrl);
            conn = factory.createConnection();
            // JMS requires the client ID to be set right after creating the connection, before
            // start or any other use.
            conn.setClientID(clientid);

            conn.start();
            // With CLIENT_ACKNOWLEDGE nothing is confirmed until acknowledge. If the method fails
            // before that, the same messages are delivered again on the next call.
            Session session = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            ActiveMQTopic dest = new ActiveMQTopic(topic);

            // noLocal is false, so messages published on this connection are also received. A null
            // selector matches everything.
            TopicSubscriber subscriber = session.createDurableSubscriber(dest, clientid + "_sub", selector, false);

         
            Message message = subscriber.receive(RECEIVE_TIMEOUT);
            Message last = null;

            while (message != null) {
                JSONObject MsgJSON = new JSONObject();

                try {
                    for (int i = 0; i < JSONProperty.length; i++) {
                        Logger.writeDebug("ElcoActiveMQ  getJSONMessages - Read property[" + i + "]: " + JSONProperty[i]);
                        //Lettura parametri
                        MsgJSON = ActiveMQUtils.getMessageProperty(MsgJSON, message, JSONProperty[i]);
                    }
                    //Aggiungo tipo e data del messaggio
                    MsgJSON.put("type", message.getJMSType());
                    // Example output: a timestamp at 5 March, 14:07:09 is written as "05-03-yyyy
                    // 14:07:09" with the actual year, in the default time zone.
                    MsgJSON.put("time", ActiveMQUtils.formatData("dd-MM-yyyy HH:mm:ss", message.getJMSTimestamp()));

                    // Entries are keyed by JMS message ID. accumulate turns a repeated key into an
                    // array instead of overwriting it.
                    RET.accumulate(message.getJMSMessageID(), MsgJSON);

                } catch (Exception e) {
                    Logger.writeError("ElcoActiveMQ - getJSONMessages - Unable to create JSON: " + e.getMessage());
                }

                // last is updated even when JSON conversion failed, so that message is
                // acknowledged and not redelivered.
                last = message;
                message = subscriber.receive(RECEIVE_TIMEOUT);
            }
            Logger.writeDebug("ElcoActiveMQ - getJSONMessages - JSON:" + RET);
            //Confermo i messaggi letti, che non vengono piu' riconsegnati
            if (last != null)
                last.acknowledge();

            //Chiudo la connessione
            session.close();
            // The finally block closes conn again. Per JMS, closing an already closed connection
            // has no effect.
            conn.close();

            return RET;
        } catch (Exception e) {
            Logger.writeError("ElcoActiveMQ - getJSONMessages - " + e.getMessage());
        } finally {
            try {
                if (conn != null)
                    conn.close();
            } catch (JMSException e) {
                Logger.writeError("ElcoActiveMQ - getJSONMessages - Unable to close connection: " + e.getMessage());
            }
        }

        // Reached only on failure. Callers get null, not an empty object.
        return null;
    }

    /**
     * Associo l'applet all'ascoltatore
     *
     * @param applet
     */
    public void setApplet(elcoApplet applet) {
        this.applet = applet;
    }

    public void destroy() {
        AccessController.doPrivileged(new AMQConnectionClose(connection));
    }
}
