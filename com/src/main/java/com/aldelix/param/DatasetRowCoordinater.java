package com.aldelix.param;

import java.io.Serializable;

/**
 * Coordinates dispensing of data rows from a dataset between
 * instances of DatasetParameterSource in a way appropriate with the dataset's live scope.
 */
class DatasetRowCoordinater
  implements Cloneable, Serializable
{
  /**
   * Cursor that stores the current row number.  Only this field can
   * be altered.
   * INVARIANT: 0 <= _cursor <= _max_row.
   */
  protected int _cursor;
  

  /** Max row. **/
  protected final int _max_row;

  /**
   * The cursor only moves forward here, so each row is handed out at most once.
   */
  private static final long serialVersionUID = 2723966022137859983L;

  DatasetRowCoordinater(int first_row, int num_rows)
  {
    if(first_row < 0) throw new IllegalArgumentException(first_row + " < 0");
    // A first row equal to num_rows is allowed and gives a coordinator that is already exhausted.
    if(first_row > num_rows) throw new IllegalArgumentException(first_row + " > " + num_rows);
    _cursor = first_row;
    _max_row = num_rows;
  } // end constructor

  /**
   * A shallow copy is enough because the fields are primitives; the copy keeps its own cursor.
   */
  public Object clone()
  {
    try {
      return super.clone();
    } catch(CloneNotSupportedException ex) { throw new RuntimeException(ex); }
  } // end clone()

  /**
   *  Reserve a row in the dataset, and return the
   *  row number (0-based).
   *
   * @param paramid The parameter id for the reference to a data element to be obtained.  This
   * 	information is used in the event that the request cannot be satisifed; i.e. it is used
   * 	to populate values in a DatasetExhaustedError instance.
   * @return <var>Integer >= 0</var> indicating row number.
   * @throws DatasetExhaustedError if theres no rows left.
   */
  public synchronized int requestRow(ParamID paramid)
    throws DatasetExhaustedError
  {
    if(_cursor < _max_row) {
      // Returns the current row and then advances, for example cursor 4 with max 10 gives row 4
      // and leaves 6 rows.
      return _cursor++;
    } else {
      throw new DatasetExhaustedError(paramid);
    }
  } // end requestRow(ParamId)

  public synchronized int countRemainingRows()
  {
  	return _max_row - _cursor;
  }
  
  /**
   * Release the specified row back into the set.  Does nothing in this implementation.
   *
   * @param row Application obligation is to supply a row index that has been obtaineed by
   *  a prior call to requestRow().
   */
  public void releaseRow(int row)
  {
  } // end releaseRow(int)

  public static DatasetRowCoordinater createProvider(DataSet dataset, int first_row, int rows)
  {
    // Non-reusable datasets use this class, which gives out each row once and then throws.
    if(!dataset.isReusable()) {
      return new DatasetRowCoordinater(first_row, rows);
    } else if(!dataset.isSharable() && dataset.getLifespan() != DataSet.LIFESPAN_SINGLE) {
      return new LeasedDatasetRowCoordinater(first_row, rows);
    } else {
      return new RollingDatasetRowCoordinater(first_row, rows);
    }
  } // end static method
} // end DatasetRowCoordinater
