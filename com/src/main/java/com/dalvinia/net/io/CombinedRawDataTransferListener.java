package com.dalvinia.net.io;

import com.aldelix.util.ArrayUtils;

/**
 * Implementation of {@link RawDataTransferListener} that acts as a proxy between a single listener and multiple
 * {@linkplain #addListener(RawDataTransferListener) actual listeners}.
 */
public class CombinedRawDataTransferListener implements RawDataTransferListener {
   private RawDataTransferListener[] _listeners;

   /**
    * Construct an instance using the given list of actual listeners.
    *
    * @throws NullPointerException if any of listeners are null.
    */
   public CombinedRawDataTransferListener (RawDataTransferListener... listeners) {
      // A null or empty varargs array is accepted as given; only a null element is rejected, and
      // the message reports the first offending index.
      int i = ArrayUtils.indexOf(listeners, null);
      if (i >= 0) {
         throw new NullPointerException("null listener at index " + i);
      }
      // The caller's array is kept as is, and later add and remove calls replace this field with
      // the array returned by ArrayUtils instead of editing it.
      _listeners = listeners;
   }

   @Override
   public void bytesReceived (IOChannelHandler channel, long byteCount) {
      // Listeners are called in array order, and an exception from one stops delivery to the ones
      // after it.
      for (RawDataTransferListener listener : _listeners) {
         listener.bytesReceived(channel, byteCount);
      }
   }

   @Override
   public void bytesWritten (IOChannelHandler channel, long byteCount) {
      for (RawDataTransferListener listener : _listeners) {
         listener.bytesWritten(channel, byteCount);
      }
   }

   public void addListener (RawDataTransferListener listener) {
      if (listener == null) {
         throw new NullPointerException("listener");
      }
      _listeners = ArrayUtils.addTo(_listeners, listener);
   }

   public void remove (RawDataTransferListener listener) {
      // A null or absent listener is not rejected here, unlike in addListener.
      _listeners = ArrayUtils.removeFrom(_listeners, listener);
   }
}
