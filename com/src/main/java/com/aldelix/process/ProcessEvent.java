package com.aldelix.process;

/**
 * Instances of this class are sent by classes which need to notify
 * others about an event related to execution of a long-running process.
 * Two indicator fields provide the details of the progress made by the process.
 */
public class ProcessEvent
{
	/**
	 * Event type codes passed as the type argument and returned by getType.
	 */
	public static final int STARTING = 0;
	public static final int RUNNING = 1;
	public static final int STOPPING = 2;
	public static final int ERROR = 3;
	public static final int STATUS = 4;
	
	/**
	 * Create a process event.
	 * @param src The source of this event.
	 * @param type The type of this event.
	 * @param percentFinished The completion percentage of the process.
	 **/
	public ProcessEvent(Process src, int type, int percentFinished)
	{
		_src = src;
		_iType = type;
		_iPercentFinished = percentFinished;
	}

	/**
	 * Create a process event carrying a message.
	 * @param src The source of this event.
	 * @param type The type of this event.
	 * @param percentFinished The completion percentage of the process.
     * @param message describing the process error
	 **/
	public ProcessEvent(Process src, int type, int percentFinished, String message)
	{
		_src = src;
		_iType = type;
		_iPercentFinished = percentFinished;
        _strError = message;
	}


	/**
	 * Return the source of this event.
	 **/
	public Process getSource()
	{
		return _src;
	}

	/**
	 * Return the type of this event.
	 **/
	public int getType() { return _iType; }
	
	/**
	 * Return the completion percentage of the process.
	 **/
	public int getPercentFinished() { return _iPercentFinished; }

    /**
     * Return an error message (if there was one). This field may be empty.
     * @return the error message
     */
    public String getMessage() { return _strError; }

    /**
     * Set an error message for this event.
     * @param message stating what caused this error event
     */
    public void setMessage(String message) { _strError = message; }

    /**
	 * Return a string representation of this event.
	 **/
	public String toString()
	{
		return "type=" + _iType + ", %=" + _iPercentFinished;
	}

	private Process _src;
	private int _iType;
	private int _iPercentFinished;
    /**
     * Starts as an empty string, so getMessage is never null unless a caller sets null.
     */
    private String _strError = ""; // Error message
}
