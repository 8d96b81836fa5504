package com.aldelix.param;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iNamed;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.SparseArrayList;
import com.dalvinia.util.Utils;
import com.dalvinia.util.generators.DataGenerator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

/**
 * Name/value associations.
 */
public class DataSet implements Serializable, iNamed {

    /**
     * Created up front for new instances; getMetadata() also rebuilds it when it arrives null
     * after deserialization.
     */
    private ResourceMetadata _metadata = new ResourceMetadata();

    /**
     * Column headers, parallel to the first dimension of _values; index i names column _values[i].
     */
    private String[] _field_names;
    // 1st dimension is field name index
    // 2nd dimension is row index
    // type[][] = new byte[#field_names][#rows]
    private Object[][] _values;
    /**
     * Sharable may only be true while reusable is true; setSharable enforces this, but
     * setReusable(false) does not clear it.
     */
    private boolean _sharable = false;
    private boolean _reusable = true;
    /**
     * Holds one of LIFESPAN_VU..LIFESPAN_SINGLE (-1..3); setLifespan rejects anything else.
     */
    private int _lifespan = LIFESPAN_BC;
    private SparseArrayList<DataGenerator> _generators
        = new SparseArrayList<DataGenerator>();

    /**
     * The lowest lifespan ID, so an ID maps to a descriptor index by adding one (VU -1 becomes 0).
     */
    public static final int LIFESPAN_VU = -1;
    /** Dispose at the end of each business case. */
    public static final int LIFESPAN_BC = 0;
    /** Dispose at the end of each Web page. */
    public static final int LIFESPAN_WP = 1;
    /** Dispose at the end of each URL. */
    public static final int LIFESPAN_URL = 2;
    /** Each value is used only once. */
    public static final int LIFESPAN_SINGLE = 3;

    /**
     * Lower bound for lifespan range checks; LIFESPAN_SINGLE is the upper bound.
     */
    static final int MIN_LIFESPAN = LIFESPAN_VU;

    private DatasetImportConfiguration _import_config = null;

    private long _last_modified = System.currentTimeMillis();

    /**
     * Indexed by lifespan index (ID + 1), so the order here must match the LIFESPAN_* values from
     * VU through SINGLE.
     */
    private static final String[] LIFESPAN_DESCRIPTOR = {
        TextFactory.getText("Virtual_User"),    /* VU */
        TextFactory.getText("Testcase"),        /* BC */
        TextFactory.getText("Web_Page"),        /* WP */
        TextFactory.getText("URL"),             /* URL */
        TextFactory.getText("Single_Use")       /* SINGLE */
    };

    /**
     * @param name Unique identifier for this DataSet.
     * @param field_names Column headers.
     * @param values Columns of data.
     */
    public DataSet(String name,
                   String[] field_names,
                   String[][] values) {
        // The String[][] values are converted to byte columns by cleanupValues inside setContent.
        _name = name;
        setContent(field_names, values);
    }

    /**
     * @param name Unique identifier for this DataSet.
     * @param field_names Column headers.
     * @param values Columns of data.
     */
    public DataSet(String name, String[] field_names, byte[][][] values) {
        _name = name;
        // No conversion or length padding happens here; the byte columns are kept exactly as
        // given.
        _field_names = field_names;
        setValues(values);
    }

    /**
     * Create a DataSet of the given size that has the appropriate number
     * of columns and empty values.
     */
    public static DataSet createWithBlankValues(String name, String[] fields,
                                                int n_rows) {
        // One column per field, each n_rows long; a field count of zero gives a dataset with no
        // columns and so zero rows.
        byte[][][] values = new byte[fields.length][n_rows][];
        for (byte[][] a : values)
            Arrays.fill(a, ByteArrayUtils.EMPTY_DATA);
        return new DataSet(name, fields, values);
    }

    /**
     * Test to see if a param-id can get its value from this dataset.
     */
    public boolean matches(ParamID param_id) {
        /* First, is the dataset a match? */
        if (!param_id.getDataset().equals(_name)) {
            return false;
        }
        /* Second, is the field name a match? */
        String[] field_names = _field_names;
        // Compares the requested field with every column name; the first match is enough.
        for (String name : field_names) {
            if (param_id.getField().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @see iNamed#getName()
     */
    @Override
    public String getName() {
        return _name;
    }

    /**
     * @see iNamed#setName(String)
     */
    @Override
    public void setName(String name) {
        // A leading '#' is refused; the name is still set if this check passes, even when it is
        // empty.
        if (name.startsWith("#"))
            throw new IllegalArgumentException("DataSet names cannot begin with '#'");
        _name = name;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * @return The names of the fields (columns).
     */
    public String[] getFieldNames() {
        return _field_names;
    }

    /**
     * @return The number of fields (columns).
     */
    public int getNumberFields() {
        return _field_names.length;
    }

    /**
     * @return The number of rows.
     */
    public int getNumberRows() {
        // The row count is taken from the first column only, which relies on every column having
        // the same length; with no columns it is zero.
        if (_values.length > 0)
            return _values[0].length;
        return 0;
    }

    /**
     * Set the name of a field.
     * @param i The field index.
     * @param field_name The new field name.
     */
    public void setFieldName(int i, String field_name) {
        _field_names[i] = field_name;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * @param field_id field index.
     * @return The name of a field.
     */
    public String getField(int field_id) {
        return _field_names[field_id];
    }

    /**
     * @param field_id field index.
     * @param row_id row index.
     * @return A value.
     */
    public String getValue(int field_id, int row_id) {
        // Decodes with the platform default charset, matching the getBytes() calls used when the
        // values were stored.
        return new String((byte[]) _values[field_id][row_id]);
    }

    /**
     * @param field_name the name of the field.
     * @param row_id row index.
     * @return A value.
     */
    public String getValue(String field_name, int row_id) {
        int field_id = getFieldIndex(field_name);
        if (field_id == -1) {
            throw new IllegalArgumentException("There is no field named " +
                                               field_name);
        }
        // Throws for an unknown field name instead of letting -1 be used as an index.
        return new String((byte[]) _values[field_id][row_id]);
    }

    /**
     * @param field_id field index.
     * @param row_id row index.
     * @return A value.
     */
    public byte[] getByteValue(int field_id, int row_id) {
        // Returns the stored array itself, so changing it changes the dataset.
        return (byte[]) _values[field_id][row_id];
    }

    /**
     * @return All the values of a field/column as strings.
     */
    public String[] getValues(String field_name) {
        int field_id = getFieldIndex(field_name);
        if (field_id == -1) {
            throw new IllegalArgumentException("There is no field named " + field_name);
        }
        // The result length follows this column's own length, which is the row count when columns
        // are even.
        String[] strings = new String[_values[field_id].length];
        for (int i = 0; i < _values[field_id].length; ++i)
            strings[i] = new String((byte[]) _values[field_id][i]);
        return strings;
    }

    /**
     * Set all the values in a field/column.
     * @param field_name The name of the field to update.
     * @param values The new values.
     */
    public void setValues(String field_name, String[] values) {
        int field_id = getFieldIndex(field_name);
        if (field_id == -1) {
            throw new IllegalArgumentException("There is no field named " + field_name);
        }
        setValues(field_id, Arrays.asList(values));
    }

    /**
     * Set all the values in a field/column.
     */
    public void setValues(int field_ID, List<String> values) {
        // Replaces the whole column; the list may be shorter or longer than the current row count.
        byte[][] column = new byte[values.size()][];
        ListIterator<String> itValues = values.listIterator();
        while (itValues.hasNext()) {
            int index = itValues.nextIndex();
            String value = itValues.next();
            column[index] = value.getBytes();
        }
        // Columns may now have different lengths until fillPartialRows evens them out.
        _values[field_ID] = column;
        /* Any rows that are not the same length as the dataset, just made longer
         */
        fillPartialRows();
        // After padding, any row that is blank in every field is dropped, so setting a column can
        // reduce the row count.
        pruneEmptyRows();
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Set all the values in this DataSet.
     * @param values The new values. 2D array. 1st dimension is the field/column
     * name. 2nd dimension are row values.
     */
    public void setValues(byte[][][] values) {
        // Checks only the number of columns; row lengths are not compared.
        if (_field_names.length != values.length) {
            throw new IllegalArgumentException("The field_names and values " + 
                                               "parameters must have the " + 
                                               "same length (1st dimension).");
        }
        _values = values;
        _last_modified = System.currentTimeMillis();
    }

    public byte[][][] peekValues() {
        // Valid only after cleanupValues or a byte-based setter has made _values a byte[][][]; the
        // stored array is returned, not a copy.
        return (byte[][][]) _values;
    }

    public byte[][][] getCopyOfValues() {
        // Copies the outer array and each column array, but the byte[] cells are shared with this
        // dataset.
        byte[][][] original = peekValues();
        byte[][][] copy = new byte[original.length][][];
        int index = original.length;
        while (--index >= 0)
            copy[index] = original[index].clone();
        return copy;
    }

    /**
     * Set all the field names and values in a DataSet.
     * @param field_names Column headers.
     * @param values Columns of data.
     */
    public void setContent(String[] field_names, String[][] values) {
        // Either argument being null throws NullPointerException here before any state changes.
        if (field_names.length != values.length) {
            throw new IllegalArgumentException("The field_names and values " + 
                                               "parameters must have the " + 
                                               "same length (1st dimension).");
        }
        _field_names = field_names;
        // The String[][] is stored only briefly; cleanupValues replaces it with byte columns.
        _values = values;
        cleanupValues();
        _last_modified = System.currentTimeMillis();
    }
    
    public long getLastModified() {
        return _last_modified;
    }

    /**
     * Insure that all fields/columns have the same length.
     */
    private void fillPartialRows() {
        // Pads each shorter column with empty cells up to the longest one, e.g. columns of 3 and 5
        // rows both end up with 5.
        int length = findMaxRows();
        for (int i = 0; i < _values.length; ++i) {
            byte[][] column = (byte[][]) _values[i];
            int nrows = column.length;
            if (nrows < length) {
                byte[][] replacement = new byte[length][];
                System.arraycopy(column, 0, replacement, 0, nrows);
                for (int j = nrows; j < replacement.length; ++j) {
                    replacement[j] = ByteArrayUtils.EMPTY_DATA;
                }
                _values[i] = replacement;
           }
        }
        _last_modified = System.currentTimeMillis();
    }

    private int findMaxRows() {
        int max_length = 0;
        for (Object[] column : _values) {
            if (column.length > max_length) {
                max_length = column.length;
            }
        }
        return max_length;
    }

    /**
     * Set the value for a row index, field/column.
     *
     * @param value The new value.
     */
    public void setValue(int row_id, int field_id, String value) {
        // Delegates to the byte[] overload, which also sets the timestamp; the second update here
        // is redundant but harmless.
        setValue(row_id, field_id, value.getBytes());
        _last_modified = System.currentTimeMillis();
    }
    
    public void setValue(int row, int column, byte[] value) {
        // Note that _values is indexed column first; this method takes the row first and the
        // column second.
        _values[column][row] = value;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Find the index of a field/column.
     *
     * @return -1 if the field does not exist.
     */
    public int getFieldIndex(String field_name) {
        // A linear scan that returns the first match; a null name is never matched.
        for (int i = 0; i < _field_names.length; ++i) {
            if (_field_names[i].equals(field_name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Create a ParamID for a particular field/column name.
     *
     * @param field_name Field whose ParamID is being created.
     * @return as identified by field_name
     * @throws IllegalArgumentException if field_name is not a valid field.
     */
    public ParamID getParamID(String field_name) {
        if (getFieldIndex(field_name) == -1) {
            throw new IllegalArgumentException("There is no field '" + field_name +
                                               " in dataset " + _name);
        }
        return new ParamID(_name, field_name);
    }

    /**
     * Puts one column array per field name into the map; a slice is copied unless the whole column
     * is requested unchanged.
     */
    void mapFields(Map<? super String, byte[][]> map, int first_row, int max_n_rows) {
        int i = getNumberFields() - 1;
        for (; i >= 0; --i) {
            byte[][] column = (byte[][]) _values[i];
            // When the whole column is requested from row 0, the stored array is shared instead of
            // copied.
            if (first_row != 0 || max_n_rows != column.length) {
                int length = max_n_rows;
                byte[][] actual_column = new byte[length][];
                // first_row + max_n_rows must not exceed the column length, or arraycopy throws
                // IndexOutOfBoundsException.
                System.arraycopy(column, first_row, actual_column, 0,
                                 actual_column.length);
                column = actual_column;
            }
            map.put(getField(i), column);
        }
    }

    /**
     * Add a field to the data set
     */
    public void addField(String name) {
        // A null name passes this lookup because equals(null) is false, so the null check below
        // still rejects it.
        if (getFieldIndex(name) >= 0)
            throw new IllegalArgumentException("DataSet.addField() - field already exists: " + name);
        if (name == null) throw new NullPointerException("name");
        String[] field_names = ArrayUtils.addToStringArray(_field_names, name);
        // The new column is filled with empty values to the current row count, so all columns stay
        // the same length.
        byte[][] field_column = new byte[getNumberRows()][];
        Arrays.fill(field_column, ByteArrayUtils.EMPTY_DATA);
        byte[][][] field_values = ArrayUtils.addTo(peekValues(), field_column);
        // Update the dataset to include the extra field
        _field_names = field_names;
        _values = field_values;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Remove an existing field from the dataset
     */
    public void removeField(String name) {
        // An unknown name gives -1, which the index overload rejects with
        // IllegalArgumentException.
        removeField(getFieldIndex(name));
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Remove an existing field from the dataset
     */
    public void removeField(int field_num) {
        if (field_num < 0 || field_num >= getNumberFields()) {
            throw new IllegalArgumentException("DataSet.removeField() - can't remove field #" + field_num + " - it doesn't exist");
        }
        String[] field_names = ArrayUtils.removeIndex(_field_names, 
                                                                 field_num);
        Object[][] field_values = ArrayUtils.removeIndex(_values,
                                                                      field_num);
        // Update the dataset to remove the field
        _field_names = field_names;
        _values = field_values;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Add a row to the data set.
     *
     * The new row will contain the initial value in every field.
     *
     * @param initial_value the default value of this row in each column.
     *
     * @return row id.
     * @see #getValue(int,int)
     */
    public int addRow(String initial_value) {
        // Stays -1 when the dataset has no columns, because no row can be added then.
        int row_id = -1;
        int i = 0;
        for (; i < _values.length; ++i) {
            byte[][] column = (byte[][]) _values[i];
            int length_plus_one = column.length + 1;
            byte[][] new_field_value_column = new byte[length_plus_one][];
            System.arraycopy(column, 0, new_field_value_column, 0, column.length);
            // Each column gets its own byte array for the initial value.
            new_field_value_column[length_plus_one - 1] = initial_value.getBytes();
            _values[i] = new_field_value_column;
            // All columns have the same length, so the new row id is the
            // last index of any column.
            row_id = new_field_value_column.length - 1;
        }
        _last_modified = System.currentTimeMillis();
        return row_id;
    }
    
    public void addRows(int beginning, int count) {
        if (beginning < 0) {
            throw new IllegalArgumentException("starting row: " + beginning);
        }
        if (count < 1) {
            throw new IllegalArgumentException("nrows: " + count);
        }
        // Works on a shallow copy of the outer array and publishes it only after every column has
        // been extended.
        byte[][][] cols = peekValues().clone();
        // The same empty rows array is inserted into every column.
        byte[][] new_rows = new byte[count][];
        Arrays.fill(new_rows, ByteArrayUtils.EMPTY_DATA);
        for (int j = 0; j < _values.length; ++j) {
            cols[j] = ArrayUtils.insert(cols[j], new_rows, beginning);
        }
        _values = cols;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Flag indication whether this DataSet is meant to be reusable or not.
     */
    public boolean isReusable() {
        return _reusable;
    }

    /**
     * Flag indication whether this DataSet is meant to be reusable or not.
     */
    public void setReusable(boolean reusable) {
        _reusable = reusable;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Flag indication whether this DataSet is sharable between VUs, or if
     * each VU has to have its own instance.  This only makes sense for
     * DataSets that are <em>reusable</em>.
     */
    public boolean isSharable() {
        return _sharable;
    }

    /**
     * Flag indication whether this DataSet is sharable between VUs, or if
     * each VU has to have its own instance
     */
    public void setSharable(boolean sharable) {
        // The dataset must be reusable before it can be made sharable; the reverse order is not
        // checked.
        if (sharable && !_reusable)
            throw new IllegalArgumentException("For a DataSet to be 'sharable', it must be reusable.");
        _sharable = sharable;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * When should a DataSet be reused?
     *
     * @see com.aldelix.param.DataSet#setLifespan(int)
     */
    public int getLifespan() {
        return _lifespan;
    }

    /**
     * When should a DataSet be reused?
     *
     * @param lifespan one of <code>LIFESPAN_[VU,BC,WP,URL,SINGLE]</code>
     * @exception IllegalArgumentException when the LIFESPAN_* symbols are not used
     * @see #getLifespan()
     */
    public void setLifespan(int lifespan) {
        // Only -1 through 3 are accepted, matching LIFESPAN_VU through LIFESPAN_SINGLE.
        if (lifespan < MIN_LIFESPAN || lifespan > LIFESPAN_SINGLE) {
            throw new IllegalArgumentException(lifespan + " is not a valid lifespan.");
        }
        _lifespan = lifespan;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Produce the next available name for a field.
     */
    public String getNextFieldName() {
        // Counts up from field1 and returns the first name not in use, e.g. field2 when field1
        // already exists.
        int i = 1;
        while (true) {
            String name = "field" + i++;
            if (getFieldIndex(name) == -1) {
                return name;
            }
        }
    }

    /**
     * Determine if this DataSet's field names are compatible with another
     * DataSet's field names.
     *
     * @return False if the other DataSet has fields that do not exist in
     * this DataSet.  True otherwise.
     */
    public boolean isCompatableForReplacement(DataSet other) {
        // A one-way check: this dataset may have extra fields, but every field of the other must
        // be present here.
        int nfields = other.getNumberFields();
        for (int i = 0; i < nfields; ++i) {
            String name = other.getField(i);
            if (getFieldIndex(name) == -1) {
                return false;
            }
        }
        return true;
    }

    private void readObject(ObjectInputStream ois)
        throws IOException, ClassNotFoundException {
        // Older serialized forms may hold String cells; cleanupValues turns them into bytes after
        // reading.
        ois.defaultReadObject();
        cleanupValues();
    }

    private void cleanupValues() {
        // Already in byte form, so nothing is done and the timestamp is not changed.
        if (_values instanceof byte[][][])
            return;
        byte[][][] values = new byte[_values.length][][];
        for (int i = 0; i < _values.length; ++i)
            values[i] = convertColumn(_values[i]);
        _values = values;
        _last_modified = System.currentTimeMillis();
    }

    /**
     * Columns that are already byte[][] are returned as they are; otherwise String cells are
     * encoded and other cells are cast to byte[].
     */
    private static byte[][] convertColumn(Object[] values) {
        if (values instanceof byte[][])
            return (byte[][]) values;
        byte[][] column = new byte[values.length][];
        for (int i = 0; i < values.length; ++i) {
            Object o = values[i];
            if (o instanceof String) {
                column[i] = ((String) o).getBytes();
            } else {
                column[i] = (byte[]) o;
            }
        }
        return column;
    }

    /** @see #getLifespan() */
    public static int getLifespanIDForIndex(int lifespan_index) {
        // Index 0 becomes ID -1 (VU) and index 4 becomes ID 3 (SINGLE).
        int lifespan_ID = lifespan_index - 1;
        if (lifespan_ID < MIN_LIFESPAN || lifespan_ID > LIFESPAN_SINGLE) {
            throw new IllegalArgumentException("Dataset lifespan index '" + lifespan_index + "' does not exist.");
        }
        return lifespan_ID;
    }

    public static int getLifespanIndexForID(int lifespan_id) {
        if (lifespan_id < MIN_LIFESPAN || lifespan_id > LIFESPAN_SINGLE) {
            throw new IllegalArgumentException("Dataset lifespan ID '" + lifespan_id + "' does not exist.");
        }
        return lifespan_id + 1;
    }

    public static String getLifespanDescriptorForIndex(int index_data) {
        // Validates the index
        getLifespanIDForIndex(index_data);
        // The index is used directly because the descriptor table already starts at VU.
        return LIFESPAN_DESCRIPTOR[index_data];
    }

    public static int getNumberLifespans() {
        return LIFESPAN_DESCRIPTOR.length;
    }

    public static String[] getLifespanNames() {
        // Returns a clone so callers cannot change the shared table.
        return LIFESPAN_DESCRIPTOR.clone();
    }

    public DatasetImportConfiguration getImportConfig() {
        return _import_config;
    }

    public void setImportConfig(DatasetImportConfiguration import_settings){
        _import_config = import_settings;
    }

    /**
     * Take over the field names and values of another DataSet.
     */
    public void importData(DataSet data) {
        // The arrays are shared with the other dataset, not copied, so later changes to one show
        // up in the other.
        _field_names = data._field_names;
        _values = data._values;
        _last_modified = System.currentTimeMillis();
    }

    public static DataSet copy(DataSet original, String name) {
        // Field names and column arrays are copied; the byte cells and the import configuration
        // stay shared.
        DataSet copy = new DataSet(name, original.getFieldNames().clone(),
                                   original.getCopyOfValues());
        copy._lifespan = original._lifespan;
        copy._import_config = original._import_config;
        copy._reusable = original._reusable;
        copy._sharable = original._sharable;
        // Generators can be null in deserialized instances because field initializers do not run
        // then.
        if (original._generators != null) {
            copy._generators = (SparseArrayList<DataGenerator>) original._generators.clone();
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("DataSet " + _name + ": ");
        int nfields = getNumberFields();
        for (int i = 0; i < nfields; ++i) {
            if (i > 0)
                buffer.append(", ");
            buffer.append(getField(i));
        }
        buffer.append("\n");
        buffer.append("-----------------------------------------------------------------");
        buffer.append("\n");
        for (int i = 0; i < getNumberRows(); ++i) {
            for (int field = 0; field < nfields; ++field) {
                if (field > 0)
                    buffer.append(", ");
                // getValue decodes each cell with the platform default charset.
                buffer.append(getValue(field, i));
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }

    public ResourceMetadata getMetadata() {
        // Null only after deserializing data that had no metadata; such instances get a zero
        // creation time and are not marked new.
        if (_metadata == null) {
            _metadata = new ResourceMetadata();
            _metadata.setCreationTimestamp(0);
            _metadata.setNew(false);
        }
        return _metadata;
    }

    /**
     * Remove rows where every field is empty.
     */
    public int pruneEmptyRows() {
        List<Integer> rows_to_be_removed = new ArrayList<Integer>();
        int nfields = getNumberFields();
        int nrows = getNumberRows();
        for (int row_id = 0; row_id < nrows; ++row_id) {
            boolean empty_row = true;
            field_loop:
            for (int field_id = 0; field_id < nfields; ++field_id) {
                String value = getValue(field_id, row_id);
                // Cells made only of whitespace count as empty, so a row of spaces is removed.
                if (value != null && value.length() > 0 &&
                    value.trim().length() > 0) {
                    empty_row = false;
                    break field_loop;
                }
            }
            if (empty_row) {
                rows_to_be_removed.add(row_id);
            }
        }
        _last_modified = System.currentTimeMillis();
        // Row indices are collected before removal, so they all refer to the original row
        // numbering.
        return removeRows(ArrayUtils.toArray(rows_to_be_removed));
    }

    /**
     * Are these rows equal?
     *
     * Optomized for scanning the list of columns in an attempt to find a
     * mismatch.
     *
     * @param row0 Number of the first row.
     * @param row1 Number of the second row.
     * @return True if every bit of every column is the same.
     */
    public boolean rowsEqual(int row0, int row1) {
        int max_row = getNumberRows() - 1;
        if (max_row < 0) {
            throw new IndexOutOfBoundsException("Dataset is empty");
        }
        // Bounds are checked before the row0 == row1 shortcut, so an invalid row0 throws even when
        // both rows are equal.
        if (!Utils.checkBoundries(0, row0, max_row)) {
            throw new IndexOutOfBoundsException("Invalid Row " + row0);
        }
        if (row0 == row1) {
            return true;
        }
        if (!Utils.checkBoundries(0, row1, max_row)) {
            throw new IndexOutOfBoundsException("Invalid Row " + row1);
        }
        // As the rows are probably different, will probably find a
        // difference early.  So scan from the end of the row to the front.
        for (int column = getNumberFields() - 1; column >= 0; --column) {
            if (!ByteArrayUtils.equals(getByteValue(column, row0),
                                       getByteValue(column, row1))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove the given rows from every field/column.
     *
     * @return The number of row indices given.
     */
    public int removeRows(int[] rows_to_be_removed) {
        int nrows = getNumberRows();
        for (int i : rows_to_be_removed) {
            // An index equal to nrows passes this check; how it is handled is up to
            // ArrayUtils.removeIndices.
            if (i > nrows) {
                throw new IllegalArgumentException("cannot remove row " + i + " from a dataset with " + nrows + " rows.");
            }
        }
        int nfields = getNumberFields();
        byte[][][] replacement_array = new byte[nfields][][];
        for (int i = 0; i < nfields; ++i) {
            byte[][] column = (byte[][]) _values[i];
            replacement_array[i] = ArrayUtils.removeIndices(column, rows_to_be_removed);
        }
        _values = replacement_array;
        _last_modified = System.currentTimeMillis();
        return rows_to_be_removed.length;
    }

    /**
     * Mix up the rows.
     *
     * Fisher-Yates shuffle, walking from the last row towards the first.
     */
    public void shuffleRows() {
        Random rand = new Random();
        Object[][] temp = new Object[getNumberFields()][1];
        // With zero or one row the loop does not run.
        int max = getNumberRows() - 1;
        for (int i = max; i > 0; --i) {
            // pos is picked from 0..i inclusive, which keeps every permutation equally likely.
            int pos = rand.nextInt(i + 1);
            if (pos != i) {
                // Swaps whole rows across all columns, using temp as a single-row buffer.
                copyRowToBuffer(_values, i, temp, 0);
                copyRowToBuffer(_values, pos, _values, i);
                copyRowToBuffer(temp, 0, _values, pos);
            }
        }
        _last_modified = System.currentTimeMillis();
    }

    private static void copyRowToBuffer(Object[][] source_matrix, int source_row,
                                 Object[][] dest_matrix, int dest_row) {
        // Both matrices must have the same number of columns, since the row is copied across all
        // of them.
        if (source_matrix.length != dest_matrix.length) {
            throw new IllegalArgumentException("Incompatible buffers: " + source_matrix.length + " != " + dest_matrix.length);
        }
        for (int field = source_matrix.length - 1; field >= 0; --field) {
            dest_matrix[field][dest_row] = source_matrix[field][source_row];
        }
    }

    public DataGenerator getDataGenerator(int column) {
        if (_generators == null)
            _generators = new SparseArrayList<DataGenerator>();
        DataGenerator g = null;
        // A column past the end of the sparse list has no generator and gives null.
        try {
            g = _generators.get(column);
        } catch (IndexOutOfBoundsException ii) {
            // Don't complain about this error
        }
        return g;
    }

    public void setDataGenerator(int column, DataGenerator generator) {
        if (_generators == null)
            _generators = new SparseArrayList<DataGenerator>();
        _generators.set(column, generator);
    }

    public static String getNextDataSetName(Repository r) {
        int idx = 1;
        String suggested_name;
        while (true) {
            // Tries the localized "Dataset" text followed by 1, 2, ... until a name is not found
            // in the repository.
            suggested_name = TextFactory.getText("Dataset") + " " + idx;
            if (r.getDataset(suggested_name) == null) {
                break;
            } else {
                ++idx;
            }
        }
        return suggested_name;
    }

    private String _name;

    private static final long serialVersionUID = -6657776663708126413L;

}
