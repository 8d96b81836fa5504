/*
 * Holds the settings for a stepped virtual-user ramp: a starting user count, users added per step,
 * the step period and duration, a user limit, and two flags that switch the stepping and the limit
 * on or off. The no-argument constructor takes its defaults from the SystemProperties singleton,
 * and every setter that accepts a value writes it back there, so later default-constructed
 * profiles start from the last values set. Getters for the step size and limit report 0 while the
 * matching flag is off, and the getSaved variants return the stored value whatever the flag.
 */
package com.aldelix.trainer.model;

import com.dalvinia.util.Duration;

import java.io.Serializable;

/**
 * A VUProfile that ramps up users according to a time
 * increase duration and number of users.
 * <p>
 * The basic idea is you start with x users.  X increases by n users
 * every period, optionally up to a limit.
 */
public class VUProfileStep implements VUProfile, Cloneable, Serializable
{
    private int _start_users;
    private int _increase_users;
    private Duration _increase_period;
    private Duration _increase_duration;
    private int _limit_users;
    private boolean _increase_active;
    private boolean _limit_active;
    static final long serialVersionUID = -4689793688116803084L;


    public VUProfileStep()
    {
        super();
        // Each field is seeded from the shared properties, so a new profile reflects whatever a
        // previous setter last stored there.
        SystemProperties sProps = SystemProperties.getInstance();
        _start_users = sProps.getPlaybackStartUsers(); 
        _increase_users = sProps.getPlaybackIncrementUsers(); 
        _increase_period = sProps.getPlaybackIncrementPeriod(); 
        _increase_duration = sProps.getPlaybackIncrementDuration(); 
        _limit_users = sProps.getLimitUsers(); 
        _increase_active =  sProps.getPlaybackIncrementActive(); 
        _limit_active = sProps.getPlaybackLimitActive(); 
    }


    /**
     * Takes the values as given, with none of the checks the setters apply, and does not write
     * anything to SystemProperties.
     */
    public VUProfileStep(int startUsers, int increaseUsers, Duration increasePeriod, Duration increaseDuration, int limitUsers, boolean isIncreaseActive, boolean isLimitActive)
    {
        super();
        _start_users = startUsers;
        _increase_users = increaseUsers;
        _increase_period = increasePeriod; 
        _increase_duration = increaseDuration; 
        _limit_users = limitUsers;
        _increase_active = isIncreaseActive;
        _limit_active = isLimitActive;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The object returned by super.clone() is discarded; the copy is built by the constructor,
        // with the two Duration values wrapped in new instances rather than shared.
        super.clone();
        // getIncreaseDuration is used instead of the field, so a missing duration is copied as the
        // one-minute default.
        return new VUProfileStep(_start_users, _increase_users, new Duration(this.getIncreasePeriod()), new Duration(this.getIncreaseDuration()), _limit_users, _increase_active, _limit_active);
    }

    public int getStartUsers()
    {
        return _start_users;
    }
    public void setStartUsers(int startUsers)
    {
        // Counts below 1 are ignored silently, leaving both the field and the stored property
        // unchanged.
        if (startUsers < 1) {
            return;
        }
        _start_users = startUsers;
        SystemProperties.getInstance().setPlaybackStartUsers(startUsers); 
    }

    public int getIncreaseUsers()
    {
        // While stepping is off this reports 0 users per step, though the configured count is kept
        // for getSavedIncreaseUsers.
        if (getIncreaseActive()) {
            return _increase_users;
        } else {
            return 0;
        }
    }

    public int getSavedIncreaseUsers()
    {
        return _increase_users;
    }

    public void setIncreaseUsers(int increaseUsers)
    {
        if (increaseUsers < 1) {
            return;
        }
        _increase_users = increaseUsers;
        SystemProperties.getInstance().setPlaybackIncrementUsers(increaseUsers); 
    }

    public Duration getIncreasePeriod()
    {
        return _increase_period;
    }

    public void setIncreasePeriod(Duration increasePeriod)
    {
        if (increasePeriod == null) {
            return;
        }
        _increase_period = increasePeriod; 
        SystemProperties.getInstance().setPlaybackIncrementPeriod(increasePeriod); 
    }


    /**
     * Returns the increase duration, defaulting to one minute
     * if none has been set.
     */
    public Duration getIncreaseDuration()
    {
        if (_increase_duration == null) {
            _increase_duration = new Duration(1, Duration.Unit.MINUTES);
        }
        return _increase_duration;
    }


    public void setIncreaseDuration(Duration increaseDuration)
    {
        if (increaseDuration == null) {
            return;
        }
        _increase_duration = increaseDuration; 
        SystemProperties.getInstance().setPlaybackIncrementDuration(increaseDuration); 
    }


    public int getLimitUsers()
    {
        // While the limit is off this reports 0, which callers must not confuse with a limit of
        // zero users.
        if (getLimitActive()) {
            return _limit_users;
        } else {
            return 0;
        }
    }


    public int getSavedLimitUsers()
    {
        return _limit_users;
    }

    
    public void setLimitUsers(int limitUsers)
    {
        // Only zero is rejected here; unlike the other count setters, negative values are stored
        // and persisted.
        if (limitUsers == 0) {
            return;
        }
        _limit_users = limitUsers;
        SystemProperties.getInstance().setLimitUsers(limitUsers); 
    }


    public boolean getLimitActive()
    {
        return _limit_active;
    }


    public void setLimitActive(boolean limitActive)
    {
        _limit_active = limitActive;
        SystemProperties.getInstance().setPlaybackLimitActive(limitActive); 
    }


    public boolean getIncreaseActive()
    {
        return _increase_active;
    }


    public void setIncreaseActive(boolean increaseActive)
    {
        _increase_active = increaseActive;
        SystemProperties.getInstance().setPlaybackIncrementActive(increaseActive); 
    }


    
    /**
     * Gives the highest user count the profile can reach. For example, with stepping and the limit
     * both on and a limit of 50 the result is 50; with stepping on and the limit off it is
     * Integer.MAX_VALUE; with stepping off it is the start count, and the limit flag is not
     * consulted.
     */
    public int getMaximumPotentialUsers()
    {
        int maxUsers;
        if (_increase_active) {
            if (_limit_active) {
                maxUsers = _limit_users;
            } else {
                maxUsers = Integer.MAX_VALUE;
            }
        } else {
            maxUsers = _start_users;
        }
        return maxUsers;
    }
}
