package com.peltanor.controller;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.controller.S3Path;
import com.dalvinia.commandline.HeadlessLoadtestExecutor;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.support.SupportQuestion;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Will report any Throwable thrown during a loadtest.
 *
 * Aggregate results in memory, pretty print and send it using a support form when commit() is called.
 */
public class ProblemReporter {

    /**
     * The diagnostic log is stored below the given path, named after the current time and the log file.
     *
     * Requires Debug.log to be a FileAndConsoleLogger.
     */
    public ProblemReporter(ControllerConfiguration configuration, S3Path path_to_diagnostic_log) {
        _config = configuration;
        _path_to_diagnostic_log = path_to_diagnostic_log.append(System.currentTimeMillis() + "_" + getLogFile().getName() + ".txt");
    }

    /**
     * Record a Throwable thrown when running a loadtest (any failure).
     */
    public void addProblem(Throwable problem) {
        _problems.add(problem);
    }

    private static final File getLogFile() {
        return ((FileAndConsoleLogger) (Debug.log)).getLogFile();
    }

    /**
     * Set the path of diagnostic log.
     *
     * @param path_to_diagnostic_log is opaque object to reach files stored in S3.
     */
    public ProblemReporter setDiagnosticLogPath(S3Path path_to_diagnostic_log) {
        _path_to_diagnostic_log = path_to_diagnostic_log;
        return this;
    }

    /**
     * When the run creates a WPT file it will be recorded into this object.
     */
    public ProblemReporter setResultsPath(S3Path results) {
        _results = results;
        return this;
    }
    
    /**
     * Records the path to a report generated on the run - if applicable.
     */
    public ProblemReporter setReportPath(S3Path report) {
        _report = report;
        return this;
    }

    /**
     * Assumes that the first HeadlessLoadTestException is the summarization of this tests termination.
     * 
     * @return null if the test terminated normally
     */
    public HeadlessLoadtestExecutor.HeadlessLoadTestException getLoadTestTerminationReason() {
        for (Throwable t : _problems) {
            if (t instanceof HeadlessLoadtestExecutor.HeadlessLoadTestException) {
                return (HeadlessLoadtestExecutor.HeadlessLoadTestException) t;
            }
        }
        return null;
    }

    /**
     * When the result is determined use this method to record the diagnostic log - log file of the Controller
     * 
     * @throws ClassCastException if Debug.log is not a FileAndConsoleLogger.
     */
    public ProblemReporter uploadDiagnosticLog() throws ClassCastException {
        AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(_config.getAccessKey(), _config.getSecretKey()));

        // only the bucket's owner can read it (the log may hold sensitive data):
        client.putObject(new PutObjectRequest(_path_to_diagnostic_log.getBucketName(), _path_to_diagnostic_log.asS3Key(), getLogFile()).withCannedAcl(CannedAccessControlList.Private));

        return this;
    }

    /**
     * @return a user-friendly message that something went wrong with the load test.
     */
    public String getMessage() {
        StringBuilder result = new StringBuilder();
        try {
            result.append("This is an automated report about a load test from: " + InetAddress.getLocalHost().getCanonicalHostName());
        } catch (UnknownHostException suppress) {
        }

        if (_results != null) {
            result.append("\nThe result WPT was saved to: " + _results.asURL().toString());
        }
        if (_report != null) {
            result.append("\nThe report was saved to: " + _report.asURL().toString());
        }

        if (_problems.size() > 0) {
            result.append("\n\nThe following errors were reported: ");
            result.append("\n");
            for (Throwable t : _problems) {
                result.append("\n");
                result.append(" * ");
                result.append(t.toString());
            }
        }

        result.append("\n\nThe diagnostic log was saved at: " + _path_to_diagnostic_log.asURL().toString());

        return result.toString();
    }

    /**
     * Upload the diagnostic log and, if there are problems, create a support form about all of them.
     */
    public void commit() {
        try {
            if (_problems.size() <= 0) {
                return;
            }
            HttpResponse response = new SupportQuestion(SupportForm.PREMIUM, "reports@support.example")
                    .setTitle("Automated report about " + _problems.size() + " problem(s).")
                    .setDescription(getMessage())
                    .send()
                    .get();

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new Exception("Bad status " + response.getStatusLine().toString());
            }
        } catch (Throwable t) {
            Debug.log.out("While reporting problems - ", t);
        } finally {
            _committed_timestamp = System.currentTimeMillis();
            uploadDiagnosticLog();
        }
    }

    public long getLastCommitTimestamp() {
        return _committed_timestamp;
    }

    public long getNumberOfProblems() {
        return _problems.size();
    }

    private S3Path _report = null;
    private S3Path _results = null;
    private S3Path _path_to_diagnostic_log;
    private List<Throwable> _problems = new ArrayList();
    // configuration used to access s3
    private final ControllerConfiguration _config;
    private long _committed_timestamp = 0;
}
