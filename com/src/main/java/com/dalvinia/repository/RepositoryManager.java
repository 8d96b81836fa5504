/*
 * Keeps the process-wide set of open repositories and routes opening, saving and closing of them.
 * Open repositories sit in a plain list wrapped by an ObservableList, so additions and removals
 * reach whoever observes getRepositoryList. Opens run either on the caller's thread or through a
 * queue handled by a background AsynchronousRepositoryOpener thread. Every save and
 * save-then-close goes to the RepositorySaveManager, which must be installed once through
 * initializeSaveManager first.
 */
package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

public class RepositoryManager {

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still
     * share one manager.
     */
    public static RepositoryManager getInstance() {
        synchronized (RepositoryManager.class) {
            if (_manager == null) {
                _manager = new RepositoryManager();
            }

            return _manager;
        }
    }

    /**
     * With '/' as separator, "/work/MyRecordings.wpt" gives "MyRecordings.wpt"; a path without any
     * separator comes back unchanged.
     */
    public static String getShortName(String path) {
        int slash = path.lastIndexOf(File.separatorChar);

        if (slash >= 0) {
            return path.substring(slash + 1);
        } else {
            return path;
        }
    }

    /**
     * Locks on the backing list; the wrapper returned is the same object the other methods add to
     * and remove from.
     */
    public ObservableList getRepositoryList() {

        synchronized (_list) {

            if (_observable_list == null) {
                _observable_list = new ObservableList(_list);
            }

            return _observable_list;
        }
    }

    public List<String> getRepositoryFilePaths() {
        ArrayList<String> lres = new ArrayList<String>();
        for (Repository r : (Iterable<Repository>) getRepositoryList()) {
            lres.add(r.getFilePath());
        }
        return lres;
    }

    /**
     * Compares path strings exactly, so a non-canonical spelling of an open file gives false here,
     * though getRepository would match it.
     */
    public boolean isRepositoryOpen(String filePath) {
        for (Repository r : (Iterable<Repository>) getRepositoryList()) {
            if (filePath.equals(r.getFilePath())) {
                return true;
            }
        }
        return false;
    }

    public void openAll(List<String> filePaths, OpenRepositoryListener listener) {
        for (String path : filePaths) {
            openWptRepository(path, listener);
        }
    }

    /**
     * Equal requests already waiting are dropped. Only a call made while no asynchronous open is
     * in progress sets the flag and starts a thread, queuing its request first under the same
     * lock; later calls only append to the queue.
     */
    public void openWptRepository(String filepath, OpenRepositoryListener completionListener) {
        OpenRepositoryRequest request = new OpenRepositoryRequest(filepath, completionListener);
        synchronized (this) {
            if (_open_requests_to_process.contains(request)) {
                // already scheduled
                return;
            } else if (_async_open_in_progress) {
                _open_requests_to_process.add(request);
            } else {
                _async_open_in_progress=true;
                _open_requests_to_process.add(request);
                AsynchronousRepositoryOpener opener = new AsynchronousRepositoryOpener(_open_listener);
                Thread t = new Thread(opener, "AsynchronousRepositoryOpener");
                t.start();
            }
        }
    }

    /**
     * Synchronous open on the caller's thread: an already open repository with the same canonical
     * path is returned as is, otherwise the file is read, locked and added to the list; failures
     * propagate.
     */
    public Repository openWptRepository(String filename, FileInputProgressListener listener) throws IOException, ClassNotFoundException {
        if (filename == null) {
            return null;
        }

        Repository repository = getRepository(filename);

        if (repository != null) {
            return repository;
        }

        repository = WptRepository.openExistingRepository(new File(filename), listener);

        _observable_list.add(repository);

        return repository;
    }

    /**
     * Closing is the completion step of a scheduled save, so the repository is written before
     * CloseRepositoryOperation runs.
     */
    public void closeWptRepository(WptRepository repository) {
        RepositorySaveOperation op = RepositorySaveOperation.createSaveOperation(repository,null,new CloseRepositoryOperation(this),null);
        _save_manager.scheduleSave(op);
    }

    public void closeWithoutSave(Repository repository) {
        _observable_list.remove(repository);
        repository.close();
    }

    public void closeAllWithoutSave() {
        // Works on an array snapshot because removing from the live list while iterating it would
        // disturb the iteration.
        Repository[] repositories = (Repository[]) _observable_list.toArray(new Repository[_observable_list.size()]);

        for (Repository r : repositories) {
            _observable_list.remove(r);
            r.close();
        }
    }

    public void saveWptRepository(WptRepository repository) {
        saveWptRepository(repository, null);
    }

    public void saveWptRepository(WptRepository repository, File destination) {
        RepositorySaveOperation op = RepositorySaveOperation.createSaveOperation(repository,destination,null,null);
        _save_manager.scheduleSave(op);
    }

    public void saveRepository(Repository rep) {
        RepositorySaveOperation op = RepositorySaveOperation.createSaveOperation(rep,null, null, null);
        _save_manager.scheduleSave(op);
    }

    public void close() {

        _save_manager.closeAll(this);
    }

    /**
     * The repository exists only in memory until the scheduled save writes it to the given file;
     * AddRepositoryOperation then runs with the saved repository.
     */
    public void openNewRepository(File repository) {
        Repository r = WptRepository.createNewRepository(repository);

        RepositorySaveCompletionOperation op = new AddRepositoryOperation(this);

        RepositorySaveOperation save_op = RepositorySaveOperation.createSaveOperation(r,repository,op,null);
        _save_manager.scheduleSave(save_op);
    }

    /**
     * A null path means the default workspace repository. An open match is reused, an existing
     * file is read and locked, and a missing file is created as an ExtendedWptRepository and saved
     * at once. Failures are logged and yield null, without adding anything to the list.
     */
    public Repository openRepository(String path) {

        if (path == null)
            path = getDefaultRepositoryName();

        File workspaceRepository = new File(path);
        WptRepository repository;

        Repository test = getRepository(path);

        if (test != null) {
            return test;
        }

        if (workspaceRepository.exists()) {
            try {
                repository = WptRepository.openExistingRepository(workspaceRepository, null);
            } catch (Exception e) {
                Debug.log.out("RepositoryManager.openDefaultRepository()", e);
                return null;
            }
        } else {
            repository = new ExtendedWptRepository(workspaceRepository);

            try {
                repository.save();
            } catch (IOException e) {
                Debug.log.out("RepositoryManager.openDefaultRepository()", e);
                return null;
            }
        }

        _observable_list.add(repository);

        return repository;
    }

    public String getDefaultRepositoryName() {
        return SystemProperties.getWorkspaceLocation() + File.separator + "MyRecordings.wpt";
    }

    public String getDefaultExtendedRepositoryName() {
        return SystemProperties.getWorkspaceLocation() + File.separator + "MyRecordings.wptx";
    }

    /**
     * Canonicalizes both sides before comparing, so "dir/../x.wpt" finds an open "x.wpt" in the
     * same directory; if canonicalization throws, the raw string is compared instead.
     */
    public Repository getRepository(String repository) {
        File f1;
        try {
            f1 = new File(repository);
            repository = f1.getCanonicalPath();
        } catch (IOException ioe) {
            Debug.log.out("RepositoryManager.getRepository()", ioe);
        }

        for (int i = 0; i < _observable_list.size(); i++) {
            String testRepository = ((Repository) _observable_list.get(i)).getFilePath();

            try {
                f1 = new File(testRepository);
                testRepository = f1.getCanonicalPath();
            } catch (IOException ioe) {
                Debug.log.out("RepositoryManager.getRepository()", ioe);
            }

            if (testRepository.equals(repository))
                return (Repository) _observable_list.get(i);
        }

        return null;
    }

    /**
     * Removing and re-adding a present repository lets observers see a change and moves it to the
     * end of the list; absent repositories are ignored.
     */
    public void notifyRepositoryStateChanged(Repository r) {
        if (_observable_list.remove(r)) {
            _observable_list.add(r);
        }
    }

    public void unsubscribeRepositoryListeners(RepositoryListener listener) {
        for (Repository r : (ArrayList<Repository>) _list) {
            r.removeRepositoryListener(listener);
        }
    }

    public void addOpenProgressListener(OpenProgressListener listener) {
        _open_listener_manger.addTarget(listener);
    }

    public void removeOpenProgressListener(OpenProgressListener listener) {
        _open_listener_manger.removeTarget(listener);
    }

    public OpenProgressListener getOpenProgressListener() {
        return _open_listener;
    }

    /**
     * Must stay declared before _open_listener, whose initializer reads it.
     */
    private MethodDispatcher _open_listener_manger = new MethodDispatcher(OpenProgressListener.class);
    /**
     * Object obtained from the dispatcher; it is what the asynchronous opener is given.
     */
    protected OpenProgressListener _open_listener = (OpenProgressListener) MethodDispatcher.getImplementation(_open_listener_manger);

    private RepositorySaveManager _save_manager;

    public void addSaveProgressListener(RepositorySaveListener listener) {
        _save_manager.addSaveListener(listener);
    }

    public void removeSaveProgressListener(RepositorySaveListener listener) {
        _save_manager.removeSaveListener(listener);
    }

    /**
     * May be called only once; a second call throws IllegalStateException. The save, close and
     * save-listener methods need it first.
     */
    public synchronized void initializeSaveManager(RepositorySaveManager save_manager) {
        if (_save_manager != null) {
            throw new IllegalStateException();
        }
        _save_manager = save_manager;
    }

    public synchronized RepositorySaveManager getSaveManager() {
        return _save_manager;
    }

    /**
     * Backing store for the observable list and the lock object for getRepositoryList.
     */
    private final ArrayList _list = new ArrayList();
    private ObservableList _observable_list = new ObservableList(_list);

    /**
     * Pending asynchronous open requests, guarded by this manager's monitor together with
     * _async_open_in_progress.
     */
    protected List<OpenRepositoryRequest> _open_requests_to_process = new ArrayList();
    protected boolean _async_open_in_progress = false;

    public static final int OUT_OF_MEMORY = 0;
    public static final int IO_EXCEPTION = 1;
    public static final int UNKNOWN_EXCEPTION = 2;
    public static final int FUTURE_VERSION_EXCEPTION = 3;
    public static final int OBSOLETE_VERSION_EXCEPTION = 4;
    public static final int EXTENDED_STORAGE_MISSING_EXCEPTION = 5;
    public static final int REPOSITORY_LOCKED_EXCEPTION = 6;

    private static RepositoryManager _manager = null;
}
