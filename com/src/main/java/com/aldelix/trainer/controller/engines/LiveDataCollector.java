/*
 * Collects live metric samples from one playback engine on a collector thread, saving them at live
 * priority. Each collection task pings the engine, then parks on every barrier queued by
 * prepareForServiceChange before the base collection runs. After the engine ends a sample list,
 * the collector pauses unless such a barrier is already waiting, so a pending service change is
 * handled first.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.util.threads.GroupParkPoint;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadFactory;

/**
 * This class obtains live metric samples from a playback engine
 */

class LiveDataCollector extends DataCollector
    {
    public LiveDataCollector(EngineMonitor monitored_engine, ThreadFactory thread_factory)
        {	super(monitored_engine, thread_factory, SaveSchedulingPriority.LIVE_SAVE);		}

	@Override
	protected List<EngineSampleList> gatherSamplesFromEngine(iPlaybackEngine engine) throws InterruptedException, RemoteException
		{
		// With no current service, the engine is asked with a null test id; a null sample list
		// yields null, not an empty list.
		UUID db_test_id= null;
		LiveMetricService live_service= _last_test_collection_service;
		if (live_service!= null)
			db_test_id= live_service.getTest().getTestId();
		EngineSampleList sample_list= engine.waitForNextLiveSamples(db_test_id);
		return (sample_list== null) ? null : Collections.singletonList(sample_list);
		}
    	
	@Override
	protected MetricSetMap getActiveMap(LiveMetricService live_service)
		{	return live_service.getLiveSetMap();	}
	
	@Override
	protected void handleEndOfSampleList() throws IOException, NotBoundException
		{
		super.handleEndOfSampleList();
		
		if (_debug_process_sample_list)
			Debug.log.out("LiveDataCollector - received termination from live service, pausing to allow test controller resynchronization");
		
		// pause unless a service change is pending
		if (_command_queue.isEmpty())
			pauseForCommunicationReset();
		}
	
	@Override
	protected void runCollectionTask() throws InterruptedException
		{
		_monitor.ping();
		// Blocks until every queued barrier is released, so collection resumes only after the
		// pending service change has completed.
		flushCommandQueue();
		super.runCollectionTask();
		}
	
	private void flushCommandQueue() throws InterruptedException
	    {
        GroupParkPoint command;
        while ((command= _command_queue.poll())!= null)
        	command.park();
	    }
	
	/**
	 * Prepares this collector for a change of test service
	 * @param barrier  park barrier to synch with the test change process
	 */
	void prepareForServiceChange(GroupParkPoint barrier)
		{
		_command_queue.add(barrier);
		// Clearing the service makes the next gather request samples with a null test id until a
		// service is set again.
		_last_test_collection_service= null;
		}
	
	/**
	 * Park points this collector waits on before resuming collection
	 */
	private final ConcurrentLinkedQueue<GroupParkPoint> _command_queue= new ConcurrentLinkedQueue<>();
    }
