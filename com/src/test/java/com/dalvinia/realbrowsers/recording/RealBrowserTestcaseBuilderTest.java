package com.dalvinia.realbrowsers.recording;

import static org.junit.Assert.assertEquals;

import com.dalvinia.realbrowsers.model.actions.BrowserAction;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Feeds recorded browser events, as the recorder receives them (JSON), to the testcase builder and
 * checks the steps it makes.
 */
public class RealBrowserTestcaseBuilderTest
{
	/**
	 * Every event built by key() and on() comes from this URL.
	 */
	private static final String PAGE = "http://127.0.0.1/a";

	/** A form with id "f" holding inputs q and r, a button "Go" and a select. */
	private static final String FORM = "\"parentElement\":{\"tagName\":\"form\",\"attributes\":{\"id\":\"f\"},\"children\":["
		+ "{\"tagName\":\"input\",\"attributes\":{\"name\":\"q\"}},"
		+ "{\"tagName\":\"input\",\"attributes\":{\"name\":\"r\",\"type\":\"text\"}},"
		+ "{\"tagName\":\"button\",\"attributes\":{\"id\":\"go\"},\"text\":\"Go\"}]}";
	/**
	 * An input has only a name, so it is located by FieldNameLocator. The button has an id, so it
	 * gets ElementIdLocator go. "index" is the element's position among the form's children.
	 */
	private static final String Q = "{\"tagName\":\"input\",\"attributes\":{\"name\":\"q\"},\"index\":0," + FORM + "}";
	private static final String R = "{\"tagName\":\"input\",\"attributes\":{\"name\":\"r\",\"type\":\"text\"},\"index\":1," + FORM + "}";
	private static final String GO = "{\"tagName\":\"button\",\"attributes\":{\"id\":\"go\"},\"text\":\"Go\",\"index\":2," + FORM + "}";

	/**
	 * Each call starts a fresh builder. finishRecording is not called here, so a test that checks
	 * metrics on the last step must call it itself.
	 */
	private static final RealBrowserTestcaseBuilder feed(String... events) throws Exception
	{
		RealBrowserTestcaseBuilder builder = new RealBrowserTestcaseBuilder();
		for (String e : events)
			builder.processEvent(RecordedBrowserEvent.parseEvent(e));
		return builder;
	}

	/** Events 10 ms apart, so no think time is recorded between them. */
	private static long _time = 1000;

	private static String event(String type, String url, String more)
	{
		// _time is static, so it keeps growing across tests. Within one feed, events are always
		// exactly 10 ms apart.
		_time += 10;
		// document_id is always 1; the frame test replaces it to mark events from another
		// document.
		return "{\"type\":\"" + type + "\",\"url\":\"" + url + "\",\"time\":" + _time + ",\"document_id\":1" + (more == null ? "" : "," + more) + "}";
	}

	private static String key(String element, String k)
	{
		return event("keypress", PAGE, "\"pressed_key\":\"" + k + "\",\"target_element\":" + element);
	}

	private static String on(String type, String element)
	{
		return event(type, PAGE, "\"target_element\":" + element);
	}

	private static String commit(String url, String transition, String qualifiers)
	{
		return event("onCommitted", url, "\"transitionType\":\"" + transition + "\"" + (qualifiers == null ? "" : ",\"transitionQualifiers\":[\"" + qualifiers + "\"]"));
	}

	/** The leaf steps in order, each as "Action[locator value]:text". */
	private static List<String> steps(RealBrowserTestcaseBuilder builder)
	{
		List<String> out = new ArrayList<String>();
		describe(builder.getTestcase().getChildSteps(), out);
		return out;
	}

	private static void describe(List<Step> steps, List<String> out)
	{
		for (Step step : steps)
		{
			// Page groups are flattened, so only leaf steps are listed.
			if (step instanceof CompoundStep)
			{
				describe(step.getChildSteps(), out);
				continue;
			}
			BrowserAction action = step.getAction();
			// For example, GotoUrlAction becomes "GotoUrl".
			String text = action.getClass().getSimpleName().replace("Action", "");
			ElementLocator locator = null;
			if (action instanceof ElementAction)
				locator = ((ElementAction)action).getLocator();
			if (locator != null)
				text += "[" + locator.getClass().getSimpleName() + " " + content(((ElementLocatorWithSingleDatasource)locator).getDatasource()) + "]";
			if (action instanceof EnterTextAction)
				text += ":" + content(((EnterTextAction)action).getSource());
			if (action instanceof SelectOptionAction)
				text += ":" + content(((SelectOptionAction)action).getSource());
			if (action instanceof GotoUrlAction)
				text += ":" + content(((GotoUrlAction)action).getSource());
			out.add(text);
		}
	}

	private static String content(Object source)
	{
		// Only fixed values are supported here; any other source throws ClassCastException.
		return ((FixedValueSource<?>)source).getContent();
	}

	/**
	 * Keys on one field make one text entry, a key on another field starts a new one, and another
	 * event ends typing; a change event or a click back into the same field drops the keys (the
	 * change itself records the field's whole value).
	 */
	@Test
	public void keystrokesAggregatePerField() throws Exception
	{
		RealBrowserTestcaseBuilder builder = feed(key(Q, "h"), key(Q, "i"), key(R, "x"), on("click", GO));
		assertEquals(Arrays.asList("EnterText[FieldNameLocator q]:hi", "EnterText[FieldNameLocator r]:x", "ClickElement[ElementIdLocator go]"), steps(builder));

		// The change event carries Q with value "abc", which replaces the keys "ab". The key "y"
		// on r is then dropped by the click back into r.
		builder = feed(key(Q, "a"), key(Q, "b"), event("change", PAGE, "\"target_element\":" + Q.replace("{\"tagName\"", "{\"value\":\"abc\",\"tagName\"")),
			key(R, "y"), on("click", R));
		assertEquals(Arrays.asList("EnterText[FieldNameLocator q]:abc", "ClickElement[FieldNameLocator r]"), steps(builder));
	}

	/**
	 * A committed forward_back navigation to the previous or next URL of the history is recorded
	 * as back or forward; other navigations make the history (a new one after going back drops the
	 * forward entries). A link navigation makes a goto step only as the first navigation.
	 */
	@Test
	public void backAndForwardFollowTheHistory() throws Exception
	{
		String a = "http://127.0.0.1/a", b = "http://127.0.0.1/b", c = "http://127.0.0.1/c";
		// Walkthrough: a gives the first goto, and the link to b makes no step. Then a, b, a give
		// back, forward, back. Typed c gives a goto and drops b, leaving history a, c. So b makes
		// no step, a is back and c is forward.
		RealBrowserTestcaseBuilder builder = feed(commit(a, "link", null), commit(b, "link", null), commit(a, "link", "forward_back"),
			commit(b, "link", "forward_back"), commit(a, "link", "forward_back"), commit(c, "typed", null), commit(b, "link", "forward_back"),
			commit(a, "link", "forward_back"), commit(c, "link", "forward_back"));
		assertEquals(Arrays.asList("GotoUrl:" + a, "Back", "Forward", "Back", "GotoUrl:" + c,
			// b was dropped from the history by c, so going "back" to b makes no step
			"Back", "Forward"), steps(builder));
	}

	/**
	 * Going back before any page was committed (e.g. back from the start page) is no back step:
	 * the page reached is the first navigation.
	 */
	@Test
	public void backBeforeAnyNavigationIsNoBackStep() throws Exception
	{
		// With no history, the forward_back commit of a counts as the first navigation.
		RealBrowserTestcaseBuilder builder = feed(commit("http://127.0.0.1/a", "link", "forward_back"), commit("http://127.0.0.1/b", "typed", null));
		assertEquals(Arrays.asList("GotoUrl:http://127.0.0.1/a", "GotoUrl:http://127.0.0.1/b"), steps(builder));
	}

	/**
	 * An event in an iframe with a src selects the frame by its src once; an event back in the page
	 * selects the default frame again.
	 */
	@Test
	public void framesAreEnteredAndLeft() throws Exception
	{
		String frame = "http://127.0.0.1/frame.html";
		String in_frame = "\"iframe\":true,\"target_element\":" + GO;
		// Both frame events use document_id 7, which differs from the page's 1. Only the first one
		// selects the frame. The final click from document 1 returns to the default frame.
		RealBrowserTestcaseBuilder builder = feed(event("click", frame, in_frame).replace("\"document_id\":1", "\"document_id\":7"),
			event("click", frame, in_frame).replace("\"document_id\":1", "\"document_id\":7"), on("click", GO));
		assertEquals(Arrays.asList("SelectFrame[ElementXPathLocator //iframe[@src=\"" + frame + "\"]]", "ClickElement[ElementIdLocator go]",
			"ClickElement[ElementIdLocator go]", "SelectDefaultFrame", "ClickElement[ElementIdLocator go]"), steps(builder));
	}

	/**
	 * A click on an option selects its text on the parent select; a change of a single select
	 * selects its selected option; a change of a multiple select or a hidden field records nothing.
	 */
	@Test
	public void selectsRecordTheOptionText() throws Exception
	{
		// The %s slot adds attributes such as "multiple". "Two" is the selected option even though
		// it sits inside an optgroup.
		String select = "{\"tagName\":\"select\",\"attributes\":{\"name\":\"s\"%s},\"children\":["
			+ "{\"tagName\":\"option\",\"attributes\":{},\"text\":\"One\"},"
			+ "{\"tagName\":\"optgroup\",\"attributes\":{},\"children\":[{\"tagName\":\"option\",\"attributes\":{},\"text\":\"Two\",\"selected\":true}]}]}";
		// The option's parent is select s, so the click is recorded on s.
		String option = "{\"tagName\":\"option\",\"attributes\":{},\"text\":\"One\",\"index\":0,\"parentElement\":" + String.format(select, "") + "}";
		RealBrowserTestcaseBuilder builder = feed(on("click", option), on("change", String.format(select, "")),
			on("change", String.format(select, ",\"multiple\":\"\"")), on("change", Q.replace("{\"tagName\"", "{\"visible\":false,\"value\":\"v\",\"tagName\"")));
		assertEquals(Arrays.asList("SelectOption[FieldNameLocator s]:One", "SelectOption[FieldNameLocator s]:Two"), steps(builder));
	}

	/**
	 * On the recorder's own start page, the typed site (http:// added when missing) becomes the
	 * first navigation when "go" is clicked, so a following link navigation makes no goto step.
	 */
	@Test
	public void startPageTypedSiteBecomesFirstNavigation() throws Exception
	{
		String start = "chrome-extension://x/RealBrowserRecording.html";
		RealBrowserTestcaseBuilder builder = feed(
			event("change", start, "\"target_element\":{\"tagName\":\"input\",\"attributes\":{\"name\":\"user_site\"},\"value\":\"127.0.0.1:8080/x\"}"),
			event("click", start, "\"target_element\":{\"tagName\":\"button\",\"attributes\":{\"id\":\"go\"}}"),
			commit("http://127.0.0.1:8080/x", "link", null));
		assertEquals(Arrays.asList("GotoUrl:http://127.0.0.1:8080/x"), steps(builder));
	}

	/**
	 * Metrics (page timings) go on the first goto, on the last step before another URL commits
	 * or an event comes from another URL, and on the last step when recording finishes.
	 */
	@Test
	public void metricsMarkTheLastStepOfEachPage() throws Exception
	{
		String b = "http://127.0.0.1/b", c = "http://127.0.0.1/c";
		// Expected metrics flags: goto PAGE true, click false, click true (b commits next). The
		// link commit of b makes no step. On b: click false, click true (the next event is from
		// c). On c: click false, click true (set by finishRecording).
		RealBrowserTestcaseBuilder builder = feed(commit(PAGE, "typed", null), on("click", GO), on("click", GO), commit(b, "link", null),
			event("click", b, "\"target_element\":" + GO), event("click", b, "\"target_element\":" + GO),
			event("click", c, "\"target_element\":" + GO), event("click", c, "\"target_element\":" + GO));
		// Without this call, the last step would have no metrics.
		builder.finishRecording();
		List<Boolean> metrics = new ArrayList<Boolean>();
		for (Step step : builder.getTestcase().getChildSteps())
			metrics.add(step.isMetricsEnabled());
		assertEquals(Arrays.asList(true, false, true, false, true, false, true), metrics);
	}

	/**
	 * Each loaded page (new URL or title) groups the following steps under its title; a title seen
	 * again numbers both groups.
	 */
	@Test
	public void pagesGroupStepsUnderNumberedTitles() throws Exception
	{
		String home = "{\"type\":\"onLoad\",\"url\":\"http://127.0.0.1/\",\"title\":\"Home\",\"time\":1,\"document_id\":1}";
		String other = "{\"type\":\"onLoad\",\"url\":\"http://127.0.0.1/o\",\"title\":\"Other\",\"time\":1,\"document_id\":2}";
		// home2 differs from home only in its URL and keeps the title "Home", so both Home groups
		// are numbered.
		String home2 = home.replace("127.0.0.1/", "127.0.0.1/h");
		RealBrowserTestcaseBuilder builder = feed(home, on("click", GO), on("click", GO), other, on("click", GO), home2, on("click", GO));
		List<String> groups = new ArrayList<String>();
		for (Step step : builder.getTestcase().getChildSteps())
			groups.add(step.getDescription() + " " + step.getChildSteps().size());
		assertEquals(Arrays.asList("Home [1] 2", "Other 1", "Home [2] 1"), groups);
	}
}
