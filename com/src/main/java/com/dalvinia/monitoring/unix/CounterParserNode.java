/*
 * Composes counter parser elements into a tree whose active counters take consecutive buffer slots
 * in list order. Counting, index lookup and flattening walk the children in the same order and
 * skip everything while the node is inactive, so an index from activeIndexOfCounter matches the
 * position in the flattened behavior list. The active flag is only recomputed by activateCounters.
 */
package com.dalvinia.monitoring.unix;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Allows a callee to abstractly reference multiple elements in a list in a
 * hierarchical manner.
 * <p>
 * 
 * @param <C>
 * The base type which is contained in this tree node.
 */
public class CounterParserNode<C extends CounterParserElement> implements CounterParserElement {

   protected boolean _active = true;
   protected final List<C> _elements;

   public CounterParserNode(List<C> elements) {
      if (elements == null) {
         throw new IllegalArgumentException();
      }
      _elements = elements;
   }

   protected CounterParserNode(CounterParserNode<C> source) {
      List<C> list = new ArrayList<>(source._elements);
      boolean dirty = false;
      for (ListIterator<C> iterator = list.listIterator(); iterator.hasNext();) {
         C behavior = iterator.next();
         C clone = (C) behavior.cloneState();
         if (clone != behavior) {
            dirty = true;
            iterator.set(clone);
         }
      }
      // When no child produced a new instance, the source's list object itself is shared rather
      // than the copy.
      if (!dirty) {
         list = source._elements;
      }
      _elements = list;
      _active = source._active;
   }

   @Override
   public CounterParserNode<C> cloneState() {
      return new CounterParserNode<>(this);
   }

   @Override
   public int numberOfActiveCounters() {
      int count = 0;
      if (_active) {
         for (C element : _elements) {
            count += element.numberOfActiveCounters();
         }
      }
      return count;
   }

   @Override
   public int activeIndexOfCounter(LinuxRawCounter counter) {
      if (_active) {
         int offset = 0;
         for (C element : _elements) {
            int index = element.activeIndexOfCounter(counter);
            if (index >= 0) {
               // Offsets sum earlier children's counts: children with 2 and 3 active counters,
               // match at index 1 in the second, give 2 + 1 = 3.
               return offset + index;
            }
            offset += element.numberOfActiveCounters();
         }
      }
      return -1;
   }

   @Override
   public void flattenActiveBehaviorsInto(List<CounterBehavior> output) {
      if (_active) {
         for (C element : _elements) {
            element.flattenActiveBehaviorsInto(output);
         }
      }
   }

   @Override
   public boolean activateCounters(Set<LinuxRawCounter> activating) {
      boolean active = false;
      for (C element : _elements) {
         // The non-short-circuit |= makes every child see the set and remove the counters it
         // supplies.
         active |= element.activateCounters(activating);
      }
      _active = active;
      return active;
   }

   public boolean isActive() {
      return _active;
   }
}
