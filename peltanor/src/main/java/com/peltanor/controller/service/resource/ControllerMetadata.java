/*
 * Answers GET on the metadata path with a JSON map of two entries: the software version as a
 * string and the installation id from the usage logging manager. Unlike most sibling resources, it
 * carries no RolesAllowed annotation.
 */
package com.peltanor.controller.service.resource;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path("metadata")
public class ControllerMetadata {

    @GET
    @Produces("application/json")
    public Response get(@Context HttpServletRequest httpRequest) {
        Map metadata = new HashMap();
        metadata.put("version", SystemProperties.getInstance().getSoftwareVersion().toString());
        metadata.put("installation-id", UsageLoggingManager.getInstance().getIID());
        return Response.status(Status.OK).entity(metadata).build();
    }

}
