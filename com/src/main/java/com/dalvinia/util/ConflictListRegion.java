package com.dalvinia.util;

import java.util.List;

/**
 * Represents the indexes of items that conflict within a given region (or user-selection, or whatever).
 * <p>This class outputs a dense set of indexes (not arbitrary ones)
 * @param <R> regions' type
 */
public abstract class ConflictListRegion<R extends Region> {

   /** Index of the first conflict (inclusive), or index at which the <var>R</var> element can be inserted (never omitted)  */
   public final int _conflict_start;
   /** Index after the last conflict (exlusive) */
   public final int _conflict_end;

   protected ConflictListRegion(int conflict_start, int conflict_end) {
      _conflict_start = conflict_start;
      _conflict_end = conflict_end;
   }

   /** Returns the sub-list of conflicts.  This List is a view of the caller-provided list passed to
    * {@link #create(int, int, List)} */
   abstract public List<R> getConflicts();

   public int size() {
      return _conflict_end - _conflict_start;
   }

   public boolean isEmpty() {
      return _conflict_start == _conflict_end;
   }

   /** Creates a ConflictListRegion with the sub-list of regions. */
   public static <R extends Region>
    ConflictListRegion<R> create(int conflict_start, int conflict_end, final List<R> regions) {

      // The result is a live subList view, so structural changes to regions afterward invalidate
      // it.
      final List<R> conflicts = regions.subList(conflict_start, conflict_end);
      return new ConflictListRegion<R>(conflict_start, conflict_end) {
         @Override
         public List<R> getConflicts() {
            return conflicts;
         }
      };
   }
}
