/*
 * Receives JMS messages for the applet and dispatches each one by its "action" string property.
 * PDF payloads are read from byte messages and handed to the applet, and DIRECT_PRINT also prints
 * them straight away. Text messages become JavaScript calls on the page: either a notification or
 * a call to a named page function. Before values go inside single-quoted JavaScript strings, their
 * newlines are replaced and they are escaped. Any failure is logged and shown as an error
 * notification, and the finally block acknowledges the message whatever the outcome.
 */
package it.zalderix.applet.aMQ;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

public class MsgListener implements MessageListener{
    
    /**
     * Receives every outcome: PDFs go to setMQPdf, and page effects go through CallJS.
     */
    elcoApplet applet;
    Session session;

    public MsgListener(elcoApplet applet, Session session){
        this.applet = applet;
        this.session = session;
    }
    
    /**
     * Names are matched regardless of case, because the property is upper-cased before valueOf, so
     * "pdf_preview" selects PDF_PREVIEW.
     */
    public static enum action{
        DIRECT_PRINT,
        PDF_PREVIEW,
        NOTICE,
        CHAT_MSG,
        JS_CALL,
        KEEP_ALIVE
        }
    
    @Override
    public void onMessage(Message msg) {
        Logger.writeInfo("MsgListener - onMessage - receive Message");
        try {
            // A missing "action" property makes toUpperCase throw NullPointerException, and an
            // unknown name makes valueOf throw IllegalArgumentException; the catch block reports
            // both.
            switch(action.valueOf(msg.getStringProperty("action").toUpperCase())){
                case PDF_PREVIEW:
                    
                    // A PDF action sent on a non-bytes message throws ClassCastException here,
                    // which the catch block reports.
                    BytesMessage bytesMsg = (BytesMessage) msg;
                    // The body length is a long cast to int, so the buffer holds the whole body
                    // and one readBytes call fills it.
                    byte[] pdf = new byte[(int) bytesMsg.getBodyLength()];
                    bytesMsg.readBytes(pdf);
                    Logger.writeDebug("MsgListener - onMessage - "
                            + "readByte: "+pdf.length);
                    
                    applet.setMQPdf(pdf);
                    break;
                case DIRECT_PRINT:
                    BytesMessage bytesMsgDirect = (BytesMessage) msg;
                    byte[] pdfDirect = new byte[(int) bytesMsgDirect.getBodyLength()];
                    bytesMsgDirect.readBytes(pdfDirect);
                    
                    applet.setMQPdf(pdfDirect);
                    // The PDF is stored exactly as for PDF_PREVIEW, then print is called with null
                    // arguments to print it at once.
                    applet.print(null, null);
                    break;
                case NOTICE:
                        Logger.writeDebug("MsgListener - onMessage - "
                                + "NOTICE: start");
                        TextMessage txtMsg = (TextMessage) msg;
                        // Defaults used when a property is absent: a timeout of 10, the title
                        // "INFO!" and an empty id.
                        String title = "INFO!",timeout = "10",id = "";
                        if(txtMsg.propertyExists("timeout")) timeout = msg.getStringProperty("timeout");
                        if(txtMsg.propertyExists("title")) title = msg.getStringProperty("title");
                        if(txtMsg.propertyExists("id")) id = msg.getStringProperty("id");
                        Logger.writeDebug("MsgListener - onMessage - NOTICE: "+formatMessage(txtMsg.getText(), "<br>"));
                        // For text "a\nb" with no properties this builds
                        // NOTIFICA.info({message:'a<br>b',title: 'INFO!',id:'',timeout:10}); a
                        // non-numeric timeout throws NumberFormatException while the string is
                        // built, before anything is called.
                        applet.CallJS("NOTIFICA.info({message:'"+
                                escapeJS(formatMessage(txtMsg.getText(), "<br>"))
                                +"',title: '"+escapeJS(title)+"',id:'"+escapeJS(id)+"',timeout:"+Integer.parseInt(timeout.trim())+"})");
                        if(txtMsg.propertyExists("sound"))
                            applet.executeSound(txtMsg.getStringProperty("sound"));
                        
                    break;
                case JS_CALL:
                        TextMessage txtMsgAlert = (TextMessage) msg;
                    // solo il nome di una funzione della pagina (es. NS_FENIX.mostra), non uno script
                    if (!String.valueOf(msg.getStringProperty("function")).matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*"))
                        throw new IllegalArgumentException("function non valida: " + msg.getStringProperty("function"));
                    // For text "x\ny" this builds NS_FENIX.mostra('xy'): newlines are removed
                    // rather than replaced, and the text becomes the single string argument.
                    String funz = msg.getStringProperty("function")+"('"+
                            escapeJS(formatMessage(txtMsgAlert.getText(), ""))
                            +"')";
                    Logger.writeDebug("MsgListener - onMessage - "
                            + "JS_CALL : "+funz);
                        applet.CallJS(funz);
                    break;
                case KEEP_ALIVE:
                    Logger.writeError("MsgListener - onMessage - "
                            + "keep alive " + msg.getJMSMessageID());
                    break;
                default:    Logger.writeError("MsgListener - onMessage - "
                            + "action not valid: " + msg.getJMSMessageID());
                    break;
            }
            
        } catch (Exception e) {
            Logger.writeError("MsgListener - onMessage - Error: " + e.getMessage());
            // e.toString() includes the exception class name; escaping keeps any quote or
            // backslash in it inside the string literal.
            applet.CallJS("NOTIFICA.error({message:'" + escapeJS(e.toString()) + "',title: 'ERROR'})");
        } finally {
            //devo settare acknowledge manuale
            try {
                // Acknowledgement happens here so that failed messages are acknowledged too; if it
                // fails itself, the error is only logged.
                msg.acknowledge();
            } catch (JMSException e) {
            Logger.writeError("MsgListener - onMessage - Error: " + e.getMessage());
            }
        }
    }

    /**
     * Each carriage return and each line feed is replaced separately, so "a\r\nb" with "<br>"
     * becomes "a<br><br>b".
     */
    public String formatMessage(String msg, String tag) {
        String tmpmsg = msg;
        tmpmsg = tmpmsg.replaceAll("\r", tag);
        tmpmsg = tmpmsg.replaceAll("\n", tag);
        return tmpmsg;
    }
    

    // Escapes a value placed inside a single-quoted JavaScript string
    private String escapeJS(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again: it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
