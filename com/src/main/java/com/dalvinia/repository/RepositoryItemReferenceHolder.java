package com.dalvinia.repository;

/** Holds a hard reference to the item of a repository item reference. */
public class RepositoryItemReferenceHolder
{
 /**
  * Holds the item strongly so it cannot be collected. The item may be null if getItem fails.
  */
 public RepositoryItemReferenceHolder(RepositoryItemReference reference)
 	{
	Object item = reference.getItem();
	_hard_reference = item;
 	}
  protected Object _hard_reference;
}
