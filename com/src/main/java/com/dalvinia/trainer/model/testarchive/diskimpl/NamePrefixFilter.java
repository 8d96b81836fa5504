/*
 * Accepts directory entries whose names begin with a fixed, case-sensitive prefix, so
 * FilesystemNode can count numbered leaves.
 */
package com.dalvinia.trainer.model.testarchive.diskimpl;

import java.io.File;
import java.io.FilenameFilter;

class NamePrefixFilter
    implements FilenameFilter
{
    public NamePrefixFilter(String prefix)
    {
        _prefix = prefix;
    }
    
    @Override
    public boolean accept(File file, String filename)
    {
        if (filename.startsWith(_prefix))
            return true;
        
        return false;
    }
    
    private String      _prefix;
}
