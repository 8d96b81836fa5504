/*
 * Changes a data set's lifespan, reusable flag and sharable flag together and sends an EXECUTE
 * event for the data set's class. Undo puts back the three values captured at execute time.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.param.DataSet;

public class ChangeDataSetScopeCommand
        extends Command
{
    public ChangeDataSetScopeCommand(DataSet set, int lifespan, boolean sharable, boolean reusable)
    {
        super("Change DataSet Scope", set.getClass());
        _set = set;
        _new_scope = new Scope(lifespan, sharable, reusable);
    }
    
    public void execute()
            throws Exception
    {
        // The old scope is captured when execute runs, not at construction. So undo restores the
        // values as they were just before this change, even if they were edited after the command
        // was built.
        _old_scope = new Scope(_set.getLifespan(),
                               _set.isSharable(),
                               _set.isReusable());

        _set.setLifespan(_new_scope._lifespan);
        _set.setReusable(_new_scope._reusable);
        _set.setSharable(_new_scope._sharable);

        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, _set.getClass()));
    }
    
    protected void doUndo()
    {
        _set.setLifespan(_old_scope._lifespan);
        _set.setReusable(_old_scope._reusable);
        _set.setSharable(_old_scope._sharable);
    }
    
    /**
     * Uses the argument's equals against the data set.
     */
    public boolean referencesObject(Object obj) { return obj.equals(_set); }
    
    DataSet _set;
    Scope _new_scope;
    Scope _old_scope;
}
