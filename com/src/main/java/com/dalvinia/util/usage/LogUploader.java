package com.dalvinia.util.usage;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Uploads local log files to the server, and then deletes them if successful.
 * <p>
 * Files that fail to upload are left in place.
 */
public class LogUploader implements Runnable {

  public LogUploader(File log_folder) {
    _log_folder = log_folder;
  }


  @Override
public void run() {
    File[] files = _log_folder.listFiles();
    // listFiles returns null when the folder is missing or is not a directory.
    if (files == null) {
      Debug.log.out("LogUploader.run() - log folder does not exist, or is not a folder: " + _log_folder);
      return;
    }
  
    // One transactor is reused for every file and disposed in the finally block, even when an
    // upload throws.
    _transactor = new Transactor(new NetworkContext(
    		  ProxyAddressFactoryFactory.createDefault()));
    try {
      for (int i=0; i<files.length; i++) {

        // Empty files are skipped and stay on disk.
        if (files[i].isDirectory() ||             	
        	(files[i].length() == 0)) // don't try to send files of zero-length
          continue;

        byte[] log = null;

        try {
          // If loading fails, log stays null and is still passed to sendLog.
          log = FileUtilities.loadFile(files[i]);
        } catch (IOException ex) {
          Debug.log.out("LogUploader.run()", ex);
        }

          boolean success = sendLog(log);
          // Only successful uploads are deleted; anything else stays and is tried again on the
          // next run.
          if (success) // log file sent successfully - delete it
            files[i].delete();
          
      }
    } finally {
      _transactor.dispose();
      _transactor = null;
    }  	  
  }


  
  /**
   * Send a single log file to the server.
   */
  private boolean sendLog(byte[] log) {

      HttpTransaction transaction = new HttpTransaction();
      String hostname = SystemProperties.getInstance().getSupportRequestFormHOST();
      String url = "http://" + hostname + "/WPIServlets/SessionLogUpload";
      boolean use_proxy = false;
      try {
    	  // Any failure while looking up the proxy falls back to sending without a proxy.
    	  use_proxy = (null != _transactor.getNetworkContext().getProxyCalculator().getProxyAddress(hostname, url));
      } catch (Exception x) {}
      transaction.setRequest(HttpRequestFactory.createPost(url, log, "text/plain",  use_proxy));

      _transactor.execute(transaction);

      // Method returns true iff a response arrived with status 200 (OK) or 202 (Accepted).
      HttpResponse response = _transactor.getResponse();
      if (response != null && response.getStatusLine() != null) {
          boolean success = true;
          // Only 200 and 202 count as success. Other statuses are logged and return false, and so
          // is a 202.
          if (response.getStatusLine().getStatusCode() != 200) {
              if (response.getStatusLine().getStatusCode() != 202)
                success = false;
              Debug.log.out("LogUploader.sendLog() - response: " + response.getStatusLine().toString());
          }
          return success;
      }
      // A missing response or status line counts as failure, so the file is kept.
      return false;
  }
  
  private final File _log_folder;
  private Transactor _transactor;
}
