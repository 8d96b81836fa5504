package com.dalvinia.repository.extended;

import com.aldelix.util.Debug;
import com.dalvinia.repository.ItemRepository;
import com.dalvinia.repository.RepositoryItemID;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects the repository item IDs referenced while objects are written, plus a context for nested
 * saves.
 */
public class ExtendedWptObjectOutputStream extends ObjectOutputStream
{
  /**
   * Constructor.
   * @param out the underlying output stream.
   * @param repo the repository being saved.
   * @throws IOException if the stream header cannot be written.
   */
  public ExtendedWptObjectOutputStream(OutputStream out, ItemRepository repo)
  throws IOException
  {
    // The superclass constructor writes the serialization stream header at once, hence the
    // IOException.
    super(out);
    _repo = repo;
  }
  
  /**
   * Gets the save context to which objects being saved can contribute additional information.
   * @return the save context.
   */
  public RepositorySaveContext getContext()
  {
    return(_context);
  }
  
  /**
   * Get the repository involved with this save operation.
   * @return the repository involved with this save operation.
   */
  public ItemRepository getRepository()
  {
    return(_repo);
  }
  
  /**
   * Returns a set of references that have been established through writing
   * objects to this output stream.
   */
  public Set<RepositoryItemID> getReferencedRepositoryItemIDs()
  {
    // Live set that grows as more objects are written; duplicate IDs are stored once.
    return(_referenced_items);
  }
  
  public void itemReferenced(RepositoryItemID ref)
  {
    if (ref.asString().equals("a73a806b-1294-4217-b8f7-6c8b2244c124"))
      Debug.log.out("SimpleFileItemStorage.retainReference() - here it is!");
    
    _referenced_items.add(ref);
  }
  
  /**
   * Each stream gets its own context, so nested-save tracking starts empty with every new stream.
   */
  private RepositorySaveContext _context = new RepositorySaveContext();
  private ItemRepository _repo;
  private Set<RepositoryItemID> _referenced_items = new HashSet<RepositoryItemID>();
}
