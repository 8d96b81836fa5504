/*
 * Serves load test metrics as JSON: the id of the test summary set, the latest sample of a set,
 * and the most recent samples of a live set. The two static converters turn samples into
 * JsonSerializableSampleWrapper objects that hold a plain array of metric values. The
 * latest-sample lookup reads the LoadtestController's test result, while the recent-samples lookup
 * reads the active LiveMetricService, so the two data sources differ.
 */
package com.peltanor.controller.service.resource;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.peltanor.controller.client.JsonSerializableSampleWrapper;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("metrics")
@RolesAllowed({"user"})
public class MetricsService {

    protected static boolean _debug_updates = DebugProperties.getDebugState("Metrics.updates");

    @GET
    @Path("/summarySetId")
    public Response getSummarySetId() {
        LoadtestResult loadTestResult = LoadtestController.getInstance().getTestResult();
        int id = loadTestResult.getDefinition().getTestSummaryDefinition().getSetId();
        return Response.status(Status.OK).entity(id).build();
    }

    @GET
    @Path("/set/{setId}/latest")
    @Produces("application/json")
    public Response getLatestSample(@PathParam("setId") Integer setid) {
        LoadtestResult loadTestResult = LoadtestController.getInstance().getTestResult();
        // With no test result or an unknown set id, the reply is still 200 with a null entity.
        if (loadTestResult != null) {
            IMetricSet metricSet = loadTestResult.getMetricSetMap().getSet(setid);
            if (metricSet != null) {
                ISample latest_sample = metricSet.getLastSample();
                return Response.status(Status.OK).entity(toJsonSerializableSampleWrapper(latest_sample)).build();
            }
        }

        return Response.status(Status.OK).entity(null).build();
    }

    @GET
    @Path("/set/{setId}/recent/{number}")
    @Produces("application/json")
    public Response getRecentSamples(@PathParam("setId") Integer setid, @PathParam("number") Integer number) {

        // Recent samples come from the live set map of the active LiveMetricService, not from the
        // test result used above.
        IMetricSet metricSet = LiveMetricService.getActiveInstance().getLiveSetMap().getSet(setid);
        if (metricSet != null) {

            // number is passed straight through, and getRecentSamples decides how many samples
            // come back.
            List<ISample> recent_samples = metricSet.getRecentSamples(number);
            return Response.status(Status.OK).entity(toJsonSerializableSampleWrapper(recent_samples)).build();
        } else {
            Debug.log.out("MetricsService.getRecentSamples() - can't get the set?");
        }

        return Response.status(Status.OK).entity(null).build();
    }

    public static JsonSerializableSampleWrapper toJsonSerializableSampleWrapper(ISample sample) {

        // collect metrics until the sample has no more (a Sample reads null past its last metric)
        List<Object> data = new ArrayList();
        // Starting as true makes the loop read index 0 first. Example: metrics a and b, then null
        // at index 2, give [a, b]; a null in the middle would end the list there.
        boolean found_metric = true;
        int index = 0;
        while (found_metric) {
            try {
                Object metric = sample.getMetric(index++);
                found_metric = metric != null;
                if (found_metric) {
                    data.add(metric);
                }
            } catch (Exception exc) {
                // Any exception from getMetric ends the scan just as a null does, and the metrics
                // read so far are kept.
                found_metric = false;
            }
        }

        JsonSerializableSampleWrapper result = new JsonSerializableSampleWrapper();
        // The wrapper gets an Object array, and each metric keeps its own type for serialization.
        result.setMetrics(data.toArray());

        return result;
    }

    public static List<JsonSerializableSampleWrapper> toJsonSerializableSampleWrapper(List<ISample> samples) {
        List<JsonSerializableSampleWrapper> wrappers = new ArrayList();
        // Samples are converted in list order; samples must not be null, or the loop throws.
        for (ISample each : samples) {
            wrappers.add(toJsonSerializableSampleWrapper(each));
        }

        return wrappers;
    }
}
