/*
 * Sends snapshots of a test result to the portal on background threads. Critical reports are
 * always sent and get up to three retries. Normal reports go out only when a shared rate limiter
 * grants a permit, and they are never retried. Each attempt works on a clone of the result.
 * Failures are logged through a second rate limiter, so a portal that keeps failing does not flood
 * the log.
 */
package com.peltanor.controller;

import com.google.common.util.concurrent.RateLimiter;
import com.aldelix.util.Debug;
import com.peltanor.controller.client.ControllerConfiguration;
import com.peltanor.portal.common.database.controller.HeadlessControllerTestResult;

/**
 * Utility class to report online the testresult object.
 */
public class TestResultReporter {

    public enum Priority { NORMAL, CRITICAL };

    public TestResultReporter(ControllerConfiguration config) {
        _config = config;
    }

    public void reportTestResultToPortal(HeadlessControllerTestResult test_result, Priority p) {
        // Critical reports skip the throttle, and because of the short-circuit they never use up a
        // permit that normal reports need.
        boolean send_result = (p == Priority.CRITICAL);

        // throttle requests to the portal.
        if (!send_result && _rate_limit_requests.tryAcquire()) {
            send_result = true;
        }

        if (!send_result) {
            return;
        }

        // A critical report gets 3 retries, so up to four attempts in all; a normal report gets a
        // single attempt.
        reportTestResultToPortal(test_result, (p == Priority.CRITICAL) ? 3l : 0l);
    }

    /**
     * Allow failures to retry.
     */
    private void reportTestResultToPortal(HeadlessControllerTestResult test_result, final long retries) {
        // The worker thread sends a clone instead of test_result itself.
        final HeadlessControllerTestResult result_to_send = test_result.clone();

        (new Thread() {
            @Override
            public void run() {
                try {
                    // Every attempt opens a new portal connection and touches the clone's ongoing
                    // timestamp just before sending.
                    Portal.createConnection(getConfiguration()).newTestResult(result_to_send.touchOngoingTimestamp());
                } catch (Exception e) {
                    // throttle logging.
                    if (_rate_limit_error_log_spew.tryAcquire()) {
                        Debug.log.out("while communicating with portal - ", e);
                    }
                    // spawn more threads in the background.
                    if (retries > 0l) {
                        try {
                            // The wait runs on this worker thread, 30 seconds per retry; an
                            // interrupt only cuts the wait short, and the retry still happens.
                            Thread.sleep(30 * 1000);
                        } catch (InterruptedException interrupted) {
                        }
                        // The retry starts a new thread and clones the original test_result again,
                        // so it sends that object's state at retry time; the count drops by one
                        // until it reaches zero.
                        reportTestResultToPortal(test_result, retries - 1);
                    }
                }
            }
        }
        ).start();
    }

    private ControllerConfiguration getConfiguration() {
        return _config;
    }

    // one report per 20 seconds.
    private final RateLimiter _rate_limit_requests = RateLimiter.create(0.05);

    // one log entry per 2 minutes.
    private final RateLimiter _rate_limit_error_log_spew = RateLimiter.create(0.008333333333333333);

    private ControllerConfiguration _config;
}
