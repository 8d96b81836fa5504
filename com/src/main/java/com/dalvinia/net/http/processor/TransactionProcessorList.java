package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.actors.AbstractActorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ObservableList;

/**
 * Implements a list of TPs that is capable of firing events when
 * the underlying list is manipulated.
 * 
 */
public final class TransactionProcessorList
extends AbstractActorList<TransactionProcessor> 
    implements Serializable
{

    /**
     * Creates an empty list of transaction processors.
     */
    public TransactionProcessorList()
    {
        super();
        // The capacity of 3 is only an initial size; the list grows as needed.
        _processors = new ArrayList(3);
    }
    
    /**
     * Returns a clone of the specified TransactionProcessorList
     */ 
    public TransactionProcessorList(TransactionProcessorList tpList)
    {
        super();
        // Copies the element references into a new list, so later adds or removes on one list do
        // not affect the other, though the processors themselves are shared.
        _processors = new ArrayList(tpList._processors);
    }
    
    /**
     * Adds a new TransactionProcessor to the end of the list.
     * Duplicate transaction processors are allowed.
     * @param tp a new {@link TransactionProcessor} to append to the list
     */
    public void addProcessor(TransactionProcessor tp)
    {
        // Every change goes through the observable wrapper so that listeners are notified; editing
        // _processors directly would skip them.
        getObservableList().add(tp);
    }

    /**
     * Removes the first occurrence of the specified processor.
     * 
     * @param tp TransactionProcessor to remove from list.
     */
    public void removeProcessor(TransactionProcessor tp)
    {
        // Uses equals, so for processors that override it, such as UserVariableClearanceProcessor,
        // an equal but different instance can be removed.
        getObservableList().remove(tp);
    }
    
    /**
     * Removes a TransactionProcessor from the list.
     * 
     * @param index Index of the TransactionProcessor to remove
     */
    public void removeProcessor(int index)
    {
        getObservableList().remove(index);
    }
    
    /**
     * Removes all processors from the list
     */
    public void removeAll()
    {
        getObservableList().clear();
    }
    
    /**
     * @see com.dalvinia.net.http.actors.AbstractActorList#size()
     */
    public int size()
    {
        return _processors.size();
    }
    
    /**
     * Returns the TransactionProcessor object in the list with
     * the specified index, or null if the index values is less than 0,
     * or if it is greater than or equal to the size of the list.
     * 
     * @param index Index of processor to retrieve
     */
    public TransactionProcessor getProcessor(int index)
    {
        // Out-of-range indexes give null here, unlike get(int), which lets the underlying list
        // throw.
        if (index < 0 || index >= size()) 
            return null;
        
        return _processors.get(index);       
    }
    
    /**
     * @see com.dalvinia.net.http.actors.AbstractActorList#setActor(int, com.dalvinia.net.http.actors.Actor)
     */
    public void setActor(int index, TransactionProcessor actor)
    {
        getObservableList().set(index, actor);
    }

    public ObservableList getObservableList()
    {
        // The wrapper is transient, so after deserialization it is null and is rebuilt here over
        // the same backing list.
        if (_observable_list == null)
            _observable_list = new ObservableList(_processors);

        return _observable_list;
    }


    /**
     * @see com.dalvinia.net.http.actors.AbstractActorList#get(int)
     */
    public TransactionProcessor get(int index)
    {
        return _processors.get(index);
    }
    
    /**
     * @see com.dalvinia.net.http.actors.AbstractActorList#addActor(com.dalvinia.net.http.actors.Actor)
     */
    public void addActor(TransactionProcessor actor)
    {
        addProcessor(actor);
    }
    
    /**
     * @see com.dalvinia.net.http.actors.AbstractActorList#removeActor(com.dalvinia.net.http.actors.Actor)
     */
    public void removeActor(TransactionProcessor actor)
    {
        removeProcessor(actor);
    }

    /**
     * @see com.dalvinia.net.http.actors.AbstractActorList#removeActor(int)
     */
    public void removeActor(int index)
    {
        removeProcessor(index);
    }

    /** List of underlying processors */
    private final List<TransactionProcessor> _processors;
    
    /** List of underlying processors that can be observed */
    private transient ObservableList _observable_list;

    /** Default seral identifier */
    private static final long serialVersionUID = 7376688895858563864L;
}
