package com.dalvinia.privilege;

import java.io.Serializable;
import java.util.Date;

/**
 * The support a licence gives: its form, the licence it comes from (serial, null for none) and
 * when it ends (null for no end). A status is better than another when its form is higher, or on
 * equal forms when it lasts longer.
 */
public class SupportStatus<T extends Enum<T>> implements Comparable<SupportStatus<T>>, Serializable
{
   public SupportStatus(T form, String serial, Date expiration)
   {
      // Refused here because compareTo and toString dereference the form.
      if (form == null)
         throw new NullPointerException();
      _form = form;
      _serial = serial;
      _expiration = expiration;
   }

   public int compareTo(SupportStatus<T> other)
   {
      // Enums compare by declaration order, so for SupportForm PREMIUM is above COMMUNITY, which
      // is above DEMO.
      int result = _form.compareTo(other._form);
      if (result != 0)
         return result;
      // no end lasts longest
      if (_expiration == null)
         return other._expiration == null ? 0 : 1;
      if (other._expiration == null)
         return -1;
      // Both forms equal and both dated: the later end is the better status.
      return _expiration.compareTo(other._expiration);
   }

   public String toString()
   {
      return _form + (_expiration == null ? "" : " until " + _expiration);
   }

   private final T _form;
   private final String _serial;
   private final Date _expiration;

   private static final long serialVersionUID = 1L;
}
