package com.aldelix.trainer.model.engines;

/**
 * Implementation of {@link EngineCountAdvisor} to advise a number of cloud engines to run a {@link LoadProfile} with embedded real browser clients.
 * 
 */
public class RealBrowserEngineAdvisor implements EngineCountAdvisor {

    public int estimateEnginesRequired(long aUserCount) {
        // For 60 users: ceil(60 / 25.0) = 3 engines; zero users gives zero engines.
        return (int)Math.ceil(aUserCount / MAX_RECOMMENDED_USERS_PER_ENGINE);
    }

    /**
     * Number of users per cloud engine recommended by this advisor.
     */
    private static final double MAX_RECOMMENDED_USERS_PER_ENGINE = 25;

}
