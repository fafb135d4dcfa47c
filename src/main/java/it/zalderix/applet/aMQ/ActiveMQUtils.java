/*
 * Static helpers for JMS messages: they write typed properties from "key#value#type" strings,
 * space out "=" in selectors, format timestamps, and copy property names or values into a list or
 * JSON. ElcoActiveMQ uses setMessageProperties before sending, and getMessageProperty with
 * formatData when reading messages. No state is kept between calls.
 */
package it.zalderix.applet.aMQ;

import it.zalderix.applet.base.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.jms.Message;

import org.json.JSONObject;

public class ActiveMQUtils {

    /**
     * Type names for the third field, matched after upper-casing, so "int" works too; only STRING,
     * INT and BOOLEAN have a case, so LONG and the rest set nothing.
     */
    public enum propertyType {

        STRING, INT,
        BOOLEAN, LONG, BYTE, SHORT, FLOAT, DOUBLE
    }

    /**
     *
     * SETTA LE PROPRIETA' AL MESSAGE
     *
     * @param MessageProperties Descrizione Proprietà in formato String
     * {Key1#Value1#Type1,Key2#Value2#Type2,Key3#Value3#Type3+...} type= String,
     * Int, Boolean (gli altri tipi vengono ignorati)
     */
    public static Message setMessageProperties(Message message, String[] MessageProperties) {
        Logger.writeDebug("ActiveMQUtils  setMessageProperties - start ");
        for (int i = 0; i < MessageProperties.length; i++) {
            // An entry with fewer than three fields, an unknown type name or a JMS failure is
            // skipped by the empty outer catch, and the loop goes on.
            try {
                // Limit 3 keeps extra "#" in the type: "Prio#5#int" gives setIntProperty("Prio",
                // 5), while "a#b#string#x" fails valueOf.
                String[] proprieta = MessageProperties[i].split("#", 3);
                switch (propertyType.valueOf(proprieta[2].toUpperCase())) {
                    case STRING:
                        message.setStringProperty(proprieta[0], proprieta[1]);
                        break;
                    case INT:
                        try {
                            message.setIntProperty(proprieta[0], Integer.parseInt(proprieta[1]));
                        } catch (Exception e) {
                            Logger.writeError("ActiveMQUtils  setMessageProperties - Invalid Integer: " + e.getMessage());
                        }
                        break;
                    case BOOLEAN:
                        message.setBooleanProperty(proprieta[0], Boolean.parseBoolean(proprieta[1]));
                        break;
                }

            } catch (Exception e) {
            }
        }
        Logger.writeDebug("ActiveMQUtils  setMessageProperties - fine ");
        return message;
    }

    /**
     *
     * Controllo la stringa del Selector e aggiungo eventuali spazi
     */
    public static String checkSelector(String sel) {
        String nuovo = "";
        // Example: "a=1&b = 2" becomes "a = 1&b = 2"; a part already holding " = " is left as is.
        String array[] = sel.split("&");
        for (int i = 0; i < array.length; i++) {
            if (!array[i].contains(" = ")) {
                nuovo += array[i].replace("=", " = ");
            } else {
                nuovo += array[i];
            }
            nuovo += "&";
        }
        // Drops the "&" added after the last part; an empty selector gives "&" here and returns
        // "".
        return nuovo.substring(0, nuovo.length() - 1);
    }

    public static String formatData(String pattern, long data) {
        Logger.writeDebug("ActiveMQUtils  formatData - start ");
        Date d = new Date(data);
        // A new formatter on each call, using the JVM default time zone; a bad pattern throws
        // IllegalArgumentException to the caller.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String ret = sdf.format(d);
        Logger.writeDebug("ActiveMQUtils  formatData - fine ");
        return ret;
    }

    /**
     *
     * Ritorna la lista delle proprietà del Message Topic
     */
    public static ArrayList<String> getMessagePropertiesList(Message message) {
        ArrayList<String> ret = new ArrayList<String>();
        // If reading fails, the names gathered so far are still returned.
        try {
            Enumeration enume = message.getPropertyNames();
            while (enume.hasMoreElements()) {
                ret.add((String) enume.nextElement());
            }
        } catch (Exception e) {
            Logger.writeError("ElcoActiveMQ  getMessagePropertiesList - Error: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Estraggo solo le proprietà indicate
     */
    public static JSONObject getMessageProperty(JSONObject JSONO, Message message, String property) {
        Logger.writeDebug("ActiveMQUtils  getMessageProperty - start ");
        try {
            // An absent property is stored as "" so every requested key appears; getStringProperty
            // turns typed values into text, and an exception leaves that key unset.
            if (message.propertyExists(property)) {
                JSONO.put(property, message.getStringProperty(property));
            } else {
                JSONO.put(property, "");
            }
        } catch (Exception e) {
        }
        Logger.writeDebug("ActiveMQUtils  getMessageProperty - fine ");
        return JSONO;
    }
}
