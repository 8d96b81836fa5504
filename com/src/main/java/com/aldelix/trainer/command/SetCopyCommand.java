/*
 * Copies the elements at the given positions of a set onto the clipboard without changing the set,
 * then sends an EXECUTE event. Elements are collected from the last index to the first, so the
 * clipboard holds them in reverse index order. The command is marked not undoable.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iSet;

import java.util.Vector;

public class SetCopyCommand extends Command {

	/**
	 * 
	 * @param set the set to copy from
	 * @param indexes the indexes of the elements to copy
	 */
	public SetCopyCommand(iSet set, int[] indexes) {
		super("Copy", iElement.class);
		_indexes = indexes;
		_set = set;
		setUndoable(false);
	}
	
	public void execute() throws Exception {
		// With no indexes, the clipboard is left as it was and no event is sent.
		if ( _indexes.length == 0 ) {
			return;
		}
		int index;
		for (int i = 1; i <= _indexes.length; i++) {
			// Reverse Order
			index = _indexes[_indexes.length-i];
			_vecCopied.addElement( _set.elementAt( index ) );
		}
		setClipboard( _vecCopied );
		sendEvent( new CommandEvent( this, CommandEvent.EXECUTE, getTargetClass() ) );
	}
	
	protected void doUndo() {
		// nothing to do
	}
	
	public boolean referencesObject(Object obj) {
		
		if ( _set == obj ) {
			return true;
		}
		
		if ( _vecCopied.contains( obj ) ) {
			return true;
		}
		
		return false;
	}
	
	private Vector _vecCopied = new Vector();
	private iSet _set;
	private int[] _indexes;
	

}
