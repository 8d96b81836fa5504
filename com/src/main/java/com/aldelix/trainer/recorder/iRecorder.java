package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.dalvinia.repository.Repository;

/**
 * A recorder of testcases: the HTTP proxy recorder ({@link Recorder}) or the real browser
 * recorder.
 */
public interface iRecorder
{
   /** @return the monitor that tells whether the recorded traffic is still moving */
   public iConnectionMonitor getMonitor();

   public boolean getRecording();

   /** Starts (true) or stops (false) recording. */
   public void setRecording( boolean recording );

   public RecordingHealth getRecordingHealthInfo();

   public Browser getBrowser();

   public void setBrowser( Browser browser );

   /** Sets the repository that recorded testcases go to. */
   public void setRepository( Repository repository );

   public Repository getRepository();
}
