/*
 * Removes one field and its values from a dataset and keeps the values so undo can restore them.
 * The field is chosen by position at construction and handled by name from then on.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

public class DeleteFieldFromDataSetCommand extends Command
{
	private DataSet _set;
	private String _name;
	private String[] _values;

	public DeleteFieldFromDataSetCommand(DataSet set, int pos)
	{
		super("Remove field from a DataSet", set.getClass());
		_set = set;
		// The name is resolved now, so a later change in field order does not change which field
		// this command deletes.
		_name = _set.getField(pos);
	}

	public void execute() throws Exception
	{
		// Values are captured just before removal, so undo restores what the field held at execute
		// time rather than at construction.
		_values = _set.getValues(_name);
		_set.removeField(_name);
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()));
	}

	protected void doUndo()
	{
		_set.addField(_name);
		_set.setValues(_name, _values);
	}

	public boolean referencesObject(Object obj)
	{
		return _set.equals(obj);
	}
}
