package com.dalvinia.privilege;

import java.util.Date;

/**
 * Capabilities and restrictions on use related to functional and load testing.
 * 
 * This class is very carefully designed to avoid disclosing what restriction 
 * values motivates access - to do this, only accessors for allowed privileges 
 * and corresponding public privilege details are exposed.
 * 
 */
public interface IFunctionalTestPrivileges
{
   /**
    * Check if this privilege set holds privileges for usage of the test-suite
    * feature, and related ancillary functionality.
    * 
    * @return
    *    true if the test-suite features are licensed for use
    */
   public boolean hasTestSuitePrivilege();
   
   /**
    * Get the maximum number of steps allowed for a test-suite. If this is
    * null, then the number of steps is not restricted.
    * 
    * @return
    *    maximum number of steps allowed for a test-suite, or null if no 
    *    maximum is imposed
    */
   public Integer getTestSuiteSizeLimit();
   
   /**
    * Get the date on which testing related privileges expire, if present.
    * 
    * @return
    *    expiration date for testing restrictions, or null if they do not
    *    expire.
    */
   public Date getExpirationDate();
   
   /**
    * Returns null for demo privileges, since they have no backing set.
    */
   public PrivilegeSet getBackingPrivilegeSet();
}
