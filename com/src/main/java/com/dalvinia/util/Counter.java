package com.dalvinia.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of distinct objects' counts
 */
public class Counter<E> {
   public int count(E e) {
      AtomicInteger count = _counted.get(e);
      if (count == null) {
         // putIfAbsent settles the race with another thread, and the loser increments the winner's
         // counter instead.
         count = _counted.putIfAbsent(e, new AtomicInteger(1));
         if (count == null)
            return 1; // short-cut for the common case
      }
      return count.incrementAndGet();
   }

   public int getCount(E e) {
      AtomicInteger ai = _counted.get(e);
      if (ai == null)
         return 0;
      return ai.get();
   }

   public Set<E> getCountedElements() {
      // A live view of the counted keys: clear() and later counts show through it.
      return _counted.keySet();
   }

   /** @return a set of elements that have the same highest count */
   public Set<E> getMaximums() {
      // MIN_VALUE ensures the first entry always sets max; with no entries, the result is empty.
      int max = Integer.MIN_VALUE;
      Set<E> maximums = new HashSet<E>();
      // Picks the max quickly (no sort)
      for (Map.Entry<E, AtomicInteger> entry : _counted.entrySet()) {
         int count = entry.getValue().get();
         if (count < max)
            continue;
         if (count > max) {
            maximums.clear();
            max = count;
         }
         maximums.add(entry.getKey());
      }
      return maximums;
   }

   /**
    * Pick the element that has the highest count
    * @return <code>null</code> if no elements were {@link #count(Object) counted}, or the first of two equally counted
    */
   public E pickMaximum() {
      Iterator<Map.Entry<E, AtomicInteger>> it = _counted.entrySet().iterator();
      if (!it.hasNext())
         return null;
      Map.Entry<E, AtomicInteger> max = it.next();
      while (it.hasNext()) {
         Map.Entry<E, AtomicInteger> next = it.next();
         // Strict greater-than keeps the earlier entry on ties, but ConcurrentHashMap iteration
         // order is unspecified.
         if (next.getValue().get() > max.getValue().get()) {
            max = next;
         }
      }
      return max.getKey();
   }

   /**
    * Sorts the elements descending by count.
    */
   public List<E> rankElements() {
      List<E> order = new ArrayList<E>(_counted.size());
      NavigableMap<Integer, Set<E>> counts = getCounts();
      for (Set<E> node_counts : counts.descendingMap().values()) {
         order.addAll(node_counts);
      }
      return order;
   }

   /**
    * Cross-sections distinct values by their {@link #getCount(Object) frequency}.
    */
   public NavigableMap<Integer, Set<E>> getCounts() {
      NavigableMap<Integer/*count*/, Set<E>> counts = new TreeMap<Integer, Set<E>>();
      for (Map.Entry<E, AtomicInteger> entry : _counted.entrySet()) {
         Integer count = entry.getValue().intValue();
         Set<E> node_counts = counts.get(count);
         if (node_counts == null) {
            // LinkedHashSet keeps iteration order within a count, so rankElements follows the
            // map's iteration order inside ties.
            node_counts = new LinkedHashSet<E>();
            counts.put(count, node_counts);
         }
         node_counts.add(entry.getKey());
      }
      return counts;
   }

   public void clear() {
      _counted.clear();
   }

   private final ConcurrentMap<E, AtomicInteger> _counted = new ConcurrentHashMap<E, AtomicInteger>();
}
