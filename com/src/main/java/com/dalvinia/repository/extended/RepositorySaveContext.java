package com.dalvinia.repository.extended;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.storage.ItemStorageType;

import java.util.Stack;

/**
 * Encapsulates certain information needed when an item is being saved.
 */
public class RepositorySaveContext
{
  /**
   * Constructor.
   */
  public RepositorySaveContext()
  {
  }
  
  /**
   * Indicates the start of an object save operation.
   * @param ref the reference to set up
   */
  public void startObject(RepositoryItemReferrer ref)
  {
    // Every start must be matched by a finishObject call, in reverse order.
    _object_stack.push(ref);
  }
  
  /**
   * Indicates the end of an object save operation.
   * @param ref the reference
   */
  public void finishObject(Object ref)
  {
    Object top = _object_stack.peek();
    // Compared with equals, not identity; peek on an empty stack throws EmptyStackException, and a
    // null ref throws NullPointerException.
    if (! ref.equals(top))
      throw new IllegalArgumentException("Trying to finish object " + ref + ", but have not yet finished " + top);
    
    // remove the last item from the top of the stack, it should be the object we
    // are being told we finished
    _object_stack.pop();
  }
  
  /**
   * Gets the most appropriate referring reference.
   * @param type the type of storage mechanism we want to get the
   * reference for.
   */
  public RepositoryItemReferrer getReferrer(ItemStorageType type)
  {
    // With no object started, this falls through to getOldestAncestor, which throws.
    if (_object_stack.size() == 0)
    {
      Debug.log.out("RepositorySaveContext.getReferrer() - unable to find a referrer!");
      for (int i = 0;  i <_object_stack.size(); i++)
        Debug.log.out("  " + _object_stack.get(i).getClass().getSimpleName());
    }
    
    // A single active object is the referrer for any storage type. Example: with [X, ReplayA,
    // ReplayB], ReplayA is returned; if a LoadtestResult is also on the stack, ReplayA is returned
    // only for OBJECT storage and X otherwise.
    if (_object_stack.size() == 1)
      return(_object_stack.get(0));
    
    // special case: nested testcase replays fall back to the topmost testcase replay,
    // unless inside a load test result, where that applies only to OBJECT storage
    if ((contains(HTTPTestCaseReplay.class)) && 
        ((! contains(LoadtestResult.class)) ||
            (contains(LoadtestResult.class) && type.equals(ItemStorageType.OBJECT))))
      return(getOldestAncestorOfType(HTTPTestCaseReplay.class));

    // default is to use the oldest ancestor
    return(getOldestAncestor());
  }
  
  /**
   * Returns the most-nested object of the given class that
   * exists.
   * @param clazz the parent class
   * @return the most-nested object of that class that is active;
   * null if not such object exists.
   */
  public <T> T getClosestAncestorOfType(Class<T> clazz)
  {
    // Scans from the top, so the innermost match wins; isAssignableFrom also matches subclasses.
    for (int i = _object_stack.size() - 1; i >= 0; i--)
    {
      Object ancestor = _object_stack.get(i);
      if (clazz.isAssignableFrom(ancestor.getClass()))
        return((T)ancestor);
    }
    return(null);
  }
  
  /**
   * Returns the least nested object of the given class that
   * exists.
   * @param clazz the parent class
   * @return the first nested object of that class that is active;
   * null if not such object exists.
   */
  public <T> T getOldestAncestorOfType(Class<T> clazz)
  {
    // Scans from the bottom, so the outermost match wins.
    for (int i = 0; i < _object_stack.size(); i++)
    {
      Object ancestor = _object_stack.get(i);
      if (clazz.isAssignableFrom(ancestor.getClass()))
        return((T)ancestor);
    }
    return(null);
  }
  
  /**
   * The first object started; Vector.get(0) throws ArrayIndexOutOfBoundsException when the stack
   * is empty.
   */
  public RepositoryItemReferrer getOldestAncestor()
  {
    return(_object_stack.get(0));
  }
  
  private boolean contains(Class clazz)
  {
    for (int i = 0; i < _object_stack.size(); i++)
    {
      Object ancestor = _object_stack.get(i);
      if (clazz.isAssignableFrom(ancestor.getClass()))
        return(true);
    }
    return(false);

  }
  
  // keeps track of what objects are being saved, so that we handle
  // nested object saving
  private Stack<RepositoryItemReferrer> _object_stack = new Stack<RepositoryItemReferrer>();

}
