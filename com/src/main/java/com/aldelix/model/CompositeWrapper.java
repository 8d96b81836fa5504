package com.aldelix.model;

import com.aldelix.util.iCloneable;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * Instances of this class are used for interfaces or
 * classes that need to implement composites but cannot
 * implement the iComposite interface directly.
 */
public class CompositeWrapper implements iComposite, Serializable, iCloneable
{
    /**
     * Create a composite wrapper that wraps the given element.
     * @param o  object to wrap with a composite wrapper.
     */
	public CompositeWrapper(Object o)
	{
		this._object = o;
	}

    /**
     * Get the object that is wrapped by this
     */
	public Object getWrappedObject()
	{
		return _object;
	}

    /**
     * Get a list of this composite's children
     * @return list of children, or <code>null</code> if not
     * supported.
     */
    public Enumeration getChildren()
    {
		// A wrapper never has children; callers must accept null here.
		return null;
    }

    /**
     * Get the indicated child of this composite.
     * @param child index of child.
     * @return child.
     */
    public iComposite childAt(int child)
    {
		// No child exists at any index, so this always returns null.
		return null;
    }

    /**
     * Get the index of the given child.
     * @param child child whose index to find.
     * @return always 0, since a wrapper has no children.
     */
    public int indexOf(iComposite child)
    {
		// Returns 0 even for a child that is not present, not -1.
		return 0;
    }

    /**
     * Add an element to this composite.
     * @param element element to add.
     */
    public void add(iComposite element)
    {
    }

    /**
     * Add an element to this composite at the given index.
     */
    public void add(iComposite element,int index)
    {
    }

    /**
     * Remove the indicated element from this composite.
     * @param element element to remove.
     */
    public void remove(iComposite element)
    {
    }

    /**
     * Get the number of children present in this composite.
     * @return number of children.
     */
    public int getCompositeSize()
    {
		// Always empty, so tree walks stop at a wrapper.
		return 0;
    }

    /**
     * Register a composite listener to be notified when this composite changes.
     * An implementation of this class should notify all exissting registered composite
     * listeners (and listeners added to this composite with any of the forms of
     * <code>add()</code>) as it is changed.
     * @param listener listener to register
     */
    public void addCompositeListener(iCompositeListener listener)
    {
    }

    /**
     * Remove a composite listener from this composite.  Nothing shall happen
     * if the composite listener does not exist.
     * @param listener listener to remove.
     */
    public void removeCompositeListener(iCompositeListener listener)
    {

    }

    /**
     * This method clones the object that is being wrapped by this Object
     *
     * @return A clone of the object wrapped
     * @throws CloneNotSupportedException if the object contained is not
     * cloneable
     */
    public Object clone() throws CloneNotSupportedException
    {
        // Only a wrapped HttpTransaction can be cloned; any other wrapped type
        // is reported as not cloneable.
        if (!(_object instanceof HttpTransaction))
            throw new CloneNotSupportedException();
        return new CompositeWrapper(HttpTransactionFactory.cloneTransaction((HttpTransaction)_object));
    }

    /**
     * Deep clone method
     *
     * @return A deep clone of this Object
     * @throws CloneNotSupportedException if it's not possible to
     * clone this object.
     *
     */
    public Object deepClone() throws CloneNotSupportedException
    {
        // Same as clone, which already copies the transaction through the factory.
        return clone();
    }

    private Object 	_object = null;
    static final long serialVersionUID = -3088679062739749390L;
}
