/*
 * Privileged action that interrupts the given thread and returns that same thread to the caller.
 */
package it.zalderix.applet.privileged;

import java.security.PrivilegedAction;

public class InterruptThread implements PrivilegedAction<Thread>{
	
	private Thread thread;
	
	public InterruptThread(Thread thread) {
		this.thread=thread;
	}
	
	@Override
	public Thread run() {
		thread.interrupt();
		return thread;
	}

}
