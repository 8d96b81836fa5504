/*
 * Builds a three-column table of the failed transactions in an HTTP test case for the errors
 * report. The constructor walks the test case with a TestCaseEnumerator. Its adapter turns each
 * transaction that carries an error into one sample, classifying the error and describing it from
 * the response status line. The filled set then goes to setData. The column layout lives in a
 * static definition shared by all instances, and a per-instance counter records how many samples
 * were made.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.net.http.HttpTransaction;

public class ErrorAnalysisFacade extends MetricSetAnalysisFacade {

	public ErrorAnalysisFacade(HTTPTestCase httptc) {
		// Built on the first construction only and reused by every later instance, so the order in
		// which the definitions are added fixes the column indexes 0, 1 and 2 that createSample
		// writes.
		if (SET_DEF == null) {
			SET_DEF = new MetricSetDefinition(3);
			SET_DEF.addDefinition(new CustomMetricDefinition("type",
					TextFactory.getText("Type"), null, null, false,
					MetricRenderer.DEFAULT));
			SET_DEF.addDefinition(new CustomMetricDefinition("title",
					TextFactory.getText("Description"), null, null, false,
					MetricRenderer.DEFAULT));
			SET_DEF.addDefinition(new CustomMetricDefinition("desc",
					TextFactory.getText("Transaction_Title"),
					null, null, false, MetricRenderer.DEFAULT));
		}
		IMetricSet set = new MetricSet(SET_DEF);
		TestCaseEnumerator enumerator = new TestCaseEnumerator(httptc,
				new TestCaseEnumerationAdapter() {
					@Override
					public void transaction(HttpTransaction transaction,
							int recorderRelativeTimeMillis) {
						com.aldelix.util.Error error = transaction.getError();
						// Transactions without an error add no row and are not counted.
						if (error != null) {
							set.addSample(createSample(_current_testcase, transaction,
									error));
						}
					}

					private ISample createSample(HTTPTestCase httptc,
							HttpTransaction transaction, com.aldelix.util.Error e) {
						// Counts every sample built. The field initializer to 0 runs before the
						// constructor body, so each instance starts counting from 0 before
						// enumerate drives these increments.
						_num_errors++;
						ISample sample = new Sample(SET_DEF.getNumberDefinitions());
						// In the type column, a ValidationError takes precedence over any
						// response. Otherwise a status code above 0 (for example 404) marks an
						// HTTP error, a code of 0 or below marks a network error, and no response
						// at all marks an unknown one.
						if (e instanceof ValidationError) {
							sample.setMetric(0, TextFactory.getText("validation"));
						} else if (transaction.getResponse() != null) {
							if (transaction.getResponse().getStatusLine().getStatusCode() > 0) {
								sample.setMetric(0, TextFactory.getText("HTTP"));
							} else {
								sample.setMetric(0, TextFactory.getText("network"));
							}
						} else {
							sample.setMetric(0, TextFactory.getText("unknown"));
						}

						if (transaction.getError() instanceof ValidationError) {
							sample.setMetric(1, transaction.getError()
									.getLongDescription());
						} else if (transaction.getResponse() != null) {
							int statusCode = transaction.getResponse()
									.getStatusLine().getStatusCode();
							// A status of 404 with reason phrase Not Found yields "404 Not Found";
							// a non-positive code shows only the reason phrase.
							if (statusCode > 0) {
								sample.setMetric(
										1,
										Integer.toString(statusCode)
												+ " "
												+ transaction.getResponse()
														.getStatusLine()
														.getReasonPhrase());
							} else {
								sample.setMetric(
										1,
										transaction.getResponse().getStatusLine()
												.getReasonPhrase());
							}
						} else {
							sample.setMetric(1, "");
						}
						sample.setMetric(2, httptc.getTitle(transaction));
						return sample;
					}
				});
		// Runs the adapter over the whole test case before returning, and it must finish before
		// setData so the set holds every error row.
		enumerator.enumerate();
		setData(SET_DEF, set);
	}
	
	public int getNumErrors() {
		return(_num_errors);
	}

	private int _num_errors = 0;
	private static MetricSetDefinition SET_DEF = null;
}
