/*
 * Summarizes the controller's problem reporter as a JSON map: when it last committed, how many
 * problems it recorded and why the load test ended. The reason is the message of the first
 * HeadlessLoadTestException the reporter holds, or "finished normally" if it holds none.
 */
package com.peltanor.controller.service.resource;

import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.ProblemReporter;
import com.dalvinia.commandline.HeadlessLoadtestExecutor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("problems")
@RolesAllowed({"user"})
public class Problems {

    @GET
    @Produces("application/json")
    public Response get(@Context HttpServletRequest httpRequest) {
        Map problems = new HashMap();
        ProblemReporter reporter = HeadlessController.getInstance().getProblems();
        // With no reporter the map stays empty, and the reply is still 200 with {}.
        if (reporter != null) {
            HeadlessLoadtestExecutor.HeadlessLoadTestException termination_reason = reporter.getLoadTestTerminationReason();
            // 0 means the reporter has not committed yet; any other value is milliseconds since
            // the epoch.
            problems.put("last-completed-timestamp", reporter.getLastCommitTimestamp());
            problems.put("number-of-problems", reporter.getNumberOfProblems());
            if (termination_reason != null) {
                problems.put("termination-reason", termination_reason.getMessage());
            } else {
                problems.put("termination-reason", "finished normally");
            }
        }
        return Response.status(Status.OK).entity(problems).build();
    }

}
