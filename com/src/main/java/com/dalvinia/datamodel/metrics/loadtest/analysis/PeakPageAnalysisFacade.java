package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class PeakPageAnalysisFacade extends MetricSetAnalysisFacade {
	
	public PeakPageAnalysisFacade(LoadtestAnalysisFacade test_analysis, 
			MetricDefinition analysis_metric, boolean by_users) {
		_test_analysis = test_analysis;
		_analysis_metric = analysis_metric;
		_by_users = by_users;
		// The page list and the metric set are built eagerly in the constructor, so later changes
		// to the test analysis are not reflected.
		calculatePageStatistics();
	}

	/**
	 * @return Returns the test_analysis.
	 */
	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test_analysis;
	}
	
	/**
	 * Creates a sorted map of the page analysis items; the resulting list
	 * holds at most MAX_PAGES items. 
	 */
	private void calculatePageStatistics() {
		// The TreeMap orders pages by PeakPageAnalysisItem's natural ordering. Items that compare
		// as equal are ordered by their profile entry and page, so that each page is kept.
		SortedMap<PeakPageAnalysisItem, PageStepAnalysisFacade> pagesMap = 
			new TreeMap<PeakPageAnalysisItem, PageStepAnalysisFacade>(((Comparator<PeakPageAnalysisItem>) PeakPageAnalysisItem::compareTo)
				.thenComparingInt(item -> item._entry_index).thenComparingInt(item -> item._page_index));
		int te_idx = 0;
		// te_idx and p_idx are the positions of the profile entry and of the page within it,
		// passed to each item.
		for (ProfileEntryAnalysisFacade entry_facade : _test_analysis.getProfileEntries()) {
			int p_idx = 0;
			for (PageStepAnalysisFacade page_facade : entry_facade.getPages()) {
				PeakPageAnalysisItem item;
				// When by_users is set, each item gets the page's user-level analysis; otherwise
				// it gets null.
				if (_by_users) {
					item = new PeakPageAnalysisItem(page_facade, te_idx, p_idx, entry_facade, 
							_analysis_metric, page_facade.getUserlevelAnalysis());
				} else {
					item = new PeakPageAnalysisItem(page_facade, te_idx, p_idx, 
						entry_facade, _analysis_metric, null);
				}
				pagesMap.put(item, page_facade);
				p_idx++;
			} // end for page facades
			te_idx++;
		} // end for profile entry facades
		int numbers = 0;
		_pages = new ArrayList<PeakPageAnalysisItem>(MAX_PAGES);
		IMetricSet set = new MetricSet(getSetDefinition());
		set.setSampleOrderingEnforced(false);
		for (PeakPageAnalysisItem item : pagesMap.keySet()) {
			numbers++;
			// Only the first MAX_PAGES (20) items in sorted order are kept, and each gets a
			// zero-based number from its rank.
			if (numbers > MAX_PAGES) break;	
			item.setNumber(numbers-1);
			_pages.add(item);
			// Create the metric set for page list.
			ISample sample = new Sample(getSetDefinition().getNumberDefinitions());
			// The column indexes 0 to 6 must match the order in which getSetDefinition() adds its
			// definitions.
			sample.setMetric(0, item.getColor());
			sample.setMetric(1,new ReportSectionLinkMetric(item.getTestcase(), 
				                                        item.getTestcase().getName()));
			sample.setMetric(2, new ReportSectionLinkMetric(item.getPage(), 
				                                         item.getPage().getName()));
			sample.setMetric(3, item.getMetric(_analysis_metric));
			// The elapsed time is cast to Long and used to look up the users at that moment, which
			// fills the TOTAL_USERS column; a page without a peak has neither.
			Long time = (Long) item.getMetric(PredefinedMetricDefinition.ELAPSED_TIME);
			sample.setMetric(4, time);
			sample.setMetric(5, time == null ? null : _test_analysis.getUsersAtTime(time));
			sample.setMetric(6, item.getPage().getBaselineDurationValue());
			set.addSample(sample);
		}
		setData(getSetDefinition(), set);
	}
	
	public MetricDefinition getAnalysisMetric() {
		return _analysis_metric;
	}
	
	/**
	 * Returns the list of page facades for the peak session page analyses.
	 */
	public List<PeakPageAnalysisItem> getPageList() {
		return _pages;
	}
	
	/**
	 * Returns the number of pages in the peak session page analyses.
	 */
	public int getNumberPages() {
		return _pages.size();
	}

	/**
	 * Returns the definition for the peak page analysis metric set. 
	 */
	@Override
	public MetricSetDefinition getSetDefinition() {
		// A new definition is built on every call, so each call returns a different object with
		// the same columns.
		MetricSetDefinition def = new MetricSetDefinition(0);
		// Add page color dot and internal links.
		def.addDefinition(new CustomMetricDefinition("pagecolor", "", TextFactory.getText("The_page_chart_color"), null, false, new ColorDotRenderer()));
		def.addDefinition(getTestcaseMetricDef());
		def.addDefinition(getPageMetricDef());
		def.addDefinition(_analysis_metric);
		def.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
		def.addDefinition(getBaseDurationMetricDef());
		return def;	
	}

	private CustomMetricDefinition getBaseDurationMetricDef() {
		return new CustomMetricDefinition("basedur", TextFactory.getText("Base_Dur"), TextFactory.getText("PeakPageDurationSection.baseline_tip"), null, false, PredefinedMetricDefinition.AVG_DUR.getRenderer());
	}

	private CustomMetricDefinition getPageMetricDef() {
		return new CustomMetricDefinition("page", TextFactory.getText("Page_Name"), TextFactory.getText("The_web_page_name"), null, false, ReportSectionLinkRenderer.INSTANCE);
	}

	private CustomMetricDefinition getTestcaseMetricDef() {
		return new CustomMetricDefinition("testcase", TextFactory.getText("Testcase"), TextFactory.getText("The_testcase_name"), null, false, ReportSectionLinkRenderer.INSTANCE);
	}

	/** Returns the titles of the metrics to be exported. */
	public String[] getMetricTitles() {
		if (_export_names == null) {
			// Export omits the color column, so these titles line up with getExportMetrics(), not
			// with getSetDefinition().
			_export_names = new String[] { TextFactory.getText("Testcase"), 
					TextFactory.getText("Page_Name"),
			_analysis_metric.getName(),
			PredefinedMetricDefinition.ELAPSED_TIME.getName(),
			PredefinedMetricDefinition.TOTAL_USERS.getName(),
			TextFactory.getText("Base_Dur") };
		} 
		return _export_names;
	}
	
	/** Returns the metrics to be exported. */
	public MetricDefinition[] getExportMetrics() {
		return new MetricDefinition[] { getTestcaseMetricDef(), getPageMetricDef(), _analysis_metric, 
				PredefinedMetricDefinition.ELAPSED_TIME, PredefinedMetricDefinition.TOTAL_USERS, 
				getBaseDurationMetricDef() };
	}
	
	/** Reference to the full load test analysis facade. */
	private LoadtestAnalysisFacade _test_analysis;
	
	/** The metric used to select the busiest pages. */
	private MetricDefinition _analysis_metric;
	
	/** The pages to be analyzed for peak. */
	private List<PeakPageAnalysisItem> _pages;
	
	/** The number of pages to get and similarly sized detail sections. */
	private static final int MAX_PAGES = 20;
	
	/** Whether to analyze the busy user or busy session page data. */
	private boolean _by_users = false;
	
	/** The metric titles for any metric export. */
	private String[] _export_names; 
}
// end of PeakPageAnalysisFacade
