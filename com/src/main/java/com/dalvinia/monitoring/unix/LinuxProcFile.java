package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Properties;

public class LinuxProcFile extends LinuxStatChannelSource<FileChannel> {

   public static final String FORCE_NEW_CHANNEL_KEY = "ForceNewChannel";
   private boolean _reuse_channel;

   /**
    * Extended constructor for object initialization.
    * @param cache - Reusable buffers for processing data from channel
    * @param props - ProcFile Properties to be initialized into the file
    * instance.
    */
   public LinuxProcFile(IoDecoderCache cache, Properties props) {
      super(cache, props);
      if (_file == null) {
         throw new IllegalArgumentException(
               "File parameter must be specified");
      }
      // The channel is reused unless ForceNewChannel is set to true.
      _reuse_channel = !Boolean.parseBoolean(
            props.getProperty(FORCE_NEW_CHANNEL_KEY)
      );
   }

   protected LinuxProcFile(LinuxProcFile source) { //for clone state...
      super(source);
      _reuse_channel = source._reuse_channel;
   }

   /**
    * Clones the behaviors of this instance but not the state values.
    * @return Configured clone of this object.
    */
   @Override
   public LinuxProcFile cloneState() {
      return new LinuxProcFile(this);
   }

   private void processReusableChannel() throws IOException {
      try {
         int count;
         long position = 0;
         // Positional reads start at offset 0 on every scan, so a channel that stays open is read
         // again from the start.
         while ((count = _channel.read(_transfer_buffer, position)) >= 0) {
            decodeTransferBuffer();
            position += count;
         }

         //Finish out the decode
         finishDecode();
      } catch (IOException ioe) {
         // Read failures are handed to closeChannel, not thrown out of this method.
         closeChannel(ioe);
      }
   }

   @Override
   public boolean pruneMissingCounters() throws PerformanceMonitorException {
      /*
       * A missing file is pruned.
       */
      if (!_file.exists()) {
         return true;
      }
      try {
         return super.pruneMissingCounters();
      } catch (PerformanceMonitorException ex) {
         //Retry once without reusing the channel
         if (!_reuse_channel) {
            throw ex;
         }
         _reuse_channel = false;
         return super.pruneMissingCounters();
      }
   }

   @Override
   protected void loadDataIntoContent(boolean forceRefresh) throws IOException {
      //Open the channel if it has not been opened yet or was closed
      if (_channel == null || !_channel.isOpen()) {
         _channel = new FileInputStream(_file).getChannel();
      }
      if (_reuse_channel) {
         processReusableChannel();
      } else {
         processAndCloseChannel();
      }
   }
}
