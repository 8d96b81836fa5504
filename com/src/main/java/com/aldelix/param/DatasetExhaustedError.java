package com.aldelix.param;

import com.aldelix.util.TextFactory;

public class DatasetExhaustedError
  extends OutOfDataError
{
  protected final ParamID _dataset_param_id;

  private static final long serialVersionUID = -2231288958109365939L;

  /**
   * Records which dataset reference could not be given a row.
   */
  public DatasetExhaustedError(ParamID dataset_paramid)
  {
    _dataset_param_id = dataset_paramid;
  }

  /**
   * Obtain the paramID which caused the error to be thrown.
   * @return The parameter identifier used to refer to data being sought.
   */
  public ParamID getParamId() { return _dataset_param_id; }

  public String toString()
  {
    // The message text comes from the text resource keyed by the class name, with the ParamID as
    // its argument.
    return TextFactory.getText("DatasetExhaustedError", new Object[] {_dataset_param_id});
  }
} // end DatasetExhaustedError
