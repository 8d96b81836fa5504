/*
 * Declares the remote operations an agent exposes over RMI: sending, downloading, listing and
 * deleting files, version and upgrade notice, idle state, console output, diagnostic log retrieval
 * and reset, and JVM properties. Each method declares RemoteException or its superclass
 * IOException, as Java RMI requires of methods on a Remote interface.
 */
package com.dalvinia.agent;

import com.aldelix.util.DebugProperties;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;

import java.io.FilenameFilter;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Properties;

public interface IAgentApplication extends Remote
{
	/**
	 * Fixed name string for this remote interface.
	 */
	public static final String RMI_ID = "PeltaNorAgentApplication";

	public void sendFile(SerializableFile file) throws IOException;
	public boolean checkWrite(SimpleFilePath path)
	throws SecurityException, RemoteException;

	public Collection<FileMetaInfo> listAvailableFilesIn(final SimpleFilePath path, final FilenameFilter filter) throws IOException;
	public Collection<FileMetaInfo> filterOutAvailableCopies(Collection<FileMetaInfo> proposed_targets)  throws IOException;

	public Collection<FileMetaInfo> getInfoWithChildren(Collection<SimpleFilePath> files, FilenameFilter filter) throws IOException;
	public void deleteFiles(Collection<? extends IFilePath> files) throws IOException;

	public String getVersion() throws RemoteException;
	public void notifySoftwareUpgradeCompleted() throws RemoteException;

	public SerializableFile downloadFile(IFilePath file_name) throws IOException;
	public boolean isIdle() throws RemoteException;

	public void out(String message) throws RemoteException;
	public DataBlock collectDiagnosticLog(int max_length) throws IOException;

	public boolean resetDiagnosticLog(long expected_data_length) throws IOException;

	public Properties getVmProperties() throws RemoteException;

	/**
	 * Interface fields are implicitly static and final, so this flag is read once from
	 * DebugProperties when the interface is initialized.
	 */
	static final boolean _debug_sendFile = DebugProperties.getDebugState("AgentApplication.sendFile");

}
