package com.aldelix.model;

import com.dalvinia.util.threads.UILockableObject;

import java.util.Enumeration;

/**
 * This is a composite listener that not only listens on a composite but also on its
 * children.  In other words, whenever a child is added, whether it is the composite
 * itself or one of its children, this composite listener is notified about the
 * child and all of the descendants of that child.
 *
 * Note that this class is normally associated with a class (although the listener
 * need not be an inner class of the actual class being used as a composite).
 */

abstract public class RecursiveCompositeListener implements iCompositeListener
{
	/**
	 * Add this composite listener to the given composite, and recursively add
	 * itself to all of its children.  Optionally allow the elements to be
	 * introduced, i.e. initialized, upon addition.
	 *
	 * @param composite composite to attach to.
	 * @param introduce true if the children should be initialized upon addition to
	 * the composite.
	 */
	public void attachTo(iComposite composite, boolean introduce)
	{
		// The root has no parent or index, so both are passed as null.
		attachTo(null, composite, null, introduce);
	}

	/**
	 * Add this composite listener to the node.  If the
	 * node has children, recursively attach this composite listener to their
	 * composites as well.
	 *
	 * @param parent  composite containing node being attached (or null in the
	 * case of the first node, whose parent doesn't really exist).
	 * @param node  node to attach to
	 * @param index  index within the parent of the child element being attached.
	 * @param introduce  true if the child elements should be initialized.
	 */
	private void attachTo(iComposite parent, iComposite node, Integer index, boolean introduce)
	{
		//	Add self as listener to the node
		node.addCompositeListener(this);

		/*	Now that we are listening for changes to this node, initialize it,
			and notify any callers that there is a new element.  This can be
			used by callers to set up, install listeners of their own, etc.  */
		if (introduce == true)
		{
			// The subclass's answer decides whether the children are introduced; if it returns
			// false, they are only listened to.
			introduce = introduceElement(parent, node, index);
		}

		//	Recursively attach to all children
		lockAndApplyToContents(node, introduce);
	}

	/**
	 * If the composite is a UILockableObject, applies a lock to the objects
	 * modification lock and calls applyToContents. Otherwise, simply acts
	 * like a call to applyToContents.
	 *
	 * @param composite
	 * @param introduce
	 */
	private void lockAndApplyToContents(iComposite composite, boolean introduce)
	{
		// Holds the composite's modification lock while walking children, so the list cannot
		// change mid-enumeration.
		if (composite instanceof UILockableObject)
		{
			UILockableObject uiLockableComposite = (UILockableObject)composite;
			Object modificationLock = uiLockableComposite.getModificationLock();
			if (modificationLock != null)
			{
				synchronized (modificationLock)
				{
					applyToContents(composite, introduce);
				}
			}
			else
			{
				applyToContents(composite, introduce);
			}
		}
		else
		{
			applyToContents(composite, introduce);
		}
	}

	/**
	 * Applies this composite listener to all of the contents of the given composite.
	 *
	 * @param composite
	 * @param introduce
	 */
	private void applyToContents(iComposite composite, boolean introduce)
	{
		// Checks the size first, so getChildren is never called on an empty composite, where it
		// may return null.
		if (composite.getCompositeSize() > 0)
		{
			Enumeration children = composite.getChildren();
			int i = 0;
			while (children.hasMoreElements())
			{
				// Passes each child's position as its index; autoboxing turns it into an Integer.
				attachTo(composite, (iComposite)children.nextElement(), i++, introduce);
			}
		}
	}

	/**
	 *
	 * Derived classes may override this and perform whatever initialization is
	 * necessary on the node.  Return true if the node's children should be
	 * introduced as well; they are introduced after this function returns.
	 *
	 * @param parent  node that contains the node (or null in the case of the first
	 * node, whose parent doesn't really exist).
	 * @param node  node that is being introduced.
	 * @param index  index within the parent of the child being introduced.  This
	 * parameter is <i>null</i> for the first element added, since it has no parent.
	 * @return <code>false</code> by default.
	 */
	protected boolean introduceElement(iComposite parent, iComposite node, Integer index)
	{
		// By default nothing is introduced below the first level.
		return false;
	}

	/**
	 * Invoked to remove a composite from an iComposite.  This also calls
	 * detachFrom on all of the children.
	 *
	 * @param composite  composite to remove this composite listener from.
	 * @param discard     Whether to discard the element in the process of detaching it.
	 */
	public void detachFrom(iComposite composite, boolean discard)
	{
		// The root has no parent or index, so both are passed as null.
		detachFrom(null, composite, null, discard);
	}

	/**
	 * Remove this composite from the node, then recursively remove from all its children.
	 * If the optional <code>discard</code> parameter is true, then discard the node
	 * as it is being removed.
	 *
	 * @param parent  composite containing node being detached (or null in the
	 * case of the first node, whose parent doesn't really exist).
	 * @param node  node to remove from
	 * @param index  index within the parent of the child element being detached
	 * @param discard  true if the elements should be discarded in the process of
	 * being removed.
	 */
	private void detachFrom(iComposite parent, iComposite node, Integer index, boolean discard)
	{
		//	Get rid of self as listener to the node
		node.removeCompositeListener(this);

		//	Let the subclass discard the node; its answer decides
		//		whether the children are discarded too.
		if (discard)
			discard = discardElement(parent, node, index);

		//	Recursively detach all children of the node
		lockAndDetachFromContents(node, discard);
	}

	/**
	 * If the composite is a UILockableObject, applies a lock to the objects
	 * modification lock and calls detachFromContents. Otherwise, simply acts
	 * like a call to detachFromContents.
	 *
	 * @param composite
	 * @param discard
	 */
	private void lockAndDetachFromContents(iComposite composite, boolean discard)
	{
		if (composite instanceof UILockableObject)
		{
			UILockableObject uiLockableComposite = (UILockableObject)composite;
			Object modificationLock = uiLockableComposite.getModificationLock();
				
			if (modificationLock != null)
			{
				synchronized (modificationLock)
				{
					detachFromContents(composite, discard);
				}
			}
			else
			{
				detachFromContents(composite, discard);
			}
		}
		else
		{
			detachFromContents(composite, discard);
		}
	}
	
	/**
	 * Detaches this composite listener from all of the contents of the given composite.
	 *
	 * @param composite
	 * @param discard
	 */
	private void detachFromContents(iComposite composite, boolean discard)
	{	
		// Checks the size first, so getChildren is never called on an empty composite, where it
		// may return null.
		if (composite.getCompositeSize() > 0)
		{
			Enumeration children = composite.getChildren();
			int i = 0;
			while (children.hasMoreElements())
			{
				detachFrom(composite, (iComposite)children.nextElement(), i++, discard);
			}
		}
	}

	/**
	 * Derived classes may override this to discard whatever executable elements
	 * they have installed, e.g. threads.  The
	 * <code>node</code> parameter is the node that will be discarded, the
	 * <code>parent</code> is the node containing the <code>node</code>
	 * node, and <code>index</code> is the index of the discard node within the
	 * parent.  If the return value is <code>true</code>, then discard all of the
	 * node's children, if any.
	 *
	 * @param parent  node that contains the node (or null in the case of the first
	 * node, whose parent doesn't really exist).
	 * @param node  node that is being discarded.
	 * @param index  index within the parent of the child being discarded.  This
	 * parameter is <i>null</i> for the first element added, since it has no parent.
	 * @return <code>false</code> by default.
	 */
	protected boolean discardElement(iComposite parent, iComposite node, Integer index)
	{
		// By default children are only detached, not discarded.
		return false;
	}

	/**
	 * Recursively attaches this composite listener to any children that
	 * are added to the parent composite.
	 *
	 * @param ce  composite event describing the event
	 */
	public void compositeEventOccurred(CompositeEvent ce)
	{
		//	Get the direct parent composite (which generated the event)
		iComposite composite = (iComposite)ce.getSource();
		//	Get the actual element that was added
		iComposite child = ce.getTarget();
        
		switch (ce.getEventType())
		{
			case CompositeEvent.cElementAdded	:
			{
                if (child != null)
                {
                    // The index arrives as an Integer in the args; any other type leaves it null.
                    Object args = ce.getArgs();
                    Integer index = null;
                    
                    // The index stays null when args holds anything other than an Integer.
                    if (args instanceof Integer)
                        index = (Integer)args;
                    
                    //	We know that this listener is attached to the composite
                    //		that generated the message, therefore introducing here
                    //		is okay.
                    attachTo(composite, child, index, true);
                }
				break;
			}
			case CompositeEvent.cElementRemoved	:
			{
				//	We know that this listener is attached to the composite
				//		that generated the message, therefore discarding here
				//		is okay.
                if (child != null)
                {
                    Object args = ce.getArgs();
                    Integer index = null;
                    
                    if (args instanceof Integer)
                        index = (Integer)args;

					// Detaches the whole removed subtree and asks for discard at each level.
					detachFrom(composite, child, index, true);
                }
				break;
			}
		}
	}
}
