/*
 * Describes one command occurrence for listeners: the command, an int type taken from the
 * constants below, and a class, with the command's name copied when the event is built.
 */
package com.aldelix.command;

public class CommandEvent {

	private Command _com = null;
	private int _iType = 0;
	private Class _class = null;
	private String _strName = null;
	
	// <Class Constants>
	public static int EXECUTE = 0;
	public static int UNDO = 1;
	public static int SELECT = 2;
	public static int UNSELECT = 3;
	
	// <Constructor>
	public CommandEvent(Command com,int iType,Class classObj) {
		_com = com;
		_iType = iType;
		_class = classObj;
		
		// use name of Command
		_strName = com.getName();
	}
	
	public int getEventType() {
		return _iType;
	}
	
	public Command getCommand() {
		return _com;
	}
	
	public String getName() {
		// Null here only when the command's getName returned null at construction; the name is
		// then asked for again.
		if (_strName != null) {
			return _strName;
		} else {
			return _com.getName();
		}
	}
	
	public Class getCommandClass() {
		return _class;
	}
	
}
