package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.Enumeration;

public class InetGetInetAddress
implements PrivilegedExceptionAction<InetAddress> {

    private final URL documentbase;

    public InetGetInetAddress(URL documentbase) {
        this.documentbase = documentbase;
    }

    public InetAddress run() throws UnknownHostException{
    	Logger.writeDebug("InetGetInetAddress - inizio ");
        InetAddress ad;
		InetAddress local_ad = getLocalHost();
		ad = local_ad;

		// Proviamo a vedere se l'indirizzo locale non va bene
		try{
			if (!isGoodAddress(ad)){

				try{
					Logger.writeDebug(MessageFormat.format("InetGetInetAddress.getFromSocket()", new Object[0]));
					ad = getFromSocket();
				}catch (IOException e) {
					Logger.writeError(MessageFormat.format("InetGetInetAddress.getFromSocket() - errore aprendo {0} {1}", documentbase.getHost(),e.getLocalizedMessage()));
					ad = local_ad;
		        } 

		        // provo con le interfacce di rete
		        if(ad == null || !isGoodAddress(ad)){
		        	try {
		        		Logger.writeDebug(MessageFormat.format("InetGetInetAddress.getFromNetworkInterfaces()", new Object[0]));
						ad = getFromNetworkInterfaces();
						
					} catch (SocketException e) {
						Logger.writeError(MessageFormat.format("InetGetInetAddress.getFromNetworkInterfaces() - {0}",e.getMessage()));
						ad = local_ad;
					}
		        }

		        if (ad == null){
		        	Logger.writeInfo(MessageFormat.format("InetGetInetAddress restituisco getLocalHost, socket e networkinterfaces non hanno funzionato", new Object[0]));
		        	ad = local_ad;
		        }
			}
		}catch(Exception e){
			Logger.writeError(MessageFormat.format("InetGetInetAddress - errore non gestito - {0}",e.getLocalizedMessage()));
			ad = local_ad;
		}finally{
			ad = getByName(ad);
		}
		Logger.writeDebug("InetGetInetAddress - fine");
		return ad;
    }

	private InetAddress getFromSocket() throws IOException {
        Socket s = null;
        try {
			 int port;
			 if (documentbase.getPort() != -1){
				 port = documentbase.getPort();
			 }else{
				 port = 80;
			 }
			 s = new Socket(documentbase.getHost(), port);
			 return s.getLocalAddress();
		} finally{
			try{
				s.close();
			}catch (Exception e) {
				Logger.writeError(MessageFormat.format("InetGetInetAddress.getFromSocket() socket.close() - {0}",e.getMessage()));
			}
			
		}
	}

	private InetAddress getLocalHost() throws UnknownHostException {
		return java.net.InetAddress.getLocalHost();
	}

	private InetAddress getByName(InetAddress ad) throws UnknownHostException {
		return java.net.InetAddress.getByName(ad.getHostAddress());
	}

	private InetAddress getFromNetworkInterfaces() throws SocketException {

		Enumeration e = NetworkInterface.getNetworkInterfaces();
		for (; e.hasMoreElements();) {
			NetworkInterface ni = (NetworkInterface) e.nextElement();
			
			Enumeration eA = ni.getInetAddresses();
			for (; eA.hasMoreElements();) {
				InetAddress a = (InetAddress) eA.nextElement();
				if (isGoodAddress(a)) {
					return a;
				}
			}
		}
		return null;

	}

	private boolean isGoodAddress(InetAddress a){
		return a != null && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && 
				!a.getHostAddress().equals(a.getHostName());
	}
}
