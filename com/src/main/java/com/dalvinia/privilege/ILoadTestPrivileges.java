package com.dalvinia.privilege;

import java.util.Date;

/**
 * Capabilities and restrictions on use related to functional and load testing.
 * 
 * This class is very carefully designed to avoid disclosing what restriction 
 * values motivates access - to do this, only accessors for allowed privileges 
 * and corresponding public privilege details are exposed.
 */
public interface ILoadTestPrivileges
{
   /**
    * Get the maximum number of concurrent users which may be simulated during
    * a load test.
    * 
    * The traditional meaning of 0 as "unlimited" is retained in this method;
    * however, all privilege keys which result in an unlimited load being 
    * permitted should allow the reserved key to be used to express the
    * unlimited entitlement. This allows a user to change the user value if 
    * desired in a future revision of the software. 
    * 
    * @return
    *    maximum number of simulated concurrent users, where 0 indicates an 
    *    unlimited load.
    */
   long getMaxUsers();
   
   /**
    * Check if this privilege set holds privileges which permit Real Browser Usage
    * 
    * @return
    *    true if support for Real Browser recording is provided.
    */
   public boolean hasRealBrowserSupport();
   
   /**
    * Check if this privilege set indicates support for use of Dynatrace profiling.
    * 
    * @return
    *    true if dynatrace and other advanced platform components should be 
    *    includable during testing.
    */
   boolean hasDynatraceSupport();
   
   /**
    * Check if this privilege set contains privileges for use of Server Monitoring
    * @return
    *    true if server monitoring should be allowed
    */
   boolean hasServerMonitoringSupport();
   
   /**
    * Get the license customer name for this entitlement
    * @return
    *    customer name for license assignment
    */
   public String getLicenseName();
   
   /**
    * Get the date on which this privilege set expires, if present.
    * 
    * @return
    *    expiration date for degradation of use of these privileges, or
    *    null if they do not expire.
    */
   public Date getExpirationDate();

   /**
    * Get the privilege set which is backing this instance, or null if there
    * is no backing instance.
    * 
    * @return
    *    privilege set
    */
   public PrivilegeSet getBackingPrivilegeSet();
}
