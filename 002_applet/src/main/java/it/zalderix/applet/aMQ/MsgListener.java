package it.zalderix.applet.aMQ;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

public class MsgListener implements MessageListener {

    elcoApplet applet;
    Session session;

    public enum action {

        DIRECT_PRINT, PDF_PREVIEW, NOTICE, CHAT_MSG, JS_CALL
    }

    public MsgListener(elcoApplet applet, Session session) {
        this.applet = applet;
        this.session = session;
    }

    public void onMessage(final Message msg) {
        Logger.writeInfo("MsgListener - onMessage - receive Message");
        try {
            switch (action.valueOf(msg.getStringProperty("action").toUpperCase())) {
                case DIRECT_PRINT:
                    BytesMessage bmsg2 = (BytesMessage) msg;
                    byte[] readByte2 = new byte[(int) bmsg2.getBodyLength()];
                    bmsg2.readBytes(readByte2);
                    applet.setMQPdf(readByte2);
                    applet.print(null, null);
                    //devo settare acknowledge manuale
                    msg.acknowledge();
                    break;
                case PDF_PREVIEW:
                    BytesMessage bmsg = (BytesMessage) msg;
                    byte[] readByte = new byte[(int) bmsg.getBodyLength()];
                    bmsg.readBytes(readByte);
                    Logger.writeDebug("MsgListener - onMessage - readByte: " + readByte.length);
                    applet.setMQPdf(readByte);
                    //devo settare acknowledge manuale
                    msg.acknowledge();
                    break;
                case NOTICE:
                    Logger.writeDebug("MsgListener - onMessage - NOTICE: start");
                    TextMessage txtMsg1 = (TextMessage) msg;

                    String JSTitle = "INFO!";
                    String JSTimeout = "10";
                    String JSId = "";

                    if (txtMsg1.propertyExists("timeout")) {
                        JSTimeout = msg.getStringProperty("timeout");
                    }

                    if (txtMsg1.propertyExists("title")) {
                        JSTitle = msg.getStringProperty("title");
                    }

                    if (txtMsg1.propertyExists("id")) {
                        JSId = msg.getStringProperty("id");
                    }

                    Logger.writeDebug("MsgListener - onMessage - NOTICE: " + formatMessage(txtMsg1.getText(), "<br>"));
                    applet.CallJS("NOTIFICA.info({message:'" + escapeJS(formatMessage(txtMsg1.getText(), "<br>")) + "',title: '" + escapeJS(JSTitle) + "',id:'" + escapeJS(JSId) + "',timeout:" + JSTimeout + "})");
                    if (txtMsg1.propertyExists("sound")) {
                        applet.executeSound(msg.getStringProperty("sound"));
                    }
                    msg.acknowledge();
                    break;
                case CHAT_MSG:
                    break;
                case JS_CALL:
                    TextMessage txtMsg2 = (TextMessage) msg;
                    String exstring = msg.getStringProperty("function") + "('" + escapeJS(formatMessage(txtMsg2.getText(), "")) + "')";

                    Logger.writeDebug("MsgListener - onMessage - JS_CALL : " + exstring);
                    applet.CallJS(exstring);
                    msg.acknowledge();
                    break;
                default:
                    Logger.writeError("MsgListener - onMessage - action not valid: " + msg.getJMSMessageID());
                    break;
            }
        } catch (Exception e) {
            Logger.writeError("MsgListener - onMessage - Error: " + e.getMessage());
            applet.CallJS("NOTIFICA.error({message:'" + escapeJS(e.toString()) + "',title: 'ERROR'})");
        }
    }

    public String formatMessage(String message, String jollyString) {
        message = message.replaceAll("\r", jollyString);
        return message.replaceAll("\n", jollyString);
    }

    // Escapes a value placed inside a single-quoted JavaScript string
    private String escapeJS(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
