package com.dalvinia.filing;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.io.LimitedInputSubStream;
import com.aldelix.io.ObjectInputToStreamAdapter;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.util.FileUtilities;

import java.io.EOFException;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

/**
 * Supports transferring files over the wire, primarily targeted towards RMI, but still generic. Supports possible
 * redirection of the incoming file for security or convenience.
 *
 */
public class SerializableFile implements Externalizable {
    /** Default constructor. Needed for externalizable */
    public SerializableFile() {
    }

    /**
     * Constructor.
     *
     * @param path
     *            source and destination to use (if destination transformed path is used to read)
     */
    public SerializableFile(IFilePath path) {
        this(path, path);
    }

    /**
     * Constructor.
     *
     * @param source
     *            source file to read
     * @param destination
     *            destination file
     */
    public SerializableFile(IFilePath source, IFilePath destination) {
        if (source == null || destination == null) {
            throw new NullPointerException();
        }
        _local_file_path = source;
        _remote_file_path = destination;
    }

    /**
     * Set the listener
     *
     * @param listener
     *            listener to set
     */
    public void setListener(FileInputProgressListener listener) {
        _listener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // write the version, so the reader can reject an incompatible format
        out.writeLong(serialVersionUID);

        /*
         * Write the meta data describing the file
         *
         * NOTE: force checksums OFF!!!
         */
        FileMetaInfo metaInfo = FileMetaInfo.createWithoutChecksums(_local_file_path);
        // The receiver uses the announced length to bound how much file data it reads.
        out.writeObject(metaInfo);
        // write the remote file path, which will be used by the receiving
        // side to determine where to make the file
        out.writeObject(_remote_file_path);

        // create the checksum
        Checksum checksum = new CRC32();
        // The receiver instantiates the checksum from this class name.
        out.writeUTF(checksum.getClass().getName());

        byte[] temp_buf = new byte[TRANSFER_BUFFER_SIZE];
        int bytes_read;
        long bytes_transferred = 0L;

        File f = getFile();
        // only transfer data if the file exists and is NOT a directory,
        // otherwise skip it like an empty file
        if (f.exists() && !f.isDirectory()) {
            CheckedInputStream is = new CheckedInputStream(new FileInputStream(f), checksum);

            while ((bytes_read = is.read(temp_buf)) >= 0) {
                out.write(temp_buf, 0, bytes_read);
                bytes_transferred += bytes_read;

                if (_listener != null) {
                    _listener.bytesRead(bytes_read, (int) bytes_transferred, metaInfo._length);
                }
            }

            is.close();
        }

        // check the transferred length against the announced length
        if (bytes_transferred != metaInfo._length) {
            throw new StreamCorruptedException("Started file of length " + metaInfo._length + " but read "
                    + bytes_transferred + " bytes of data");
        }

        // write the checksum of the transferred data
        out.writeLong(checksum.getValue());
    }

    /** {@inheritDoc} */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // is this compatible with this version of the serializer
        long version = in.readLong();
        // Anything written by a different serialVersionUID is rejected before any other field is
        // read.
        if (version != serialVersionUID) {
            throw new InvalidObjectException("Unrecognized transfer version: " + version);
        }

        FileMetaInfo file_info = (FileMetaInfo) in.readObject();
        // Roles swap on receipt: the sender's remote path becomes the local path here, and the
        // sender's source path from the metadata becomes the remote path.
        _local_file_path = (IFilePath) in.readObject();
        _remote_file_path = file_info._path;
        // Policies may replace the local path before anything is written to disk.
        applyRedirectionPolicies(file_info);

        // create the checksum
        String checksum_name = in.readUTF();
        Checksum checksum = null;
        if (checksum_name.length() > 0) {
            try {
                // load without initializing so only Checksum types get instantiated
                Class<?> checksum_type = Class.forName(checksum_name, false, SerializableFile.class.getClassLoader());
                if (!Checksum.class.isAssignableFrom(checksum_type)) {
                    throw new ClassCastException(checksum_name);
                }
                // On any failure the checksum stays null and the data is accepted unchecked.
                checksum = (Checksum) checksum_type.newInstance();
            } catch (Exception e) {
                // download is likely valid
                Debug.log.out("Unable to initialize checksum type: " + checksum_name, e);
            }
        }

        // just read the file out, don't do any categorization of it, that is
        // why this also covers directories, as they are marked as zero length
        // files
        InputStream is = new ObjectInputToStreamAdapter(in);
        if (checksum != null) {
            is = new CheckedInputStream(is, checksum);
        }

        // wrap up the stream so it will only read up to the allocated length
        InputStream fis = new LimitedInputSubStream(is, file_info._length);
        try {
            reconstitute(fis, file_info);

            fis.close();

            // if this file has a checksum, then compare it against the number we generated
            if (checksum != null) {
                // Read only after the file data, and the computed value covers only the bytes
                // reconstitute actually consumed.
                long expected_checksum = in.readLong();
                if (expected_checksum != checksum.getValue()) {
                    throw new StreamCorruptedException("Invalid File Checksum, expected "
                            + Long.toHexString(expected_checksum) + " but instead was "
                            + Long.toHexString(checksum.getValue()));
                }
            }
        } catch (IOException e) {
            // Lets subclasses discard partial results. The original exception is still propagated.
            reconstitutionFailed(e);
            throw e;
        }
    }

    private void applyRedirectionPolicies(FileMetaInfo file_info) throws IOException {
        // loop through the redirection policies, the first one to redirect wins
        for (FileRedirectionPolicy policy : REDIRECTION_POLICIES) {
            IFilePath redirectedFileName = policy.redirectIncomingFile(_local_file_path, file_info);
            if (redirectedFileName != null) {
                _local_file_path = redirectedFileName;
                break;
            }
        }
    }

    private void securityCheckWriteFile() {
        // confirm that the stream should be written, at least a dumb security check
        // for now just be tolerant, and allow writes of temp files and writes from
        // remote agents only....
        if (_local_file_path instanceof TempFilePath || LocalPlaybackEngine.instanceIsRemoteEngine()
                || ServerMonitorAgent.peekInstance() != null) {
            return;
        }

        throw new SecurityException("Recieved request to write to file " + _local_file_path);
    }

    protected void reconstitute(InputStream is, FileMetaInfo file_info) throws IOException {
        securityCheckWriteFile();

        File f = getFile();

        // The sender had no file, so the local copy is removed as well, directory contents
        // included.
        if (!file_info.fromExistantFile()) {
            // bad or missing file
            if (f.exists()) {
                boolean deleted_contents = true;
                if (f.isDirectory()) {
                    deleted_contents = FileUtilities.deleteDirectoryContents(f);
                }
                // The non-short-circuit & makes sure delete is attempted even when clearing the
                // contents failed.
                if (!(deleted_contents & f.delete())) {
                    throw new IOException("Unable to delete file " + f);
                }
            }
            return;
        }
        if (file_info._is_directory) {
            // A plain file in the way of an incoming directory is replaced.
            if (f.exists() && !f.isDirectory() && !f.delete()) {
                throw new IOException("Unable to delete file " + f);
            }
            if (!f.exists() && !f.mkdirs()) {
                throw new IOException("Unable to create directory " + f);
            }
            return;
        }

        if (!f.exists()) {
            File path = f.getParentFile();
            if (path != null && !path.exists()) {
                // The mkdirs result is ignored. If it fails, the FileOutputStream below throws.
                path.mkdirs();
            }
        }

        OutputStream fos = new FileOutputStream(f);
        byte[] temp_buf = new byte[TRANSFER_BUFFER_SIZE];
        try {
            int bytes_read;
            while ((bytes_read = is.read(temp_buf)) >= 0) {
                // write what you read
                fos.write(temp_buf, 0, bytes_read);
            }
        } finally {
            fos.close();
        }

        is.close();

        // this is why we transfer length, to confirm we got everything
        if (f.length() != file_info._length) {
            throw new EOFException("Received " + f.length() + " of " + file_info._length + " bytes");
        }

        // set the last modified date appropriately
        f.setLastModified(file_info._last_modified);
    }

    protected void reconstitutionFailed(IOException e) throws IOException {
        // Removes a partial result. File.delete fails on a non-empty directory.
        getFile().delete();
    }

    /**
     * Get the resolved file object
     *
     * @return the resolved file object
     * @exception IOException
     *                if anything goes wrong
     */
    public File getFile() throws IOException {
        return _local_file_path.getFile();
    }

    /**
     * Cleanup the temporary files (if any).
     *
     * @return true if it worked; false otherwise.
     */
    public boolean cleanupTemporaryFiles() {
        // Only temp paths are ever deleted. Other files report false and stay in place.
        boolean removed = (_local_file_path instanceof TempFilePath);
        if (removed) {
            removed = ((TempFilePath) _local_file_path).removeFile();
        }
        return removed;
    }

    public static void addRedirectionPolicy(FileRedirectionPolicy policy) {
        if (policy == null) {
            throw new NullPointerException("policy");
        }
        REDIRECTION_POLICIES.add(policy);
    }

    /** A callback interface, implementers can modify where the incoming files end up */
    public interface FileRedirectionPolicy {
        /**
         * Return where to write the file or null if you do not care
         *
         * @param localFilePath
         *            default destination path where the file should go
         * @param metaInfo
         *            incoming file info, you might consider what source path it was generated from
         * @return transformed file path or null if no opinion
         */
        public IFilePath redirectIncomingFile(IFilePath localFilePath, FileMetaInfo metaInfo) throws IOException;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // variables
    // /////////////////////////////////////////////////////////////////////////////////

    private IFilePath _local_file_path = null;
    private IFilePath _remote_file_path = null;
    private transient FileInputProgressListener _listener = null;

    /**
     * Copy-on-write, so readExternal can iterate without locking while policies are added.
     */
    private static final List<FileRedirectionPolicy> REDIRECTION_POLICIES = new CopyOnWriteArrayList<FileRedirectionPolicy>();

    /**
     * Copy buffer size used when sending, receiving and preparing files.
     */
    protected static final int TRANSFER_BUFFER_SIZE = 8192;

    private static final long serialVersionUID = -8210637521763021316L;
}
