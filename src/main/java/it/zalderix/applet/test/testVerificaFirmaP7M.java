/*
 * Signs a downloaded PDF as P7M, then reads the result back with RetrieveSignInfo and prints each
 * declared field of the first signature entry and the signing time. Content with no signature is
 * caught by its own exception and reported apart from other errors.
 */
package it.zalderix.applet.test;

import it.zalderix.applet.base.ByteArray;
import it.zalderix.applet.firma.RetrieveSignInfo;
import it.zalderix.applet.firma.SignInfo;
import it.zalderix.applet.firma.VSExceptionNotSignedContent;
import it.zalderix.applet.firma.signP7M;

import java.lang.reflect.Field;

public class testVerificaFirmaP7M {

	public static void main(String[] args) {
          try {



			
            String cfg = "C:/firma.cfg";
            String pin = "PIN_PLACEHOLDER";
            signP7M p7m = new signP7M();

            p7m.init(cfg, pin);
            byte[] data = ByteArray.GetArrayBytesFromUrl("http://203.0.113.10/FenixFileServer/rpt/2013/03/25/RADIO/f.pdf");
            p7m.sign(data);

            RetrieveSignInfo signInfo = new RetrieveSignInfo();
            // Only the first entry is dumped, since the document was signed once just above.
            SignInfo[] infos = signInfo.getSignInfo(p7m.getSignedDocument());
            Field[] fields = infos[0].getClass().getDeclaredFields();

            for(int i=0;i<fields.length;i++){
                System.out.print(fields[i].getName() + ':');
                System.out.println(fields[i].get(infos[0]));
            }

            System.out.println(signInfo.getSignTime());
        } catch (VSExceptionNotSignedContent exc) {
        System.out.println("Documento non firmato");
           }catch (Exception e) {
            System.out.println("Errore: "+e);
        }

	}

}
