package com.dalvinia.process;

/**
 * A process running on the system, as a process list names it (see ProcessListParser): its name
 * (with the system's extension, e.g. "myprocess.exe" on Windows) and id.
 */
public class RunningProcess
{
  public RunningProcess(String name, int id)
  {
    // The name must be non-null because equals and hashCode dereference it.
    if(name == null)
      throw new NullPointerException();
    _name = name;
    _id = id;
  }

  public String getName()
  {
    return _name;
  }

  public int getId()
  {
    return _id;
  }

  @Override
  public boolean equals(Object o)
  {
    if(!(o instanceof RunningProcess))
      return false;
    RunningProcess other = (RunningProcess)o;
    // Two processes are equal only when both id and name match.
    return _id == other._id && _name.equals(other._name);
  }

  @Override
  public int hashCode()
  {
    // Built from the same fields as equals, so equal processes hash alike.
    return _name.hashCode() ^ _id;
  }

  @Override
  public String toString()
  {
    return _name + " (" + _id + ")";
  }

  private final String _name;
  private final int _id;
}
