/*
 * Holds a Serializable object and writes it to a temporary file when asked: a one-byte flags
 * header, then Java serialization, compressed with deflate when the compress flag is set. The
 * SerializableFile base class then sends that file's bytes. writeExternal calls verifyPrepared
 * first, so the file is built at most once while _prepared stays true. On the receiving side, the
 * override of reconstitute reads the header, inflates if flagged and deserializes straight into
 * the object, so no file is written. Replacing the object or finalizing deletes the prepared temp
 * file.
 */
package com.dalvinia.filing;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.NumberFormat;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Serializes an object into a temporary file ahead of transmission, so the prepared data can be sent as a file.
 */
public class PreparedObjectSerializer<E extends Serializable> extends SerializableFile {
    /**
     * Default constructor. needed for externalizable
     */
    public PreparedObjectSerializer() {
        // Leaves both base paths null; readExternal fills them in before reconstitute runs.
        super();
    }

    /**
     * Constructor.
     *
     * @param object
     *            object to serialize
     */
    public PreparedObjectSerializer(E object) {
        // TempFilePath creates its file lazily on the first getFile call, so no file exists until
        // prepareForTransmission runs.
        super(new TempFilePath("wplt_obj"));
        _object = object;
    }

    /**
     * Returns the object that is serialized
     *
     * @return the object that is serialized
     */
    public E getObject() {
        return _object;
    }

    public void setObject(E object) {
        // An identity comparison: setting the same instance keeps the prepared file, while a
        // different object discards it because its bytes no longer match.
        if (_object != object) {
            cleanupTemporaryFiles();
        }
        _object = object;
        if (_debug_prepare) {
            Class<?> obj_type = null;
            if (_object != null) {
                obj_type = _object.getClass();
            }
            Debug.log.out("PreparedObjectSerializer.setObject() - initialized object type " + obj_type);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void finalize() throws Throwable {
        // Deletes the prepared temp file, if any, before the base finalizer runs.
        cleanupTemporaryFiles();
        super.finalize();
    }

    /**
     * A hook that subclasses can override to supply their own output stream; it must pair with
     * getObjectDeserializer.
     */
    protected ObjectOutputStream getObjectSerializer(OutputStream os) throws IOException {
        return new ObjectOutputStream(os);
    }

    protected ObjectInputStream getObjectDeserializer(InputStream is) throws IOException {
        return new ObjectInputStream(is);
    }

    /**
     * Lazily builds the file, so repeated writeExternal calls reuse one serialization.
     */
    public void verifyPrepared() throws IOException {
        if (!_prepared) {
            prepareForTransmission();
        }
    }

    public void prepareForTransmission() throws IOException {
        File f = getFile();

        // FileOutputStream truncates any earlier contents of the temp file.
        OutputStream os = new FileOutputStream(f);
        try {
            // optionally compress everything after the flags byte
            OutputStream fcmp_os = os;
            // With compression on, flags becomes 1 (COMPRESS_DEFLATE) and every byte after the
            // header passes through the deflater.
            int flags = 0;
            if (_compress) {
                flags |= COMPRESS_DEFLATE;
                fcmp_os = new DeflaterOutputStream(fcmp_os);
            }

            // the flags are written uncompressed as a single byte header
            os.write(flags);

            // The 8192-byte buffer sits above the deflater, so the deflater gets large writes.
            ObjectOutputStream oos = getObjectSerializer(new BufferedOutputStream(fcmp_os, TRANSFER_BUFFER_SIZE));

            oos.writeObject(_object);

            // Closing flushes the buffer, finishes the deflate stream and closes the file, in that
            // order along the chain.
            oos.close();
        } catch (IOException e) {
            // On failure the partial file is removed and _prepared stays false, so the next
            // verifyPrepared retries.
            _prepared = false;
            os.close();
            f.delete();
            throw e;
        }
        _prepared = true;
        if (_debug_prepare) {
            NumberFormat intFormatter = NumberFormat.getIntegerInstance();
            Debug.log.out("PreparedObjectSerializer.prepareForTransmission() - prepared a "
                    + _object.getClass().getSimpleName() + " with length " + intFormatter.format(f.length())
                    + " to file " + f);
        }
    }

    @Override
    public boolean cleanupTemporaryFiles() {
        // Deletion is only attempted when prepared; for example, an object that was never prepared
        // returns false without touching the temp path.
        boolean removed = _prepared;
        if (removed) {
            removed = super.cleanupTemporaryFiles();
            if (removed) {
                _prepared = false;
            }
        }
        return removed;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The base class reads the file's length and bytes, so the file must exist before that.
        verifyPrepared();
        super.writeExternal(out);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void reconstitute(InputStream is, FileMetaInfo file_info) throws IOException {
        try {
            // read returns -1 at end of stream, so an empty payload is rejected.
            int flags = is.read();
            if (flags < 0) {
                throw new EOFException("Missing header");
            }

            // the rest of the stream is compressed if the header says so
            if ((flags & COMPRESS_DEFLATE) == COMPRESS_DEFLATE) {
                is = new InflaterInputStream(is);
            }

            ObjectInputStream ois = getObjectDeserializer(is);

            // The cast to E is unchecked at runtime.
            setObject((E) ois.readObject());

            ois.close();
        } catch (ClassNotFoundException e) {
            // Wrapping it as an IOException routes it through the base readExternal catch, which
            // calls reconstitutionFailed.
            IOException ioe = new StreamCorruptedException("Unrecognized class");
            ioe.initCause(e);
            throw ioe;
        }

        // unable to check anything about the end of the stream... (it assumes an InvalidObjectException will be thrown
        // if the stream does not continue)
    }

    @Override
    protected void reconstitutionFailed(IOException e) throws IOException {
        // Nothing was written to disk here, so failure only clears the object rather than deleting
        // a file.
        setObject(null);
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // variables
    // /////////////////////////////////////////////////////////////////////////////////

    protected transient E _object;
    /**
     * Private and never reassigned, so prepared files are always compressed.
     */
    private transient boolean _compress = true;
    /**
     * Transient, so a deserialized instance starts unprepared.
     */
    private transient boolean _prepared = false;

    /**
     * The bit tested in the header byte.
     */
    protected static int COMPRESS_DEFLATE = 1;

    private static final long serialVersionUID = -5542628668041640923L;
    /**
     * Read once at class load; it turns on logging of the object type and the prepared size.
     */
    public static boolean _debug_prepare = DebugProperties.getDebugState("PreparedObjectSerializer.prepare");
}
