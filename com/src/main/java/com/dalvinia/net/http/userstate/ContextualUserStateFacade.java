/*
 * Forwards reads and writes to a wrapped IContextualUserState and can keep the UserState it was
 * built from for callers that still need that object.
 */
package com.dalvinia.net.http.userstate;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.UserState;

public class ContextualUserStateFacade implements IContextualUserState {

  public ContextualUserStateFacade(final IContextualUserState implementation, final UserState user_state){
    // Unwrapping means a facade never wraps another facade, so calls reach the real implementation
    // directly; the inner facade's UserState is dropped and only the one passed here is kept.
    if(implementation instanceof ContextualUserStateFacade) {
      _implementation = ((ContextualUserStateFacade) implementation).getImplementation();
    }
    else {
      _implementation = implementation;
    }

    _user_state = user_state;
  }

  /**
   * Backs the facade with an adapter over the same UserState, so dubiousGetBackingUserState
   * returns it.
   */
  public ContextualUserStateFacade(final UserState user_state){
    this(new ContextualUserStateAdapter(user_state), user_state);
  }

  public ContextualUserStateFacade(final IContextualUserState implementation){
    // With no UserState, dubiousGetBackingUserState throws OutOfDataError.
    this(implementation,null);
  }

  @Override
  public IUserStateElement getUserVariable(final String name) throws OutOfDataError {
    return getImplementation().getUserVariable(name);
  }

  @Override
  public void setUserVariable(final String name, final IUserStateElement value) {
    getImplementation().setUserVariable(name,value);
  }

  public void setUserVariable(final String name, final String value) {
    // The string is turned into bytes with the platform default charset.
    setUserVariable(name, UserVariables.create(value));
  }

  public IContextualUserState getImplementation(){
    return _implementation;
  }

  public UserState dubiousGetBackingUserState() throws OutOfDataError {
    if(_user_state == null){
      throw new OutOfDataError("User state is not available (please report this as a bug): " + _implementation);
    }
    return _user_state;
  }

  private final UserState _user_state;
  private final IContextualUserState _implementation;
}
