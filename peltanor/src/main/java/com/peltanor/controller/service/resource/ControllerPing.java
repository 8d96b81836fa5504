/*
 * Liveness check: GET on the ping path always answers 200 with the JSON object {"response":
 * "pong"}. It reads no controller or load test state.
 */
package com.peltanor.controller.service.resource;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("ping")
public class ControllerPing {

    @GET
    @Produces("application/json")
    public Response get(@Context HttpServletRequest httpRequest) {
        Map response = new HashMap();
        response.put("response", "pong");
        return Response.status(Status.OK).entity(response).build();
    }

}
