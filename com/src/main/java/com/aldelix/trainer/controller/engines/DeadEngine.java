/*
 * Implements iPlaybackEngine with operations that do nothing: status is always OFFLINE, capacities
 * and added users are zero, and samples, descriptions, downloads, logs and idle settings come back
 * null, false or empty. Name and version are the only stored state. receiveCommand is the one
 * method that fails, throwing IllegalStateException.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DeadEngine implements iPlaybackEngine
{
    /**
     * @inheritDoc
     */
    @Override
    public void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> data) 
    {

    }

    /**
     * @inheritDoc
     */
    @Override
    public TestConfigurationDescription getActiveTestDescription() 
    {
        // When DataCollector asks for this description and gets null, it discards samples whose
        // definitions do not already match the live test.
        return null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public List<EngineSampleList> waitForNextTestSamples() throws RemoteException 
    {
        // A null list handed to DataCollector.processSamples counts as the end of the sample list
        // and clears its cached test.
        return null;
    }

    public int setLiveDataConfiguration (Collection<Integer> engine_metric_ids, int sample_period)
    {
        return 0;
    }
    
    /**
     * @inheritDoc
     */
    @Override
    public EngineSampleList waitForNextLiveSamples(UUID test_id) throws RemoteException 
    {
        return null;
    }

    public int addUsers (int profile_index, int num_users, long delay)
    {
        return 0;
    }
    
    public int[] addUsers (int[] profile_users, long delay)
    {
        // Returns one zero per profile entry, the same length as the input; a null array throws
        // NullPointerException.
        int[] rslt = new int[profile_users.length];
        for (int i = 0; i < rslt.length; i++)
            rslt[i] = 0;
        return rslt;
    }
    
    public void applyUserContextPlayMode (int playmode)
    {        
    }
    
    public void applyUserContextPlayMode (PlayMode playmode)
    {
        
    }
    
    @Override
    public void start () 
    {
        
    } 

    @Override
    public void stop() 
    {
        
    }

    @Override
    public String getName() 
    {
        return _name;
    }

    @Override
    public void setName(String name) 
    {
        _name = name;
    }

    private String _name;
    
    @Override
    public EngineStatus getStatus()
    {
        // This is fixed regardless of any calls made on the object.
        return EngineStatus.OFFLINE;
    }
    
    public void sendFile (byte[] file_contents, String file_name)
    {
        
    }
    
    public void sendFile (SerializableFile file)
    {
        
    }
    
    public SerializableFile downloadFile (IFilePath file)
    {
        return null;
    }
    
    @Override
    public void initializeUploadManager (UploadFileManager uploads)
    {
        
    } 
    
    /**
     * @inheritDoc
     */
    public Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> files)
    {
        // Reports none of the offered files as already available, whatever the input.
        return Collections.emptyList();
    }
    
    public Version getVersion ()
    {
        return _version;
    }
    
    public void setVersion (Version version)
    {
        _version = version;
    }
    
    private Version _version = null;

    /**
     * @inheritDoc
     */
    @Override
    public boolean stopTest(String name)
    {
        return false;
    }

    public int getRemainingCapacity()
    {
        return 0;
    }
    
    @Override
    public int getRealBrowserRemainingCapacity() throws RemoteException 
    {
        return 0;
    }
    
    @Override
    public void setMaximumCapacity(int capacity) throws RemoteException
    {
        
    }
    
    public DataBlock collectDiagnosticLog (int last_read_sequence)
    {
        return null;
    }
    
    public boolean resetDiagnosticLog (long expected_data_length)
    {
        return false;
    }
    
    @Override
    public void setIdleTermination (boolean enabled, Duration timeout)
    {
        
    }
    
    @Override
    public Duration getIdleTerminationDuration ()
    {
        return null;
    }
    
    @Override
    public boolean isIdleTerminationEnabled ()
    {
        return false;
    }

    @Override
    public Object receiveCommand(Object[] parameters) throws RemoteException {
        // Unlike the other methods, this call fails rather than returning an empty value.
        throw new IllegalStateException("Dead Engine");
    }

    @Override
    public List<BrowserSpecification> getSupportedBrowsers() throws RemoteException {
        // A new mutable empty list is returned on each call.
        return new ArrayList<>();
    }
}
