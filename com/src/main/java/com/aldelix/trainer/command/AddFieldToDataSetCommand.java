/*
 * Adds a named field to a data set and optionally fills it with values. It then sends an EXECUTE
 * event aimed at the data set's class. Undo removes the field by name.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

public class AddFieldToDataSetCommand
        extends Command
{
    public AddFieldToDataSetCommand(DataSet set, String name)
    {
        super("Add field to a DataSet", set.getClass());
        _set = set;
        _name = name;
    }

    public AddFieldToDataSetCommand(DataSet set, String name, String[] values)
    {
        super("Add field to a DataSet", set.getClass());
        _set = set;
        _name = name;
        _values = values;
    }
    
    public void execute()
            throws Exception
    {
        _set.addField(_name);

        // The two-argument constructor leaves the values null, so the field is added with no
        // values set.
        if (_values != null) _set.setValues(_name, _values);
        
        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()));
    }
    
    protected void doUndo()
    {
        _set.removeField(_name);
    }
    
    public boolean referencesObject(Object obj)
    {
        // Matching uses the data set's equals, not identity.
        return _set.equals(obj);
    }
    
    private DataSet _set;
    private String _name;
    private String[] _values;
}
