package com.dalvinia.trainer.model.testarchive.diskimpl;

import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

public abstract class FilesystemNode
{
    protected File   _root;
    
    protected FilesystemNode(File root)
    {
        // A missing root is created, but only one level deep, and the result of mkdir is not
        // checked.
        _root = root;
        
        if (_root.exists())
        {
            if (!_root.isDirectory())
            {
                throw new IllegalArgumentException("The root must be a " +
                                                   "directory.");
            }
        }
        else
        {
            _root.mkdir();
        }
    }    
    
    abstract protected String        getSubnodePrefix();

    //Subnodes are named prefix + number, new ones numbered consecutively;
    //a delete leaves a gap.
    //This function returns one past the highest subnode number,
    //which is where numbering of a new subnode starts.
    
    protected int getNumberSubnodes()
    {
        // listFiles returns null if the root is missing or cannot be read, and the loop then
        // throws.
        File[]  files = _root.listFiles();
        int     number_subnodes = 0;
        
        // Only subdirectories named by the prefix and a number count; T0 and T2 give 3.
        for (int i = 0; i < files.length; i++)
        {
            String  name = files[i].getName();
            if (files[i].isDirectory() && name.matches(getSubnodePrefix() + "\\d{1,9}"))
                number_subnodes = Math.max(number_subnodes,
                                           Integer.parseInt(name.substring(getSubnodePrefix().length())) + 1);
        }
        
        return number_subnodes;
    }
    
        /**
         * The count is only a starting guess. With T0 and T2 present the count is 3, so T3 is
         * created; a plain file named T3 would be skipped.
         */
        protected File   createSubnode()
    {
        int number = getNumberSubnodes();

        File newfile = new File(_root, getSubnodePrefix() + number);

        // Starting past the highest number means a gap left by a delete is never filled again.
        while (newfile.exists())
        {
            number++;
            newfile = new File(_root, getSubnodePrefix() + number);
        }
        
        newfile.mkdir();

        return newfile;
    }
    
    protected File          getSubnode(int number)
    {
        // Asks only whether the path exists, not whether it is a directory.
        File    sn = new File(_root, getSubnodePrefix() + number);
        
        if (sn.exists())
            return sn;
        
        return null;
    }
    
    protected void deleteSubnode(int number)
    {
        File    sub = new File(_root, getSubnodePrefix() + number);
        
        if (sub.exists())
            FileUtilities.deleteDirectoryAndContents(sub);
    }
    
    protected void deleteAllNodes()
    {
        FileUtilities.deleteDirectoryAndContents(_root);
    }
    
    protected int       getNumberNumberedLeaves(String pfx)
    {
        // Counts every entry whose name begins with the prefix, files and directories both.
        return (_root.listFiles(new NamePrefixFilter(pfx))).length;
    }
    
    protected File      createNumberedLeaf(String pfx, String suffix)
    {
        // As with subnodes, the count is only where the search begins, and taken numbers are
        // skipped.
        int number = getNumberNumberedLeaves(pfx);
        
        File    num = new File(_root, pfx + number + suffix);
        
        while (num.exists())
        {
            number++;
            num = new File(_root, pfx + number + suffix);
        }
        
        try
        {
            num.createNewFile();
        }
        catch (IOException e)
        {
            return null;
        }
        
        return num;
    }
    
    protected File      getNumberedLeaf(String pfx, int number)
    {
        // No suffix is added here, so a leaf made with a suffix such as T0.txt is not found by
        // this lookup.
        File    num = new File(_root, pfx + number);
        
        if (num.exists())
            return num;
        
        return null;
    }
    
    protected void      deleteNumberedLeaf(String pfx, int number)
    {
        // No suffix is added here, so a leaf made with a suffix is not found or deleted; the
        // result of delete is ignored.
        File    num = new File(_root, pfx + number);
        
        if (num.exists())
            num.delete();
    }
}
