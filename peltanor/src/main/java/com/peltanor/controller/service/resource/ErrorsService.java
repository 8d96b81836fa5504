/*
 * Exposes the errors of the active load test: their count, and a slice of them converted to
 * LoadtestError objects. When no test is active, the endpoints answer 0 or an empty list instead
 * of an error status.
 */
package com.peltanor.controller.service.resource;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("errors")
@RolesAllowed({"user"})
public class ErrorsService {

    protected static boolean _debug_updates = DebugProperties.getDebugState("Errors.updates");

    @GET
    @Path("/numerrors")
    @Produces("application/json")
    public Response getNumErrors() {
        int errors = 0;
        if (LoadtestController.getInstance().isActive()) {
            LoadtestResult load_test_result = LoadtestController.getInstance().getTestResult();
            errors = load_test_result.getErrors().size();
        }

        return Response.status(Status.OK).entity(errors).build();
    }

    @GET
    @Produces("application/json")
    public Response getErrors(@DefaultValue("0") @QueryParam("start") int start, @DefaultValue("-1") @QueryParam("stop") int stop) {

        LoadtestResult load_test_result;
        List<Error> errors = new ArrayList();
        if (LoadtestController.getInstance().isActive()) {
            load_test_result = LoadtestController.getInstance().getTestResult();
            errors = load_test_result.getErrors();
        }

        // negative indices count from the end of the list
        if (start < 0) {
            // A negative start counts back from the end. With 10 errors, -3 becomes 7, and -20
            // clamps to 0.
            start = Math.max(0, errors.size() + start);
        }
        if (stop < 0) {
            // stop is exclusive, so the default -1 means through the last error. With 10 errors,
            // -1 becomes 10 and -2 becomes 9.
            stop = Math.max(0, errors.size() + stop + 1);
        }

        // Clamping stop to the size, and start to stop, keeps subList in range. With 10 errors,
        // start 12 and stop 15 give the empty slice 10..10 instead of an exception.
        int last_index = Math.min(errors.size(), stop);
        int first_index = Math.min(last_index, start);

        List<LoadtestError> results = new ArrayList();
        for (Error error : errors.subList(first_index, last_index)) {
            // Each error is cast to PlaybackError, so every entry must be one. The test result is
            // fetched again for each error to resolve its URL and page title.
            results.add(new LoadtestError((PlaybackError) error, LoadtestController.getInstance().getTestResult()));
        }

        return Response.status(Status.OK).entity(results).build();
    }

}
