package it.zalderix.applet.privileged;

import it.zalderix.applet.base.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedExceptionAction;

public class FileSave implements PrivilegedExceptionAction<Boolean> {
	private String path = null;
	private boolean overwrite = false;	
	private byte[] bytes;
	
	/**
	 * Scrittura privilegiata di un array di byte su file, se il file non esiste viene creato al suo interno.
	 * @param path String: Percorso del file da scrivere
	 * @param bytes array di byte da scrivere
	 * @param overwrite Boolean: true = sovrascrivi il file se gia esistente; false comportamento standard
	 */
	public FileSave(String path, byte[] bytes, boolean overwrite){
		this.path = path;
		this.bytes = bytes;
		this.overwrite = overwrite;
	} 
		
	/**
	 * Scrittura privilegiata di un array di byte su file, se il file non esiste viene creato al suo interno.
	 * @param path String: Percorso  del file da scrivere
	 * @param bytes array di byte da scrivere
	 */
	public FileSave(String path, byte[] bytes){
		this.path = path;
		this.bytes = bytes;
	} 
	
	@Override
	public Boolean run() throws Exception {
		File file = new File(path);
		
		try {			
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			
			if (file.exists() && overwrite)
				file.delete();
			
			if (file.createNewFile()) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bytes);
			    fos.close();
			    fos = null;
				
				return true;
			} else {
				Logger.writeError("elcoApplet - FileSave - Error: impossibile creare il file ");
			}
		} catch (Exception ex) {
			Logger.writeError("elcoApplet - FileSave - Error: " + ex.getMessage());	
		}
		return false;
	} 

}
