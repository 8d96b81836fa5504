/*
 * Turns the errors of a LoadtestAnalysisFacade into a three-column metric set, with time,
 * description and source columns, and hands it to the inherited setData during construction. Each
 * column is a CustomMetricDefinition. The time column stores the whole ErrorModel and relies on
 * ErrorTimeRepeatRenderer to display it.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.report.loadtest.ErrorModel;

public class LoadtestErrorsAnalysisFacade extends MetricSetAnalysisFacade {

	public LoadtestErrorsAnalysisFacade(LoadtestAnalysisFacade loadtestAnalysis) {
		initializeSetData(loadtestAnalysis);
	}

	private void initializeSetData(LoadtestAnalysisFacade analysis) {
		// The set and each sample are sized from this single definition, so the column indices
		// below must follow the order of the addDefinition calls in getSetDefintion.
		MetricSetDefinition definition = getSetDefintion();
		int metricCount = definition.getNumberDefinitions();
		IMetricSet set = new MetricSet(definition);
		
		for (ErrorModel error : analysis.getErrors()) {
			ISample sample = new Sample(metricCount);
			// The time column holds the ErrorModel object itself rather than a number, and its
			// renderer is set in getTimeDefinition.
			sample.setMetric(0, error);  // time
			sample.setMetric(1, error.getDescription());
			sample.setMetric(2, error.getTitle()); // transaction name, title, etc.

			set.addSample(sample);
		}
		
		setData(definition, set);
	}


	/**
	 * Builds a new definition on each call, with columns in the order time, description,
	 * transaction.
	 */
	public MetricSetDefinition getSetDefintion() {
		MetricSetDefinition definiton = new MetricSetDefinition(0);
		definiton.addDefinition(getTimeDefinition());
		definiton.addDefinition(getDescriptionDefinition());
		definiton.addDefinition(getTransactionDefinition());

		return definiton;
	}


	private static MetricDefinition getTimeDefinition() {
		return new CustomMetricDefinition(
			"time",
			PredefinedMetricDefinition.ELAPSED_TIME.getName(),
			PredefinedMetricDefinition.ELAPSED_TIME.getDescription(),
			null,
			false,
			ErrorTimeRepeatRenderer.INSTANCE);
	}

	private static MetricDefinition getDescriptionDefinition() {
		return new CustomMetricDefinition(
			"description",
			TextFactory.getText("Description"),
			TextFactory.getText("ErrorSection.description"),
			null,
			false,
			MetricRenderer.DEFAULT);
	}

	private static MetricDefinition getTransactionDefinition() {
		return new CustomMetricDefinition(
			"transaction",
			TextFactory.getText("Page_or_Transaction"),
			TextFactory.getText("ErrorSection.source"),
			null,
			false,
			MetricRenderer.DEFAULT);
	}

	/**
	 * Column names in the same order as the set's columns, computed once when the class is
	 * initialised.
	 */
	public static final String [] EXPORT_NAMES = new String [] {
		getTimeDefinition().getName(),
		getDescriptionDefinition().getName(),
		getTransactionDefinition().getName(),
	};

}
