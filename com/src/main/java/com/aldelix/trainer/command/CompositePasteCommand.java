package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.model.iComposite;
import com.aldelix.model.iElement;
import com.aldelix.util.iCloneable;

import java.util.Stack;
import java.util.Vector;

/**
 * This command implements paste operations for composite objects.
 * Its primary responsibility is to 'clone' clipboard objects and
 * add the copies into the composites they are pasted into.
 */
public class CompositePasteCommand
  extends Command
{

    /**
     * Create a 'paste' command.
     * @param composite the container to paste new children into
     * @param indexes the indexes within the 'composite' of its
     *   children over which paste operation was invoked. These indexes are not
     *   the indexes where new children will be inserted. They will only determine
     *   the target position of those new children. Cannot be <code>null</code>.
     * @param after <code>true</code> if new children must be inserted right
     *   after the last of the <code>indexes</code>, at the last of the
     *   <code>indexes</code> otherwise.
     */
    public CompositePasteCommand(iComposite composite, int[] indexes, boolean after)
    {
        super("Paste URL", iElement.class);
        _com = composite;
        _indexes = indexes;
        _bAfter = after;
    }

    /**
     * Create a 'paste' command.
     * @param composite the container to paste new children into
     * @param indexes the indexes within the 'composite' of its
     *   children over which paste operation was invoked. These indexes are not
     *   the indexes where new children will be inserted. They will only determine
     *   the target position of those new children. Cannot be <code>null</code>.
     * @param after <code>true</code> if new children must be inserted right
     *   after the last of the <code>indexes</code>, at the last of the
     *   <code>indexes</code> otherwise.
     * @param stack the stack as the source for clipboard children
     */
    public CompositePasteCommand(iComposite composite, int[] indexes, boolean after, Stack stack)
    {
        super("Paste URL", iElement.class, stack);
        _com = composite;
        _indexes = indexes;
        _bAfter = after;
    }


    /**
     * Execute the paste operation.
     * This command will get the clones of the clipboard children
     * and place them into the <code>composite</code> passed to the class
     * constructor subject to the rules defined by the <code>after</code> variable.
     */
    public void execute()
        throws Exception
    {
        Vector clip = getClipboard();
        _vecPasted = new Vector(clip.size());

        // Only the last index decides the position; the earlier ones are ignored.
        int index = _indexes[_indexes.length-1];
        
        if (_bAfter)
        {
            // Pasting after means one past the last selected child. Example: last index 3 inserts
            // at 4.
            index += 1;
        }
        // Each clone goes in one slot past the previous one, so walking the clipboard backwards
        // undoes the reverse order set by copy or cut.
        for (int i = clip.size() - 1; i >= 0; i--)
        {
            // Each paste inserts fresh deep clones, so the clipboard can be pasted again without
            // sharing objects.
            iComposite elem = (iComposite)((iCloneable)(iComposite)clip.elementAt(i)).deepClone();
            doPaste(elem, index);
            if (index >= 0) index++;
            _vecPasted.addElement(elem);
        }
        super.execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
    }

    /**
     * A pasting operation for one composite element into another.
     * A negative index appends the element at the end.
     */
    protected void doPaste(iComposite element, int index)
    {
        // A negative index comes from a last index of -1 without after, and appends at the end.
        if (index < 0) _com.add(element);
        else _com.add(element, index);
    }

    /**
     * Rollback/undo the paste operation.
     * Removes the pasted clones from the <code>composite</code> passed to the class
     * constructor.
     */
    protected void doUndo()
    {
        // Removes by identity of the clones, so it works whatever positions they now hold.
        for (int i = 0; i < _vecPasted.size(); i++)
        {
            _com.remove((iComposite)_vecPasted.elementAt(i));
        }
    }

    /**
     * Test whether this paste operation references the given object
     * @param obj an object to test for referencing
     *
     * @return <code>true</code> if this command references <code>obj</code>.
     *   In particular, this command will always return <code>true</code> if
     *   <code>obj</code> was created as a clone during <code>execute</code> or
     *   if it is the same object as <code>composite</code>.
     */
    public boolean referencesObject(Object obj)
    {
        if (_com == obj) return true;
        if (_vecPasted.contains(obj)) return true;
        return false;
    }

    private Vector _vecPasted;
    private int [] _indexes;
    private boolean _bAfter;
    protected iComposite _com;
}
