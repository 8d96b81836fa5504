/*
 * Tracks the EC2 instances serving as cloud engines for one account connection, in a shared map
 * keyed by instance id. Engines enter through addEngine. State refreshes page through
 * describe-instances results and notify the listener of each change. Termination is sent either at
 * once for every engine or batched through a short delayed task whose callbacks run on another
 * thread. An engine leaves the map only when a describe result reports it terminated, and
 * discoverActiveEngines hands configurations for pending and running instances to the manager.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.CloudEngineGroup;
import com.aldelix.trainer.controller.engines.CloudEngineStateChangeListener;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.Debug;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

class AmazonEngineGroup implements CloudEngineGroup<AmazonCloudEngineConfiguration> {
	public AmazonEngineGroup(AmazonConnection connection) {
		_connection = connection;
		// Synchronized because the asynchronous termination callbacks read it on a different
		// thread from the ones that add and remove engines.
		_engines = Collections.synchronizedMap(new HashMap<String, AmazonCloudEngineConfiguration>());
	}
	
	@Override
	public Collection<AmazonCloudEngineConfiguration> getEngines() {
		// Read-only view over the live map values, so later additions and removals show through,
		// but callers cannot change the map through it.
		return Collections.unmodifiableCollection(_engines.values());
	}

	@Override
	public void updateEngineStates(CloudEngineStateChangeListener listener) throws Exception {
		// With an empty id list, the describe call would cover every instance in the account, so
		// an empty map returns early.
		if (_engines.isEmpty()) return;
		
		DescribeInstancesRequest describeInstances = new DescribeInstancesRequest();
		describeInstances.setInstanceIds(_engines.keySet());
	
		final AmazonEC2 connection = _connection.getConnection();
		DescribeInstancesResult result = connection.describeInstances(describeInstances);
		updateEngineStates(result, listener);
		String nextToken;
		// Keeps requesting while the result carries a non-empty continuation token, and runs each
		// page through the same per-instance update.
		while ((nextToken = result.getNextToken()) != null && nextToken.length() > 0) {
			result = connection.describeInstances(new DescribeInstancesRequest().withNextToken(nextToken));
			updateEngineStates(result, listener);
		}
	}

	/**
	 * For each described instance, stores the new description on its engine and notifies the
	 * listener when no description was stored before or the state differs from the stored one.
	 * Example: an engine last seen pending and now reported running fires one notification, and a
	 * second refresh that again finds it running fires none.
	 */
	private void updateEngineStates(DescribeInstancesResult result,	CloudEngineStateChangeListener listener) {
		for (Reservation reservation : result.getReservations()) {
			for (Instance instance : reservation.getInstances()) {
				String instanceId = instance.getInstanceId();
				InstanceState state = instance.getState();
				AmazonCloudEngineConfiguration engine;
				if (InstanceStateTest.isTerminated(state)) {
					// Got a confirmation, so we can forget it now
					engine = _engines.remove(instanceId);
				} else {
					engine = _engines.get(instanceId);
				}

				// Ids not in the map are logged and skipped, including a terminated instance
				// already removed by an earlier refresh.
				if (engine == null) {
					Debug.log.out("AmazonEngineGroup.updateEngineStates - got result for unregistered instance: " + instanceId);
					continue;
				}
				// getAndSetDescription hands back the previous description, so the comparison
				// below uses the state from before this refresh.
				Instance oldDescription = engine.getAndSetDescription(instance);
				if (oldDescription == null || !Utils.equal(state, oldDescription.getState())) {
					CloudAccounts.log.out("engine "+ instanceId +" changed state from " + (oldDescription == null ? null : oldDescription.getState()) + " to " + instance.getState());
					listener.engineConfigurationStateChanged(engine);
				}
			}
		}
	}

	@Override
	public void terminateAllEngines(CloudEngineStateChangeListener listener) throws Exception {
		// Sends one synchronous termination request for all tracked engines. They stay in the map
		// until a later state refresh reports them terminated.
		if (_engines.isEmpty()) return;

		TerminateInstancesRequest request = new TerminateInstancesRequest().withInstanceIds(_engines.keySet());
		CloudAccounts.log.out("Requesting cloud instance shutdown: " + request.getInstanceIds());
		TerminateInstancesResult result = _connection.getConnection().terminateInstances(request);
		markTerminatedInstances(result, listener);
	}
	
	/**
	 * Records the termination state change on each engine named in the result and notifies the
	 * listener. Both the synchronous path and the batched task's success callback use it, and ids
	 * missing from the map are only logged.
	 */
	public void markTerminatedInstances(TerminateInstancesResult result, CloudEngineStateChangeListener listener) {
		for (InstanceStateChange change : result.getTerminatingInstances()) {
			String instanceId = change.getInstanceId();
			AmazonCloudEngineConfiguration engine = _engines.get(instanceId);
			if (engine == null) {
				CloudAccounts.log.out("terminated unexpected instance: " + instanceId);
				continue;
			}
			engine.setTerminationDescription(change);
			CloudAccounts.log.out("engine termination request successful: " + instanceId);
			listener.engineConfigurationStateChanged(engine);
		}
	}

	@Override
	public void discoverActiveEngines(EngineConfigurationManager manager) throws Exception {
		// Known launch recipes are indexed by id, so an instance whose image id matches one reuses
		// that recipe.
		Map<String, AmazonAMICloudMachineLaunchRecipe> amis = mapAmis(_connection.getCloudLaunchRecipes());
		final AmazonEC2 connection = _connection.getConnection();
		final DescribeInstancesRequest describeInstances = new DescribeInstancesRequest();
		List<Filter> filters = new ArrayList<Filter>(2);
		String keyName = _connection.getAccount().getSecurityKey();
		// Without a key name, every pending or running instance in the region is listed, not only
		// those launched with this account's key.
		if (keyName != null) {
			final Filter keyNameFilter = new Filter("key-name", Collections.singletonList(keyName));
			filters.add(keyNameFilter);
		}
		
		// limit to filters - starting and running instances
		final Filter statusFilter = new Filter("instance-state-code").withValues(new String[] { "0", "16"});
		// EC2 state codes 0 and 16 are pending and running, so stopped, stopping and terminated
		// instances are never discovered.
		filters.add(statusFilter);
		describeInstances.setFilters(filters);
		
		DescribeInstancesResult result = connection.describeInstances(describeInstances);
		addDiscoveredAmis(amis, result, manager);
		String nextToken;
		while ((nextToken = result.getNextToken()) != null && nextToken.length() > 0) {
			// Reuses the filtered request so that later pages keep the same filters.
			result = connection.describeInstances(describeInstances.withNextToken(nextToken));
			addDiscoveredAmis(amis, result, manager);
		}
	}

	/**
	 * A known image reuses its configured recipe. For an unknown image, a fresh recipe for this
	 * account is filled from the instance's tags, and the instance is skipped when retrieveTags
	 * returns false. Otherwise the recipe takes the instance's type and is marked public.
	 */
	private void addDiscoveredAmis(	Map<String, AmazonAMICloudMachineLaunchRecipe> amis, DescribeInstancesResult result, EngineConfigurationManager manager) {
		for (Reservation reservation : result.getReservations()) {
			for (Instance instance : reservation.getInstances()) {
				AmazonAMICloudMachineLaunchRecipe ami = amis.get(instance.getImageId());
				if (ami == null) {
					ami = new AmazonAMICloudMachineLaunchRecipe(_connection.getAccount().getInternalId());
					boolean use_instance = AmazonCloudEngineTags.retrieveTags(instance, ami);
					if (!use_instance) {
						continue;
					}
					ami.setInstanceType(instance.getInstanceType());
					ami.setPublic(true);
				}
				// The identifier pairs the instance id with this connection.
				AmazonCloudEngineConfiguration config = new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance, _connection), instance, ami);
				manager.addConfiguration(config);
				CloudAccounts.log.out("found a cloud engine: " + instance.getInstanceId() + ", state=" + config.getStatusDescription());
			}
		}
	}

	private static Map<String, AmazonAMICloudMachineLaunchRecipe> mapAmis(Collection<AmazonAMICloudMachineLaunchRecipe> publicAMIs) {
		// Capacity of twice the count keeps the map below the default load factor, so it never
		// resizes. A later recipe with the same id replaces an earlier one.
		Map<String, AmazonAMICloudMachineLaunchRecipe> m = new HashMap<String, AmazonAMICloudMachineLaunchRecipe>(publicAMIs.size()*2);
		for (AmazonAMICloudMachineLaunchRecipe knownAMI : publicAMIs) {
			m.put(knownAMI.getId(), knownAMI);
		}
		return m;
	}

	@Override
	public void addEngine(CloudEngineConfiguration engine) {
		// The cast throws ClassCastException for a non-EC2 configuration, and an engine of another
		// account is rejected. A second engine with the same instance id replaces the first.
		AmazonCloudEngineConfiguration amazon = (AmazonCloudEngineConfiguration) engine;
		if (!_connection.getAccount().equals(amazon.getAccount())) {
			throw new IllegalArgumentException("engine under wrong account");
		}
		_engines.put(amazon.getInstanceId(), amazon);
	}

	@Override
	public CloudAccountConfiguration getAccount() {
		return _connection.getAccount();
	}
	
	/* (non-Javadoc)
	 * @see com.aldelix.trainer.controller.engines.CloudEngineGroup#scheduleTermination(com.aldelix.trainer.controller.engines.CloudEngineConfiguration)
	 */
	@Override
	public void scheduleTermination(CloudEngineConfiguration config) {
		AmazonCloudEngineConfiguration amazon = (AmazonCloudEngineConfiguration) config;
		if (!getAccount().equals(amazon.getAccount())) {
			throw new IllegalArgumentException("engine associated to different account");
		}
		// Queues the id for the batched task instead of calling EC2 now. A repeat request for an
		// id still pending is ignored.
		_termination_scheduler.terminateInstance(amazon.getInstanceId());
	}

	/**
	 * Gathers termination requests for about 500 ms and sends them as one asynchronous request.
	 * All three methods lock the scheduler, so adding an id, checking the flag and draining the
	 * set never interleave. Because the task drains the set and clears the flag together, an id
	 * added after the drain schedules a new task. Example: ids b and a queued 100 ms apart go out
	 * together as [a, b].
	 */
	class TerminateInstancesScheduler {
		public synchronized boolean terminateInstance(String instanceId) {
			boolean added = _pending_instances.add(instanceId);
			if (added) {
				ensureScheduled();
			}
			
			return added;
		}

		private synchronized void ensureScheduled() {
			// At most one task is pending at a time, and ids added in the meantime go out with it.
			if (_scheduled) return;
		
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					final String[] instances = getInstancesAndResetScheduling();
					// Nothing was queued since the last drain, so no request is sent.
					if (instances.length == 0) return;
				
					_connection.getAsyncConnection().terminateInstancesAsync(
							new TerminateInstancesRequest(Arrays.asList(instances)), 
							new AsyncHandler<TerminateInstancesRequest, TerminateInstancesResult>() {

								@Override
								public void onSuccess(TerminateInstancesRequest request, TerminateInstancesResult result) {
									markTerminatedInstances(result, EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher());
								}

								@Override
								public void onError(Exception exception) {
									// On failure, each requested engine still in the map gets a
									// failure notification, and the ids are not queued again.
									CloudAccounts.log.out("engine termination request failed: " + StringUtils.printArray(instances), exception);
									CloudEngineStateChangeListener listener = EngineConfigurationManager.INSTANCE.getCloudEngineManager().getEngineEventDispatcher();
									for (String instance : instances) {
										AmazonCloudEngineConfiguration config = _engines.get(instance);
										if (config == null) continue;
										
										listener.engineConfigurationStateChangeFailed(config, exception);
									}
								}
					});	
				}
			};

			EngineConfigurationManager.INSTANCE.getCloudEngineManager()
				.getCloudEngineTaskSchedulingService().schedule(task, 500, TimeUnit.MILLISECONDS);
		
			// Set only after the task has been handed to the service.
			_scheduled = true;
		}

		synchronized String[] getInstancesAndResetScheduling() {
			String[] instances = _pending_instances.toArray(StringUtils.EMPTY_STRING_ARRAY);
			_pending_instances.clear();
			_scheduled = false;
			return instances;
		}

		private boolean _scheduled = false;
		/**
		 * Sorted set that drops duplicate ids.
		 */
		private final Set<String> _pending_instances = new TreeSet<String>();
	}

	final TerminateInstancesScheduler _termination_scheduler = new TerminateInstancesScheduler();
	final Map<String, AmazonCloudEngineConfiguration> _engines;
	final AmazonConnection _connection;
}
