package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TranslatableText;

import java.io.Serializable;

/**
 * A step of a test plan as the user sees it; the completed steps are kept with the test result.
 */
public interface IHumanReadableTestPlanStep extends Serializable
{
    /**
     * A plain name for display.
     */
    public String getName();

    /**
     * The same name as translatable text, so it can be shown in the user's language.
     */
    public TranslatableText getNameTranslatable();

    /** @return the test time (ms) at which the step starts; -1 when not known */
    public long getStartTimeMillis();

    /** @return the length of the step (ms); -1 when not known */
    public long getDurationMillis();

    /** @return the number of users during the step; -1 when not known */
    public long getUserLevel();

    /** @return true when the number of users stays level during the step */
    public boolean isPlateau();

    /**
     * True for the Pause steps that SteppedLiveTestPlanHarness inserts.
     */
    public boolean isPaused();
}
