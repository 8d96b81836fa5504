package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.DoNothingAction;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseModificationBuilder;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Detect when the page has transitioned after the last step, to help split
 * up the recorded script into steps in a natural way
 */
public class PageTransitionWatcher
{
	public PageTransitionWatcher(RealBrowserTestcaseBuilder builder_ )
	{
		_builder = builder_;
	}
	
	public void handleEvent( RecordedBrowserEvent event_ )
	{
		// Only the builder's most recent step is checked, so a DoNothing step suppresses every
		// following transition.
		Step last_step = _builder.getLastStep();
		
		// Page transitions following DoNothing actions are not tracked.
		if( last_step instanceof SingleActionStep )
		{
			SingleActionStep sas = (SingleActionStep) last_step;
			if (sas.getAction() instanceof DoNothingAction )
			{
				return;
			}
		}


		if (BrowserEventType.onLoad.equals(event_.type))
		{
			// Extension pages are the browser's own, not the site under test, so they never start
			// a step.
			if( ! event_.url.startsWith("chrome-extension:") )
			{
				// A new step starts when either URL or title changes, so a title change on the
				// same URL also splits.
				if( !event_.url.equals(_last_url) || ! Objects.equals(event_.title, _last_title) )
				{
					// Not a chrome extension page. New URL! Start a step here for this page
					CompoundStep step = new CompoundStep();
					setStepTitle(step,event_);
					_builder.stageCompoundStep(step);
					_last_url = event_.url; // officially we have transitioned to this URL
					_last_title = event_.title;
				}
			}
		}
	}
	
	private void setStepTitle( Step step_, RecordedBrowserEvent event_ )
	{
		/*
		 * The step name comes from the title of the page (if not null) or the URL if null.
		 * Repeated names get a number appended.
		 */
		String title;
		if( event_.title != null )
		{
			title = event_.title;
		}
		else
		{
			title = event_.url;
		}
		TitleCounter counter = _title_to_step_map.get(title);
		if( counter == null )
		{
			// New title. Register it and bounce
			counter = new TitleCounter(step_);
			_title_to_step_map.put(title,counter);
			step_.setCustomDescription(title);
		}
		else
		{
			// Only on the second use of a title is the first step renamed to "[1]"; later repeats
			// just number on, e.g. "Home [2]", "Home [3]".
			if( counter._number == 1 )
			{
				/*
				 *  This will be the 2nd page with the same name. So go back and rename the first.
				 */
				final String new_title = getNumberedTitle(title,1);
				SteppedTestcaseModificationBuilder mod_builder = _builder.getTestcase().newModificationBuilder();
				// The first step is already in the testcase, so it is replaced with a renamed copy
				// through a committed modification rather than edited in place.
				mod_builder.find(counter._first_step).modify(new Modification<Step>(){
					@Override
					public Step modify(Step cur_step_) {
						Step new_step = SerializationUtils.copy(cur_step_);
						new_step.setCustomDescription(new_title);
						return new_step;
					}});
				_builder.getTestcase().commit(mod_builder);
				// Cleared since the first step is renamed only once.
				counter._first_step = null;
			}
			counter._number++;
			step_.setCustomDescription(getNumberedTitle(title,counter._number));
		}
	}
	
	private String getNumberedTitle( String title_, int number_ )
	{
		return title_ + " [" + number_ + "]";
	}
	
	private Map<String,TitleCounter> _title_to_step_map = new HashMap<>();
	/** The last URL for which we created a compound step */
	private String _last_url = null;
	/** The last title for which we created a compound step */
	private String _last_title = null;
	
	private RealBrowserTestcaseBuilder _builder;
	
	/**
	 * Counts steps sharing a page title; _first_step is kept only until that step has been
	 * renamed.
	 */
	class TitleCounter
	{
		TitleCounter( Step first_step_ )
		{
			_first_step = first_step_;
		}
		int _number = 1;
		Step _first_step;
	}
}
