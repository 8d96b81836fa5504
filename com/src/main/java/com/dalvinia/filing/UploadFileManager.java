package com.dalvinia.filing;

import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceEnumerationListener;
import com.dalvinia.trainer.playback.datasource2.DataSourceEnumerator;
import com.dalvinia.trainer.playback.datasource2.FilePathDataSource;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serializable, but the repository is transient, so a deserialized instance has no repository and
 * getFileUsage can only work from the all-in-use listing or the cached map.
 */
public class UploadFileManager implements Serializable {

    /** The value to use for an upload file path when no files are going to be uploaded for the step */
    public static final String EMPTY_FILE_UPLOAD = ""; //$NON-NLS-1$

    /**
     * Every upload path is resolved against this folder under the preferences base; nested paths
     * keep their subfolder names relative to it.
     */
    public static final SimpleFilePath UPLOAD_BASE = new FilePath(SystemFileBase.PREFERENCES, "upload"); //$NON-NLS-1$

    private Map<String, FileMetaInfo> _files = null;
    private final Set<ParamID> _param_ids;
    private final Set<String> _filenames;
    private final boolean _all_in_use;
    private final boolean _reusable_files;
    private final transient Repository _repo;

    /**
     * @return true if an imported file would overwrite a file already present
     *         in the upload folder
     */
    public static boolean willOverwriteOnImport(File file) {
        // Only the file name is compared, so a file with the same name from any other folder
        // counts as an overwrite.
        return new File(UPLOAD_BASE.getFile(), file.getName()).exists();
    }

    /**
     * Adds a new file to the UPLOAD_BASE folder
     *
     * @param file - the File to be added
     */
    public static FilePath addFile(File file) throws IOException {
        File dest = new File(UPLOAD_BASE.getFile(), file.getName());

        // Create the destination folder if it doesn't exist already
        File folder = dest.getParentFile();
        if (!folder.exists()) {
            // The mkdirs result is not checked; if it fails, the copy below reports the error.
            folder.mkdirs();
        }

        // And copy the new file to the destination
        try {
            FileUtilities.copyFile(file, dest);
        } catch (IOException ioe) {
            // lets make sure the dest isn't still there
            dest.delete();
            throw ioe;
        }
        // The source timestamp is kept so the copy matches the original's last-modified time.
        dest.setLastModified(file.lastModified());
        return new FilePath(UPLOAD_BASE, dest.getName());
    }

    public static void removeFile(FilePath file) throws IOException {
        File f = file.getFile();
        if(!f.delete())
            throw new IOException("Failed to delete file "+f); //$NON-NLS-1$
    }

    /**
     * Returns the list of files below the upload folder, descending into subdirectories.
     *
     * @return A list of FilePath objects for files available for upload
     */
    public static List<FilePath> getAvailableFiles() {
        ArrayList<FilePath> out = new ArrayList<FilePath>();
        addFiles(UPLOAD_BASE, out);
        return out;
    }

    /**
     * Recursive walk. A missing or unreadable directory gives a null listing and adds nothing, so
     * an absent upload folder yields an empty list.
     */
    private static void addFiles(SimpleFilePath path, ArrayList<FilePath> out) {
        File dir = path.getFile();
        File[] files = dir.listFiles();
        if(files==null)
            return;
        // This only grows the capacity by this level's entry count; subfolders may still grow the
        // list further.
        out.ensureCapacity(files.length);
        for(File file:files) {
            FilePath fp = new FilePath(path, file.getName());
            if(file.isDirectory())
                addFiles(fp, out);
            else
                out.add(fp);
        }
    }

    /**
     * Removes in place when the collection allows it. Otherwise it returns a filtered copy, so
     * callers must use the returned collection rather than the argument.
     */
    public static Collection<FileMetaInfo> removeAvailableFilesFrom(Collection<FileMetaInfo> in) {
        for(Iterator<FileMetaInfo> it=in.iterator(); it.hasNext(); ) {
            if (it.next().hasMatch()) {
                try {
                    // Remove files that already exist in the upload directory;
                    // an unmodifiable collection throws here, so retry on a copy
                    it.remove();
                } catch (UnsupportedOperationException e) {
                    Debug.log.out("UploadFileManager.removeAvailableFilesFrom - recieved unmodifiable collection", e); //$NON-NLS-1$
                    // Entries already removed before the exception stay removed; the copy only
                    // holds what is left.
                    return removeAvailableFilesFrom(new ArrayList<FileMetaInfo>(in));
                }
            }
        }
        return in;
    }

    /**
     * Finds the files that would be needed if the specified {@link LoadProfile} were to be used
     * with the specified {@link Repository}.
     *
     * @param profile The {@link LoadProfile} to be used.
     * @param repository The {@link Repository} to be used.
     *
     * @return The UploadFileManager for the specified parameters.
     */
    public static UploadFileManager findFileUsages(LoadProfile profile,
            final Repository repository) {
        final Set<ParamID> param_ids = new HashSet<ParamID>();
        final Set<String> filenames = new HashSet<String>();
        // An AtomicBoolean is used so the anonymous listener can set a flag that lives outside it.
        final AtomicBoolean all_files_in_use = new AtomicBoolean(false);

        LoadProfileEnumerator enumerator =
            new LoadProfileEnumerator(profile, new DataSourceEnumerator(
                    new DataSourceEnumerationListener() {
                        public void dataSourceRoot(DataSource ds) {
                            Set<FilePathDataSource> fps_sources =
                                DataSourceAnalyzer.findReferencedDataSourcesOfType(ds, FilePathDataSource.class);
                            if (fps_sources.size() > 0) {
                                // Any file-path data source means any upload file may be
                                // referenced, so everything counts as in use.
                                all_files_in_use.set(true);
                            }
                            Set<FileUploadDataSource> fus_sources =
                                DataSourceAnalyzer.findReferencedDataSourcesOfType(ds, FileUploadDataSource.class);
                            for(FileUploadDataSource fus:fus_sources) {
                                DataSource fnds = fus.getNameSource();
                                if(fnds instanceof DatasetParameterSource)
                                    param_ids.add(((DatasetParameterSource)fnds).getParamID());
                                else if(fnds instanceof FixedValueSource)
                                    filenames.add(((FixedValueSource)fnds).getContent());
                                else {
                                    // A file name that is neither a dataset field nor a fixed
                                    // value cannot be known ahead of time, so the whole upload
                                    // folder must be treated as needed.
                                    all_files_in_use.set(true);
                                    // This only ends this root's callback; the enumeration carries
                                    // on with the other roots, but the flag stays set.
                                    return; // so how do you actually abort a visit.
                                }
                            }
                        }
                    }));

        enumerator.enumerate();
        if (all_files_in_use.get()) {
            // Collected ids and names are dropped because the all-in-use manager lists the whole
            // folder anyway.
            return new UploadFileManager(repository);
        }
        return new UploadFileManager(repository, param_ids, filenames);
    }

    private UploadFileManager(Repository repository) {
        _repo = repository;
        // With everything in use, files are treated as reusable, so loadContentProvider builds a
        // shared provider rather than a single-use one.
        _all_in_use = true;
        _param_ids = new HashSet<ParamID>();
        _filenames = new HashSet<String>();
        _reusable_files = true;
    }

    private UploadFileManager(Repository repository, Set<ParamID> param_ids, Set<String> filenames) {
        _repo =repository;
        _all_in_use = false;
        _param_ids = param_ids;
        _filenames = filenames;

        // find any usage of reusable file uploads
        boolean reuse = false;
        for (ParamID paramID : _param_ids) {
            DataSet dataset = repository.getDataset(paramID.getDataset());
            // One reusable dataset among the file-name parameters is enough to make the whole
            // manager reusable; missing datasets are skipped.
            if( dataset!=null && dataset.isReusable()) {
                reuse = true;
                break;
            }
        }

        _reusable_files = reuse;
    }

    public FileContentProvider loadContentProvider() throws IOException {
        try {
            Map<String,FileMetaInfo> files = getFileUsage();
            if (files.isEmpty()) {
                // When no files are used, the empty map is returned directly, so the empty-name
                // entry is not added.
                return new FileContentProvider(Collections.<String,byte[]>emptyMap());
            }

            // The lower load factor trades memory for fewer collisions; with 6 files the initial
            // capacity is 6 (a hint only).
            Map<String,byte[]> data_map = new HashMap<String,byte[]>(files.size(), FILE_CONTENT_MAP_LOAD_FACTOR);
            for (Map.Entry<String, FileMetaInfo> entry : files.entrySet()) {
                data_map.put(entry.getKey(), FileUtilities.loadFile(entry.getValue().getFile()));
            }
            final FileContentProvider p;
            if (hasReusableFiles()) {
                // map the empty upload name to empty content
                data_map.put(EMPTY_FILE_UPLOAD, ByteArrayUtils.EMPTY_DATA);
                p = new FileContentProvider(Collections.unmodifiableMap(data_map));
            } else {
                // wrap in a single use provider
                p = new SingleUseFileContentProvider(data_map);
            }
            return p;
        } catch (OutOfMemoryError err) {
            // All file contents are held in memory at once; running out of memory is reported as
            // an IOException that callers already handle.
            throw new IOException(TextFactory.getText("UploadFileManager.insufficent_memory")); //$NON-NLS-1$
        }
    }

    /** Returns the files used by this manager, keyed by file name, building and caching the map on first use.
     */
    public synchronized Map<String,FileMetaInfo> getFileUsage() throws FileNotFoundException {
        // The map is cached after the first call. Later changes to the upload folder or the
        // datasets are not seen, and the same mutable map is returned each time.
        if (_files != null) return _files;

        _files = new HashMap<String,FileMetaInfo>();

        // The emptiness check is always true right after creation, so this branch depends only on
        // the all-in-use flag.
        if (_all_in_use && _files.isEmpty()) {
            // Subdirectories are descended into, as getAvailableFiles does; their files are keyed
            // by their path relative to the upload folder.
            for (FilePath f : getAvailableFiles())
                _files.put(f.getNameRelativeTo(UPLOAD_BASE).toString(), FileMetaInfo.createWithoutChecksums(f));
            return _files;
        }

        for (ParamID pId:_param_ids) {
            DataSet ds = _repo.getDataset(pId.getDataset());
            if( ds==null )
                continue;
            // Rows are walked from last to first; the reported row index j is still zero-based.
            for (int j = ds.getNumberRows() - 1; j >= 0; j--) {
                String fn;
                try {
                    fn = ds.getValue(pId.getField(), j);
                } catch (IllegalArgumentException ex) {
                       _files = null;
                       throw new FileNotFoundException(TextFactory.getText(
                               "UploadFileManager.unknown_field", new Object[] //$NON-NLS-1$
                               { pId.getField(), pId.getDataset() }));
                }
                // Empty values mean that row uploads nothing and are skipped. A repeated name is
                // checked and added only once.
                if (!EMPTY_FILE_UPLOAD.equals(fn)) {
                    if (!_files.containsKey(fn)) {
                        FilePath f = new FilePath(UPLOAD_BASE, fn);
                        if (!f.getFile().exists()) {
                            _files = null;
                            throw new FileNotFoundException(TextFactory.getText(
                                "UploadFileManager.not_configured_ds", new Object[] //$NON-NLS-1$
                                {fn, pId.getDataset(), pId.getField(), j}));
                        }
                        _files.put(fn, FileMetaInfo.createWithoutChecksums(f));
                    }
                }
            }
        }

        for (String fn:_filenames) {
            FilePath f = new FilePath(UPLOAD_BASE, fn);
            if (!f.getFile().exists()) {
                _files = null;
                throw new FileNotFoundException(TextFactory.getText("UploadFileManager.not_configured",  new Object[] //$NON-NLS-1$
                        {fn}));
            }
            // Fixed names are always re-put; a duplicate of a dataset name simply replaces the
            // entry with an equal value.
            _files.put(fn, FileMetaInfo.createWithoutChecksums(f));
        }

        return _files;
    }

    /** Indicates if this manager has instance files that can be used across multiple VUs.
     *
     * @return <tt>true</tt> if one of the files managed by this manager can be useded by multiple VUs.
     */
    public boolean hasReusableFiles() {
        return _reusable_files;
    }

    private static final float FILE_CONTENT_MAP_LOAD_FACTOR = 0.6f;

    private static final long serialVersionUID = 5833490238914666822L;
}
