/*
 * Sends an UNSELECT event for the given target class. It is not undoable, has nothing to undo and
 * reports that it references no object.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;

public class UnselectCommand extends Command {

	public UnselectCommand(Class targetClass) {
		super("Unselect", targetClass);
		setUndoable(false);
	}

	public void execute() throws Exception {
		super.execute( new CommandEvent( this, CommandEvent.UNSELECT, getTargetClass() ) );
	}
	
	public boolean referencesObject(Object obj) {
		return false;
	}
	
	protected void doUndo() { }

}
