package com.dalvinia.util;

/**
 * The model for all listeners to notification on collection events.
 */
public interface CollectionListener<E> {

   /**
    * Called when an element is added to the collection.
    */
   public void elementAdded(E e);
}
