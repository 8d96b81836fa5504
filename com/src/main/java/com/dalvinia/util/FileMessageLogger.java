package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * A message logger which outputs messages to a file.
 */
public class FileMessageLogger implements MessageLogger {
   PrintStream _outstream;

   public FileMessageLogger(File outputFile) throws FileNotFoundException {
      FileOutputStream jStream = new FileOutputStream(outputFile);
      _outstream = new PrintStream(jStream);
   }

   /**
    * Generic log method
    */
   @Override
   public void logMessage(String message) {
      try {
         // PrintStream does not throw IOException; it records failures internally, so this catch
         // mainly handles calls after close(), where _outstream is null.
         _outstream.print(message);
      } catch(Exception e) {
         Debug.log.out("FileMessageLogger.logMessage() - Unable to log message: "+ message, e);
      }
   }

   /**
    * Closes the logger.  Once closed, no more logging can be performed.
    */
   @Override
   public void close() {
      if (_outstream != null) {
         _outstream.close();
         // Nulling the stream makes close() idempotent; logging after this throws
         // NullPointerException, which is caught and logged.
         _outstream = null;
      }
   }
}
