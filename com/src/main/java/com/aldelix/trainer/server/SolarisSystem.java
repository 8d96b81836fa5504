/*
 * Keeps a CPU load figure for a Solaris host current from a background thread. The constructor
 * starts a daemon thread whose run calls init once and then loops over updateValue, which runs
 * mpstat, parses its output and stores the load through setLoad. getLoad and setLoad share the
 * _sync lock because readers are on other threads.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.Vector;

public class SolarisSystem extends AbstractSystem implements Runnable, Serializable {
    /**
     * Monitoring begins as soon as the object is built; as a daemon the thread does not keep the
     * JVM alive.
     */
    public SolarisSystem()
    {
        // Start thread to monitor resources
           _thr = new Thread(this);
            _thr.setDaemon(true);
            _thr.setPriority(Thread.MAX_PRIORITY);
            _thr.setName("SolarisSystem resource monitor");
            _thr.start();
    }


    protected void init() throws Exception
    {
    }

/**
 * Monitor loop: keeps sampling the CPU load until an error occurs.
 */
    @Override
    public void run() 
    {
       // Any exception, including a NumberFormatException from parsing, ends sampling for good and
       // the last stored load remains.
       try {
               init();

               while( true ) {
                  updateValue();
               }
       }
       catch ( Exception e ) {
               e.printStackTrace();
       }
       return;
   }

/**
 * Runs mpstat and derives the load from the idle column of its samples.
 */
    protected void updateValue() throws IOException
    {
        // Execute mpstat command:
        _process = Runtime.getRuntime().exec( "/usr/bin/mpstat 10 2" );

        _stream = _process.getInputStream();
        _readerChar = new InputStreamReader ( _stream );
        _reader     = new LineNumberReader  ( _readerChar );

        String line     = _reader.readLine();

        // Cleared so lines from the previous run are not counted again.
        lines.removeAllElements();

        while ( line != null )
        {
            lines.addElement( line );
            line = _reader.readLine();
        }

        _reader.close();
        _readerChar.close();
        _stream.close();

        // Parse results:
        int cpu_count = (lines.size() - 1) / 2;
        int total   = 0;
        int current = lines.size() - 1;
        String str = null;

        // Example: two CPUs give six lines, so cpu_count is (6-1)/2 = 2; last fields 90 and 80 sum
        // to 170, average 85, and the stored load is 15.
        for ( int i = 0; i < cpu_count; i++ )
        {
            str = (String)lines.elementAt( current - i );

            total += Integer.parseInt( str.substring( str.lastIndexOf( ' ' ) + 1 ) );
        }

        // Prevent division by zero
        if ( cpu_count > 1 ) total = total / cpu_count;

        // With fewer than three output lines cpu_count is 0, nothing is summed and the load
        // becomes 100.
        total = 100 - total;
        setLoad( total );
    }

    public int getCPUStatus()
    {
        // Above 70 gives 2, 51 to 70 gives 3, otherwise 0; a load of 60 yields 3.
        if ( _iLoad > 70 ) return 2;
        if ( _iLoad > 50 ) return 3;
        else return 0;
    }

    public int getMemoryUsage()
    {
        return 0;
    }

/**
     * getHostMemoryUsage() - not supported on this system, always returns -1
     */
    @Override
    public int getHostMemoryUsage() throws Exception
    {
        return -1;
    }

    /**
     * Returns the system load as a number between 0 and 100
     * 0 = system no busy at all
     * 100 = system saturated
     *
     * @return int.
     */
    @Override
    public int getLoad()
    {
        synchronized( _sync ) {
            return (_iLoad);
        }
    }

    protected void setLoad( int load )
    {
        synchronized( _sync ) {
            _iLoad = load;
            if ( _debug_get_load )  {
                Debug.log.out( "SolarisSystem:updateValue() Load is: " + load );
            }
        }
    }

    @Override
    public void finalize()
    {
        try {
            _thr.join();
        } catch ( InterruptedException ie ) {}
    }

    @Override
    public boolean isSolaris()
    {
        return true;
    }

    @Override
    public String getTaskList() throws IOException {
        return executeAndRead("ps -x");
    }

    /**
     * Callers see 100 until the first mpstat run finishes.
     */
    private int _iLoad = 100;
    private Process _process;
    protected final Object _sync = new Object();

    private LineNumberReader    _reader;
    private InputStream         _stream;
    private InputStreamReader   _readerChar;
    private Vector lines = new Vector(5);
    private Thread _thr;

    /**
     * Public and non-final, so it can be switched at runtime; setLoad checks it on every call.
     */
    public static boolean _debug_get_load = DebugProperties.getDebugState( "iSystem.getLoad" );
}
