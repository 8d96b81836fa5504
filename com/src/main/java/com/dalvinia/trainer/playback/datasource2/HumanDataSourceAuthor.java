/*
 * Names the author by the user.name system property, read once at construction. Equality and
 * hashing use only that name, so two instances built under the same account compare equal.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * Identifies the USER as the author, by the operating system 
 * account name.
 */
public class HumanDataSourceAuthor implements DataSourceAuthor, Serializable
{
   private String _name;
   static final long serialVersionUID = 9214477200359894610L;

   public HumanDataSourceAuthor()
   {
      _name = System.getProperty("user.name");
   }

   /**
    * @see DataSourceAuthor#getName()
    */
   public String getName()
   {
      return _name;
   }

   public boolean equals(Object object)
   {
      if (!(object instanceof HumanDataSourceAuthor))
         return false;
      return _name.equals(((HumanDataSourceAuthor)object)._name);
   }

   public int hashCode()
   {
      // Mixing in the class name keeps this hash apart from a bare hash of the name string.
      return getClass().getName().hashCode() ^ _name.hashCode();
   }

   public String toString()
   {
      return "HumanDataSourceAuthor: " + _name;
   }
}
