package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iComposite;

import java.util.Stack;
import java.util.Vector;

/**
 * This class provides implementation of a "copy" command - a command that
 * makes a copy of (some of) the children of the composite object, and
 * stores that copy into the clipboard. The command is not undoable.
 */
public class CompositeCopyCommand
        extends Command
{
    private Vector _vecCopied = new Vector();
    private iComposite _com;
    private int [] _indexes;

    /**
     * Creates a copy of (some of) the children of the composite object, and
     * places those children into the clipboard.
     *
     * @param composite a composite object whose children are to be copied
     * @param indexes an array of indexes into children to be copied from <code>composite</code>.
     * Cannot be <code>null</code>.
     **/
    public CompositeCopyCommand(iComposite composite, int [] indexes)
    {
        // Not undoable: copying leaves the composite unchanged, so there is nothing to roll back.
        super("Copy", Object.class);
        _indexes = indexes;
        _com = composite;
        setUndoable(false);
    }

    /**
     * Creates a copy of (some of) the children of the composite object, and
     * places those children into the provided stack.
     *
     * @param composite a composite object whose children are to be copied
     * @param indexes an array of indexes into children to be copied from <code>composite</code>.
     * Cannot be <code>null</code>.
     * @param stack the stack into which the copied children must be put
     **/
    public CompositeCopyCommand(iComposite composite, int [] indexes, Stack stack)
    {
        super("Copy", Object.class, stack);
        _indexes = indexes;
        _com = composite;
        setUndoable(false);
    }

    /**
     * Execute the copying of children from the composite object into
     * the clipboard.
     **/
    public void execute() throws Exception
    {
        if (_indexes.length == 0) return;

        // the indexes are walked from last to first
        for (int i = 1; i <= _indexes.length; i++)
        {
            int count = _indexes.length - i;
            int index = _indexes[count];
			
            // Adds to the same vector each run, so executing twice puts the children in it twice.
            _vecCopied.addElement(_com.childAt(index));
        }

        setClipboard(_vecCopied);
        super.sendEvent(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
    }

    /**
     * A null operation for 'copy' command
     **/
    protected void doUndo() {}

    /**
     * Tell if this command references the given object
     **/
    public boolean referencesObject(Object obj)
    {
        if (obj == _com) return true;

        // Copied children are not treated as referenced; both branches give false.
        if (_vecCopied.contains(obj)) return false;
        return false;
    }
}
