/*
 * Lists, as a JSON array of strings, the names of the load profiles in the first repository held
 * by the RepositoryManager.
 */
package com.peltanor.controller.service.resource;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@RolesAllowed({"user"})
@Path("profiles")
public class Profiles {

    @GET
    @Produces("application/json")
    public Response list() {
        List<String> profile_names = new ArrayList();
        // With no repositories the list comes back empty instead of failing. Only index 0 is read,
        // and any other repositories are ignored.
        if (RepositoryManager.getInstance().getRepositoryList().size() > 0) {
            Repository default_repository = (Repository) RepositoryManager.getInstance().getRepositoryList().get(0);
            for (LoadProfile profile : default_repository.getProfileList()) {
                profile_names.add(profile.getName());
            }
        }

        return Response.status(Status.OK).entity(profile_names).build();
    }
}
