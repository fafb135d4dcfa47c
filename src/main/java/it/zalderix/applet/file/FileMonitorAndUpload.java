/*
 * Polls a file on a Timer and uploads it whenever its modification time moves forward. The
 * getTimer factories create a FileMonitorTimer named after the file and schedule a single task. On
 * each tick, when a lock URL was given, the task checks whether the file is still open; if it is
 * not, the task cancels itself and asks the server to unlock it. The task then compares the
 * last-modified time with the stored baseline, reads and Base64-encodes the file, posts it as
 * FileBase64, and shows the server's reply.
 */
package it.zalderix.applet.file;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.privileged.Base64Encode;
import it.zalderix.applet.privileged.FileIsOpen;
import it.zalderix.applet.privileged.FileIsOpenStatus;
import it.zalderix.applet.privileged.FileLastModified;
import it.zalderix.applet.privileged.FileRead;
import it.zalderix.applet.privileged.HttpPostUrlEncodedFormEntity;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FileMonitorAndUpload extends TimerTask {



  private final String filename;
  private final String uploadUrl;
  /**
   * The baseline is taken at construction, so only changes made after monitoring starts are
   * uploaded.
   */
  private long last_modified;
  private FileLastModified flm;
  private String lockUrl = "";
  /**
   * Non-null only when the lockUrl constructor is used, which is what enables the open-file check
   * in run.
   */
  private FileIsOpen fileisopen = null;

  protected FileMonitorAndUpload(String filename, String uploadUrl) throws PrivilegedActionException {
    this.filename = filename;
    this.uploadUrl = uploadUrl;
    flm = new FileLastModified(this.filename);
    last_modified = AccessController.doPrivileged(flm);
  }

  protected FileMonitorAndUpload(String filename, String uploadUrl, String lockUrl) throws PrivilegedActionException {
    this(filename, uploadUrl);
    this.lockUrl = lockUrl;
    fileisopen = new FileIsOpen(filename, FileIsOpenStatus.TO_OPEN);
  }

  public static Timer getTimer(String filename, int interval, String uploadUrl) throws PrivilegedActionException {
    Timer t = new FileMonitorTimer(filename);
    // Delay and period are in milliseconds, so interval is in seconds; an interval of 5 gives a
    // first run after 5000 ms and then one every 5000 ms.
    t.schedule(new FileMonitorAndUpload(filename, uploadUrl), interval * 1000, interval * 1000);
    return t;
  }

  public static Timer getTimer(String filename, int interval, String uploadUrl, String lockUrl)
      throws PrivilegedActionException {
    Timer t = new FileMonitorTimer(filename);
    t.schedule(new FileMonitorAndUpload(filename, uploadUrl, lockUrl), interval * 1000, interval * 1000);
    return t;
  }

  @Override
  public void run() {
    long newModified = 0;
    try {
      // il controllo di apertura esiste solo se è stata indicata la url di lock
      if (fileisopen != null && !AccessController.doPrivileged(fileisopen)) {
        Logger.writeInfo("Interrompo il timer sul file che risulta chiuso");
        // cancel stops future runs, but this run goes on, so the modification check below still
        // executes once after the unlock request.
        cancel(); // elimino il timer
        // The unlock request carries only the last path segment from getNomeFile, not the full
        // path.
        AccessController.doPrivileged(new FileLock(this.lockUrl, false, this.getNomeFile()));
      }

      // The comparison is strictly greater, so an unchanged or older timestamp does nothing on
      // this tick.
      if ((newModified = AccessController.doPrivileged(flm)) > last_modified) {
        Logger.writeDebug("File modificato, procedo a leggerlo - " + new Date(newModified).toString());
        byte[] binary = AccessController.doPrivileged(new FileRead(filename));
        Logger.writeDebug("Letti " + binary.length + " bytes");
        ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();

        String encodedfile = AccessController.doPrivileged(new Base64Encode(binary));
        BasicNameValuePair encodedfilevalue = new BasicNameValuePair("FileBase64", encodedfile);
        postParams.add(encodedfilevalue);
        Logger.writeDebug("File codificato in base64, lo invio");

        String httpresponse = AccessController.doPrivileged(new HttpPostUrlEncodedFormEntity(uploadUrl, postParams));
        // Parses the reply and shows a popup; its Boolean result is ignored here.
        AccessController.doPrivileged(new GetResponseFromUpload(httpresponse));
        Logger.writeDebug("File inviato");
        // The baseline is advanced only when every privileged step above has returned; a
        // PrivilegedActionException leaves it unchanged, so the next tick tries again.
        last_modified = newModified;
      }
    } catch (PrivilegedActionException pae) {
      Logger.writeError("FileMonitorAndUpload - " + pae.getLocalizedMessage());
    }
  }

  public String getNomeFile() {
    // Splits on forward slashes only: a/b/c.rtf gives c.rtf, and a path without / is returned
    // whole, because lastIndexOf gives -1 and the substring starts at 0.
    return this.filename.substring(this.filename.lastIndexOf("/") + 1, this.filename.length());
  }
}
