/*
 * Returns the user count given at construction as the only level, whatever result is passed to
 * getLevels.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.List;

public class SingleUserLevelSelector extends UserLevelSelector
{
  public SingleUserLevelSelector(int users)
  {
    _users = users;
  }
  
  public int getNumberUsers()
  {
    return _users;
  }

  public List<UserLevel> getLevels(LoadtestResult result)
  {
    List<UserLevel> user_levels = new ArrayList<UserLevel>();
    user_levels.add(new UserLevel(_users));
    return user_levels;
  }

  private int _users;
}
