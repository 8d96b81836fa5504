/*
 * Lets a UserState be used as an IContextualUserState: reads look the variable up with
 * findVariable, and writes store the element's bytes with setVariable.
 */
package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.UserState;

public class ContextualUserStateAdapter implements IContextualUserState {

  public ContextualUserStateAdapter(UserState user_state){
    _legacy_user_state = user_state;
  }

  @Override
  public IUserStateElement getUserVariable(final String name) throws OutOfDataError {
    // The returned element calls getCapturedValue each time getValue is called, rather than fixing
    // the value at lookup.
    return UserVariables.create(_legacy_user_state.findVariable(name));
  }

  @Override
  public void setUserVariable(final String name, final IUserStateElement value) {
    _legacy_user_state.setVariable(name, value.getValue());
  }

  public UserState getUserState(){
    return _legacy_user_state;
  }

  private UserState _legacy_user_state;
}
