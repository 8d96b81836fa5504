package com.aldelix.trainer.controller.engines;

/**
 * A region of a cloud provider in which engines can be launched.
 */
public interface CloudDatacenter
{
    /**
     * @return the display name of the cloud provider
     */
    String getCloudProvider ();

    /**
     * @return the display name of the region
     */
    String getRegionName ();
}
