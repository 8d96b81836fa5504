package com.aldelix.param;

import java.util.BitSet;

/**
 * A {@link DatasetRowCoordinater} that allows referenced rows to be released
 * back to the set of allocatable rows.  
 */
class LeasedDatasetRowCoordinater extends RollingDatasetRowCoordinater {
	private final BitSet _available;
	
	/**
	 * The second argument is the end bound (_max_row), not a count, since clone passes _max_row
	 * back in.
	 */
	LeasedDatasetRowCoordinater(int firstRow, int numRows) {
		super(firstRow, numRows);
		_available = new BitSet(numRows);
		// Rows from firstRow up to, not including, numRows start out free.
		_available.set(firstRow, numRows); 
	}

	@Override
	public Object clone() {
		// The new copy starts with every row free and the AND keeps only those free in this one;
		// the cursor is copied under the lock so both match.
		LeasedDatasetRowCoordinater c = new LeasedDatasetRowCoordinater(_min_row, _max_row);
		synchronized(this) {
			c._available.and(_available);
			c._cursor = _cursor;
		}
		return c;
	}
	
	/**
	 * Returns the next row to use as the source for a parameter.
	 * @param param_id Specifies the parameter that is allocating a row.  The id is used for constructing error messages if there are no more
	 * 			rows available.
	 * @return the next row to use as the source for a parameter
	 * @throws DatasetExhaustedError if all rows of the dataset are in use.
	 * @see #releaseRow(int)
	 */
	public synchronized int requestRow(ParamID param_id) throws DatasetExhaustedError {
		int cursor = super.requestRow(param_id);
		// Searches for a free row from the cursor on, then wraps to the first row; exhaustion is
		// reported only when no row at all is free.
		int next = _available.nextSetBit(cursor);
		if (next < 0) {
			if (_available.isEmpty())
				throw new DatasetExhaustedError(param_id);
			next = _available.nextSetBit(_min_row);
		}
		assert _min_row <= next && next < _max_row;
		_available.clear(next);
		// The next search starts past the row just leased.
		_cursor = next + 1;
		return next;  
	}
	
	/**
	 * Indicates that the specified row is no longer in use
	 * @param row_num the number of the row to be returned to the set of available rows.
	 * @see #requestRow(ParamID)
	 * @see #countRemainingRows()
	 */
	public synchronized void releaseRow(int row_num) {
		// Releasing a row that is already free has no effect.
		_available.set(row_num);  
	} 
	
	@Override
	public synchronized int countRemainingRows() {
		return _available.cardinality();
	}
	
	private static final long serialVersionUID = 6937019294994609417L;


}
