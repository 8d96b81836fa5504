package com.aldelix.trainer.model.engines;

import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * A set of factory methods for {@link ICloudMachineLaunchRecipeProvider} objects.
 */
public final class CloudMachineLaunchRecipeProviders 
{
    private CloudMachineLaunchRecipeProviders()
    {
        // no instances allowed
    }

    /**
     * Creates a ICloudMachineLaunchRecipeProvider that always returns the same cloud machine launch recipe.
     * @param launch_recipe The value that will be the recipe returned by the provider's getCloudMachineLaunchRecipe method.
     * @return A provider that always returns the specified launch recipe.
     */
    public static final ICloudMachineLaunchRecipeProvider createFromCloudMachineLaunchRecipe(final CloudMachineLaunchRecipe launch_recipe)
    {
        return new ICloudMachineLaunchRecipeProvider() {
            @Override
            public CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(
                    AmazonConnection amazon_connection) throws Exception
            {
                return launch_recipe;
            }

            @Override
            public Set<TestcaseType> getExpectedTestcaseTypes()
            {
                // The set always holds exactly the recipe's own testcase type.
                return Collections.singleton(launch_recipe.getTestcaseType());
            }
        };
    }
    
    /**
     * Creates a provider that chooses among all the cloud machine launch recipes
     * offered by the connection the one the matcher ranks best.
     * @param cloud_matcher Orders the recipes by preference.
     * @return A provider that uses the specified algorithm to select the best recipe.
     */
    public static final ICloudMachineLaunchRecipeProvider createFromCloudImageMatcher(final CloudImageMatcher cloud_matcher)
    {
        return new ICloudMachineLaunchRecipeProvider() {
        
            @Override
            public CloudMachineLaunchRecipe getCloudMachineLaunchRecipe(AmazonConnection amazon_connection) throws Exception
            {
                // Sort all available recipes by preference and choose the last (best) one.
                ArrayList<CloudMachineLaunchRecipe> recommended_launch_recipes = new ArrayList<CloudMachineLaunchRecipe>(amazon_connection.getCloudLaunchRecipes());
                // The matcher puts the best recipe last, so the last element after sorting is
                // chosen.
                Collections.sort(recommended_launch_recipes, cloud_matcher);
                // An empty recipe list from the connection leaves nothing to choose.
                CloudMachineLaunchRecipe recommended_launch_recipe = CollectionUtils.last(recommended_launch_recipes);
                return recommended_launch_recipe;
            }

            @Override
            public Set<TestcaseType> getExpectedTestcaseTypes()
            {
                return cloud_matcher.getExpectedEngineTypes();
            }
        };
    }
}
