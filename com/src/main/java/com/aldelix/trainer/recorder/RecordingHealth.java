package com.aldelix.trainer.recorder;

import java.util.EnumSet;
import java.util.Set;

/**
 * What has been seen of a recording so far, to tell the user whether it works.
 */
public class RecordingHealth
{
   public enum Flags
   {
      /** some traffic was recorded */
      ANY_TRAFFIC_RECORDED
   }

   /** @return the flags raised so far; the set may be changed */
   public Set<Flags> getHealthFlags()
   {
      // Returns the live set rather than a copy, so flags the caller adds or removes change this
      // recording's health.
      return this._flags;
   }

   private final Set<Flags> _flags = EnumSet.noneOf( Flags.class );
}
