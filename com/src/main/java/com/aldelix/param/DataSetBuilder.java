/*
 * Builds a DataSet from a stream of bytes: callers add bytes with addByte, close each cell with
 * nextCell and each row with nextRow, then call toDataSet. When trimming is on, leading whitespace
 * is skipped byte by byte and trailing whitespace is cut when the cell closes. Cells the cache map
 * treats as equal share the first stored buffer. toDataSet flushes any pending row, drops the
 * cache and turns the row-major lists into the column-major arrays DataSet expects.
 */
package com.aldelix.param;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DataSetBuilder {

    /**
     *
     * @param trim_whitespace Should whitespace be ignored at the
     * beginning and end of the cell value?  However, whitespace in the
     * middle must be retained.
     */
    public DataSetBuilder(boolean trim_whitespace) {
        // When trimming is off, the flag starts true so addByte never skips a byte.
        _trim_whitespace = trim_whitespace;
        /* Assume that there is no leading whitespace if we are not ignoring
         * any. */
        _whitespace_trimmed = !trim_whitespace;
    }

    public int countRows() {
        int nrows = _rows.size();
        // A row still being built counts, so two finished rows plus pending cells give 3.
        if (!_cells.isEmpty())
            ++nrows;
        return nrows;
    }

    public void nextCell() {
        // Trim the trailing whitespace from the cell
        if (_trim_whitespace) {
            byte[] data = _cell.peekByteArray();
            if (data != null) {
                int dlen = _cell.getDataLength();
                // Walks back over trailing whitespace: for "ab  " dlen goes from 4 to 2 and 2
                // bytes are removed.
                while (dlen > 0 && ByteUtils.isWhitespace(data[dlen - 1]))
                    --dlen;
                _cell.removeBytes(_cell.getDataLength() - dlen);
            }
        }
        // Read before compact so the next cell starts with the same capacity as this one.
        int next_cell_length = _cell.getBufferSize();
        _cell.compact();
        // If an equal cell was stored earlier, that buffer is kept in the row instead of the new
        // one.
        ByteArrayBuffer val = _cell_cache.putIfAbsent(_cell, _cell);
        if (val != null)
            _cell = val;
        _cells.add(_cell);
        // The flag reset just below makes the next cell skip its leading whitespace again.
        _cell = new ByteArrayBuffer(next_cell_length);
        // Reset flag
        _whitespace_trimmed = !_trim_whitespace;
    }

    public void nextRow() {
        nextCell();
        _rows.add(_cells);
        // The finished list stays in _rows; the new one is presized to this row's width.
        _cells = new ArrayList<ByteArrayBuffer>(_cells.size());
    }

    public void addByte(byte one_byte) {
        if (!_whitespace_trimmed) {
            // Still skipping leading whitespace.  Is this byte whitespace?
            if (ByteUtils.isWhitespace(one_byte))
                return;
            _whitespace_trimmed = true;
        }
        _cell.addByte(one_byte);
    }

    public DataSet toDataSet(String name, boolean first_line_is_field_names) {
        // Closes a row left open by input that did not end with nextRow.
        if (_cell.getDataLength() > 0 || !_cells.isEmpty()) {
            nextRow();
        }
        _cell_cache = null;
        String[] field_names;
        if (_rows.isEmpty()) {
            field_names = new String[0];
        } else if (first_line_is_field_names) {
            // The header row is removed so it is not also read as data.
            List<ByteArrayBuffer> first_row = _rows.removeFirst();
            String[] temp_field_names = new String[first_row.size()];
            ListIterator<ByteArrayBuffer> itRow = first_row.listIterator();
            while (itRow.hasNext()) {
                int index = itRow.nextIndex();
                ByteArrayBuffer field_name_wrapper = itRow.next();
                String field_name = field_name_wrapper.toString();
                temp_field_names[index] = field_name;
            }
            field_names = temp_field_names;
        } else {
            // First dimension gives the number of fields...
            field_names = new String[_rows.get(0).size()];
            // Names come from the first row's width, e.g. 3 cells give field1, field2, field3.
            for (int i = field_names.length - 1; i >= 0; --i) {
                field_names[i] = "field" + (i + 1);
            }
        }
        byte[][][] values = new byte[field_names.length][][];
        for (int field_position = values.length - 1; field_position >= 0;
             --field_position) {
            // 2nd dimension is the number of rows...
            byte[][] value_column = new byte[_rows.size()][];
            ListIterator<List<ByteArrayBuffer>> itRow = _rows.listIterator();
            while (itRow.hasNext()) {
                int row_position = itRow.nextIndex();
                List<ByteArrayBuffer> row = itRow.next();
                // Short rows are padded with EMPTY_DATA; cells beyond the field count are dropped.
                if (field_position < row.size()) {
                    value_column[row_position] = row.get(field_position).peekByteArray();
                    if (value_column[row_position] == null) {
                        value_column[row_position] = ByteArrayUtils.EMPTY_DATA;
                    }
                } else {
                    // Row too short
                    value_column[row_position] = ByteArrayUtils.EMPTY_DATA;
                }
            }
            values[field_position] = value_column;
        }
        return new DataSet(name, field_names, values);
    }

    /**
     * A LinkedList so the header row can be taken off with removeFirst.
     */
    private final LinkedList<List<ByteArrayBuffer>> _rows = new LinkedList<List<ByteArrayBuffer>>();
    private List<ByteArrayBuffer> _cells = new ArrayList<ByteArrayBuffer>();
    private ByteArrayBuffer _cell = new ByteArrayBuffer();
    private ConcurrentMap<ByteArrayBuffer, ByteArrayBuffer> _cell_cache = new ConcurrentHashMap<ByteArrayBuffer, ByteArrayBuffer>();
    private final boolean _trim_whitespace;
    private boolean _whitespace_trimmed;

}
