/*
 * Stores each repository item as its own gzip-compressed file, named by its UUID id, in a folder
 * beside the repository file, and keeps a SimpleFileItemIndex there with each item's type and
 * referrers. init only computes the folder; open creates it if needed and loads or starts the
 * index, which the item operations use. createItem serializes and writes an item, and restoreItem
 * reads it back according to the recorded type. deleteItem and referrerRemoved only queue work,
 * which close applies before saving the index, and the integrity checks only log.
 */
package com.dalvinia.repository.storage;

import com.aldelix.io.ProgressInputStream;
import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.repository.OpenProgressAdapter;
import com.dalvinia.repository.OpenProgressListener;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.extended.RepositorySaveContext;
import com.dalvinia.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SimpleFileItemStorage implements ItemStorage {

  @Override
  public void init( ExtendedWptRepository repository,
      File target_file ) {
    // Touches nothing on disk; open must run before any item method, since the index is created
    // there.
    _item_folder = new File(target_file.getParentFile(), createFolderName(target_file) );
    _repository = repository;
  }

  private static String createFolderName( File target_file ) {
    // E.g. report.dat gives report.dat_files; a name ending in .wptx is first passed through
    // StringUtils.trimToEnd with that suffix, and then _files is appended.
    if ( target_file.getName().endsWith( ".wptx" ) )
      return StringUtils.trimToEnd( target_file.getName(), ".wptx" ) + EXTENSION;
    else
      return target_file.getName() + EXTENSION;
  }

  @Override
  public <T> RepositoryItemID createItem(T item, RepositorySaveContext save_context) throws IOException {
    byte[] item_bytes = null;
    ItemStorageType type = null;
    String type_detail = null;

    // Byte arrays are stored as given; other Serializable objects are turned into bytes with Java
    // serialization and tagged with their class simple name. Anything else, including a null item,
    // fails before an index entry exists.
    if (item instanceof byte[]) {
      item_bytes = (byte[]) item;
      type = ItemStorageType.BYTES;
    } else if (item instanceof Serializable) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(item);
      oos.close();

      item_bytes = baos.toByteArray();
      type = ItemStorageType.OBJECT;
      type_detail = item.getClass().getSimpleName();
    } else
      throw new UnsupportedOperationException(
          "Cannot store object of type " + item.getClass().getSimpleName());

    // The index entry is made first because its id names the file; if writing fails the entry is
    // removed again, so the index does not keep an id whose write did not finish.
    RepositoryItemID id = _index.createItem( save_context, type, type_detail );
    
    try {
      int io_buffer_size = SystemProperties.getInstance()
          .getWptIoBufferSize();
      OutputStream os = new BufferedOutputStream( new GZIPOutputStream( new FileOutputStream(
          getFileForItem(id)), io_buffer_size ), io_buffer_size);

      os.write(item_bytes);

      // Closing writes the gzip trailer; restoreItem reads the file back through GZIPInputStream.
      os.close();
      return id;
    } catch (IOException e) {
      _index.remove(id);
      throw e;
    }
  }

  private File getFileForItem(RepositoryItemID id) {
    return new File(_item_folder, id.asString());
  }

  @Override
  public void referrerRemoved(RepositoryItemReferrer referrer) {
    // Only queued here; referrerAdded drops the referrer again, and close applies whatever is
    // still queued.
    _referrers_removed.add(referrer);
  }

  @Override
  public void referrerAdded(RepositoryItemReferrer referrer) {
    _referrers_removed.remove(referrer);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T restoreItem(RepositoryItemReference<T> item_reference) throws IOException {
    int io_buffer_size = SystemProperties.getInstance()
        .getWptIoBufferSize();
    
    File item_file = getFileForItem(item_reference.getId());
    // A missing item file is reported to the repository and yields null rather than an exception.
    if (!item_file.exists()) {
      _repository.reportFailure(item_reference, ExtendedWptRepository.FailureOperation.READ,
          new java.io.FileNotFoundException(item_file.getCanonicalPath()));
      return null;
    }
    
    OpenProgressListener open_progress_listener = RepositoryManager
      .getInstance().getOpenProgressListener();
    
    SimpleFileItemIndexEntry entry = _index.getEntry(item_reference.getId());
    if (entry == null) {
      Debug.log.out("SimpleFileItemStorage - file found, but no entry in index? " + item_reference.getId().asString());
      
      // The recovered entry has no referrers, so the next close that has a removed referrer queued
      // will list it for deletion, unless its id is referenced then.
      if (DEBUG_ATTEMPT_RESTORE_MISSING_INDEX) {
        InputStream is = new FileInputStream(item_file);
        try {
          is = new GZIPInputStream(is);
          // Each wrapper replaces is, so the finally block closes the outermost stream and with it
          // the file.
          DataInputStream dis = new DataInputStream(is);
          is = dis;
          
          // A serialized object stream starts with the stream magic number
          ItemStorageType type = ItemStorageType.BYTES; 
          // Java serialization streams begin with STREAM_MAGIC, so that first short marks the item
          // OBJECT and anything else is taken as BYTES; content shorter than two bytes throws
          // EOFException.
          if (dis.readShort() == ObjectStreamConstants.STREAM_MAGIC)
            type = ItemStorageType.OBJECT;
          
          entry = new SimpleFileItemIndexEntry(item_reference.getId(), type, "(recovered item from missing index)");
          _index.storeRecoveredEntry( entry );
        } finally {
          is.close();
        }
      } else
        return null;
    }
    
    ItemStorageType item_storage_type = entry.getType();
    switch (item_storage_type) {
      case BYTES:
        byte[] item_bytes; {
          // Progress is reported as file 0 of 1 before the whole decompressed content is read and
          // 1 of 1 after it.
          open_progress_listener.fileProgress(0, 1);

          InputStream is = new GZIPInputStream(new BufferedInputStream(new ProgressInputStream(
              new FileInputStream(item_file), new OpenProgressAdapter(open_progress_listener, item_file)), io_buffer_size),
              io_buffer_size);

          item_bytes = StreamUtils.readAndSaveAvailableBytes(is, null, false);
          is.close();

          open_progress_listener.fileProgress(1, 1);
        }
        // The cast is unchecked at run time, so a caller expecting another type fails only where
        // it uses the result.
        return (T) item_bytes;
      case OBJECT:
        Object output; {
          open_progress_listener.fileProgress(0, 1);

          ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new ProgressInputStream(
              new FileInputStream(item_file), new OpenProgressAdapter( open_progress_listener, item_file ) ), io_buffer_size), io_buffer_size));

          // The finally block closes the stream and marks the file complete on every exit,
          // including the returns inside the try.
          try {
            output = ois.readObject();
            return (T) output;
          } catch (ClassNotFoundException e) {
            // A class missing from the classpath is reported to the repository and gives null.
            _repository.reportFailure(item_reference, ExtendedWptRepository.FailureOperation.READ, e);
            return null;
          } finally {
            ois.close();
            open_progress_listener.fileProgress(1, 1);
          }
        }
      default:
        _repository.reportFailure(item_reference, ExtendedWptRepository.FailureOperation.READ,
            new Exception("Don't know how to restore type " + item_storage_type));
        return null;
    }
  }

  @Override
  public void deleteItem(RepositoryItemReference item_reference) {
    // Deletion is deferred to close, and retainReference can cancel it before then.
    _items_to_be_deleted.add(item_reference.getId());
  }

  @Override
  public void retainReference(RepositoryItemReference item_reference) {
    if (_items_to_be_deleted.remove(item_reference.getId()))
      Debug.log.out(
          "SimpleFileItemStorage.retainReference() - retained an item that "
              + "was scheduled for deletion: " + item_reference);
  }

  @Override
  public void close(Set<RepositoryItemID> referenced_ids) throws IOException {
    // Example: if removed referrer R was the only holder of item A, A's file and entry are deleted
    // here unless A is in referenced_ids, in which case both stay and the clash is logged.
    for (RepositoryItemReferrer referrer : _referrers_removed) {
      List<SimpleFileItemIndexEntry> entries_no_longer_referenced = _index
          .referrerRemoved(referrer);
      for (SimpleFileItemIndexEntry referred_entry : entries_no_longer_referenced) {
        if (!referenced_ids.contains(referred_entry.getId()))
          deleteItemFromDisk(referred_entry.getId());
        else
          Debug.log.out(
              "SimpleFileItemStorage.close() - item " + referred_entry.getId()
                  + " was referenced during the save, but should be deleted "
                  + "because " + referrer.getId() + " was deleted");
      }
    }

    // Explicitly deleted items follow the same rule: an id still referenced in this save is kept.
    for (RepositoryItemID id : _items_to_be_deleted) {
      if (!referenced_ids.contains(id)) {
        deleteItemFromDisk(id);
      } else
        Debug.log.out("SimpleFileItemStorage.close() - item " + id
            + " was referenced during the save, but was scheduled to be deleted");
    }

    // Saved last so the written index reflects every deletion made above.
    _index.save( _item_folder );
  }

  @Override
  public void runPostSaveIntegrityCheck(Set<RepositoryItemID> referenced_ids) {
    // Logs problems only, but removes each id it matches to a file from the referenced_ids set
    // passed in, so the caller's set is changed.
    for ( RepositoryItemID referenced_id : referenced_ids ) {
      if ( _index.getEntry( referenced_id ) == null )
        Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - "
            + "Found an RepositoryItemId that is not in the index: " + referenced_id);
    }
    
    File[] files = _item_folder.listFiles();
    if ( files == null ) {
      Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - "
          + "why is the list of files null?" );
      return;
    }
    
    for ( File file : files ) {
      if ( _index.isIndexFile(file) ) continue;
      
      String filename = file.getName();
      // Every file other than the index files must be named by a UUID; any other name makes
      // UUID.fromString throw IllegalArgumentException.
      UuidItemId uuid_item_id = new UuidItemId( UUID.fromString( filename ) );
      if ( referenced_ids.contains( uuid_item_id ) )
        referenced_ids.remove( uuid_item_id );
      else
        Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - "
            + "Found an orphaned RepositoryItem: " + uuid_item_id );
    }
    
    // Ids still left here were referenced but had no file in the folder.
    for ( RepositoryItemID referenced_id : referenced_ids )
      Debug.log.out("SimpleFileItemStorage.runPostSaveIntegrityCheck() - "
          + "Close referenced a RepositoryItem that does not have a corresponding file: " + referenced_id);
  }

  @Override
  public void runPostOpenIntegrityCheck(Set<RepositoryItemID> referenced_ids) {
    for ( RepositoryItemID referenced_id : referenced_ids ) {
      if ( _index.getEntry( referenced_id ) == null ) {
        Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - "
            + "A referenced item is missing from the index: " + referenced_id);
        if ( getFileForItem( referenced_id ).exists() )
          Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - "
              + "but it exists on disk, so it could be restored." );
      }
    }
    
    // Works on a copy so matched entries can be removed without touching the index; e.g. index {A,
    // B} and files {A, C} log C as not indexed and B as missing from disk.
    Map<RepositoryItemID, SimpleFileItemIndexEntry> files_in_index = _index.getEntries();

    File[] files = _item_folder.listFiles();
    if ( files == null ) {
      Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - "
          + "why is the list of files null?" );
      return;
    }
    
    for ( File file : files ) {
      if ( _index.isIndexFile(file) ) continue;
      
      SimpleFileItemIndexEntry entry = files_in_index.remove(
          new UuidItemId( UUID.fromString( file.getName() ) ) );
      if ( entry == null )
        Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - "
            + "this file is not in the index: " + file.getName() );
    }
    
    if ( files_in_index.size() > 0 ) {
      Debug.log.out("SimpleFileItemStorage.runPostOpenIntegrityCheck() - "
          + files_in_index.size() + " entries in the index are missing from disk:" );
      for ( RepositoryItemID entry_id : files_in_index.keySet() ) {
        Debug.log.out( files_in_index.get(entry_id).toString() );
      }
    }
  }

  private void deleteItemFromDisk(RepositoryItemID id) throws IOException {
    File file = getFileForItem(id);
    // The index entry is removed only when the file is actually deleted; a missing file or a
    // failed delete is just logged and the entry stays.
    if (!file.exists())
      Debug.log.out(
          "SimpleFileItemStorage.referrerRemoved() - file for item is missing: "
              + file);
    else if (!file.delete()) Debug.log.out(
        "SimpleFileItemStorage.referrerRemoved() - unable to delete item file: "
            + file);
    else _index.remove(id);
  }
  
  @Override
  public void open() throws IOException {
    if ( _item_folder.exists() && ! _item_folder.isDirectory() )
      throw new IllegalArgumentException( "Location is not a folder: " + _item_folder );
    if ( ! _item_folder.exists() && ! _item_folder.mkdir() )
      throw new IllegalArgumentException( "Location does not exist and cannot be created: " + _item_folder );
    
    // FileNotFoundException means no index exists yet and is not logged; any other IOException is
    // logged; both fall back to an empty index.
    try {
      _index = SimpleFileItemIndex.open( _item_folder );
    } catch ( IOException e ) {
      // Just log other exceptions and create a new index
      if ( ! ( e instanceof java.io.FileNotFoundException ) )
        Debug.log.out("SimpleFileItemStroage.open - error opening index: ", e );
      _index = new SimpleFileItemIndex();
    }
  }
  
  //
  // Information methods
  //

  @Override
  public int getItemCount() {
    // E.g. five files, two of them index files, count as three items; before open the index is
    // null and every file counts. A missing folder gives 0.
    File[] files = _item_folder.listFiles();
    
    if ( files == null ) return 0;
    else {
      int sub_files = files.length;
      if ( _index != null )
        sub_files -= _index.getNumberIndexFiles( _item_folder );
      
      return sub_files;
    }
  }
  
  @Override
  public long getTotalItemSize() {
    // Sums the compressed on-disk sizes of the folder's files, less the index files once an index
    // is loaded.
    long total_size = 0;
    
    File[] files = _item_folder.listFiles();
    
    if ( files != null )
      for ( File file : files )
        total_size += file.length();
    
    if ( _index != null )
      total_size -= _index.getIndexFilesSize( _item_folder );
    
    return total_size;
  }
  
  public static boolean isPresent( File target_file ) {
    // Uses the same naming as init, so it finds the folder init would use; any existing file of
    // that name counts.
    String expected_name = createFolderName( target_file );
    File folder = new File( target_file.getParent(), expected_name );
    return folder.exists();
  }
  
  @Override
  public File getLocation() {
    return _item_folder;
  }
  
  //
  // Data members
  //
  
  private Set<RepositoryItemReferrer> _referrers_removed = new HashSet<RepositoryItemReferrer>();
  private Set<RepositoryItemID> _items_to_be_deleted = new HashSet<RepositoryItemID>();

  private File _item_folder;
  private SimpleFileItemIndex _index;
  private ExtendedWptRepository _repository;
  
  private static final String EXTENSION = "_files";
  
  /**
   * When true, restoreItem rebuilds a missing index entry from the item file instead of returning
   * null.
   */
  private static boolean DEBUG_ATTEMPT_RESTORE_MISSING_INDEX = true;
}
