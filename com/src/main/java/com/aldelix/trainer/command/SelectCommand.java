package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;

/**
 * A general-purpose selection command that fires a SELECT command event.
 */
public class SelectCommand extends Command {
    /**
     * Constructs a non-undoable selection command with the class as the target class.
     *
     * @param target_class The class of the object to select
     */
    public SelectCommand(Class target_class) {
        super("Select", target_class);        
        // Selecting changes no data, so there is nothing to undo.
        setUndoable(false);
    }

    public void execute() throws Exception {
        // The event carries this command and its target class so listeners can act on the
        // selection.
        super.execute(new CommandEvent(this, CommandEvent.SELECT, getTargetClass()));
    }

    protected void doUndo() {}

    public boolean referencesObject(Object o) {
        return false;
    }
}
