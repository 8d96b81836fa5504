/*
 * Agent-side implementation of IAgentApplication that a controller calls to fetch and list files
 * with checksums, delete files, fetch or reset the diagnostic log, read JVM properties and trigger
 * a restart after an upgrade. The constructor is private, so the one shared instance comes from
 * getLocalInstance. Idle state lives in the shared _activities list: callers bracket work with
 * requestNonIdle and releaseNonIdle, and isIdle is true only while that list is empty. An
 * automatic restart needs setAutoRestartHandler to have been called first; without a handler,
 * notifySoftwareUpgradeCompleted only logs.
 */
package com.dalvinia.agent;

import com.aldelix.io.LimitedInputSubStream;
import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.Logger;
import com.aldelix.util.TextFactory;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.blockdata.DeflatedDataBlockWriter;
import com.dalvinia.filing.FileChecksumGenerator;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.util.FileUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * The interface exposed from the agent to the controller.
 * @see IAgentApplication
 */
public class AgentApplication implements IAgentApplication {

    /**
     * Holds the objects registered by requestNonIdle. It is a synchronized list because add,
     * remove and isEmpty may be called from different threads. Duplicates are kept, so each add
     * needs its own matching remove.
     */
    private final Collection<Object> _activities;

    private AgentApplication() {
        _activities = Collections.synchronizedList( new LinkedList<>() );
    }

    /**
     * Return an object containing the contents of a file that is on the agent's system. An
     * intermediate copy of the file may be made to ensure that we can successfully send the entire
     * contents of an on-disk file.
     * 
     * @param path
     *            The file path on the agent system that is to be copied to the controller system.
     * @see #sendFile
     * @see SerializableFile
     */
    public SerializableFile downloadFile(IFilePath path) throws IOException
    {
        // The temp file name is built from the source name. For "report.txt", extPos is 6, so
        // prefix becomes "wplt_download_report" and ext is ".txt". For ".bashrc", extPos is 0, so
        // prefix stays bare and ext is ".bashrc". For "README", extPos is -1 and ext stays null.
        String fileName = path.getFile().getName();
        String prefix = "wplt_download_";
        String ext = null;
        int extPos = fileName.lastIndexOf('.');
        if (extPos >= 0) {
            if (extPos != 0)
                prefix += fileName.substring(0, extPos);
            ext = fileName.substring(extPos);
        }

        // Pairs the source path with a temp path built from prefix and ext. Any intermediate copy
        // is made by SerializableFile, not by this method.
        SerializableFile dl = new SerializableFile(path, new TempFilePath(prefix, ext, true));

        if (_debug_sendFile)
            Debug.log.out("AgentApplication- Uploading file: " + dl.getFile());

        return dl;
    }

    /**
     * Asks a possibly older remote application for its version and turns two failure shapes into
     * the string "0". The first is a ServerException whose cause is a RemoteException. The second
     * is an UnmarshalException. A ServerException with any other cause is rethrown unchanged.
     */
    public static String getVersion(IAgentApplication agentApp) throws RemoteException {
        try {
            return agentApp.getVersion();
        } catch (ServerException e) {
            if ( e.getCause() instanceof RemoteException ) {
                Debug.log.out("Couldn't get version - probably a 6.5 or older remote application that can't report plain version strings - ", e);
                return "0";
            }
            throw e;
        } catch (UnmarshalException e) {
            Debug.log.out("Couldn't get version - probably a 6.5 or older remote application that can't report plain version strings - ", e);
            return "0";
        }
    }

    /**
     * Local answer returned to remote callers of getVersion; it is the engine version from
     * SystemProperties rendered as text.
     */
    public String getVersion() throws RemoteException {
        return SystemProperties.getInstance().getEngineVersion().toString();
    }

    /**
     * For the moment, this is only used for debugging purposes.
     */
    public void sendFile(SerializableFile file) throws IOException {
        // Only logs, and only when _debug_sendFile is set; the received file is otherwise not used
        // here.
        if (_debug_sendFile)
            Debug.log.out("AgentApplication- Received file: " + file.getFile());
    }

    public boolean checkWrite(SimpleFilePath path) {
        return path.getFile().canWrite();
    }

    /**
     * Returns null, not an empty collection, when File.list returns null, for example when dir is
     * not a directory. An empty directory gives an empty list. One checksum generator is reused
     * for every listed file.
     */
    public Collection<FileMetaInfo> listAvailableFilesIn(SimpleFilePath dir, FilenameFilter filter) throws IOException {
        String[] files = dir.getFile().list(filter);
        Collection<FileMetaInfo> info = null;
        if ( files != null ) {
            FileChecksumGenerator md5Gen = new FileChecksumGenerator();

            info = new ArrayList<>( files.length );
            for( String fileName : files )
            {
                FilePath path = new FilePath(dir, fileName);
                info.add( FileMetaInfo.createWithChecksums( path, md5Gen ) );
            }
        }
        return info;
    }

    /**
     * Removes every entry whose hasMatch is true and returns what remains. The argument itself is
     * changed when it supports removal, so callers should use the returned collection.
     */
    public Collection<FileMetaInfo> filterOutAvailableCopies(Collection<FileMetaInfo> includeAll) throws IOException
    {
        Iterator<FileMetaInfo> allIter = includeAll.iterator();
        while( allIter.hasNext() )
            if ( allIter.next().hasMatch() )
                try {
                    allIter.remove();
                } catch ( UnsupportedOperationException realType )
                {
                    // A collection whose iterator cannot remove is copied into a LinkedList and
                    // the scan restarts on the copy. Nothing was removed before the first remove
                    // attempt threw, so the copy is complete.
                    return filterOutAvailableCopies( new LinkedList<>(includeAll) );
                }
        return includeAll;
    }

    @Override
    public Collection<FileMetaInfo> getInfoWithChildren(
            Collection<SimpleFilePath> srcFiles, FilenameFilter includes
            ) throws IOException
    {
        ArrayList<FileMetaInfo> targets = new ArrayList<>();
        for( SimpleFilePath src : srcFiles )
        {
            // Each source appends its entries into the same targets list, with a fresh checksum
            // generator per source.
            FileMetaInfo.getInfoWithChildren( src, includes, new FileChecksumGenerator(), targets );
        }

        return targets;
    }

    @Override
    public void deleteFiles( Collection<? extends IFilePath> files ) throws IOException {
        for( IFilePath path : files ) {
            File target = path.getFile();

            boolean ok = true;
            // A directory's contents are cleared first, because File.delete fails on a non-empty
            // directory.
            if ( target.isDirectory() )
                ok &= FileUtilities.deleteDirectoryContents( target );
            // A path that does not exist counts as deleted, so ok stays true for it.
            if( target.exists() )
                ok &= target.delete();

            // The loop stops at the first failure, so files earlier in the collection stay deleted
            // when this exception is thrown.
            if ( !ok )
                throw new IOException( "Unable to delete file " + target );
        }
    }

    /**
     * For example, after requestNonIdle(a) twice and releaseNonIdle(a) once, one copy of a remains
     * and this still returns false.
     */
    public boolean isIdle() { return _activities.isEmpty(); }

    public void requestNonIdle(Object activity) {
        _activities.add(activity);
    }
    public void releaseNonIdle(Object activity) {
        _activities.remove(activity);
    }

    public void out(String msg) {
        Debug.log.out( msg );
    }

    /**
     * Ask the agent to collect the diagnostic log and send it to us.
     */
    public DataBlock collectDiagnosticLog(int maxSize) throws IOException {
        return collectDiagnosticLog( Debug.log, maxSize, true );
    }

    /**
     * Builds a deflated block from the logger's file and, optionally, the JVM properties. It
     * returns null when neither part was written. useLog must be a FileAndConsoleLogger, because
     * the cast below is not checked.
     */
    public static DataBlock collectDiagnosticLog(
            Logger useLog, int maxSize, boolean includeJvmProps
            ) throws IOException
    {
    	DeflatedDataBlockWriter logCollector = new DeflatedDataBlockWriter(8192);
    	
    	boolean writtenSomething = false;
    	try {
    		final Logger log = useLog;
	        // The logger's monitor is held while its file is read, so writers that lock the same
	        // object wait until the copy ends.
	        synchronized ( log ) {
	            File logFile = ((FileAndConsoleLogger)log).getLogFile();
	            if (logFile != null && logFile.exists()) {
	                FileInputStream logFis = new FileInputStream(logFile);
	                try {
	            		InputStream in = logFis;
	            		// Only an over-long file is wrapped with the limit. With maxSize 4096, a
	            		// 10000-byte log is wrapped and a 3000-byte log is copied as is.
	            		if ( logFile.length() > maxSize )
	            			in = new LimitedInputSubStream(in, maxSize);
	            		StreamUtils.copyAndCloseInput(in, logCollector);
	            	} finally { 
	                	logFis.close(); 
	                }
	                // Set only after the copy returns, so a failed read leaves it false and the
	                // exception propagates after the finally closes logCollector.
	                writtenSomething = true;
	            }
	        }
    		if ( includeJvmProps )
	        {
	        	try {
	                BufferedWriter w = new BufferedWriter( 
	                        new OutputStreamWriter(logCollector, "UTF8") 
	                        );
	                // Adds a line break so the properties text starts on a new line after the log
	                // contents.
	                if ( writtenSomething )
	                    w.newLine();
	                System.getProperties().store( 
	                        w,
	                        "--= " + TextFactory.getText("JVM_Properties") + " =--" 
	                        );
	                // Closing the writer flushes the buffered and encoded text into logCollector,
	                // which must happen before the block is read.
	                w.close();
	                writtenSomething = true;
	        	} catch (IOException ioe ) {
	        		Debug.log.out("AgentApplication.collectDiagnosticLog - unable to append vm properties", ioe ); 
	        	}
	        }
    	} finally { logCollector.close(); }
    	// Null tells the caller that no log file was found and no properties were written.
    	return !writtenSomething ? null : logCollector.getBlock().compact();
    }
    
    /**
     * Ask the agent to reset the diagnostic log.
     *
     * @return True if the log got reset, false otherwise.
     */
    public boolean resetDiagnosticLog(long expectedDataLength) throws IOException
    {
    	// Relies on Debug.log being a FileAndConsoleLogger. The expected length is passed through
    	// to resetLog, which decides whether the reset happens.
    	return ((FileAndConsoleLogger) Debug.log).resetLog(expectedDataLength);
    }

    public Properties getVmProperties() {
        return System.getProperties();
    }

    public void notifySoftwareUpgradeCompleted() throws RemoteException
    {
        // Reads the volatile field once, so a concurrent setAutoRestartHandler cannot change it
        // between the null check and its use.
        RestartHandler restarter = _restarter;
        if (restarter != null) {
            if (DEBUG_RESTART_SCHEDULING) {
                Debug.log.out("AgentApplication.notifySoftwareUpgradeCompleted() - scheduling auto-restart");
            }

            Thread t = new Thread(restarter);
            // Non-daemon, so the JVM stays up until the countdown and restart finish even if every
            // other thread ends. This remote call returns as soon as the thread starts.
            t.setDaemon(false);
            t.start();
        } else {
            if (DEBUG_RESTART_SCHEDULING) {
                Debug.log.out("AgentApplication.notifySoftwareUpgradeCompleted() - no restart handler, manual restart required.");
            }
        }
    }     

    /**
     * Volatile because it is set and read from different threads. It stays null until
     * setAutoRestartHandler is called.
     */
    volatile private RestartHandler _restarter = null;

    public void setAutoRestartHandler(RestartHandler restarter)
    {
    	_restarter = restarter;
    }
    public static class RestartHandler
    implements Runnable
    {
    	/**
    	 * Logs a countdown from 5 to 1, one message per second, then calls scheduleRestartNow.
    	 */
    	public void run()
        {
        	int remain = 5;
        	while (remain > 0)
        	{
				Debug.log.out(TextFactory.getText("console.LoadEngine.restarting_engine", new Object [] { Integer.valueOf(remain)} ));
        		// An interrupt ends the countdown early, and the restart still follows right after
        		// the loop.
        		try {
        			Thread.sleep(1000);
                    --remain;
        		} catch ( InterruptedException e ) { break; }
        	}
            scheduleRestartNow();
        }

        /**
         * Can be overridden to perform additional work prior to restarting.
         */
        protected void scheduleRestartNow() { System.exit(0);  }
    }

    private static AgentApplication INSTANCE = null;

    /**
     * Lazily creates the single instance. The method is synchronized so that two first callers
     * cannot build two instances.
     */
    public static synchronized AgentApplication getLocalInstance()
    {
        if ( INSTANCE == null )
            INSTANCE = new AgentApplication();
        return INSTANCE;
    }

    /**
     * Read once from DebugProperties when the class loads. It is public and not final, so it can
     * be switched at run time.
     */
    public static boolean DEBUG_RESTART_SCHEDULING = DebugProperties
            .getDebugState("AgentApplication.restart");
}
