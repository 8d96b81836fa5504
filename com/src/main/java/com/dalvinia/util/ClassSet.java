package com.dalvinia.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Allows Set-like functionality based on types rather than specific instances.
 */
public class ClassSet<E> {
   private final Set<Class<? extends E>> _classes;

   /**
    * Conveneince constructor to create a ClassSet backed by a HashSet
    */
   public ClassSet() {
      // Sets made by just() are backed by a singleton, so add and remove on them throw
      // UnsupportedOperationException.
      this(new HashSet<Class<? extends E>>());
   }

   /**
    * Uses <var>classes</var> directly as the backing set.
   */
   private ClassSet(Set<Class<? extends E>> classes) {
      _classes = classes;
   }

   /**
    * Add a type to this set, if not present already.
    */
   public boolean add(Class<? extends E> type) {
      if (type == null)
         throw new NullPointerException("cls");

      return _classes.add(type);
   }

   /**
    * Remove a type from this set, if it's present
    */
   public boolean remove(Class<? extends E> type) {
      return _classes.remove(type);
   }

   /**
    * Test whether <code>obj</code> is a {@link Class#isInstance(Object) subtype} of one of the
    * contained objects.
    */
   public boolean isInstanceOfAny(Object obj) {
      return obj != null && isSubclassOfAny(obj.getClass());
   }

   /**
    * Test whether an instance of this class can exist given this set of clases.
    * For example, if <code>A extends B</code> and this set contains just <code>B</code> then the result for
    * <code>A</code> is <code>true</code>.  Interfaces in this set are ignored.
    */
   public boolean canContainType(Class<?> type) {
      // An interface type can be implemented by some subclass of any class, so it is always
      // considered possible.
      if (type.isInterface())
         return true;

      for (Class<? extends E> cls : _classes) {
         if (!cls.isInterface()
          && (cls.isAssignableFrom(type) || type.isAssignableFrom(cls))) {
            return true;
         }
      }
      return false;
   }

   /**
    * Test whether <code>cls</code> is a {@link Class#isAssignableFrom(Class) subtype} of one of the
    * contained objects.
    */
   public boolean isSubclassOfAny(Class<?> cls) {
      for (Class<? extends E> it : _classes) {
         if (it.isAssignableFrom(cls))
            return true;
      }
      return false;
   }

   /**
    * Test whether <var>e</var> or any of its {@link Throwable#getCause() causes} is a sub-type of one of the
    * contained types.
    */
   public boolean isAnyCauseOf(Throwable e) {
      // e must not be null. The first pass tests e itself before any cause.
      do {
         if (isSubclassOfAny(e.getClass()))
            return true;

         e = e.getCause();
      } while (e != null);

      return false;
   }

   /**
    * Creates an immutable set containing just <var>cls</var>.
    */
   public static <T> ClassSet<T> just(Class<T> cls) {
      return new ClassSet<T>(Collections.singleton(cls));
   }

}
