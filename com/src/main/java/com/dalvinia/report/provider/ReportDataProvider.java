package com.dalvinia.report.provider;

import com.dalvinia.datamodel.TabularDataListProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.PropertyResourceBundle;

/**
 * Contract for the key-value data that report templates read. It pairs typed add and get methods
 * for booleans, integers, strings, string lists, tables and links, and adds localized text,
 * subsections, a template name and a compound flag. save and load move a provider's data to and
 * from streams. ReportSectionDataProvider looks in its own maps and then its parent, while
 * NullDataProvider ignores adds and answers every lookup with a placeholder.
 */
public interface ReportDataProvider {
    String getText(String key);
    String getNBText(String key);
    void setTextFactory(PropertyResourceBundle text_factory);

    void addBoolean(String key, Boolean arg);
    Boolean getBoolean(String key);

    void addInteger(String key, int arg);
    int getInteger(String key);

    void addString(String key, String arg);
    String getString(String key);

    void addStringList(String key, List<String> strings);
    List<String> getStringList(String key);

    void addTable(String key, TabularDataListProvider arg);
    ReportTableProvider getTable(String key);

    void addSubSection(String key);
    List<String> getSubSections();

    void addLink(String key, String arg);
    String getLink(String key);

    String getHelpLink(String key);

    String getTemplateName();
    void setTemplateName(String template_name);

    boolean isCompound();
    void setCompound(boolean is_compound);

    void save(OutputStream base_stream) throws IOException;
    void load(InputStream base_stream) throws IOException;
}
