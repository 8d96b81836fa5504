/*
 * A store of named user variables whose values are raw bytes; reads may throw OutOfDataError.
 */
package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;

public interface IContextualUserState {
  public IUserStateElement getUserVariable(String name) throws OutOfDataError;
  public void setUserVariable(String name, IUserStateElement value);
}
