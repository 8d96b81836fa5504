package com.dalvinia.util;

import java.util.List;
import java.util.ListIterator;

/**
 * Utilities for describing 1-dimensional ranges with a starting offset and a size, similar to {@link Region}
 * @see Region
 */
public abstract class Coordinates1D {
   /**
    * Determines whether two spans overlap.
    */
   public static boolean doRangesOverlap(int start1, int length1, int start2, int length2) {
      if (start1 == start2)
         return true;
      if (doesRangeContainPoint(start2, length2, start1))
         return true;
      if (doesRangeContainPoint(start1, length1, start2))
         return true;
      return false;
   }

   /**
    * Does the first range contain the second
    */
   public static boolean canRangeContainRange(int start_outer, int length_outer, int start_inner, int length_inner) {
      final int end1 = start_outer + length_outer;
      final int end2 = start_inner + length_inner;
      return start_outer <= start_inner && start_inner <= end1
       && start_outer <= end2 && end2 <= end1;
   }

   /**
    * Asserts that {@link #canRangeContainRange(int, int, int, int)}.  Throws a useful error message otherwise.
    * @exception IllegalArgumentException
    */
   public static void validateRangeContainsRange(int start_outer, int length_outer, int start_inner, int length_inner) {
      if (!canRangeContainRange(start_outer, length_outer, start_inner, length_inner))
         throw new IllegalArgumentException("Range ["+start_inner+" : "+length_inner+"]"
          + " is out of bounds ["+start_outer+" : "+length_outer+"]");
   }

   /**
    * Determines whether a point lies within a span
    */
   public static boolean doesRangeContainPoint(int offset, int length, int point) {
      return offset <= point && point < offset + length;
   }

   /**
    * Does this region conflict with any Region in the list.
    * @param regions this collection must be sorted by offset
    */
   public static <R extends Region> ConflictListRegion<R> findConflicts(int real_offset, int length, List<R> regions) {
      int start;
      int end;
      // Locate the overlapping subject points
      ListIterator<R> it = regions.listIterator();
      while (it.hasNext()) {
         R orig = it.next();

         // An empty range at the end of an empty region counts as a conflict rather than being
         // skipped.
         if (orig.getEnd() == real_offset && length == 0 && orig.getLength() == 0) {
            // NOP
         } else if (orig.getEnd() <= real_offset) {
            continue;
         }

         start = it.previousIndex();
         final int other_end = real_offset+length;
         // Regions that only touch other_end conflict only when both lengths are zero.
         while (orig.getOffset() <= other_end) {
            if (orig.getOffset() == other_end && (length > 0 || orig.getLength() > 0))
               break;
            if (!it.hasNext()) {
               // Ran off the list, so the conflict extends to the end; nextIndex() equals the list
               // size here.
               return ConflictListRegion.create(start, it.nextIndex(), regions);
            }
            orig = it.next();
         }
         end = it.previousIndex();
         return ConflictListRegion.create(start, end, regions);
      }

      // Nothing overlapped, so the result is an empty region at the end of the list, where a new
      // region would be inserted.
      start = end = it.nextIndex();
      return ConflictListRegion.create(start, end, regions);
   }
}
