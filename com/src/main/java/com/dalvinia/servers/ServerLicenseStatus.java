package com.dalvinia.servers;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;

import java.util.Collection;

/**
 * Status of server licensing based on what counters have been selected for use in a test
 */

public enum ServerLicenseStatus
{
    /**
     * Status not known
     */

    NONE,

    /**
     * Currently selected elements all have basic license status
     */

    BASIC,

    /**
     * Running in demo mode
     */

    DEMO,

    /**
     * Currently selected counters include at least one that requires
     * an advanced license
     */

    ADVANCED;

    @Override
    public String toString()
    {
        // Display text is looked up by the key "ServerLicenseStatus." plus the constant name.
        return (TextFactory.getText("ServerLicenseStatus." + name()));
    }

    /**
     * @return ServerLicenseStatus indicated by server metric definition element definitions
     */

    public static ServerLicenseStatus analyzeLicense(ServerMetricDefinition definition)
    {
            int license_independent_counters;

            license_independent_counters = PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS.size();

            // More definitions than there are license independent counters cannot all be basic, so
            // the per-item check is skipped.
            if (definition.getNumberDefinitions() > license_independent_counters)
                return(ServerLicenseStatus.ADVANCED);

            // Each definition must match some license independent counter; the first that matches
            // none makes the result ADVANCED.
            nextDefinition: for (MetricDefinition metric : definition.getDefinitionList())
            {

                for (PredefinedCounterDescriptor counter:
                        PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS)
                {
                    if (counter.getMetricDefinition().equals(metric))
                        continue nextDefinition;
                }

                return(ServerLicenseStatus.ADVANCED);
            }

            // An empty definition list counts as BASIC.
            return(ServerLicenseStatus.BASIC);
    }

    /**
     * @return ServerLicenseStatus indicated by counters
     */

    public static ServerLicenseStatus analyzeLicense(Collection<CounterDescriptor> counters)
    {

        boolean basic_only;

        // An empty collection is BASIC, since containsAll of nothing is true.
        basic_only = PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS
                    .containsAll(counters);

        return (basic_only)?ServerLicenseStatus.BASIC:ServerLicenseStatus.ADVANCED;
    }
}
