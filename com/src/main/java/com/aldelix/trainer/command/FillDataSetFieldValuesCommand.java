/*
 * Replaces all values of one dataset field and keeps the previous values so undo can put them
 * back. The field is picked by position when the command is built and addressed by name
 * afterwards.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

public class FillDataSetFieldValuesCommand extends Command
{
	private DataSet _set;
	private String _name;
	private String[] _old_values;
	private String[] _new_values;

	public FillDataSetFieldValuesCommand(DataSet set, int pos, String[] values)
 	{
		super("Fill the field values in a DataSet", set.getClass());
		_set = set;
		_name = _set.getField(pos);
		_new_values = values;
	}

	public void execute() throws Exception
	{
		// Old values are read at execute time, so undo returns the field to its state just before
		// this command ran.
		_old_values = _set.getValues(_name);
		_set.setValues(_name, _new_values);
		// The event is sent after the new values are set.
		super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()));
	}

	protected void doUndo()
	{
		_set.setValues(_name, _old_values);
	}

	public boolean referencesObject(Object obj)
	{
		return _set.equals(obj);
	}
}
