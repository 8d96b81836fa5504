/*
 * Accepts a controller configuration as JSON by POST on the config path, for the user role, and
 * passes it to the HeadlessController singleton. The reply is always 200, so success or failure
 * shows only in the boolean body.
 */
package com.peltanor.controller.service.resource;

import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.client.ControllerConfiguration;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("config")
@RolesAllowed({"user"})
public class Configuration {

    @POST
    @Consumes("application/json")
    public Response setConfiguration(ControllerConfiguration config) {
        boolean success = HeadlessController.getInstance().setConfiguration(config);
        return Response.status(Status.OK).entity(success).build();
    }
}
