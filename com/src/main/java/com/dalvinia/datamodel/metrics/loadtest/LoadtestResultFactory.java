/*
 * Builds the tree of metric definitions that a load test records, from a load profile and a
 * collection configuration. createLoadtestResultDefinition fills the test summary set and then
 * adds one set per profile entry. An entry holds step sets if its testcase is a browser testcase,
 * or page sets with transaction sets under them otherwise. Every set draws its ID from
 * getNextSetID on the shared result definition, in creation order: an entry before its pages, and
 * a page before its transactions. The configuration picks the optional metrics at each level:
 * bandwidth-only mode drops most success, size and duration metrics, and separate flags control
 * standard deviations, detailed page durations and per-transaction metrics.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

public class LoadtestResultFactory
{
	
	public static LoadtestResultDefinition createLoadtestResultDefinition(LoadProfile profile, MetricCollectionConfiguration collection_configuration)
	{
		LoadtestResultDefinition result_definition = new LoadtestResultDefinition();
		// OR-accumulated over all entries, so one entry with CAN enabled is enough to add the CAN
		// summary metrics. Each entry must be a browser testcase or an HTTPTestCase, because
		// isCANEnabled casts every other entry to HTTPTestCase.
		boolean can_enabled = false;
		for (LoadProfileEntry entry : profile.getEntries())
		{
			can_enabled |= isCANEnabled(profile, entry);
		}

		TestSummaryMetricDefinition summary = result_definition.getTestSummaryDefinition();
		summary.setName(TextFactory.getText("Test_Summary"));
		summary.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		summary.addDefinition(PredefinedMetricDefinition.HITS);
		summary.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
		summary.addDefinition(PredefinedMetricDefinition.HITS_SEC);
		summary.addDefinition(PredefinedMetricDefinition.PAGES_SUCCEEDED);
		summary.addDefinition(PredefinedMetricDefinition.PAGES_FAILED);
		summary.addDefinition(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);

		// Cases per minute is left out in bandwidth-only mode, while the hit, user and page
		// counters above are always present.
		if (!collection_configuration.isBandwidthMetricsOnly()) summary.addDefinition(PredefinedMetricDefinition.CASES_PER_MIN);

		// The flags record which testcase kinds occur anywhere in the profile, not per entry.
		boolean has_http_testcase = false;
		boolean has_browser_testcase = false;
		for (LoadProfileEntry entry : profile.getEntries())
		{
			if (entry.getITestcase() instanceof HTTPTestCase) has_http_testcase = true;
			if (entry.getITestcase() instanceof BrowserTestcase) has_browser_testcase = true;
		}
		// Browser testcases take precedence: a profile that mixes browser and HTTP entries gets
		// only the browser engine byte rates, not BANDWIDTH_OUT and BANDWIDTH_IN. A profile with
		// neither kind gets no bandwidth metric at all.
		if (has_browser_testcase)
		{
			summary.addDefinition(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
			summary.addDefinition(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC);
		}
		else if (has_http_testcase)
		{
			summary.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
			summary.addDefinition(PredefinedMetricDefinition.BANDWIDTH_IN);
		}
		
		summary.addDefinition(PredefinedMetricDefinition.MIN_PAGE_DUR);
		summary.addDefinition(PredefinedMetricDefinition.AVG_PAGE_DUR);
		summary.addDefinition(PredefinedMetricDefinition.MAX_PAGE_DUR);

		// Standard deviation is the only optional page-duration metric in the summary; min,
		// average and max are always added.
		if (collection_configuration.isStandardDeviationMetricsEnabled()) summary.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);
		summary.addDefinition(PredefinedMetricDefinition.PAGES_PER_SEC);
		summary.addDefinition(PredefinedMetricDefinition.PAGES_COMPLETED);

		summary.addDefinition(PredefinedMetricDefinition.ERROR_LIST);

		summary.addDefinition(PredefinedMetricDefinition.BUSY_PAGE_USERS);
		summary.addDefinition(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
		summary.addDefinition(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
		summary.addDefinition(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);

		// Adds the summary CAN metrics only when the first loop found at least one entry for which
		// isCANEnabled returned true.
		if (can_enabled)
		{
			summary.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
			summary.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
		}

		// Entry sets are built in profile order, after the summary metrics are in place, and each
		// call draws IDs for the entry and all its children.
		for (LoadProfileEntry entry : profile.getEntries())
		{
			summary.getProfileEntryDefinitions().add(createTestcaseDataDefinition(profile, entry, result_definition, collection_configuration));
		}

		return result_definition;
	}



	/**
	 * Builds the set for one profile entry, named after the entry. Elapsed time, completions and
	 * total completions are always added. Every other metric needs bandwidth-only to be off. Then
	 * it adds one child set per step (browser) or per page (HTTP). The entry's own ID is drawn
	 * before any child's ID.
	 */
	private static ProfileEntryMetricSetDefinition createTestcaseDataDefinition(LoadProfile profile, LoadProfileEntry entry, LoadtestResultDefinition result_definition, MetricCollectionConfiguration configuration)
	{
		ProfileEntryMetricSetDefinition testcase = new ProfileEntryMetricSetDefinition(result_definition.getNextSetID(), entry);
		testcase.setName(entry.getName());
		testcase.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		testcase.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.SUCCESSES);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.FAILURES);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
		testcase.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.USERS);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.MIN_DUR);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.AVG_DUR);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.MAX_DUR);
		// Both conditions must hold: the deviation is added only when bandwidth-only is off and
		// standard deviations are enabled.
		if (!configuration.isBandwidthMetricsOnly()) if (configuration.isStandardDeviationMetricsEnabled()) testcase.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
		if (!configuration.isBandwidthMetricsOnly()) testcase.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);

		ITestcase itestcase = entry.getITestcase();
		if (itestcase instanceof BrowserTestcase)
		{
			// A stepped testcase names its metric sets by real steps, while other browser
			// testcases only report a count of stats.
			if (itestcase instanceof SteppedTestcase)
			{
				SteppedTestcase stepped_testcase = (SteppedTestcase)itestcase;
				// Walks every descendant of the testcase's root step, but only steps with metrics
				// enabled get a set, so disabled steps use no set ID. The name is passed as null
				// because the step itself identifies the set.
				for (Step step : Steps.getAllDescendants(stepped_testcase.toStep()))
				{
					if (step.isMetricsEnabled()) testcase.getPageStepMetricDefinitions().add(createStepDataDefinition(result_definition, configuration, step, null));
				}
			}
			else
			{
				BrowserTestcase browser_testcase = (BrowserTestcase)itestcase;
				// Builds one set per stat, with a null step and a generated name. For example,
				// getNumberStats() of 3 yields "Step 0", "Step 1" and "Step 2", and 0 yields no
				// step sets.
				for (int j = 0; j < browser_testcase.getNumberStats(); j++)
				{
					String name = "Step " + j;
					testcase.getPageStepMetricDefinitions().add(createStepDataDefinition(result_definition, configuration, null, name));
				}
			}
		}
		else
		{
			// Every testcase that is not a BrowserTestcase reaches this branch and is cast to
			// HTTPTestCase.
			HTTPTestCase http_testcase = (HTTPTestCase)itestcase;

			// Pages are the first getNumberPages() children of the testcase, and each child is
			// cast to WebPage.
			for (int i = 0; i < http_testcase.getNumberPages(); i++)
			{
				WebPage page = (WebPage)http_testcase.childAt(i);
				testcase.getPageStepMetricDefinitions().add(createPageDataDefinition(profile, entry, page, result_definition, configuration));
			}
		}
		return testcase;
	}
	
	/**
	 * Builds the set for one page of an HTTP testcase, titled by the testcase, with one
	 * transaction set per transaction in the page. Elapsed time and both completion counts are
	 * always added, and the rest are gated like the entry level.
	 */
	private static PageMetricSetDefinition createPageDataDefinition(LoadProfile profile, LoadProfileEntry entry, WebPage page, LoadtestResultDefinition result_definition, MetricCollectionConfiguration configuration)
	{
		HTTPTestCase http_testcase = (HTTPTestCase)entry.getITestcase();
		// The page's ID is drawn before any of its transactions draw theirs.
		PageMetricSetDefinition pagedata = new PageMetricSetDefinition(result_definition.getNextSetID(), page);
		pagedata.setName(http_testcase.getTitle(page));
		pagedata.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		pagedata.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		pagedata.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		
		if (!configuration.isBandwidthMetricsOnly())
		{
			pagedata.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			pagedata.addDefinition(PredefinedMetricDefinition.FAILURES);
			pagedata.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			pagedata.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
			pagedata.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
			pagedata.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
			pagedata.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			pagedata.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			pagedata.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (configuration.isStandardDeviationMetricsEnabled()) pagedata.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			pagedata.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			pagedata.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		// This check sits outside the bandwidth-only block, so detailed durations depend on their
		// own flag. The bandwidth-test configuration turns that flag off as well.
		if (configuration.isDetailedPageDurationsEnabled()) pagedata.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);
		
		// getCompositeSize gives the transaction count, and transactions are read by index in page
		// order.
		for (int k = 0; k < page.getCompositeSize(); k++)
		{
			HttpTransaction t = page.getTransaction(k);
			pagedata.getTransactionDefinitions().add(createTransactionDataDefinition(profile, entry, page, t, result_definition, configuration));
		}
		
		return pagedata;
	}



	/**
	 * Builds the set for one browser step. Callers pass either a real step with a null name, or a
	 * null step with a generated name. It gates the same duration and success metrics as a page
	 * but has no size or speed metrics and no child sets.
	 */
	private static StepMetricSetDefinition createStepDataDefinition(LoadtestResultDefinition result_definition, MetricCollectionConfiguration configuration, Step step, String name)
	{
		StepMetricSetDefinition step_definition = new StepMetricSetDefinition(result_definition.getNextSetID(), step, name);
		step_definition.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		step_definition.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
		step_definition.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
		
		if (!configuration.isBandwidthMetricsOnly())
		{
			step_definition.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			step_definition.addDefinition(PredefinedMetricDefinition.FAILURES);
			step_definition.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			step_definition.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			step_definition.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			step_definition.addDefinition(PredefinedMetricDefinition.MAX_DUR);
			if (configuration.isStandardDeviationMetricsEnabled()) step_definition.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			step_definition.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			step_definition.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
		}
		// Like the page level, detailed durations ignore bandwidth-only and depend only on their
		// own flag.
		if (configuration.isDetailedPageDurationsEnabled()) step_definition.addDefinition(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);

		return step_definition;
	}



	/**
	 * Returns false for any browser testcase. Otherwise it is true when the HTTP testcase has at
	 * least one identity, or when the profile's proxy calculator returns non-null credentials. For
	 * example, 0 identities and null credentials give false. For HTTP entries, the proxy
	 * configuration, strategy and calculator must all be non-null for the chain to be evaluated.
	 */
	private static boolean isCANEnabled(LoadProfile profile, LoadProfileEntry entry)
	{
		if (entry.getITestcase() instanceof BrowserTestcase) return false;
		return (((HTTPTestCase)entry.getITestcase()).getNumberIdentities() > 0 || profile.getProxyConfiguration().getStrategy().getProxyCalculator().getProxyCredentials() != null);
	}



	/**
	 * A transaction set is always created, titled and given an ID, even when its metrics are
	 * switched off; in that case it is returned with no metric definitions. This keeps every
	 * transaction represented in the page's subsets.
	 */
	private static TransactionMetricSetDefinition createTransactionDataDefinition(LoadProfile profile, LoadProfileEntry entry, WebPage page, HttpTransaction transaction, LoadtestResultDefinition result_definition, MetricCollectionConfiguration configuration)
	{
		HTTPTestCase http_testcase = (HTTPTestCase)entry.getITestcase();
		TransactionMetricSetDefinition data = new TransactionMetricSetDefinition(result_definition.getNextSetID(), transaction);
		data.setName(http_testcase.getTitle(transaction));
		// Transaction metrics need the per-transaction switch on and bandwidth-only off.
		if (configuration.isTransactionMetricsEnabled(entry, page, transaction) && !configuration.isBandwidthMetricsOnly())
		{
			data.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
			data.addDefinition(PredefinedMetricDefinition.COMPLETIONS);
			data.addDefinition(PredefinedMetricDefinition.SUCCESSES);
			data.addDefinition(PredefinedMetricDefinition.FAILURES);
			data.addDefinition(PredefinedMetricDefinition.FAILURE_RATE);
			data.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
			data.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
			data.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
			data.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
			data.addDefinition(PredefinedMetricDefinition.MIN_DUR);
			data.addDefinition(PredefinedMetricDefinition.AVG_DUR);
			data.addDefinition(PredefinedMetricDefinition.MAX_DUR);

			if (configuration.isStandardDeviationMetricsEnabled()) data.addDefinition(PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION);
			data.addDefinition(PredefinedMetricDefinition.MIN_TTFB);
			data.addDefinition(PredefinedMetricDefinition.AVG_TTFB);
			data.addDefinition(PredefinedMetricDefinition.MAX_TTFB);
			if (configuration.isStandardDeviationMetricsEnabled()) data.addDefinition(PredefinedMetricDefinition.TTFB_STANDARD_DEVIATION);
			data.addDefinition(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			data.addDefinition(PredefinedMetricDefinition.BUSY_USERS);
			// Evaluated per entry here, so a transaction gets CAN metrics only if its own entry
			// qualifies, even when the summary has them because of another entry.
			if (isCANEnabled(profile, entry))
			{
				data.addDefinition(PredefinedMetricDefinition.CAN_ATTEMPTS);
				data.addDefinition(PredefinedMetricDefinition.AVG_CAN_DUR);
			}
		}
		return data;
	}
	
}
