package com.aldelix.command;

import com.aldelix.model.iComposite;
import com.aldelix.util.Debug;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

/**
 * 
 * Commands are actions applied to a target. In some cases the target record is
 * passed in the constructor explicitly. Other cases, such as inserting new records,
 * the argument may be implicitly the current selection with parameters specified in the
 * constructor.
 * 
 */
public abstract class Command {
	
	/**
	 * Holder for the one clipboard vector shared by every Command; getInstance creates it lazily
	 * on first use.
	 */
	private static class CommandData {
		private static Vector _vecObjects;
		private static CommandData _instance;
		private CommandData() {
			_vecObjects = new Vector();
		}
		
		private static CommandData getInstance() {
			if (_instance == null) {
				_instance = new CommandData();
			}
			return _instance;
		}
		
		public Vector getVecObjects() {
			return _vecObjects;
		}
	}
	
	// <Static Variables>
    private static Vector _vecObjects = CommandData.getInstance().getVecObjects(); 
	/**
	 * Before a push, entries are dropped from the bottom while the stack holds more than this, so
	 * it holds at most MAXIMUM_STACK_SIZE + 1 commands after the push.
	 */
	public static int MAXIMUM_STACK_SIZE=15;
	
	// <Instance Variables>
	private Vector _vecListeners = new Vector();
	/**
	 * May be shared between commands through the second constructor, so every access locks the
	 * stack object itself.
	 */
	private Stack _stackUndo;
	
	// default values
	private String _strName = "";
	private Class _classTarget = null;
	
	private boolean _undoable = true;
	
	
	// <Constructors>
	protected Command(String name, Class targetClass) {
		_strName = name;
		_classTarget = targetClass;
		_stackUndo = new Stack();
	}
	
	/**
	 * Shares the given stack, so commands built this way undo through one common history.
	 */
	protected Command(String name, Class targetClass, Stack structStack) {
		_strName = name;
		_classTarget = targetClass;
		_stackUndo = structStack;
	}
	
	// <Methods>
	public abstract void execute() throws Exception;
	
	/**
	 * An undoable command is pushed before listeners are told, so a listener already sees it on
	 * the stack; a non-undoable one is removed instead.
	 */
	public void execute(CommandEvent ce) {
		// Add the command to the undo stack.
		if (_undoable) {
			synchronized(_stackUndo) {
				while (_stackUndo.size()>MAXIMUM_STACK_SIZE) _stackUndo.removeElementAt(0);
				_stackUndo.push(this);
			}
		} else {
			// Commands that cannot be undone are taken off the stack
			if (this instanceof iComposite) {
				remove(this);
			} else {
				remove(this);
			}
		}
		
		if (ce != null)
			sendEvent(ce);
	}
	
	public void remove(Object command) {
		synchronized(_stackUndo) {
			_stackUndo.removeElement(command);
		}
	}
	
	// removes any memory uses of this object saved off in the undo stack
	public void removeCommandsReferencingObject(Object object) {
		synchronized (_stackUndo) {
			// Matches are gathered first and removed afterwards, because removing from the Vector
			// while enumerating it would skip elements.
			Enumeration enumCommands = _stackUndo.elements();
			Vector vecUndo = new Vector();
			while (enumCommands.hasMoreElements()) {
				Command command = (Command) enumCommands.nextElement();
				if (command.referencesObject(object)) {
					vecUndo.addElement(command);
				}
			}
			// Removing the references after the iteration avoids concurrency errors.
			for (int i=0;i<vecUndo.size();i++) {
				remove((Command) vecUndo.elementAt(i));
			}
		}
	}
	
	/**
	 * Pops the newest command and reverts it; an empty stack makes pop throw EmptyStackException.
	 */
	public void undo() {
		synchronized(_stackUndo) {
			Command commandUndo = (Command) _stackUndo.pop();
			commandUndo.doUndo();
		}
	}
	
	/**
	 * Undoes commands until the stack is back to the size recorded by mark(); for example, marked
	 * at 3 with 7 now, 4 commands are undone.
	 */
	public void undo(Object obj) {
		if (obj instanceof StackMarker) {
			StackMarker stackMarker = (StackMarker) obj;
			// The size is read before the lock is taken, so pushes from another thread in between
			// are not counted.
			int current_size = _stackUndo.size();
			int amountToUndo = current_size - stackMarker.index;
			synchronized(_stackUndo) {
				for (int i=0;i<amountToUndo;i++) {
					undo();
				}
			}
		} else {
			String strMsg = "Command.undo() - unrecognized argument: " + obj;
			Debug.log.out(strMsg);
			throw new IllegalArgumentException(strMsg);
		}
	}
	
	/**
	 * Records the current stack depth so undo(Object) can later roll back everything pushed after
	 * this point.
	 */
	public Object mark() {
		StackMarker stackMarker = new StackMarker();
		stackMarker.index = _stackUndo.size();
		return stackMarker;
	}
	
	/**
	 * Static method for determing whether or not the clipboard data
	 * is of the specified classname.
	 */
	public static boolean canPaste(Class classCheck) {
		// check for null and empty values
		if (_vecObjects == null) return false;
		if (_vecObjects.size()==0) return false;
		
		// Only the first clipboard object is checked; a subclass of classCheck also passes.
		return classCheck.isAssignableFrom(getPasteClass());
	}
	
	/**
	 * Static method for retrieving the first object in the list of
	 * objects in the clipboard to be pasted.
	 * @return returns the objects class.
	 */
	public static Class getPasteClass() {
		// Throws on an empty or null clipboard, so call canPaste first.
		return _vecObjects.elementAt(0).getClass();
	}
	
	/**
	 * Static method for retrieving contents of the first object of the
	 * list of objects in the clipboard.
	 * @return returns the first object of the clipboard.
	 */
	public static Object getPasteObject() {
		// check for null and empty values
		if (_vecObjects == null) return null;
		if (_vecObjects.size()==0) return null;
		
		return _vecObjects.elementAt(0);
	}
	
	public boolean canUndo() {
		synchronized(_stackUndo) {
			return !_stackUndo.empty();
		}
	}
	
	public void clearUndo() {
		synchronized(_stackUndo) {
			_stackUndo.removeAllElements();
		}
	}
	
	public Command peekUndo() {
		synchronized(_stackUndo) {
			return (Command) _stackUndo.peek();
		}
	}
	
	// performs the actual undo work for this command
	protected abstract void doUndo();
	
	public abstract boolean referencesObject(Object object);
	/**
	 * Drops the clipboard reference and clears the undo stack.
	 */
	public void init() {
		synchronized(_stackUndo) {
			// After this the shared clipboard is null, so canPaste returns false until
			// setClipboard fills it again.
			_vecObjects = null;
			_stackUndo.removeAllElements();
		}
	}
	
	protected Vector getClipboard() {
		return _vecObjects;
	}
	
	protected void setClipboard(Vector vecData) {
		// copy the contents rather than keeping the caller's reference
		if (_vecObjects == null) _vecObjects = new Vector();
		_vecObjects.clear();
		// The clipboard keeps the elements but not the caller's vector, so later changes to
		// vecData are not seen.
		_vecObjects.addAll(vecData);
	}
	
	// <Listeners>
	public void addListener(CommandListener listener) {
		_vecListeners.addElement(listener);
	}
	
	public void removeListener(CommandListener listener) {
		_vecListeners.removeElement(listener);
	}
	
	/**
	 * Listeners are called in the order they were added, on the caller's thread.
	 */
	public void sendEvent(CommandEvent event) {
		for (int i=0;i<_vecListeners.size();i++) {
			CommandListener listener = (CommandListener) _vecListeners.elementAt(i);
			listener.commandExecuted(event);
		}
	}
	
	// <Accessors>
	public String getName() {
		return _strName;
	}
	
	protected void setName(String strName) {
		_strName = strName;
	}
	
	public Class getTargetClass() {
		return _classTarget;
	}
	
	public boolean isUndoable() {
		return _undoable;
	}
	
	public void setUndoable(boolean isUndoable) {
		_undoable = isUndoable;
	}
	
}
