package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.report.baseline.BandwidthAnalysisModel;
import com.dalvinia.report.baseline.NetworkSpeedEstimator;

/**
 * {@link EngineCountAdvisor} implementation that advises the number of HTTP client engines required to run the provided {@link LoadProfile}.
 *
 */
public class HttpEngineCountAdvisor implements EngineCountAdvisor {

    public HttpEngineCountAdvisor(LoadProfile aSource) {
        _profile = aSource;
    }

    public int estimateEnginesRequired(long aUserCount) {
        // Estimate the total per-second bandwidth requested by this test.
        NetworkSpeedEstimator estimator = new NetworkSpeedEstimator(_profile);
        BandwidthAnalysisModel bandwidth = new BandwidthAnalysisModel(_profile, aUserCount, estimator.getEstimatedNetworkSpeed());

        // Divide the total bandwidth usage by the estimated bandwidth of a cloud load engine to derive a number of required cloud-based engines,
        // and use the larger of that and the number of engines required by the user count.
        return Math.max((int)Math.ceil(bandwidth.getTotalBandwidthValue() / ESTIMATED_BANDWIDTH_PER_CLOUD_ENGINE_BpS), (int)Math.ceil(aUserCount / MAX_RECOMMENDED_USERS_PER_ENGINE));
    }

    /**
     * Source {@link LoadProfile} upon which estimation is performed.
     * 
     * @readonly
     */
    private final LoadProfile _profile;

    /**
     * Estimated amount of network bandwidth, in bytes per second, that a cloud engine instance is capable of providing.
     */
    private static final double ESTIMATED_BANDWIDTH_PER_CLOUD_ENGINE_BpS = 1.0625E07;

    /**
     * Number of users per cloud engine recommended by this advisor.
     */
    private static final double MAX_RECOMMENDED_USERS_PER_ENGINE = 1000;

}
