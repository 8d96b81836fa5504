/*
 * Wraps one LoadtestResult and answers report questions about it: headline figures rendered as
 * text, lists of facades for servers, hosts and profile entries, and derived metric sets for user
 * levels and performance goals. The constructor gives the parent the test summary definition and
 * its metric set, and most summary figures are read from that set through the parent's render and
 * compute helpers. Most child facades and models are built on first request and kept in fields, so
 * later calls return the same object, and each child facade is handed this object to reach the
 * result. The mode fixed at construction decides whether Lite restrictions trim the default
 * metrics.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.report.loadtest.ErrorModel;
import com.dalvinia.report.loadtest.LoadTestConfigurationModel;
import com.dalvinia.report.loadtest.ProfileEntryTable;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * An analysis facade gives analysis-related information about a set of metrics.  This implementation
 * adds methods that only apply to a loadtest.
 */
public class LoadtestAnalysisFacade extends MetricSetAnalysisFacade
{

	/**
	 * Looks up the summary metric set in the result's set map by the summary definition's set id
	 * and passes both to the parent; the mode is stored only for areLiteRestrictionsEnabled.
	 */
	public LoadtestAnalysisFacade(LoadtestResult result, ApplicationMode.Mode mode)
	{
		super(result.getDefinition().getTestSummaryDefinition(), result.getMetricSetMap().getSet(result.getDefinition().getTestSummaryDefinition().getSetId()));
		_result = result;
		
		setTestAnalysisMode(mode);
	}
	
	public LoadtestAnalysisFacade(LoadtestResult result)
	{
		// Uses the best licensed mode reported by the ApplicationMode singleton.
		this(result, ApplicationMode.getInstance().getBestLicensedMode());
	}
	
	public String getName()
	{
		return _result.getName();
	}
	
	public String getStartTime()
	{
		return DateUtil.toTimeDateString(_result.getStartTime());
	}
	
	/**
	 * Get the duration of the loadtest, in a formatted string.
	 */
	public String getDuration()
	{
		return (DateUtil.toDurationString(_result.getDuration(), 1));
	}
	
	/**
	 * Get the total number of hits for the entire loadtest, in a formatted string.
	 */
	public String getTotalHits()
	{
		// Without a HITS metric in the summary definition there is no running total to show, so
		// localized "n/a" text is returned.
		if(_set_def.hasMetric(PredefinedMetricDefinition.HITS))
		{
			// LAST_SAMPLE renders the last sample, which holds the running total at test end.
			return (renderMetric(LAST_SAMPLE, PredefinedMetricDefinition.HITS));
		}
		else{
			return TextFactory.getText("n/a");
		}
	}
	
	/**
	 * Get the label of the metric used for the total failures.
	 */
	public String getTotalFailuresLabel()
	{
		// The label falls back to the TOTAL_ERRORS name even when that metric is also absent,
		// while getTotalFailures returns "n/a" in that case.
		if(_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_PAGES_FAILED)){
			return PredefinedMetricDefinition.TOTAL_PAGES_FAILED.getName();
		}
		else{
			return PredefinedMetricDefinition.TOTAL_ERRORS.getName();
		}
	}
	
	public String getTotalFailures()
	{
		// The value comes from the same metric named by getTotalFailuresLabel(): TOTAL_PAGES_FAILED
		// is preferred, with TOTAL_ERRORS used when it is absent.
		if(_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_PAGES_FAILED)){
			return renderMetric(LAST_SAMPLE, PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
		}
		else if(_set_def.hasMetric(PredefinedMetricDefinition.TOTAL_ERRORS)){
			return renderMetric(LAST_SAMPLE, PredefinedMetricDefinition.TOTAL_ERRORS);
		}
		else{
			return TextFactory.getText("n/a");
		}
	}
	
	/**
	 * Get the label of the metric used for the total completed pages.
	 */
	public String getTotalRepeatsLabel()
	{
		if(_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED)){
			return PredefinedMetricDefinition.PAGES_COMPLETED.getName();
		}
		else{
			return PredefinedMetricDefinition.REPEATS.getName();
		}
	}
	
	/**
	 * Get the total number of total completed pages, or the "repeats" when that metric is absent.
	 */
	public String getTotalRepeats()
	{
		// With PAGES_COMPLETED the summary set's own samples are summed; otherwise REPEATS is
		// summed using the whole metric set map, the only branch here that hands the map to the
		// parent.
		if(_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED)){
			return renderMetricSummation(PredefinedMetricDefinition.PAGES_COMPLETED);
		}
		else{
			return renderChildSummationMetric(PredefinedMetricDefinition.REPEATS, _result.getMetricSetMap());
		}
	}
	
	public Number getTotalRepeatsValue()
	{
		if(_set_def.hasMetric(PredefinedMetricDefinition.PAGES_COMPLETED)){
			return computeMetricSummation(PredefinedMetricDefinition.PAGES_COMPLETED);
		}
		else{
			// When PAGES_COMPLETED is absent this returns 0 rather than the REPEATS total used by
			// getTotalRepeats, so a zero cannot be told apart from a missing metric.
			return 0;
		}
	}
	
	/**
	 * Get the maximum value of the metric 'Users'.
	 */
	public String getMaxUsers()
	{
		return renderMetricMaximum(PredefinedMetricDefinition.TOTAL_USERS);
	}
	
	public int getMaxUsersValue()
	{
		// No hasMetric check is made here, unlike getPeakHitsSec; the maximum is cut to an int by
		// intValue.
		return computeMetricMaximum(PredefinedMetricDefinition.TOTAL_USERS).intValue();
	}
	
	public String getPeakHitsSec()
	{
		if(_set_def.hasMetric(PredefinedMetricDefinition.HITS_SEC))
			return renderMetricMaximum(PredefinedMetricDefinition.HITS_SEC);
		else
			return TextFactory.getText("n/a");
	}
	
	public String getPeakTransferSpeed()
	{
		// A non-negative definition index counts as presence; the fallback metric is rendered
		// without any presence check.
		if(_set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT) >= 0)
		{
			return renderMetricMaximum(PredefinedMetricDefinition.BANDWIDTH_OUT);
		}
		else
		{
			return renderMetricMaximum(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
		}
	}
	
	public String getPeakCasesMin()
	{
		if(_set_def.hasMetric(PredefinedMetricDefinition.CASES_PER_MIN))
			return renderMetricMaximum(PredefinedMetricDefinition.CASES_PER_MIN);
		else
			return TextFactory.getText("n/a");
	}

	/**
	 * Get meta-data about each server.
	 */
	public List<ServerAnalysisFacade> getServers()
	{
		// Built once, one facade per server definition in the order the server definition returns
		// them, each paired with the metric set found under that server's set id.
		if(_servers == null)
		{
			ArrayList<ServerAnalysisFacade> servers = new ArrayList<ServerAnalysisFacade>();
			for(ServerMetricDefinition server_def : _result.getDefinition().getServerDefinition().getServerMetricDefinitions())
			{
				servers.add(new ServerAnalysisFacade(this, server_def, _result.getMetricSetMap().getSet(server_def.getSetId())));
			}
			
			_servers = servers;
		}
		return _servers;
	}
	
	/**
	 * Get meta-data about each server metric, excluding the elapsed time.
	 */
	public List<ServerMetricAnalysisFacade> getServerMetrics()
	{
		if(_server_metrics == null)
		{
			List<ServerMetricAnalysisFacade> server_metric_facades = new ArrayList<ServerMetricAnalysisFacade>();
			
			Set<MetricDefinition> server_metrics = getResult().getDefinition().getServerDefinition().discoverAvailableDefinitions();
			// Removing ELAPSED_TIME changes the set returned by discoverAvailableDefinitions, and
			// the loop check below also skips it.
			server_metrics.remove(PredefinedMetricDefinition.ELAPSED_TIME);
			for(MetricDefinition metric_def : server_metrics)
			{
				if(!metric_def.equals(PredefinedMetricDefinition.ELAPSED_TIME))
					server_metric_facades.add(new ServerMetricAnalysisFacade(this, metric_def));
			}
			_server_metrics = server_metric_facades;
		}
		return _server_metrics;
	}

	public List<HostAnalysisFacade> getHosts()
	{
		if(_hosts == null)
		{
			_hosts = HostAnalysisFacade.analyzeHosts(this);
		}
		return _hosts;
	}

	public ArrayList<ProfileEntryAnalysisFacade> getProfileEntries()
	{
		if(_entries == null)
		{
			ArrayList<ProfileEntryAnalysisFacade> entries = new ArrayList<ProfileEntryAnalysisFacade>();
			// Each profile entry facade gets a zero-based position in definition order: the first
			// entry gets 0, the second 1, and so on.
			int value = 0;
			MetricSetMap set_map = _result.getMetricSetMap();
			for(ProfileEntryMetricSetDefinition entry_def : _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions())
			{
				entries.add(new ProfileEntryAnalysisFacade(entry_def, set_map.getSet(entry_def.getSetId()), value++, set_map, this));
			}
			_entries = entries;
		}
		return _entries;
	}
	
	protected MetricSetMap getMetricSets(){
		return _result.getMetricSetMap();
	}
	
	public LoadTestConfigurationModel getConfig()
	{
		// A new configuration model is built on every call, unlike the profile entry table, which
		// is cached.
		return new LoadTestConfigurationModel(_result.getLoadProfile());
	}
	
	public TabularDataProvider getProfileEntryProvider()
	{
		if(_profile_entry_table == null){
			_profile_entry_table = new ProfileEntryTable(_result.getLoadProfile());
		}
		return _profile_entry_table;
	}
	
	public int getNumberPages()
	{
		// Sums the composite size of every HTTP test case; two cases of sizes 3 and 5 give 8, and
		// a test case used by two profile entries is counted twice.
		int count = 0;
		TestcaseReportModel[] testcases = getTestcase();
		for(TestcaseReportModel testcase : testcases){
			count = count + testcase.getTestcase().getCompositeSize();
		}
		return count;
	}
	
	public TestcaseReportModel[] getTestcase()
	{
		List<TestcaseReportModel> testcases = new ArrayList<TestcaseReportModel>();
		//get all HTTP test cases included in this load test.
		for(LoadProfileEntry profile_entry : _result.getLoadProfile().getEntries()){
			// Only HTTP test cases get a report model; entries holding any other test case type
			// are skipped.
			if(profile_entry.getITestcase() instanceof HTTPTestCase){
				TestcaseReportModel testcase = new TestcaseReportModel((HTTPTestCase)profile_entry.getITestcase());
				testcases.add(testcase);
			}
		}
		return testcases.toArray(new TestcaseReportModel[testcases.size()]);
	}

	public PeakPageAnalysisFacade getPeakPageAnalysis(MetricDefinition peak_def)
	{
		// Peak analyses are cached per metric definition, in a map separate from the by-users
		// variant so the two flags never share an entry.
		PeakPageAnalysisFacade peak_page = _peak_analysis.get(peak_def);
		if(peak_page == null){
			peak_page = new PeakPageAnalysisFacade(this, peak_def, false);
			_peak_analysis.put(peak_def, peak_page);
		}
		
		return peak_page;
	}
	
	public PeakPageAnalysisFacade getPeakPageAnalysisByUsers(MetricDefinition peak_def)
	{
		PeakPageAnalysisFacade peak_page = _peak_analysis_byusers.get(peak_def);
		if(peak_page == null){
			peak_page = new PeakPageAnalysisFacade(this, peak_def, true);
			_peak_analysis_byusers.put(peak_def, peak_page);
		}
		
		return peak_page;
	}
	
	public List<ErrorModel> getErrors()
	{
		if(_errors == null){
			_errors = ErrorModel.createErrorList(_result);
		}
		return _errors;
	}
	
	public LoadtestErrorsAnalysisFacade getErrorAnalysis()
	{
		if(_errors_analysis == null){
			_errors_analysis = new LoadtestErrorsAnalysisFacade(this);
		}
		return _errors_analysis;
	}
	
	public UserCapacity2AnalysisFacade getUserCapacity()
	{
		if(_usercap == null){
			_usercap = new UserCapacity2AnalysisFacade(this);
		}
		return _usercap;
	}

	public int getUsersAtTime(long time)
	{
		ISample sample_at_time = null;
		// Finds the summary sample whose elapsed time is closest to the requested time and returns
		// its user count, or 0 when the sample list is empty.
		int elapsed_time_index = getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		
		long best_time = Long.MAX_VALUE;
		for(ISample sample : getMetricSet().getSampleList())
		{
			long elapsed_time = ((Number)sample.getMetric(elapsed_time_index)).longValue();
			// Strict less-than keeps the earlier sample on a tie: for time 1500 with samples at
			// 1000 and 2000, the sample at 2000 is no closer, so 1000 is used.
			if(Math.abs(elapsed_time - time) < Math.abs(best_time - time)){
				best_time = elapsed_time;
				sample_at_time = sample;
			}
			
			// Stopping after the first sample past the requested time relies on samples being in
			// ascending elapsed order; for time 1400 with samples at 0, 1000 and 2000, the sample
			// at 2000 is checked, loses to 1000, and ends the loop.
			if(elapsed_time > time) break;
		}
		
		if(sample_at_time == null) 
			return 0;
		else 
			return ((Number)sample_at_time.getMetric(getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS))).intValue();
	}

	public List<UserLevel> getAnalysisUserLevels(){
		// The chosen levels are cached, so a selector change in the result after the first call is
		// not seen here.
		if(_user_levels == null){
			UserLevelSelector user_level_selector = _result.getUserLevelSelector();
			// fall back to the default selector when the stored one analyzes no user levels
			if(user_level_selector != null && UserLevelSelector.countUserLevelsAnalyzed(user_level_selector, _result) == 0){
				user_level_selector = null;
			}
			
			// The default selector is built from the load profile whenever no stored selector
			// exists or the stored one was discarded above.
			if(user_level_selector == null)
				user_level_selector = UserLevelSelector.createDefault(_result.getLoadProfile(), _result);
			
			_user_levels = user_level_selector.getLevels(_result);
		}
		return _user_levels;
	}
	
	/**
	 * Get all analysis methods that are to be displayed in the summary section of the report.
	 */
	public List<PerformanceAnalyzer> getSummaryAnalysisMethods(){
		// Not cached: each call asks the result's analysis settings again.
		return _result.getAnalysisSettings().getSelectedSummaryAnalysisMethods(_result);
	}
	
	/**
	 * Get all analysis methods that are to be analyzed for the given page.
	 */
	public List<PerformanceAnalyzer> getPageAnalysisMethods(PerformanceGoal goal){
		return _result.getAnalysisSettings().getSelectedPageAnalysisMethods(_result, goal);
	}
	
	/**
	 * Get all analysis methods that are to be analyzed for the given transaction.
	 */
	public List<PerformanceAnalyzer> getTransactionAnalysisMethods(PerformanceGoal goal){
		return _result.getAnalysisSettings().getSelectedTransactionAnalysisMethods(_result, goal);
	}
	
	public LoadtestResult getResult(){
		return _result;
	}

	public boolean hasPagesPerSecondMetric(){
		// Reads the summary definition through the result, the same definition the constructor
		// passed to the parent.
		if(_result.getDefinition().getTestSummaryDefinition().hasMetric(PredefinedMetricDefinition.PAGES_PER_SEC)){
			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean hasAveragePageDurationMetric(){
		if(_result.getDefinition().getTestSummaryDefinition().hasMetric(PredefinedMetricDefinition.AVG_PAGE_DUR)){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * @return True, if the metric 'Page Duration Detail' has been collected, or
	 * 	false otherwise.
	 */
	public boolean hasDetailedPageDurationMetrics() {
		// Only the first profile entry and its first page step are examined; a List with no
		// entries makes get(0) throw IndexOutOfBoundsException.
		ProfileEntryMetricSetDefinition profile_entry_def = _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);
		PageStepMetricSetDefinition pagestep_set_def = profile_entry_def.getPageStepMetricDefinitions().get(0);
		
		if(pagestep_set_def.hasMetric(PredefinedMetricDefinition.PAGE_DURATION_DETAIL)){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Get summary data for each testcase in the loadtest
	 */
	public TestcasesAnalysisFacade getTestcaseAnalysis()
	{
		if(_testcase_analysis == null)
		{
			_testcase_analysis = new TestcasesAnalysisFacade(this);
		}
		return _testcase_analysis;
	}

	/**
	 * Get a facade to allow report generation engines to deal with merged data
	 * for all user levels.
	 */
	public IMetricSet getUserLevelMetricSet()
	{
		// Both user-level getters call the same initializer, which fills the definition and the
		// set together, so whichever is called first prepares both.
		if(_userlevel_metric_set == null){
			initUserLevelMetrics();
		}
		return _userlevel_metric_set;
	}
	
	public MetricSetDefinition getUserLevelMetricSetDefinition()
	{
		if(_userlevel_definition == null){
			initUserLevelMetrics();
		}
		return _userlevel_definition;
	}
	
	private void initUserLevelMetrics(){
		// The definition is derived from the summary definition and built before the merged set
		// because the factory takes it together with the summary metric set and the result.
		_userlevel_definition = new MetricSetDefinition(0, _set_def);
		// Goes through getAnalysisUserLevels so the merged set uses the same cached levels as the
		// rest of the analysis.
		List<UserLevel> userlevels = getAnalysisUserLevels();
		_userlevel_metric_set = new UserLevelMergedMetricSetFactory(userlevels).createMergedMetricSet(_userlevel_definition, getMetricSet(), getResult());
	}
	
	public IMetricSet getPerformanceGoalMetricSet(){
		if(_perfgoal_metric_set == null){
			initPerformanceGoalMetrics();
		}
		return _perfgoal_metric_set;
	}
	
	public MetricSetDefinition getPerformanceGoalMetricSetDefinition(){
		if(_perfgoal_definition == null){
			initPerformanceGoalMetrics();
		}
		return _perfgoal_definition;
	}
	
	private void initPerformanceGoalMetrics(){
		// The definition is made from the selected summary analysis methods first because
		// analyzePerformance needs it, together with this facade, to produce the set.
		_perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(getSummaryAnalysisMethods());
		_perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.analyzePerformance(_perfgoal_definition, this);
	}

	@Override
	public MetricDefinition[] getDefaultMetrics()
	{
		MetricDefinition[] default_stats = null;
		
		// Presence of AVG_PAGE_DUR in the summary definition chooses between the two predefined
		// summary lists.
		if(_set_def.hasMetric(PredefinedMetricDefinition.AVG_PAGE_DUR)){
			default_stats = PredefinedMetricDefinition.REPORT_SUMMARY_METRICS;
		}else{
			default_stats = PredefinedMetricDefinition.PRE34_SUMMARY_METRICS;
		}
		
		if(areLiteRestrictionsEnabled())
		{
			// In Lite mode two metrics are removed from whichever list was chosen, and each
			// removal's result is reassigned before the next.
			default_stats = ArrayUtils.removeFrom(default_stats, PredefinedMetricDefinition.BUSY_PAGE_USERS);
			default_stats = ArrayUtils.removeFrom(default_stats, PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
		}
		
		return default_stats;
	}
	
	public PerformanceGoalSummary getPerformanceGoalSummary(){
		if(_goal_summary == null){
			_goal_summary = new PerformanceGoalSummary(this);
		}
		return _goal_summary;
	}
	
	private void setTestAnalysisMode(ApplicationMode.Mode mode)
	{
		_analysis_mode = mode;
	}
	
	public boolean areLiteRestrictionsEnabled()
	{
		// Only the LITE mode enables restrictions; any other mode, including a null one, leaves
		// all default metrics in place.
		return _analysis_mode == ApplicationMode.Mode.LITE;
	}
	
	private LoadtestResult _result;
	
	/**
	 * Keyed by the peak metric definition; filled on demand by getPeakPageAnalysis and
	 * getPeakPageAnalysisByUsers.
	 */
	private HashMap<MetricDefinition, PeakPageAnalysisFacade> _peak_analysis = new HashMap<MetricDefinition, PeakPageAnalysisFacade>();
	private HashMap<MetricDefinition, PeakPageAnalysisFacade> _peak_analysis_byusers = new HashMap<MetricDefinition, PeakPageAnalysisFacade>();
	private List<ErrorModel> _errors;
	private LoadtestErrorsAnalysisFacade _errors_analysis;
	private TestcasesAnalysisFacade _testcase_analysis;

	private List<ServerMetricAnalysisFacade> _server_metrics;
	private List<HostAnalysisFacade> _hosts;
	private UserCapacity2AnalysisFacade _usercap;
	private ArrayList<ProfileEntryAnalysisFacade> _entries;
	private List<ServerAnalysisFacade> _servers;
	
	/**
	 * These stay null until initUserLevelMetrics runs, and the null checks in their getters
	 * trigger it.
	 */
	private MetricSetDefinition _userlevel_definition = null;
	private IMetricSet _userlevel_metric_set = null;
	private List<UserLevel> _user_levels;
	
	/**
	 * Filled together by initPerformanceGoalMetrics when either getter first finds its field null.
	 */
	private MetricSetDefinition _perfgoal_definition = null;
	private IMetricSet _perfgoal_metric_set = null;
	
	private PerformanceGoalSummary _goal_summary;
	private ProfileEntryTable _profile_entry_table;
	/**
	 * Set once by the constructor and read only by areLiteRestrictionsEnabled.
	 */
	private ApplicationMode.Mode _analysis_mode;	
}
