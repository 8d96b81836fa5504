/*
 * Runs a fixed set of checks over a LoadProfile and merges what they find into one
 * LPValidationState. Each check returns an empty state when it passes, or one reason: a
 * non-runnable reason, a missing-license reason, or a warning. validate calls all of them and
 * joins the results with or, so the caller gets every problem at once. The only instance state is
 * the count of server monitors that need a license, fixed when the object is built. The license
 * checks and validateServerMonitorLicensePermissions ask the PrivilegeManager singleton each time
 * they run.
 */
package com.aldelix.trainer.model;

import com.aldelix.trainer.model.engines.EngineAssignmentSimulator;
import com.aldelix.trainer.model.replay.NoTTG;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

public final class LPValidation 
{
    /**
     * Fixed at construction and read only by validateServerMonitorLicensePermissions; a value of
     * zero or less turns that check into a pass.
     */
    private int _number_of_server_monitors;
    
    /**
     * Takes the count from the global monitor configuration once, so monitors added later are not
     * seen by this instance.
     */
    public LPValidation() {
    	super();
    	
    	_number_of_server_monitors = ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().serversRequiringLicense();
    }
    
    /**
     * Lets callers set the count directly instead of asking the global monitor manager.
     */
    public LPValidation(int number_of_server_monitors) {
    	super();
    	
    	_number_of_server_monitors = number_of_server_monitors;
    }
    
    /**
     * Every check runs, because each argument is evaluated before or is applied, and the union of
     * results does not depend on their order.
     */
    public LPValidationState validate(LoadProfile lp) {
        return validateDurationsInLoadProfile(lp)
            .or(validateTestcasesInLoadProfile(lp))
            .or(validateTestPlanInLoadProfile(lp))
            .or(validateMemoryUsageInLoadProfile(lp))
            .or(validateServerMonitorLicensePermissions(lp))
            .or(validateRealBrowsersOnLocalEngine(lp))
            .or(validateLicensePermissionsForLoadProfile(lp))
            .or(validateMixedBrowserAndHTTPUsers(lp))
            ;
    }
    
    /**
     * Adds only a warning, and Warnings count as runnable and licensed, so this alone never makes
     * the profile invalid.
     */
    private static LPValidationState validateMixedBrowserAndHTTPUsers(LoadProfile lp) {
    	LPValidationState valid_or_not;
    	
        if (lp.includesBrowserTestcases() && lp.includesHTTPTestcases()) {
        	valid_or_not = new LPValidationState(LPValidationState.Warnings.MIXED_REAL_BROWSER_AND_HTTP_TESTCASES);
        }
        else {
        	valid_or_not = new LPValidationState();
        }
        
        return valid_or_not;
    }
    
    /**
     * Returns at the first failing test, so a zero or negative total duration hides any other
     * duration problem; e.g. total 60000 with a 90000 longest testcase reports only the
     * testcase-length reason.
     */
    public static LPValidationState validateDurationsInLoadProfile(LoadProfile lp) 
    {
        if (lp.getTotalDuration() <= 0) {
            return new LPValidationState(LPValidationState.NonRunnableProfileReason.TOTAL_DURATION_LESS_THAN_ZERO);
        }
        if (lp.getSamplePeriod() <= 0) {
            return new LPValidationState(LPValidationState.NonRunnableProfileReason.SAMPLE_PERIOD_LESS_THAN_ZERO);
        }
        if (lp.getDurationOfLongestTestcase() > lp.getTotalDuration()) {
            return new LPValidationState(LPValidationState.NonRunnableProfileReason.TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST);
        }
        return new LPValidationState();
    }

    public static LPValidationState validateTestcasesInLoadProfile(LoadProfile lp) 
    {
        // An empty profile is rejected here, so the loops below never run on zero entries.
        if (lp.getEntries().size() <= 0) {
            return new LPValidationState(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_HAS_ZERO_TESTCASES);
        }
        
        // validate testcase
        for (LoadProfileEntry entry : lp.getEntries())
        {
            // Any entry whose testcase has no pages makes the whole profile non-runnable.
            if (entry.getITestcase().getNumberPages() < 1)
            {
                return new LPValidationState(LPValidationState.NonRunnableProfileReason.TESTCASE_IS_EMPTY);
            }
        }

        // The j > i test compares each pair once; with entries A, B, A' where A' has the same
        // contents as A, the hit is at i=0, j=2.
        for (int i = 0; i < lp.getEntries().size(); i++) {
            for (int j = 0; j < lp.getEntries().size(); j++) {
                if (j > i && lp.getEntries().get(i).contentsEqual(lp.getEntries().get(j))) {
                    return new LPValidationState(LPValidationState.NonRunnableProfileReason.DUPLICATE_ENTRY_IN_LOAD_PROFILE);
                }
            }
        }
        return new LPValidationState();
    }

    public LPValidationState validateTestPlanInLoadProfile(LoadProfile lp) 
    {
        // Run-to-completion profiles are checked against repeat-based user limits, and all other
        // profiles against the entry count.
        if (lp.getTestDurationConfiguration() instanceof RunToCompletionConfiguration) {
            
            RunToCompletionConfiguration r2ccfg = (RunToCompletionConfiguration)lp.getTestDurationConfiguration();
            if (lp.getTestPlan().getStartingUsersHint() > RunToCompletionConfiguration.getMaximumStartingUsersPermitted(lp)) {
                return new LPValidationState(LPValidationState.NonRunnableProfileReason.USERS_SURPASS_REPEATS);
            }
            EngineAssignmentSimulator sim = lp.getSimulatedEngineAssignmentResult();
            // The minimum depends on how many engines the simulated assignment uses, so the same
            // profile can pass or fail as engine count changes.
            if (lp.getEstimatedMaxUsers() < RunToCompletionConfiguration.getMinimumUsersRequired(sim.getTotalEngines(), lp)) {
                return new LPValidationState(LPValidationState.NonRunnableProfileReason.TOO_FEW_USERS);
            }
        }
        else if (lp.getTestPlan().getStartingUsersHint() < lp.getEntries().size()) {
            // E.g. 3 entries with a starting-users hint of 2 fails here, since every entry needs
            // at least one starting user.
            return new LPValidationState(LPValidationState.NonRunnableProfileReason.MORE_TEST_CASE_ENTRIES_THAN_USERS);
        }
        return new LPValidationState();
    }
    
    public static LPValidationState validateMemoryUsageInLoadProfile(LoadProfile lp) {
        // Both durations are passed to the estimator divided by 1000.
        if (!MemoryEstimator.isMemoryAvailable(lp, lp.getTotalDuration() / 1000, lp.getSamplePeriod() / 1000)) {
            return new LPValidationState(LPValidationState.NonRunnableProfileReason.LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY);
        }
        return new LPValidationState();
    }
    
    public LPValidationState validateRealBrowsersOnLocalEngine(LoadProfile lp) {
        // The engine simulation is consulted only when browser testcases are present and more than
        // 5 users are expected.
        if (lp.includesBrowserTestcases() && lp.getEstimatedMaxUsers() > 5) {
            EngineAssignmentSimulator sim = lp.getSimulatedEngineAssignmentResult();
            if (sim.getLocalEngineEnabled() && sim.getTotalEngines() == 1) {
                return new LPValidationState(LPValidationState.NonRunnableProfileReason.TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE);
            }
        }
        return new LPValidationState();
    }
    
    public LPValidationState validateServerMonitorLicensePermissions(LoadProfile lp) {
        // Does not use lp; the result depends only on the stored monitor count and the current
        // license.
        if( _number_of_server_monitors > 0 ) {
        	if (!PrivilegeManager.getInstance().getLoadTestPrivileges().hasServerMonitoringSupport()) {
        		return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_SERVER_MONITORING);
        	}
        }
        
        return new LPValidationState();
    }
    
    public static LPValidationState validateLicensePermissionsForLoadProfile(LoadProfile lp) {
        // a non-null result means the zero think time privilege is missing
        if (PrivilegeManager.getInstance().checkPrivilege("nothink", CurrentLicenseVersion.get(), false) != null && !lp.getMetricCollectionConfig().isBandwidthMetricsOnly()) {
            // Runs only when the zero-think-time privilege is missing and metrics are not
            // bandwidth-only; it returns at the first entry whose generator equals a NoTTG, before
            // the user-count checks run.
            for (LoadProfileEntry entry : lp.getEntries()) {
                if (entry.getThinkTimeGenerator().equals(new NoTTG())) {
                	return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_ZERO_THINK_TIME);
                }
            }
        }
        // The else-if chain means the Dynatrace and real-browser checks run only when the user
        // count is within the license, and at most one of them is reported.
        if (lp.getEstimatedMaxUsers() > PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers()) {
            LPValidationState s = new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_MORE_VIRTUAL_USERS);
            // The only check here that returns two results at once: the missing-license reason and
            // a warning.
            if (PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses() == 0) {
                s = s.or(
                    new LPValidationState(LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO)
                );
            }
            return s;
        }
        else if (lp.includesDynatrace() && !PrivilegeManager.getInstance().getLoadTestPrivileges().hasDynatraceSupport()) {
            return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_DYNATRACE);
        }
        else if (lp.includesBrowserTestcases() && !PrivilegeManager.getInstance().getLoadTestPrivileges().hasRealBrowserSupport()) {
        	return new LPValidationState(LPValidationState.UnlicensedReason.PLEASE_LICENSE_REAL_BROWSERS);
        }
        return new LPValidationState();
    }
}
