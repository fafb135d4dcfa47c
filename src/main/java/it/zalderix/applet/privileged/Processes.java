/*
 * Runs an external command, given as a list of arguments, inside a privileged action and waits for
 * it to end. It reports true once the process has exited, and false if it could not start or the
 * wait threw.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.security.PrivilegedAction;
import java.util.List;

/**
 * classegenerica per eseguire processi di comandi, da usare con prudenza
 */
public class Processes implements PrivilegedAction<Boolean> {

    private final List<String> command;
    private final ProcessBuilder pc;

    public Processes(List<String> command) {
        this.command = command;
        this.pc = new ProcessBuilder(this.command);
        // Standard error is merged into standard output and both are dropped, so nothing is
        // captured from the command.
        this.pc.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD); // l'output non letto bloccherebbe il processo
    }

    @Override
    public Boolean run() {
        Process p;

        try {
            p = pc.start();
            // Blocks until the command exits; the exit code is not read, so any command that runs
            // to its end yields true.
            p.waitFor();
            p.destroy();
        } catch (Exception e) {
            Logger.writeError("elcoApplet - Processes - Error: impossibile eseguire il process");
            return false;
        }
        return true;
    }
}
