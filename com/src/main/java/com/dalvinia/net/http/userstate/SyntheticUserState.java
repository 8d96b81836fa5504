package com.dalvinia.net.http.userstate;

import com.aldelix.param.MissingVariableError;
import com.aldelix.param.OutOfDataError;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Keeps user variables in memory as a map from name to bytes, and the map is serialized with the
 * object.
 */
public class SyntheticUserState implements IContextualUserState, Serializable {

  @Override
  public IUserStateElement getUserVariable(final String name) throws OutOfDataError {
    byte[] bytes;
    // A name that was set with a null byte value counts as missing and also throws
    // MissingVariableError.
    if((bytes = _data.get(name)) != null){
      return UserVariables.create(bytes);
    }
    throw new MissingVariableError(name);
  }

  @Override
  public void setUserVariable(final String name, final IUserStateElement value) {
    // Stores the element's byte array rather than the element, so each read wraps that same array
    // in a new element.
    _data.put(name, value.getValue());
  }

  private final HashMap<Object, byte[]> _data = new HashMap<Object, byte[]>();

  private static final long serialVersionUID = -3927493565765508919L;
}
