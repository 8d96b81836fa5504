/*
 * A named, timeable test case that tells its element listeners whenever its name is set, and
 * carries resource metadata. The listener list is transient and is rebuilt by the constructor,
 * clone and readObject, so a copy or a deserialized object starts with no listeners. Metadata is
 * created lazily by getMetadata when it is missing.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.ElementEvent;
import com.aldelix.model.iElement;
import com.aldelix.model.iElementListener;
import com.aldelix.util.Timeable;
import com.aldelix.util.iCloneable;
import com.aldelix.util.iNamed;
import com.dalvinia.util.ResourceMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class TestCase extends Timeable implements iNamed, iCloneable, Serializable, iElement
{
    public TestCase()
    {
        _listListeners = new ArrayList();
    }

    public String getName()
    {
        return _strName;
    }

    public void setName(String name)
    {
        _strName = name;
        // Listeners are notified on every call, even when the name doesn't change.
        notify(new ElementEvent(this));
    }

    public Object deepClone() throws CloneNotSupportedException
    {
        /** Deep clone is the same as shallow clone */
        return clone();
    }

    public Object clone() throws CloneNotSupportedException
    {
        TestCase clone = (TestCase) super.clone();
        clone._listListeners = new ArrayList();
        // When metadata is null, getMetadata fills this object's field and the clone takes that
        // same reference; duplicate then gives the clone its own copy, so the two never share
        // metadata.
        if(clone._metadata==null)
            clone._metadata = getMetadata();
        clone._metadata = _metadata.duplicate();
        return clone;
    }

    public void addElementListener(iElementListener l)
    {
        synchronized(_listListeners)
        {
            _listListeners.add(l);
        }
    }

    public void removeElementListener(iElementListener l)
    {
        synchronized(_listListeners)
        {
            _listListeners.remove(l);
        }
    }

    protected void notify(ElementEvent e)
    {
        // Listeners run while the list lock is held. The loop rereads size each pass, so a
        // listener on this thread that adds to the list is also called.
        synchronized(_listListeners)
        {
            for(int i=0; i<_listListeners.size(); i++)
            {
                iElementListener l = (iElementListener)_listListeners.get(i);
                l.elementEventOccurred(e);
            }
        }
    }

    public String toString()
    {
        return getName();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        _listListeners = new ArrayList();
    }

    public ResourceMetadata getMetadata()
    {
        if(_metadata==null)
        {
            _metadata = new ResourceMetadata();
            // Lazily made metadata gets a creation timestamp of 0 and is marked as not new.
            _metadata.setCreationTimestamp(0);
            _metadata.setNew(false);
        }
        return _metadata;
    }

    protected String _strName;
    private transient ArrayList _listListeners;
    protected ResourceMetadata _metadata = new ResourceMetadata();
    static final long serialVersionUID = -3330047389809975719L;
}
