/*
 * Browser step that picks an option in an HTML select element, using a text produced by a data
 * source. The interpretation setting decides whether that text is read as an index, visible text
 * or value, or, with AUTOMATIC, tried as each in that order until one matches. Two static
 * selectors let editors read and change the source and the interpretation of a step holding this
 * action.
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
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

public class SelectOptionAction extends ElementAction
{
	public SelectOptionAction()
	{
		this(ElementIdLocator.createExampleLocator());
	}
	
	public SelectOptionAction(ElementLocator locator)
	{
		super(locator);
		// Without an explicit source the option text defaults to the fixed value "option1".
		_source = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "option1");
	}
	
	public SelectOptionAction(ElementLocator locator, DataSource<RealBrowser> source)
	{
		super(locator);
		_source = source;
	}
	
	protected void performAction(DOMElement element, SteppedTestcaseExecutionContext context) throws TestcaseFailure
	{
		WebElement webElement = element.getWebElement();
		Select select = new Select(webElement);
		String p = context.getValueAsString(_source);
		
		// With AUTOMATIC, index goes first, so "2" selects the third option when at least three
		// exist and is tried as visible text, then as value, only if that fails; "option1" fails
		// integer parsing and moves straight on to text matching.
		if ( interpretAt(Interpretation.INDEX) && selectByIndex(select, p) )
			return;
		else if ( interpretAt(Interpretation.TEXT) && selectByVisibleText(select, p) )
			return;
		else if ( interpretAt(Interpretation.VALUE) && selectByValue(select, p) )
			return;

		// Reached only when each interpretation allowed by the setting has failed to select an
		// option.
		throw new TestcaseFailure(TextFactory.getText("SelectOptionAction.not_found", new Object[]{p}));
	}

    /**
     * Each select helper turns any Selenium or parsing exception into false, so performAction can
     * fall through to the next interpretation.
     */
    private static boolean selectByVisibleText(Select select, String p)
	{
		try
		{
			select.selectByVisibleText(p);
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	/**
	 * True for the named interpretation or for AUTOMATIC, which enables all three.
	 */
	private boolean interpretAt(Interpretation interpretation)
	{
		return getInterpretation() == interpretation || getInterpretation() == Interpretation.AUTOMATIC;
	}

	private static boolean selectByIndex(Select select, String p)
	{
		try
		{
			// Indexes are zero-based; a negative or out-of-range number throws and so returns
			// false.
			select.selectByIndex(Integer.parseInt(p));
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	private static boolean selectByValue(Select select, String p)
	{
		try
		{
			select.selectByValue(p);
			return true;
		}
		catch ( Exception e )
		{
			return false;
		}
	}

	public DataSource<RealBrowser> getSource()
	{
		return _source;
	}

	public Interpretation getInterpretation()
	{
		// A null interpretation, as left by setInterpretation(null), reads as TEXT, while a new
		// instance starts at AUTOMATIC.
		if ( _interpretation == null )
			_interpretation = Interpretation.TEXT;
		return _interpretation;
	}

	public void setInterpretation(Interpretation interpretation)
	{
		_interpretation = interpretation;
	}
	
	private DataSource<RealBrowser> _source = null;
	private Interpretation _interpretation = Interpretation.AUTOMATIC;
	
	public void getDatasources(Collection<DataSource<RealBrowser>> result)
	{
		result.add(_source);
	}
	
	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> context)
	{
		super.replaceDatasources(context);
		// The superclass handles its own references first; then the option source is replaced.
		_source = _source.replaceReferences(context);
	}
	
    public String toString()
    {
        DataSource source = _source;
        // Source and locator are each cut to 40 characters for the step description.
        return TranslatableTemplate.format(StepDescriptor.SELECT_OPTION.getTranslatableTemplate(),
        		new Object[]{StringUtils.limit(source.toString(), 40),
        		StringUtils.limit(getLocator().toString(), 40)});
    }
    
	private static final long serialVersionUID = 5983510594236866760L;
    
    /**
     * Both selectors assume a SingleActionStep holding a SelectOptionAction and throw
     * ClassCastException otherwise; OPTION writes the field directly.
     */
    public static Selector<Step, DataSource<RealBrowser>> OPTION = new Selector<Step, DataSource<RealBrowser>>()
	{
		public DataSource<RealBrowser> get(Step element)
		{
			SingleActionStep singleAction = (SingleActionStep)element;
			SelectOptionAction action = (SelectOptionAction)singleAction.getAction();
			return action._source;
		}
		
		public Step set(Step element, DataSource<RealBrowser> value)
		{
			SingleActionStep singleAction = (SingleActionStep)element;
			SelectOptionAction action = (SelectOptionAction)singleAction.getAction();
			action._source = value;
			return singleAction;
		}
	};
	
	public static Selector<Step, Interpretation> INTERPRETATION = new Selector<Step, Interpretation>()
	{
		public Interpretation get(Step element)
		{
			SingleActionStep singleAction = (SingleActionStep)element;
			SelectOptionAction action = (SelectOptionAction)singleAction.getAction();
			return action.getInterpretation();
		}
		
		public Step set(Step element, Interpretation value)
		{
			SingleActionStep singleAction = (SingleActionStep)element;
			SelectOptionAction action = (SelectOptionAction)singleAction.getAction();
			action.setInterpretation(value);
			return singleAction;
		}
	};
	
	public enum Interpretation
	{
		INDEX, TEXT, VALUE, AUTOMATIC;
		
		public String toString()
		{
			return TextFactory.getText("SelectOptionAction." + super.toString());
		}
	}
}
