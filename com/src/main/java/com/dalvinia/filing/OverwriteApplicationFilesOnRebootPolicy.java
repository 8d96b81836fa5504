/*
 * Redirects an incoming file that would replace an existing file under a UtilsClasspath root to a
 * new temporary path. It then records a Windows pending rename, so the temporary file replaces the
 * target at the next reboot. The renames are kept in the PendingFileRenameOperations multi-string
 * value of the Session Manager key opened by the constructor.
 */
package com.dalvinia.filing;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;

public class OverwriteApplicationFilesOnRebootPolicy
	implements SerializableFile.FileRedirectionPolicy
{
	public OverwriteApplicationFilesOnRebootPolicy()
		throws IOException
	{
		// access 3: query value | set value
		_session_manager_key = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(
															"SYSTEM\\CurrentControlSet\\Control\\Session Manager",
															3);
	}
	
	@Override
	public IFilePath redirectIncomingFile(IFilePath path, FileMetaInfo metainfo)
		throws IOException
	{
		// A null return means no redirection, for paths outside a UtilsClasspath root or whose
		// target does not yet exist.
		if (!(getRoot(path) instanceof UtilsClasspath))
			return null;
		
		File file = path.getFile();
		
		if (!file.exists())
			return null;
		
		// will we delete or update at reboot time?
		if (!metainfo.fromExistantFile())
			throw new IOException("delete on restart not supported at this time");
		
		TempFilePath temp_path;
		String name = file.getName();
		String base_name;
		int index;
		String extension;
		
		// lib.jar splits into lib and .jar; a name without a dot, such as README, stays whole as
		// the base with an empty extension.
		index = name.lastIndexOf('.');
		if (index < 0)
			index = name.length();
		base_name = name.substring(0, index);
		extension = name.substring(index);
		
		// get the temp dir
		FilePath temp_folder = null;
		String temp_folder_path = SystemProperties.getInstance().getUpgradeFileTempFolder();
		
		if (temp_folder_path != null)
			temp_folder = new FilePath(temp_folder_path);
		
		temp_path = new TempFilePath(base_name, extension, false, temp_folder);
		
		registerRedirection(temp_path.getFile(), file);
		
		return temp_path;
	}
	
	private void registerRedirection(File temp_file, File permanant_file)
		throws IOException
	{
		ArrayList<String> operations;
		
		try
		{
			operations = _session_manager_key.getMultiStringValue(PARAM_PENDING_RENAME_OPERATIONS);
		}
		catch (NoSuchElementException ex)
		{
			operations = new ArrayList<String>(2);
		}
		
		// Entries come in source-target pairs in NT path form, and the ! before the target asks
		// Windows to replace the existing file; when the value is absent, a fresh list is started.
		operations.add("\\??\\" +temp_file.getCanonicalPath());
		operations.add("!\\??\\" +permanant_file.getCanonicalPath());
		
		_session_manager_key.setMultiStringValue(PARAM_PENDING_RENAME_OPERATIONS, operations);
	}
	
	private static IFilePath getRoot(IFilePath path)
	{
		while (path instanceof FilePath)
			path = ((FilePath) path)._base;
		return path;
	}
	
	private final RegistryKey _session_manager_key;
	
	private static final String PARAM_PENDING_RENAME_OPERATIONS = "PendingFileRenameOperations";
}
