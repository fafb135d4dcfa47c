/*
 * Reads a whole file into a byte array by delegating to ByteArray inside a privileged action;
 * exceptions from that call reach the caller of run.
 */
package it.zalderix.applet.privileged;

import it.zalderix.applet.base.ByteArray;

import java.security.PrivilegedExceptionAction;

/**
 * classe per lettura file
 */
public class FileRead implements PrivilegedExceptionAction<byte[]> {

    private String filename;

    public FileRead(String name) {
        this.filename = name;
    }

    @Override
    public byte[] run() throws Exception {
        return ByteArray.getByteArrayFromFile(this.filename);
    }
}
