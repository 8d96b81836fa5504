package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.dalvinia.trainer.model.TestcaseType;

import java.util.Set;

/**
 * Chooses the recipe (machine image and instance type) cloud engines are launched with.
 */
public interface ICloudMachineLaunchRecipeProvider
{
    /**
     * @return the recipe to launch with, chosen among those the connection offers.
     */
    CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(AmazonConnection amazon_connection) throws Exception;

    /**
     * @return the kinds of testcase the launched engines are expected to run.
     */
    Set<TestcaseType> getExpectedTestcaseTypes();
}
