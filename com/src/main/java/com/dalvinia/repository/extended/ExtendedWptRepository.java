package com.dalvinia.repository.extended;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.ItemRepository;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.WptRepositorySaveOperation;
import com.dalvinia.repository.storage.ItemStorage;
import com.dalvinia.repository.storage.SimpleFileItemStorage;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * This repository object optionally has the ability to use an extended storage area
 * which allows it to store more items than can be stored in the Java serialization
 * save stream.
 */
public class ExtendedWptRepository extends WptRepository implements ItemRepository
{
  /**
   * For cases where an item failed to save or load.
   */
  public enum FailureOperation {
    READ,
    WRITE
  };
  
  /**
   * File name extension (including leading period) used to identify extended
   * repository files.
   */
  public static final String EXTENDED_WPT_FILENAME_EXTENSION = ".wptx";
  
  /**
   * Constructor.
   */
  public ExtendedWptRepository()
  {
    _storage_type = SimpleFileItemStorage.class;
  }
  
  /**
   * Constructor.
   */
  public ExtendedWptRepository(File file)
  {
    super(file);
    _storage_type = SimpleFileItemStorage.class;
  }
  
  /**
   * Constructor.
   * @param storage_type the type of storage mechanism to use with
   * this extended repository.
   */
  public ExtendedWptRepository(Class<? extends ItemStorage> storage_type)
  {
    _storage_type = storage_type;
  }

  /**
   * Opens the repository from the given file together with its extended
   * item storage.  The extended storage must be present.
   */
  public void open(File file, FileInputProgressListener proxy)
  throws IOException, ClassNotFoundException
  {
    if (! isExtendedStoragePresent(file))
      throw(new ExtendedStorageMissingException(file));
    
    if (! SimpleFileItemStorage.isPresent(file))
      throw(new ExtendedStorageMissingException(file));
    
    _source = file;
    
    _trainer_file = new TrainerFile();
    
    DESERIALIZATION_IN_PROGRESS.set(this);
    try
    {
      _storage = null;
      initializeExtendedStorage(file);
      ExtendedWptObjectInputStreamFactory input = new ExtendedWptObjectInputStreamFactory();
      _trainer_file.setStreamFactory(input);
      _trainer_file.restoreFromDisk(_source, proxy);
      Set<RepositoryItemID> refs = input.getStream().getReferencedRepositoryItemIDs();
      _storage.runPostOpenIntegrityCheck(refs);
    }
    
    finally
    {
      DESERIALIZATION_IN_PROGRESS.remove();
    }
    
    lock();
  }
  
  /**
   * Saves the repository to the given location.
   * @param target the save location.
   * @throws IOException if the save fails.
   */
  public void save(File target)
  throws IOException
  {
    initializeExtendedStorage(target);
    WptRepositorySaveOperation op = new WptRepositorySaveOperation(this, target, null, null);
    op.saveAndNotify();
    // the storage stays with the file it was opened or first saved with, so a save
    // to another file takes a copy of it along to that file
    ItemStorage target_storage = new SimpleFileItemStorage();
    target_storage.init(this, target);
    if (! target_storage.getLocation().getCanonicalFile().equals(_storage.getLocation().getCanonicalFile()))
      FileUtilities.copyDirectory(_storage.getLocation(), target_storage.getLocation());
  }
  
  /**
   * Saves the repository to disk at the given location.  We need to override this
   * method from the superclass because we want to support the ability to store
   * all repository items into a standalone data store and the write code for
   * that resides here in this object.
   */
  protected void saveTrainerFile(File file, iProcessListener proxy)
  throws IOException
  {
    initializeExtendedStorage(file);
    ExtendedWptObjectOutputStreamFactory output = new ExtendedWptObjectOutputStreamFactory();
    _trainer_file.setStreamFactory(output);
    _trainer_file.saveToDisk(file, proxy);
    Set<RepositoryItemID> refs = output.getStream().getReferencedRepositoryItemIDs();
    // close the storage with the set of items still referenced
    _storage.close(refs);

    // last step, check the storage against the referenced items
    _storage.runPostSaveIntegrityCheck(refs);
  }
  
  /**
   * Closes the repository.
   */
  public void close()
  {
    super.close();
  }
  
  @Override
  public void addRepositoryListener(RepositoryListener listener)
  {
    super.addRepositoryListener(listener);
    if (listener instanceof ExtendedRepositoryListener)
      addExtendedRepositoryListener((ExtendedRepositoryListener)listener);
  }
  
  @Override
  public void removeRepositoryListener(RepositoryListener listener)
  {
    super.removeRepositoryListener(listener);
    if (listener instanceof ExtendedRepositoryListener)
      removeExtendedRepositoryListener((ExtendedRepositoryListener)listener);
  }
  
  /**
   * Creates, initializes and opens the item storage for the given file
   * if it does not exist yet.
   */
  private void initializeExtendedStorage(File storage_file)
  throws IOException
  {
    // initialize the item storage only if it isn't already
    if (_storage == null)
    {
      if (_storage_type != null)
      {
        try
        {
          _storage = _storage_type.newInstance();
        }
        catch (Exception e)
        {
          Debug.log.out("ExtendedWptRepository.saveTrainerFile() - unable to instantiate requested storage type: " + _storage_type.getSimpleName(), e);
        }
      }
      if (_storage == null)
        _storage = new SimpleFileItemStorage();
      _storage.init(this, storage_file);
      _storage.open();
    }
  }
  
  /**
   * Stores an item in the extended storage facility.
   * @param item the item to store.
   * @param context the context (for information)
   * @return a reference to the item.
   */
  public <T> RepositoryItemID storeItem(T item, RepositorySaveContext context)
  throws IOException
  {
    return(_storage.createItem(item, context));
  }
  
  /**
   * Restores an item from extended storage, given a reference previously
   * returned by the storeItem() operation.
   * @param ref a reference to the item.
   * @return the item.
   * @throws IOException an error occurs retrieving the item from the repository.
   */
  public <T> T getItem(RepositoryItemReference<T> ref)
  throws IOException
  {
    return(_storage.restoreItem(ref));
  }
  
  /**
   * Used by a repository item storage implementation to report
   * a failure to link up a repository item reference with an actual
   * item.
   * @param ref the reference in question.
   * @param operation the failed operation.
   * @param cause the cause of the failure.
   */
  public void reportFailure(RepositoryItemReference ref, FailureOperation operation, Exception cause)
  {
    Debug.log.out("ExtendedWptRepository.reportFailure() - unable to " + operation.name() + " item " + ref.getId().asString() + 
        " from repository " + getFilePath(), cause);
  }
  
  /**
   * Returns the location of the extended storage file that might be
   * used, if it actually needs to be used.  This location is not guaranteed
   * to exist.
   * @param file the file passed to save or open.
   * @return the extended storage target location.
   */
  public static File getUpgradeFile(File file)
  {
    if (file.getName().endsWith(EXTENDED_WPT_FILENAME_EXTENSION))
      return(file);
    if (file.getName().endsWith(".wpt"))
      return(new File(file.getParent(), file.getName().
          substring(
              0, 
              file.getName().length() - ".wpt".length())
              + EXTENDED_WPT_FILENAME_EXTENSION)
            );
    return(new File(file.getParent(),  file.getName() + EXTENDED_WPT_FILENAME_EXTENSION));
  }

  /**
   * Returns true if extend storage is present for this repo file location.
   * @param file the repo file location to check.
   * @return true if extend storage is present.
   */
  public static boolean isExtendedStoragePresent(File file)
  {
    return(SimpleFileItemStorage.isPresent(file));
  }

  /**
   * Returns true if the given file is a repository in extended format, judged
   * by the file name or by the presence of the extended storage for it.
   * @param file the file to check.
   * @return true if it is an extended repository file
   */
  public static boolean isExtendedRepository(File file)
  {
    return(file.getName().endsWith(EXTENDED_WPT_FILENAME_EXTENSION) ||
        isExtendedStoragePresent(file));
  }
  
  public ItemStorage getItemStorage()
  {
    return(_storage);
  }
  
  @Override
  public void addTestcase(HTTPTestCase tc)
  {
    super.addTestcase(tc);
    if (_storage != null)
    {
      _storage.referrerAdded(tc);
      for (HTTPTestCaseReplay replay : tc.getReplays())
        _storage.referrerAdded(replay);
    }
  }
  
  @Override
  public void removeTestcase(HTTPTestCase tc)
  {
    super.removeTestcase(tc);
    if (_storage != null)
    {
      _storage.referrerRemoved(tc);
      for (HTTPTestCaseReplay replay : tc.getReplays())
        _storage.referrerRemoved(replay);
    }
  }
  
  @Override
  public void addBrowserTestcase(SteppedTestcase tc)
  {
    super.addBrowserTestcase(tc);
    if (_storage != null)
      _storage.referrerAdded(tc);
  }
  
  @Override
  public void removeBrowserTestcase(SteppedTestcase tc)
  {
    super.removeBrowserTestcase(tc);
    if (_storage != null)
      _storage.referrerRemoved(tc);
  }
  
  @Override
  public void addLoadtestResult(LoadtestResult res)
  {
    super.addLoadtestResult(res);
    if (_storage != null)
      _storage.referrerAdded(res);
  }
  
  @Override
  public void removeLoadtestResult(LoadtestResult res)
  {
    super.removeLoadtestResult(res);
    if (_storage != null)
      _storage.referrerRemoved(res);
  }
  
  @Override
  public void addReplay(HTTPTestCaseReplay replay)
  {
    super.addReplay(replay);
    if (_storage != null)
      _storage.referrerAdded(replay);
  }
  
  @Override
  public void removeReplay(HTTPTestCaseReplay replay)
  {
    super.removeReplay(replay);
    if (_storage != null)
      _storage.referrerRemoved(replay);
  }
  
  public void addExtendedRepositoryListener(ExtendedRepositoryListener listener)
  {
    _listener_manger.addTarget(listener);
  }
  
  public void removeExtendedRepositoryListener(ExtendedRepositoryListener listener)
  {
    _listener_manger.removeTarget(listener);
  }
  
  private MethodDispatcher _listener_manger = new MethodDispatcher(ExtendedRepositoryListener.class); 
  protected ExtendedRepositoryListener _listener =
    (ExtendedRepositoryListener)MethodDispatcher.getImplementation(_listener_manger);
  
  // An extended repo may optionally store items in a separate
  // item repository.  This is the storage for those items.
  private ItemStorage _storage = null;
  
  // if this storage type is set, and a storage is created,
  // it will be this type.
  private Class<? extends ItemStorage> _storage_type = null;
  
  /**
   * Establishes the use of a specific output stream.
   */
  class ExtendedWptObjectOutputStreamFactory extends WptObjectStreamFactory
  {
    public ObjectOutputStream createOutstream(OutputStream out)
    throws IOException
    {
      _stream = new ExtendedWptObjectOutputStream(out, ExtendedWptRepository.this);
      return(_stream);
    }
    
    public ExtendedWptObjectOutputStream getStream()
    {
      return(_stream);
    }
    
    private ExtendedWptObjectOutputStream _stream;
  }
  
  /**
   * Establishes the use of a specific stream for this repository.
   */
  class ExtendedWptObjectInputStreamFactory extends WptObjectStreamFactory
  {
    public ObjectInputStream createInstream(InputStream in)
    throws IOException
    {
      _stream = new ExtendedWptObjectInputStream(in, ExtendedWptRepository.this);
      return(_stream);
    }
    
    public ExtendedWptObjectInputStream getStream()
    {
      return(_stream);
    }
    
    private ExtendedWptObjectInputStream _stream;
  }  
}
