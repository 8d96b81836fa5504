/*
 * Models a stepped load-test profile (initial users, per-ramp growth, ramp and hold lengths, a
 * user cap and a total test length) and turns it into a chain of live steps driven through an
 * ISteppedTestPlanBridge. createTestPlan copies the settings and starts an InitialRamp. Each
 * step's performTestActions returns null while the step is still running and returns the step
 * picked by getNextStep once its own duration has elapsed. Every step first checks whether the
 * total test time is used up, and if so stops the test. Default settings are read from, and can be
 * written to, a properties file in the preferences folder.
 */
package com.aldelix.trainer.model.testplan.factories;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.testplan.HumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener.EventType;
import com.aldelix.trainer.model.testplan.ISteppedLiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanBridge;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableText;
import com.dalvinia.util.Duration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

/**
 * clone goes through the copy constructor, so a clone holds the same seven settings and shares no
 * state with this instance.
 */
public class LegacyTestPlan implements ISteppedTestPlanFactory, Cloneable, Serializable {

    private long _initial_vus;
    /**
     * Users added on each ramp; setRampVUs clears the percentage growth so linear growth is used
     * on its own.
     */
    private long _vus_per_ramp;
    /**
     * Percentage growth per ramp, applied to the committed user count in getNextUserLevel; zero
     * means linear growth only.
     */
    private long _exponential_per_ramp;
    private long _ramp_milliseconds;
    private long _hold_milliseconds;
    /**
     * Total test length; checkFinished stops the test once the bridge's time into the test reaches
     * it.
     */
    private long _loadtest_milliseconds;

    public LegacyTestPlan() {
    }

    @Override
    public Object clone() {
        return new LegacyTestPlan(this);
    }

    /**
     * Also copies _maximum_vus, which is declared further down, so all seven settings carry over.
     */
    public LegacyTestPlan(LegacyTestPlan other) {
        super();
        this._hold_milliseconds = other._hold_milliseconds;
        this._initial_vus = other._initial_vus;
        this._maximum_vus = other._maximum_vus;
        this._ramp_milliseconds = other._ramp_milliseconds;
        this._loadtest_milliseconds = other._loadtest_milliseconds;
        this._vus_per_ramp = other._vus_per_ramp;
        this._exponential_per_ramp = other._exponential_per_ramp;
    }

    /**
     * Each getValueFromKey call reads the properties file again, and a missing key falls back to
     * the literal given. The test length is not read from the file and always starts at 15
     * minutes.
     */
    static public LegacyTestPlan createDefault() {
        LegacyTestPlan subject = new LegacyTestPlan();
        subject._initial_vus = getValueFromKey(CONSTANT_USERS, 5);
        subject._ramp_milliseconds = getValueFromKey(RAMP_DURATION, 60 * 1000);
        subject._hold_milliseconds = getValueFromKey(HOLD_DURATION, 60 * 1000);
        subject._vus_per_ramp = getValueFromKey(RAMP_USERS, 5);
        subject._maximum_vus = getValueFromKey(MAX_USERS, 25);
        subject._loadtest_milliseconds = 15 * 60 * 1000; // 15 minutes in milliseconds
        return subject;
    }

    @Override
    public String toString() {
        return toTranslatableText().toString();
    }

    /**
     * The label is the larger of the two growth values, with "%" added in percentage mode. For
     * example, setExponentialVUs(10) leaves ramp users at 1, so max(1, 10) gives "10%". With no
     * growth at all, only the initial user count is shown.
     */
    public TranslatableText toTranslatableText() {
        if (getRampVUs() == 0 && getExponentialVUs() == 0) {
            return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_to_K", new Serializable[]{getInitialVUs()});
        } else {
            String label = Long.toString(Math.max(getRampVUs(), getExponentialVUs()));
            if (getExponentialVUs() > 0)
                label += "%";
            if (getMaximumVUs() > 0) {
                return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_by_N_to_K", new Serializable[]{label, getMaximumVUs()});
            } else {
                return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_by_N", new Serializable[]{label});
            }
        }
    }

    public long getInitialVUs() {
        return _initial_vus;
    }

    /**
     * Each setter clamps negative input to zero.
     */
    public void setInitialVUs(long initial) {
        this._initial_vus = Math.max(0, initial);
    }

    public long getRampMilliseconds() {
        return _ramp_milliseconds;
    }

    public void setRampMilliseconds(long ramp) {
        this._ramp_milliseconds = Math.max(0, ramp);
    }

    public long getHoldMilliseconds() {
        return _hold_milliseconds;
    }

    public void setHoldMilliseconds(long hold) {
        this._hold_milliseconds = Math.max(0, hold);
    }


    public long getLoadtestMilliseconds() {
        return _loadtest_milliseconds;
    }

    public void setLoadtestMilliseconds(long loadtest) {
        this._loadtest_milliseconds = Math.max(0, loadtest);
    }


    public long getRampVUs() {
        return _vus_per_ramp;
    }

    public void setRampVUs(long vus) {
        this._vus_per_ramp = Math.max(0, vus);
        this._exponential_per_ramp = 0;
    }

    public long getExponentialVUs() {
        return _exponential_per_ramp;
    }

    /**
     * The linear step is forced to 1 so each ramp adds at least one user, even when committed *
     * percent / 100 rounds down to the current count.
     */
    public void setExponentialVUs(long vus) {
        this._exponential_per_ramp = Math.max(0, vus);
        this._vus_per_ramp = 1;
    }


    public long getMaximumVUs() {
        return _maximum_vus;
    }

    public void setMaximumVUs(long vus) {
        this._maximum_vus = Math.max(0, vus);
    }

    /**
     * First step of a plan: brings the committed users up to the initial count, limited by the
     * effective maximum.
     */
    private class InitialRamp extends LegacyTestPlanStep {

        @Override
        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            if (checkFinished(bridge, listener)) {
                return null;
            }

            // The outer max keeps this step from ever lowering the user count if more users are
            // already committed.
            long new_user_level = Math.max(Math.min(_initial_vus, getEffectiveMaximumUsers()), bridge.getCommittedUsers());
            if (checkShouldFire()) {
                // If nothing needs adding, the step completes on its first call rather than
                // waiting out the ramp duration.
                if (new_user_level <= bridge.getCommittedUsers()) {
                    completion(bridge, listener);
                    return getNextStep(bridge, false);
                }
                bridge.adjustUsers(new_user_level, _ramp_milliseconds);
            }
            // When users were added, the step lasts the full ramp duration before handing over.
            if (bridge.getStepDurationMillis() >= _ramp_milliseconds) {
                completion(bridge, listener);
                return getNextStep(bridge, false);
            }
            listener.testPlanStepProgress(EventType.STEP_IN_PROGRESS, current(bridge));
            listener.testPlanStepProgress(EventType.STEP_UPCOMMING, upcomming(bridge, false));
            return null;
        }

        @Override
        public HumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep subject = new HumanReadableTestPlanStep();
            subject.setDurationMillis(getRampMilliseconds());
            subject.setName(TextFactory.getTranslatableText("LegacyTestPlan.start_with_n_users", new Long(_initial_vus)));
            return subject;
        }
    }

    private class Ramp extends LegacyTestPlanStep {

        @Override
        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            if (checkFinished(bridge, listener)) {
                return null;
            }

            // The level is computed on every call but applied only on the first, through
            // checkShouldFire.
            long new_user_level = getNextUserLevel(bridge);
            if (checkShouldFire()) {
                bridge.adjustUsers(new_user_level, _ramp_milliseconds);
            }
            if (bridge.getStepDurationMillis() >= _ramp_milliseconds) {
                completion(bridge, listener);
                return getNextStep(bridge, false);
            }
            listener.testPlanStepProgress(EventType.STEP_IN_PROGRESS, current(bridge));
            listener.testPlanStepProgress(EventType.STEP_UPCOMMING, upcomming(bridge, false));
            return null;
        }

        @Override
        public HumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep subject = new HumanReadableTestPlanStep();
            subject.setDurationMillis(getRampMilliseconds());
            if (_exponential_per_ramp > 0) {
                subject.setName(TextFactory.getTranslatableText("LegacyTestPlan.add_n_percent_users", new Long(_exponential_per_ramp)));
            } else {
                subject.setName(TextFactory.getTranslatableText("LegacyTestPlan.add_n_users", new Long(_vus_per_ramp)));
            }
            return subject;
        }
    }

    private class Hold extends LegacyTestPlanStep {

        @Override
        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            if (checkFinished(bridge, listener)) {
                return null;
            }
            if (bridge.getStepDurationMillis() >= _hold_milliseconds) {
                completion(bridge, listener);
                // true marks the load as flat, so getNextStep picks a Ramp next whenever the ramp
                // duration is positive.
                return getNextStep(bridge, true);
            }
            listener.testPlanStepProgress(EventType.STEP_IN_PROGRESS, current(bridge));
            listener.testPlanStepProgress(EventType.STEP_UPCOMMING, upcomming(bridge, true));
            return null;
        }

        @Override
        public HumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep subject = new HumanReadableTestPlanStep();
            subject.setDurationMillis(getHoldMilliseconds());
            subject.setName(TextFactory.getTranslatableText("LegacyTestPlan.hold"));
            subject.setIsPlateau(true);
            return subject;
        }
    }

    private class HoldUntilEndOfTest extends LegacyTestPlanStep {

        /**
         * Fixed length of each end-of-test hold, in milliseconds.
         */
        private static final long HOLD_EOT_DURATION = 30000;

        @Override
        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            if (checkFinished(bridge, listener)) {
                return null;
            }
            if (bridge.getStepDurationMillis() >= HOLD_EOT_DURATION) {
                completion(bridge, listener);
                // getNextStep usually returns another HoldUntilEndOfTest here, so these 30-second
                // holds repeat until checkFinished stops the test.
                return getNextStep(bridge, true);
            }
            listener.testPlanStepProgress(EventType.STEP_IN_PROGRESS, current(bridge));
            listener.testPlanStepProgress(EventType.STEP_UPCOMMING, upcomming(bridge, true));
            return null;
        }

        @Override
        public HumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep subject = new HumanReadableTestPlanStep();
            subject.setDurationMillis(HOLD_EOT_DURATION);
            subject.setName(TextFactory.getTranslatableText("LegacyTestPlan.hold_until_end_of_test"));
            subject.setIsPlateau(true);
            return subject;
        }
    }

    /**
     * Picks the step that follows. With initial 5, max 25, ramp 60 s and hold 60 s, the chain is
     * InitialRamp to 5, then Hold and Ramp in turn, adding 5 each time until 25 is reached, then
     * HoldUntilEndOfTest. If hold is zero, ramps run back to back. If both durations are zero, or
     * the cap is reached, HoldUntilEndOfTest is used.
     */
    private ISteppedLiveTestPlan getNextStep(ISteppedTestPlanBridge bridge, boolean is_load_flat) {
        if (bridge.getCommittedUsers() < getInitialVUs() && bridge.getCommittedUsers() < getEffectiveMaximumUsers()) {
            return new InitialRamp();
        }
        if (bridge.getCommittedUsers() < getEffectiveMaximumUsers() && (_ramp_milliseconds > 0 || _hold_milliseconds > 0)) {
            if ((is_load_flat && _ramp_milliseconds > 0) || _hold_milliseconds <= 0) {
                return new Ramp();
            } else {
                return new Hold();
            }
        } else {
            return new HoldUntilEndOfTest();
        }
    }

    /**
     * Takes the larger of the percentage growth and the linear growth, then caps it at the
     * effective maximum. With 20 users, 10% and 1 per ramp: 20*110/100 = 22 beats 21, so the
     * result is 22. Long division truncates, and with 0% the percentage term equals the current
     * count, so the linear term decides.
     */
    private long getNextUserLevel(ISteppedTestPlanBridge bridge) {
        return Math.min(Math.max(bridge.getCommittedUsers() * (100 + _exponential_per_ramp) / 100, bridge.getCommittedUsers() + _vus_per_ramp), getEffectiveMaximumUsers());
    }

    /**
     * Inner base class, so every step reads the enclosing plan's settings. createTestPlan gives
     * each run its own copy of those settings.
     */
    private abstract class LegacyTestPlanStep implements ISteppedLiveTestPlan {

        /**
         * Sends a completion event for the current step before stopping the test, so listeners see
         * the step close.
         */
        protected boolean checkFinished(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            if (bridge.getTimeIntoTest() >= _loadtest_milliseconds) {
                completion(bridge, listener);
                bridge.stopTest();
                return true;
            }
            return false;
        }

        protected HumanReadableTestPlanStep current(ISteppedTestPlanBridge bridge) {
            HumanReadableTestPlanStep subject = (HumanReadableTestPlanStep) getHumanReadableForm();
            subject.setStartTimeMillis(bridge.getStepStartTimeMillis());
            // Clips the planned duration to the time left in the test. The step start is used in
            // the same time base as _loadtest_milliseconds, so a 60000 ms step starting at 870000
            // of 900000 is shown as 30000 ms.
            subject.setDurationMillis(Math.min(subject.getDurationMillis(), _loadtest_milliseconds - bridge.getStepStartTimeMillis()));
            subject.setUserLevel(bridge.getCommittedUsers());
            return subject;
        }

        /**
         * Builds a throwaway next step to describe it. It starts where this step's planned
         * duration ends. If that start lies past the end of the test, it is replaced by an "end
         * the test" marker with zero users and zero duration.
         */
        protected HumanReadableTestPlanStep upcomming(ISteppedTestPlanBridge bridge, boolean is_load_flat) {
            HumanReadableTestPlanStep subject = (HumanReadableTestPlanStep) getNextStep(bridge, is_load_flat).getHumanReadableForm();
            subject.setStartTimeMillis(bridge.getStepStartTimeMillis() + getHumanReadableForm().getDurationMillis());
            if (subject.getStartTimeMillis() > _loadtest_milliseconds) {
                subject.setDurationMillis(0);
                subject.setName(TextFactory.getTranslatableText("LegacyTestPlan.end_the_test"));
                subject.setUserLevel(0);
                subject.setIsPlateau(false);
            }
            return subject;
        }

        @Override
        public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            completion(bridge, listener);
        }

        protected HumanReadableTestPlanStep completion(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            HumanReadableTestPlanStep subject = (HumanReadableTestPlanStep) getHumanReadableForm();
            subject.setStartTimeMillis(bridge.getStepStartTimeMillis());
            // Unlike current, this reports the actual elapsed step time rather than the planned
            // duration.
            subject.setDurationMillis(bridge.getStepDurationMillis());
            subject.setUserLevel(bridge.getCommittedUsers());
            listener.testPlanStepProgress(EventType.STEP_COMPLETED, subject);
            return subject;
        }

        /**
         * Returns true only on the first call for each step instance, so user adjustments happen
         * once per step.
         */
        protected boolean checkShouldFire() {
            boolean should_fire = !_has_fired;
            _has_fired = true;
            return should_fire;
        }

        private boolean _has_fired = false;

    }

    /**
     * -1 means no explicit cap, as does 0 after setMaximumVUs clamps a negative value.
     * getEffectiveMaximumUsers treats any non-positive value as unset.
     */
    private long _maximum_vus = -1;
    private static final long serialVersionUID = -2056369819260015219L;

    @Override
    public long getStartingUsersHint() {
        if (getInitialVUs() <= 0) {
            return getRampVUs();
        } else {
            return getInitialVUs();
        }
    }

    /**
     * Without an explicit cap, a growing plan uses a large fixed ceiling, while a plan with no
     * growth is capped at its initial users.
     */
    public long getEffectiveMaximumUsers() {
        if (getMaximumVUs() > 0) {
            return getMaximumVUs();
        } else if (getRampVUs() > 0 || getExponentialVUs() > 0)
            return 1073741823L;
        else {
            return getInitialVUs();
        }
    }

    @Override
    public Duration getTotalDurationHint() {
        return Duration.millisecondsToDuration(_loadtest_milliseconds);
    }


    @Override
    public ISteppedLiveTestPlan createTestPlan() {
        // Runs on a copy, so editing this factory after the plan starts does not change the
        // running steps.
        return (new LegacyTestPlan(this)).new InitialRamp();
    }

    static public final String CONSTANT_USERS = "constant_users";
    static public final String RAMP_DURATION = "ramp_duration";
    static public final String HOLD_DURATION = "hold_duration";
    static public final String MAX_USERS = "max_users";
    static public final String USERS_PER_MINUTE = "users_per_minute";
    static public final String RAMP_USERS = "ramp_users";
    static public final String EXPONENTIAL_USERS = "exponential_users";

    /**
     * Rewrites the whole file on each call: a read, one changed key, then a full store.
     */
    static public void setValueFromKey(String key, long value) {
        Properties properties = getProperties();
        properties.setProperty(key, Long.toString(value));
        storeProperties(properties);
    }

    static public long getValueFromKey(String key, long default_value) {
        Properties properties = getProperties();
        if (!properties.containsKey(key)) {
            return default_value;
        }
        // A stored value that is not a valid long makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(properties.getProperty(key));
    }

    /**
     * A missing file gives empty properties, so every key falls back to its default. Other read
     * errors are logged and also give empty properties.
     */
    private static Properties getProperties() {
        try (FileReader reader = new FileReader(LOAD_PROFILES_TXT)) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } catch (FileNotFoundException exc) {
            return new Properties();
        }
        catch (IOException exc) {
            Debug.log.out("AbstractRampEditor: ", exc);
        }
        return new Properties();
    }

    /**
     * Write failures are only logged, so the caller cannot tell whether the value was saved.
     */
    private static void storeProperties(Properties properties) {
        try (FileWriter writer = new FileWriter(LOAD_PROFILES_TXT)) {
            properties.store(writer, "");
        }
        catch (IOException exc) {
            Debug.log.out("AbstractRampEditor: ", exc);
        }
    }

    private static final File LOAD_PROFILES_TXT = new File(SystemProperties.getPreferencesFileLocation(), "load_profiles.txt");
}
