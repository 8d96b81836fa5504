package com.dalvinia.repository;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Encapsulate logic for saving a repository to disk.
 */
public class WptRepositorySaveOperation extends RepositorySaveOperation
{
	public final WptRepository _repository;
	
	/**
	 * Constructor.
	 * @param repo the repository to be saved.
	 * @param destination the target location for the save.
	 * @param onsave optional callback specification to receive notification
	 * when save is complete
	 * @param listener optional listener for progress events.
	 */
	public WptRepositorySaveOperation(WptRepository repo, File destination,
                                  RepositorySaveCompletionOperation onsave, iProcessListener listener)
	{
	  _repository = repo;
	  // A null destination falls back to the repository's own source; if that is also null,
	  // setDestination throws IllegalArgumentException.
	  if (destination == null)
	    destination =_repository.getSource();
	  setDestination(destination);
	  _onsave = onsave;
	  _listener = listener;
	}
	
	public Repository getRepository()
	{
	  return(_repository);
	}
	
	/**
	 * Performs the actual save.  Does not notify any listeners.
	 */
	public void performSave()
	throws IOException
  {
	  // InterruptedIOException is rethrown as is so callers can still tell a cancelled save apart;
	  // every other Throwable, including runtime errors, is logged and passed to
	  // TrainerFile.rethrowSaveException.
	  try
  	{
      performSaveImpl();	  
  	}
	  
	  catch (InterruptedIOException e)
	  {
	    throw(e);
	  }
	  
	  // catch any other type of exception and wrap it in a general save exception
	  catch (Throwable e)
	  {
	    Debug.log.out("RepositorySaveOperation.performSave() - unable to complete save operation:", e);
	    TrainerFile.rethrowSaveException(e);
	  }
  }
	
  /**
   * Synchronously performs the save operation and then notifies the
   * save completion callback target (if any).
   */
  public void saveAndNotify()
  throws IOException
  {
    // The callback runs only when performSave returns without throwing, so a failed save never
    // reports completion.
    performSave();
    notifyRepositorySaved();
  }
  
  /**
   * Notifies the save completion callback target (if any) that
   * the save has completed.
   */
  public void notifyRepositorySaved()
  {
    if (_onsave != null)
      _onsave.repositorySaved(_repository);
  }
  
  // performs the actual save
	private void performSaveImpl()
	throws IOException
	{
	  // if the repository already exists, make sure it is writable
	  if (_destination.exists() && (! _destination.canWrite()))
	    throw new IOException(TextFactory.getText("RepositorySaveOperation.err_unwritable", new Object[]{_destination}));
	  
    // saving over the repository's own source requires that writing has been enabled
    if (_destination.equals(_repository.getSource()) && (! _repository.isWriteEnabled()))
      throw new IOException(TextFactory.getText("RepositorySaveOperation.err_readonly_mode", new Object[]{_destination}));

    // the repo may be saved to a temp file first; after everything completes, we
    // rename that to the destination file
    File target = getTarget();
    
    try
    {
      // perform the actual save inside a try/catch
      _repository.saveTrainerFile(target, _listener);
      // if we make it here, we can replace the destination
      safeRename(target, _destination);      
    }
    
    // if it failed for any reason, remove the temporary file
    catch (Throwable e)
    {
      // When target equals the destination there is no temp file, so there is nothing to revert or
      // delete.
      if (! target.equals(_destination))
        Debug.log.out("RepositorySaveOperation.performSave() - save incomplete, reverting");
      
      // The listener hears of the failure before the temp file is removed and the exception
      // rethrown.
      if (_listener != null)
      _listener.update(new ProcessEvent(null, 3, 0, e.getMessage()));
      
      // delete the temp file
      if (! target.equals(_destination))
        target.delete();
      TrainerFile.rethrowSaveException(e);
    }
    
	}
	
	/**
	 * Returns the local file target for this save operation.  
	 * @return the local file target (could be the same as the destination).
	 * @throws IOException if there is a problem preparing for the save.
	 */
  protected File getTarget()
  throws IOException
  {
    // A temp file is used only when backups are enabled and the destination already exists;
    // otherwise the save writes straight into the destination.
    if (SystemProperties.getInstance().backupRepositoryOnSave())
    {
      // if it should be backed up, we must back up as long as the
      // destination file currently exists
      if (_destination.exists())
        return(File.createTempFile('~' + _destination.getName(), null, _destination.getParentFile()));
    }
    
    return(_destination);
  }
  
	/**
	 * Moves source file to destination while ensuring the destination file is not
	 * clobbered.  If the new file cannot be moved into place, the original
	 * destination is restored and an exception is thrown.
	 * @param source the source file.
	 * @param destination the destination.
	 * @throws IOException if an IO error occurs or if unable to remove the
	 * temporary backup of the destination.
	 */
	private static void safeRename(File source, File destination)
	throws IOException
	{
	  // Nothing to move when the save wrote directly to the destination.
	  if (source.equals(destination))
	    return;
	  
	  // With no existing destination there is nothing to protect, so no backup is made.
	  if (! destination.exists())
	  {
	    FileUtilities.moveDataFile(source, destination);
	    return;
	  }
	  
	  // create a temporary backup
	  File backup = File.createTempFile(destination.getName(), null, destination.getParentFile());
	  // createTempFile only reserves a unique name in the destination's folder; deleting it frees
	  // that name for the move below.
	  backup.delete();
	  FileUtilities.moveDataFile(destination, backup);
	  try
	  {
	    FileUtilities.moveDataFile(source, destination);
	  }
	  catch (IOException e)
	  {
      // put the backup back in place
	    destination.delete();
	    FileUtilities.moveDataFile(backup, destination);
	    // The original file has been restored, and the move failure still reaches the caller.
	    throw(e);
	  }
	  // now that we've successfully moved the new version into place, we
	  // can remove the backup copy
	  if (! backup.delete())
	    throw new IOException("Unable to remove backup " + backup);
	}
	
  public void setDestination(File dest)
  {
    if (dest == null)
      throw(new IllegalArgumentException());
    _destination = dest;
  }
  
  public File getDestination()
  {
    return _destination;
  }
  
  public RepositorySaveCompletionOperation getSaveCompletionOperation()
  {
    return(_onsave);
  }
  
  /**
   * Not final because setDestination may replace it after construction.
   */
  private File _destination;
  private final iProcessListener _listener;
  private final RepositorySaveCompletionOperation _onsave;
}
