/*
 * Answers a GET on the repositories path with a JSON array of the names of the files in the
 * controller's data folder that end in .wpt or .wptx. Only bare file names are returned, not paths
 * or contents.
 */
package com.peltanor.controller.service.resource;

import com.peltanor.controller.HeadlessController;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * 
 * Maintain a list of test repositories on this controller.
 *
 */
@Path("repositories")
@RolesAllowed(value={"user"})
public class Repositories {

	
	/**
	 * 
	 * list the names of the test repositories in the controller's data folder.
	 *
	 */
	@GET 
	@Produces(MediaType.APPLICATION_JSON)
	public Response list(){
		
		List<String> repositories = new ArrayList<String>();
		// The filter keeps files with either repository extension and skips everything else,
		// including folders without those endings. The order of the names is whatever listFiles
		// returns.
		File[] repositoryFiles = HeadlessController.getInstance().getDataFolder().listFiles(new FileFilter(){
			public boolean accept(File file){
				return (file.getName().endsWith(".wpt") || file.getName().endsWith(".wptx"));
			} 
		});
		for (File repositoryFile : repositoryFiles){
			repositories.add(repositoryFile.getName());
		}
		
		
		return Response
				.status(Status.OK)
				.entity(repositories)
				.build();
	}
	
}
