package com.dalvinia.util;

/**
 * Thread safe mechanism for generating unique IDs. No guarantee
 * exists that the generated IDs will be truly unique. For example,
 * The ID granularity is in milliseconds, so requesting an ID within
 * a millisecond of the last request will always guarantee an ID
 * generated more than one millisecond after the current time. This
 * should not generally be an issue, as the creation of a new ID
 * does not typically follow previous IDs within a millisecond
 * window.
 * @see System#currentTimeMillis
 */
public class UniqueIDGenerator
{
   /**
    * Construct an ID generator.
    */
   public UniqueIDGenerator()
   {
      // Initialize the last ID that was generated
      _last_id = System.currentTimeMillis ();
   }

   /**
    * Construct an ID generator, specifying the ID to use as the "previous"
    * ID
    * @param last_id the ID to use as the last generation
    */
   public UniqueIDGenerator( long last_id)
   {
      // Initialize the last ID that was generated
      _last_id = last_id;
   }

   /**
    * Get an ID that is guaranteed to be unique, and more recent than the last
    * one. If this method is called many times in rapid sucession, the generated
    * IDs may not accurately reflect the movement of real "time"
    * @return the next ID in the time sequence
    */
   public synchronized long getNextID()
   {
      // Ids rise strictly: if the clock has not moved past the last id, or has gone back, the last
      // id plus one is returned, so ids can run ahead of real time.
      long now = System.currentTimeMillis();

      // If the current time is less than (i.e. earlier) than the last ID,
      //    increment last ID. Assumes that it was recently generated.
      if (now > _last_id)
         _last_id = now;
      else
         _last_id++;
      return _last_id;
   }

   /**
    * Every constructor overwrites this starting value.
    */
   private long _last_id = 0;
}
