package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.VUProfileStep;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.util.List;

/**
 *  Used to specify the specific user levels to analyze.
 */
public abstract class UserLevelSelector
{
    /**
    *  Creates a default UserLevelSelector for the given load profile.
    *
    *  @param profile  load profile
    *  @return default UserLevelSelector for the given load profile
    */
   public static UserLevelSelector createDefault(LoadProfile profile)
   {
        return createDefault(profile, null);
   }
    
    /**
     *  Creates a default UserLevelSelector for the given load profile.
     *
     *  @param profile  load profile
     *  @param result Loadtest result representing what actually happened.
     *  @return default UserLevelSelector for the given load profile
     */
    public static UserLevelSelector createDefault(LoadProfile profile, LoadtestResult result)
    {
        UserLevelSelector selector;

        // A step VU profile chooses between single, plateau and ramp selectors; without one, step
        // analysis is used.
        if(profile.getVUProfile() != null)
        {
            selector = createDefaultForOldRampConfiguration(profile, result);
        }
        else
        {
            selector = new StepAnalysisUserLevelSelector();
        }

        return selector;
    }

    private static UserLevelSelector createDefaultForOldRampConfiguration(LoadProfile profile, LoadtestResult result)
    {
        VUProfileStep vups = (VUProfileStep)profile.getVUProfile();

        UserLevelSelector selector = null;

        //Estimate how many analysis steps.
        long steps = calculateNumberSteps(profile, result);

        // With fewer than two steps there is no pattern to match, so only the start level is
        // analyzed, capped at the highest user count the result allows.
        if (steps < 2)
        {
            // too few steps for pattern matching, analyze the start user level.
            int start_users = vups.getStartUsers();
            if (result != null &&  result.getMaxUsersToAnalyze() < start_users)
            {
                start_users = result.getMaxUsersToAnalyze();
            }
            selector = new SingleUserLevelSelector(start_users);
        }

        // Plateau detection runs only when the single-level case did not apply.
        if (selector == null && hasPlateaus(profile))
        {
            selector = new PlateauUserLevelSelector(steps);
        }

        if (selector == null)
        {
            selector = new RampUserLevelSelector(vups, (int) steps);
        }

        // If the chosen levels match no samples in the actual result, the selector falls back to
        // the highest analyzable user level.
        if (result != null && countUserLevelsAnalyzed(selector, result) == 0)
        {
            //If we didn't analyze anything then just analyze the load that actually happened.
            selector = new SingleUserLevelSelector(result.getMaxUsersToAnalyze());
        }
        return selector;
    }

    private static long calculateNumberSteps(LoadProfile profile, LoadtestResult result)
    {
        Duration test_duration;

        if (result == null)
        {
            test_duration = profile.getTestDurationConfiguration().getEstimatedDuration(profile);
        }
        else
        {
            //If there was an actual result, use the time when the user ramp was active (plus ramp down)
            test_duration = new Duration(result.getRampdownTime() - result.getStartTime(), Duration.Unit.MILLISECONDS);
        }

        VUProfileStep vups = (VUProfileStep)profile.getVUProfile();

        if (vups.getIncreaseActive())
        {
            int max_users = vups.getMaximumPotentialUsers();

            if (vups.getLimitActive())
            {
                max_users = vups.getLimitUsers();
            }

            if(result != null &&
               max_users > result.getMaxUsersToAnalyze())
            {
                //Actual maximum load may have been limited.
                max_users = result.getMaxUsersToAnalyze();
            }

            // A finite user ceiling gives the step count by stepping from the start users; for
            // example start 10, increase 10 and max 50 counts 10, 20, 30, 40, 50, which is 5
            // steps.
            if (max_users != Integer.MAX_VALUE)
            {
                long steps = 0;
                int users = vups.getStartUsers();
                // The loop ends only when getIncreaseUsers is positive.
                while (users <= max_users)
                {
                    users += vups.getIncreaseUsers();
                    ++ steps;
                }

                return steps;
            }
            else
            {
                // With no user ceiling, steps come from the test duration divided by the increase
                // period; for example 650 s over 60 s gives 10.
                long total = test_duration.getValue(Duration.Unit.SECONDS);
                long period = vups.getIncreasePeriod().getValue(Duration.Unit.SECONDS);

                //Integer divide
                long steps = total/period;

                // Bias the result toward 1 higher step if the last step is almost up.
                float remainder = (float)total%period;
                if (remainder/period >= vups.getIncreasePeriod().getValue(Duration.Unit.SECONDS)/period)
                {
                    ++steps;
                }

                return steps;
            }
        }
        else
        {
           return 1;
        }
    }

    private static boolean hasPlateaus(LoadProfile profile)
    {
        //Is there anything in the schedule that is CONCURRENT.
        for (LoadProfileEntry entry : profile.getEntries())
        {
            // Any concurrent schedule entry counts as a plateau.
            if (entry.getStartMode().equals(LoadProfileEntry.StartMode.CONCURRENT))
            {
                return true;
            }
        }

        //Does any period fall outside of the user increase duration.
        VUProfileStep vups = (VUProfileStep)profile.getVUProfile();

        // An increase period longer than the increase duration also counts as a plateau.
        return vups.getIncreasePeriod().getValue(Duration.Unit.SECONDS) >
               vups.getIncreaseDuration().getValue(Duration.Unit.SECONDS);
    }

    /**
     * Gets the total of samples each analyzed as specified by a UserLevelSelector
     * @return The total samples each analyzed.
     */
    public static int countUserLevelsAnalyzed(UserLevelSelector selector, LoadtestResult result)
    {
        // A null result is rejected here, while createDefault accepts null and skips this count.
        if(result == null)
        {
            throw new IllegalArgumentException("result cannot be null");
        }
        List<UserLevel> levels = selector.getLevels(result);
        int total = 0;
        for(UserLevel level : levels)
        {
            total += level.countMatchingSamples(result);
        }

        return total;
    }

    public abstract List<UserLevel> getLevels(LoadtestResult result);
}
