package com.aldelix.trainer.model;

import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.model.engines.EngineAssignmentConfiguration;
import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.trainer.model.engines.EngineAssignmentSimulator;
import com.aldelix.trainer.model.engines.EngineCountAdvisor;
import com.aldelix.trainer.model.engines.HttpEngineCountAdvisor;
import com.aldelix.trainer.model.engines.RealBrowserEngineAdvisor;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.trainer.model.testplan.ILiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.aldelix.trainer.model.testplan.TestPlanSimulationRunner;
import com.aldelix.trainer.model.testplan.TestPlanSimulator;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.net.http.proxy.BasicInheritableProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.DefaultProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.InheritableProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.util.Duration;
import com.dalvinia.util.PropertyMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The LoadProfile object contains all the high-level information needed to run
 * a traffic simulation.
 */
public class LoadProfile extends TestCase implements Serializable, Cloneable {


	/**
	 * Constructs a LoadProfile holding a single entry, optionally preparing
	 * it for a test.
	 */
	public LoadProfile(String _name, LoadProfileEntry entry, boolean prepare_for_use) {
		this(_name);

		this.add(entry);
		if (prepare_for_use) {
			prepareForTest();
		}
	}


	public LoadProfile(String _name) {
		this.setName(_name);
		this.initEntryList(DEFAULT_INI_ENTRIES);
		
		// The legacy table is created only when legacy file attributes are preserved; otherwise it
		// stays null and is checked before use.
		if (SystemProperties.getInstance().willPreserveLegacyFileAttributes()) {
			_hash = new Hashtable<>(0);
		}

		_testConfig = new FixedDurationConfiguration();

		_testplan_factory = LegacyTestPlan.createDefault();

		((LegacyTestPlan) _testplan_factory).setLoadtestMilliseconds(_testConfig.getEstimatedDuration(null).toMilliSeconds());

		this.initDefaultSamplePeriod();

		float _failure_rate_goal = SystemProperties.getInstance().getDefaultPageFailureRateGoal();
		// A negative default means no failure goal; the value is a percentage, so 5 becomes a 0.05
		// rate.
		if (_failure_rate_goal >= 0.0f) {
			_failure_goal = new FailureRateGoal(_failure_rate_goal / 100);
		}
	}


	/**
	 * Creates a load profile with a single prepared entry, configuring proxies
	 * for HTTP testcases from the default proxy strategy configuration.
	 * 
	 * @param namePrefix
	 * @param entry
	 * @param parameterSetProvider
	 * @return the new load profile
	 */
	public static LoadProfile prepareSingleEntryProfile(String namePrefix, LoadProfileEntry entry, ParameterSetProvider parameterSetProvider) {
		LoadProfile tProfile = new LoadProfile(namePrefix);

		tProfile.add(entry);

		tProfile.prepareForTest();

		ProxySelectionStrategy proxyStrategy = null;
		boolean willProxifyTestcase = false;
		// Strategy and proxify flag are read under the shared configuration's lock so both come
		// from the same state.
		synchronized (DefaultProxyStrategyConfiguration.getInstance()) {
			ProxyStrategyConfiguration config = DefaultProxyStrategyConfiguration.getInstance();
			proxyStrategy = config.getStrategy();
			willProxifyTestcase = config.willProxifyTestcase();
		}

		// Only the passed entry is checked; configureProxies applies to every entry but the
		// profile holds just this one.
		if (entry.getITestcase() instanceof HTTPTestCase) {
			tProfile.configureProxies(proxyStrategy, willProxifyTestcase, parameterSetProvider);
		}

		return tProfile;
	}


	/**
	 * 
	 * @param pss
	 * @param willProxify
	 * @param parameterSetProvider
	 */
	public void configureProxies(ProxySelectionStrategy pss, boolean willProxify, ParameterSetProvider parameterSetProvider) {
		iProxyAddressFactory proxyCalculator = pss.getProxyCalculator();

		for (LoadProfileEntry entry : this._entries) {
			entry.setProxyCalculator(proxyCalculator);

			if (willProxify) {
				ITestcase iTestcase = entry.getITestcase();
				if (iTestcase instanceof HTTPTestCase) {
					HTTPTestCase httpTc = (HTTPTestCase) iTestcase;
					// Rewrites the HTTP testcase itself, so the change is seen by every profile
					// sharing that testcase object.
					new ProxifyTestcaseCommand(httpTc, proxyCalculator, parameterSetProvider).execute();
				}
			}
		}
	}


	private void initEntryList(int initial_capacity) {
		// A synchronized list; iterating it still needs a lock on the list, as commandRemove
		// takes.
		_entries = Collections.synchronizedList(new ArrayList<LoadProfileEntry>(initial_capacity));
	}


	/**
	 * Implementation of the deep clone interface. Clones the objects
	 */
	public Object deepClone() throws CloneNotSupportedException {
		return this.clone();
	}


	/**
	 * Over-ridden clone method. The entries, duration configuration, VU
	 * profile, test plan, legacy properties table and metric collection
	 * configuration are cloned. The user level selector and failure rate goal
	 * are copied shallowly.
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone() shares every field, so each mutable one is replaced below; fields not
		// reassigned, such as report settings, analysis settings and proxy configuration, stay
		// shared with the original.
		LoadProfile result = (LoadProfile) super.clone();
		// Gives the copy its own list; without this, adding cloned entries would also change the
		// original.
		result.initEntryList(this._entries.size());

		Iterator<LoadProfileEntry> it = this._entries.iterator();
		while (it.hasNext()) {
			result._entries.add((LoadProfileEntry) it.next().clone());
		}

		if (this._testConfig != null) {
			result.setTestDurationConfiguration((TestDurationConfiguration) this._testConfig.clone());
		}

		// Only step profiles are cloned; any other kind of VU profile stays shared with the
		// original.
		if ((this._vu_profile != null) && (this._vu_profile instanceof VUProfileStep)) {
			result.setVUProfile((VUProfile) ((VUProfileStep) this._vu_profile).clone());
		}

		if (this._testplan_factory != null) {
			// setTestPlan clones again, so the copy holds a clone of this clone.
			result.setTestPlan((ISteppedTestPlanFactory) this._testplan_factory.clone());
		}

		if (this._hash != null) {
			result._hash = new Hashtable<HTTPTestCase, Hashtable<String, Object>>(this._hash.size());
			for (Iterator entrySet = _hash.entrySet().iterator(); entrySet.hasNext(); ) {
				Map.Entry entry = (Map.Entry) entrySet.next();
				result._hash.put((HTTPTestCase) entry.getKey(), (Hashtable<String, Object>) ((Hashtable<String, Object>) entry.getValue()).clone());
			}
		}

		result._user_level_selector = this._user_level_selector;
		result._failure_goal = this._failure_goal;

		if (this._metric_collection != null) {
			result._metric_collection = this._metric_collection.clone();
		}

		return result;
	}


	/**
	 * 
	 * 
	 * @return unmodifiable list of all LoadProfileEntries
	 */
	public List<LoadProfileEntry> getEntries() {
		return Collections.unmodifiableList(this._entries);
	}


	/**
	 * Returns the appropriate LoadProfileEntry for the index position.
	 * 
	 * @param index
	 *            index position of the entry
	 * @return LoadProfileEntry at that position
	 */
	public LoadProfileEntry getEntry(int index) {
		return this._entries.get(index);
	}


	/**
	 * 
	 * 
	 * @return number of entries in the properties table
	 */
	public int getNumberEntries() {
		return this._entries.size();
	}


	/**
	 * Return the number of statistics that will be generated off this load
	 * profile. The number returned is equal to all the statistics for all
	 * testcases, plus a statistic for the load profile itself.
	 * 
	 * @return int
	 */
	public int getNumberStats() {
		// Starts at one for the statistic of the load profile itself.
		int count = 1;

		for (LoadProfileEntry loadProfileEntry : this._entries) {
			count += loadProfileEntry.getITestcase().getNumberStats();
		}

		return count;
	}


	public void prepareForTest() {
		for (LoadProfileEntry loadProfileEntry : this._entries) {
			// The profile's default browser spec overwrites each entry's, possibly with null,
			// before the entry prepares itself.
			loadProfileEntry.setBrowserSpecification(this.getDefaultBrowserSpec());

			loadProfileEntry.prepareForTest();
		}
	}
	

	/**
	 * Returns the total weight for all of the entries. Adding up the weight
	 * numbers allows other code to easily calculate the entry/weight ratio.
	 * 
	 * @return
	 */
	public int getTotalWeight() {
		int total_weight = 0;
		
		for (LoadProfileEntry entry : this._entries) {
			total_weight += entry.getWeight();
		}
		
		return total_weight;
	}


	/**
	 * Returns the total number of entries.
	 */
	public int size() {
		return this._entries.size();
	}


	/**
	 * Appends a LoadProfileEntry to the end of the entries.
	 * 
	 * @param entry -
	 *            the LoadProfileEntry to be added
	 * @see LoadProfileEntry
	 */
	public void add(LoadProfileEntry entry) {
		this._entries.add(entry);
	}


	/**
	 * Removes the entry from the LoadProfile.
	 * 
	 * @param entry -
	 *            the entry to remove
	 * @return true if the entry was present
	 */
	public boolean remove(LoadProfileEntry entry) {
		return this._entries.remove(entry);
	}


	/**
	 * Removes the index from the LoadProfile. If the index does not exist, an
	 * exception is thrown.
	 * 
	 * @param index
	 *            position of the entry
	 * @return LoadProfileEntry - the removed value
	 */
	public LoadProfileEntry remove(int index) {
		return this._entries.remove(index);
	}


	/**
	 * Removes every configuration of the testcase from this profile, adding
	 * a restorable configuration for each one to the given list.
	 * 
	 * @param httptc
	 * @param configurations
	 */
	public void commandRemove(HTTPTestCase httptc, List<TestCaseConfiguration> configurations) {
		boolean changed = false;

		// Held for the whole scan because the list iterator is not synchronized on its own.
		synchronized (this._entries) {
			for (ListIterator<LoadProfileEntry> it = this._entries.listIterator(); it.hasNext();) {
				// Every entry using this testcase is removed, so one testcase can yield several
				// configurations.
				if (httptc.equals(it.next().getITestcase())) {
					// The configuration removes the current entry through the iterator, so the
					// loop continues safely with the next one.
					configurations.add(new ListTestCaseConfiguration(it));
					changed = true;
				}
			}
		}

		if (this._hash != null) {
			if (this._hash.containsKey(httptc)) {
				configurations.add(new LegacyTestCaseConfiguration(httptc));
				changed = true;
			}
		}

		// Observers are told only if something was removed.
		if (changed) {
			this.setChanged();
			this.notifyObservers(this);
		}
	}


	/**
	 * Removes all entries from the top level.
	 */
	public synchronized void removeAll() {
		this._entries.clear();

		this.setChanged();
		this.notifyObservers(this);
	}


	/**
	 * Returns the estimated duration of the longest entry in the load profile.
	 * The load test cannot possibly run to completion in less than this amount
	 * of time.
	 * 
	 * @return long
	 */
	public long getDurationOfLongestTestcase() {
		long longest = 0;

		for (ListIterator<LoadProfileEntry> it = this.getEntries().listIterator(); it.hasNext();) {
			LoadProfileEntry entry = it.next();
			// Estimated at full load, the 100.0 argument, using each entry's own download speed
			// and think time.
			long duration = entry.getITestcase().estimateDuration(entry.getSpeed().getDownloadSpeedBitsPerSec(), 100.0, entry.getThinkTimeGenerator());
			if (duration > longest) {
				longest = duration;
			}
		}

		return longest;
	}


	/**
	 * Returns the estimated time the load profile will take to run to
	 * completion. This value can be a "guess".
	 * 
	 * @return milliseconds
	 */
	public long getTotalDuration() {
		// A test plan factory takes precedence over the duration configuration.
		if (this._testplan_factory != null) {
			return this._testplan_factory.getTotalDurationHint().toMilliSeconds();
		} else {
			return estimateTotalDuration();
		}
	}


	/**
	 * Caculates an estimated duration, without checking if a test plan
	 * factory exists. For run-to-completion tests this simulates the test plan.
	 */
	public long estimateTotalDuration() {
		if (this._testConfig instanceof FixedDurationConfiguration) {
			return ((FixedDurationConfiguration) this._testConfig).getEstimatedDuration(this).toMilliSeconds();
		} else if (_testConfig instanceof RunToCompletionConfiguration) {
			if (this._testplan_factory == null) {
				// Run-to-completion with no plan cannot be simulated, so the 9999 hour cap stands
				// in as the estimate.
				return Duration.HOURS_9999.toMilliSeconds();
			} else {
				return TestPlanSimulationRunner.simulate(this, null).getElapsedTime();
			}
		} else {
			// Any other configuration type is estimated as one hour.
			return Duration.scaleToDuration(1, Duration.Unit.HOURS).toMilliSeconds();
		}
	}


	/**
	 * Inner class which defines the configuration interface for testcases
	 * associated with this load profile. A testcase removed from the load
	 * profile keeps its configuration in an instance of this class, so it
	 * may later be "restored".
	 */
	public abstract class TestCaseConfiguration {
		/**
		 * Restores a testcase, so it will be executed during the next creation
		 * of the test plan.
		 */
		public abstract void restore();


		/**
		 * Returns a reference to the actual test case which this object
		 * configures.
		 * 
		 * @return ITestCase
		 */
		public abstract ITestcase getTestCase();


		/**
		 * Determines if this configuration contains reference to an object.
		 * 
		 * @return true if the object shares a reference with this inner class
		 *         instance, false otherwise.
		 */
		public boolean holdsReferenceTo(Object obj) {
			// True for this configuration, the owning profile or the configured testcase.
			return (this.equals(obj)) || LoadProfile.this.equals(obj) || this.getTestCase().equals(obj);
		}
	}


	/**
	 * Configuration of a testcase stored in the legacy Hashtable
	 * serialization.
	 */
	private class LegacyTestCaseConfiguration extends TestCaseConfiguration {
		private final HTTPTestCase _testcase;
		private final Hashtable<String, Object> _properties;


		/**
		 * Constructs LegacyTestCaseConfiguration objects, removing the
		 * testcase from the legacy properties table.
		 * 
		 * @param tc
		 *            has to actually be in the load profile, of course
		 */
		LegacyTestCaseConfiguration(HTTPTestCase tc) {
			this._testcase = tc;
			// Removes the entry from the legacy table at construction; the constructor is only
			// reached after containsKey has been checked.
			this._properties = LoadProfile.this._hash.remove(tc);
		}


		/**
		 * Interface Method. Restores a testcase, so it will be executed during
		 * the next creation of the test plan.
		 */
		public void restore() {
			LoadProfile.this._hash.put(this._testcase, this._properties);
		}


		public HTTPTestCase getTestCase() {
			return this._testcase;
		}


		public boolean holdsReferenceTo(Object obj) {
			return super.holdsReferenceTo(obj) || this._properties.equals(obj);
		}
	}


	/**
	 * Configuration of a testcase stored in the entry list.
	 */
	private class ListTestCaseConfiguration extends TestCaseConfiguration {
		private final int _index;
		private final LoadProfileEntry _entry;


		/**
		 * Removes the entry last returned by the iterator and remembers its
		 * position.
		 * 
		 * @param li
		 */
		ListTestCaseConfiguration(ListIterator<LoadProfileEntry> li) {
			// Must be read before previous() moves the cursor: the iterator has just returned this
			// entry via next(), so previousIndex() is its position and previous() returns the same
			// entry, which remove() then drops.
			this._index = li.previousIndex();
			this._entry = li.previous();
			li.remove();
		}


		/**
		 * Interface Method. Restores a testcase, so it will be executed during
		 * the next creation of the test plan.
		 */
		public void restore() {
			// Restoring at the saved index only lands in the original spot if configurations are
			// restored in reverse order of removal, since each removal shifts later indexes down
			// by one.
			LoadProfile.this._entries.add(this._index, this._entry);
		}


		public ITestcase getTestCase() {
			return this._entry.getITestcase();
		}


		public boolean holdsReferenceTo(Object obj) {
			return super.holdsReferenceTo(obj) || this._entry.equals(obj);
		}
	}


	@Deprecated
	private static final String PACING = "Pacing";

	@Deprecated
	private static final String BROWSER = "Browser";

	@Deprecated
	private static final String HOST = "Host";

	@Deprecated
	private static final String ITERATION_DELAY = "Iteration Delay";

	@Deprecated
	private static final String MODEM_SPEED = "Modem Speed";

	@Deprecated
	private static final String PERCENTAGE = "Percentage";

	@Deprecated
	private static final String RANDOM_START = "RandomStart";

	private static final long serialVersionUID = -1559982846500746328L;

	private static final String DEFAULT_NAME = TextFactory.getText("LoadProfile.default_name");

	private static final int DEFAULT_INI_ENTRIES = 4;

	private TestDurationConfiguration _testConfig;
	private VUProfile _vu_profile;
	private ISteppedTestPlanFactory _testplan_factory;
	private List<LoadProfileEntry> _entries;
	private HashMap<String, PropertyMap> _report_settings;
	private Duration _sampleperiod;


	/**
	 * 
	 * @param config
	 */
	public void setTestDurationConfiguration(TestDurationConfiguration config) {
		this._testConfig = config;
	}


	public ILiveTestPlan createTestPlan() {
		return new SteppedLiveTestPlanHarness(getTestPlan());
	}


	/**
	 * Returns a test plan that corresponds with the VU profile and iteration
	 * type of the load profile. If no test plan factory exists yet, one is
	 * built from the VU profile.
	 * 
	 * @return ISteppedTestPlanFactory
	 */
	public ISteppedTestPlanFactory getTestPlan() {
		if (this._testplan_factory != null) {
			return this._testplan_factory;
		}

		LegacyTestPlan tpf = new LegacyTestPlan();

		// Assumes the VU profile is a VUProfileStep; any other profile, or none, throws here.
		VUProfileStep vups = (VUProfileStep) this.getVUProfile();
		tpf.setInitialVUs(vups.getStartUsers());
		tpf.setLoadtestMilliseconds(this.getTotalDuration());
		tpf.setRampMilliseconds(vups.getIncreaseDuration().toMilliSeconds());
		// Hold time is the rest of each increase period after the ramp, e.g. a 5 minute period
		// with a 1 minute ramp holds for 4 minutes.
		tpf.setHoldMilliseconds(vups.getIncreasePeriod().toMilliSeconds() - tpf.getRampMilliseconds());

		if (vups.getIncreaseActive()) {
			tpf.setRampVUs(vups.getIncreaseUsers());
		} else {
			tpf.setRampVUs(0);
		}

		if (vups.getLimitActive()) {
			tpf.setMaximumVUs(vups.getLimitUsers());
		} else {
			tpf.setMaximumVUs(0);
		}

		// The factory is stored before the run-to-completion estimate, because
		// estimateTotalDuration() simulates the plan only when a factory exists and would
		// otherwise return the 9999 hour cap.
		this._testplan_factory = tpf;

		// For run-to-completion tests the simulated duration is multiplied by ten, e.g. a 30
		// minute estimate gives a 300 minute limit, so the plan does not cut the test short.
		if (this._testConfig instanceof RunToCompletionConfiguration) {
			tpf.setLoadtestMilliseconds(this.estimateTotalDuration() * 10);
		}

		// Callers get a clone so changes they make never reach the stored factory; the stored
		// factory is returned directly only on the earlier path.
		return (ISteppedTestPlanFactory) this._testplan_factory.clone();
	}


	/**
	 * 
	 * @param factory
	 */
	public void setTestPlan(ISteppedTestPlanFactory factory) {
		// Stored as a clone so the caller's later changes do not alter this profile's plan.
		this._testplan_factory = (ISteppedTestPlanFactory) factory.clone();
	}


	/**
	 * Returns the VUProfile for this object.
	 * 
	 * @return VUProfile
	 */
	@Deprecated
	public VUProfile getVUProfile() {
		return this._vu_profile;
	}


	/**
	 * Sets the VUProfile for this LoadProfile and discards the current test
	 * plan factory.
	 * 
	 * @param vuprofile
	 * 
	 * @see VUProfileStep
	 */
	@Deprecated
	public void setVUProfile(VUProfile vuprofile) {
		// Clearing the factory makes the next getTestPlan() rebuild it from the new VU profile.
		this._testplan_factory = null;
		this._vu_profile = vuprofile;
	}


	/**
	 * Returns the maximum number of virtual users that the simulation could
	 * generate, if it ran to completion.
	 * 
	 * @return long virtual users
	 */
	public long getEstimatedMaxUsers() {
		return TestPlanSimulationRunner.simulate(this, null).getMaxUsers();
	}


	/**
	 * Returns the stored report settings for the named report, or null if
	 * none are stored.
	 */
	public PropertyMap getReportSettings(String report) {
		// Lazily creates the map so a profile read without it still works; null is still returned
		// when nothing is stored for the name.
		if (this._report_settings == null) {
			this._report_settings = new HashMap<String, PropertyMap>();
		}

		PropertyMap result = this._report_settings.get(report);

		return result;
	}


	public void setReportSettings(String name, PropertyMap report) {
		if (this._report_settings == null) {
			this._report_settings = new HashMap<String, PropertyMap>();
		}

		this._report_settings.put(name, report);
	}


	private void initDefaultSamplePeriod() {
		this._sampleperiod = SystemProperties.getInstance().getDefaultSamplePeriodDuration();
	}


	/**
	 * Returns the time for sampling results during execution of a simulation.
	 * Every sample period, the results of processed tasks are collected for
	 * later averaging.
	 * 
	 * @return int - time in milliseconds
	 */
	public int getSamplePeriod() {
		// Narrowed to int, so periods beyond about 24 days of milliseconds overflow.
		return (int) this._sampleperiod.toMilliSeconds();
	}


	/**
	 * Sets the time for sampling results during execution of a simulation.
	 * Every sample period, the results of processed tasks are collected for
	 * later averaging. Values not greater than zero are ignored.
	 * 
	 * @param s
	 *            sample period
	 * 
	 */
	public void setSamplePeriod(int s) {
		if (s <= 0) {
			return;
		}

		// Keeps the current period's units object, so the value s is read in those units.
		this._sampleperiod = new Duration(s, this._sampleperiod.units);
	}


	public Duration getSamplePeriodDuration() {
		return this._sampleperiod;
	}


	public void setSamplePeriod(Duration period) {
		if (period == null) {
			throw new NullPointerException("period");
		}

		this._sampleperiod = period;
	}


	public int getMaxRecordedErrors() {
		return this._max_recorded_errors;
	}


	/**
	 * 
	 * @param max_recorded_errors
	 */
	public void setMax_recorded_errors(int max_recorded_errors) {
		this._max_recorded_errors = max_recorded_errors;
	}


	public int getMaxRecordedErrorPages() {
		return this._max_recorded_error_pages;
	}


	/**
	 * 
	 * @param max_recorded_error_pages
	 */
	public void setMax_recorded_error_pages(int max_recorded_error_pages) {
		this._max_recorded_error_pages = max_recorded_error_pages;
	}


	/**
	 * 
	 * @return the stored settings, or the default settings if none are stored
	 */
	public BaselineAnalysisSettings getAnalysisSettings() {
		// The default is returned without being stored, so each call with nothing stored asks for
		// it again.
		if (this._analysis_settings == null) {
			return BaselineAnalysisSettings.getDefaultSettings();
		} else {
			return this._analysis_settings;
		}
	}


	/**
	 * 
	 * @param settings
	 */
	public void setAnalysisSettings(BaselineAnalysisSettings settings) {
		this._analysis_settings = settings;
	}


	public FailureRateGoal getFailureRateGoal() {
		return this._failure_goal;
	}


	public void setFailureRateGoal(FailureRateGoal goal) {
		this._failure_goal = goal;
	}


	public void setUserLevelSelector(UserLevelSelector selector) {
		this._user_level_selector = selector;
	}


	public synchronized InheritableProxyStrategyConfiguration getProxyConfiguration() {
		if (this._proxy_config == null) {
			this._proxy_config = new BasicInheritableProxyStrategyConfiguration();
		}

		return this._proxy_config;
	}


	public UserLevelSelector getUserLevelSelector() {
		return this._user_level_selector;
	}


	/**
	 * 
	 * @return the stored configuration, or a default one if none is stored
	 */
	public MetricCollectionConfiguration getMetricCollectionConfig() {
		// The default is not stored, so changes to it are lost unless set back with
		// setMetricCollectionConfig.
		if (this._metric_collection == null) {
			return MetricCollectionConfiguration.createDefaultCollectionConfiguration();
		}

		return this._metric_collection;
	}


	/**
	 * 
	 * @param config
	 */
	public void setMetricCollectionConfig(MetricCollectionConfiguration config) {
		this._metric_collection = config;
	}


	@Deprecated
	public boolean includesProTestcases() {
		for (Iterator<LoadProfileEntry> it = this.getEntries().iterator(); it.hasNext();) {
			ITestcase tc = it.next().getITestcase();
			if (tc.scanForProContent()) {
				return true;
			}
		}

		return false;
	}


	private int _max_recorded_errors = SystemProperties.getInstance().getErrorRecordingLimit();
	private int _max_recorded_error_pages = SystemProperties.getInstance().getErrorPageLimit();
	private BaselineAnalysisSettings _analysis_settings;
	private FailureRateGoal _failure_goal = null;
	private UserLevelSelector _user_level_selector = null;
	private InheritableProxyStrategyConfiguration _proxy_config;
	private MetricCollectionConfiguration _metric_collection = null;
	private BrowserSpecification _default_browser_spec;

	
	public boolean includesBrowserTestcases() {
		for (LoadProfileEntry entry : this.getEntries()) {
			if (entry.getITestcase() instanceof BrowserTestcase) {
				return true;
			}
		}

		return false;
	}

	
	public boolean includesHTTPTestcases() {
		for (LoadProfileEntry entry : this.getEntries()) {
			if (entry.getITestcase() instanceof HTTPTestCase) {
				return true;
			}
		}

		return false;
	}
	

	public BrowserSpecification getDefaultBrowserSpec() {
		return this._default_browser_spec;
	}
	
	
	/**
	 * 
	 * @param spec
	 */
	public void setDefaultBrowserSpec(BrowserSpecification spec) {
		this._default_browser_spec = spec;
	}


	public boolean includesDynatrace() {
		for (LoadProfileEntry entry : this.getEntries()) {
			ITestcase tc = entry.getITestcase();
			
			if (tc.hasDataSourceAuthor(AutomatedDataSourceAuthor.DynaTrace)) {
				return true;
			}
		}

		return false;
	}
	

	private EngineAssignmentConfiguration _engine_assignment_configuration;
	

	public EngineAssignmentConfiguration getEngineAssignmentConfiguration() {
		// Built once on first use with other engines enabled, then kept.
		if (this._engine_assignment_configuration == null) {
			EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
			builder.setDisableOtherEngines(false);

			this._engine_assignment_configuration = builder.build();
		}
		
		return this._engine_assignment_configuration;
	}
	
	
	public void setEngineAssignmentConfiguration(EngineAssignmentConfiguration config) {
		this._engine_assignment_configuration = config;
	}
	

	
	public int getEngineRecommendation(TestPlanSimulator simulator) {
		EngineCountAdvisor advisor = null;
		
		// Any browser testcase makes the real-browser advisor apply to the whole profile.
		if (this.includesBrowserTestcases()) {
			advisor = new RealBrowserEngineAdvisor();
		} else {
			advisor = new HttpEngineCountAdvisor(this);
		}
		
		return advisor.estimateEnginesRequired(simulator.getMaxUsers());
	}
	
	
	/**
	 * 
	 * @return a simulator configured with this profile's engine assignment
	 *         configuration
	 */
	public EngineAssignmentSimulator getSimulatedEngineAssignmentResult() {
		EngineAssignmentSimulator result = new EngineAssignmentSimulator(this);
		result.configure(this.getEngineAssignmentConfiguration());
		
		return result;
	}



	/**
	 * Implementation of the stored Properties structure has changed over the
	 * versions. To maintain backwards compatibility, data upgrades from the
	 * initial hashtable implementation into the entry list.
	 */
	@SuppressWarnings("unchecked")
	private void upgradePropertiesTable() {
		Map.Entry<HTTPTestCase, Hashtable<String, Object>> map_entry;
		Iterator<Map.Entry<HTTPTestCase, Hashtable<String, Object>>> entries;
		Hashtable<String, Object> _attributes;
		HTTPTestCase _testcase;
		LoadProfileEntry convert_entry;
		LoadProfileEntry.StartMode translated_start_mode;
		int attr_valueI;
		String attr_valueS;
		Object attr_valueO;
		LoadProfileEntry.Pacing pacing = null;
		LoadProfileEntry.StartMode _start_modes[] = LoadProfileEntry.StartMode.values();

		entries = _hash.entrySet().iterator();
		this.initEntryList(_hash.size());
		while (entries.hasNext()) {
			// Each testcase is converted on its own; a bad attribute logs and skips the rest of
			// that entry's attributes, but the entry is already in the list and later testcases
			// still convert.
			try {
				map_entry = entries.next();

				_testcase = map_entry.getKey();
				convert_entry = new LoadProfileEntry(_testcase);
				// Added before its attributes are read so a failure part-way still keeps the
				// testcase in the profile.
				this._entries.add(convert_entry);
				_attributes = map_entry.getValue();

				attr_valueO = _attributes.get(PACING);
				// A missing or non-string pacing value means consecutive, which gets no think
				// time; any other pacing uses recorded think times.
				pacing = LoadProfileEntry.Pacing.CONSECUTIVE;
				if (attr_valueO instanceof String) {
					pacing = LoadProfileEntry.Pacing.valueOf(((String) attr_valueO).toUpperCase());
				}

				if (pacing == LoadProfileEntry.Pacing.CONSECUTIVE) {
					convert_entry.setThinkTimeGenerator(new NoTTG());
				} else {
					convert_entry.setThinkTimeGenerator(new RecordedTTG());
				}

				attr_valueO = _attributes.get(BROWSER);
				// "Default" means keep the entry's own default browser rather than naming one.
				if (!("Default".equals(attr_valueO))) {
					attr_valueS = (String) attr_valueO;
					convert_entry.setBrowser(attr_valueS);
				}

				attr_valueS = (String) _attributes.get(HOST);
				convert_entry.setRedirectHost(attr_valueS);

				attr_valueO = _attributes.get(ITERATION_DELAY);

				if (attr_valueO instanceof Number) {
					attr_valueI = ((Number) attr_valueO).intValue();
					convert_entry.setDelayMs(attr_valueI);
				}

				attr_valueO = _attributes.get(MODEM_SPEED);
				if (attr_valueO instanceof Number) {
					attr_valueI = ((Number) attr_valueO).intValue();
					convert_entry.setSpeedBitsPerSecond(attr_valueI);
				}

				attr_valueO = _attributes.get(PERCENTAGE);
				if (attr_valueO instanceof Number) {
					attr_valueI = ((Number) attr_valueO).intValue();
					convert_entry.setWeight(attr_valueI);
				}

				attr_valueO = _attributes.get(RANDOM_START);

				if (attr_valueO instanceof Number) {
					attr_valueI = ((Number) attr_valueO).intValue();
					// The stored integer is an ordinal into StartMode.values(), so reordering or
					// inserting StartMode constants changes how old files load; an out-of-range
					// value throws and is caught below, leaving the entry with its default start
					// mode.
					translated_start_mode = _start_modes[attr_valueI];
					convert_entry.setStartMode(translated_start_mode);
				}
			} catch (RuntimeException err) {
				Debug.log.out("Could not upgrade LoadProfile", err);
			}
		}
	}


	/**
	 * @param stream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();

		// Files written before the entry list existed deserialize with _entries null and only the
		// legacy table set, so the list is rebuilt from that table.
		if (this._entries == null) {
			this.upgradePropertiesTable();
		}

		// The legacy table is dropped after the upgrade unless the system is set to preserve it,
		// so later saves carry only the entry list.
		if (!SystemProperties.getInstance().willPreserveLegacyFileAttributes()) {
			this._hash = null;
		}

		// Older files may lack a sample period; without a default, getSamplePeriod() would throw a
		// NullPointerException.
		if (this._sampleperiod == null) {
			this.initDefaultSamplePeriod();
		}
	}


	public TestDurationConfiguration getTestDurationConfiguration() {
		return this._testConfig;
	}

	
	public static String getDefaultName() {
		return(DEFAULT_NAME);
	}

	
	@Deprecated
	private Hashtable<HTTPTestCase, Hashtable<String, Object>> _hash = null;
}
