package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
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

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * The playback engine as the controller sees it. The local engine implements it directly, a remote
 * engine is reached through its RMI stub, so every operation may throw RemoteException.
 */
public interface iPlaybackEngine extends Remote
{
    /**
     * Installs the configuration of the next test (or of the idle state) on the engine.
     */
    void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> data) throws RemoteException;

    /**
     * @return the description of the test the engine is configured for, or null if none
     */
    TestConfigurationDescription getActiveTestDescription() throws RemoteException;

    /**
     * Blocks until the running test produced its next samples; null when the sample stream has ended.
     */
    List<EngineSampleList> waitForNextTestSamples() throws RemoteException, InterruptedException;

    /**
     * Selects the metric sets the engine reports live and the period of the reports.
     */
    int setLiveDataConfiguration(Collection<Integer> engine_metric_ids, int sample_period) throws RemoteException;

    /**
     * Blocks until the next live samples are available; null when there are none to deliver.
     */
    EngineSampleList waitForNextLiveSamples(UUID test_id) throws RemoteException, InterruptedException;

    /**
     * Adds users for one profile entry.
     * @return the number of users actually added
     */
    int addUsers(int profile_index, int num_users, long delay) throws RemoteException;

    /**
     * Adds users for every profile entry; element i is the number of users for entry i.
     * @return the number of users actually added per entry
     */
    int[] addUsers(int[] profile_users, long delay) throws RemoteException;

    /**
     * Only this int form declares IllegalArgumentException, so its callers handle that exception
     * as well as RemoteException.
     */
    void applyUserContextPlayMode(int playmode) throws RemoteException, IllegalArgumentException;

    void applyUserContextPlayMode(PlayMode playmode) throws RemoteException;

    /**
     * Declares IllegalArgumentException as well as RemoteException.
     */
    void start() throws RemoteException, IllegalArgumentException;

    /**
     * Unlike stopTest, takes no test name, so it does not check which test is running.
     */
    void stop() throws RemoteException;

    /**
     * Stops the named test if it is the one the engine runs.
     * @return true if the test was running on the engine and has been stopped
     */
    boolean stopTest(String test_name) throws RemoteException;

    String getName() throws RemoteException;

    void setName(String name) throws RemoteException;

    EngineStatus getStatus() throws RemoteException;

    /**
     * The whole content travels in one call as a byte array. For a remote engine it is serialized
     * at once, so it must fit in memory on both sides.
     */
    void sendFile(byte[] file_contents, String destination_file_name) throws RemoteException, IOException;

    void sendFile(SerializableFile file) throws RemoteException, IOException;

    /**
     * For a remote engine the result arrives as a deserialized copy, and changes to it do not
     * reach the engine.
     */
    SerializableFile downloadFile(IFilePath file) throws RemoteException, IOException;

    void initializeUploadManager(UploadFileManager uploads) throws RemoteException, IOException;

    /**
     * @return those of the given files that the engine does not hold yet
     */
    Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> files) throws RemoteException;

    int getRemainingCapacity() throws RemoteException;

    int getRealBrowserRemainingCapacity() throws RemoteException;

    void setMaximumCapacity(int capacity) throws RemoteException;

    DataBlock collectDiagnosticLog(int last_read_sequence) throws RemoteException, IOException;

    boolean resetDiagnosticLog(long expected_data_length) throws RemoteException, IOException;

    /**
     * The flag and the timeout are set together, so one call changes both.
     */
    void setIdleTermination(boolean enabled, Duration timeout) throws RemoteException;

    Duration getIdleTerminationDuration() throws RemoteException;

    boolean isIdleTerminationEnabled() throws RemoteException;

    /**
     * Runs a named engine command; parameters[0] is the command name, the rest its arguments.
     */
    Object receiveCommand(Object[] parameters) throws RemoteException;

    /**
     * For a remote engine the list arrives as a copy. Changing it does not change the engine's
     * browsers.
     */
    List<BrowserSpecification> getSupportedBrowsers() throws RemoteException;
}
