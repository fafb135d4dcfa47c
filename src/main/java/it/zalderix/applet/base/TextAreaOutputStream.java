/*
 * An OutputStream that appends written bytes as text to a JTextArea. While the first element of
 * the shared options array is true, it moves the caret to the start of the last line so the view
 * follows new output. The array is kept by reference, so its owner can toggle autoscroll at any
 * time.
 */
package it.zalderix.applet.base;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * Elemento OutputString per JTextArea
 */
public class TextAreaOutputStream extends OutputStream {
    private final JTextArea textControl;
    private final boolean[] options;
    
    public TextAreaOutputStream(JTextArea control, boolean opt[]) {
        textControl = control;
        options = opt;
    }
    public void write(int b) throws IOException {
        textControl.append(String.valueOf((char) b));

        autoscroll();
    }
    public void write(byte[] b, int off, int len)  throws IOException {
        textControl.append(new String(b, off, len));
        
        autoscroll();
    }
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }
    private void autoscroll() {
        if(options[0]) {
            try {
                // A Swing document always has at least one line, so the index passed here is never
                // below zero.
                textControl.setCaretPosition(textControl.getLineStartOffset(textControl.getLineCount()-1));
            } catch (BadLocationException ex) {
                // Niente a posto
            }
        }
    }
}
