/*
 * Holds one report section's typed values in separate maps. Each lookup checks its own map and, on
 * a miss, asks its parent, so lookups run up a chain that ends at NullDataProvider. save and load
 * flatten all maps into a PropertyMap, one key per value, with a type prefix such as "STRING.".
 * Scalar settings use fixed unprefixed keys. Subclasses extend saveProperties and loadProperties
 * to add their own keys.
 */
package com.dalvinia.report.provider;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.report.provider.storage.ReportTableProviderStorage;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

public class ReportSectionDataProvider implements ReportDataProvider
{
    public ReportSectionDataProvider() {
    }

    /**
     * A null parent is replaced by the null provider, so lookups never call through a null
     * reference.
     */
    public void setParent(ReportDataProvider parent)
    {
        _parent = parent;
        if (_parent == null)
            _parent = NullDataProvider.INSTANCE;
    }

    public String getText(String key)
    {
        // Without a bundle the global TextFactory answers; with a bundle, only the bundle's own
        // keys count. Only a null result falls through to the parent.
        String text = _text_factory == null
            ? TextFactory.getText(key)
            : (_text_factory.containsKey(key) ? _text_factory.getString(key) : null);

        if (text == null)
            return _parent.getText(key);

        return text;
    }

    public String getNBText(String key)
    {
        String text = _text_factory == null
            ? TextFactory.getText(key)
            : (_text_factory.containsKey(key) ? _text_factory.getString(key) : null);

        if (text == null)
            return _parent.getNBText(key);

        // Each space becomes a non-breaking entity, e.g. "User Capacity" becomes
        // "User&nbsp;Capacity", so the text stays on one line in HTML. Text found in the parent is
        // converted by the parent's own getNBText.
        return text.replace(" ", "&nbsp;");
    }

    public void setTextFactory(PropertyResourceBundle text_factory) {
        _text_factory = text_factory;
    }

    public void addString(String key, String arg)
    {
        // A duplicate is only logged; the later value replaces the earlier one.
        if (_strings.get(key) != null)
            Debug.log.out("ReportSectionDataProvider.addString() - duplicate entry for: " + key + "=" + arg);
        _strings.put(key, arg);
    }

    public String getString(String key)
    {
        String str = _strings.get(key);
        // A key stored with a null value also falls through to the parent, since get returns null
        // in both cases.
        if (str == null)
            return _parent.getString(key);

        return str;
    }

    public void addStringList(String key, List<String> strings)
    {
        if (_string_lists.get(key) != null)
            Debug.log.out("ReportSectionDataProvider.addStringList() - duplicate entry for: " + key);

        // The list is copied into an array, so later changes to the caller's list do not reach the
        // stored data.
        String strs[] = strings.toArray(new String[strings.size()]);
        _string_lists.put(key, strs);
    }

    public List<String> getStringList(String key)
    {
        String strs[] = _string_lists.get(key);
        if (strs == null)
            return _parent.getStringList(key);

        // Each call builds a new list from the array, so callers cannot change the stored entries.
        ArrayList<String> list = new ArrayList<String>();
        Collections.addAll(list, strs);
        return list;
    }

    public void addInteger(String key, int arg)
    {
        if (_ints.get(key) != null)
            Debug.log.out("ReportSectionDataProvider.addInteger() - duplicate entry for: " + key + "=" + arg);
        _ints.put(key, arg) ;
    }

    public int getInteger(String key)
    {
        Integer iWrapper = _ints.get(key);
        if (iWrapper == null)
            return _parent.getInteger(key);

        return iWrapper;
    }

    public void addBoolean(String key, Boolean arg)
    {
        // Re-adding the same value is silent; only a different value for an existing key is
        // logged, and that value still wins.
        if (_booleans.get(key) != null  &&  !arg.equals(_booleans.get(key)))
            Debug.log.out("ReportSectionDataProvider.addBoolean() - conflicting entry for: " + key + "=" + arg);
        _booleans.put(key, arg);
    }

    public Boolean getBoolean(String key)
    {
        Boolean bWrapper = _booleans.get(key);
        if (bWrapper == null)
            return _parent.getBoolean(key);

        return bWrapper;
    }

    public void addTable(String key, TabularDataListProvider arg)
    {
        if (_tables.get(key) != null)
            Debug.log.out("ReportSectionDataProvider.addTable() - duplicate entry for: " + key);
        // The map holds ReportTableProvider values, so the TabularDataListProvider passed in is
        // stored as one.
        _tables.put(key, arg);
    }

    public ReportTableProvider getTable(String key)
    {
        ReportTableProvider table_provider = _tables.get(key);
        if (table_provider == null)
            return _parent.getTable(key);

        return table_provider;
    }

    public void addLink(String key, String arg)
    {
        if (_links.get(key) != null)
            Debug.log.out("ReportSectionDataProvider.addLink() - duplicate entry for: " + key + "=" + arg);
        _links.put(key, arg);
    }

    public String getLink(String key)
    {
        String link = _links.get(key);
        if (link == null)
            return _parent.getLink(key);

        return link;
    }

    public String getHelpLink(String key)
    {
        // This checks neither the maps nor the parent; it joins the online manual prefix with the
        // key.
        return SystemProperties.getInstance().getOnlineManualLinkPrefix() + key;
    }

    public void addSubSection(String section_name)
    {
        _subsections.add(section_name);
    }

    public List<String> getSubSections()
    {
        // This returns the internal list itself, so callers that change it change this provider.
        return _subsections;
    }

    public void save(OutputStream base_stream) throws IOException {
        PropertyMap t_properties = new PropertyMap();
        saveProperties(t_properties);
        t_properties.save(base_stream, "no comment");
    }

    protected void saveProperties(PropertyMap t_properties)
    {
        // Each entry is saved under its type prefix plus its key, e.g. string "goals_total"
        // becomes "STRING.goals_total".
        for (String key : _strings.keySet()) {
            String arg = _strings.get(key);
            t_properties.setString(STRING_LABEL + key, arg);
        }

        for (String key : _string_lists.keySet()) {
            String list[] = _string_lists.get(key);
            // A string list is packed into one value by StringUtils.encodeArray; loadProperties
            // unpacks it with decodeArray.
            t_properties.setString(STRING_LIST_LABEL + key, StringUtils.encodeArray(list));
        }

        for (String key : _booleans.keySet()) {
            Boolean arg =  _booleans.get(key);
            t_properties.setBoolean(BOOLEAN_LABEL + key, arg);
        }

        for (String key : _ints.keySet()) {
            Integer iWrapper =  _ints.get(key);
            t_properties.setInt(INTEGER_LABEL + key, iWrapper);
        }

        for (String key : _tables.keySet()) {
            ReportTableProvider arg = _tables.get(key) ;
            // ReportTableProviderStorage writes the table's keys, including the "TABLE." entry
            // with its counts that loadProperties parses.
            ReportTableProviderStorage.store(arg, key, t_properties);
        }

        for (String key : _links.keySet()) {
            String arg = _links.get(key);
            t_properties.setString(LINK_LABEL + key, arg);
        }

        // Subsections are written only when there are some; on load a missing key leaves the list
        // as it was.
        if (_subsections.size() > 0) {
            String t_subsections[] = _subsections.toArray(new String [_subsections.size()]);
            String t_csv = StringUtils.encodeArray(t_subsections);
            t_properties.setString(SUBSECTIONS_LABEL, t_csv);
        }

        if (_template_name != null) {
            t_properties.setString(TEMPLATE_NAME_LABEL, _template_name);
        }

        t_properties.setBoolean(COMPOUND_LABEL, _is_compound);
        t_properties.setBoolean(RENDER_HEADER_FOOTER_LABEL, _render_header);
    }

    public void load(InputStream input_stream) throws IOException {
        PropertyMap t_properties = new PropertyMap();
        t_properties.load(input_stream);
        loadProperties(t_properties);
    }

    protected void loadProperties(PropertyMap t_properties) throws IOException {
        // Missing keys default to not compound and to header/footer rendering on. A freshly built
        // provider starts with rendering off, so the two can differ.
        _template_name = t_properties.getString(TEMPLATE_NAME_LABEL);
        _is_compound = t_properties.getBoolean(COMPOUND_LABEL, false);
        _render_header = t_properties.getBoolean(RENDER_HEADER_FOOTER_LABEL, true);

        String t_csv = t_properties.getString(SUBSECTIONS_LABEL);
        if (t_csv != null) {
            String t_items[] = StringUtils.decodeArray(t_csv);
            // Loaded subsections are appended to any already in the list rather than replacing
            // them.
            _subsections.addAll(Arrays.asList(t_items));
        }

        for (String key : (Set<String>) (Set) t_properties.getKeys()) {
            // A key matches at most one prefix, because "STRING_LIST." does not begin with
            // "STRING."; so this separate if and the else-if chain below never both run.
            if (key.startsWith(STRING_LABEL)) {
                String t_real_key = key.substring(STRING_LABEL.length());
                String t_value = t_properties.getString(key);
                _strings.put(t_real_key, t_value);
            }

            if (key.startsWith(STRING_LIST_LABEL)) {
                String t_real_key = key.substring(STRING_LIST_LABEL.length());
                String t_value = t_properties.getString(key);
                String list[] = StringUtils.decodeArray(t_value);
                _string_lists.put(t_real_key, list);
            } else if (key.startsWith(BOOLEAN_LABEL)) {
                String t_real_key = key.substring(BOOLEAN_LABEL.length());
                boolean t_value = t_properties.getBoolean(key);
                _booleans.put(t_real_key, t_value);
            } else if (key.startsWith(INTEGER_LABEL)) {
                String t_real_key = key.substring(INTEGER_LABEL.length());
                int t_value = t_properties.getInt(key);
                _ints.put(t_real_key, t_value);
            } else if (key.startsWith(LINK_LABEL)) {
                String t_real_key = key.substring(LINK_LABEL.length());
                String t_value = t_properties.getString(key);
                _links.put(t_real_key, t_value);
            } else if (key.startsWith(TABLE_LABEL)) {
                String t_real_key = key.substring(TABLE_LABEL.length());
                String t_value = t_properties.getString(key);
                // The value is read as "row count,column count", as ReportTableProviderStorage.store
                // writes it, e.g. "10,3" for 10 rows and 3 columns; a missing or non-numeric part
                // throws.
                StringTokenizer t_tokenizer = new StringTokenizer(t_value, ",");
                int row_count = Integer.parseInt(t_tokenizer.nextToken());
                int col_count = Integer.parseInt(t_tokenizer.nextToken());
                // load takes the column count before the row count, the reverse of their order in
                // the stored value.
                ReportTableProvider t_table = ReportTableProviderStorage.load(t_real_key,t_properties,col_count,row_count);
                _tables.put(t_real_key, t_table);
            }
        }
    }

    public String getTemplateName() {
        return _template_name;
    }
    public void setTemplateName(String template_name) {
        _template_name = template_name;
    }

    public boolean isCompound() {
        return _is_compound;
    }
    public void setCompound(boolean is_compound) {
        _is_compound = is_compound;
    }

    public boolean isHeaderFooterRenderingEnabled()
    {
        return _render_header;
    }

    public void setHeaderFooterRenderingEnabled(boolean t_render_header)
    {
        _render_header = t_render_header;
    }

    /**
     * A new provider answers every lookup even if setParent is never called.
     */
    private ReportDataProvider _parent = NullDataProvider.INSTANCE;
    private boolean _is_compound = false;
    private boolean _render_header = false;
    private String _template_name;

    /**
     * Null means getText and getNBText use the global TextFactory.
     */
    private PropertyResourceBundle _text_factory = null;

    private List<String> _subsections= new ArrayList<String>();
    private HashMap<String, String> _strings = new HashMap<String, String>();
    private HashMap<String, String []> _string_lists = new HashMap<String, String []>();
    private HashMap<String, Integer> _ints = new HashMap<String, Integer>();
    private HashMap<String, ReportTableProvider> _tables = new HashMap<String, ReportTableProvider>();
    private HashMap<String, Boolean> _booleans = new HashMap<String, Boolean>();
    private HashMap<String, String> _links = new HashMap<String, String>();

    private static final String STRING_LABEL = "STRING.";
    private static final String STRING_LIST_LABEL = "STRING_LIST.";
    private static final String BOOLEAN_LABEL = "BOOLEAN.";
    private static final String INTEGER_LABEL = "INTEGER.";
    private static final String TABLE_LABEL = "TABLE.";
    private static final String LINK_LABEL = "LINK.";
    /**
     * These single keys begin with no type prefix, so the key loop in loadProperties skips them.
     */
    private static final String TEMPLATE_NAME_LABEL = "TEMPLATE_NAME";
    private static final String COMPOUND_LABEL = "COMPOUND";
    private static final String SUBSECTIONS_LABEL = "SUBSECTIONS";
    private static final String RENDER_HEADER_FOOTER_LABEL = "RHF";
}
