/*
 * An ObjectInputStream that carries a repository for the objects it reads and gathers every
 * repository item ID passed to itemReferenced during reading; afterwards,
 * getReferencedRepositoryItemIDs hands back that gathered set.
 */
package com.dalvinia.repository.extended;

import com.aldelix.util.Debug;
import com.dalvinia.repository.RepositoryItemID;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashSet;
import java.util.Set;

public class ExtendedWptObjectInputStream extends ObjectInputStream
{
  public ExtendedWptObjectInputStream(InputStream in, ExtendedWptRepository repo)
  throws IOException
  {
    super(in);
    _repository = repo;
  }
  
  public ExtendedWptRepository getRepository()
  {
    return(_repository);
  }
  
  public void itemReferenced(RepositoryItemID ref)
  {
    if (ref == null)
    {
      Debug.log.out("ExtendedWptObjectInputStream.itemReferenced() - ");
    }
    // The HashSet keeps one entry per distinct ID, so repeated references collapse; a null ref is
    // logged but still added.
    _referenced_items.add(ref);
  }
  
  public Set<RepositoryItemID> getReferencedRepositoryItemIDs()
  {
    return(_referenced_items);
  }
  
  private ExtendedWptRepository _repository;
  private Set<RepositoryItemID> _referenced_items = new HashSet<RepositoryItemID>();
}
