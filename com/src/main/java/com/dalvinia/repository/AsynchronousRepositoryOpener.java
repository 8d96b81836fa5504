/*
 * Works through the manager's queue of pending open requests, opening each repository and telling
 * that request's listener whether it worked. Each request is taken off the queue under the
 * manager's lock, and the in-progress flag is cleared under that same lock once the queue is
 * empty. A repository the manager already holds is handed back without any file access. File
 * counts go to the listener given at construction, and bytesRead passes it the byte counts read
 * during each open.
 */
package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.trainer.model.FutureVersionException;
import com.aldelix.trainer.model.ObsoleteVersionException;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.repository.extended.ExtendedStorageMissingException;
import com.dalvinia.repository.storage.RepositoryLockedException;

import java.io.IOException;

class AsynchronousRepositoryOpener implements Runnable,FileInputProgressListener
{
	public AsynchronousRepositoryOpener(OpenProgressListener listener) { _listener = listener; }

	public void run()
	{
		Thread.yield();
		RepositoryManager mgr = RepositoryManager.getInstance();
		int opened = 0;
		boolean showProgress = false;
		// The starting total is only a snapshot; requests queued later are added to it after each
		// open.
		int totalToOpen = mgr._open_requests_to_process.size();
		while (true)
		{
			OpenRepositoryRequest request = null;
			synchronized (RepositoryManager.getInstance())
			{
				if (mgr._open_requests_to_process.size() == 0)
				{
					mgr._async_open_in_progress = false;
					break;
				}
				else
					request = mgr._open_requests_to_process.remove(0);
			}
			Repository existingRepository = mgr.getRepository(request._name);
			if (existingRepository != null)
			{
				request._listener.repositoryOpened(existingRepository);
				// Repositories that are already open leave the total and never count as opened;
				// for example, 3 queued with 1 already open gives a total of 2.
				totalToOpen--;
				if (showProgress)
					_listener.fileProgress(opened, totalToOpen);
				continue;
			}
			
			// The first progress report waits for a real file open, so a queue holding only
			// repositories that are already open reports no progress.
			if (!showProgress)
			{
				_listener.fileProgress(opened, totalToOpen);
				showProgress = true;
			}

			Repository newRepository = null;

			try 
			{
				// Ok, we are set. Do the file IO and notify the client
				newRepository = mgr.openWptRepository(request._name,this);
				// Notify the listener.
				if (newRepository != null)
					request._listener.repositoryOpened(newRepository); 
				else
					request._listener.repositoryOpenFailed(request._name,2);
			} 
			catch (IOException e) 
			{
				Debug.log.out("AsynchronousRepositoryOpener.run()",e);
				// Codes sent to the listener are 3 for a future version, 4 for an obsolete
				// version, 5 for missing extended storage, 6 for a locked repository and 1 for any
				// other I/O error; 2 means a null result or other exception, and 0 means out of
				// memory.
				if (e instanceof FutureVersionException) 	request._listener.repositoryOpenFailed(request._name,3);
				else
				if (e instanceof ObsoleteVersionException) 	request._listener.repositoryOpenFailed(request._name,4);
				else
				if (e instanceof ExtendedStorageMissingException) 	request._listener.repositoryOpenFailed(request._name,5);
				else
				if  (e instanceof RepositoryLockedException)  request._listener.repositoryOpenFailed(request._name,6);
				else
					request._listener.repositoryOpenFailed(request._name,1);
				
			} catch (OutOfMemoryError oome) {
				Debug.log.out("AsynchronousRepositoryOpener.run()",oome);
				request._listener.repositoryOpenFailed(request._name,0);
			} catch (Exception other)
			{
				Debug.log.out("AsynchronousRepositoryOpener.run()",other);
				request._listener.repositoryOpenFailed(request._name,2);
			}
			opened++;
			if (_debug_opens)
				Debug.log.out( "AsynchronousRepositoryOpener.run() - opened repository "+request._name);
			// Failed opens also count as opened. The total is recomputed from the live queue, so 2
			// opened with 3 still queued gives 5.
			totalToOpen = opened + mgr._open_requests_to_process.size();
			_listener.fileProgress(opened, totalToOpen);
		}
	}

	public void bytesRead(int file_index, int totalRead, long total){ _listener.openBytesProgress(totalRead, total); }

	protected OpenProgressListener _listener;
	public static boolean _debug_opens = DebugProperties.getDebugState("RepositoryManager.show_opens");
}
