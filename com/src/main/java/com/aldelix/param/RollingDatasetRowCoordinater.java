package com.aldelix.param;

/**
 * A {@link DatasetRowCoordinater} that allocates rows in order, starting over at the first row once the last row is passed.
 */

class RollingDatasetRowCoordinater extends DatasetRowCoordinater {

	RollingDatasetRowCoordinater(int firstRow, int lastRow) {
		super(firstRow, lastRow);
		_min_row = firstRow; 
	}
	
	public synchronized int requestRow(ParamID param_id) throws DatasetExhaustedError {
		if (_cursor >= _max_row)
			_cursor = _min_row; 	 
		return super.requestRow(param_id);
	}
	
	public synchronized int countRemainingRows() {
		return _max_row - _min_row;
	}
	
	protected final int _min_row;
	
	
	private static final long serialVersionUID = 7184786205324616242L;
}
