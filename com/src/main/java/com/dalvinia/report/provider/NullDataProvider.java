/*
 * Ends the parent chain of section providers. Every add is discarded. A lookup that reaches here
 * logs the missing key through Debug and returns a placeholder: the key in parentheses for text
 * and strings, false for booleans, -1 for integers, an empty list for string lists, and null for
 * tables and links.
 */
package com.dalvinia.report.provider;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.TabularDataListProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.PropertyResourceBundle;

public class NullDataProvider implements ReportDataProvider
{
    public String getText(String key)
    {
        Debug.log.out("NullDataProvider.getText() - not found in provider: " + key);
        // A missing text shows up as its key in parentheses, e.g. "(User_Capacity)", so the gap
        // stays visible in rendered output.
        return "(" + key + ")";
    }

    public String getNBText(String key)
    {
        Debug.log.out("NullDataProvider.getNBText() - not found in provider: " + key);
        return "(" + key + ")";
    }

    public void setTextFactory(PropertyResourceBundle table)
    {
    }

    public void addBoolean(String name, Boolean arg)
    {
    }

    public Boolean getBoolean(String key)
    {
        // Unlike the other getters this does not log, so a template can test an absent flag and
        // read it as false.
        return Boolean.FALSE;
    }

    public void addInteger(String name, int arg)
    {
    }

    public int getInteger(String key)
    {
        Debug.log.out("NullDataProvider.getInteger() - not found in provider: " + key);
        // A stored -1 and a missing key look the same to callers.
        return -1;
    }

    public void addString(String name, String arg)
    {
    }

    public String getString(String key)
    {
        Debug.log.out("NullDataProvider.getString() - not found in provider: " + key);
        return "(" + key + ")";
    }

    public void addStringList(String key, List<String> strings)
    {
    }

    public List<String> getStringList(String key)
    {
        Debug.log.out("NullDataProvider.getStringList() - not found in provider: " + key);
        // A new list is returned on each call, so callers may change it freely.
        return new ArrayList<String>();
    }

    public void addTable(String name, TabularDataListProvider arg)
    {
    }

    public ReportTableProvider getTable(String key)
    {
        Debug.log.out("NullDataProvider.getTable() - not found in provider: " + key);
        // Callers of getTable, getLink and getHelpLink must handle null here.
        return null;
    }

    public List<String> getSubSections()
    {
        // This returns null rather than an empty list, with no logging.
        return null;
    }

    public void addSubSection(String section_name)
    {
    }

    public void addLink(String name, String arg)
    {
    }

    public String getLink(String key)
    {
        Debug.log.out("NullDataProvider.getLink() - not found in provider: " + key);
        return null;
    }

    public String getHelpLink(String key)
    {
        Debug.log.out("NullDataProvider.getHelpLink() - not found in provider: " + key);
        return null;
    }

    public String getTemplateName()
    {
        return null;
    }

    public void setTemplateName(String templateName)
    {
    }

    public boolean isCompound()
    {
        return false;
    }

    public void setCompound(boolean isCompound)
    {
    }

    public void save(OutputStream stream) throws IOException
    {
    }

    public void load(InputStream stream) throws IOException
    {
    }

    /**
     * The class holds no state, so this single instance serves as the parent for every provider
     * that has none.
     */
    public static final NullDataProvider INSTANCE =  new NullDataProvider();
}
