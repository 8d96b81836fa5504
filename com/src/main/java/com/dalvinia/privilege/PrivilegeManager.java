/*
 * Keeps the in-memory list of license-backed PrivilegeSets and the license files behind them, and
 * answers privilege questions from that list. Sets enter either from the license folder on load or
 * from imported bytes (binary, Base64 text or zipped), which are parsed, checked against this
 * workstation, written to a uniquely named file, scheduled for background validation and given a
 * daemon expiry thread. Privilege checks pick the highest-version matching Privilege across all
 * sets and report the first failed condition as a numbered error. License-monitor conflict events
 * disable or destroy sets, and the resulting disabled events reach the current listener or are
 * queued until one is installed. The shared list is changed from caller threads, expiry threads
 * and event callbacks alike.
 */
package com.dalvinia.privilege;

import com.aldelix.crypto.Base64;
import com.aldelix.io.WPTFileUtilities;
import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.net.StreamUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jtools.crypto.DefaultJceProvider;
import jtools.jlm.model.SoftwareLicense;
import jtools.license.LicenseEvent;
import jtools.license.LicenseEventListener;
import jtools.license.LicenseMonitor;
import jtools.license.LicenseMonitorMemento;

/**
 * Implements LicenseEventListener so that announce() can register this manager with a
 * LicenseMonitor and receive its conflict and terminate events.
 */
public class PrivilegeManager implements LicenseEventListener, IPrivilegeManager
{
    /**
     * This class is a registry for PrivilegeSets and Privileges backed by
     * license files on disk.
     */

    public PrivilegeManager()
    {
        // With no folder set, only the in-memory operations (such as loadPrivilegeSet(Properties)
        // and the lookups) are usable, because getLicenseFolder and every file operation read this
        // path.
        _license_folder_path = null;
    }


    /**
     * Uses the provided location for license files.
     */
    public PrivilegeManager( SimpleFilePath i_folder )
    {
        // Rejecting null here makes a missing folder fail at construction instead of at the first
        // file access.
        if (i_folder == null)
            throw new NullPointerException();
        _license_folder_path = i_folder;

        try
        {
            // The created provider is thrown away at once, so only the effect of its constructor
            // counts; a failure is just logged and the manager is still built.
            new DefaultJceProvider();
        }
        catch (Exception e)
        {
            Debug.log.out("Unable to initialize preferred JCE provider", e);
        }
    }


    /**
     * Returns an unmodifiable view of the PrivilegeSets.
     */
    public Collection<PrivilegeSet> getPrivilegeSets()
    {
        // The view is backed by the live list, so later imports and removals show through it, but
        // callers cannot change the list through it.
        return Collections.unmodifiableList(_priv_sets);
    }


    /**
     * Removes the PrivilegeSet with the speficied serial. The backing
     * file is destroyed.
     */
    public void destroyPrivilegeSet(String serial)
    {
        // Removal goes through the iterator so the list can shrink during the loop, and every set
        // with the serial is removed, not only the first; a null serial throws
        // NullPointerException at equals.
        for (Iterator i = _priv_sets.iterator(); i.hasNext(); )
        {
            PrivilegeSet ps = (PrivilegeSet)i.next();
            if (serial.equals(ps.getSerial()))
            {
                // The reason is null, so the log entry for this path ends with "because: null".
                destroy(null, ps);
                i.remove();
            }
        }
    }


    /**
     * Annotates the license log and deletes the license file.
     */
    private void destroy(String reason, PrivilegeSet ps)
    {
        // The set is told to destroy itself before the log entry is written, so logging problems
        // never stop the destruction.
        ps.destroy(reason);

        PrintStream ps_out = null;
        try
        {
            // Opening in append mode adds one entry per destroyed set to license.log in the
            // license folder, which getLicenseFolder creates first if it is missing.
            FileOutputStream fos = new FileOutputStream(new File(getLicenseFolder(), "license.log"), true);
            ps_out = new PrintStream(fos);
            ps_out.print(DateUtil.toTimeDateString(System.currentTimeMillis()));
            ps_out.print(" destroyed PrivilegeSet: ");
            ps_out.print(ps.getSerial());
            ps_out.print(" (");
            ps_out.print(ps.getSource().getFile().getName());
            ps_out.print(") because: ");
            ps_out.println(reason);
            // The calling thread's stack trace is appended so the log shows which path removed the
            // license.
            ps_out.print(ThreadUtils.printCurrentStackTrace());
            ps_out.close();
        }
        catch (FileNotFoundException e)
        {
            // A log file that cannot be opened is only reported; the set has already been
            // destroyed and the caller is not told.
            Debug.log.out("PrivilegeSet.destroy()", e);
        }
        finally
        {
            if (ps_out != null)
                ps_out.close();
        }

        // With filing debug on, a fresh Exception is logged only to record a stack trace alongside
        // the serial.
        if (DEBUG_FILING)
            Debug.log.out("PrivilegeSet.destroy() - removed license " + ps.getSerial(), new Exception());
    }


    /**
     * Expries a license if it has expired. The license file will be deleted.
     */
    public boolean expireLicense(String serial)
    {
        // Returns false when the set has no expiration or its expiration is still now or later; an
        // expiration 1000 ms ahead gives false, one 1000 ms past goes on to removal.
        PrivilegeSet ps = getPrivilegeSet(serial);
        if (ps.getExpiration() == null || ps.getExpiration().getTime() >= System.currentTimeMillis())
            return false;
        // Removal goes through the shared instance from getInstance, and the expired listener
        // receives the set after it is gone from that list.
        getInstance().destroyPrivilegeSet(serial);
        Debug.log.out("PrivilegeManager.expireLicense() - license " + serial + " has expired.");
        if (_expired_listener != null)
            _expired_listener.licenseExpired(ps);
        return true;
    }


    /**
     * Returns the user license identifier.
     */
    public UUID getUserIdentifier()
        throws IdentifierLookupException
    {
        return UserIdentifier.getUserLicenseId();
    }


    /**
     * Destroys the licenses bound to the current user identifier and
     * wipes the identifier.
     */
    public void resetUserIdentifier()
        throws IdentifierLookupException
    {
        // The identifier is read once before the loop, so every set is compared against the old
        // id, and the id is wiped only after all matching sets are destroyed.
        UUID id = UserIdentifier.getUserLicenseId();
        Iterator<PrivilegeSet> i = _priv_sets.iterator();
        int count = 0;
        while (i.hasNext())
        {
            PrivilegeSet ps = i.next();
            if (id.equals(ps.getUserIdentifier()))
            {
                // Each match is removed from the list before its file is destroyed, and the count
                // of removed sets goes into the localized log message.
                i.remove();
                destroy(TextFactory.getText("PrivilegeManager.license_status_reset"), ps);
                count++;
            }
        }
        Debug.log.out(TextFactory.getText("PrivilegeManager.license_reset", new Object[]{Integer.valueOf(count)}));
        UserIdentifier.wipeId();
    }


    /**
     * Resolves the serial with getPrivilegeSet and builds the bundle from the set that it finds.
     */
    public ActivationBundle createActivationBundle(String serial)
        throws IdentifierLookupException, IOException
    {
        PrivilegeSet ps = getPrivilegeSet(serial);
        return createActivationBundle(ps);
    }


    public ActivationBundle createActivationBundle(PrivilegeSet ps)
        throws IdentifierLookupException, IOException
    {
        // The bundle combines the set's license file with the user license id, the
        // operating-system user name from the user.name property and the host name from
        // LicenseActivator.
        return new ActivationBundle(ps.getSource().getFile(),
                                         UserIdentifier.getUserLicenseId().toString(),
                                         System.getProperty("user.name"),
                                         LicenseActivator.getHostName());
    }


    /**
     * Imports a PrivilegeSet and returns the
     * PrivilegeSet instance. The privilege is also added to the collection of
     * PrivilegeSets maintained by this instance.
     *
     * The license is only imported if a license with the same id does not already exist and
     * it is not activated on a different workstation.
     */
    public PrivilegeSet importPrivilegeSet(ByteArrayBuffer bb)
        throws LicenseException
    {
        // Non-replacing import: a serial that is already loaded makes the private import throw
        // DuplicateLicenseImportException.
        return importPrivilegeSet(bb, false);
    }


    /**
     * Replaces a PrivilegeSet and returns the
     * PrivilegeSet instance.
     *
     * The existing instance (if it exists) is destroyed, including the
     * backing license file.
     */
    public PrivilegeSet replacePrivilegeSet(ByteArrayBuffer bb)
        throws LicenseException
    {
        // Replacing import: the duplicate check is skipped and the older set with the same serial
        // is destroyed once the new file is written.
        return importPrivilegeSet(bb, true);
    }


    /**
     * Every matching entry is tried even after a failure, and at most one exception is thrown at
     * the end; a duplicate error beats other license errors.
     */
    @SuppressWarnings({"unchecked"})
    private static void importZippedLicenses(IPrivilegeManager pm, File i_fp, List i_imported_privs)
        throws LicenseException, IOException
    {
        // Example: entries A fails with a plain LicenseException, B and C are duplicates; A is
        // saved first, B replaces it because it is a duplicate, C is ignored because a duplicate
        // is already saved, and B is thrown after the loop.
        LicenseException saved_ex = null;
        ZipFile license_zip = new ZipFile(i_fp);
        Enumeration licenses = license_zip.entries();
        while (licenses.hasMoreElements())
        {
            ZipEntry ze = (ZipEntry)licenses.nextElement();
            if (ze != null)
            {
                // Only entries whose names end in ".license", in any letter case, are imported;
                // other entries are skipped.
                if (ze.getName().toLowerCase().endsWith(PrivilegeManager.LICENSE_SUFFIX))
                {
                    // The entry's declared size is passed as the read size and the entry stream is
                    // closed after reading.
                    ByteArrayBuffer bab = StreamUtils.readAndClose((int)ze.getSize(), license_zip.getInputStream(ze));
                    try
                    {
                        importLicense(pm, bab, i_imported_privs);
                    }
                    catch (DuplicateLicenseImportException e)
                    {
                        if (!(saved_ex instanceof DuplicateLicenseImportException))
                        {
                            // save the first one so that the UI can prompt
                            saved_ex = e;
                        }
                    }
                    catch (LicenseException e)
                    {
                        if (saved_ex == null)
                        {
                            saved_ex = e;
                        }
                    }
                }
            }
        }
        // The archive is closed before the saved exception is rethrown, so sets imported from
        // earlier entries stay in the caller's list.
        license_zip.close();
        if (saved_ex != null)
        {
            throw saved_ex;
        }
    }


    @SuppressWarnings({"unchecked"})
    private static void importTextLicense(IPrivilegeManager pm, File i_fp, List i_imported_privs)
        throws LicenseException, IOException
    {
        // A text license is the Base64 form of the binary license, so after decoding it follows
        // the same path as a binary file.
        byte[] license_bytes = Base64.decode(FileUtilities.loadTextFile(i_fp));
        ByteArrayBuffer bab = new ByteArrayBuffer(license_bytes);
        importLicense(pm, bab, i_imported_privs);
    }


    @SuppressWarnings({"unchecked"})
    private static void importBinaryLicense(IPrivilegeManager pm, File i_fp, List i_imported_privs)
        throws LicenseException, IOException
    {
        ByteArrayBuffer bab = new ByteArrayBuffer(FileUtilities.loadFile(i_fp));
        importLicense(pm, bab, i_imported_privs);
    }


    /**
     * Goes through IPrivilegeManager's public non-replacing import, so a duplicate serial always
     * raises DuplicateLicenseImportException here.
     */
    private static void importLicense(IPrivilegeManager pm, ByteArrayBuffer bab, List i_imported_privs)
        throws LicenseException, RemoteException
    {
        try
        {
            PrivilegeSet imported_privs = pm.importPrivilegeSet(bab);
            // A null result adds nothing to the caller's list.
            if (imported_privs != null)
                i_imported_privs.add(imported_privs);
        }
        catch (DuplicateLicenseImportException e)
        {
            // The raw license bytes are attached to the duplicate error so the code that catches
            // it has what replacePrivilegeSet needs.
            e.setReplacementLicenseContent(bab);
            throw e;
        }
    }


    /**
     * Returns a list of the newly imported PrivilegeSet. The input file can be a binary, text, or ZIP file.
     */
    @SuppressWarnings("unchecked")
    public static List<PrivilegeSet> importPrivilegeSet(IPrivilegeManager pm, File input_file)
        throws LicenseException, IOException
    {
        // The format is chosen by the lower-cased file name: "Key.ZIP" is read as an archive,
        // "key.TXT" as Base64 text, and any other name as binary.
        List<PrivilegeSet> imported_privs = new LinkedList<PrivilegeSet>();
        String fn = input_file.getName().toLowerCase();
        if (fn.endsWith(PrivilegeManager.ZIP_LICENSE_SUFFIX))
            importZippedLicenses(pm, input_file, imported_privs);
        else if (fn.endsWith(".txt"))
            importTextLicense(pm, input_file, imported_privs);
        else
            importBinaryLicense(pm, input_file, imported_privs);
        return imported_privs;
    }


    public File getLicenseFolder()
    {
        // The folder is created on demand; the result of mkdirs is not checked, so a folder that
        // cannot be created is still returned.
        File result = _license_folder_path.getFile();
        if (!result.exists())
            result.mkdirs();
        return result;
    }


    /**
     * Loads all PrivilegeSets found in the license folder.
     */
    public void loadPrivilegeSets()
    {
        // Called only to make sure the folder exists before its children are listed.
        getLicenseFolder();

        Collection<SimpleFilePath> col = new LinkedList<SimpleFilePath>();
        // Collects the folder's children that the SuffixFilter matches for ".license".
        FilePath.addChildren(_license_folder_path, new SuffixFilter(LICENSE_SUFFIX), col);

        for (SimpleFilePath i_file_path : col)
        {
            // readPrivilegeSet returns null for a file it cannot parse, and addPrivilegeSet
            // returns false for null, so bad files are skipped without stopping the loop.
            PrivilegeSet license = readPrivilegeSet(i_file_path);
            addPrivilegeSet(license);
            // unreadable license files yield no PrivilegeSet
            if (license != null)
                scheduleLicenseExpirer(license);
        }

        // The volatile field is read once into a local so the null check and the call use the same
        // validator even if it changes meanwhile.
        LicenseValidator2 current_validator = _validator;
        if (current_validator != null)
            current_validator.scheduleBackgroundValidation(getPrivilegeSets(), Duration.NO_DELAY);
    }


    /**
     * Schedule license expiration
     */
    public void scheduleLicenseExpirer(PrivilegeSet i_license)
    {
        // Sets without an expiration get no thread; each expiring set gets its own daemon thread,
        // which does not keep the JVM running.
        if (i_license.getExpiration() != null)
        {
            Thread t = new Thread(new LicenseExpirer(i_license));
            t.setDaemon(true);
            t.start();
        }
    }


    /**
     * An inner class so run can call expireLicense on the manager that created it; serial and
     * expiration are copied when it is built.
     */
    class LicenseExpirer implements Runnable
    {
        LicenseExpirer(PrivilegeSet i_priv_set)
        {
            _serial = i_priv_set.getSerial();
            _expiration = i_priv_set.getExpiration();
        }

        public void run()
        {
            if (_expiration == null)
                return;
            try
            {
                /**
                 * sleep the time reamaining until expiration (at least a minute) then give
                 * ourselves a few extra seconds due to some overhead processing.
                 */
                long cd = Math.max(_expiration.getTime() - System.currentTimeMillis(), 60000L) + 5000;
                // Sleeps until the expiration plus 5000 ms, with a floor of 60000 ms: an
                // expiration 10 minutes ahead gives 605000 ms, one already passed gives 65000 ms.
                Thread.sleep(cd);

                // Mode listeners are notified before expireLicense removes the set.
                ApplicationMode.getInstance().notifyNewMode();

                // expireLicense checks the time again and removes the set only if its expiration
                // has passed.
                expireLicense(_serial);
            }
            catch (InterruptedException e)
            {
            }
        }

        String _serial;
        Date _expiration;
    }


    /**
     * Checks that the provided PrivilegeSet is not stored in a user identifier
     * file containing an identifier that is different from this workstation.
     */
    private static void validatePrivilegeSet(PrivilegeSet ps)
        throws LicenseException
    {
        try
        {
            // A set activated on a different workstation is rejected with a message naming the
            // user and host it was activated for.
            if (UserIdentifier.isActivatedOnDifferentWorkstation(ps))
            {
                throw new LicenseException(TextFactory.getText("PrivilegeManager.license_already_activated",
                                                                                       new Object[]{ps.getActivatedUserName(), ps.getActivatedHostName()}));
            }
        }
        catch (IdentifierLookupException e)
        {
            // A failed identifier lookup is also turned into a LicenseException, so callers only
            // have to handle one exception type.
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_verify_activation", new Object[]{e.getLocalizedMessage(), e}));
        }
    }


    /**
     * Adds a PrivilegeSet to the internal list.
     */
    private boolean addPrivilegeSet(PrivilegeSet i_priv_set)
    {
        // Null stands for an unreadable file and is not added.
        if (i_priv_set == null)
            return false;

        try
        {
            // A failed workstation check does not keep the set out: it is disabled through
            // cancelPrivileges and still added to the list.
            validatePrivilegeSet(i_priv_set);
        }
        catch (LicenseException e)
        {
            // Passing false makes cancelPrivileges disable the set instead of destroying it, and
            // its event goes to the current disabled listener, which at startup is the queueing
            // dispatcher.
            cancelPrivileges(e.getMessage(), i_priv_set, false, e);
        }
        return _priv_sets.add(i_priv_set);
    }


    /**
     * Any exception while reading, including a runtime one, is logged and gives null instead of
     * propagating.
     */
    public static PrivilegeSet readPrivilegeSet(SimpleFilePath i_file_path)
    {
        PrivilegeSet result;
        try
        {
            File file = i_file_path.getFile();
            if (DEBUG_FILING)
                Debug.log.out("PrivilegeManager.readPrivilegeSet: loading privileges from " + file.getAbsolutePath());
            result = PrivilegeSet.fromLicenseFile(i_file_path);
        }
        catch (Exception e)
        {
            result = null;
            Debug.log.out("PrivilegeManager.readPrivilegeSet() - ", e);
        }
        return result;
    }


    /**
     * Reads the license properties from the specified license stream.
     */
    public static Properties readProperties(InputStream in)
        throws IOException, ClassNotFoundException
    {
        // A stream that is not buffered is wrapped with a 1024-byte buffer before parsing.
        if (!(in instanceof BufferedInputStream))
            in = new BufferedInputStream(in, 1024);
        // The license is decoded with PrivilegeSet's _pk and _ek, and the stream is closed here,
        // so callers must not reuse it.
        final SoftwareLicense license = SoftwareLicense.createSoftwareLicense(PrivilegeSet._pk, PrivilegeSet._ek, in);
        in.close();
        return license.getLicenseProperties();
    }


    /**
     * Adds the set from properties only to memory: no file, workstation check, expiry thread or
     * validation is set up, and a ParseException adds nothing.
     */
    public void loadPrivilegeSet(Properties i_props)
        throws ParseException
    {
        final PrivilegeSet lc = new PrivilegeSet(i_props);
        _priv_sets.add(lc);
    }


    /**
     * Registers for license events and announces the licenses that are not deactivated.
     */
    public void announce(LicenseMonitor i_lm)
        throws IOException
    {
        // The listener is registered before the announcement is sent, so conflict replies to it
        // reach this manager.
        i_lm.addLicenseEventListener(this);

        List<LicenseMonitorMemento> l_licenses = new ArrayList<LicenseMonitorMemento>(_priv_sets.size());
        String hn;
        try
        {
            // getHostAddress gives the local IP address text; when the local host cannot be
            // resolved, "localhost" is used instead.
            hn = InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e)
        {
            Debug.log.out("Unable to determine hostname");
            hn = "localhost";
        }
        for (PrivilegeSet ps : _priv_sets)
        {
            if (ps.isDeactivated())
                continue;
            // Deactivated sets are left out; the last argument is true for site or demo sets.
            l_licenses.add(new LicenseMonitorMemento("CONTROLLER", hn, "0", ps.getSerial(), ps.isSite() || ps.isDemo()));
        }
        i_lm.addMementos(l_licenses);

        // The mementos are added before the announcement is sent so that it includes them.
        i_lm.sendAnnouncement();
    }


    /**
     * A live iterator over the list; removing through it takes the set out of memory but leaves
     * its license file in place.
     */
    public Iterator<PrivilegeSet> listPrivilegeSets()
    {
        return _priv_sets.iterator();
    }


    public int getNumberPrivilegeSets()
    {
        return _priv_sets.size();
    }


    /**
     * Linear search that returns the first set with the serial, or null when none matches; a null
     * serial throws NullPointerException.
     */
    public PrivilegeSet getPrivilegeSet(String i_serial)
    {
        for (PrivilegeSet ps : _priv_sets)
        {
            if (i_serial.equals(ps.getSerial()))
            {
                return ps;
            }
        }
        return null;
    }


    /**
     * Indexes the list in its current order and throws IndexOutOfBoundsException for an index
     * outside 0 to size-1.
     */
    public PrivilegeSet getPrivilegeSet(int i)
    {
        return _priv_sets.get(i);
    }


    /**
     * Returns null if the privilege check passes, otherwise a DetailedError is returned indicating
     * the nature of the failure.
     */
    public DetailedError checkPrivilege( String i_privilege_name, int hc_version, boolean requireCloud )
    {
        // Checks run in a fixed order and the first one that fails decides the error code, so
        // reordering them changes the code callers see.
        if (_disable_all)
        {
            return new PrivilegeDeniedError( 5, Privileges.getPrivilegeDescription(i_privilege_name));
        }
        if (_priv_sets.size() == 0)
        {
            return new PrivilegeDeniedError(0, Privileges.getPrivilegeDescription(i_privilege_name));
        }

        // Can return an invalid privilege when no valid one exists; the checks below then report
        // why it fails.
        Privilege privilege = getGreatestPrivilege( i_privilege_name, requireCloud );

        if (privilege == null)
        {
            return new PrivilegeDeniedError(1, Privileges.getPrivilegeDescription(i_privilege_name));
        }
        if (!privilege.isEnabled())
        {
            return new PrivilegeDeniedError(4, Privileges.getPrivilegeDescription(i_privilege_name));
        }
        // Example: version 3 with minimum 2 fails here with code 2 for hc_version 4, and fails
        // below with code 6 for hc_version 1; hc_version 3 passes both checks.
        if (privilege.getVersion() < hc_version)
        {
            return new PrivilegeDeniedError(2, Privileges.getPrivilegeDescription(i_privilege_name));
        }
        if (privilege.getMininumVersion() > hc_version)
        {
            return new PrivilegeDeniedError(6, Privileges.getPrivilegeDescription(i_privilege_name));
        }

        if (privilege.isExpired())
        {
            return new PrivilegeDeniedError(3, Privileges.getPrivilegeDescription(i_privilege_name));
        }

        if (privilege.isDeactivated())
            return new PrivilegeDeniedError(8, Privileges.getPrivilegeDescription(i_privilege_name));

        return null;
    }


    public boolean hasNextVersionLicense()
    {
        // Example: with a current version of 5000, the target is 6000, so a set at 6000 or higher
        // returns true and one at 5999 does not.
        int vhc = CurrentLicenseVersion.get() + MINOR_VERSION_INCREMENT;
        for (PrivilegeSet ps : _priv_sets)
        {
            if (ps.getVersion() >= vhc)
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Any valid privilege wins over any invalid one whatever their versions; within each group the
     * higher version wins and ties keep the earlier set.
     */
    public Privilege getGreatestPrivilege( String i_privilege_name, boolean requireCloud )
    {
        Privilege bestValid = null;
        Privilege bestInvalid = null;
        for (PrivilegeSet ps : _priv_sets)
        {
            Privilege p = ps.getPrivilege(i_privilege_name);
            if (p != null)
            {
                if (requireCloud)
                {
                    // With requireCloud, a set counts only if it also holds a privilege named
                    // "dynamic".
                    if( ps.getPrivilege("dynamic") == null )
                    {
                        continue;
                    }
                }

                if (p.isValid())
                {
                    if (bestValid == null)
                    {
                        bestValid = p;
                    }
                    else if (bestValid.getVersion() < p.getVersion())
                    {
                        bestValid = p;
                    }
                }
                else
                {
                    if (bestInvalid == null)
                    {
                        bestInvalid = p;
                    }
                    else if (bestInvalid.getVersion() < p.getVersion())
                    {
                        bestInvalid = p;
                    }
                }
            }
        }
        // Example: a valid version 3 and an invalid version 7 give the version 3 privilege; with
        // only invalid ones, the highest invalid is returned; with no matches, null.
        if (bestValid != null)
        {
            return bestValid;
        }
        return bestInvalid;
    }

    /**
     * Only sets whose "loadtest" privilege is valid are considered, and the "dynamic" check runs
     * after the version comparison for each set.
     */
    public PrivilegeSet getValidLoadtestPrivilegeSet()
    {
        PrivilegeSet bestValid = null;
        for (PrivilegeSet ps : _priv_sets)
        {
            Privilege p = ps.getPrivilege( "loadtest" );
            if (p != null )
            {
                if( p.isValid())
                {
                    if( bestValid == null)
                    {
                        bestValid = ps;
                    }
                    else if( bestValid.getVersion() < ps.getVersion())
                    {
                        bestValid = ps;
                    }
                    // Example in list order: A v5 without "dynamic" becomes best; B v3 with
                    // "dynamic" then replaces it here; C v7 without "dynamic" replaces B on
                    // version, and this check keeps C because C lacks "dynamic".
                    if (bestValid.getPrivilege("dynamic") == null)
                    {
                        if (ps.getPrivilege("dynamic") != null)
                            bestValid = ps;
                    }
                }
            }
        }
        return bestValid;
    }

    /**
     * Returns every matching privilege in list order, including invalid ones, and an empty list
     * when nothing matches.
     */
    public ArrayList<Privilege> getPrivileges( String i_privilege_name, boolean requireCloud )
    {
        ArrayList<Privilege> list = new ArrayList<Privilege>();
        for (PrivilegeSet ps : _priv_sets)
        {
            if( requireCloud )
            {
                if( ps.getPrivilege( "dynamic" ) == null )
                {
                    continue;
                }
            }
            Privilege p = ps.getPrivilege(i_privilege_name);
            if( p != null )
                list.add(p);
        }
        return list;
    }


    /**
     * License summary types, indexes into LICENSE_SUMMARY_NAMES.
     */
    public static final int LICENSE_SUMMARY_NONE = 0;
    /**
     * getLicenseSummaryType returns only 1 or 5 of these values.
     */
    public static final int LICENSE_SUMMARY_DEMO = 1;
    public static final int LICENSE_SUMMARY_LICENSED = 2;
    public static final int LICENSE_SUMMARY_LITE = 3;
    public static final int LICENSE_SUMMARY_STANDARD = 4;
    public static final int LICENSE_SUMMARY_PRO = 5;

    public static final String[] LICENSE_SUMMARY_NAMES = {"free", "demo", "licensed", "lite", "standard", "pro"};


    /**
     * No sets gives 1 (demo); otherwise a non-null result from getLoadTestPrivileges gives 5
     * (pro), and a null one gives 1.
     */
    public int getLicenseSummaryType()
    {
        if (_priv_sets.size() == 0)
        {
            return LICENSE_SUMMARY_DEMO;
        }

        if (getLoadTestPrivileges() != null)
        {
            return LICENSE_SUMMARY_PRO;
        }

        return LICENSE_SUMMARY_DEMO;
    }


    public String getLicenseSummaryTypeDescription()
    {
        // Example: type 5 maps to "pro", type 1 to "demo".
        return LICENSE_SUMMARY_NAMES[getLicenseSummaryType()];
    }


    /**
     * Each set gets a 1-based heading "license #n", then its long summary, each followed by a
     * newline.
     */
    public String getSummary()
    {
        StringBuffer buf = new StringBuffer();

        int n_License_Sets = getNumberPrivilegeSets();
        for (int i = 0; i < n_License_Sets; i++)
        {
            PrivilegeSet privilegeSet = getPrivilegeSet(i);
            buf.append("license #");
            buf.append(i + 1);
            buf.append("\n");
            buf.append(privilegeSet.getLongSummary());
            buf.append("\n");
        }
        return buf.toString();
    }


    /**
     * On the first call the manager is built over the "licenses" folder under the preferences
     * folder and loaded from disk; later calls return the same object.
     */
    public static PrivilegeManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new PrivilegeManager(new FilePath(WPTFileUtilities.PREFS_FOLDER_PATH, LICENSE_FOLDER));
            _instance.loadPrivilegeSets();
        }
        return _instance;
    }


    /**
     * Installs the given manager as the shared instance; passing null makes the next getInstance
     * rebuild and reload from disk.
     */
    public static void resetInstance(PrivilegeManager obj)
    {
        PrivilegeManager._instance = obj;
    }


    /**
     * Removes the PrivilegeSet and destroys its license file.
     */
    public void removePrivilegeSet(PrivilegeSet i_priv_set, String i_reason)
    {
        // The file is destroyed only if the set was in the list; remove matches with equals.
        if (_priv_sets.remove(i_priv_set))
            destroy(i_reason, i_priv_set);
    }


    public void announceReceived(LicenseEvent i_event)
    {
    }


    public void demoStarted(LicenseEvent i_event)
    {
    }


    public void demoConflictDiscovered(LicenseEvent i_event)
    {
    }


    public void conflictDiscovered(LicenseEvent i_event)
    {
        // Conflicts and terminate messages are handled the same way.
        disablePrivileges(i_event.getMemento());
    }


    public void terminateReceived(LicenseEvent i_event)
    {
        disablePrivileges(i_event.getMemento());
    }


    private void disablePrivileges(LicenseMonitorMemento i_memento)
    {
        for (PrivilegeSet ps : _priv_sets)
        {
            // The memento's license string is matched against each set's serial.
            if (ps.getSerial().equals(i_memento.getLicense()))
            {
                // synchronize with license validation and check the status
                synchronized (ps)
                {
                    // The status decides what happens: a set that was already INVALID is removed
                    // and destroyed with a null reason, any other set is disabled with a message
                    // naming the conflicting address.
                    boolean was_invalid = ps.getValidationStatus() == ValidationStatus.INVALID;

                    String reason;
                    if (was_invalid)
                    {
                        // no reason if the license was already invalidated
                        reason = null;
                    }
                    else
                    {
                        reason = TextFactory.getText("PrivilegeManager.license_broadcast_detected", new Object[]{i_memento.getAddress()});
                    }

                    cancelPrivileges(reason, ps, was_invalid, null);

                    // The set is told about the conflict after cancellation, whichever branch was
                    // taken.
                    ps.notifyConflictDetected();
                }
            }
        }
    }


    /**
     * Called when a broadcast or other event indicates that one of this controller's
     * licenses is in use elsewhere.
     * <p/>
     * A license that was already invalid is removed and destroyed, otherwise it is disabled.
     * The disabled listener is then notified.
     */
    public void cancelPrivileges(String i_reason, PrivilegeSet i_priv_set, boolean i_invalid_before, Exception i_validation_error)
    {
        Debug.log.out("PrivilegeManager.cancelPrivileges(): cancelling " + i_priv_set.getSerial() + ", reason=" + i_reason);
        // Early returns skip the listener, so a conflict for a set that is already uninstalled or
        // already disabled sends no further event.
        if (i_invalid_before)
        {
            if (!i_priv_set.isInstalled())
                return;

            _priv_sets.remove(i_priv_set);
            destroy(i_reason, i_priv_set);
        }
        else
        {
            if (!i_priv_set.isEnabled())
                return;
            i_priv_set.disable(i_reason);
        }
        // The disabled listener is never null: it starts as a queueing dispatcher and the setter
        // rejects null.
        _disabled_listener.licenseDisabled(new LicenseDisabledEvent(i_reason, i_priv_set, i_validation_error));
    }


    /**
     * When true, failed license announcements are logged.
     */
    public static boolean _debug_on_announce_failure = false;


    public void licenseAnnouncementFailed(Exception e)
    {
        // Failures are logged only while the static flag is set; otherwise they are silently
        // dropped.
        if (_debug_on_announce_failure)
        {
            String msg = TextFactory.getText("PrivilegeManager.license_broadcast_failed", new Object[]{e.getLocalizedMessage()});
            Debug.log.out("PrivilegeManager.licenseAnnouncementFailed() - " + msg);
        }
    }


    /**
     * Hunts for valid privilege sets.
     */
    private List<PrivilegeSet> getValidPrivilegeSets()
    {
        // Keeps the list order and includes only sets that pass every condition in
        // checkPrivilegeSet.
        List<PrivilegeSet> valid_privilege_sets = new ArrayList<PrivilegeSet>();
        for (PrivilegeSet privilege_set : _priv_sets)
        {
            if (checkPrivilegeSet(privilege_set))
            {
                valid_privilege_sets.add(privilege_set);
            }
        }
        return valid_privilege_sets;
    }


    public long numberOfValidLoadTesterLicenses()
    {
        return getPrivilegeSetsSupportingLoadTest().size();
    }


    private List<PrivilegeSet> getPrivilegeSetsSupportingLoadTest()
    {
        List<PrivilegeSet> privilege_sets_supporting_load_test = new ArrayList<PrivilegeSet>();
        for (PrivilegeSet valid_privilege_set : getValidPrivilegeSets())
        {
            // A set supports load testing only when its load-test privileges allow more than zero
            // users.
            if (LoadTestPrivileges.getLoadTestPrivileges(valid_privilege_set).getMaxUsers() > 0)
            {
                privilege_sets_supporting_load_test.add(valid_privilege_set);
            }
        }
        return privilege_sets_supporting_load_test;
    }


    /**
     * The first supporting set in list order is chosen, and the list is rebuilt on each call.
     */
    public PrivilegeSet getLoadTestPrivilegeSet()
    {
        List<PrivilegeSet> privilege_sets_supporting_load_test = getPrivilegeSetsSupportingLoadTest();
        if (privilege_sets_supporting_load_test.size() > 0)
        {
            return privilege_sets_supporting_load_test.get(0);
        }
        else
        {
            return null;
        }
    }


    /**
     * Returns the LoadTestPrivileges of the first valid load test license, or the demo privileges if there is none.
     */
    public ILoadTestPrivileges getLoadTestPrivileges()
    {
        // getLoadTestPrivilegeSet runs twice here, and each run scans the list again.
        if (getLoadTestPrivilegeSet() != null)
        {
            return LoadTestPrivileges.getLoadTestPrivileges(getLoadTestPrivilegeSet());
        }
        else
        {
            return LoadTestPrivileges.getDemoLoadTestPrivileges();
        }
    }

    private List<PrivilegeSet> getPrivilegeSetsSupportingFunctionalTest()
    {
        List<PrivilegeSet> privilege_sets_supporting_functional_test = new ArrayList<PrivilegeSet>();
        for (PrivilegeSet valid_privilege_set : getValidPrivilegeSets())
        {
            // A set supports functional testing only when its functional-test privileges include
            // the test-suite privilege.
            if (FunctionalTestPrivileges.getFunctionalTestPrivileges(valid_privilege_set).hasTestSuitePrivilege())
            {
                privilege_sets_supporting_functional_test.add(valid_privilege_set);
            }
        }
        return privilege_sets_supporting_functional_test;
    }


    public PrivilegeSet getFunctionalTestPrivilegeSet()
    {
        List<PrivilegeSet> privilege_sets_supporting_functional_test = getPrivilegeSetsSupportingFunctionalTest();
        if (privilege_sets_supporting_functional_test.size() > 0)
        {
            return privilege_sets_supporting_functional_test.get(0);
        }
        else
        {
            return null;
        }
    }


    /**
     * Returns the first valid functional-test set's privileges, or the demo privileges when there
     * is none.
     */
    public IFunctionalTestPrivileges getFunctionalTestPrivileges()
    {
        if (getFunctionalTestPrivilegeSet() != null)
        {
            return FunctionalTestPrivileges.getFunctionalTestPrivileges(getFunctionalTestPrivilegeSet());
        }
        else
        {
            return FunctionalTestPrivileges.getDemoFunctionalTestPrivileges();
        }
    }


    /**
     * Just someplace to validate a PrivilegeSet.
     */
    private static boolean checkPrivilegeSet(PrivilegeSet privilege_set)
    {
        // A set is valid only if it is non-null, enabled, not obsolete, not future-restricted, not
        // expired and not deactivated; the first failing condition gives false.
        if (privilege_set == null)
        {
            return false;
        }
        if (!privilege_set.isEnabled())
        {
            return false;
        }
        if (privilege_set.isObsolete())
        {
            return false;
        }
        if (privilege_set.isFutureRestricted())
        {
            return false;
        }
        if (privilege_set.isExpired())
        {
            return false;
        }
        if (privilege_set.isDeactivated())
        {
            return false;
        }
        return true;
    }


    /**
     * Imports a new PrivilegeSet and returns a PrivilegeSet instance with a source.
     * <p/>
     * If a license with the same serial number already exists, an exception is thrown.
     * However, if the replace flags is set to true, the existing instance is destroyed
     * along with it's source file.
     */
    private PrivilegeSet importPrivilegeSet(ByteArrayBuffer bb, boolean i_replace)
        throws LicenseException
    {
        // read the prive set
        PrivilegeSet ps;
        try
        {
            // Any parse failure, checked or runtime, becomes one "invalid license"
            // LicenseException with the cause kept.
            InputStream in = ByteArrayBufferBlock.getInputStream(bb);
            Properties props = readProperties(in);
            ps = new PrivilegeSet(props);
        }
        catch (Exception e)
        {
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_invalid_license"), e);
        }

        if (DEBUG_FILING)
        {
            StringBuilder text = new StringBuilder();
            text.append("PrivilegeManager.importLicense() - importing license serial=").append(ps.getSerial()) ;
            // In replace mode the debug message also names the file of the set being replaced, if
            // one is loaded.
            if (i_replace)
            {
                SimpleFilePath source_path = null;
                String serial = ps.getSerial();
                PrivilegeSet existing_priv_set = getPrivilegeSet(serial);
                if (existing_priv_set != null)
                    source_path = existing_priv_set.getSource();

                if (source_path != null)
                    text.append(", and replacing file=").append(source_path.getFile().getAbsolutePath());
            }

            Debug.log.out(text.toString());
        }

        // validate it's the right workstation
        validatePrivilegeSet(ps);

        // ensure we won't overwrite another license file unless the user has explicitly
        // selected an import action that will replace
        if (!i_replace)
        {
            // The duplicate error carries both the loaded set and the new one, and nothing has
            // been written to disk at this point.
            PrivilegeSet eps = getPrivilegeSet(ps.getSerial());
            if (eps != null)
            {
                throw new DuplicateLicenseImportException(TextFactory.getText("PrivilegeManager.error_duplicate_license",
                                                                                                  new Object[]{ps.getSerial()}),
                                                               eps,
                                                               ps);
            }
        }

        // create a uniquely named disk file that will hold our privilege
        SimpleFilePath sp;
        File fi;
        FileOutputStream fos;
        try
        {
            File fl = getLicenseFolder();
            // The file name is built from the serial and ".license" and made unique within the
            // license folder, so an older file with the same serial is never overwritten.
            sp = new FilePath(_license_folder_path, FileUtilities.createUniqueFileName(ps.getSerial(), LICENSE_SUFFIX, new File[]{fl}));
            fi = sp.getFile();
            // If the chosen name still exists, it is reported as a file-generation
            // LicenseException instead of being overwritten.
            if (fi.exists())
            {
                throw new IOException("Filesystem would not assign unique name to unique file");
            }

            if (DEBUG_FILING)
                Debug.log.out("PrivilegeManager.replaceLicense() - replacement license at " + fi.getAbsolutePath());

            fos = new FileOutputStream(fi);
        }
        catch (IOException e)
        {
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_generating_file"), e);
        }

        IOException last_exception = null;
        try
        {
            // Only the first getDataLength bytes of the backing array are written, since the array
            // can be longer than the data.
            fos.write(bb.peekByteArray(), 0, bb.getDataLength());
        }
        catch (IOException ex)
        {
            last_exception = ex;
        }
        finally
        {
            try
            {
                fos.close();
            }
            catch (IOException ex)
            {
                // When both the write and the close fail, the write's exception is the one
                // reported.
                if (last_exception == null)
                {
                    last_exception = ex;
                }
            }
        }
        // On any write or close failure the partial file is deleted before the error is thrown,
        // and the set is not added to the list.
        if (last_exception != null)
        {
            // remove the possibly corrupted license file
            fi.delete();
            throw new LicenseException(TextFactory.getText("PrivilegeManager.error_saving_license"), last_exception);
        }

        // record where the license file of the priv set is stored
        ps.setSource(sp);

        // after replacing a license, try to destroy the one it replaced.
        if (i_replace)
            destroyPrivilegeSet(ps.getSerial());

        // finally add the privilegeset to the list
        _priv_sets.add(ps);

        LicenseValidator2 validator = _validator;
        if (validator != null)
        {
            // validate the imported license in the background
            validator.scheduleBackgroundValidation(Collections.singleton(ps), IMPORTED_LICENSE_VALIDATION_DELAY);
        }

        // Expiry is scheduled only after the set is in the list, because expireLicense finds it
        // there by serial.
        scheduleLicenseExpirer(ps);

        ApplicationMode.getInstance().notifyNewMode();

        return ps;
    }

    /**
     * Imported sets wait 25 minutes before background validation, while sets loaded at startup are
     * validated with no delay.
     */
    private static final Duration IMPORTED_LICENSE_VALIDATION_DELAY = new Duration(25, Duration.Unit.MINUTES);

    /**
     * The collection of Privileges contained in this session.
     */
    private ArrayList<PrivilegeSet> _priv_sets = new ArrayList<PrivilegeSet>();

    /**
     * If true, checkPrivilege will always fail.
     */
    private boolean _disable_all = false;

    /**
     * Starts as a dispatcher that queues disabled events raised before a real listener is
     * installed, such as those from loadPrivilegeSets.
     */
    private volatile LicenseDisabledListener _disabled_listener = new PostponedLicenseDisabledDispatcher();
    private volatile LicenseExpiredListener _expired_listener = null;

    private volatile LicenseValidator2 _validator = null;

    /**
     * This class takes care of the problem of loading licenses before
     * the license change listeners get installed: events are queued until
     * a replacement listener is set.
     */
    public static class PostponedLicenseDisabledDispatcher implements LicenseDisabledListener
    {
        /**
         * Every event is queued first; once a replacement exists, the whole queue is delivered to
         * it in arrival order.
         */
        public void licenseDisabled(LicenseDisabledEvent i_disabled_event)
        {
            _events.offer(i_disabled_event);
            if (_replacement_listener != null)
                replaceListener(_replacement_listener);
        }


        /**
         * Stores the replacement and drains the queue into it, so events queued before this call
         * are delivered now and later events go straight through licenseDisabled.
         */
        public void replaceListener(LicenseDisabledListener i_replacement)
        {
            _replacement_listener = i_replacement;
            for(LicenseDisabledEvent disabled_event; (disabled_event = _events.poll()) != null; )
            {
                i_replacement.licenseDisabled(disabled_event);
            }
        }


        private volatile LicenseDisabledListener _replacement_listener = null;

        private final Queue<LicenseDisabledEvent> _events = new ConcurrentLinkedQueue<LicenseDisabledEvent>();
    }


    /**
     * The field is swapped under the lock, and the old listener's replaceListener runs outside it
     * so queued events reach the new listener; example: the first call drains the startup
     * dispatcher's queue.
     */
    public void setLicenseDisabledListener(LicenseDisabledListener i_disable_listener)
    {
        if (i_disable_listener == null)
            throw new NullPointerException();
        LicenseDisabledListener current;
        synchronized (this)
        {
            current = _disabled_listener;
            _disabled_listener = i_disable_listener;
        }
        try
        {
            current.replaceListener(i_disable_listener);
        }
        catch (RuntimeException e)
        {
            // If handing over to the new listener throws a RuntimeException, the old listener is
            // restored before the exception is rethrown.
            _disabled_listener = current;
            throw e;
        }
    }


    public void setLicenseExpiredListener(LicenseExpiredListener i_expired_listener)
    {
        _expired_listener = i_expired_listener;
    }


    /**
     * Returns list of PrivilegeSets without a hard expiration whose support period ends within 30 days.
     */
    public List<PrivilegeSet> getExpiringSupportLicenses()
    {
        // Only sets without a hard expiration are checked, and each must have a support end from
        // now up to but not including 30 days ahead.
        ArrayList<PrivilegeSet> list = new ArrayList<PrivilegeSet>();
        long now = System.currentTimeMillis();

        // this feature only applies to license without a hard expiration
        // which means we have to look at license support expiration instead.
        long TIME_BEFORE_NOTIFY = 30L * 24 * 60 * 60 * 1000;
        for (PrivilegeSet pv : _priv_sets)
        {
            if (pv.getExpiration() != null)
                continue;

            Date support_exp = pv.getSupportExpiration();
            if (support_exp != null)
            {
                long exp_time = support_exp.getTime() - now;
                // Example: a support end 10 days ahead is included, 31 days ahead is not, and one
                // in the past gives a negative difference and is left out.
                if (exp_time < TIME_BEFORE_NOTIFY && exp_time >= 0)
                {
                    list.add(pv);
                }
            }
        }

        return list;
    }


    /**
     * Among non-subscription sets with a future expiration, returns the one that expires first,
     * keeping the earlier set on a tie, or null when there is none.
     */
    public PrivilegeSet getNextExpiringTemporaryLicense()
    {
        PrivilegeSet result = null;
        for (PrivilegeSet pv : _priv_sets)
        {
            if (!pv.isSubscription())
            {
                Date substance_exp = pv.getExpiration();
                if( substance_exp == null )
                    continue;

                // ignore the license if it has already expired, theoreticall until the natural
                // clean up timer picks it up it may still be in the list of licenses
                if ( substance_exp.getTime() < System.currentTimeMillis())
                    continue;

                if (result == null)
                    result = pv;
                else if (pv.getExpiration().getTime() < result.getExpiration().getTime())
                    result = pv;
            }
        }
        return result;
    }

    public SupportStatus<SupportForm> getActiveSupportStatus()
    {
        return getBestSupportStatus(getPrivilegeSets());
    }


    /**
     * Returns the support status that has the best service level.
     */
    public static SupportStatus<SupportForm> getBestSupportStatus(Collection<PrivilegeSet> in_priv_sets)
    {
        // The baseline is COMMUNITY when there is at least one set and DEMO when the collection is
        // empty, so an empty collection returns DEMO.
        SupportStatus<SupportForm> result = new SupportStatus<SupportForm>(SupportForm.COMMUNITY, null, null);
        if (in_priv_sets.size() == 0)
        {
            result = new SupportStatus<SupportForm>(SupportForm.DEMO, null, null);
        }

        for (PrivilegeSet privilegeSet : in_priv_sets)
        {
            if (!privilegeSet.isEnabled())
            {
                continue;
            }
            SupportStatus<SupportForm> n_sla_status = privilegeSet.getSupportStatus();
            // Disabled sets are skipped, and a status replaces the current best only if it
            // compares strictly greater, so on a tie the earlier one is kept.
            if (n_sla_status.compareTo(result) > 0)
            {
                result = n_sla_status;
            }
        }
        return result;
    }


    /**
     * Latches the primary directory in the filesystem, where licenses for this instance are maintained.
     */
    private final SimpleFilePath _license_folder_path;

    /**
     * Shared instance created by getInstance and replaced by resetInstance.
     */
    private static PrivilegeManager _instance = null;

    /**
     * Subfolder under "Prefs" that we will use to store license files in.
     */
    private static final String LICENSE_FOLDER = "licenses";

    public static final String LICENSE_SUFFIX = ".license";

    public static final String ZIP_LICENSE_SUFFIX = ".zip";

    /**
     * Amount by which the stored license version grows per minor version.
     */
    private static final int MINOR_VERSION_INCREMENT = 1000;


    /**
     * When DEBUG_FILING is true, file operation that involve a license will be reported
     * to the event log.
     */
    public static boolean DEBUG_FILING = DebugProperties.getDebugState("PrivilegeManager.filing");

    public static final String DEMO_LICENSE_PREFIX = "demo-";

    /**
     * A new random UUID is generated each time the class loads, so this name changes from one run
     * to the next.
     */
    public static final String DEMO_LICENSE = DEMO_LICENSE_PREFIX + UUID.randomUUID().toString();
}
