/*
 * Declares the contract for keeping repository items outside the repository file itself. An
 * implementation is bound to a repository and file by init and made ready by open. Items are
 * written with createItem and read back through references, deletions and referrer changes are
 * reported to it, and close receives the set of ids still referenced. Size and location queries
 * and two integrity checks support diagnostics.
 */
package com.dalvinia.repository.storage;

import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.extended.RepositorySaveContext;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public interface ItemStorage {

	public void init( ExtendedWptRepository repository, File target_file );

	public <T> RepositoryItemID createItem(T item,
			RepositorySaveContext save_context) throws IOException;

	public <T> T restoreItem(RepositoryItemReference<T> item_reference)
			throws IOException;

	public void deleteItem(RepositoryItemReference item_reference);

	public void retainReference(RepositoryItemReference item_reference);

	public void referrerRemoved(RepositoryItemReferrer referrer);

	public void referrerAdded(RepositoryItemReferrer referrer);

	/**
	 * SimpleFileItemStorage applies its queued deletions here, sparing any id that is in
	 * referenced_ids.
	 */
	public void close(Set<RepositoryItemID> referenced_ids) throws IOException;
	
	public void open() throws IOException;

	//
	// Methods for providing information about this storage instance
	//

	public int getItemCount();

	public long getTotalItemSize();

	public File getLocation();

	//
	// Methods for verifying storage integrity
	//

	public void runPostSaveIntegrityCheck( Set<RepositoryItemID> referenced_ids );

	public void runPostOpenIntegrityCheck( Set<RepositoryItemID> referenced_ids );
}
