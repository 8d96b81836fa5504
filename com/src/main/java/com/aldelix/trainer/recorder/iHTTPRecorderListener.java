package com.aldelix.trainer.recorder;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Hears what the HTTP {@link Recorder} records.
 */
public interface iHTTPRecorderListener
{
   /** Recording started. */
   public void started();

   /** Recording stopped. */
   public void stopped();

   /** A transaction was recorded into the testcase. */
   public void finishedCommand( HttpTransaction txn );

   /** A page of the testcase is complete. */
   public void finishedWebPage( WebPage page );
}
