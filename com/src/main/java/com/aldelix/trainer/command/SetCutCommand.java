/*
 * Deletes the selected elements as a delete command does, then puts the deleted elements on the
 * clipboard in the same reverse index order that copy uses.
 */
package com.aldelix.trainer.command;

import com.aldelix.model.iSet;

public class SetCutCommand extends SetDeleteCommand {
	
	public SetCutCommand(iSet set, int[] indexes) throws ClassNotFoundException {
		super(set, indexes);
	}
	
	public void execute() throws Exception {
		super.execute();
		setClipboard( _vecDeleted );
	}
	
	public void prepare() { }

	public void running() { }
	
	public void finish() { }

}
