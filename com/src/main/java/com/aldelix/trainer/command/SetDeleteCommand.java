/*
 * Removes the elements at the given indexes from a set and can put them back on undo. Execute
 * deletes from the highest index down, so removing one element never shifts the lower positions
 * still to be visited. Undo reinserts from the lowest index up, which assumes the index array is
 * ascending.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iSet;

import java.util.Vector;

public class SetDeleteCommand extends Command {

	public SetDeleteCommand(iSet set, int[] indexes) {
		super("Delete", iElement.class);
		_set = set;
		_indexes = indexes;
	}
	
	public void execute() throws Exception {
		for (int i = 1; i <= _indexes.length; i++) {
				delete( _set.elementAt( _indexes[_indexes.length-i] ) );
		}
		super.execute( new CommandEvent( this, CommandEvent.EXECUTE, getTargetClass() ) );
	}
	
	protected void delete(Object obj) {
		_vecDeleted.addElement( obj );
		_set.removeElement( obj );
	}
	
	public void prepare() { }

	public void running() { }
	
	public void finish() { }
	
	protected void doUndo() {

		iElement old;
		int index;
		for (int i = 1; i <= _indexes.length; i++) {
			// Example: indexes {1,3} delete element 3 and then element 1, which records [e3, e1];
			// undo reinserts e1 at 1 and then e3 at 3, which restores the original layout.
			old = (iElement) _vecDeleted.elementAt(_indexes.length - i);								// Backward Order
			index = _indexes[ i-1 ];
			_set.addElement( old, index );
			restore(old);
		}
	}
	
	protected void restore(iElement old) {
		// hook for subclasses
	}
	
	public boolean referencesObject(Object obj) {
	
		if (_set == obj) {
			return true;
		}
		
		if ( _vecDeleted.contains( obj ) ) {
			return true;
		}
		
		return false;
	}
	
	
	protected Vector _vecDeleted = new Vector();
	protected int[] _indexes;
	protected iSet _set;
}
