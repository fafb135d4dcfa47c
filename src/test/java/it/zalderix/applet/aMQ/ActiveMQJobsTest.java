/*
 * Tests the applet's messaging over an in-memory ActiveMQ broker on a free port, alongside a local
 * HTTP server that records each request path. The broker URL is set as the applet's brokerUrl
 * parameter. The tests publish from their own JMS session and then watch four places: the scripts
 * pushed to a page, the applet's document, the console and the recorded requests. Other tests read
 * what the applet sends and reach a broker that requires a user. They also read the pending
 * messages of a durable subscription and check that an unreachable broker neither blocks the
 * applet nor stops the logout on destroy.
 */
package it.zalderix.applet.aMQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.zalderix.applet.TestProgram;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.elcoNoApplet;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;
import org.apache.activemq.command.ActiveMQTopic;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Notifications over a real ActiveMQ broker started here, received and sent by the applet of ElcoWebStart. */
public class ActiveMQJobsTest extends TestProgram {
	static BrokerService broker;
	static String brokerUrl;
	static HttpServer web;
	static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	static Connection jms;
	static Session session;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		// Without persistence or JMX the broker lives in memory only. Port 0 lets the system
		// choose a free port, which is read back from the publishable connect string.
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector("tcp://localhost:0");
		broker.start();
		brokerUrl = broker.getTransportConnectors().get(0).getPublishableConnectString();
		noapplet.setParameter("brokerUrl", brokerUrl);
		web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every request is recorded and answered 404 with no body. Tests assert on the paths the
		// applet asked for, such as sounds and logout, without serving anything.
		web.createContext("/", x -> {
			requests.add(x.getRequestURI().toString());
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		web.start();
		jms = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		jms.start();
		session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		jms.close();
		broker.stop();
		web.stop(0);
	}

	/**
	 * Publishes one message to a topic with its action property set, the value the tests vary to
	 * select what the applet does. A producer is created and closed for each call.
	 */
	static void publish(String topic, Message m, String action) throws Exception {
		m.setStringProperty("action", action);
		MessageProducer p = session.createProducer(new ActiveMQTopic(topic));
		p.send(m);
		p.close();
	}

	@Test
	public void receivedMessagesAreActedOnByTheirAction() throws Exception {
		Page page = new Page();
		String web = "http://localhost:" + ActiveMQJobsTest.web.getAddress().getPort() + "/";
		// documentBase points at the recording server so the fetch of the notice's sound can be
		// seen; it is restored at the end of the test.
		noapplet.setParameter("documentBase", web);
		// client-ricevi is the client ID of the applet's connection. The end of the test checks
		// that the ID is free again.
		applet.AMQReceive("fenix.notifiche", null, "client-ricevi");

		TextMessage notice = session.createTextMessage("riga uno\nl'altra");
		notice.setStringProperty("title", "Avviso");
		notice.setStringProperty("id", "7");
		notice.setStringProperty("timeout", "5");
		notice.setStringProperty("sound", "ding.wav");
		publish("fenix.notifiche", notice, "NOTICE");
		// The expected script has the newline turned into <br>, the quote escaped and the timeout
		// as a bare number.
		assertEquals("NOTIFICA.info({message:'riga uno<br>l\\'altra',title: 'Avviso',id:'7',timeout:5})", page.script("NOTIFICA"));
		TextMessage late = session.createTextMessage("senza durata");
		// A timeout that is not a number makes the applet report the NumberFormatException through
		// NOTIFICA.error instead of showing a notice.
		late.setStringProperty("timeout", "5 secondi");
		publish("fenix.notifiche", late, "NOTICE");
		assertTrue(page.script("NOTIFICA").startsWith("NOTIFICA.error({message:'java.lang.NumberFormatException"));
		// The first notice's sound property is expected to be fetched under sound/ relative to
		// documentBase.
		assertEquals("/sound/ding.wav", first(requests, "/sound/"));

		TextMessage call = session.createTextMessage("ciao 'a tutti'");
		call.setStringProperty("function", "mostra");
		publish("fenix.notifiche", call, "js_call");
		// js_call calls the function named in the function property with the text as its single
		// quoted argument, single quotes escaped.
		assertEquals("mostra('ciao \\'a tutti\\'')", page.script("mostra"));

		// Clearing the document first makes the loop below wait for the new preview rather than
		// accept a leftover document.
		applet.setDocument(null);
		BytesMessage preview = session.createBytesMessage();
		preview.writeBytes(twoPages());
		publish("fenix.notifiche", preview, "PDF_PREVIEW");
		// Polls up to 50 times at 100 ms, about five seconds, until the two-page PDF is loaded.
		for (int i = 0; i < 50 && (applet.getByteArray_Documento() == null || !"2".equals(applet.getNPagine())); i++)
			Thread.sleep(100);
		assertEquals("2", applet.getNPagine());
		assertTrue(new String(applet.getByteArray_Documento(), "ISO-8859-1").startsWith("%PDF"));

		// DIRECT_PRINT is checked by counting jobs in the test printer's spool directory before
		// and after. The wait is up to 100 polls, about ten seconds.
		File spool = new File("/var/spool/elco-printer");
		int jobs = spool.list().length;
		BytesMessage print = session.createBytesMessage();
		print.writeBytes(twoPages());
		publish("fenix.notifiche", print, "DIRECT_PRINT");
		for (int i = 0; i < 100 && spool.list().length == jobs; i++)
			Thread.sleep(100);
		assertEquals(jobs + 1, spool.list((d, n) -> n.endsWith(".prn")).length);

		publish("fenix.notifiche", session.createTextMessage(""), "KEEP_ALIVE");
		publish("fenix.notifiche", session.createTextMessage(""), "BOH");
		// An unknown action ends in NOTIFICA.error with the enum lookup message. KEEP_ALIVE only
		// writes to the console.
		assertTrue(page.script("NOTIFICA.error").contains("No enum constant"));
		assertTrue(console().getText().contains("keep alive"));
		page.close();

		applet.destroy();
		// Setting the same client ID on a new connection would fail while the applet's connection
		// held it. Succeeding here shows that destroy closed it.
		Connection again = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		again.setClientID("client-ricevi"); // free again: destroy() closed the applet's connection
		again.close();
		noapplet.setParameter("documentBase", "http://localhost:" + port + "/");
	}

	@Test
	public void sentMessagesAndErrorsReachTheirTopics() throws Exception {
		MessageConsumer referti = session.createConsumer(new ActiveMQTopic("fenix.referti"));
		MessageConsumer errors = session.createConsumer(new ActiveMQTopic("fenixError"));
		// InviaMessaggio takes topic, text, a number, priority and properties written as
		// name#value#type. The type picks a string or int property, as the asserts below show.
		call("call", "{\"methods\":[{\"InviaMessaggio\":[\"fenix.referti\",\"pronto\",0,4,[\"tipo#referto#STRING\",\"pagine#2#INT\"]]}]}");
		TextMessage m = (TextMessage) referti.receive(10000);
		assertEquals("pronto", m.getText());
		assertEquals("referto", m.getStringProperty("tipo"));
		assertEquals(2, m.getIntProperty("pagine"));
		assertEquals(4, m.getJMSPriority());

		// reportError is expected on the fenixError topic with the host name in HOST and the given
		// number as the JMS priority.
		applet.reportError("errore grave", 7);
		TextMessage e = (TextMessage) errors.receive(10000);
		assertEquals("errore grave", e.getText());
		assertEquals(applet.GetLocalHostname(), e.getStringProperty("HOST"));
		assertEquals(7, e.getJMSPriority());
	}

	@Test
	public void aSecuredBrokerIsReachedWithTheGivenUser() throws Exception {
		BrokerService secured = new BrokerService();
		secured.setPersistent(false);
		secured.setUseJmx(false);
		secured.addConnector("tcp://localhost:0");
		// The broker knows only the user added by the authentication plugin. The send arrives only
		// if ElcoActiveMQ connects with that user and password.
		secured.setPlugins(new BrokerPlugin[] { new SimpleAuthenticationPlugin(java.util.List.of(new AuthenticationUser("elco", "segreta", "users"))) });
		secured.start();
		try {
			String url = secured.getTransportConnectors().get(0).getPublishableConnectString();
			Connection c = new ActiveMQConnectionFactory("elco", "segreta", url).createConnection();
			c.start();
			MessageConsumer referti = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQTopic("fenix.referti"));
			new ElcoActiveMQ(url, "elco", "segreta").send("fenix.referti", "pronto", 0, 4, new String[0]);
			assertEquals("pronto", ((TextMessage) referti.receive(10000)).getText());
			c.close();
		} finally {
			secured.stop();
		}
	}

	@Test
	public void pendingMessagesOfADurableSubscriptionAsJson() throws Exception {
		String[] props = { "tipo", "manca" };
		applet.aMQ = null; // as just after the start: no other notification call yet
		// The first read registers the durable subscription client-pendenti, so the two messages
		// published next are kept for it. Nothing is pending yet, so the answer is empty.
		assertEquals(0, applet.getJSONMsgProp(props, "fenix.pendenti", "client-pendenti", null).length());
		TextMessage m = session.createTextMessage("uno");
		m.setStringProperty("tipo", "avviso");
		m.setJMSType("testo");
		MessageProducer p = session.createProducer(new ActiveMQTopic("fenix.pendenti"));
		p.send(m);
		p.send(session.createTextMessage("due"));
		// The answer maps each message ID to the requested properties plus type and time. A
		// property the message lacks becomes an empty string, and the time is day-month-year with
		// seconds.
		JSONObject pending = applet.getJSONMsgProp(props, "fenix.pendenti", "client-pendenti", null);
		assertEquals(2, pending.length());
		JSONObject first = pending.getJSONObject(m.getJMSMessageID());
		assertEquals("avviso", first.getString("tipo"));
		assertEquals("", first.getString("manca"));
		assertEquals("testo", first.getString("type"));
		assertTrue(first.getString("time").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// once read, they are no longer pending
		assertEquals(0, applet.getJSONMsgProp(props, "fenix.pendenti", "client-pendenti", null).length());
	}

	@Test
	public void unreachableBrokerIsLoggedAndDestroyLogsOut() throws Exception {
		// A second instance is launched on another free port with three settings. Its codeBase is
		// under /app/ on the recording server, its broker address has no listener, and it has a
		// session id with logoutOnDestroy=S.
		int other = freePort();
		String web = "http://localhost:" + ActiveMQJobsTest.web.getAddress().getPort() + "/app/";
		java.io.PrintStream out = System.out, err = System.err;
		elcoNoApplet second = launch(other, "codeBase=" + web, "brokerUrl=tcp://localhost:1", "session_id=abc", "logoutOnDestroy=S");
		System.setOut(out);
		System.setErr(err);
		elcoApplet offline = find(frameOf(other).getContentPane(), elcoApplet.class);
		long t = System.currentTimeMillis();
		offline.InviaMessaggio("fenix.referti", "perso", 0, 4, new String[0]);
		offline.AMQReceive("fenix.notifiche", null, "client-offline");
		// Neither call may hang on the unreachable broker; both must return within 15 seconds.
		assertTrue(System.currentTimeMillis() - t < 15000);
		offline.destroy();
		// With logoutOnDestroy set, destroy requests Logout with the session id, resolved against
		// the parent of codeBase.
		assertEquals("/app/../Logout?SID=abc", first(requests, "/app/"));
		second.stop();
	}
}
