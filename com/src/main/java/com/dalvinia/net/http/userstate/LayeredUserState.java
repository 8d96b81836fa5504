package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;

/**
 * Reads a variable from an ordered list of read layers but sends every write to one output layer,
 * so a written value is seen on read only if that layer is also in the list.
 */
public class LayeredUserState implements IContextualUserState {

  public LayeredUserState(final IContextualUserState[] layers, final IContextualUserState output_layer) {
    this._read = layers;
    this._write = output_layer;
  }

  @Override
  public IUserStateElement getUserVariable(final String name) throws OutOfDataError {
    OutOfDataError last_error = null;
    // The first non-null element wins; a layer that throws is skipped, and only the last error is
    // kept.
    for (int i = 0; i < _read.length; i++) {
      IUserStateElement el;
      try{
        el = _read[i].getUserVariable(name);

        if(el != null)
          return el;
      }
      catch(OutOfDataError err){
        last_error = err;
      }
    }
    if( last_error != null )
      throw last_error;
    // Reached when no layer throws and every layer returns null, or when the layer array is empty.
    throw new OutOfDataError("Unreachable case: Out of data, but no error information provided.");
  }

  @Override
  public void setUserVariable(final String name, final IUserStateElement value) {
    _write.setUserVariable(name, value);
  }

  private IContextualUserState[] _read;
  private IContextualUserState _write;
}
