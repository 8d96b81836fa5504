/*
 * A single-constant enum that stands for the datacenter of the simulated cloud provider, pairing a
 * fixed provider name with the region name each constant is built with.
 */
package com.aldelix.trainer.controller.engines.mock_provider;

import com.aldelix.trainer.controller.engines.CloudDatacenter;

/**
 * The datacenter of the fake cloud provider.
 */
enum MockCloudDatacenter implements CloudDatacenter {
    CLOUD_9("Cloud 9");

    MockCloudDatacenter(String region_name) {
        _region_name = region_name;
    }

    @Override
    public String getCloudProvider() {
        return "Mock Cloud Provider";
    }

    @Override
    public String getRegionName() {
        return _region_name;
    }

    @Override
    public String toString() {
        // Joins provider and region with a space, so CLOUD_9 prints as "Mock Cloud Provider Cloud
        // 9".
        return getCloudProvider() + " " + _region_name;
    }

    private final String _region_name;
}
