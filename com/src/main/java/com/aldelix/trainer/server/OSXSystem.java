/*
 * Tracks host CPU load on OS X by running top in a background daemon thread every UPDATE_PERIOD
 * milliseconds. It parses the idle percentage from the fourth output line and stores 100 minus it
 * for getLoad. The load field is shared between the sampling thread and readers, and setLoad and
 * getLoad guard it with the object lock. Disk, memory and host-memory queries return fixed values,
 * and setFontAliasing runs a helper script from the application directory.
 */
package com.aldelix.trainer.server;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.StringTokenizer;

public class OSXSystem extends AbstractSystem implements Serializable, Runnable
{
    public OSXSystem()
    {
        // The thread field is initialised before this body runs, so it already exists here. As a
        // daemon it will not keep the JVM alive, and it starts sampling as soon as the object is
        // built.
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY); 
        thread.setName("LinuxSystem resource monitor");
        thread.start();
    }

    @Override
    public void run()
    {
        try
        {
            while (true)
            {
                updateValue();
                try
                {
                    Thread.sleep(UPDATE_PERIOD);
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the loop. Any exception from updateValue is printed and
                    // also ends sampling, leaving the last load value in place.
                    break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    

    public boolean isOSX()
    {
        return true;
    }

    public static void setFontAliasing() throws InterruptedException, IOException
    {
        String command = SystemProperties.getApplicationDirectory() + "setfontalias";
        Process child = new ProcessBuilder(command).start();
        
        StreamUtils.asyncTransfer(child.getInputStream(), System.out, 128, false);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
        
        StreamUtils.asyncTransfer(child.getErrorStream(), baos, 128, false);
        // Both output streams are drained asynchronously before waiting, so a full pipe does not
        // stall the script. The error output is collected and logged after the process exits.
        child.waitFor();

        
        Debug.log.out("Font alias output: " + baos.toString());
    }
    
    

    protected void updateValue() throws IOException
    {
        Runtime runtime = Runtime.getRuntime();
        
        Process child = runtime.exec("top -c a -l 1 -n 0");

        InputStream input_stream = child.getInputStream();
                        
        String contents = readSystemCommand(new InputStreamReader(input_stream));
        input_stream.close();
        
        setLoad(parseCPULoad(contents));
    }

    public int getDiskUtilization()
    {
        return -1;
    }

    public int parseCPULoad(String contents)
    {
        
        // The token following SEARCH_STRING is the idle percentage; the load is the remainder of 100.
        int search_string_index = contents.indexOf(SEARCH_STRING);
        
		  String strCpuLoad = null;
       
		if ( search_string_index >= 0 )
        {
    		// For example, for text containing "5.0% sys, 92.0% idle", the first token after the
    		// search string is "92.0%". The % is stripped and the result is 100 - 92.0 = 8.
    		StringTokenizer tokenizer = new StringTokenizer(contents.substring(search_string_index + SEARCH_STRING.length()));
    		strCpuLoad = (String)tokenizer.nextElement();
    		
    		if( strCpuLoad.endsWith(" ") )
    		{
    			strCpuLoad = strCpuLoad.substring(0, strCpuLoad.length()-1);
    		}
    		if( strCpuLoad.endsWith("%") )
    		{
    			strCpuLoad = strCpuLoad.substring(0, strCpuLoad.length()-1);
    		}
    
    		double dCPULoad = 100 - Double.parseDouble(strCpuLoad);
    		return (int)(dCPULoad);
        }
        else
        {
            // When the search string is absent, FAILURE_VALUE is returned, and updateValue stores
            // it as the load.
            return FAILURE_VALUE;
        }
    }

    public synchronized int getLoad()
    {  
        return _iLoad;
    }
    
    public String readSystemCommand(InputStreamReader isr) throws IOException
    {
      String strReadLine = null;

      // Discard first three lines and save the fourth.
      LineNumberReader lnr = new LineNumberReader(isr);

      lnr.readLine();
      lnr.readLine();
      lnr.readLine();

      strReadLine=lnr.readLine();//Here's the line we're looking for

      return strReadLine;
     
    }

    protected synchronized void setLoad(int iLoad)
    {  
        _iLoad = iLoad;
        if (_debug_get_load)
        {
            Debug.log.out("OSXSystem:updateValue() Load is: " + iLoad);
        }
    }

    public int getMemoryUsage() throws Exception
    {
        return 0;
    }

    public int getHostMemoryUsage() throws Exception
    {
        return -1;
    }

    public String getKeytool()
    {
		  return KEYTOOL_OSX;
    }

    public boolean isWindows()
    {
		return false;
    }

    public boolean isLinux()
    {
		return false;	
    }

    public boolean isSolaris()
    {
		return false;	
    }

    public String getTaskList() throws IOException
    {
      return executeAndRead("ps -x");
    }

	private static int FAILURE_VALUE = 77;
	private static String SEARCH_STRING = "sys, ";

	/**
	 * Until the first sample is stored, getLoad returns this starting value.
	 */
	private int _iLoad = 10; //CPU load as utilization %.
    private Thread thread = new Thread(this);
    public static String KEYTOOL_OSX = "/usr/bin/keytool";
    private static int UPDATE_PERIOD = 5000;
    public static boolean _debug_get_load = DebugProperties.getDebugState("iSystem.getLoad");
}
