/*
 * Builds, for one page of an HTTP testcase, a table with one row per transaction of that page
 * holding its title, duration, size and the description of any failed duration goal, and counts
 * the rows without a failure. createAnalysis is the only way to obtain instances and produces one
 * per page index of the testcase. The private constructor defines the four columns, builds the
 * sample set, then passes both to the inherited setData; getNumberPagesPassed returns the count
 * computed during that build.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for associating a Page with the TestCase it belongs
 * and for analyzing it against the TestCase goals.
 */
public class TransactionGoalsAnalysis extends MetricSetAnalysisFacade {

    /**
     * Create one analysis per page of the testcase
     * 
     * @param httptc HTTP testcase
     * @return list of analyses
     */
    static public List<TransactionGoalsAnalysis> createAnalysis(HTTPTestCase httptc) {
    	// For a testcase whose getCompositeSize is 3, this returns three analyses for pages 0, 1
    	// and 2, in that order; a size of 0 returns an empty list.
    	ArrayList<TransactionGoalsAnalysis> pages = new ArrayList<>();
    	int count = httptc.getCompositeSize();
    	for ( int i=0; i<count; ++i) {
    		WebPage page = httptc.getPage(i);
            pages.add(new TransactionGoalsAnalysis(httptc, page));
    	}
        return pages;
    }
        
    private TransactionGoalsAnalysis(HTTPTestCase httptc, WebPage page) {
    	_testcase = httptc;
        _page = page;
        _txn_set_def = new MetricSetDefinition(0);
        // The order of these four definitions fixes sample indices 0 to 3 used in
        // createTxnAnalysisSet.
        _txn_set_def.addDefinition(getTransactionNameDefinition());
        _txn_set_def.addDefinition(getDurationDefinition());
        _txn_set_def.addDefinition(getSizeDefinition());
        _txn_set_def.addDefinition(getGoalsFailedDefinition());
      
        // Must follow the definitions, since samples are sized from their count, and precede
        // setData, which receives the finished set.
        createTxnAnalysisSet();
        setData(_txn_set_def, _txn_set);
    }

    /**
     * @return title
     */
    public String getTitle() {
        return _testcase.getTitle(_page);
    }

    /**
     * @return testcase
     */
    public HTTPTestCase getTestcase() {
        return _testcase;
    }

    public MetricSetDefinition getTestcasePagesGoalAnalysisDefinition() {
        return _txn_set_def;
    }
    
    public IMetricSet getTestcasePagesGoalAnalysisSet() {
        return _txn_set;
    }
    
    /*
     * Build the transaction sample set and count the goal failures
     */
    private void createTxnAnalysisSet() {
    	_txn_set = new MetricSet(_txn_set_def);
    	int failure_count = 0; 
   	
    	// The loop bound is read from the page on each pass; the same composite size is read again
    	// after the loop to derive the pass count.
    	for (int i=0; i<_page.getCompositeSize(); ++i){
    		HttpTransaction txn = _page.getTransaction(i);
    		
    		// Create a new ISample
    		ISample sample = new Sample(_txn_set_def.getNumberDefinitions());
    	    sample.setMetric(0, _testcase.getTitle(txn));
    	    sample.setMetric(1, txn.getMetrics().getDuration());
    	    sample.setMetric(2, txn.getMetrics().getSize());
    	    String goal_failure = buildTransactionGoalFailureDescription(_testcase, txn);
    	    sample.setMetric(3, goal_failure);
    	    _txn_set.addSample(sample);
    	    
    	    // Every transaction gets a row; a null description marks a pass, so only rows carrying
    	    // a description are counted as failures.
    	    if (goal_failure != null)
    	    	++failure_count;
    	}
    	// Only the transactions with a non-null failure description are subtracted from the
    	// page's composite size.
    	_pages_passed = _page.getCompositeSize()-failure_count;
    }

    static private String buildTransactionGoalFailureDescription(HTTPTestCase httptc, HttpTransaction txn) {
        TransactionDurationGoal duration_goal = httptc.getTransactionDurationGoal(txn);
        // The instanceof test comes first so a NoTransactionDurationGoal is never evaluated; for
        // any other goal, a non-null result from evaluate counts as a failure and the goal's own
        // description is returned instead of that result.
        if ( !(duration_goal instanceof NoTransactionDurationGoal) &&
             (duration_goal.evaluate(txn) != null)) {
        	return duration_goal.getDescription();
        }
    	return null;
    }
   
    
    static public String formatGoalSummaryDescriptor(int pass_count, int total_count) {
    	// Example: 3 of 4 passes 0.75 to NumberUtil for the percentage, followed by (3 of 4) with
    	// the word of taken from TextFactory; the float cast keeps the fraction from being
    	// truncated to 0 by integer division, and a total of 0 gives a float NaN or infinity
    	// instead of an exception.
    	return NumberUtil.formatFractionAsPercent((float) pass_count / total_count) + 
    	       " (" + pass_count + " " + TextFactory.getText("of") + " " + total_count + ")"; 
    }

    /*
     * Transaction table definitions
     */
    private MetricDefinition getTransactionNameDefinition() {
        return new CustomMetricDefinition(
                "txnname",
                TextFactory.getText("URL"),
                null, null,
                false,
                MetricRenderer.DEFAULT); 
    }
    private MetricDefinition getDurationDefinition() {
        return new CustomMetricDefinition(
                "duration",
                TextFactory.getText("Duration"),
                null, null,
                true,
                DurationRenderer.INSTANCE_SHORT_MILLIS);
    }
    private MetricDefinition getSizeDefinition() {
        return new CustomMetricDefinition(
                "size",
                TextFactory.getText("Size"),
                null, null,
                true,
                BytesRenderer.INSTANCE);
    }
    private MetricDefinition getGoalsFailedDefinition() {
        return new CustomMetricDefinition(
                "goals",
                TextFactory.getText("Baseline.goals.failed_title"),
                null, null,
                true,
                MetricRenderer.DEFAULT);
    }

	/**
	 * Counts the pages of the whole testcase, not the transactions of this analysis's page.
	 */
	public int getNumberPages() {
		return _testcase.getCompositeSize();
	}
	
	public int getNumberPagesPassed() {
		return _pages_passed;
	}


    /** The associated testcase */
    private HTTPTestCase _testcase;
    /** The test case page */
    private WebPage _page;
    /** The sample set definition */
    private MetricSetDefinition _txn_set_def = null; 
    private IMetricSet _txn_set;
    
    /** Number of pages that had no failures */
    private int _pages_passed;
}
