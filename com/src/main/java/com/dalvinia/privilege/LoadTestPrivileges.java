/*
 * Builds ILoadTestPrivileges views over either a licensed PrivilegeSet or the demo state. The
 * licensed view answers each query by looking up named privileges in the captured set at call
 * time. The demo view asks DemoStatus.waitForInstance() on every call. Neither view caches a
 * result, so each answer reflects the state at the moment of the call.
 */
package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

import java.util.Date;

public class LoadTestPrivileges {
    
    /**
     * set is captured by the anonymous class and held for the view's whole lifetime; a null set is
     * not rejected here and only fails with a NullPointerException when a method is first called.
     */
    public static ILoadTestPrivileges getLoadTestPrivileges(final PrivilegeSet set)
    {
        return new ILoadTestPrivileges()
        {
            public boolean hasServerMonitoringSupport()
            {
                // A feature is present exactly when a privilege of that name exists in the set;
                // its qualifiers are not looked at.
                return set.getPrivilege("monitor") != null;
            }

            public boolean hasRealBrowserSupport()
            {
                return set.getPrivilege("loadtestRB") != null;
            }

            public boolean hasDynatraceSupport()
            {
                return set.getPrivilege("dynatrace") != null;
            }

            public long getMaxUsers()
            {
                // Three cases: no loadtest privilege gives 0; a loadtest privilege without a users
                // qualifier gives the fixed 1073741823; otherwise the users qualifier is read
                // through getQualifierInt and widened to long, so users=250 returns 250.
                Privilege p = set.getPrivilege("loadtest");
                if (p == null)
                {
                    return 0;
                }
                if (p.getQualifier("users") == null)
                {
                    return 1073741823;
                }
                return p.getQualifierInt("users");
            }

            public String getLicenseName()
            {
                return set.getSerial();
            }

            public Date getExpirationDate()
            {
                return set.getExpiration();
            }

            public PrivilegeSet getBackingPrivilegeSet()
            {
                return set;
            }
        };
    }
    
    public static ILoadTestPrivileges getDemoLoadTestPrivileges()
    {
        return new ILoadTestPrivileges()
        {
            public boolean hasServerMonitoringSupport()
            {
                return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining();
            }

            public boolean hasRealBrowserSupport()
            {
                return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining();
            }

            public boolean hasDynatraceSupport()
            {
                return DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining();
            }

            public long getMaxUsers()
            {
                // The demo allows 50 users while any demo time remains and 0 once it has run out;
                // the same time check gates the three feature flags above.
                return (DemoStatus.waitForInstance().hasAnyAmountOfDemoTimeRemaining() ? 50 : 0);
            }

            public String getLicenseName()
            {
                return TextFactory.getText("Demo_License");
            }

            public Date getExpirationDate()
            {
                return DemoStatus.waitForInstance().getTerminationDate();
            }

            public PrivilegeSet getBackingPrivilegeSet()
            {
                // No PrivilegeSet backs the demo, so callers of getBackingPrivilegeSet must handle
                // null.
                return null;
            }
        };
    }    

}
