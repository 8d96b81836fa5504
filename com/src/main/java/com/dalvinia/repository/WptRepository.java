/*
 * Repository whose content lives in a TrainerFile, tied to a source file and to a sibling ".lock"
 * file held with an NIO file lock while open. The static factories choose ExtendedWptRepository or
 * this class, and open reads the file with a per-thread deserialization marker set, then takes the
 * lock. Mutators change the TrainerFile collections and then report through a listener object fed
 * by add/removeRepositoryListener. close drops the TrainerFile and releases the lock, after which
 * the content methods that use it throw NullPointerException.
 */
package com.dalvinia.repository;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.param.DataSet;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.repository.storage.RepositoryLockedException;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class WptRepository implements Repository {

    /**
     * Keeps the default empty TrainerFile and a null source; getFilePath and locking need
     * setSource first.
     */
    public WptRepository() {
    }

    /**
     * Starts with an empty TrainerFile; nothing is read from source until open is called.
     */
    public WptRepository(File source) {
        _source = source;
        _trainer_file = new TrainerFile();
    }

    /**
     * Has no source, so file-based methods need setSource first.
     */
    public WptRepository(TrainerFile trainer_file) {
        _trainer_file = trainer_file;
    }

    /**
     * The thread-local marker is set only for the read and cleared in finally even when it throws.
     * The lock is taken only after a successful read, so a failed read leaves no lock, while a
     * lock failure still leaves the content loaded.
     */
    public void open(File source, FileInputProgressListener listener) throws IOException, ClassNotFoundException {
        _source = source;
        _trainer_file = new TrainerFile();

        DESERIALIZATION_IN_PROGRESS.set(this);
        try {
            _trainer_file.restoreFromDisk(_source, listener);
        } finally {
            DESERIALIZATION_IN_PROGRESS.remove();
        }

        lock();
    }

    @Override
    public boolean isClosed() {
        return (_trainer_file == null);
    }

    /**
     * Copies into a new list, so callers can change it without touching the TrainerFile, unlike
     * getBrowserTestcaseList and getTestResultList, which return the live lists.
     */
    @Override
    public List<HTTPTestCase> getTestcaseList() {
        ArrayList<HTTPTestCase> new_list = new ArrayList(_trainer_file.getTestCases().size());

        Enumeration tests = _trainer_file.getTestCases().elements();

        while (tests.hasMoreElements()) {
            new_list.add((HTTPTestCase) tests.nextElement());
        }

        return new_list;
    }

    @Override
    public void addTestcase(HTTPTestCase testcase) {
        _trainer_file.getTestCases().addElement(testcase);
        _listener.itemAdded(this, testcase);
    }

    /**
     * Dispatches on runtime type, HTTPTestCase checked first; any other type is only logged, with
     * no listener event.
     */
    @Override
    public void addTestcase(ITestcase rb) {
        if (rb instanceof HTTPTestCase) {
            addTestcase((HTTPTestCase) rb);
        } else if (rb instanceof SteppedTestcase) {
            addBrowserTestcase((SteppedTestcase) rb);
        } else {
            Debug.log.out("WptRepository.addTestcase() - can't add testcase of type: " + rb.getClass().getSimpleName());
        }
    }

    @Override
    public void removeTestcase(ITestcase rb) {
        if (rb instanceof HTTPTestCase) {
            removeTestcase((HTTPTestCase) rb);
        } else if (rb instanceof SteppedTestcase) {
            removeBrowserTestcase((SteppedTestcase) rb);
        } else {
            Debug.log.out("WptRepository.removeTestcase() - can't remove testcase of type: " + rb.getClass().getSimpleName());
        }
    }

    /**
     * The itemRemoved event fires even when the testcase was not present.
     */
    @Override
    public void removeTestcase(HTTPTestCase testcase) {
        _trainer_file.getTestCases().removeElement(testcase);
        _listener.itemRemoved(this, testcase);
    }

    /**
     * Returns the first testcase with that name in TrainerFile order, or null.
     */
    @Override
    public HTTPTestCase getTestCase(String name) {
        Enumeration tx = _trainer_file.getTestCases().elements();

        while (tx.hasMoreElements()) {
            HTTPTestCase t = (HTTPTestCase) tx.nextElement();

            if (t.getName().equals(name)) {
                return t;
            }
        }

        return null;
    }

    @Override
    public void addReplay(HTTPTestCaseReplay dp) {
        // not supported
    }

    @Override
    public void removeReplay(HTTPTestCaseReplay dp) {
        // not supported
    }

    @Override
    public BrowserTestcase getBrowserTestcase(String name) {
        for (BrowserTestcase btx : getBrowserTestcaseList()) {
            if (name.equals(btx.getName())) {
                return btx;
            }
        }

        return null;
    }

    @Override
    public List<SteppedTestcase> getBrowserTestcaseList() {
        return _trainer_file.getBrowserTestcases();
    }

    @Override
    public void addBrowserTestcase(SteppedTestcase btx) {
        _trainer_file.getBrowserTestcases().add(btx);
        _listener.itemAdded(this, btx);
    }

    @Override
    public void removeBrowserTestcase(SteppedTestcase btx) {
        _trainer_file.getBrowserTestcases().remove(btx);
        _listener.itemRemoved(this, btx);
    }

    @Override
    public List<DataSet> getDatasetList() {
        ArrayList new_list = new ArrayList(_trainer_file.getParameters().size());

        Enumeration datasets = _trainer_file.getParameters().elements();

        while (datasets.hasMoreElements()) {
            new_list.add((DataSet) datasets.nextElement());
        }

        return new_list;
    }

    @Override
    public DataSet getDataset(String name) {
        return _trainer_file.getParameters().getDataSet(name);
    }

    /**
     * Already contained datasets are skipped with no event; the other add methods make no such
     * check.
     */
    @Override
    public void addDataset(DataSet dp) {
        if (!_trainer_file.getParameters().contains(dp)) {
            _trainer_file.getParameters().addParameters(dp);
            _listener.itemAdded(this, dp);
        }
    }

    @Override
    public void removeDataset(DataSet dp) {
        _trainer_file.getParameters().removeParameters(dp);
        _listener.itemRemoved(this, dp);
    }

    @Override
    public LoadProfile getLoadtest(String name) {
        return _trainer_file.getProfiles().getLoadProfile(name);
    }

    @Override
    public List<LoadProfile> getProfileList() {
        ArrayList new_list = new ArrayList(_trainer_file.getProfiles().size());

        Enumeration lps = _trainer_file.getProfiles().elements();

        while (lps.hasMoreElements()) {
            new_list.add((LoadProfile) lps.nextElement());
        }

        return new_list;
    }

    @Override
    public void addProfile(LoadProfile lp) {
        _trainer_file.getProfiles().addElement(lp);
        _listener.itemAdded(this, lp);
    }

    @Override
    public void removeProfile(LoadProfile lp) {
        _trainer_file.getProfiles().removeElement(lp);
        _listener.itemRemoved(this, lp);
    }

    @Override
    public LoadtestResult getTestResult(String name) {
        List<LoadtestResult> lst = _trainer_file.getLoadtestResults();

        for (LoadtestResult l : lst) {
            if (l.getName().equals(name)) {
                return l;
            }
        }

        return null;
    }

    @Override
    public List<LoadtestResult> getTestResultList() {
        return _trainer_file.getLoadtestResults();
    }

    @Override
    public void addLoadtestResult(LoadtestResult result) {
        _trainer_file.getLoadtestResults().add(result);
        _listener.itemAdded(this, result);
    }

    @Override
    public void removeLoadtestResult(LoadtestResult result) {
        _trainer_file.getLoadtestResults().remove(result);
        _listener.itemRemoved(this, result);
    }

    @Override
    public String getFilePath() {
        return _source.toString();
    }

    @Override
    public String getShortName() {
        return _source.getName();
    }

    /**
     * closes the resources associated with this repository and releases its lock
     *
     * Once the object has been closed, calling this again has no further effect
     */
    @Override
    public void close() {
        _trainer_file = null;
        unlock();
    }

    /**
     * Names the lock file beside the source: "/work/x.wpt" gives "/work/x.wpt.lock". A source
     * without a parent gets a lock file relative to the working directory.
     */
    private File getLockfile() {
        return new File(_source.getParentFile(), _source.getName() + ".lock");
    }

    /**
     * Creating the lock file does nothing if it exists; the lock, not the file, decides ownership.
     * The static map records per canonical path an Exception holding the locking call's stack, and
     * an earlier entry is printed to stderr without stopping. tryLock returning null (held by
     * another process) and OverlappingFileLockException (held within this JVM) both become
     * RepositoryLockedException.
     */
    public void lock() throws IOException {
        File lockfile = getLockfile();
        lockfile.createNewFile();

        if (_who_locked_what.get(_source.getCanonicalPath()) != null) {
            System.err.println("Oops. We already locked this file: ");
            Exception e = _who_locked_what.get(_source.getCanonicalPath());
            
            e.printStackTrace();
        }

        // The channel stays open while locked; unlock closes it through the lock.
        RandomAccessFile r = new RandomAccessFile(lockfile, "rw");
        FileChannel f = r.getChannel();

        try {
            _file_lock = f.tryLock();

            if (_file_lock == null) {
                throw new RepositoryLockedException();
            }

            _who_locked_what.put(_source.getCanonicalPath(), new Exception());
        } catch (OverlappingFileLockException ole) {
            throw new RepositoryLockedException(ole);
        }
    }

    /**
     * Releases the lock held on the lock file and deletes the lock file.
     * Does nothing if no lock is held.
     */
    public void unlock() {
        // Order is release, close the channel, delete the file, then clear state. Any Throwable is
        // logged; if it comes before the null assignment, _file_lock stays set and a later unlock
        // tries again.
        if (_file_lock == null) {
            return;
        }

        try {
            _file_lock.release();
            _file_lock.channel().close();
            getLockfile().delete();

            _file_lock = null;
            _who_locked_what.remove(_source.getCanonicalPath());
        } catch (Throwable e) {
            Debug.log.out("Failed to release lockfile - ", e);
        }
    }

    @Override
    public File getSource() {
        return _source;
    }

    public void save() throws IOException {
        save(_source);
    }

    /**
     * Description: Save the repository to the given file
     */
    public void save(File tp) throws IOException, FileNotFoundException {
        WptRepositorySaveOperation save_op = new WptRepositorySaveOperation(this, tp, null, null);
        save_op.saveAndNotify();
    }

    protected void saveTrainerFile(File output_destination, iProcessListener listener) throws IOException {
        _trainer_file.saveToDisk(output_destination, listener);
    }

    /**
     * The lock file and the lock map key are derived from _source when used, so unlock after a
     * change looks next to the new source.
     */
    @Override
    public void setSource(File new_source) {
        if (new_source == null) {
            throw new NullPointerException("source");
        }

        _source = new_source;
    }

    /**
     * Returns true only when the write mode actually flips, e.g. write mode true and readOnly
     * true; false when it was already that way or not yet determined.
     */
    @Override
    public boolean setReadOnly(boolean readOnly) {
        Boolean old_value = _write_mode;

        _write_mode = !readOnly;

        if ((old_value != null) && (old_value == readOnly)) {
            return true;
        }

        return false;
    }

    /**
     * Computed once and cached: a missing source counts as writable, a SecurityException as not
     * writable. Later permission changes go unseen until setReadOnly overrides the cache.
     */
    @Override
    public boolean isWriteEnabled() {
        if (_write_mode != null) {
            return _write_mode;
        }

        boolean writeable;
        try {
            writeable = !_source.exists() || _source.canWrite();
        } catch (SecurityException e) {
            writeable = false;
        }

        _write_mode = writeable;
        return writeable;
    }

    public boolean shouldSaveOnShutdownClose() {
        return _save_on_close;
    }

    @Override
    public void setSaveOnShutdownClose(boolean shouldSave) {
        _save_on_close = shouldSave;
    }

    /**
     * Version recorded in this TrainerFile; getNextSaveFormatVersion instead returns TrainerFile's
     * current version, the same for every repository.
     */
    public int getLastSavedFormatVersion() {
        return _trainer_file.getVersion();
    }

    public int getNextSaveFormatVersion() {
        return TrainerFile.getCurrentVersion();
    }

    @Override
    public String toString() {
        return getFilePath();
    }

    @Override
    public void addRepositoryListener(RepositoryListener listener) {
        _listener_manger.addTarget(listener);
    }

    @Override
    public void removeRepositoryListener(RepositoryListener listener) {
        _listener_manger.removeTarget(listener);
    }

    /**
     * Must stay declared before _listener, whose initializer reads it.
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(RepositoryListener.class);
    /**
     * Object obtained from the dispatcher; the mutators report through it while listeners are
     * registered on the dispatcher itself.
     */
    protected RepositoryListener _listener = (RepositoryListener) MethodDispatcher.getImplementation(_listener_manger);

    /**
     * Chooses the class, then reads and locks the file; exceptions from either step propagate.
     */
    public static WptRepository openExistingRepository(File aFile, FileInputProgressListener listener) throws ClassNotFoundException, IOException {
        WptRepository repo = openExistingRepository(aFile);

        repo.open(aFile, listener);

        return repo;
    }

    /**
     * Only picks and constructs the class; nothing is read or locked.
     */
    public static WptRepository openExistingRepository(File aFile) {
        WptRepository newRepo;

        if (ExtendedWptRepository.isExtendedRepository(aFile)) {
            newRepo = new ExtendedWptRepository(aFile);
        } else {
            newRepo = new WptRepository(aFile);
        }

        return newRepo;
    }

    /**
     * Same type choice as openExistingRepository; the file is neither read nor created here.
     */
    public static WptRepository createNewRepository(File aFile) {
        WptRepository newRepo;

        if (ExtendedWptRepository.isExtendedRepository(aFile)) {
            newRepo = new ExtendedWptRepository(aFile);
        } else {
            newRepo = new WptRepository(aFile);
        }

        return newRepo;
    }

    protected TrainerFile _trainer_file = new TrainerFile();
    protected File _source = null;
    /**
     * Read by shouldSaveOnShutdownClose; true by default.
     */
    private boolean _save_on_close = true;
    /**
     * Null means not yet decided; isWriteEnabled fills it in on first use.
     */
    private Boolean _write_mode = null;
    private FileLock _file_lock = null;
    /**
     * Shared by all instances in this JVM, keyed by canonical source path.
     */
    private static final HashMap<String, Exception> _who_locked_what = new HashMap();
    public static final String DEFAULT_FILE_EXTENSION = ".wpt";
    /**
     * Set per thread only while open reads the file, and read back by
     * isInRepositoryDeserialization.
     */
    protected static final ThreadLocal<WptRepository> DESERIALIZATION_IN_PROGRESS = new ThreadLocal<WptRepository>();
    
    public static boolean isInRepositoryDeserialization() {
         return DESERIALIZATION_IN_PROGRESS.get() != null;
    }
}
