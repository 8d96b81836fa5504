package com.dalvinia.privilege;

/** Interface to handle events from PrivilegeSets that should expire at some point.
 */
public interface LicenseExpiredListener
{
    // ////////////////////////////////////////////////////////////////////////////////////////////
	
    /** Notification received when the license expires. Objects that
     * are aware of of their own expiration times may implement this method to
     * respond to such events.
    */
    public void licenseExpired(PrivilegeSet set);
}
