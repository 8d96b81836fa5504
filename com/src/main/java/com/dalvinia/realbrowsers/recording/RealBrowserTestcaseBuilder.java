/*
 * Turns the stream of recorded browser events into a stepped testcase, one step at a time.
 * processEvent first stores each event in the recording. Events from the recording start page go
 * to a separate handler. Other events pass through the page-transition watcher and keystroke
 * aggregator, and then the event type is mapped to at most one step. insertStep lets the
 * think-time, iframe and metrics helpers see the event before addStep places the step at top level
 * or inside the current compound step. ThinkTimeRecorder holds a reference back to this builder
 * and calls hasSteps and addStep itself, so its steps land in the same testcase, interleaved with
 * recorded ones.
 */
package com.dalvinia.realbrowsers.recording;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.realbrowsers.model.actions.BackAction;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.ReturnToPreviousWindowAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.actions.SwitchToNewWindowAction;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.ElementClickableCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementExistsCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementSelectedCondition;
import com.dalvinia.realbrowsers.model.conditions.ElementVisibleCondition;
import com.dalvinia.realbrowsers.model.conditions.comparison.BinaryComparisons;
import com.dalvinia.realbrowsers.model.conditions.comparison.ComparisonCondition;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.LocatorSuggestions;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseModificationBuilder;
import com.dalvinia.realbrowsers.recording.events.BrowserEventType;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;
import com.dalvinia.realbrowsers.recording.events.InputType;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.realbrowsers.recording.events.VerifyType;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.BrowserDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.browser.BrowserSources;
import com.dalvinia.trainer.playback.datasource2.browser.ElementLocatorDataSource;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomAttributeText;
import com.dalvinia.trainer.playback.datasource2.browser.GetDomElementText;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collections;

/**
 * processEvent() is called for every recorded browser event.
 * The goal is to build a testcase one step at a time.
 */
public class RealBrowserTestcaseBuilder
{
	/**
	 * Field initializers run before this body, so _recording is already non-null when handed to
	 * the testcase. The helpers are built last because they receive this builder while it is still
	 * being constructed.
	 */
	public RealBrowserTestcaseBuilder()
	{
		_testcase = new SteppedTestcase(new ArrayList<Step>(), null);
		_testcase.setRecording(_recording);
		_think_time_recorder = new ThinkTimeRecorder(this);
		_key_aggregator = new KeystrokeAggregator(this);
		_iframe_detector = new IframeDetector(this);
		_page_transition_watcher = new PageTransitionWatcher(this);
	}

	public void processEvent(RecordedBrowserEvent event)
	{
		if(_debug_events)
		{
			Debug.log.out("RealBrowserTestcaseBuilder.processEvent(): " + event.event_source);
		}
		// Every event is kept in the recording, including start-page events and events that
		// produce no step.
		_recording.addEvent(event);
		// Events from the recording start page never reach the transition watcher, keystroke
		// aggregator or step mapping; only the start-URL form on that page is handled.
		if(event.url != null && event.url.endsWith("RealBrowserRecording.html"))
		{
			processRecordingPageEvent(event);
			return;
		}
		_page_transition_watcher.handleEvent(event);
		Step step = null;
		try
		{
			_key_aggregator.handleEvent(event);
			if(_debug_page_state && event.transitionType != null)
			{
				Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - event.type=" + event.type);
				Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - transitionType=" + event.transitionType);
				if(event.transitionQualifiers != null && event.transitionQualifiers.size() > 0)
				{
					for(String qualifier : event.transitionQualifiers)
					{
						Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - transitionQualifiers=" + qualifier);
					}
				}
			}
			// At most one step comes from this switch. Unmatched types such as onBeforeNavigate
			// leave step null, so nothing is inserted for them.
			switch(event.type)
			{
			case onBeforeNavigate:
				// Remembered so that a later onCommitted can record the URL requested at the start
				// of navigation instead of the committed one.
				_onbeforenavigate_url = event.url;
				break;
			case onCommitted:
				// A detected back-button press takes priority, so no goto step or metrics call
				// happens for that commit.
				Step go_back_step = _back_button_detector.checkForBackButtonPress(event);
				if(go_back_step != null)
				{
					step = go_back_step;
					break;
				}
				_metrics_enabler.urlCompleted(event.url);
				if(!_first_navigation_recorded && event.transitionType.equals("link")
						|| event.transitionType.equals("typed") || event.transitionType.equals("auto_bookmark") || event.transitionType.equals("generated") || event.transitionType.equals("keyword"))
				{
					// Falls back to the committed URL when no onBeforeNavigate has been seen yet.
					String original_url = _onbeforenavigate_url;
					if(original_url == null)
                    {
                        original_url = event.url;
                    }
					// The URL is stored as bytes in the platform default charset, as
					// String.getBytes() does.
					step = new SingleActionStep(new GotoUrlAction(new FixedValueSource(original_url.getBytes())));
					step.setMetricsEnabled(true);
					_first_navigation_recorded = true;
				}
                break;
			case click:
				// Clicks on elements that report themselves invisible produce no step.
				if(event.getElement().isVisible())
				{
					step = processClickEvent(event);
				}
				break;
			case change:
				if(event.getElement().isVisible())
				{
					step = processChangeEvent(event);
				}
				break;
			case back:
				step = new SingleActionStep(new BackAction());
				break;
			case open_window:
				step = new SingleActionStep(new SwitchToNewWindowAction());
				break;
			case close_window:
				step = new SingleActionStep(new ReturnToPreviousWindowAction());
				break;
			case add_verify:
				// Each branch compares verify_type to an enum constant's name, so the string must
				// match that name exactly. An unknown type only logs and leaves step null.
				if(event.verify_type.equals(VerifyType.page_title.name()))
				{
					step = new SingleActionStep(new VerifyAction(new ComparisonCondition(BinaryComparisons.EQUAL, BrowserSources.TITLE, new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.title))));
				}
				else if(event.verify_type.equals(VerifyType.page_url.name()))
				{
					step = new SingleActionStep(new VerifyAction(new ComparisonCondition(BinaryComparisons.EQUAL, BrowserSources.URL, new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.url))));
				}
				else if(event.verify_type.equals(VerifyType.element_text.name()))
				{
					String text = event.target_element.text;
					// When the element has no text but a non-empty value, as with a filled-in
					// input, the check reads the value attribute instead of the element text.
					if((text == null || text.length() == 0) && event.target_element.value != null && event.target_element.value.length() > 0) //if there is no text, get the value
					{
						step = new SingleActionStep(new VerifyAction(new ComparisonCondition(BinaryComparisons.EQUAL, new BrowserDataSource(DataSourceInitializer.createUserInitiatedContext(), new ElementLocatorDataSource(buildLocator(event.target_element), new GetDomAttributeText(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "value")))), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.getElement().value))));
					}
					else
					{
						step = new SingleActionStep(new VerifyAction(new ComparisonCondition(BinaryComparisons.EQUAL, new BrowserDataSource(DataSourceInitializer.createUserInitiatedContext(), new ElementLocatorDataSource(buildLocator(event.target_element), GetDomElementText.TEXT)), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), text))));
					}
				}
				else if(event.verify_type.equals(VerifyType.element_exists.name()))
				{
					step = new SingleActionStep(new VerifyAction(new ElementExistsCondition(buildLocator(event.target_element))));
				}
				else if(event.verify_type.equals(VerifyType.element_visible.name()))
				{
					step = new SingleActionStep(new VerifyAction(new ElementVisibleCondition(buildLocator(event.target_element))));
				}
				else if(event.verify_type.equals(VerifyType.element_clickable.name()))
				{
					step = new SingleActionStep(new VerifyAction(new ElementClickableCondition(buildLocator(event.target_element))));
				}
				else if(event.verify_type.equals(VerifyType.selection_on_page.name()))
				{
					// Uses CONTAINS, so the selection only needs to appear somewhere in the page
					// text, unlike selection_equals_element below, which needs an exact match.
					step = new SingleActionStep(new VerifyAction(new ComparisonCondition(BinaryComparisons.CONTAINS, BrowserSources.TEXT_ON_PAGE, new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text))));
				}
				else if(event.verify_type.equals(VerifyType.selection_in_element.name()))
				{
					step = new SingleActionStep(new VerifyAction(new ComparisonCondition(BinaryComparisons.CONTAINS, new ElementLocatorDataSource(buildLocator(event.target_element), GetDomElementText.TEXT), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text))));
				}
				else if(event.verify_type.equals(VerifyType.selection_equals_element.name()))
				{
					step = new SingleActionStep(new VerifyAction(new ComparisonCondition(BinaryComparisons.EQUAL, new ElementLocatorDataSource(buildLocator(event.target_element), GetDomElementText.TEXT), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.verify_text))));
				}
				else if(event.verify_type.equals(VerifyType.field_value.name()))
				{
					step = new SingleActionStep(new VerifyAction(new ComparisonCondition(BinaryComparisons.EQUAL, new ElementLocatorDataSource(buildLocator(event.target_element), new GetDomAttributeText(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "value"))), new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), event.getElement().value))));
				}
				else if(event.verify_type.equals(VerifyType.field_selected.name())
						|| event.verify_type.equals(VerifyType.field_not_selected.name()))
				{
					ElementSelectedCondition condition = new ElementSelectedCondition(buildLocator(event.target_element));
					// A single condition type serves both verify types; for field_not_selected it
					// is inverted, so the check passes when the element is not selected.
					condition.setInverted(event.verify_type.equals(VerifyType.field_not_selected.name()));
					step = new SingleActionStep(new VerifyAction(condition));
				}
				else
				{
					Debug.log.out("RealBrowserTestcaseBuilder.processEvent() - Unsupported verification type: " + event.verify_type);
				}
				break;
			default:
				break;
			}
		}
		catch(UnsupportedEventException e)
		{
			Debug.log.out("RealBrowserTestcaseBuilder.processChangeEvent() - unable to build step for event:\n" + e.getEvent(), e);
		}
		// Reached after a caught UnsupportedEventException too, but step is still null then, so
		// nothing is inserted.
		if(step != null)
		{
			insertStep(event, step);
		}
	}
    
	/**
	 * Forms a two-event protocol: a change on the field named user_site stores its value, and a
	 * later click on the element with id go turns the stored value into the first goto step.
	 */
	private void processRecordingPageEvent(RecordedBrowserEvent event)
	{
		if(event.type.equals(BrowserEventType.change) && "user_site".equals(event.target_element.attributes.get("name")))
		{
			_starting_url = event.target_element.value;
		}
		if(event.type.equals(BrowserEventType.click) && "go".equals(event.target_element.attributes.get("id")))
		{
			// A go click before any user_site change records nothing.
			if(_starting_url == null)
			{
				return;
			}
			if(!_starting_url.startsWith("http")) //assume http when the url doesn't start with it
			{
				_starting_url = "http://" + _starting_url;
			}
			insertStep(event, new SingleActionStep(new GotoUrlAction(new FixedValueSource(_starting_url.getBytes()))));
			// Marks the first navigation as recorded, which the onCommitted branch checks when
			// deciding whether to add a goto step.
			_first_navigation_recorded = true;
		}
	}
	
	/**
	 * Order matters here. The think-time recorder runs before addStep, so any pause step it adds
	 * lands just ahead of this step. The recorded event id links the step back to its event in the
	 * recording.
	 */
	void insertStep(RecordedBrowserEvent event, Step step)
	{
		_think_time_recorder.handleEvent(event);
		_iframe_detector.handleEvent(event);
		_metrics_enabler.handleEvent(event, step);
		step.setRecordedEventId(event.getId());
		addStep(step);
		_testcase.bringUserAttentionToSteps(Collections.singleton(step));
	}

	private SingleActionStep processClickEvent(RecordedBrowserEvent event)
	{
		// A click on an option becomes a selection on its parent select, using the option's text
		// as the value to choose.
		if(ElementTag.OPTION.equals(event.getElement().getTagName()))
		{
			return new SingleActionStep(new SelectOptionAction(buildLocator(event.target_element.parentElement), new FixedValueSource(DataSourceInitializer.createAutomaticContext(), event.target_element.text)));
		}
		else if(ElementTag.SELECT.equals(event.getElement().getTagName()))
		{
			return new SingleActionStep(new ClickElementAction(buildLocator(event.target_element)));
		}
		else
		{
			return new SingleActionStep(new ClickElementAction(buildLocator(event.target_element)));
		}
	}

	private Step processChangeEvent(RecordedBrowserEvent event) throws UnsupportedEventException
	{
		// Text inputs record their final value as one enter-text step.
		if(InputType.isTextInput(event.getElement()))
		{
			return new SingleActionStep(new EnterTextAction(buildLocator(event.target_element), event.getElement().value));
		}
		else if(ElementTag.SELECT.equals(event.getElement().getTagName()))
		{
			// Multi-select changes produce no step.
			if(event.getElement().hasAttribute("multiple"))
			{
				return null; //do nothing for multiselects.
			}
			else
			{
				return new SingleActionStep(new SelectOptionAction(buildLocator(event.target_element), new FixedValueSource(DataSourceInitializer.createAutomaticContext(), event.getElement().getSelectedOption().text)));
			}
		}
		else
		{
			// Any other element type yields null, and processEvent then inserts nothing.
			return null;
		}
	}
	
	private String findNonBlankElementText(Element element)
	{
		String result = element.text;
		Element parent = element;
		while((result == null || result.length() == 0) && parent.parentElement != null)
		{
			parent = parent.parentElement;
			result = parent.text;
		}
        if(result == null)
        {
            result = "";
        }
		return result;
	}

	/**
	 * Always uses the first suggested locator, so the suggestion list must not be empty.
	 */
	ElementLocator buildLocator(Element element)
	{
		return LocatorSuggestions.suggestLocators(element).get(0);
	}
	
	public SteppedTestcase getTestcase()
	{
		return _testcase;
	}

	public void finishRecording()
	{
		_metrics_enabler.finishRecording();
	}

	/**
	 * The staged step is not added yet; addStep adds it lazily just before the next real step.
	 */
	public void stageCompoundStep(Step compound_step)
	{
		_staged_compound_step = compound_step;
	}
	
	public void addStep(Step step)
	{
		// Once a staged compound step is added, its id becomes the target for every later step.
		// Each new staging replaces that target.
		if(_staged_compound_step != null)
		{
    		_testcase.addStep(_staged_compound_step);
    		_current_compound_step_id = _staged_compound_step.toStepID();
    		_staged_compound_step = null;
		}
		if(step instanceof CompoundStep)
		{
			// A compound step passed here directly is dropped after logging, and _last_step_added
			// is left unchanged.
			Debug.log.out("RealBrowserTestcaseBuilder.addStep() - compound steps should be staged, not added.");
		}
		else
		{
			if(_current_compound_step_id == null)
			{
				_testcase.addStep(step);
			}
			else
			{
				// Appending inside a compound step goes through a modification builder and a
				// commit, rather than a direct add on the testcase.
				SteppedTestcaseModificationBuilder builder = _testcase.newModificationBuilder();
				builder.find(_current_compound_step_id).modifyStructure(Modifications.append(Steps.toSteps(Collections.singleton(step))));
				_testcase.commit(builder);
			}
			_last_step_added = step;
		}
	}
	
	/**
	 * Check if the testcase has steps.  The first step
	 * is not considered when checking the contents of the testcase.
	 * 
	 * @return true, when the testcase contains more than one step, false otherwise.
	 */
	public boolean hasSteps()
	{
		return _testcase.getChildSteps().size() > 1;
	}
	
	public Step getLastStep()
	{
		return _last_step_added;
	}
	
	/**
	 * Set by the first goto step, from either onCommitted or the start-page form; nothing in this
	 * class clears it.
	 */
	private boolean _first_navigation_recorded = false;
	private ThinkTimeRecorder _think_time_recorder;
	private KeystrokeAggregator _key_aggregator;
	private BackButtonDetector _back_button_detector = new BackButtonDetector();
	private IframeDetector _iframe_detector;
	private MetricsEnabler _metrics_enabler = new MetricsEnabler();
	private PageTransitionWatcher _page_transition_watcher;
    private String _starting_url = null;
    private String _onbeforenavigate_url = null;
	private RealBrowserRecording _recording = new RealBrowserRecording();
	private SteppedTestcase _testcase;
	private Step _last_step_added = null;
	/**
	 * Held until the next addStep call so that an empty compound step is never added.
	 */
	private Step _staged_compound_step = null;
	/**
	 * Null while steps go to the top level of the testcase.
	 */
	private StepID _current_compound_step_id = null;

	//---- DEBUG PROPERTIES ----//
	protected static boolean _debug_events = DebugProperties.getDebugState("RealBrowserTestcaseBuilder.debug_event");
	protected static boolean _debug_page_state = DebugProperties.getDebugState("RealBrowserTestcaseBuilder.debug_page_state");
}
