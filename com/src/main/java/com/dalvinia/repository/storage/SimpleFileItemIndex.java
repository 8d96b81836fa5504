/*
 * Keeps, for one item folder, a map from each item id to an entry recording its storage type and
 * referrers, and stores that map in the folder. New ids are random UUIDs checked against the map.
 * referrerRemoved strips a referrer from every entry and returns those left with none, which the
 * storage then deletes. save writes the whole object with Java serialization to the binary index
 * and writes a readable listing beside it; open restores only the binary one.
 */
package com.dalvinia.repository.storage;

import com.aldelix.util.Debug;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.RepositorySaveContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleFileItemIndex implements Serializable {
  
  public synchronized RepositoryItemID createItem(
      RepositorySaveContext save_context, ItemStorageType type,
      String type_detail) {
    UuidItemId id;
    // Draws random UUIDs until one is not already a key; a repeat is vanishingly rare, so this
    // normally runs once.
    do {
      id = new UuidItemId();
    } while (_entries.get(id) != null);

    SimpleFileItemIndexEntry entry = new SimpleFileItemIndexEntry(id, type,
        type_detail);
    _entries.put(id, entry);

    // Without a referrer the entry keeps zero referrers, so the next referrerRemoved call will
    // list it for deletion.
    RepositoryItemReferrer referrer = save_context.getReferrer(type);
    if (referrer == null) Debug.log
        .out("SimpleFileItemIndex.createItem() - how can there be no referrer?");
    else entry.addReferrer(referrer);

    return id;
  }

  public synchronized void remove(RepositoryItemID id) {
    if (_entries.remove(id) == null) Debug.log
        .out("SimpleFileItemIndex.remove() - item does not exist: " + id);
  }

  public synchronized List<SimpleFileItemIndexEntry> referrerRemoved(
      RepositoryItemReferrer referrer) {
    List<SimpleFileItemIndexEntry> entries_no_longer_referenced = new ArrayList<SimpleFileItemIndexEntry>();

    // Checks every entry, so entries that already had no referrers are returned too, not only
    // those this referrer just left.
    for (SimpleFileItemIndexEntry entry : _entries.values()) {
      entry.removeReferrer(referrer.getId());
      if (entry.getNumberReferrers() == 0) entries_no_longer_referenced
          .add(entry);
    }

    return entries_no_longer_referenced;
  }

  /**
   * Returns null for an unknown id; restoreItem uses that to start recovery of an item file that
   * has no entry.
   */
  public SimpleFileItemIndexEntry getEntry(RepositoryItemID id) {
    return _entries.get(id);
  }

  public synchronized void storeRecoveredEntry(
      SimpleFileItemIndexEntry entry) {
    RepositoryItemID id = entry.getId();
    // An entry already in the map takes precedence over the recovered one.
    if (_entries.containsKey(id)) return;
    _entries.put(id, entry);
  }

  public synchronized void save(File item_folder) throws IOException {
    ObjectOutputStream oos = null;
    try {
      oos = new ObjectOutputStream(new BufferedOutputStream(
          new FileOutputStream(getIndexFile(item_folder))));
      // The binary index is written before the text listing, so a failure while writing the
      // listing leaves the binary index already saved.
      oos.writeObject(this);
    } finally {
      if (oos != null) oos.close();
    }
    
    writeTextIndex(item_folder);
  }

  public Map<RepositoryItemID, SimpleFileItemIndexEntry> getEntries() {
    // Copies the map but shares the entry objects, so a caller may remove keys from the result
    // without changing the index.
    Map<RepositoryItemID, SimpleFileItemIndexEntry> entries_copy = new HashMap<RepositoryItemID, SimpleFileItemIndexEntry>();
    for ( RepositoryItemID item_id : _entries.keySet() )
      entries_copy.put( item_id, _entries.get(item_id) );
    return entries_copy;
  }

  /**
   * A missing index file surfaces as FileNotFoundException, which SimpleFileItemStorage.open
   * treats as a new, empty index.
   */
  public static SimpleFileItemIndex open(File item_folder) throws IOException {
    ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(
        new FileInputStream(getIndexFile(item_folder))));
    try {
      return (SimpleFileItemIndex) ois.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException(
          "SimpleFileItemStorage.open() - unable to restore item index", e);
    } finally {
      ois.close();
    }
  }

  public static boolean exists(File item_folder) {
    return getIndexFile(item_folder).exists();
  }

  private void writeTextIndex(File item_folder) throws IOException {
    FileOutputStream fos = new FileOutputStream(getTextIndex(item_folder));
    PrintWriter out = new PrintWriter(fos);

    for (SimpleFileItemIndexEntry entry : _entries.values()) {
      out.println(entry.toString());
    }
    
    out.flush();
    fos.close();
  }

  public int getNumberIndexFiles(File item_folder) {
    int number = 0;
    if (getIndexFile(item_folder).exists()) number++;
    if (getTextIndex(item_folder).exists()) number++;
    return number;
  }
  
  public long getIndexFilesSize(File item_folder) {
    long index_files_size = 0;
    if (getIndexFile(item_folder).exists())
      index_files_size += getIndexFile(item_folder).length();
    if (getTextIndex(item_folder).exists())
      index_files_size += getTextIndex(item_folder).length();
    return index_files_size;
  }

  public boolean isIndexFile(File file) {
    // Item files are named by UUID strings made of hex digits and hyphens, which can never contain
    // "index", so only the two index files match.
    return file.getName().contains("index")
        || file.getName().contains("index.txt");
  }

  private static File getIndexFile(File item_folder) {
    return new File(item_folder, INDEX_FILENAME);
  }

  private static File getTextIndex(File item_folder) {
    return new File(item_folder, TEXT_INDEX_FILENAME);
  }

  //
  // Data members
  //

  private Map<RepositoryItemID, SimpleFileItemIndexEntry> _entries = new HashMap<RepositoryItemID, SimpleFileItemIndexEntry>();

  private static final long serialVersionUID = -7869381735530191028L;

  private static final String INDEX_FILENAME = "index";
  private static final String TEXT_INDEX_FILENAME = "index.txt";
}
