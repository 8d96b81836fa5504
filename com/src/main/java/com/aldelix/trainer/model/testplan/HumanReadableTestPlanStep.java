/*
 * Mutable record of one test plan step as shown to listeners: a translatable name, start time,
 * duration, committed user level, and flags for pause and plateau. The harness's Pause step fills
 * one per event, and simulations read the plateau flag and user level from completed steps to
 * collect plateau levels.
 */
package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TranslatableText;

/**
 *         <p/>
 *         The default IHumanReadableTestPlanStep implementation.
 */
public class HumanReadableTestPlanStep implements IHumanReadableTestPlanStep
{
    public void setName(TranslatableText name)
    {
        _translatable_name = name;
    }

    public TranslatableText getNameTranslatable()
    {
        return _translatable_name;
    }

    public String getName()
    {
        // Calls toString on the stored name, so calling this before setName throws
        // NullPointerException.
        return _translatable_name.toString();
    }

    public void setStartTimeMillis(long start_time_millis)
    {
        _start_time = start_time_millis;
    }

    public long getStartTimeMillis()
    {
        return _start_time;
    }

    public void setDurationMillis(long duration_millis)
    {
        _duration = duration_millis;
    }

    public long getDurationMillis()
    {
        return _duration;
    }

    public boolean isPlateau()
    {
        return _is_plateau;
    }

    public void setIsPlateau(boolean is_plateau)
    {
        _is_plateau = is_plateau;
    }

    public long getUserLevel()
    {
        return _user_level;
    }

    public void setUserLevel(long user_level)
    {
        _user_level = user_level;
    }

    public boolean isPaused()
    {
        return _is_paused;
    }

    public void setPaused(boolean is_paused)
    {
        _is_paused = is_paused;
    }

    private TranslatableText _translatable_name = null;
    /**
     * The numeric fields stay at -1 until their setters run, so readers may see -1 for any value a
     * producer never filled in.
     */
    private long _start_time = -1;
    private long _duration = -1;
    private long _user_level = -1;
    private boolean _is_paused = false;
    private boolean _is_plateau = false;


    private final static long serialVersionUID = -875817588293680710L;
}
