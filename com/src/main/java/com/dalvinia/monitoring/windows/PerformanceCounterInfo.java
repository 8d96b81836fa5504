/*
 * Holds details of one Windows performance counter: type, status, scales, full path, parsed path
 * and, if requested, explain text. The native loadParameters fills the fields once, in the
 * constructor, and the getters only read them back.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;

public class PerformanceCounterInfo
{
    
    /**
     * I/O failures from the native load are wrapped in PerformanceMonitorException. A PdhException
     * passes through unchanged, as it already is one. Passing false for get_explain_text leaves
     * the explain text unrequested.
     */
    public PerformanceCounterInfo(WindowsPerformanceCounter counter, boolean get_explain_text) throws PerformanceMonitorException
    {
        try
        {
            loadParameters(counter, get_explain_text);
        }
        catch (IOException ex)
        {
            throw new PerformanceMonitorException(ex);
        }
    }

    /**
     * Fills the private fields by name, so renaming them would break this native method.
     */
    private native void loadParameters(WindowsPerformanceCounter counter, boolean get_explain_text) throws CodedSystemException ,PdhException;

    public int getType()
    {
        return _Type;
    }

    public int getStatus()
    {
        return _CStatus;
    }

    public int getScale()
    {
        return _lScale;
    }

    public int getDefaultScale()
    {
        return _lDefaultScale;
    }

    public String getFullPath()
    {
        return _FullPath;
    }
    
    public WindowsCounterPath getPath()
    {
        return _path;
    }

    public String getExplainText()
    {
        return _ExplainText;
    }

    /**
     * No Java code in this class assigns these fields, so they keep their defaults until
     * loadParameters sets them.
     */
    private int _Type;
    private int _CStatus;
    private int _lScale;
    private int _lDefaultScale;
    private String _FullPath;
    /**
     * Never reassigned, so getPath always returns this same object.
     */
    private final WindowsCounterPath _path = new WindowsCounterPath();
    private String _ExplainText;
}
