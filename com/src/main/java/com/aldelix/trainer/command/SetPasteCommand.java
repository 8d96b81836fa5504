package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iSet;
import com.aldelix.util.iCloneable;

import java.util.Vector;

public class SetPasteCommand extends Command {

	public SetPasteCommand(iSet set, int[] indexes, boolean after) {
		super("Paste URL", iElement.class);
		_set = set;
		_indexes = indexes;
		_bAfter = after;
	}
	
	public void execute() throws Exception {
		
		Vector vecClipboard = getClipboard();
		_vecPasted = new Vector( vecClipboard.size() );
		
		iElement el;
		iElement copy = null;
		int intDest = -1;
		// Only the last selected index is used as the anchor; a negative value means append at the
		// end.
		int destination = _indexes[ _indexes.length-1 ];
		// Walking the clipboard backwards undoes the reverse order set by copy or cut, and
		// inserting each clone one slot past the previous one leaves them in ascending original order.
		for (int i = vecClipboard.size()-1; i>= 0; i--) {
			el = (iElement) vecClipboard.elementAt( i );
			// The clipboard originals are recorded, while clones are what get inserted into the
			// set.
			_vecPasted.addElement( el );
			copy = (iElement) ((iCloneable) el).clone();
			if (destination < 0) {
				_set.addElement( copy );		// add to the end
			} else if ( _bAfter) {
				_set.addElement( copy, destination+1 + (vecClipboard.size()-1-i) );	// copy after the item
			} else {
				_set.addElement( copy, destination + (vecClipboard.size()-1-i) );	// copy before the item
			}
		}
		super.execute( new CommandEvent( this, CommandEvent.EXECUTE, getTargetClass() ) );
	}
	
	/**
	 * Removes the recorded clipboard originals, not the clones inserted by execute.
	 */
	protected void doUndo() {
		for (int i = 0; i < _vecPasted.size(); i++) {
			_set.removeElement( (iElement) _vecPasted.elementAt( i ) );
		}
	}
	
	public boolean referencesObject(Object obj) {
		
		if (_set == obj) {
			return true;
		}
		
		if ( _vecPasted.contains( obj ) ) {
			return true;
		}
		
		return false;
	}
	
	private iSet _set;
	private boolean _bAfter = false;
	private Vector _vecPasted;
	private int[] _indexes;
	
	
}
