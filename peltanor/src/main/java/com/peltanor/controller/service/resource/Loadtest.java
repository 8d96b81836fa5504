/*
 * Lets a user stop the load test and read its status. Stopping is two-step: a running test is
 * asked to end, and a second stop sent while it is stopping halts it.
 */
package com.peltanor.controller.service.resource;

import com.aldelix.trainer.controller.LoadtestController;
import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.client.LoadtestStatus;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("loadtest")
@RolesAllowed({"user"})
public class Loadtest {

    @POST
    @Path("stop")
    public Response stop() {
        LoadtestController controller = LoadtestController.getInstance();
        // A repeat stop during the stopping phase escalates to halt.
        if (controller.getStatus() == LoadtestController.STOPPING) {
            controller.halt();
        } else if (controller.getStatus() == LoadtestController.RUNNING) {
            controller.endTest();
        } else {
            // Any other controller status is answered with 500.
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        
        return Response.status(Status.OK).build();
    }

    @GET
    @Path("status")
    @Produces("application/json")
    public Response getStatus() {
        LoadtestStatus status = HeadlessController.getInstance().getLoadtestStatus();
        return Response.status(Status.OK).entity(status).build();
    }

}
