/*
 * Reads the HeadlessController's current test configuration, and starts a run from a posted
 * configuration. Both calls go to the HeadlessController singleton and answer 200 with its result
 * as JSON.
 */
package com.peltanor.controller.service.resource;

import com.peltanor.controller.HeadlessController;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestConfiguration;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("testconfig")
@RolesAllowed({"user"})
public class LoadtestConfiguration {

    @GET
    @Produces("application/json")
    public Response getConfiguration() {
        HeadlessControllerTestConfiguration test_configuration = HeadlessController.getInstance().getTestConfiguration();
        return Response.status(Status.OK).entity(test_configuration).build();
    }

    @POST
    @Path("run")
    @Consumes("application/json")
    public Response runConfiguration(HeadlessControllerTestConfiguration configuration) {
        // This answers 200 even when the controller declines the run, so the client must check the
        // boolean body.
        Boolean success = HeadlessController.getInstance().runTestConfiguration(configuration);
        return Response.status(Status.OK).entity(success).build();
    }
}
