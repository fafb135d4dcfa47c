/*
 * Base for smart card listeners. init takes the applet as its first argument and wraps the first
 * terminal found through javax.smartcardio as the reader that subclasses watch in run.
 * getSmartCardId reads the 'library' entry of a provider properties file, loads that PKCS#11
 * module and returns the serial number of a present token. getLibraryPaths supplies those provider
 * files from the applet's provider path. init must run before anything that uses reader or applet.
 */
package it.zalderix.applet.smartCard.login;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.privileged.inputStreamPrivileged;
import it.zalderix.smartcard.Reader;
import it.zalderix.smartcard.Readers;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public abstract class BaseCardListener implements CardListenerInterface {
	protected TerminalFactory tf = null;
	protected CardTerminals ct = null;
	protected List<CardTerminal> cs = null;
	protected Reader reader = null;
	protected elcoApplet applet;
	
	@Override
	public void init(Object... args) throws Exception{
		Logger.writeInfo(this.getClass().getName() + " - init - Start");
		// args must hold the applet first; getLibraryPaths and the subclasses' JavaScript calls
		// rely on it.
		applet = (elcoApplet)args[0];
		try {
			this.tf = TerminalFactory.getDefault();
			this.ct = tf.terminals();
			this.cs = ct.list();
			// Only the first terminal in the list is wrapped and watched.
			reader = retReaders(cs).get(0);
		} catch (CardException e) {
			// The CardException is logged and rethrown, so the caller learns that no reader was
			// set up.
			Logger.writeError(this.getClass().getName() + " - init - Error Initialize: " + e.getMessage());
			throw e;
		}
	}
	
	protected Readers retReaders(List<CardTerminal> cs){
		Readers rs = new Readers();
		for (CardTerminal cardTerminal : cs)
			rs.add(new Reader(cardTerminal));
		return rs;
	}
	
	/**
	* getProperty
	* recupera un valore da un file in formato properties
	* @param filePath percorso del file
	* @param key chiave da leggere
	* @return il valore della chiave, null in caso di errore
	*/
	public String getProperty(String filePath, String key) {
		Properties properties = new Properties();
		String result = null;
		// The stream is opened inside doPrivileged and closed by try-with-resources even when
		// loading fails.
		try (InputStream in = (InputStream) AccessController.doPrivileged(new inputStreamPrivileged(filePath))) {
			properties.load(in);
			result = properties.getProperty(key);
		} catch (FileNotFoundException e) {
			Logger.writeError(this.getClass().getName() + " - getProperty: Impossibile trovare il file: " + filePath);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			properties.clear();
		}
		return result;
	}
	
	/**
	 * getSmartCardId
	* recupera l'id (numero seriale del token) della smartcard.
	* @param file : il path del provider pkcs11
	* @return String
	*/
	public String getSmartCardId(String file, boolean toLowerCase){
		CK_C_INITIALIZE_ARGS initArgs = null;
		String functionList = "C_GetFunctionList";
		PKCS11 pkcs11 = null;
		String lastSerialNumber = "";
		initArgs = new CK_C_INITIALIZE_ARGS();  
	    initArgs.flags = 0;
	    CK_TOKEN_INFO info = null;
	    // The provider file's 'library' key names the PKCS#11 module to load.
	    String libraryPath = this.getProperty(file, "library");
	    Logger.writeDebug("libraryPath: " + libraryPath);
	    try {
			// The first attempt uses init arguments with flags 0; on a PKCS11Exception a second
			// attempt runs with null arguments and the last flag set to true.
			pkcs11 =PKCS11.getInstance(libraryPath, functionList, initArgs, false);
		} catch (IOException e) {
			e.printStackTrace();
		} catch(PKCS11Exception e){			
			try {
				pkcs11 =PKCS11.getInstance(libraryPath, functionList, null, true);
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (PKCS11Exception e1) {
				e1.printStackTrace();
			}				
		} catch(Exception e){
			e.printStackTrace();
		}
	    long[] slotList;
		try {
			// true asks only for slots holding a token. Every slot is read and the serial of the
			// last one that answers is kept, so with two tokens the second one wins.
			slotList = pkcs11.C_GetSlotList(true);
			Logger.writeDebug("slotList: " + slotList.length);
		    for (long slot : slotList) {				    	
		    	Logger.writeDebug("slot: " + slot);
				try {
					pkcs11.C_GetTokenInfo(slot);
					info  = pkcs11.C_GetTokenInfo(slot);
					Logger.writeDebug(this.getClass().getName() + " - getSmartCardId:\n slot: " + slot + "\n" + "manufacturerID: " + String.valueOf(info.manufacturerID)
							+ "\n" +  "label: " + String.valueOf(info.serialNumber) 
							+ "\n" + "model: " +  String.valueOf(info.model));
					lastSerialNumber = String.valueOf(info.serialNumber);
				} catch (Exception e1) {
					Logger.writeError(e1.getMessage());
					e1.printStackTrace();
				}
		    }
		} catch (PKCS11Exception e) {
			e.printStackTrace();
			lastSerialNumber = "";
		} catch (Throwable e) {
			e.printStackTrace();
			lastSerialNumber = "";
		}
		// With toLowerCase true the serial is only trimmed, which removes the blank padding that
		// PKCS#11 puts in the fixed-size field.
		if(toLowerCase){
			return lastSerialNumber.trim();
		}else{
			Logger.writeDebug("SmartCardId: " + lastSerialNumber);
			return lastSerialNumber;
		}
	}
	
	/**
	 * getLibraryPaths
	 * recupera l'array del path delle librerie
	 * @return String[]
	 */
	protected String[] getLibraryPaths(){
		String[] paths;
		
		String provider = applet.getProviderPath();
		if(provider != null && !provider.equalsIgnoreCase("")){
			// Several provider files are joined with '$', so "a.cfg$b.cfg" yields two paths. The
			// backslash is needed because '$' alone is the regex end anchor.
			paths = provider.split("\\$");
			Logger.writeDebug(this.getClass().getName() + " - run - Caricato/i " + paths.length + " provider");
		}else{
			paths = new String[0];
			Logger.writeError(this.getClass().getName() + " - run - Nessun Provider Selezionato");
		}
		
		return paths;
	}
}
