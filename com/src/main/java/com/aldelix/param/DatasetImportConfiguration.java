package com.aldelix.param;

import com.dalvinia.util.PropertiesStore;

import java.io.Serializable;

/**
 * Settings for importing a dataset from a file.
 */
public class DatasetImportConfiguration
implements Serializable
{
  /**
   * Public fields are saved and read through the property names below; changing a name loses
   * stored settings.
   */
  static final long serialVersionUID = 9053873545663372806L;
  
  /** Dataset name. **/
  public String _name = null;
  /** Name of file to import. **/
  public String _filename = null;
  /**
   * Separator characters to use when parsing data.
   */
  public char[] _separators = new char[] { ',' };

  /** If true, trim white space from sections imported from the file. */
  public boolean _trim_spaces = true;

  /** If true, then whitespace and commas within quotation marks are not considered separators. */
  public boolean _trim_quotes = true;

  /** If true, then the first row of the file is data, instead of column headers. */
  public boolean _use_first_row = false;
  
  /** If true, then a new dataset is to be created rather than replacing the current one. */
  public boolean _new_set;
  
  /** If true, then escaped characters will be parsed into actual characters, i.e. \t becomes a tab, \\ becomes a backslash. **/
  public boolean _parse_escaped_chars = false;

  /*
   * PROPERTY NAMES
   */

  public static final String NAME_PROP      = "name";
  public static final String FILENAME_PROP = "filename";
  public static final String SEPARATORS_PROP = "separators";
  public static final String TRIM_PROP = "trim";
  public static final String TRIM_QUOTES_PROP = "trimq";
  public static final String FIRST_ROW_PROP = "first_row";
  public static final String NEW_SET_PROP = "new_set";
  public static final String PARSE_ESCAPED_CHARS_PROP = "parse_escaped_chars";

  /**
   * Store the settings in the given properties store.
   */
  public void save(PropertiesStore store)
  {
    if(_name != null) {
      store.setStringProperty(NAME_PROP, _name);
    }
    
    if(_filename != null) {
      store.setStringProperty(FILENAME_PROP, _filename);
    }

    // An empty array is stored as an empty string, so it reads back as empty rather than as the
    // default.
    if(_separators.length > 0) {
      String sep = new String(_separators);
      store.setStringProperty(SEPARATORS_PROP, sep);
    } else {
      store.setStringProperty(SEPARATORS_PROP, "");
    }

    store.setBooleanProperty(TRIM_PROP, _trim_spaces);

    store.setBooleanProperty(TRIM_QUOTES_PROP, _trim_quotes);

    store.setBooleanProperty(FIRST_ROW_PROP, _use_first_row);
    
    store.setBooleanProperty(NEW_SET_PROP, _new_set);
    store.setBooleanProperty(PARSE_ESCAPED_CHARS_PROP, _parse_escaped_chars);
  } // end save(PropertiesStore)

  public void read(PropertiesStore config)
  {
    /*
     * Name
     */
    _name = config.getStringProperty(NAME_PROP, null);
    
    /*
     * Filename.
     */
    _filename = config.getStringProperty(FILENAME_PROP, null);
    
    /*
     * Separator characters.
     */
    _separators = config.getStringProperty(SEPARATORS_PROP, ", ").toCharArray();

    /*
     * Trim whitespace
     */
    _trim_spaces = config.getBooleanProperty(TRIM_PROP, true);

    /*
     * Trim quotes
     */
    _trim_quotes = config.getBooleanProperty(TRIM_QUOTES_PROP, true);

    /*
     * True = treat the first row as data, not labels.
     */
    _use_first_row = config.getBooleanProperty(FIRST_ROW_PROP, false);
    
    /*
     * New dataset vs. replace current
     */
    _new_set = config.getBooleanProperty(NEW_SET_PROP, false);
    
    /*
     * Parse escaped characters
     */
    _parse_escaped_chars = config.getBooleanProperty(PARSE_ESCAPED_CHARS_PROP, false);
  } // end read(PropertiesStore)
}
