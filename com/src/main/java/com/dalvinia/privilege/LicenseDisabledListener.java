/*
 * Callback for LicenseDisabledEvent notifications, with replaceListener taking another listener.
 */
package com.dalvinia.privilege;

public interface LicenseDisabledListener
{
    public void licenseDisabled(LicenseDisabledEvent licenseDisabledEvent);

    public void replaceListener(LicenseDisabledListener newListener);
}
