/*
 * Replays typing into a page element. ElementAction locates the element; performAction then
 * resolves the text from a DataSource through the step context, clears the field if requested, and
 * sends the keys. Older instances may carry plain text in _text, which convertLegacyText wraps
 * into a fixed-value source before the text is typed, substituted or rendered. Two selectors let
 * editors read and change the text source and the clear-first flag on a step.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

public class EnterTextAction extends ElementAction {

	public EnterTextAction() {
		// The no-argument form builds an editable example step with a placeholder id locator and
		// placeholder text.
		this(
			new ElementIdLocator(
				new FixedValueSource<RealBrowser>(
					DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),
					"id" // id value
				)
			),
		"abc"); // default text value
	}

	public EnterTextAction(ElementLocator inLocator, String inText) {
		super(inLocator);
		// Plain text is wrapped in a FixedValueSource so every path reads the text through a
		// DataSource.
		_source = new FixedValueSource<RealBrowser>(
			DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),
			inText
		);
	}

	public EnterTextAction(ElementLocator inLocator, DataSource<RealBrowser> inSource) {
		super(inLocator);
		_source = inSource;
	}

	@Override
	protected void performAction(DOMElement inElement, SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure {
		// Runs before _source is read, so a legacy instance types its _text value.
		convertLegacyText();
		String text = inStepContext.getValueAsString(_source);
		if (text == null || text.length() == 0) {
			// nothing to type, field is left unchanged
			return;
		}
		// When clearing is on, clear() empties the field and the keys replace its content; when it
		// is off, the keys are appended to the existing content, matching the overwrite/append
		// wording in toString.
		if (isClearFieldContentsBeforeTyping()){
			inElement.getWebElement().clear();
		}
		inElement.getWebElement().sendKeys(text);
	}

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> inout) {
		// Adds the text source to the caller's collection without emptying it, as the
		// BrowserAction contract asks.
		inout.add(_source);
	}

	public String getText() {
		return _text;
	}

	public DataSource<RealBrowser> getSource() {
		return _source;
	}

	public void setSource(DataSource<RealBrowser> inSource) {
		_source = inSource;
	}
 
	public boolean isClearFieldContentsBeforeTyping() {
		// default value is true when setter not invoked
		if (_clear_first == null) {
			// Writing the default into the field means the instance holds an explicit true after
			// the first call.
			_clear_first = true;
		}
		return _clear_first;
	}

	public void setClearFieldContentsBeforeTyping(boolean inClearFirst) {
		_clear_first = inClearFirst;
	}

	@Override
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> inContext) {		
		// The locator is substituted first, then legacy text is converted, so the newly built
		// source also has its references replaced on the next line.
		super.replaceDatasources(inContext);
		convertLegacyText();
		_source = _source.replaceReferences(inContext);
	}

	private void convertLegacyText() {
		// _text is nulled once converted, so the conversion runs at most once per instance and
		// getText returns null afterwards.
		if (_text != null) {
			_source = new FixedValueSource<RealBrowser>(
				DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()),
				_text
			);
			_text = null;
		}
	}

	/**
	 * converts a legacy _text value to a DataSource before rendering
	 */
	@Override
	public String toString() { 
		
		convertLegacyText();
		return TranslatableTemplate.format(
			StepDescriptor.TYPE.getTranslatableTemplate(),
			StringUtils.limit(_source.toString(), 80),
			StringUtils.limit(getLocator().toString(), 80),
			TextFactory.getText(
				isClearFieldContentsBeforeTyping() ? "action.type.overwrite" : "action.type.append"
			)
		);
	}

	/**
	 * The casts assume a SingleActionStep holding an EnterTextAction; set replaces the source in
	 * place and returns the same step.
	 */
	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>() {
		public DataSource<RealBrowser> get(Step inStep) {
			SingleActionStep single_action_step = (SingleActionStep)inStep;
			EnterTextAction action = (EnterTextAction)single_action_step.getAction();
			return action.getSource();
		}
		public Step set(Step inStep, DataSource<RealBrowser> inSource) {
			SingleActionStep single_action_step = (SingleActionStep)inStep;
			EnterTextAction action = (EnterTextAction)single_action_step.getAction();
			action.setSource(inSource);
			return single_action_step;
		}
	};

	public static final Selector<Step, Boolean> CLEAR_FIELD_CONTENTS_BEFORE_TYPING = new Selector<Step, Boolean>() {
		// Reading through the getter applies the true default when the flag was never set.
		public Boolean get(Step inStep) {
			SingleActionStep single_action_step = (SingleActionStep)inStep;
			EnterTextAction action = (EnterTextAction)single_action_step.getAction();
			return action.isClearFieldContentsBeforeTyping();
		}
		public Step set(Step inStep, Boolean inIsClearFirst) {
			SingleActionStep single_action_step = (SingleActionStep)inStep;
			EnterTextAction action = (EnterTextAction)single_action_step.getAction();
			action.setClearFieldContentsBeforeTyping(inIsClearFirst);
			return single_action_step;
		}
	};


	/**
	 * legacy text value, converted to _source in toString()
	 */
	private String _text;

	/**
	 * source of the text to type
	 */
	private DataSource<RealBrowser> _source;

	/**
	 * whether to clear the field before typing; null is treated as true
	 */
	private Boolean _clear_first;

	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = 8993619220566234641L;



}
