package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.xpath.RawXPathBuilder;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

/**
 * Aggregate key strokes that go into a text box into an "enter text" action
 */
public class KeystrokeAggregator
{
	public KeystrokeAggregator(RealBrowserTestcaseBuilder builder_)
	{
		_builder = builder_;
	}

	/**
	 * Will add an EnterTextAction as needed
	 * 
	 * @param event_
	 */
	public void handleEvent(RecordedBrowserEvent event_)
	{
		if (BrowserEventType.keypress.equals(event_.type))
		{
			processKeyPress(event_);
		}
		else
		{
			finalizeAggregatedKeys(event_);
		}
	}

	/**
	 * Keys for the same element accumulate into one string; a key on a different element first
	 * flushes the previous batch.
	 */
	private void processKeyPress(RecordedBrowserEvent event_)
	{
		if (_first_aggretation_event != null)
		{
			// The element identity comes from the first event of the batch, so all keys are
			// compared with where typing began.
			RecordedElementId first_key_el_id = new RecordedElementId(_first_aggretation_event, _first_aggretation_event.target_element);
			RecordedElementId this_key_el_id = new RecordedElementId(event_, event_.target_element);
			if (!first_key_el_id.equals(this_key_el_id))
			{
				finalizeAggregatedKeys(event_);
			}
		}
		if (_first_aggretation_event == null)
		{
			_first_aggretation_event = event_;
			_aggregated_keys = event_.pressed_key;
		}
		else
		{
			_aggregated_keys += event_.pressed_key;
		}
	}

	/**
	 * Any non-keypress event flushes the batch; calling with nothing pending does nothing.
	 */
	private void finalizeAggregatedKeys(RecordedBrowserEvent event_)
	{
		if (_first_aggretation_event == null)
		{
			return;
		}
		if( BrowserEventType.change.equals(event_.type) )
		{
			// A change event discards the aggregated keys without adding an EnterText step
			_aggregated_keys = null;
			_first_aggretation_event = null;
			return;
		}
		if( BrowserEventType.click.equals(event_.type ) )
		{
			// Did we click on the same input element that just got some keys entered?
			RawXPathBuilder xpb_1 = new RawXPathBuilder();
			String this_event_xpath = xpb_1.getXPath(event_.target_element).getXPath();
			RawXPathBuilder xpb_2 = new RawXPathBuilder();
			String last_event_xpath = xpb_2.getXPath(_first_aggretation_event.target_element).getXPath();
			// Elements are compared by raw XPath, so identical XPaths count as the same field.
			if( this_event_xpath.equals(last_event_xpath) )
			{
				// Clicking on the field where the text was just typed: discard the keys
				_aggregated_keys = null;
				_first_aggretation_event = null;
				return;
			}
		}
		ElementLocator locator = _builder.buildLocator(_first_aggretation_event.target_element);

		SingleActionStep step = new SingleActionStep( new EnterTextAction( locator, _aggregated_keys ) );
		// The step goes at the position of the first keystroke, not at the end, so it comes before
		// steps recorded while typing.
		_builder.insertStep(_first_aggretation_event, step);
		_aggregated_keys = null;
		_first_aggretation_event = null;
	}

	private String _aggregated_keys = null;
	private RecordedBrowserEvent _first_aggretation_event = null;

	private RealBrowserTestcaseBuilder _builder;
}
