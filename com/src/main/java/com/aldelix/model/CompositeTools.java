package com.aldelix.model;

import java.util.Enumeration;

/**
 * This class is a set of static methods that can be used to manipulate
 * composites in certain ways.
 */

public class CompositeTools
{
    /**
     * Given a composite and a depth within this composite, returns the number of nodes at that depth of the tree.
     * @param c  Composite
     * @param depth  depth whose child count we need to know
     * @return child count
     */
    static public int getChildCount(iComposite c, int depth)
    {
        switch(depth)
        {
            // The root is the only node at depth 0.
            case 0:
                // only one node at the 0th level.
                return 1;
            case 1:
                return c.getCompositeSize();
            default:
                // Negative depths fall through to the exception.
                if (depth > 0)
                {
                    Enumeration children = c.getChildren();

                    int childCount = 0;

                    // Composites that return null children add nothing to the count.
                    if (children != null)
                    {
                        while (children.hasMoreElements())
                        {
                            childCount += getChildCount((iComposite)children.nextElement(), depth - 1);
                        }
                    }

                    return childCount;
                }
                throw new IllegalArgumentException(Integer.toString(depth));
        }
    }

    /**
     * Returns the maximum number of children of any composite down to the given depth of the tree.
     *
     * @param includeLeaves flag whether the leaves should be included in the child count.
     */
    static public int getMaximumChildCount(iComposite composite, int currentTreeDepth, boolean includeLeaves)
    {
        // A negative depth is rejected, so the recursion always ends at depth 0.
        if (currentTreeDepth < 0)
            throw new IllegalArgumentException("Invalid depth " + currentTreeDepth);

        int initCount = 0;
        //  Include the child count of this composite
        //  if we are at the last level, or at every
        //  level when includeLeaves is false.
        if (currentTreeDepth == 0 || !includeLeaves)
            initCount = composite.getCompositeSize();

        if (currentTreeDepth > 0)
        {
            Enumeration children = composite.getChildren();
            if (children != null)
            {
                while (children.hasMoreElements())
                {
                    int current = getMaximumChildCount((iComposite)children.nextElement(), currentTreeDepth - 1, includeLeaves);
                    if (current > initCount)
                        initCount = current;
                }
            }
        }

        return initCount;
    }
}
