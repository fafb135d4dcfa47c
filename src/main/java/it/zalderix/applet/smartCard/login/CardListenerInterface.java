package it.zalderix.applet.smartCard.login;

/**
 * Listener della smart card avviato dall'applet (parametro SCLclass): init riceve l'applet, run resta in ascolto del lettore
 */
public interface CardListenerInterface extends Runnable {

	/**
	 * args[0] is the applet; init runs before run.
	 */
	public void init(Object... args) throws Exception;
}
