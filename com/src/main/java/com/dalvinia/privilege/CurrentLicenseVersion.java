package com.dalvinia.privilege;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.Version;

/**
 * The licence version of this software: its major and minor version in the fixed precision form
 * licences carry (see Version.fromFixedPrecisionInteger), e.g. version 2.2 is 22000.
 */
public final class CurrentLicenseVersion
{
   private CurrentLicenseVersion()
   {
   }

   /**
    * The software version is read on every call, not cached.
    */
   public static int get()
   {
      Version version = SystemProperties.getInstance().getSoftwareVersion();
      return toFixedPrecision(version);
   }

   /**
    * Non-numeric components count as 0.
    */
   static int toFixedPrecision(Version version)
   {
      Integer major = version.getComponent(0).integer;
      Integer minor = version.getComponent(1).integer;
      // Major counts 10000 and minor 1000: version 3.1 gives 30000 + 1000 = 31000. Components
      // after the minor are ignored.
      return (major == null ? 0 : major.intValue() * 10000) + (minor == null ? 0 : minor.intValue() * 1000);
   }
}
