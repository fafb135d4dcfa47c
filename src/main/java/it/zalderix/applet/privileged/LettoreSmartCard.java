/*
 * Privileged action that starts a background thread watching the first smart card reader and
 * returns it, so the applet can interrupt it later. The thread waits for a card and reads its
 * personal data as CNS2, or as CNS3 if that fails. It passes the element at index 8 to the page's
 * LoginSmartCard through a javascript: URL. It then waits for removal and calls LogoutSmart. Page
 * callbacks go through the AppletContext handed in by the applet.
 */
package it.zalderix.applet.privileged;

import it.zalderix.smartcard.CNS2;
import it.zalderix.smartcard.CNS3;
import it.zalderix.smartcard.Reader;
import it.zalderix.smartcard.Readers;
import it.zalderix.smartcard.SmartCard;
import it.zalderix.smartcard.SmartCardException;

import java.applet.AppletContext;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class LettoreSmartCard implements PrivilegedAction<Thread> {
	AppletContext appletcontext;

	public LettoreSmartCard(AppletContext appletcontext) {
		this.appletcontext = appletcontext;
	}

	public Thread run() {
		SCThread scthread=new SCThread(appletcontext);
		scthread.start();
		return scthread;

	}

	private class SCThread extends Thread {
		
		private AppletContext appletcontext;

		public SCThread(AppletContext appletcontext) {
			this.appletcontext = appletcontext;
		}

		/**
		 * Wraps every listed terminal in a Reader in list order, so index 0 is the first terminal
		 * reported.
		 */
		private Readers retReaders(List<CardTerminal> terminali) {
			Readers r = new Readers();
			for (Iterator<CardTerminal> i = terminali.iterator(); i.hasNext();) {
				r.add(new Reader(i.next()));
			}
			return r;
		}

		/**
		 * Any exception from the CNS2 attempt falls back to CNS3; a failure there propagates to
		 * run, which prints it and ends the thread.
		 */
		private String CNSfind(SmartCard sc) throws SmartCardException {
			String[] DatiPersonali;
			try {
				CNS2 cns = new CNS2(sc);
				DatiPersonali = cns.ReadDatiPersonali();
				logCNSsuConsole(DatiPersonali, 2);
			} catch (Exception e1) {
				CNS3 cns = new CNS3(sc);
				DatiPersonali = cns.ReadDatiPersonali();
				logCNSsuConsole(DatiPersonali, 3);
			}
			return DatiPersonali[8];
		}
		
		/**
		 * Only 2 and 3 print anything; version 3 also logs indexes 18 and 19.
		 */
		private void logCNSsuConsole(String[] DatiPersonali, int cns){
			switch (cns) {
			case 2:
				System.out.println("CNS2 - Codice Fiscale: " + DatiPersonali[8]);
				break;
			case 3:
				System.out.println("CNS3 - Codice Fiscale: " + DatiPersonali[8]);
				System.out.println("CNS3 - Array Byte: " + DatiPersonali[18]);
				System.out.println("CNS3 - Array Stringa: " + DatiPersonali[19]);
				break;

			default:
				break;
			}
		}

		private String escapeJs(String s) {
			String v = String.valueOf(s);
			StringBuilder sb = new StringBuilder(v.length());
			for (int i = 0; i < v.length(); i++) {
				char c = v.charAt(i);
				if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
					sb.append(c);
				} else {
					sb.append(String.format("\\u%04x", (int) c));
				}
			}
			return sb.toString();
		}

		private void retJsFunction(String f) {
			URL jsUrl;
			try {
				jsUrl = new URL(f);
				appletcontext.showDocument(jsUrl);
			} catch (MalformedURLException e) {
			}
		}

		/**
		 * Handles a single insert-and-remove cycle and then returns. The outer catch covers
		 * failures getting the factory or listing terminals; the inner one covers any later step.
		 */
		public void run() {
			System.out.println("SmartCard - Inizio");
			Reader lettore = null;
			TerminalFactory tf;
			SmartCard smartcard = null;
			String CF = null;
			List<CardTerminal> terminali = null;
			try {
				tf = TerminalFactory.getDefault();
				terminali = tf.terminals().list();
				try {
					// Cerco il primo lettore
					lettore = retReaders(terminali).get(0);
					System.out.println("Lettore rilevato");
					// Attendo l'inserimento della carta
					lettore.WaitForSmartCardInserted();
					System.out.println("SmartCard Inserita ");
					smartcard = lettore.connect();
					CF = CNSfind(smartcard);
					retJsFunction("javascript:LoginSmartCard(\"" + escapeJs(CF) + "\")");
					// LogoutSmart is sent only when the removal wait returns true.
					if (smartcard.WaitForSmartCardRemoved()) {
						System.out.println("Carta Rimossa ");
						retJsFunction("javascript:LogoutSmart()");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e1) {
				System.out.println("Lettore non presente: "+e1.getMessage());
				e1.printStackTrace();
			}
		}

		public void destroy() {
		}

	}

}
