/*
 * Holds an immutable set of validation results and says whether a load profile may run. Each
 * result is a value of one of three enums, and each enum answers the same two questions the same
 * way for all of its values. An empty set means the profile passed every check. or builds a new
 * state from the union of two sets and leaves both inputs unchanged.
 */
package com.aldelix.trainer.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LPValidationState 
{
    /**
     * Built by emptySet or singleton, which cannot be changed, so or copies into a new HashSet
     * instead of adding to this set.
     */
    private Set<ValidityResult> _validity;
    
    public LPValidationState() {
        _validity = Collections.emptySet();
    }
    
    public LPValidationState(ValidityResult r) {
        _validity = Collections.singleton(r);
    }
    
    public enum NonRunnableProfileReason 
        implements ValidityResult
    {
        TOO_MANY_REAL_BROWSERS_ON_LOCAL_ENGINE,
        TOTAL_DURATION_LESS_THAN_ZERO,
        MORE_TEST_CASE_ENTRIES_THAN_USERS,
        SAMPLE_PERIOD_LESS_THAN_ZERO,
        TESTCASE_DURATION_IS_LONGER_THAN_DURATION_OF_ENTIRE_LOAD_TEST,
        LOAD_PROFILE_WILL_EXHAUST_AVAILABLE_MEMORY,
        LOAD_PROFILE_HAS_ZERO_TESTCASES,
        DUPLICATE_ENTRY_IN_LOAD_PROFILE,
        TOO_FEW_USERS,
        TESTCASE_IS_EMPTY,
        USERS_SURPASS_REPEATS,

        ;
        
        public boolean isRunnableAndLicensed() { return false; }
        public boolean isRunnable() { return false; }
    }
    
    public enum UnlicensedReason 
        implements ValidityResult 
    {
        PLEASE_LICENSE_MORE_VIRTUAL_USERS,
        PLEASE_LICENSE_REAL_BROWSERS,
        PLEASE_LICENSE_SERVER_MONITORING,
        PLEASE_LICENSE_DYNATRACE,
        PLEASE_LICENSE_ZERO_THINK_TIME
        ;
        
        public boolean isRunnableAndLicensed() { return false; }
        public boolean isRunnable() { return true; }
    }
    
    public enum Warnings
        implements ValidityResult
    {
        RECOMMEND_LOAD_TESTER_PRO,
        MIXED_REAL_BROWSER_AND_HTTP_TESTCASES

        ;
        
        public boolean isRunnableAndLicensed() { return true; }
        public boolean isRunnable() { return true; }
    }
    
    public interface ValidityResult {
        public boolean isRunnableAndLicensed();
        public boolean isRunnable();
    }
    
    /**
     * Duplicates collapse in the set, so joining two states that share a reason keeps it once.
     */
    public LPValidationState or (LPValidationState other) {
        LPValidationState newValidityInstance = new LPValidationState();
        newValidityInstance._validity = new HashSet<ValidityResult>();
        newValidityInstance._validity.addAll(this._validity);
        newValidityInstance._validity.addAll(other._validity);
        return newValidityInstance;
    }
    
    public boolean contains(ValidityResult r) {
        return _validity.contains(r);
    }
    
    /**
     * An empty set returns true; only Warnings values pass, so any non-runnable or unlicensed
     * reason makes this false.
     */
    public boolean isValid() {
        for (ValidityResult r : _validity) {
            if (!r.isRunnableAndLicensed()) {
                return false;
            }
        }
        return true;
    }
    
    @Deprecated
    public Set<ValidityResult> getValidity() {
        return Collections.unmodifiableSet(_validity);
    }

    /**
     * RECOMMEND_LOAD_TESTER_PRO short-cuts to true; e.g. {PLEASE_LICENSE_MORE_VIRTUAL_USERS,
     * RECOMMEND_LOAD_TESTER_PRO, TOO_FEW_USERS} is runnable, while the same set without the
     * warning is not.
     */
    public boolean isRunnable()
    {
        if (isValid() || contains(Warnings.RECOMMEND_LOAD_TESTER_PRO))
            return true;
        
        for (ValidityResult r : _validity)
        {
            if (!r.isRunnable())
                return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        return _validity.toString();
    }
}
