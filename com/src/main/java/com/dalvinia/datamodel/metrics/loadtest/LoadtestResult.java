package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.aldelix.util.iNamed;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.analysis.TimeRangeSampleFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.storage.UuidItemId;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.ResourceMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Holds one load test run: its start and stop times, cloned profile, metric data and the test plan
 * steps completed. The metric data lives behind a repository item reference rather than in a plain
 * field, so it can be stored apart from this object.
 */
public class LoadtestResult implements iNamed, Serializable, RepositoryItemReferrer
{
    public LoadtestResult(LoadProfile profile)
    {
        LoadtestResultDefinition definition = LoadtestResultFactory.createLoadtestResultDefinition(profile, new MetricCollectionConfiguration());
        init(definition, profile, profile);
        setName("replay result");
    }

    /**
     * Runs against a clone of the profile, so later edits to the caller's profile do not alter
     * this result; the original is kept as the parent profile. If cloning fails, the method logs
     * and returns before init, so every field keeps its default and the definition and profile
     * stay null.
     */
    public LoadtestResult(LoadProfile profile, Repository repository, MetricCollectionConfiguration collection_config)
    {
        LoadProfile clone;
        try
        {
            clone = (LoadProfile)profile.clone();
        }
        catch (CloneNotSupportedException e)
        {
            Debug.log.out("LoadtestResult.LoadtestResult()", e);
            return;
        }
        LoadtestResultDefinition definition = 
            LoadtestResultFactory.createLoadtestResultDefinition(clone, collection_config);
        init(definition, clone, profile);
        // This must run after init, because createName reads _profile.
        setName(createName(_profile, repository));
        _user_level_selector = profile.getUserLevelSelector();
    }

    public LoadtestResult(LoadtestResultDefinition definition, LoadProfile cloned_profile, 
            LoadProfile original_profile)
    {
        init(definition, cloned_profile, original_profile);
    }

    /**
     * The metric set map has to be prepared for all three subsets before any sample is read,
     * because readers look sets up by the id held in each definition.
     */
    private void init(LoadtestResultDefinition definition, LoadProfile profile, LoadProfile parent_profile)
    {
        _definition = definition;
        _profile = profile;
        _parent_profile = parent_profile;
        getMetricSetMap().prepareSets(definition.getTestSummaryDefinition());
        getMetricSetMap().prepareSets(definition.getServerDefinition());
        getMetricSetMap().prepareSets(definition.getEngineDefinition());
    }

    /**
     * @see com.aldelix.util.iNamed#getName()
     */
    @Override
    public String getName()
    {
        return _name;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Creates a unique name for a replay result given the list currently on the current system.
     * 
     * @param profile The load profile being used to replay the result.
     * @param repository Repository that holds the other results.
     */
    static public String createName(LoadProfile profile, Repository repository)
    {
        // Every stored result's name is gathered so the synthesized name does not repeat any of
        // them.
        List<String> replay_name_list = new ArrayList<String>();
        for (LoadtestResult result : repository.getTestResultList())
            replay_name_list.add(result.getName());

        return NameManager.synthesizeName(profile.getName(), replay_name_list);
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Meta information for this results entity.
     */
    public ResourceMetadata getMetadata()
    {
        if (_metadata == null)
        {
            _metadata = new ResourceMetadata();
            _metadata.setCreationTimestamp(_start_time);
            _metadata.setNew(false);// This prevents this from showing up in the "new" category settings.
        }
        return _metadata;
    }

    /**
     * The date/time this replay started.
     */
    public long getStartTime()
    {
        return _start_time;
    }

    /**
     * Clearing the stop time marks the run as not complete again, so the cached user maximums are
     * recomputed and getDuration counts up to the current time.
     */
    public void setStartTime(long start_time)
    {
        _start_time = start_time;
        _stop_time = 0;
    }

    /**
     * The date/time this replay ended.
     */
    public long getStopTime()
    {
        return _stop_time;
    }

    /**
     * A positive stop time is what makes isComplete true. Setting it also moves the metric data
     * behind a new reference.
     */
    public void setStopTime(long stop_time)
    {
        _stop_time = stop_time;
        
        // Now that we are "complete", create a stand-alone reference to the data.
        createNewMapReference();
    }

    /**
     * @return Returns the rampdown_time.
     */
    public long getRampdownTime()
    {
        // The value is computed once and then cached in a transient field. Zero means "not
        // computed", so after deserialization, or when no rampdown point is found, it is computed
        // again on the next call.
        if (_inferred_rampdown_time == 0)// We'll infer the rampdown time by when the number of users drops.
        {
            TestSummaryMetricDefinition test_summary_definition = getDefinition().getTestSummaryDefinition();
            IMetricSet set = getMetricSetMap().getSet(test_summary_definition.getSetId());
            int last_user_count = 0;
            int elapsed_time_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            int total_users_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
            
            boolean inferred_rampdown = true;// Keep moving the rampdown point forward while the user count is not dropping.
            for (ISample sample : set.getSampleList())
            {
                Number elapsed_time = (Number)sample.getMetric(elapsed_time_index);
                Number user_count = (Number)sample.getMetric(total_users_index);
                // Example: user counts 0, 10, 20, 20, 15, 0 at elapsed times 0, 5, 10, 15, 20, 25
                // seconds. The rampdown point follows each sample until the count first drops, so
                // it ends at start plus 15 seconds. A later rise in users would move it forward
                // again.
                if (user_count.intValue() > last_user_count)//ramping up
                    inferred_rampdown = true;// If we are ramping up, then we are certainly not rampdown.
                else if (user_count.intValue() < last_user_count)// if we are going down.
                    inferred_rampdown = false;// Users are dropping; stop moving the rampdown point until they grow again.

                last_user_count = user_count.intValue();
                
                // Forever overwrite the rampdown time. The last rampdown point will be the one that sticks.
                if (inferred_rampdown)
                    _inferred_rampdown_time = _start_time + elapsed_time.longValue();
            }
            
            Debug.log.out("Start of test:             " + _start_time);
            Debug.log.out("Rampdown time (inferred):  " + _inferred_rampdown_time);
            Debug.log.out("Rampdown time (commanded): " + _rampdown_time);
            Debug.log.out("Stop of test:              " + _stop_time);
        }
        return _inferred_rampdown_time;
    }

    /**
     * @param rampdown_time The rampdown_time to set.
     */
    public void setRampdownTime(long rampdown_time)
    {
        _rampdown_time = rampdown_time;
    }

    /**
     * The replay is complete once the stop time is set.
     */
    public boolean isComplete()
    {
        return (_stop_time > 0);
    }
    
    public long getDuration()
    {
        if (_stop_time > 0)
            return _stop_time - _start_time;
        
        return System.currentTimeMillis() - _start_time;
    }

    /**
     * @return Returns the definition.
     */
    public LoadtestResultDefinition getDefinition()
    {
        return _definition;
    }

    /**
     * @return Returns the summary data.
     */
    public synchronized MetricSetMap getMetricSetMap()
    {
        // Synchronized so that callers never see the reference while createNewMapReference is
        // swapping it.
        return _metric_sets_reference.getItem();
    }

    /**
     * @return Returns the error_list.
     */
    public List<Error> getErrors()
    {
        // The cache is created and registered as a listener only once. If the summary set does not
        // exist yet, nothing is cached, an empty list is returned, and the next call tries again.
        ErrorListCache cache;
        synchronized(this)
        {
            cache = _error_list;
            if (cache == null)
            {
                cache = new ErrorListCache();
                IMetricSet set = cache.getMetricSet();
                if (set == null)
                    return Collections.emptyList();
                set.addMetricSetListener(cache);
                _error_list = cache; 
            }
        }
        return cache.getErrors();
    }
    
    /**
     * Caches the combined error list behind a weak reference, so the garbage collector can reclaim
     * it and it is rebuilt when needed. Any new sample clears the cache.
     */
    class ErrorListCache implements MetricSetListener
    {
        /** 
         * @return Returns a snapshot of the list of errors (never null).
         */
        public List<Error> getErrors()
        {
            List<Error> list = null;
            
            // Hold the storage modification lock so the MetricStorageService can't write while the list is read.
            synchronized(MetricStorageService.getModificationLock())
            {
                if (_error_list_ref != null)
                    list = _error_list_ref.get();
                if (list == null)
                {
                    list = buildErrorList();
                    _error_list_ref = new WeakReference<List<Error>>(list);
                }
                // Once the test is complete, a one-time monitor is registered that logs if samples
                // still arrive after the final list was built.
                if (!_final_list_built)
                {
                    if (isComplete())
                    {
                        _final_list_built = true;// Guarantees that this runs once.
                        
                        // Logs any data that arrives after the final list was built.
                        getMetricSet().addMetricSetListener(new ErrorListInvalidationMonitor());
                    }
                }
            }
            // The cached list is shared between callers, so it is handed out read-only.
            return Collections.unmodifiableList(list); 
        }

        /**
         * If we get data, then our cached list is not accurate anymore.
         * @see com.dalvinia.datamodel.metrics.MetricSetListener#sampleAdded(com.dalvinia.datamodel.metrics.IMetricSet, com.dalvinia.datamodel.metrics.ISample)
         */
        @Override
        public void sampleAdded(IMetricSet set, ISample sample)
        {
            synchronized(MetricStorageService.getModificationLock())// Make sure that this occurs outside of the "ErrorList creator".
            {
                _error_list_ref = null;
                _final_list_built = false;// Lets the final list be rebuilt and monitored again.
            }
        }

        /**
         * Build the list of errors.
         * @return Returns the list of errors.
         */
        private List<Error> buildErrorList()
        {
            List<Error> list = null;
            
            synchronized(MetricStorageService.getModificationLock())
            {
                TestSummaryMetricDefinition test_summary_definition = getDefinitionSet();
                IMetricSet set = getMetricSetMap().getSet(test_summary_definition.getSetId());
                int error_list_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
                for (ISample sample : set.getSampleList())
                {
                    // A sample with no error list is skipped. The first non-null list is copied
                    // before anything is appended, so the lists stored in the samples are never
                    // changed.
                    List<Error> sample_error_list = (List<Error>)sample.getMetric(error_list_index);
                    if (sample_error_list == null)
                        continue;
                    if (list == null)
                        list = new ArrayList<Error>(sample_error_list);
                    else
                        list.addAll(sample_error_list);
                }
            }
            // When no sample carries errors, an immutable empty list is returned and cached.
            if (list == null)
                return Collections.emptyList();
            return list;
        }
        
        private TestSummaryMetricDefinition getDefinitionSet()
        {
            return getDefinition().getTestSummaryDefinition();
        }

        private boolean _final_list_built = false;
        private Reference<List<Error>> _error_list_ref;

        IMetricSet getMetricSet()
        {
            return getMetricSetMap().getSet(getDefinitionSet().getSetId());
        }
    }
    
    /**
     * Records the stack trace at the point where it was created, which is where the final list was
     * built. It reports only the first late sample and then removes itself.
     */
    private static class ErrorListInvalidationMonitor implements MetricSetListener
    {
        private final Exception _stack_trace = new Exception();
        public ErrorListInvalidationMonitor()
        {
            _stack_trace.fillInStackTrace();
        }

        /**
         * @see com.dalvinia.datamodel.metrics.MetricSetListener#sampleAdded(com.dalvinia.datamodel.metrics.IMetricSet, com.dalvinia.datamodel.metrics.ISample)
         */
        @Override
        public void sampleAdded(IMetricSet set, ISample sample)
        {
            Debug.log.out("LoadtestResult$ErrorListInvalidationMonitor.sampleAdded - " +
                "received data after \"final\" test results built. Stack trace at last final result list:", _stack_trace);
            set.removeMetricSetListener(this);
        }
    };

    /**
     * @return Returns the load profile used for this test.
     */
    public LoadProfile getLoadProfile()
    {
        return _profile;
    }

    public LoadProfile getParentProfile()
    {
        return _parent_profile;
    }

    public LoadtestAnalysisSettings getAnalysisSettings()
    {
        // Default settings are not stored here, so each call builds a new default object until
        // setAnalysisSettings is called.
        if (_analysis_settings == null)
        {
            LoadtestAnalysisSettings settings = LoadtestAnalysisSettings.getDefaultSettings();
            
            // No user level analysis is possible if no server data is present.
            if (_profile.getMetricCollectionConfig().isBandwidthMetricsOnly())
                settings.setAnalyzeByUsersEnabled(false);
            return settings;
        }
        return _analysis_settings;
    }

    /**
     * @param analysis_settings The analysis_settings to set.
     */
    public void setAnalysisSettings(LoadtestAnalysisSettings analysis_settings)
    {
        _analysis_settings = analysis_settings;
    }
    
    /**
     * @return The max number of users active during the analyzed part of the test.
     */
    public int getMaxUsersToAnalyze()
    {
        // Once the test is complete, the cached value is reused.
        if (_max_users_to_analyze > 0 && isComplete())
            return _max_users_to_analyze;
        
        // Figure out our analysis time range.
        long stop_time = getStopTime();
        if (getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled())
            stop_time = getRampdownTime();
        int max_users_to_analyze = getMaxUsers(stop_time);
        // The value is cached only after the test is complete; while the run is still going it is
        // computed fresh on every call.
        if (_max_users_to_analyze <= 0 && isComplete())
            _max_users_to_analyze = max_users_to_analyze;
        return max_users_to_analyze;
    }

    /**
     * @return The max number of users active during the test.
     */
    public int getMaxUsers()
    {
        // Once the test is complete, the cached value is reused.
        if (_max_users > 0 && isComplete())
            return _max_users;
        
        int max_users = getMaxUsers(getStopTime());
        if (_max_users <= 0 && isComplete())
            _max_users = max_users;
        return max_users;
    }

    /**
     * Returns the max number of users active during the test.
     * @param test_stop_time will stop interpreting samples after this time; empty samples can occur after we stop the test, 
     * so we don't want to read those in as valid.
     */
    private int getMaxUsers(long test_stop_time)
    {
        TestSummaryMetricDefinition test_summary_definition = getDefinition().getTestSummaryDefinition();
        IMetricSet set = getMetricSetMap().getSet(test_summary_definition.getSetId());
        int total_users_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        if (total_users_index == -1)
            throw new IllegalArgumentException("LoadtestResult.getMaxUsers() - can't find TOTAL_USERS metric!");
        int elapsed_time_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        if (elapsed_time_index == -1)
            throw new IllegalArgumentException("LoadtestResult.getMaxUsers() - can't find ELAPSED_TIME metric!");

        int count = 0;
        for (ISample sample : set.getSampleList())
        {
            // Elapsed time is relative to the start time, so it is converted to an absolute time
            // before it is compared with the stop time. If the test is incomplete and the stop
            // time is 0, no sample is cut off here.
            if (test_stop_time > 0 && (Long)sample.getMetric(elapsed_time_index) + _start_time > test_stop_time)
                break;// Samples past the stop time would miscount users.
            Number user_count = (Number)sample.getMetric(total_users_index);
            if (user_count.intValue() > count)
                count = user_count.intValue();
        }
        return count;
    }
    
    /**
     * Determines whether or not we saw a sample at a given user level.
     * @param user_level The level to analyze. 
     * @return True if we saw a sample at this level.
     */
    public boolean hasSampleFor(UserLevel user_level)
    {
        int min_users, max_users;
        // A single level is treated as a range whose minimum and maximum are equal. Both bounds
        // are inclusive.
        if (user_level.isRange())
        {
            min_users = user_level.getMinimum();
            max_users = user_level.getMaximum();
        }
        else
        {
            min_users = user_level.getValue().intValue();
            max_users = user_level.getValue().intValue();
        }
        TestSummaryMetricDefinition test_summary_definition = getDefinition().getTestSummaryDefinition();
        IMetricSet set = getMetricSetMap().getSet(test_summary_definition.getSetId());
        int total_users_index = test_summary_definition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        if (total_users_index == -1)
        {
            Debug.log.out("LoadtestResult.getMaxUsers() - can't find TOTAL_USERS metric?");
            return false;
        }

        for (ISample sample : set.getSampleList())
        {
            Number user_count = (Number)sample.getMetric(total_users_index);
            if (user_count.intValue() >= min_users && user_count.intValue() <= max_users)
                return true;
        }
        return false;
    }

    /**
     * @return The user level selector that can be used to report on this run.
     */
    public UserLevelSelector getUserLevelSelector()
    {
        return _user_level_selector;
    }
    
    /**
     * @param user_level_selector The user_level_selector to set.
     */
    public void setUserLevelSelector(UserLevelSelector user_level_selector)
    {
        _user_level_selector = user_level_selector;
    }

    /**
     * @return The number samples of this or 0 if unknown.
     */
    public int getNumberSamples()
    {
        IMetricSet summary_set = getMetricSetMap().getSet(_definition.getTestSummaryDefinition().getSetId());
        if (summary_set == null)
            return 0;
        return summary_set.getNumberSamples();
    }
    
    public UUID getTestId()
    {
        return _id;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Older serialized forms stored the map directly in _metric_sets. That map is moved behind
        // a reference so that the rest of the class only uses _metric_sets_reference.
        if (_metric_sets != null)
        {
            _metric_sets_reference = new RepositoryItemReference<MetricSetMap>(_metric_sets);
            _metric_sets = null;
        }
        
        // A hack to see if we are reading.
        Collection<LoadtestResult> results = PARTIAL_RESULT_STORAGE_ACCESS.get();
        if (results != null)
            results.add(this);
    }
    
    /**
     * Replaces the reference to the metric sets with a new stand-alone reference to the same map,
     * deleting the old reference.
     */
    private synchronized void createNewMapReference()
    {
        MetricSetMap map = _metric_sets_reference.getItem();
        // The old reference is deleted before it is replaced, and the same in-memory map is kept
        // behind the new reference.
        _metric_sets_reference.delete();
        _metric_sets_reference = new RepositoryItemReference<MetricSetMap>(map);
    }

    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException
    {
        // An extended stream is told where this object starts and ends, which lets it track the
        // references written from inside it.
        if (out instanceof ExtendedWptObjectOutputStream)
            ((ExtendedWptObjectOutputStream)out).getContext().startObject(this);
        out.defaultWriteObject();
        if (out instanceof ExtendedWptObjectOutputStream)
            ((ExtendedWptObjectOutputStream)out).getContext().finishObject(this);
    }

    // A hack to see if we are reading.
    private static final ThreadLocal<Collection<LoadtestResult>> PARTIAL_RESULT_STORAGE_ACCESS = 
        new ThreadLocal<Collection<LoadtestResult>>();

    /**
     * Sets a collection that receives every result read in on the current thread.
     * Iff the stored value is null, nothing is collected.
     * @param results Collection in which to store any results as they are read out of the DB.
     */
    public static void setPartialResultStorage(Collection<LoadtestResult> results)
    {
        PARTIAL_RESULT_STORAGE_ACCESS.set(results);
    }

    /**
     * @return A filter to exclude certain samples from a query.
     */
    public LoadtestAnalysisFilter getAnalysisFilter()
    {
        LoadtestAnalysisFilter filter = new LoadtestAnalysisFilter();
        if (getAnalysisSettings().isIgnoreRampdownInUserAnalysisEnabled())
            filter.addFilter(new TimeRangeSampleFilter(getRampdownTime() - getStartTime()));// Note, rampdown sets elapsed time reference.
        return filter;
    }

    public void addCompletedTestPlanStep(IHumanReadableTestPlanStep step)
    {
        _test_plan_steps.add(step);
    }

    /**
     * @return A list of all the test plan steps that were completed. May be empty, but never null.
     */
    public List<IHumanReadableTestPlanStep> getTestPlanSteps()
    {
        // The live internal list is returned, not a copy.
        return _test_plan_steps;
    }

    @Override
    public RepositoryItemID getId()
    {
        return new UuidItemId(_id);
    }

    /**
     * The id is random and is written with the object, so a result keeps the same repository id
     * after it is read back.
     */
    private final UUID _id = UUID.randomUUID();
    private String _name;
    private long _start_time = 0;
    private long _stop_time = 0;
    private long _rampdown_time = 0;
    private transient long _inferred_rampdown_time = 0;
    private LoadtestResultDefinition _definition;
    @Deprecated
    private MetricSetMap _metric_sets = null;
    private RepositoryItemReference<MetricSetMap> _metric_sets_reference = 
        new RepositoryItemReference<MetricSetMap>(new MetricSetMap());
    private transient ErrorListCache _error_list = null;
    private LoadProfile _profile;
    private LoadProfile _parent_profile;
    private LoadtestAnalysisSettings _analysis_settings;
    private UserLevelSelector _user_level_selector;
    private ArrayList<IHumanReadableTestPlanStep> _test_plan_steps = new ArrayList<IHumanReadableTestPlanStep>();
    private ResourceMetadata _metadata = new ResourceMetadata();
    /**
     * -1 means "not cached". These fields are transient, so they are recomputed after
     * deserialization.
     */
    private transient int _max_users = -1;
    private transient int _max_users_to_analyze = -1;

    private static final long serialVersionUID = -1722419423752079647L;
}
