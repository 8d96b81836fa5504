/*
 * Holds the current LoadtestStatus and notifies registered LoadtestStatusChangeListeners through a
 * MethodDispatcher proxy. Each update copies the current status, changes some fields and passes
 * the copy to setStatus. Updates come from controller status polling in update and from test plan
 * step events.
 */
package com.peltanor.controller;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.util.DateUtil;
import com.peltanor.controller.client.ControllerState;
import com.peltanor.controller.client.ControllerStatus;
import com.peltanor.controller.client.LoadtestStatus;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;

public class LoadtestStatusContainer implements ILiveTestPlanListener
{
	public LoadtestStatus getStatus()
	{
		return _status;
	}
	
	/**
	 * Replaces the dispatcher itself, so listeners added before a reset no longer receive
	 * notifications.
	 */
	public void reset()
	{
		_listener_manger = new MethodDispatcher(LoadtestStatusChangeListener.class);
		_listener = (LoadtestStatusChangeListener) MethodDispatcher.getImplementation(_listener_manger);
		_status = new LoadtestStatus();
	}
	
	public void setStatus(LoadtestStatus status)
	{
		// Listeners are notified only when the new status differs by equals, so repeated identical
		// updates are silent.
		if (! status.equals(_status))
		{
			_status = status;
			_listener.statusChanged(status);
		}
	}

	public void update(ControllerStatus controller_status, LoadtestController loadtest)
	{
		LoadtestStatus status = new LoadtestStatus(_status);
		// Time texts are filled only while the test is running. In any other state both are
		// blanked.
		if (controller_status.getState().equals(ControllerState.RUNNING_TEST))
		{
			LoadtestResult loadtest_results = loadtest.getTestResult();
			if (loadtest_results == null)
			{
				status.setTimeElapsedText("");
			}
			else
			{
				String elapsed = DateUtil.toDurationString(loadtest_results.getDuration(),1);
				status.setTimeElapsedText(elapsed);
			}

			/**
			 * get the estimated duration of this loadtest based on the load profile.
			 */
			TestDurationConfiguration duration = loadtest.getTestDurationConfiguration();
			if (duration == null)
			{
				status.setTimeDurationText("");
			}
			else
			{
				if (loadtest_results == null)
				{
					status.setTimeDurationText("");
				}
				else
				{
					Duration estimated = duration.getEstimatedDuration(loadtest_results.getLoadProfile());
					if (estimated == null)
					{
						/**
						 * no estimate available; use the configured playback duration.
						 */
						estimated = new Duration(SystemProperties.getInstance().getPlaybackDuration(),Duration.Unit.MINUTES);
					}
					String duration_text = DateUtil.toDurationString(estimated.toMilliSeconds(), 1);
					status.setTimeDurationText(duration_text);
				}
			}
		}
		else
		{
			status.setTimeElapsedText("");
			status.setTimeDurationText("");
		}
		setStatus(status);
	}

	@Override
	public void testPlanStepProgress(EventType type, IHumanReadableTestPlanStep step)
	{
		LoadtestStatus status = new LoadtestStatus(_status);
		switch (type)
		{
			case STEP_IN_PROGRESS:
				/**
				 * time until next step is calculated only relative to this step
				 */
				long msUntil = step.getStartTimeMillis() + step.getDurationMillis() + (LoadtestController.getInstance().getStartTime() - System.currentTimeMillis());
				if (msUntil < 1000L)
				{
					status.setTimeToNextStepText("...");
				}
				else
				{
					status.setTimeToNextStepText(DateUtil.toDurationString(msUntil,1));
				}
				status.setCurrentStepName(step.getName());
				break;
				
			case STEP_UPCOMMING:
				status.setNextStepName(step.getName());
				break;

			default:
				break;
		}
		setStatus(status);
	}
	
	public void addLoadtestStatusChangeListener(LoadtestStatusChangeListener listener)
	{
		_listener_manger.addTarget(listener);
	}
	
	public void removeLoadtestStatusChangeListener(LoadtestStatusChangeListener listener)
	{
		_listener_manger.removeTarget(listener);
	}
	
	private MethodDispatcher _listener_manger = new MethodDispatcher(LoadtestStatusChangeListener.class);
	protected LoadtestStatusChangeListener _listener = (LoadtestStatusChangeListener) MethodDispatcher.getImplementation(_listener_manger);
	LoadtestStatus _status = new LoadtestStatus();
}
