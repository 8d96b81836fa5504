/*
 * Adds a think-time step for each pause of at least 50 ms between consecutive events it is handed.
 * It only does so once the testcase has more than one step, and never directly before a
 * verification.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.util.Duration;

public class ThinkTimeRecorder
{
	public ThinkTimeRecorder(RealBrowserTestcaseBuilder builder)
	{
		_builder = builder;
	}
	
	public void handleEvent(RecordedBrowserEvent event)
	{
		if(_builder.hasSteps() && !event.type.equals(BrowserEventType.add_verify)) //no think time before verifications
		{
			long thinkTime = event.time - _last_time;
			// Example: events at 1000 and 1200 ms give a 200 ms think step, while events at 1000
			// and 1030 ms give none.
			if(thinkTime >= MINIMUM_THINK_TIME)
			{
				_builder.addStep(new SingleActionStep(new ThinkAction(new Duration(thinkTime, Duration.Unit.MILLISECONDS))));
			}
		}
		// Updated for every handled event, including skipped verifications, so the next pause is
		// measured from this event.
		_last_time = event.time;
	}
	
	private static final int MINIMUM_THINK_TIME = 50;
	
	private long _last_time = -1;
	private RealBrowserTestcaseBuilder _builder;
}
