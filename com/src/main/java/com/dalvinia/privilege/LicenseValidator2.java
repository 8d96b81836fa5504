package com.dalvinia.privilege;

import com.dalvinia.util.Duration;

import java.util.Collection;

/** Interface to licensing validation checks beyond that provided by the base PrivilegeManager,
 * such as scheduling the validation of licenses.
 */
public interface LicenseValidator2
{
    /** Notifies the validator that the licenses need to be validated at a given interval.
     * @param set the privilege sets
     * @param duration interval between checks
    */
    public void scheduleBackgroundValidation(Collection<PrivilegeSet> set, Duration duration);


}
