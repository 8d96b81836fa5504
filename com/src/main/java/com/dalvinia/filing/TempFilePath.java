package com.dalvinia.filing;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.lang.ref.WeakReference;
import java.rmi.server.ObjID;
import java.util.WeakHashMap;

/** Path used to remember a temporary file, including when the path is serialized and comes back */
public final class TempFilePath implements IFilePath {
    /**
     * Use the default temp folder and delete on exit.
     * <p>
     * Convenience method, useful if you just want a temporary file.
     *
     * @param prefix
     *            file prefix, length must be at least 3 chars
     * @see {@link #TempFilePath(String, String, boolean, IFilePath)}
     */
    public TempFilePath(String prefix) {
        this(prefix, null, true);
    }

    /**
     * Use the default temp folder.
     * <p>
     * Convenience method, useful if you don't want to specify the folder for the temporary file.
     *
     * @param prefix
     *            file prefix, length must be at least 3 chars
     * @param suffix
     *            file suffix, maybe <code>null</code>
     * @param delete_on_exit
     *            true to delete on normal exit, false to leave it around
     * @see {@link #TempFilePath(String, String, boolean, IFilePath)}
     */
    public TempFilePath(String prefix, String suffix, boolean delete_on_exit) {
        this(prefix, suffix, delete_on_exit, null);
    }

    /**
     * Create a new temp file path. The file is created lazily on first use.
     *
     * @param prefix
     *            file prefix, length must be at least 3 chars
     * @param suffix
     *            file suffix, maybe <code>null</code>
     * @param delete_on_exit
     *            true to delete on normal exit, false to leave it around
     * @param folder
     *            where to put the file, if null, uses system default
     */
    public TempFilePath(String prefix, String suffix, boolean delete_on_exit, IFilePath folder) {
        // A null prefix throws NullPointerException here. Checking now fails at construction, not
        // on the later first getFile.
        if (prefix.length() < 3) {
            throw new IllegalArgumentException("Prefix length must be > 3 chars");
        }
        _prefix = prefix;
        _suffix = suffix;
        _delete_on_exit = delete_on_exit;
        _folder_path = folder;
        // Registered so a deserialized copy with the same id resolves to this instance.
        synchronized (PATHS) {
            PATHS.put(_id, new WeakReference<TempFilePath>(this));
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized File getFile() throws IOException {
        // Synchronized so concurrent first calls cannot create two files; later calls return the
        // same file.
        if (_file == null) {
            File folder = null;
            if (_folder_path != null) {
                folder = _folder_path.getFile();
            }
            // With a null suffix ".tmp" is used; with a null folder, the system temp folder.
            _file = File.createTempFile(_prefix, _suffix, folder);
            if (_delete_on_exit) {
                _file.deleteOnExit();
            }
        }
        return _file;
    }

    /**
     * Tries to return the instance already known to this vm for the same id
     *
     * @return previous instance or this instance
     */
    private Object readResolve() throws ObjectStreamException {
        // If the instance with this id is still alive in this VM, it replaces the copy and its
        // file is shared. Otherwise the copy registers itself and, as _file is transient, creates
        // a new file on first use.
        synchronized (PATHS) {
            WeakReference<TempFilePath> ref = PATHS.get(_id);
            IFilePath path = (ref == null) ? null : ref.get();
            if (path == null) {
                path = this;
                PATHS.put(_id, new WeakReference<TempFilePath>(this));
            }
            return path;
        }
    }

    /**
     * Removes the file if present.
     *
     * @return true if file removed; false otherwise
     */
    public synchronized boolean removeFile() {
        // False when no file was created or delete fails; on failure _file is kept so a later call
        // can retry. After removal, getFile creates a new file.
        boolean removed = (_file != null);
        if (removed) {
            removed = _file.delete();
            if (removed) {
                _file = null;
            }
        }
        return removed;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // variables
    // /////////////////////////////////////////////////////////////////////////////////

    private transient File _file = null;
    private final String _prefix;
    private final String _suffix;
    private final boolean _delete_on_exit;
    /**
     * Travels with the object when serialized, so readResolve can find the local instance.
     */
    private final ObjID _id = new ObjID();

    private final IFilePath _folder_path;

    /**
     * Each value refers to its instance only weakly and the key is held by that instance, so an
     * entry can be dropped once the instance is collected.
     */
    private static final WeakHashMap<ObjID, WeakReference<TempFilePath>> PATHS = new WeakHashMap<ObjID, WeakReference<TempFilePath>>();

    private static final long serialVersionUID = -7598871757579783500L;
}
