/*
 * Builds a load-test repository from a creation request and uploads it to S3, recording progress
 * in a status object that the status endpoint reads while run() executes on its own thread. run()
 * writes an empty repository to a file named by the request, relative to the working directory. It
 * then builds a URL-list test case with a duration goal and a ramped test plan, saves again, and
 * puts the file at the organization's source-repository path. Any stage that fails calls fail with
 * a message and returns, so later stages never run; only full success marks the status complete
 * and successful.
 */
package com.peltanor.controller.service.resource;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.controller.RepositoryCreationRequest;
import com.peltanor.portal.common.database.controller.RepositoryCreationStatus;
import com.peltanor.portal.common.database.controller.S3Path;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.util.Duration;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

public class RepositoryCreationJob implements Runnable{
	private RepositoryCreationRequest _request;
	private RepositoryCreationStatus _status;
	
	
	/**
	 * The status exists from construction, so a poll made before the thread starts already has an
	 * object to return.
	 */
	public RepositoryCreationJob(RepositoryCreationRequest request){
		_request = request;
		_status = new RepositoryCreationStatus();
	}
	
	
	public RepositoryCreationStatus getStatus(){
		return _status;
	}
	
	@Override
	public void run() {
		ControllerConfiguration configuration = HeadlessController.getInstance().getConfiguration();
		if (configuration == null){
			_status.fail("The controller has not been initialized");
			return;
		}
		
		// build the test and save it
		_status.setStatusMessage("building test configuration");
		File outputFile = new File(_request.getRepositoryName());
		WptRepository repository = new WptRepository();
		try{
			// Canonical paths resolve .. segments and symbolic links, so a name that ends up
			// outside the working directory is rejected before anything is written.
			if (!isInsideFolder(new File("."), outputFile)){
				_status.fail("Invalid repository name: " + _request.getRepositoryName());
				return;
			}
			// This first save writes the still-empty repository; the second save below writes it
			// again once the profile has been added.
			repository.save(outputFile);
		}catch(Exception e){
			_status.fail("I/O exception while preparing the test repository: " + e.getMessage());
			return;
		}
		UrlListTestcaseBuilder builder = new UrlListTestcaseBuilder(repository, _request.getUrls().length + " URLs", _request.getUrls());
		try {
			HTTPTestCase testcase = builder.build();
			
			testcase.setDefaultDurationGoal(new PageDurationGoal(_request.getPerformanceGoal()));
			LoadProfile profile = new LoadProfile(_request.getTestName());
			LoadProfileEntry entry = new LoadProfileEntry(testcase);
			
			LegacyTestPlan testplan = LegacyTestPlan.createDefault();
			// This is a quarter of the maximum, truncated: maxVUs 10 gives 2 initial users and 2
			// more per ramp step, and any maximum below 4 gives 0.
			int vus_per_step = (int)(_request.getMaxVUs()/4);
			testplan.setInitialVUs(vus_per_step);
			testplan.setRampVUs(vus_per_step);
			testplan.setRampMilliseconds(30000);
			testplan.setHoldMilliseconds(30000);
			testplan.setLoadtestMilliseconds(_request.getTestDuration());
			testplan.setMaximumVUs(_request.getMaxVUs());
			
			profile.setTestPlan(testplan);
			// The test plan's load-test time and the profile's fixed duration both come from the
			// same request value in milliseconds.
			profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(_request.getTestDuration(), Duration.Unit.MILLISECONDS)));
			profile.add(entry);
			repository.addProfile(profile);
		} catch (MalformedURLException e) {
			_status.fail("Malformed URLs in the request: " + e.getMessage());
			return;
		}
		try{
			repository.save(outputFile);
		}catch(Exception e){
			_status.fail("I/O exception while writing the test respository: " + e.getMessage());
			return;
		}
		
		// upload the test repository to the AWS central repository
		_status.setStatusMessage("uploading new test configuration");
		try {
			S3Path s3Path = S3Path.toSourceRepository(Long.toString(_request.getOrgId()), _request.getRepositoryName());
			AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(configuration.getAccessKey(), configuration.getSecretKey()));
			AccessControlList acl = new AccessControlList();
			acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
			s3Client.putObject(new PutObjectRequest(s3Path.getBucketName(), s3Path.asS3Key(), outputFile).withAccessControlList(acl));
		} catch (Exception e) {

			_status.fail("Unable to upload the test configuration: " + e.getMessage());
			return;
		}
		_status.setStatusMessage("complete");
		_status.setComplete(true);
		_status.setSuccess(true);
	}
	
	/**
	 * Adding a trailing separator to the base stops a sibling such as /data2 from matching a base
	 * of /data. The folder itself never matches, because its canonical path lacks that separator.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException{
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(prefix);
	}
}
