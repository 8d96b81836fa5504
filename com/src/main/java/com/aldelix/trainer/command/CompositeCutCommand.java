package com.aldelix.trainer.command;

import com.aldelix.model.iComposite;

import java.util.Stack;

/**
 * This class provides implementation of a "cut" command - a command that
 * removes (some of) the children of the composite object and puts
 * them into the clipboard
 */
public class CompositeCutCommand
        extends CompositeDeleteCommand
{
    /**
     * Create "cut" command
     * @param composite a composite object whose children are being cut
     * @param indexes an array of indexes into the array children of
     * the 'composite' object
     */
    public CompositeCutCommand(iComposite composite, int [] indexes)
    {
        super(composite, indexes);
        setName("Cut URL");
    }

    /**
     * Create "cut" command
     * @param composite a composite object whose children are being cut
     * @param indexes an array of indexes into the array children of
     * the 'composite' object
     * @param stack a destination stack
     */
    public CompositeCutCommand(iComposite composite, int [] indexes, Stack stack)
    {
        super(composite, indexes, stack);
        setName("Cut URL");
    }

    /**
     * Execute the 'cut' command. Put the cut children into the clipboard
     */
    public void execute() throws Exception
    {
        super.execute();
        // Reuses the deleted children, already stored in reverse index order, as the clipboard
        // content.
        setClipboard(_vecDeleted);
    }

    /**
     * Prepare for 'cut'. Does nothing.
     */
    public void prepare()
    {
    }

    /**
     * Running callback. Does nothing.
     */
    public void running()
    {
    }

    /**
     * Post cut cleanup. Does nothing.
     */
    public void finish()
    {
    }
}
