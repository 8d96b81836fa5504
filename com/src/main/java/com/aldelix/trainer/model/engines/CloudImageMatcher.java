package com.aldelix.trainer.model.engines;

import com.amazonaws.services.ec2.model.InstanceType;
import com.aldelix.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Orders cloud machine launch recipes by how well they match the preferred
 * testcase type and the current version of the Playback Engine.
 * The best match sorts last.
 */
public class CloudImageMatcher implements Comparator<CloudMachineLaunchRecipe> {

    /**
     * Looks for the best available cloud image that supports the
     * specified type of testcase.
     * @param preferred_load_engine_type The testcase type that an ideal engine
     * would support.  If null, the testcase type is irrelevant.
     */
    public CloudImageMatcher(TestcaseType preferred_load_engine_type)
    {
        _pref_engine_type = preferred_load_engine_type;
    }

    /**
     * Get the set of engine types that this class selects.  
     * @return Which types of engines will this class find?
     */
    public Set<TestcaseType> getExpectedEngineTypes()
    {
        if (_pref_engine_type == null) return Collections.emptySet();
        else return Collections.singleton(_pref_engine_type);
    }

    /**
     * Sets the rank of an instance type.
     * Types without a rank are treated as rank 0;
     * higher ranks are preferred.
     */
    public void setInstanceTypeRank(String instance_type, int ordinal)
    {
        _instance_type_rank.put(instance_type, ordinal);
    }

    /**
     * A convenience method for passing in EC2 instance types.
     * @param instance_type
     * @param ordinal
     */
    public void setInstanceTypeRank(InstanceType instance_type, int ordinal)
    {
        setInstanceTypeRank(instance_type.toString(), ordinal);
    }

    /**
     * Returns the rank of an instance type.
     * @param instance_type The instance present in the image.
     * @return The rank set for the type, or 0 if none was set.
     */
    private int getInstanceTypeRank(String instance_type)
    {
        Integer rank = _instance_type_rank.get(instance_type);
        if (rank == null) {
            return 0;
        }
        return rank;
    }

    @Override
    public int compare(CloudMachineLaunchRecipe launch_recipe1,
            CloudMachineLaunchRecipe launch_recipe2)
    {
        // First of choose a machine that supports the preferred testcase type.
        if (_pref_engine_type != null) {
            // A recipe for the preferred type always outranks any other, whatever its version.
            int supporter_diff = Utils.trueLastCompare(_pref_engine_type.equals(launch_recipe1.getTestcaseType()), _pref_engine_type.equals(launch_recipe2.getTestcaseType()));
            if (supporter_diff != 0) return supporter_diff;
        }

        // Favor images with the current build and version over newer versions.
        Version version1 = launch_recipe1.getSoftwareVersion();
        Version version2 = launch_recipe2.getSoftwareVersion();

        // If either of the two versions exactly matches the official local version,
        // but the other does not, pick the one that matches exactly.
        int diff = Utils.trueLastCompare(_optimal_version.equals(version1), _optimal_version.equals(version2));
        if (diff != 0) return diff;

        // If the version is too new, penalize it.
        diff = Utils.trueFirstCompare(_optimal_version.compareTo(version1) < 0, _optimal_version.compareTo(version2) < 0);
        if (diff != 0) return diff;

        // Prefer a newer version over an older version.
        diff = version1.compareTo(version2);
        if (diff != 0) return diff;

        // If the versions are otherwise the same, prefer the non-public one.
        diff = Utils.trueFirstCompare(launch_recipe1.getPublic(), launch_recipe2.getPublic());
        if (diff != 0) return diff;

        // Otherwise prefer the higher-ranked instance type.
        diff = getInstanceTypeRank(launch_recipe1.getInstanceType()) - getInstanceTypeRank(launch_recipe2.getInstanceType());
        return diff;
    }

    private final Version _optimal_version = SystemProperties.getInstance().getSoftwareVersion();
    private final Map<String, Integer> _instance_type_rank = new HashMap<String, Integer>();
    private TestcaseType _pref_engine_type;
}
