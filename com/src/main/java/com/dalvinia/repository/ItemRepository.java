package com.dalvinia.repository;

import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.extended.RepositorySaveContext;
import com.dalvinia.repository.storage.ItemStorage;

import java.io.IOException;

/**
 * Storage behind RepositoryItemReference. storeItem returns the ID a reference keeps, and getItem
 * loads an item back by that ID.
 */
public interface ItemRepository
{
/** Store an item in the repository and return its ID. */
public <T> RepositoryItemID storeItem(T item,RepositorySaveContext context) throws IOException;
	
/** Retrieve a stored object from the repository. */
public <T> T getItem(RepositoryItemReference<T> id) throws IOException;

/**
 * RepositoryItemReference.delete() removes its item through this storage.
 */
public ItemStorage getItemStorage();

/** Report failure to access extended storage item. */
public void reportFailure(RepositoryItemReference item_id, ExtendedWptRepository.FailureOperation operation, Exception cause);
}
