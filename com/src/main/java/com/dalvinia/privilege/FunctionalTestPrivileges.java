/*
 * Builds IFunctionalTestPrivileges views in two forms. The demo view is backed by DemoStatus. The
 * license view reads a privilege set, where the "testsuite" privilege decides both access and the
 * suite size limit.
 */
package com.dalvinia.privilege;

import java.util.Date;

/**
 * Utility class to easily construct IFunctionalTestPrivileges instances
 */
public class FunctionalTestPrivileges
{
   public static IFunctionalTestPrivileges getDemoFunctionalTestPrivileges() {
      return new IFunctionalTestPrivileges() {

         @Override
         public boolean hasTestSuitePrivilege() {
            // Blocks until DemoStatus's providers finish; access lasts while demo time remains or
            // the mode is not demo.
            return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining();
         }

         @Override
         public Integer getTestSuiteSizeLimit() {
            // Demo test suites are always capped at ten steps.
            return Integer.valueOf(10);
         }

         @Override
         public Date getExpirationDate() {
            return DemoStatus.waitForInstance().getTerminationDate();
         }

         @Override
         public PrivilegeSet getBackingPrivilegeSet() {
            // No privilege set lies behind the demo view.
            return null;
         }
         
      };
   }
   
   public static IFunctionalTestPrivileges getFunctionalTestPrivileges(
         final PrivilegeSet privileges)
   {
      return new IFunctionalTestPrivileges() {
         
         @Override
         public boolean hasTestSuitePrivilege() {
            Privilege privilege = privileges.getPrivilege("testsuite");
            return privilege != null;
         }
         
         @Override
         public Integer getTestSuiteSizeLimit() {
            Privilege privilege = privileges.getPrivilege("testsuite");
            
            // Without the "testsuite" privilege the limit is 10 steps; with it, null means no
            // limit.
            if (privilege == null) {
               return 10;
            } else {
               return null;
            }
         }
         
         @Override
         public Date getExpirationDate() {
            return privileges.getExpiration();
         }

         @Override
         public PrivilegeSet getBackingPrivilegeSet() {
            return privileges;
         }
      };

   }

}
