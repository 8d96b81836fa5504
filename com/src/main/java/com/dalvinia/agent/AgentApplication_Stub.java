/*
 * Client-side proxy for IAgentApplication that forwards every call through the inherited RemoteRef
 * to the remote agent. Each method packs its arguments into an Object array, boxing primitives,
 * then calls ref.invoke with a reflected Method and a fixed long, and casts the returned Object to
 * the declared type. Runtime exceptions and the method's declared exception pass through
 * unchanged, and any other checked exception is wrapped in UnexpectedException. The static
 * initializer resolves all fourteen Method objects from the interface once, when the class loads,
 * so every call depends on that lookup having succeeded.
 */
package com.dalvinia.agent;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.SimpleFilePath;

import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Collection;
import java.util.Properties;

public final class AgentApplication_Stub extends RemoteStub
  implements IAgentApplication
{
  /**
   * The stub itself is serialized to clients, so this value must match on both sides for the stub
   * to deserialize.
   */
  private static final long serialVersionUID = 2L;
  /**
   * Filled once by the static initializer and then only read. The numeric suffixes just keep the
   * field names distinct.
   */
  private static Method $method_checkWrite_0;
  private static Method $method_collectDiagnosticLog_1;
  private static Method $method_deleteFiles_2;
  private static Method $method_downloadFile_3;
  private static Method $method_filterOutAvailableCopies_4;
  private static Method $method_getInfoWithChildren_5;
  private static Method $method_getVersion_6;
  private static Method $method_getVmProperties_7;
  private static Method $method_isIdle_8;
  private static Method $method_listAvailableFilesIn_9;
  private static Method $method_notifySoftwareUpgradeCompleted_10;
  private static Method $method_out_11;
  private static Method $method_resetDiagnosticLog_12;
  private static Method $method_sendFile_13;
  // lazily resolved classes used to look up the remote methods
  static Class $class$com$dalvinia$agent$IAgentApplication;
  /**
   * Each Class field is set the first time the static initializer needs that type and reused
   * after, so classForName runs at most once per type.
   */
  static Class $class$com$dalvinia$filing$SimpleFilePath;
  static Class $class$java$util$Collection;
  static Class $class$com$dalvinia$filing$IFilePath;
  static Class $class$java$io$FilenameFilter;
  static Class $class$java$lang$String;
  static Class $class$com$dalvinia$filing$SerializableFile;

  /**
   * The RemoteRef carries the connection to the remote object and becomes the inherited ref used
   * by every method below.
   */
  public AgentApplication_Stub(RemoteRef remoteRef)
  {
    super(remoteRef);
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError. That Error is unchecked, so it can
   * leave the static initializer, which catches only NoSuchMethodException, and make class loading
   * fail.
   */
  static Class classForName(String name)
  {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException notFound) {
      throw new NoClassDefFoundError(notFound.getMessage());
    }
  }

  /**
   * RuntimeException is caught first so an unchecked exception such as SecurityException is
   * rethrown as is, instead of being wrapped by the last clause. A null result would fail at the
   * Boolean unboxing.
   */
  public boolean checkWrite(SimpleFilePath path) throws SecurityException, RemoteException {
    Object[] args = null;
	try { args = new Object[1]; 
    args[0] = path;

    Object result = ref.invoke(this, $method_checkWrite_0, args, 3785071614160977667L);
    return ((Boolean)result).booleanValue(); } catch (RuntimeException runtimeException) { throw runtimeException; } catch (RemoteException remoteException) { throw remoteException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * The int is boxed because invoke takes an Object array. The Method was looked up with
   * Integer.TYPE, so it matches the primitive signature. A null result, returned when nothing was
   * collected, passes through the cast unchanged.
   */
  public DataBlock collectDiagnosticLog(int maxSize) throws IOException { Object[] args = null;
	try { args = new Object[1]; 
    args[0] = new Integer(maxSize);

    Object result = ref.invoke(this, $method_collectDiagnosticLog_1, args, 3420612843268693380L);
    return (DataBlock)result; } catch (RuntimeException runtimeException) { throw runtimeException; } catch (IOException ioException) { throw ioException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * Raw Collection matches the erased parameter type used in the lookup. The collection travels by
   * serialization, so the remote side deletes from its own copy.
   */
  public void deleteFiles(Collection files) throws IOException { Object[] args = null;
	try { args = new Object[1]; 
    args[0] = files;

    ref.invoke(this, $method_deleteFiles_2, args, -6789265951003623697L); } catch (RuntimeException runtimeException) { throw runtimeException; } catch (IOException ioException) { throw ioException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * IOException is rethrown directly because it is the declared exception. Any other checked
   * exception becomes UnexpectedException.
   */
  public SerializableFile downloadFile(IFilePath path) throws IOException { Object[] args = null;
	try { args = new Object[1]; 
    args[0] = path;

    Object result = ref.invoke(this, $method_downloadFile_3, args, 2948077910854975934L);
    return (SerializableFile)result; } catch (RuntimeException runtimeException) { throw runtimeException; } catch (IOException ioException) { throw ioException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * Removal on the remote side happens on a deserialized copy, so the caller's collection is left
   * alone and only the returned collection holds the filtered result.
   */
  public Collection filterOutAvailableCopies(Collection includeAll) throws IOException { Object[] args = null;
	try { args = new Object[1]; 
    args[0] = includeAll;

    Object result = ref.invoke(this, $method_filterOutAvailableCopies_4, args, 2406493335462478326L);
    return (Collection)result; } catch (RuntimeException runtimeException) { throw runtimeException; } catch (IOException ioException) { throw ioException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * Arguments are placed in the same order as the parameter types used in the lookup: source paths
   * first, filter second.
   */
  public Collection getInfoWithChildren(Collection srcFiles, FilenameFilter includes) throws IOException { Object[] args = null;
	try { args = new Object[2]; 
    args[0] = srcFiles;
    args[1] = includes;

    Object result = ref.invoke(this, $method_getInfoWithChildren_5, args, 4761315223151573262L);
    return (Collection)result; } catch (RuntimeException runtimeException) { throw runtimeException; } catch (IOException ioException) { throw ioException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * A method with no parameters passes null instead of an empty array. The static getVersion in
   * AgentApplication catches the exceptions this may raise when talking to older remote
   * applications.
   */
  public String getVersion() throws RemoteException {
    try {
      Object result = ref.invoke(this, $method_getVersion_6, null, -8081107751519807347L);
      return (String)result; } catch (RuntimeException runtimeException) { throw runtimeException; } catch (RemoteException remoteException) { throw remoteException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * Returns the remote JVM's system properties as a serialized copy, not the local ones.
   */
  public Properties getVmProperties() throws RemoteException {
    try {
      Object result = ref.invoke(this, $method_getVmProperties_7, null, -1259920761701890045L);
      return (Properties)result; } catch (RuntimeException runtimeException) { throw runtimeException; } catch (RemoteException remoteException) { throw remoteException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * Unboxes the remote Boolean, which is true only while the agent has no registered activities.
   */
  public boolean isIdle() throws RemoteException {
    try {
      Object result = ref.invoke(this, $method_isIdle_8, null, -1855682972908676392L);
      return ((Boolean)result).booleanValue(); } catch (RuntimeException runtimeException) { throw runtimeException; } catch (RemoteException remoteException) { throw remoteException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * The remote side may return null when the directory cannot be listed. The cast lets that null
   * through to the caller.
   */
  public Collection listAvailableFilesIn(SimpleFilePath dir, FilenameFilter filter) throws IOException { Object[] args = null;
	try { args = new Object[2]; 
    args[0] = dir;
    args[1] = filter;

    Object result = ref.invoke(this, $method_listAvailableFilesIn_9, args, -6870221517542803948L);
    return (Collection)result; } catch (RuntimeException runtimeException) { throw runtimeException; } catch (IOException ioException) { throw ioException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * Returns once the remote side has started its restart thread, or has only logged when no
   * handler is set. It does not wait for the restart itself.
   */
  public void notifySoftwareUpgradeCompleted() throws RemoteException {
    try {
      ref.invoke(this, $method_notifySoftwareUpgradeCompleted_10, null, -1580034807699344291L); } catch (RuntimeException runtimeException) { throw runtimeException; } catch (RemoteException remoteException) { throw remoteException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * Sends the message to the remote agent's debug log, not the local one.
   */
  public void out(String msg) throws RemoteException {
    Object[] args = null;
	try { args = new Object[1]; 
    args[0] = msg;

    ref.invoke(this, $method_out_11, args, 3660143162707503613L); } catch (RuntimeException runtimeException) { throw runtimeException; } catch (RemoteException remoteException) { throw remoteException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * The long is boxed to Long because invoke takes an Object array. The lookup uses Long.TYPE so
   * the primitive signature matches.
   */
  public boolean resetDiagnosticLog(long expectedDataLength) throws IOException { Object[] args = null;
	try { args = new Object[1]; 
    args[0] = new Long(expectedDataLength);

    Object result = ref.invoke(this, $method_resetDiagnosticLog_12, args, -1832941181366189480L);
    return ((Boolean)result).booleanValue(); } catch (RuntimeException runtimeException) { throw runtimeException; } catch (IOException ioException) { throw ioException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * The SerializableFile is serialized as the single argument.
   */
  public void sendFile(SerializableFile file) throws IOException { Object[] args = null;
	try { args = new Object[1]; 
    args[0] = file;

    ref.invoke(this, $method_sendFile_13, args, -3651899137882575899L); } catch (RuntimeException runtimeException) { throw runtimeException; } catch (IOException ioException) { throw ioException; } catch (Exception exception) { throw new UnexpectedException("undeclared checked exception", exception); }
  }

  /**
   * Resolves each remote method by name and exact parameter types on IAgentApplication. If the
   * interface changes a signature without this block changing to match, getMethod throws and class
   * loading fails.
   */
  static
  {
    try
    {
      // The same cached interface Class is fetched again before each lookup. Only the first fetch
      // calls classForName.
      Class appInterface1 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes0 = new Class[1];
      Class checkWriteArg0 = ($class$com$dalvinia$filing$SimpleFilePath != null ? $class$com$dalvinia$filing$SimpleFilePath : ($class$com$dalvinia$filing$SimpleFilePath = classForName("com.dalvinia.filing.SimpleFilePath"))); paramTypes0[0] = checkWriteArg0;
      $method_checkWrite_0 = appInterface1.getMethod("checkWrite", paramTypes0);

      Class appInterface2 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes1 = new Class[1];
      // Primitive parameters use the TYPE constants, because getMethod would not match int against
      // Integer.class.
      paramTypes1[0] = Integer.TYPE;
      $method_collectDiagnosticLog_1 = appInterface2.getMethod("collectDiagnosticLog", paramTypes1);

      Class appInterface3 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes2 = new Class[1];
      Class deleteFilesArg0 = ($class$java$util$Collection != null ? $class$java$util$Collection : ($class$java$util$Collection = classForName("java.util.Collection"))); paramTypes2[0] = deleteFilesArg0;
      $method_deleteFiles_2 = appInterface3.getMethod("deleteFiles", paramTypes2);

      Class appInterface4 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes3 = new Class[1];
      Class downloadFileArg0 = ($class$com$dalvinia$filing$IFilePath != null ? $class$com$dalvinia$filing$IFilePath : ($class$com$dalvinia$filing$IFilePath = classForName("com.dalvinia.filing.IFilePath"))); paramTypes3[0] = downloadFileArg0;
      $method_downloadFile_3 = appInterface4.getMethod("downloadFile", paramTypes3);

      Class appInterface5 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes4 = new Class[1];
      Class filterArg0 = ($class$java$util$Collection != null ? $class$java$util$Collection : ($class$java$util$Collection = classForName("java.util.Collection"))); paramTypes4[0] = filterArg0;
      $method_filterOutAvailableCopies_4 = appInterface5.getMethod("filterOutAvailableCopies", paramTypes4);

      Class appInterface6 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes5 = new Class[2];
      Class infoArg0 = ($class$java$util$Collection != null ? $class$java$util$Collection : ($class$java$util$Collection = classForName("java.util.Collection"))); paramTypes5[0] = infoArg0;
      Class infoArg1 = ($class$java$io$FilenameFilter != null ? $class$java$io$FilenameFilter : ($class$java$io$FilenameFilter = classForName("java.io.FilenameFilter"))); paramTypes5[1] = infoArg1;
      $method_getInfoWithChildren_5 = appInterface6.getMethod("getInfoWithChildren", paramTypes5);

      Class appInterface7 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes6 = new Class[0];
      $method_getVersion_6 = appInterface7.getMethod("getVersion", paramTypes6);

      Class appInterface8 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes7 = new Class[0];
      $method_getVmProperties_7 = appInterface8.getMethod("getVmProperties", paramTypes7);

      Class appInterface9 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes8 = new Class[0];
      $method_isIdle_8 = appInterface9.getMethod("isIdle", paramTypes8);

      Class appInterface10 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes9 = new Class[2];
      Class listArg0 = ($class$com$dalvinia$filing$SimpleFilePath != null ? $class$com$dalvinia$filing$SimpleFilePath : ($class$com$dalvinia$filing$SimpleFilePath = classForName("com.dalvinia.filing.SimpleFilePath"))); paramTypes9[0] = listArg0;
      Class listArg1 = ($class$java$io$FilenameFilter != null ? $class$java$io$FilenameFilter : ($class$java$io$FilenameFilter = classForName("java.io.FilenameFilter"))); paramTypes9[1] = listArg1;
      $method_listAvailableFilesIn_9 = appInterface10.getMethod("listAvailableFilesIn", paramTypes9);

      Class appInterface11 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes10 = new Class[0];
      $method_notifySoftwareUpgradeCompleted_10 = appInterface11.getMethod("notifySoftwareUpgradeCompleted", paramTypes10);

      Class appInterface12 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes11 = new Class[1];
      Class outArg0 = ($class$java$lang$String != null ? $class$java$lang$String : ($class$java$lang$String = classForName("java.lang.String"))); paramTypes11[0] = outArg0;
      $method_out_11 = appInterface12.getMethod("out", paramTypes11);

      Class appInterface13 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes12 = new Class[1];
      paramTypes12[0] = Long.TYPE;
      $method_resetDiagnosticLog_12 = appInterface13.getMethod("resetDiagnosticLog", paramTypes12);

      Class appInterface14 = $class$com$dalvinia$agent$IAgentApplication != null ? $class$com$dalvinia$agent$IAgentApplication : ($class$com$dalvinia$agent$IAgentApplication = classForName("com.dalvinia.agent.IAgentApplication"));
      Class[] paramTypes13 = new Class[1];
      Class sendFileArg0 = ($class$com$dalvinia$filing$SerializableFile != null ? $class$com$dalvinia$filing$SerializableFile : ($class$com$dalvinia$filing$SerializableFile = classForName("com.dalvinia.filing.SerializableFile"))); paramTypes13[0] = sendFileArg0;
      $method_sendFile_13 = appInterface14.getMethod("sendFile", paramTypes13);
    }
    catch (NoSuchMethodException noSuchMethod)
    {
      // A missing method is reported as an Error, so the stub class cannot be initialized and
      // every later use of it fails.
      throw new NoSuchMethodError("stub class initialization failed");
    }
  }
}
