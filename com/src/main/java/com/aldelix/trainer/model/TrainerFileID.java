/*
 * Records a file's format version and whether compression is on, both as entries in one property
 * table. Compression is accepted only when the stored version is at least VERSION_29.
 */
package com.aldelix.trainer.model;

import java.io.Serializable;
import java.util.Hashtable;

class TrainerFileID
    implements Serializable
{
    public
    TrainerFileID(int iVersion)
    {
        setVersion(iVersion);
    }

    public
    TrainerFileID(int iVersion, boolean bCompression)
    {
        // The version must be stored before setCompression runs, because setCompression reads it;
        // calling this(iVersion) first guarantees that.
        this(iVersion);
        setCompression(bCompression);
    }

    public int
    getVersion()
    {
        // Unboxes the stored Integer; both constructors store a version, so the entry is present
        // after construction.
        return ((Integer)_properties.get(VERSION_PROP)).intValue();
    }

    public void
    setVersion(int v)
    {
        _properties.put(VERSION_PROP, v);
    }

    public boolean
    isCompressed()
    {
        // Comparing through Boolean.TRUE.equals yields false when no compression entry exists, as
        // after the one-argument constructor.
        return Boolean.TRUE.equals(_properties.get(FILE_COMPRESSION_PROP));
    }

    public void
    setCompression(boolean bSetting)
    {
        // Compression is only supported from file version 29 on
        boolean bSupported = (getVersion() >= VERSION_29);
        // The request is ANDed with version support, so setCompression(true) on version 27 stores
        // false; the stored flag is not recomputed if setVersion later raises the version.
        _properties.put(FILE_COMPRESSION_PROP, bSetting & bSupported);
    }

    private Hashtable<String, Object> _properties = new Hashtable<String, Object>();

    protected static final String VERSION_PROP = "version";
    protected static final String FILE_COMPRESSION_PROP = "file-compression";

    protected static final int VERSION_23 = 23;
    protected static final int VERSION_24 = 24;
    protected static final int VERSION_27 = 27;
    // First version supporting file compression
    protected static final int VERSION_29 = 29;
    protected static final int VERSION_31 = 31;
    protected static final int VERSION_34 = 34;
    protected static final int VERSION_35 = 35;
    protected static final int VERSION_40 = 40;
    protected static final int VERSION_42 = 42;
    protected static final int VERSION_43 = VERSION_42+1;
    protected static final int VERSION_50 = 50;
    protected static final int VERSION_51 = 51;
    protected static final int VERSION_53 = 53;
    protected static final int VERSION_55 = 55;
    protected static final int VERSION_60 = 60;
    protected static final int VERSION_65 = 65;
    protected static final int VERSION_66 = 66;
    protected static final int CURRENT_VERSION = VERSION_66;

    private static final long serialVersionUID = 935098461878140721L;
}
