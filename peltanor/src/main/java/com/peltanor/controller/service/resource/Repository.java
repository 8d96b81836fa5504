/*
 * Starts repository creation jobs over REST and reports their progress. A POST to create checks
 * that the controller has a configuration, wraps the request in a RepositoryCreationJob, stores it
 * in the static JOBS map under a random UUID and runs it on its own thread. It returns the UUID at
 * once. A GET on create/status/{id} looks the job up in that map and returns its live status
 * object, which clients poll until it reports complete.
 */
package com.peltanor.controller.service.resource;

import com.peltanor.controller.HeadlessController;
import com.peltanor.portal.common.database.controller.RepositoryCreationRequest;
import com.peltanor.portal.common.database.controller.RepositoryCreationStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * 
 * Create a new repository
 *
 */
@Path("repository")
@RolesAllowed(value={"user"})
public class Repository {

	
	/**
	 * 
	 * start a background job that creates a new repository; returns the job id.
	 *
	 */
	@POST 
	@Path("create")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createRepository(RepositoryCreationRequest request){
		// Without a configuration the request is refused here, before any job or id is made.
		if (HeadlessController.getInstance().getConfiguration() == null){
			return Response
					.status(Status.BAD_REQUEST)
					.entity("The controller has not been initialized")
					.build();
		}
		RepositoryCreationJob job = new RepositoryCreationJob(request);
		UUID id = UUID.randomUUID();
		JOBS.put(id.toString(), job);
		new Thread(job).start();
		
		return Response
				.status(Status.OK)
				.entity(id.toString())
				.build();
	}
	

	/**
	 * 
	 * get the status of a repository creation job.
	 *
	 */
	@GET 
	@Path("create/status/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCreationStatus(@PathParam("id") String id){
		RepositoryCreationJob job = JOBS.get(id);
		// An unknown id still gets a 200 answer, with a status already marked complete and
		// unsuccessful, so a polling client stops instead of retrying.
		if (job == null){
			RepositoryCreationStatus status = new RepositoryCreationStatus();
			status.setStatusMessage("job " + id + " does not exist on this controller");
			status.setSuccess(false);
			status.setComplete(true);
			return Response
					.status(Status.OK)
					.entity(status)
					.build();
		}
		
		return Response
				.status(Status.OK)
				.entity(job.getStatus())
				.build();
	}
	
	private static Map<String, RepositoryCreationJob> JOBS = new HashMap<String, RepositoryCreationJob>();
}
