package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helper utilities for reflection and classes as values themselves.
 */
public class ClassUtils {
   /**
    * Reflection mask to interpret a field as a constant.
    */
   private static final int PUBLIC_STATIC_FINAL =
      Modifier.PUBLIC | Modifier.STATIC | Modifier.FINAL;

   /**
    * Returns all values' identifiers that match the criteria.
    * @param cls the type (typically interface) that matches the constants
    * @param prefix constants must begin with this prefix, or <code>null</code> for no filter
    * @param include_public <code>true</code> if the field must be {@link Modifier#PUBLIC}
    * @param value flag field
    */
   public static CharSequence getFlags(Class<?> cls, String prefix, boolean include_public, int value) {
      if (prefix == null)
         prefix = "";
      // Always requires STATIC and FINAL; PUBLIC is added only on request, although getFields()
      // returns only public fields anyway.
      int modifiers = PUBLIC_STATIC_FINAL & ~Modifier.PUBLIC;
      if (include_public)
         modifiers |= Modifier.PUBLIC;

      boolean first = true;
      StringBuilder sb = new StringBuilder();

      for (Field field : cls.getFields()) {
         if ((field.getModifiers() & modifiers) == modifiers) {
            Class<?> declaring = field.getType();
            if (declaring == Integer.TYPE) {
               String name = field.getName();
               if (name.startsWith(prefix)) {

                  try {
                     int flag = field.getInt(null);
                     // A flag matches when all of its bits are set in value, so a zero-valued
                     // constant always matches.
                     if ((value & flag) == flag) {
                        if (first) {
                           first = false;
                        } else {
                           sb.append(" | ");
                        }
                        sb.append(name);
                     }
                  } catch (IllegalAccessException iae) {
                     Debug.log.out("Debug.getFlags - unable to query value of " + cls + '.' + name, iae);
                  }
               }
            }
         }
      }
      return sb;
   }

   /**
    * Get a human-readable name of the integer constant field.
    * @param cls the type where <var>value</var> is constant
    * @param prefix constants must begin with this or <code>null</code> for no filter
    * @param value the integer constant
    * @return the name of the first public static final int field with this value.  If no value matches, the integer
    * in plain numeric form is returned.
    */
   public static String findConstant(Class<?> cls, String prefix, int value) {
      if (prefix == null)
         prefix = "";

      for (Field f : cls.getFields()) {
         int modifiers = f.getModifiers();

         // getFields() order is unspecified, so when several constants share a value, which name
         // is returned is not fixed.
         if ((modifiers & PUBLIC_STATIC_FINAL) == PUBLIC_STATIC_FINAL) {
            String name = f.getName();
            if (name.startsWith(prefix)) {
               if (f.getType() == Integer.TYPE) {
                  try {
                     if (value == f.getInt(null))
                        return name;
                  } catch (IllegalAccessException iae) {
                     Debug.log.out("Debug.findConstant - unable to query value of " + cls + '.' + name, iae);
                  }
               }
            }
         }
      }

      // Falls back to the number itself, for example "42".
      return Integer.toString(value);
   }

}
