/*
 * Client-side proxy that forwards each IServerMonitorAgent call to a remote agent through the
 * RemoteRef inherited from RemoteStub. The static initializer runs first and resolves one
 * reflective Method per remote operation, loading each parameter Class only once and caching it in
 * a static field. Each call follows the same steps. It packs the arguments into an Object array,
 * boxing int values, and passes that array, the cached Method and an operation hash to ref.invoke.
 * It then casts or unboxes the reply. Runtime and declared checked exceptions reach the caller
 * unchanged, and any other checked exception is wrapped in UnexpectedException.
 */
package com.dalvinia.agent;

import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Collection;
import java.util.UUID;

/**
 * RMI stub for <i>ServerMonitorAgent</i>.
 */

public final class ServerMonitorAgent_Stub
                              extends RemoteStub
                              implements IServerMonitorAgent, Remote
{
    /**
     * Kept fixed so that a stub serialized on one side can be read back on the other, as long as
     * both sides hold the same value.
     */
    private static final long serialVersionUID = 2;

    /**
     * Class caches that start as null and are filled by classForName the first time a lookup needs
     * them, so each class name is loaded at most once.
     */
    static Class serverMonitorAgentClass;
    static Class stringClass;
    static Class uuidClass;
    static Class durationClass;
    static Class monitorConfigurationClass;
    static Class collectionClass;

    /**
     * Filled once by the static initializer below and only read afterwards; each one tells
     * ref.invoke which interface method is being called.
     */
    private static java.lang.reflect.Method getAvailableLogsMethod;
    private static java.lang.reflect.Method getConfigurationMethod;
    private static java.lang.reflect.Method prepareForTestMethod;
    private static java.lang.reflect.Method setConfigurationMethod;
    private static java.lang.reflect.Method startTestInMethod;
    private static java.lang.reflect.Method stopTestMethod;
    private static java.lang.reflect.Method waitForNextLiveSampleMethod;
    private static java.lang.reflect.Method waitForNextTestSampleMethod;

    static
    {
        try
        {
            // Each lookup uses the cached interface Class or loads it on first use; getMethod
            // needs the exact declared parameter types, or it throws NoSuchMethodException.
            getAvailableLogsMethod = (serverMonitorAgentClass != null ? serverMonitorAgentClass :
                                      (serverMonitorAgentClass =
                                       classForName("com.dalvinia.agent.server.IServerMonitorAgent")))
                                      .getMethod("getAvailableLogs", new Class[]{});
            getConfigurationMethod = (serverMonitorAgentClass != null ? serverMonitorAgentClass :
                                      (serverMonitorAgentClass =
                                       classForName("com.dalvinia.agent.server.IServerMonitorAgent")))
                                      .getMethod("getConfiguration", new Class[]{});
            // The int parameter is described by Integer.TYPE, the primitive type, because it is
            // declared as int; at call time the value travels boxed as an Integer.
            prepareForTestMethod = (serverMonitorAgentClass != null ? serverMonitorAgentClass :
                                    (serverMonitorAgentClass =
                                     classForName("com.dalvinia.agent.server.IServerMonitorAgent")))
                                    .getMethod("prepareForTest", new Class[]{
                                                          stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                                                          uuidClass != null ? uuidClass : (uuidClass = classForName("java.util.UUID")),
                                                          Integer.TYPE,
                                                          durationClass != null ? durationClass : (durationClass = classForName("com.dalvinia.util.Duration"))
                                                      });
            setConfigurationMethod = (serverMonitorAgentClass != null ? serverMonitorAgentClass :
                                      (serverMonitorAgentClass =
                                       classForName("com.dalvinia.agent.server.IServerMonitorAgent")))
                                      .getMethod("setConfiguration", new Class[]{
                                                    monitorConfigurationClass != null ? monitorConfigurationClass :
                                                    (monitorConfigurationClass = classForName("com.dalvinia.agent.MonitorConfiguration"))
                                                });
            startTestInMethod = (serverMonitorAgentClass != null ? serverMonitorAgentClass :
                                 (serverMonitorAgentClass =
                                  classForName("com.dalvinia.agent.server.IServerMonitorAgent")))
                                 .getMethod("startTestIn", new Class[]{
                                               Integer.TYPE,
                                               durationClass != null ? durationClass : (durationClass = classForName("com.dalvinia.util.Duration"))
                                           });
            stopTestMethod = (serverMonitorAgentClass != null ? serverMonitorAgentClass :
                              (serverMonitorAgentClass =
                               classForName("com.dalvinia.agent.server.IServerMonitorAgent")))
                              .getMethod("stopTest", new Class[]{
                                            collectionClass != null ? collectionClass : (collectionClass = classForName("java.util.Collection"))
                                        });
            waitForNextLiveSampleMethod = (serverMonitorAgentClass != null ? serverMonitorAgentClass :
                                           (serverMonitorAgentClass =
                                            classForName("com.dalvinia.agent.server.IServerMonitorAgent")))
                                           .getMethod("waitForNextLiveSample", new Class[]{
                                                         Integer.TYPE
                                                     });
            waitForNextTestSampleMethod = (serverMonitorAgentClass != null ? serverMonitorAgentClass :
                                           (serverMonitorAgentClass =
                                            classForName("com.dalvinia.agent.server.IServerMonitorAgent")))
                                           .getMethod("waitForNextTestSample", new Class[]{
                                                         Integer.TYPE
                                                     });
        }
        catch (NoSuchMethodException e)
        {
            // A static initializer cannot throw checked exceptions, so a missing method becomes an
            // Error; the class then fails to initialize and cannot be used.
            throw new NoSuchMethodError("stub class initialization failed");
        }
    }

    /**
     * RemoteStub keeps this reference in its protected ref field, and every method below sends its
     * call through it.
     */
    public ServerMonitorAgent_Stub(RemoteRef ref)
    {
        super(ref);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the inline lookups in
     * the static initializer need no try block of their own; the message is kept.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public Collection getAvailableLogs() throws RemoteException
    {
        try
        {
            // The operation takes no arguments, so null is passed instead of an array; the long
            // value is the method hash that RemoteRef.invoke uses to identify the operation.
            Object result = ref.invoke(this, getAvailableLogsMethod, null, -5639958295341831685L);
            // If the reply has another type, the ClassCastException is a RuntimeException and
            // reaches the caller through the first catch.
            return (Collection)result;
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions are caught first so the final catch-all does not wrap them.
            throw e;
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Only checked exceptions that the method does not declare get here;
            // UnexpectedException is a RemoteException, so it fits the declared throws clause.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public MonitorConfiguration getConfiguration() throws RemoteException
    {
        try
        {
            Object result = ref.invoke(this, getConfigurationMethod, null, 3869060216112749467L);
            return (MonitorConfiguration)result;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public boolean prepareForTest(String testName, UUID testId, int metricSetId,
                                  Duration samplingInterval)
    throws PerformanceMonitorException, RemoteException
    {
        try
        {
            // The array order must match the parameter types of prepareForTestMethod; metricSetId
            // is boxed because invoke takes only objects.
            Object result = ref.invoke(this, prepareForTestMethod,
                                     new Object[]{testName, testId, new Integer(metricSetId),
                                                  samplingInterval
                                                 },
                                     -8984389612236946164L);
            // The reply is unboxed, so a null result would raise a NullPointerException, which the
            // caller receives as a runtime exception.
            return ((Boolean)result).booleanValue();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (PerformanceMonitorException e)
        {
            // Declared by the interface method, so it is passed on as it is rather than wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public int setConfiguration(MonitorConfiguration config)
    throws PerformanceMonitorException, IOException
    {
        try
        {
            // This method declares IOException instead of RemoteException. RemoteException extends
            // IOException, so remote failures are passed on by the IOException catch.
            Object result = ref.invoke(this, setConfigurationMethod,
                                     new Object[]{config}, 2646007137209218841L);
            return ((Integer)result).intValue();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (PerformanceMonitorException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // UnexpectedException is itself an IOException, so it matches this method's throws
            // clause.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public int startTestIn(int sampleId, Duration startDelay)
    throws RemoteException
    {
        try
        {
            // sampleId is boxed for the argument array; startDelay is passed as it is, so it may
            // be null.
            Object result = ref.invoke(this, startTestInMethod,
                                     new Object[]{new Integer(sampleId), startDelay},
                                     4693164737242205246L);
            return ((Integer)result).intValue();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Boolean stopTest(Collection testIds) throws PerformanceMonitorException, RemoteException
    {
        try
        {
            Object result = ref.invoke(this, stopTestMethod, new Object[]{testIds},
                                     8529018836626980238L);
            // The reply is cast, not unboxed, so a null result reaches the caller as null rather
            // than failing the way prepareForTest does.
            return (Boolean)result;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (PerformanceMonitorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public ISample waitForNextLiveSample(int definitionId)
    throws PerformanceMonitorException, InterruptedException, RemoteException
    {
        try
        {
            // definitionId is boxed; the call can throw InterruptedException, which is rethrown
            // unchanged below.
            Object result = ref.invoke(this, waitForNextLiveSampleMethod,
                                     new Object[]{new Integer(definitionId)},
                                     -180136169774771971L);
            return (ISample)result;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (PerformanceMonitorException e)
        {
            throw e;
        }
        catch (InterruptedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public Object waitForNextTestSample(int definitionId) throws InterruptedException, RemoteException
    {
        try
        {
            Object result = ref.invoke(this, waitForNextTestSampleMethod,
                                     new Object[]{new Integer(definitionId)},
                                     -7580238440290173387L);
            // The reply is returned without a cast, so the caller has to check its runtime type.
            return result;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (RemoteException e)
        {
            throw e;
        }
        catch (InterruptedException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
