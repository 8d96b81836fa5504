/*
 * Builds and coordinates the metric accumulators for one virtual user. These are a test summary
 * accumulator, an optional engine accumulator, and sparse lists of profile-entry, page and
 * transaction accumulators stored at their metric set ids, all created in the constructor from the
 * test's metric definitions. Playback events (user start and stop, testcase, page and transaction
 * start and finish, errors) go to the accumulator for the given set id and, in most cases, to the
 * test summary too. setStartTime pushes one start time to every accumulator and sets the base that
 * makes error times relative. extractSamples gathers one sample per accumulator into a list tagged
 * with the test id.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.io.CombinedRawDataTransferListener;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SparseArrayList;

import java.util.UUID;

/** Used by the local playback engine to manage metric collection
 */
public class VUMetricsAccumulator extends CompositeAccumulator {

    /* ************************************************************************
     * Constructors
     * ************************************************************************ */
    public VUMetricsAccumulator(VUConfigurationData vu_config_data,ReplayContext vu_context,LocalPlaybackEngine engine)
    {
    	// The test id is kept so every sample list built by extractSamples can be tagged with it.
    	TestConfigurationDescription testDesc = vu_config_data.getTestDescription();
        _test_id = testDesc.getTestId();

        TestSummaryMetricDefinition testDef = testDesc.getTestDefinitions();

        // Profile, page and transaction accumulators are only built when the test has summary
        // definitions; each is stored at its own definition's set id.
        if ( testDef!=null)
        {
            _test_summary_accumulator = new TestSummaryMetricAccumulator(vu_config_data,vu_context);
            _test_summary_id = testDef.getSetId();
            for ( ProfileEntryMetricSetDefinition def: testDef.getProfileEntryDefinitions()) {
                _profile_accumlators.set(def.getSetId(), new ProfileEntryMetricAccumulator(def) );
                for ( PageStepMetricSetDefinition psdef: def.getPageStepMetricDefinitions()) {
                    // Page-step and transaction sets with no metric definitions get no
                    // accumulator, leaving an empty slot that the hasElementAt checks in the page
                    // and transaction methods step over.
                    if ( psdef.getNumberDefinitions()>0 ) {
                        _page_accumlators.set(psdef.getSetId(),new PageMetricAccumulator(psdef));
                    }

                    // Only PageMetricSetDefinition steps carry transaction definitions; other
                    // page-step kinds add at most a page accumulator.
                    if ( psdef instanceof PageMetricSetDefinition ) {
                        for ( TransactionMetricSetDefinition txndef: ((PageMetricSetDefinition)psdef).getTransactionDefinitions()) {
                            if ( txndef.getNumberDefinitions() > 0 ) {
                                _txn_accumlators.set(txndef.getSetId(), new TransactionMetricAccumulator(txndef));
                            }
                        }
                    }
                }
            }

            // The summary's bandwidth listener joins the combined listener that
            // registerNewConnection attaches to each new connection, so every connection's raw
            // transfer data reaches it.
            _bandwidth_listener.addListener(_test_summary_accumulator.getBandwidthListener());
        }

        // The engine accumulator exists only when an engine is passed, which is why every later
        // use checks it for null.
        if ( null!=engine ) {
            _engine_accumulator = new EngineMetricAccumulator(testDesc.getEngineDefinitions(),engine);
            _bandwidth_listener.addListener(_engine_accumulator.getBandwidthListener());
        }
    }

    /* ************************************************************************
     * Implementation
     * ************************************************************************ */
    public long getElapsedTime() {
    	// Both values use the currentTimeMillis basis, so the result is milliseconds since the
    	// time given to setStartTime.
    	return System.currentTimeMillis() - _start_time;
    }

    public void setStartTime(long time)
    {
    	// Stored for getElapsedTime and as the base that makeErrorTimeRelative subtracts.
    	_start_time = time;
    	
		_test_summary_accumulator.setTestStartTime(time);
		
		if ( null!=_engine_accumulator ) {
	    	_engine_accumulator.setTestStartTime(time);
		}
		
		// Empty slots in the sparse lists come back as null while iterating, hence the null checks
		// here and in extractSamples.
		for ( ProfileEntryMetricAccumulator ma: _profile_accumlators ) {
			if ( null!=ma ) { ma.setTestStartTime(time);}
		}
		
		for ( PageMetricAccumulator ma: _page_accumlators ) {
			if ( null!=ma ) { ma.setTestStartTime(time); }
		}
		
		for ( TransactionMetricAccumulator ma: _txn_accumlators ) {
			if ( null!=ma ) { ma.setTestStartTime(time); }
		}
    }

    public void userStarted(int set_id) {
    	// Unlike pages and transactions, profiles are fetched with no hasElementAt check, so
    	// set_id is expected to name a profile entry built in the constructor.
    	_profile_accumlators.get(set_id).addUser();
    	_test_summary_accumulator.userStarted();
    	if ( null!=_engine_accumulator ) {
    		_engine_accumulator.userStarted();
    	}
    }

    public void userStopped(int set_id) {
    	_profile_accumlators.get(set_id).removeUser();
    	_test_summary_accumulator.userStopped();
    	if ( null!=_engine_accumulator ) {
    		_engine_accumulator.userStopped();
    	}
    }

    public void finishTestcase(int set_id, long start_time, long end_time, long execution_duration,
    		                   boolean success, boolean complete)
    {
    	if (_debug)
    		Debug.log.out("VUMetricsAccumulator.finishTestcase() - dur=" + (end_time-start_time)/1000000 +
    				      ", success=" + success);

    	// The profile accumulator gets every finished testcase, incomplete ones included, with the
    	// complete flag passed on.
    	_profile_accumlators.get(set_id).finishTestcase(start_time, end_time, execution_duration, success, complete);
    	
    	/* Do not do test summary processing if the case didn't complete */
    	if ( complete )  {
        	_test_summary_accumulator.finishTestcase();
    	}
    }

    public void startTestcase(int set_id, long start_time) {
    	if (_debug)
    		Debug.log.out("VUMetricsAccumulator.startTestcase()");
    	_profile_accumlators.get(set_id).startTestcase(start_time);
    }

    public void startPage(int set_id, long start_time) {
    	// A page with no accumulator of its own is still counted by the test summary below.
    	if ( _page_accumlators.hasElementAt(set_id)) {
    	    _page_accumlators.get(set_id).startPage(start_time);
    	}

    	_test_summary_accumulator.startPage(start_time);
    }

    public void finishPage(int profile_set_id, int page_set_id, long start_time, long end_time,
    		               long execution_duration, boolean success,boolean complete)
    {
    	if (_debug)
    		Debug.log.out("VUMetricsAccumulator.finishPage() - set_id=" + page_set_id +
    				      ", dur=" + (end_time-start_time)/1000000 +
    				      ", success=" + success);
    	
    	if ( _page_accumlators.hasElementAt(page_set_id)) {
    	    _page_accumlators.get(page_set_id).finishPage(start_time, end_time, execution_duration,
    				                                      success, complete);
    	}

    	/* Always record the use activity */
    	_profile_accumlators.get(profile_set_id).finishPage(start_time,end_time,complete);

		// The summary sees every page along with its success and complete flags, whether or not a
		// page accumulator exists.
		_test_summary_accumulator.finishPage(start_time, end_time, success, complete);
    }

    public void startTransaction(int set_id, long start_time) {
    	if ( _txn_accumlators.hasElementAt(set_id)) {
	    	_txn_accumlators.get(set_id).startTransaction(start_time);
    	}
    }

    public void finishTransaction(int set_id, UrlState state, TransactionTerminationState final_state) {
    	if (_debug)
    		Debug.log.out("VUMetricsAccumulator.finishTransaction() - set_id=" + set_id + ", dur=" + state.getDurationMs());

    	if ( _txn_accumlators.hasElementAt(set_id)) {
	    	_txn_accumlators.get(set_id).finishTransaction(state,final_state);
    	}

    	// Abandoned transactions are only counted as abandoned by the summary; otherwise only
    	// complete hits reach its finishTransaction. The transaction's own accumulator, when
    	// present, always receives the state.
    	if (final_state==TransactionTerminationState.ABANDONED) {
        	_test_summary_accumulator.abandonedTransaction();
    	}
    	else if (state.isCompleteHit()) {
        	_test_summary_accumulator.finishTransaction(state,final_state);
    	}
    }

    public void recordError(com.aldelix.util.Error e) {

    	if (_debug)
    		Debug.log.out("VUMetricsAccumulator.recordError() - " + e);

        // Runs before the summary and listeners see the error, so both get the test-relative time.
        makeErrorTimeRelative(e);
    	_test_summary_accumulator.recordError(e);

    	// Calls on _listener go through the dispatcher to each target added by addVUErrorListener.
    	_listener.errorRecorded(e);
    }

    public void recordStepCompletion(com.aldelix.util.Error e) {
        // A null e means the step finished without error: only a real error is made relative and
        // broadcast, but the summary is told of the completion either way.
        if ( null!=e ) {
            makeErrorTimeRelative(e);
            _listener.errorRecorded(e);
        }

        _test_summary_accumulator.recordStepCompletion(e);
    }

    public void makeErrorTimeRelative(com.aldelix.util.Error e) {
        // Times earlier than the start are left unchanged, which also stops a second call from
        // shifting a time twice; e.g. with start 1,000,000, a time of 1,005,000 becomes 5,000, and
        // a later call leaves 5,000 as it is.
        if ( e.getTime() >= _start_time )
        {
            e.setTime( e.getTime() - _start_time );
        }
    }

    

	public TestSummaryMetricAccumulator getTestSummaryAccumulator() { return _test_summary_accumulator; }

	/**
	 * Tries the summary id, then the engine's set id, then the profile, page and transaction lists
	 * in that order, returning the first match or null when nothing matches; an id found in more
	 * than one place resolves to the earliest.
	 */
	public MetricAccumulator getMetricAccumulator(int set_id) {
		if ( _test_summary_id == set_id ) {
			return _test_summary_accumulator;
		}
		
		if ( null!=_engine_accumulator && _engine_accumulator.getSetDefinition().getSetId() == set_id ) {
			return _engine_accumulator;
		}
		
		if ( _profile_accumlators.hasElementAt(set_id)) {
			return _profile_accumlators.get(set_id);
		}
		
		if ( _page_accumlators.hasElementAt(set_id)) {
			return _page_accumlators.get(set_id);
		}

		if ( _txn_accumlators.hasElementAt(set_id)) {
			return _txn_accumlators.get(set_id);
		}
		
		return null;
	}

    
    /* ************************************************************************
     * Implementation of metric sampling methods
     * ************************************************************************ */
    @Override
    public EngineSampleList extractSamples(long elapsed_time) {
    	// Samples are added in a fixed order: engine if present, summary, then profiles, pages and
    	// transactions, skipping empty slots.
    	EngineSampleList samples = new EngineSampleList(_test_id);

    	if ( null!=_engine_accumulator ) {
    		samples.addSample(_engine_accumulator.extractSample(elapsed_time));
    	}
    	
		samples.addSample(_test_summary_accumulator.extractSample(elapsed_time));
    	
		for ( ProfileEntryMetricAccumulator ma: _profile_accumlators ) {
			if ( null!=ma ) {
				samples.addSample(ma.extractSample(elapsed_time));
			}
		}

		for ( PageMetricAccumulator ma: _page_accumlators ) {
			if ( null!=ma ) {
				samples.addSample(ma.extractSample(elapsed_time));
			}
		}
		
		for ( TransactionMetricAccumulator ma: _txn_accumlators ) {
			if ( null!=ma ) {
				samples.addSample(ma.extractSample(elapsed_time));
			}
		}
		
    	return samples;
    }
    
    
    /* ************************************************************************
     * Implementation - preparation
     * ************************************************************************ */
    public void registerNewConnection( ChannelConnectionHandler new_conn_handler )
    {
    	((ServerConnectionHandler)new_conn_handler).getUnderlyingChannelHandler().
    			setRawDataTransferListener( _bandwidth_listener );
    }
    
    
    /**************************************************************************
     * Listener registration
     ************************************************************************* */
	public void addVUErrorListener(VUEventListener listener) {
		// Targets added here receive the errorRecorded calls made by recordError and
		// recordStepCompletion.
		_listener_manger.addTarget(listener);
	}

	public void removeVUErrorListener(VUEventListener listener) {
		_listener_manger.removeTarget(listener);
	}

	
    /* ************************************************************************
     * Data members
     * ************************************************************************ */
	private MethodDispatcher _listener_manger = new MethodDispatcher(VUEventListener.class);
	/**
	 * Built from the dispatcher above, so it relies on _listener_manger being initialised first in
	 * declaration order.
	 */
	protected VUEventListener _listener = (VUEventListener) MethodDispatcher.getImplementation(_listener_manger);
	
	private TestSummaryMetricAccumulator _test_summary_accumulator;
	private EngineMetricAccumulator _engine_accumulator = null;
	private int _test_summary_id;
	/**
	 * Stored by metric set id, so slots between ids may be empty; the page and transaction lists
	 * are checked with hasElementAt before use.
	 */
	private SparseArrayList<ProfileEntryMetricAccumulator> _profile_accumlators = new SparseArrayList<ProfileEntryMetricAccumulator>();
	private SparseArrayList<PageMetricAccumulator>        _page_accumlators = new SparseArrayList<PageMetricAccumulator>();
	private SparseArrayList<TransactionMetricAccumulator> _txn_accumlators = new SparseArrayList<TransactionMetricAccumulator>();

	private final UUID _test_id;
	
    /* Start time basis is currentTimeMillis */
	private long _start_time;

	/**
	 * One combined listener shared by every registered connection, passing transfer data on to the
	 * summary and engine bandwidth listeners.
	 */
	private final CombinedRawDataTransferListener _bandwidth_listener = new CombinedRawDataTransferListener();

	/* ************************************************************************
     * Debug variable
     * ************************************************************************ */
    protected static boolean _debug = DebugProperties.getDebugState("VUMetricsAccumulator.debug");

}
