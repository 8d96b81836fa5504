package com.dalvinia.repository;

import com.aldelix.trainer.controller.engines.TestConfigurationTransferStream;
import com.aldelix.util.Debug;
import com.dalvinia.repository.extended.ExtendedWptObjectInputStream;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.extended.ExtendedWptRepository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/** Class to hold references to repository items while using less memory. */
public class RepositoryItemReference<T> implements Serializable
{
 //----------------------------------------------
 /** Creates new reference. */
 public RepositoryItemReference(T reference) {_hard_reference = reference; }
 
 //----------------------------------------------
 /** Get item's repository ID, if this item is repository based. */
 public RepositoryItemID getId() { return _item_id; }
 
 //----------------------------------------------
 /** Get item referenced by this object. */
 @SuppressWarnings("unchecked")
public T getItem()
 {
	 // The hard reference is kept until the item has been stored. After that, only the weak
	 // reference and the ID remain.
	 if (_hard_reference != null) return _hard_reference;
	 if (_weak_reference != null) 
	 	{
		 T ref = _weak_reference.get();
		 // Weak reference is still around - we are done
		 if (ref != null) 
			 return ref;
		 // weak reference has been garbage collected -continue trying to find the referenced item.
	 	}
	 // We have no references 
	 if (_repository == null || _item_id == null) 
		 return null;
	 // A reloaded item is held only weakly, so the caller's result is what keeps it alive, and it
	 // may be loaded again after collection.
	 try 
	 {
		// No hard or live weak reference, but we have item id - get the object from the storage
		_weak_reference = new WeakReference<T>(_repository.getItem(this));
        return _weak_reference.get();
	} 
	 catch (IOException e) 
	 {
		 // A read failure is reported to the repository and gives null instead of throwing.
		 _repository.reportFailure(this, ExtendedWptRepository.FailureOperation.READ, e);
	}
	return null;
 }
 //----------------------------------------------
 /** Write the object; on a repository stream the referenced item is stored in extended storage. */
 @SuppressWarnings("unchecked")
 private void writeObject(ObjectOutputStream stream) throws IOException,ClassNotFoundException
 	{
	RepositoryItemID saved_id = null;
	T temp_hard_reference = null;
	if (stream instanceof ExtendedWptObjectOutputStream)
		{
		ExtendedWptObjectOutputStream conn = (ExtendedWptObjectOutputStream) stream;
		// small byte arrays are kept inline instead of being stored
		if (_hard_reference != null
				&& (!(_hard_reference instanceof byte[]) || ((byte[]) _hard_reference).length >= MINIMUM_SIZE_TO_SAVE))
			{
			try 
				{
				_item_id = conn.getRepository().storeItem(_hard_reference, conn.getContext());
				_weak_reference = new WeakReference<T>(_hard_reference);
				_hard_reference = null;
				}
			catch (IOException e) 
				{
				conn.getRepository().reportFailure(this, ExtendedWptRepository.FailureOperation.WRITE, e);
				Debug.log.out("RepositoryItemReference.writeObject() - unable to store this item: "+_hard_reference);
				}
			}
		else
			if (_repository != null && !_repository.equals(conn.getRepository()))
				{
				// Item was read from a different repository - get this item as object
				T item = getItem();
				if (!(item instanceof byte[]) || ((byte[]) item).length >= MINIMUM_SIZE_TO_SAVE)
					_item_id = conn.getRepository().storeItem(item, conn.getContext());
				}
		// Later reads of this reference go to the repository this stream writes to.
		_repository = conn.getRepository();
		if (_item_id != null)
			conn.itemReferenced(_item_id);
		}
	else
		if (stream instanceof TestConfigurationTransferStream)
			// never transfer referenced object or its ID
			{
			if (_hard_reference != null)
				{
				// The hard reference is cleared only for this write and restored in the finally
				// block.
				temp_hard_reference = _hard_reference;
				_hard_reference = null;
				}
			}
		else
			// Non-repository stream
			{
			// A non-repository stream gets the item itself, with the ID cleared. A hard reference
			// that is already present is written along with its ID.
			if (_hard_reference == null)
				{
				_hard_reference = getItem();
				saved_id = _item_id;
				_item_id = null;
				}
			}
		try 
			{
			stream.defaultWriteObject();
			}
		finally
			{
			// Restores the ID and the cleared hard reference even if the write throws.
			if (saved_id != null)
				{
				_hard_reference = null;
				_item_id = saved_id;	
				}
			if (temp_hard_reference != null)
					_hard_reference = temp_hard_reference;
			}
 	}
  
 //----------------------------------------------
  /** Read the object. */
 private void readObject(ObjectInputStream stream) throws IOException,ClassNotFoundException
 	{
	stream.defaultReadObject();
	if (stream instanceof ExtendedWptObjectInputStream)
		{
		ExtendedWptObjectInputStream conn = (ExtendedWptObjectInputStream) stream;
		// For other streams the transient repository stays null, so a reference without a hard
		// reference then returns null from getItem.
		_repository = conn.getRepository();
		if (_item_id != null)
			conn.itemReferenced(_item_id);
		}
 	}
 
 //----------------------------------------------
/** Delete this item from extended storage.*/
public void delete() 
	{
	// Does nothing if there is no repository or no ID.
	if (_repository != null && _item_id != null)
		_repository.getItemStorage().deleteItem(this);
	}
 
 public String toString() 
 	{
	StringBuilder sb = new StringBuilder();
	if ( _item_id!= null)
		sb.append("ItemID: ").append(_item_id).append(" | ");
		
	Object contents = _hard_reference;
	if (contents == null && _weak_reference != null) contents = _weak_reference.get();
	if ( contents != null)
		{
		if (contents instanceof byte[])
  			sb.append(((byte[]) contents).length).append(" bytes");
  		else
  			sb.append(contents.getClass().getSimpleName()).append(":").append(contents.toString());
		}
	return sb.toString();
	}
 //----------------------------------------------
 protected  transient ItemRepository _repository = null;
 /**
  * Only the ID and the hard reference are serialized. The repository and the weak reference are
  * transient.
  */
 protected RepositoryItemID _item_id = null;
 protected  T _hard_reference = null;
 protected transient WeakReference<T>  _weak_reference = null;
 private static final long serialVersionUID = -1375441368545356038L;
 private static final int MINIMUM_SIZE_TO_SAVE = 5 * 4; // byte arrays are stored in extended store only if they are 20 bytes or more
}
