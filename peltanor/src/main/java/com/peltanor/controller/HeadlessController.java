/*
 * Runs one load test at a time for a remote portal, as a lazily created singleton.
 * setConfiguration must come first, because runTestConfiguration returns false while no
 * configuration is set. runTestConfiguration downloads the test repository on a background thread
 * and then calls startTest. startTest runs the executor asynchronously, and TestProgresslistener
 * relays process events to both status containers and to the portal. finishTest uploads the raw
 * results and an exported report to S3 on another thread, then reset returns the controller to
 * IDLE. The fields are shared by these threads without locking, and the controller state gates
 * which call is accepted.
 */
package com.peltanor.controller;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.net.HttpFileDownloader;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.aldelix.util.Debug;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.controller.client.ControllerState;
import com.peltanor.controller.client.ControllerStatus;
import com.peltanor.controller.client.LoadtestStatus;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestConfiguration;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;
import com.peltanor.portal.common.database.controller.S3Path;
import com.dalvinia.commandline.HeadlessLoadtestExecutor;
import com.dalvinia.privilege.DemoStatus;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.builder.ReportExporter;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.support.SupportQuestions;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class HeadlessController
{
	public HeadlessController()
	{
		init();
	}

	/**
	 * Puts the status back to IDLE and clears the test, result, configuration and repository.
	 * Resetting the loadtest status container also drops its registered listeners. The data
	 * folder, executor, reporter and problem reporter are left as they are.
	 */
	private void init()
	{
		_controller_status_container.setStatus(new ControllerStatus(ControllerState.IDLE));
		_loadtest_status_container.reset();
		_test_config = null;
		_test_result = null;
		_config = null;		
		_target_repo = null;
	}
	
	/**
	 * Because this goes through init, it also clears the configuration, so setConfiguration has to
	 * be called again before runTestConfiguration will accept a test.
	 */
	public void resetForTesting()
	{
		init();
	}

	/**
	 * The folder is resolved again whenever it has been deleted since the last call. mkdir creates
	 * only the last path level. If that fails, the failure is only logged and the File that does
	 * not exist is still returned.
	 */
	public File getDataFolder()
	{
		if (_data_folder == null || !_data_folder.exists())
		{
			_data_folder = new File(SystemProperties.getInstance().getHeadlessControllerDataFolder());
			if (!_data_folder.exists())
			{
				if (! _data_folder.mkdir())
				{
					Debug.log.out("HeadlessController.setupDataFolder() - Unable to create folder: " + _data_folder.getAbsolutePath());
				}
			}
		}
		return _data_folder;
	}
	
	public ControllerStatusContainer getStatusContainer()
	{
		return _controller_status_container;
	}

	public LoadtestStatusContainer getLoadtestStatusContainer()
	{
		return _loadtest_status_container;
	}
	
	public ControllerStatus getStatus()
	{
		return _controller_status_container.getStatus();
	}

	public void setStatus(ControllerStatus status)
	{
		_controller_status_container.setStatus(status);
	}

	
	/**
	 * Returns true once the download thread has been launched. The test itself starts later from
	 * that thread. Returns false when no configuration is set or when the controller is not IDLE.
	 */
	public boolean runTestConfiguration(final HeadlessControllerTestConfiguration configuration) throws IllegalStateException
	{
		if (_config == null)
		{
			return false;
		}
		
		// Built before the state check so that the rejection branch below also has a reporter to
		// record its problem in.
		ProblemReporter problems = new ProblemReporter(_config, S3Path.orgAndTestConfig(configuration).results());
		
		/**
		 * now download the test file.
		 */
		if (getStatus().getState().equals(ControllerState.IDLE))
		{
			// _problems is replaced only on the accepted path, so a rejected request leaves the
			// reporter of the running test untouched.
			_problems = problems;
			// Stops the idle terminator for the whole download and run. Every path that ends the
			// run calls reset, which starts it again.
			IdleControllerTerminator.getInstance().stop();
			setStatus(new ControllerStatus(ControllerState.LOADING_REPO));
			_target_repo = null;
			final URL repo_url = S3Path.toSourceRepository(configuration).asURL();
			
			// The name keeps its leading slash. For example, a URL ending in /plan.zip gives
			// "/plan.zip", which File(parent, child) still places inside the data folder.
			final String filename = repo_url.toString().substring(repo_url.toString().lastIndexOf("/"));
			Thread downloader_thread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						File file = new File(getDataFolder(),filename);
						HttpFileDownloader downloader = new HttpFileDownloader(repo_url, new FileOutputStream(file));
						if (downloader.download())
						{
							// The test and repository are stored only after a successful download.
							// The state goes back to IDLE because startTest insists on IDLE. The
							// return skips the failure handling below.
							_test_config = configuration;
							_target_repo = file;
							setStatus(new ControllerStatus(ControllerState.IDLE));
							startTest();
							return;
						}
						else
						{
							_problems.addProblem(new HeadlessLoadtestExecutor.HeadlessLoadTestException(-1,"Could not download file: " + repo_url.toString()));
							Debug.log.out("HeadlessController.run() - the download failed for repository: " + repo_url);
						}
					}
					catch (Exception e)
					{
						_problems.addProblem(e);
						Debug.log.out("HeadlessController.run()", e);
					}
					// Reached only when the download failed or threw. The collected problems are
					// committed, then reset frees the controller for the next test.
					try
					{
						_problems.commit();
					}
					catch (Exception e)
					{
						Debug.log.out("HeadlessController.run() - unable to report the problems", e);
					}
					reset();
				}
			};
			downloader_thread.start();
			return true;
		}
		else
		{
			problems.addProblem(new HeadlessLoadtestExecutor.HeadlessLoadTestException(-1,"Can not start a new test on a controller already running one."));
			Debug.log.out("HeadlessController.run() - Run failed since the controller is not idle.");
			return false;
		}
	}

	/**
	 * Throws unless the controller is IDLE and a test configuration is stored.
	 * runTestConfiguration arranges both before calling this from its download thread.
	 */
	public void startTest() throws IllegalStateException
	{		
		if (!getStatus().getState().equals(ControllerState.IDLE))
			throw new IllegalStateException("Test can only be started while controller is in the IDLE state.");
		if (_test_config == null)
			throw new IllegalStateException("No test configuration provided...unable to start anything.");
		
		/**
		 * couple things have to happen here:
		 * (1) we have to setup the controller for this new test and ensure it is initialized correctly.
		 * (2) we need to start the test, provide status updates to the Portal as well as launching our own process status updates to anyone connected locally
		 * (3) when the test is finished, we need to generate the report.
		 */

		// setup for the test
		_reporter = new TestResultReporter(getConfiguration());
		// The first portal report carries the start timestamp. _test_result is kept and updated by
		// every later report for this run.
		_reporter.reportTestResultToPortal(_test_result = new HeadlessControllerTestResult()
			.setOrgId(_test_config.getOrgId())
			.setTestConfigId(_test_config.getTestConfigId())
			.setStartingTimestamp(System.currentTimeMillis())
			.setTemporaryKey(_test_config.getTemporaryKey())
			, TestResultReporter.Priority.NORMAL
		);
		
		setStatus(new ControllerStatus(ControllerState.STARTING_TEST));
		// A new listener is added for each test. It removes itself when a STOPPING event reports
		// 100 percent.
		LoadtestController.getInstance().addListener(new TestProgresslistener());
		HeadlessLoadtestExecutor.Parameters parameters = new HeadlessLoadtestExecutor.Parameters(
				_target_repo.getAbsolutePath(), null, null,
				null, null, null,
				null, true, true);

		_executor = new HeadlessLoadtestExecutor();
		ListenableFuture<File> future = _executor.executeAsync(parameters);	
		Debug.log.out("Loadtest.start(): requested test start.");
		
		// On failure the problem is committed and the controller reset. On success finishTest
		// takes over and does its own reset.
		Futures.addCallback(future, new FutureCallback<File>()
		{
			@Override
			public void onFailure(Throwable e) {
				Debug.log.out("Loadtest.start - onFailure()", e);
				_problems.addProblem(e);
				_problems.commit();
				reset();
			}

			@Override
			public void onSuccess(File saved_repository) {
				finishTest(saved_repository);
			}
		});
	}
	
	/**
	 * Switches to UPLOADING_RESULTS right away and does the work on a new thread, so the future's
	 * callback returns at once. Steps run in order: raw results upload, a critical portal update
	 * with the repository URL, report export, report file upload, then the final status with the
	 * report URL.
	 */
	public void finishTest(final File saved_repository)
	{
		setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS,"Saving the test results"));
		Thread t = new Thread()
		{
			public void run()
			{
				AmazonS3Client s3client = null;
				// Every object uploaded below gets read access for the AllUsers group, so the URLs
				// reported to the portal open without credentials.
				AccessControlList acl = new AccessControlList();
				acl.grantPermission(GroupGrantee.AllUsers,Permission.Read);
				try
				{
					/**
					 * get S3Paths for bucket and file
					 */
					S3Path report_dir = S3Path.toReportDirectory(_test_config, saved_repository);
					// Set before any upload, so the problem reporter knows where the report goes
					// even if a later step fails.
					_problems.setDiagnosticLogPath(report_dir);
					S3Path raw_dir = S3Path.toResultsRepository(_test_config, saved_repository);
					Debug.log.out("HeadlessController.run() - Starting test file upload to " + raw_dir + "...");

					/**
					 * upload the result to the bucket
					 * this is synchronous
					 */
					setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS,"Uploading test results"));
					s3client = new AmazonS3Client(new BasicAWSCredentials(_config.getAccessKey(), _config.getSecretKey()));
					
					PutObjectResult result = s3client.putObject(new PutObjectRequest(raw_dir.getBucketName(), raw_dir.asS3Key(), saved_repository).withAccessControlList(acl));
					// Recorded only after the put has returned, so the results path is set only
					// for an upload that completed.
					_problems.setResultsPath(raw_dir);
					Debug.log.out("HeadlessController.run() - test file upload complete.");
					_reporter.reportTestResultToPortal(
						_test_result
						.setRepositoryUrl(raw_dir.asURL().toString())
						, TestResultReporter.Priority.CRITICAL
					);
					Debug.log.out("HeadlessController.run() - MD5 = " + result.getContentMd5());
					
					/**
					 * now deal with the report
					 */
					setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS,"Generating report"));
					Debug.log.out("HeadlessController.run() - Preparing for report export");
					// Reads the result of the executor created in startTest, so _executor must not
					// be replaced before this point.
					ReportExportConfig rpt_config = new ReportExportConfig(new LoadtestReport2(_executor.getResult()));
					// Uses the _data_folder field directly. It was set when the download thread
					// called getDataFolder.
					rpt_config._destination = new File(_data_folder,report_dir.last());
					
					// This return sits inside the try, so the finally block still commits
					// problems, shuts down the client and resets. No report URL is reported in
					// that case.
					if (!rpt_config._destination.mkdir())
					{
						Debug.log.out("HeadlessController.run() - Unable to create folder for report!");
						return;
					}
					
					rpt_config._name = report_dir.last();
					ReportExporter rpt_exporter = new ReportExporter(rpt_config);
					
					/**
					 * export report to the temporary directory
					 * this is synchronous
					 */
					Debug.log.out("HeadlessController.run() - Starting report export to " + rpt_config._destination.getPath() + "...");
					while (rpt_exporter.hasMoreWork())
					{
						// Integer percentage of export work. For example, 3 of 12 units done gives
						// 300 / 12 = 25.
						int percent = (rpt_exporter.workDone() * 100) / rpt_exporter.workToDo();
						Debug.log.out("HeadlessController.run() - report export progress update: " + percent + "%");						
						setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS,"Generating report",percent));
						rpt_exporter.doWork();
					}
					Debug.log.out("HeadlessController.run() - report export is complete.");

					/**
					 * upload all the files to the s3 bucket
					 */
				    Debug.log.out("HeadlessController.run() - Starting report upload to " + report_dir.toString() + " ...");
					setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS,"Uploading report"));
					File[] report_files = rpt_config._destination.listFiles();
					if (report_files != null)
					{
						for (int i = 0; i < report_files.length; i++)
						{
							File upload_file = report_files[i];
							s3client.putObject(new PutObjectRequest(report_dir.getBucketName(), report_dir.append(upload_file).asS3Key(),upload_file).withAccessControlList(acl));
							// Counts files already uploaded. With 3 files the steps are 33, 66 and
							// 100.
							int percent = 100 * (i + 1) / report_files.length;
							setStatus(new ControllerStatus(ControllerState.UPLOADING_RESULTS,"Uploading report",percent));
						}
					}
				    Debug.log.out("HeadlessController.run() - report upload is complete.");
					
					/**
					 * now update the portal/user that the test is ready to view.
					 */
					S3Path file_path = report_dir.append("index.html");
					Debug.log.out("HeadlessController.run() - Test report is now available at: " + file_path);
					ControllerStatus status = new ControllerStatus(ControllerState.UPLOADING_RESULTS,"Complete",100);
						_problems.setReportPath(file_path);
					status.setReportUrl(file_path.asURL().toString());
					setStatus(status);
					_reporter.reportTestResultToPortal(
						_test_result
						.setReportUrl(file_path.asURL().toString())
						,TestResultReporter.Priority.CRITICAL
					);
				}
				catch (Throwable e)
				{
					// Any failure is recorded, and the terminator is marked as having a problem.
					// allowTermination then stays false even after reset restarts it.
					Debug.log.out("HeadlessController.run()", e);
					_problems.addProblem(e);
					/**
					 * block idle termination so that this instance stays up and gets human attention.
					 */
					IdleControllerTerminator.getInstance().problem();
					SupportQuestions.instanceWillNotTerminateAndNeedsHumanAttention();
					
				}
				finally
				{
					// Runs on success and on failure alike, so problems are always committed and
					// the controller always returns to IDLE.
					_problems.commit();
					if (s3client != null)
					{
						s3client.shutdown();
					}
					reset();
				}
				
				/**
				 * sleep once more and allow the controller to self-terminate ala an idle instance.
				 */
				try
				{
					// The thread stays alive ten seconds after reset. The idle terminator was
					// already restarted by reset.
					Thread.sleep(10000L);
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		t.start();
		
	}
	

	
	/**
	 * Clears only the state, the terminator and the test configuration. The result, repository and
	 * problem reporter stay until the next run replaces them.
	 */
	private void reset()
	{
		setStatus(new ControllerStatus(ControllerState.IDLE));
		IdleControllerTerminator.getInstance().start();
		_test_config = null;
	}
	/**
	 * changes the configuration and sets the account and key to the instance.
	 */
	public boolean setConfiguration(ControllerConfiguration configuration)
	{		
		// Stored before the account update, so even when this method returns false the
		// configuration is in place and runTestConfiguration will accept tests.
		_config = configuration;
		try
		{
			/**
			 * update the cloud account information
			 */
			CloudAccountConfiguration.deleteConfigurations(CloudAccountConfiguration.readConfigurations());
			CloudAccountConfiguration.saveConfigurations(CloudAccountConfiguration.createConfigurations(configuration.getAccessKey(), configuration.getSecretKey()));
		}
		catch (IOException e)
		{
			Debug.log.out("failed to set up cloud accounts - ",e);
			return false;
		}
		
		// The license is optional. A present license replaces the whole privilege set. If the
		// import fails the method returns false, but the configuration and accounts have already
		// been changed.
		if (_config.getLicense() != null)
		{
			try
			{
				PrivilegeManager.getInstance().replacePrivilegeSet(new ByteArrayBuffer(_config.getLicense()));
			}
			catch (Exception e)
			{
				Debug.log.out("HeadlessController.setConfiguration() - unable to import the license", e);
				return false;
			}
		}
		
		return true;
	}

	public ControllerConfiguration getConfiguration()
	{
		return _config;
	}
	
	public LoadtestStatus getLoadtestStatus()
	{
		return _loadtest_status_container.getStatus();
	}

	/**
	 * STARTING events map to STARTING_TEST, and both RUNNING and STOPPING map to RUNNING_TEST.
	 * Every event, including other types, also sends a normal-priority portal update with the user
	 * count.
	 */
	class TestProgresslistener implements iProcessListener
	{
		@Override
		public void update(ProcessEvent e)
		{
			if (e.getType() == ProcessEvent.STARTING)
			{
				_controller_status_container.setStatus(createControllerStatus(ControllerState.STARTING_TEST,e,null));
				/**
				 * when the test first starts up...add the listener to the step based test
				 */
				SteppedLiveTestPlanHarness plan = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
				if (plan != null)
				{
					plan.addListener(_loadtest_status_container);
				}
			}
			else if (e.getType() == ProcessEvent.RUNNING)
			{
				_controller_status_container.setStatus(createControllerStatus(ControllerState.RUNNING_TEST,e, null));
				_loadtest_status_container.update(
					_controller_status_container.getStatus(),
					LoadtestController.getInstance()
				);
			}
			else if (e.getType() == ProcessEvent.STOPPING)
			{
				String waiting_label = null;
				// The waiting label is used only when the event message is null or blank.
				// Otherwise createControllerStatus falls back to the event's own message.
				if (e.getMessage() == null || e.getMessage().trim().length() == 0)
				{
					waiting_label = "Waiting for users to finish";
				}
				_controller_status_container.setStatus(createControllerStatus(ControllerState.RUNNING_TEST,e,waiting_label));
				_loadtest_status_container.update(
					_controller_status_container.getStatus(),
					LoadtestController.getInstance()
				);
				// At 100 percent stopped, both the process listener and the step listener are
				// detached so they are not held for the next test.
				if (e.getPercentFinished() == 100)
				{
					LoadtestController.getInstance().removeListener(this);
					/**
					 * stop hanging onto the listener once the test is finished
					 */
					SteppedLiveTestPlanHarness plan = (SteppedLiveTestPlanHarness)LoadtestController.getInstance().getActiveTestPlan();
					if (plan != null)
					{
						plan.removeListener(_loadtest_status_container);
					}
				}
			}
			_reporter.reportTestResultToPortal(
				_test_result.touchOngoingTimestamp()
				.setNumberOfUsers(LoadtestController.getInstance().getActiveUsers())
				, TestResultReporter.Priority.NORMAL
			);
		}
	
		private ControllerStatus createControllerStatus(ControllerState state, ProcessEvent e,String message)
		{
			ControllerStatus status = new ControllerStatus(state);
			status.setTestProgressPercent(e.getPercentFinished());
			// The label comes from the explicit message if given, then the event message, then an
			// empty string.
			status.setTestProgressLabel(message != null ? message : e.getMessage() != null ? e.getMessage() : "");
			return status;
		}
	}

	public HeadlessControllerTestConfiguration getTestConfiguration()
	{
		return _test_config;
	}

	/**
	 * Synchronized lazy creation. The first call also sets up the demo status providers.
	 */
	public static synchronized HeadlessController getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new HeadlessController();
			DemoStatus.setupDemoStatusProvidersForTesting();						
		}
		return INSTANCE;
	}
	
	public ProblemReporter getProblems()
	{
		return _problems;
	}

	private static HeadlessController INSTANCE;
	private ControllerStatusContainer _controller_status_container = new ControllerStatusContainer();
	private LoadtestStatusContainer _loadtest_status_container = new LoadtestStatusContainer();
	private HeadlessControllerTestConfiguration _test_config = null;
	private HeadlessControllerTestResult _test_result = null;
	private ControllerConfiguration _config = null;
	private File _target_repo = null;
	private File _data_folder;
	private HeadlessLoadtestExecutor _executor;
	private TestResultReporter _reporter;
	private ProblemReporter _problems;
}
