/*
 * Defines the three binary encodings of counter samples, each with a byte size and a flags value
 * returned by getWindowsFormatFlags. Each constant parses text, stores longs and doubles, computes
 * differences, and reads values back either at an absolute offset or at the buffer's position.
 * Missing values are written as -1 in the int and long encodings and as NaN in the double one.
 * When read, these markers become null, or NaN from extractDoubleValue.
 */
package com.dalvinia.monitoring;

import java.nio.ByteBuffer;

public enum DataSampleType
{
   INT_TYPE( 256, 4) {
      public ByteBuffer parseAndStore( String value, ByteBuffer buffer ) throws NumberFormatException
      {
         // A null string stores the missing marker; a non-numeric string throws, and store turns
         // that into a PerformanceMonitorException.
         int i = (int) ILLEGAL_VALUE;
         if ( value != null )
            i = Integer.parseInt( value );
         return buffer.putInt( i );
      }
      public ByteBuffer store( long value, ByteBuffer buffer )
      {
         // The cast keeps the low 32 bits, so a long of -1 stays -1 and still reads back as
         // missing.
         return buffer.putInt( (int)value );
      }
      @Override
      public Number extractValue( ByteBuffer raw, int offset )
      {
         return promote( raw.getInt( offset ) );
      }
      @Override
      public double extractDoubleValue( ByteBuffer raw, int offset )
      {
         // The marker maps to NaN, so the double form reports missing values the same way for
         // every type.
         int l = raw.getInt( offset );
         double d = Double.NaN;
         if ( l != ILLEGAL_VALUE )
            d = l;
         return d;
      }
      @Override
      public Number readNextValue( ByteBuffer buffer )
      {
         return promote( buffer.getInt() );
      }
      @Override
      public ByteBuffer storeDifference( Number current, Number previous, ByteBuffer buffer )
      {
         int difference = (int)ILLEGAL_VALUE;
         // A null current or previous value gives the marker; for example, current 10 and previous
         // 4 store 6.
         if ( current != null & previous != null )
            difference = current.intValue() - previous.intValue();
         return buffer.putInt( difference );
      }
      private Integer promote( int value )
      {
         // A stored -1 reads back as null whether it was written as the marker or as a real value.
         if ( value == ILLEGAL_VALUE )
            return null;
         return value;
      }
   },
   LONG_TYPE( 1024, 8 ) {
      public ByteBuffer parseAndStore( String value, ByteBuffer buffer ) throws NumberFormatException
      {
         // Same as the int form, but the full 64-bit value is stored.
         long l = ILLEGAL_VALUE;
         if ( value != null )
            l = Long.parseLong( value );
         return buffer.putLong( l );
      }
      public ByteBuffer store( long value, ByteBuffer buffer )
      {
         return buffer.putLong( value );
      }
      @Override
      public Number extractValue( ByteBuffer raw, int offset )
      {
         return promote( raw.getLong( offset ) );
      }
      @Override
      public double extractDoubleValue( ByteBuffer raw, int offset )
      {
         long l = raw.getLong( offset );
         double d = Double.NaN;
         if ( l != ILLEGAL_VALUE )
            d = l;
         return d;
      }
      @Override
      public Number readNextValue( ByteBuffer buffer )
      {
         return promote( buffer.getLong() );
      }
      @Override
      public ByteBuffer storeDifference( Number current, Number previous, ByteBuffer buffer )
      {
         long difference = ILLEGAL_VALUE;
         if ( current != null & previous != null )
            difference = current.longValue() - previous.longValue();
         return buffer.putLong( difference );
      }
      private Long promote( long value )
      {
         if ( value == ILLEGAL_VALUE )
            return null;
         return value;
      }
   },
   DOUBLE_TYPE( 512, 8 ) {
      public ByteBuffer parseAndStore( String value, ByteBuffer buffer ) throws NumberFormatException
      {
         double d = Double.NaN;
         if ( value != null )
            d = Double.parseDouble( value );
         return buffer.putDouble( d );
      }
      public ByteBuffer store( long value, ByteBuffer buffer )
      {
         // The long is widened directly, so -1 is written as -1.0, not NaN, and reads back as a
         // value.
         return buffer.putDouble( value );
      }
      // Overrides the base double store, which rounds, so doubles keep their fraction and NaN
      // stays the missing marker.
      public ByteBuffer store( double value, ByteBuffer buffer )
      {
         return buffer.putDouble( value );
      }
      @Override
      public Number extractValue( ByteBuffer raw, int offset )
      {
         return promote( raw.getDouble( offset ) );
      }
      @Override
      public double extractDoubleValue( ByteBuffer raw, int offset )
      {
         // No mapping is needed because the missing marker here is already NaN.
         return raw.getDouble( offset );
      }
      @Override
      public Number readNextValue( ByteBuffer buffer )
      {
         return promote( buffer.getDouble() );
      }
      @Override
      public ByteBuffer storeDifference( Number current, Number previous, ByteBuffer buffer )
      {
         // A null input gives NaN; for example, 2.5 and 1.0 store 1.5.
         double difference = Double.NaN;
         if ( current != null & previous != null )
            difference = current.doubleValue() - previous.doubleValue();
         return buffer.putDouble( difference );
      }
      private Double promote( double value )
      {
         if ( Double.isNaN( value ) )
            return null;
         return value;
      }
   };

   private DataSampleType( final int windows_format_flags, final int data_size )
   {
      _windows_format = windows_format_flags;
      _data_size = data_size;
   }

   public int getWindowsFormatFlags()
   {
      return _windows_format;
   }

   protected abstract ByteBuffer parseAndStore( final String s, final ByteBuffer b )
         throws NumberFormatException;

   /**
    * Entry point for text input; it wraps parse failures so callers handle only one checked
    * exception type.
    */
   public ByteBuffer store( final String s, final ByteBuffer b ) throws PerformanceMonitorException
   {
      try
      {
         return parseAndStore( s, b );
      }
      catch ( NumberFormatException cause )
      {
         throw new PerformanceMonitorException( cause );
      }
   }
   
   /** Stores current minus previous in the buffer, or the missing-value marker
    * if either of them is null. */
   public abstract ByteBuffer storeDifference( Number current, Number previous, ByteBuffer b );
   
   public abstract ByteBuffer store( final long value, final ByteBuffer b );
   
   public ByteBuffer store( final double value, final ByteBuffer b )
   {
      // The integer types store doubles rounded to the nearest whole number: 2.5 stores 3, 2.4
      // stores 2, and NaN stores the -1 marker.
      long l = ILLEGAL_VALUE;
      if ( !Double.isNaN( value ) )
         l = Math.round( value );
      return store( l, b );
   }
   
   public abstract Number extractValue( ByteBuffer raw, int offset );
   
   public abstract double extractDoubleValue( ByteBuffer raw, int offset );
   
   /** Reads the next value at the buffer's position; returns null if the value was illegal. */
   public abstract Number readNextValue( ByteBuffer buffer );
   
   private final int _windows_format;
   /**
    * Number of bytes one value takes: 4 for INT_TYPE and 8 for the other two; DataCounter compares
    * it to decide when the monitor must update.
    */
   public final int _data_size;

   // Marker for a missing value in the integer representations.
   private static final long ILLEGAL_VALUE = -1L;

}
