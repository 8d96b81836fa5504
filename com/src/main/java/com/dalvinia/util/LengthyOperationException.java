package com.dalvinia.util;

/**
 * The <code>LengthyOperationException</code> is an exception that didn't really occur.
 * It notifies the caller that an operation will not complete immediately.  When the operation
 * eventually completes, completed() is called and the registered <code>LengthyOperationListeners</code>
 * are notified.
 */
public class LengthyOperationException extends Exception
{
    /**
     * Constructs an new LengthyOperationException.
     */
    public LengthyOperationException()
    {
        super("This operation requires considerable time to complete.");
    }

    /**
     * Returns the operation's eventual outcome.  This acts just like the return value of the associated method.
     */
    public Object getResult()
    {
        return _result;
    }

    /**
     * 'This' operation has completed, notify the <code>LengthyOperationListeners</code>.
     */
    public void completed(Object operation, Object result)
    {
        _result = result;
        _listener.operationCompleted(operation, result);
    }

    public void addLengthyOperationListener(LengthyOperationListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    public void removeLengthyOperationListener(LengthyOperationListener listener)
    {
        _listener_manger.removeTarget(listener);
    }

    private MethodDispatcher _listener_manger = new MethodDispatcher(LengthyOperationListener.class);
    /**
     * Proxy built from the manager; a call on it is passed on to every listener registered with
     * the manager.
     */
    protected LengthyOperationListener _listener = (LengthyOperationListener) MethodDispatcher.getImplementation(_listener_manger);
    private Object _result;
}
