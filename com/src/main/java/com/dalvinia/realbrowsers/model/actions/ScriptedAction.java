/*
 * Runs a user-supplied JavaScript snippet as a test step and maps its outcome to pass or failure.
 * The script text comes from a data source resolved against the execution context at run time;
 * getDatasources also resolves it outside a run to find which datasets the script reads. New
 * actions start from a template file in the configuration folder.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public class ScriptedAction extends BaseBrowserAction implements NavigationAction
{
	public ScriptedAction()
	{
		this(getDefaultSource());
	}
	
	public ScriptedAction(DataSource source)
	{
		_source = source;
	}
	
	/**
	 * Any value the script yields other than null or Undefined counts as failure, with that
	 * value's text as the message; a script evaluating to the string "login failed" fails the step
	 * with "login failed".
	 */
	public void performAction(SteppedTestcaseExecutionContext context) throws TestcaseFailure
	{
		String p = context.getValueAsString(_source);
		Object o;
		try
		{
			VUActionScript script = new VUActionScript("script", p);
			o = script.execute(context);
			if ( o == null || o instanceof Undefined )
				return;
			// This TestcaseFailure is caught by the handler below and rethrown unchanged, not
			// wrapped a second time.
			throw new TestcaseFailure(o.toString());
		}
		catch ( Throwable e )
		{
			// Errors raised inside the script engine arrive wrapped, so the inner exception is
			// unwrapped first to keep its own type and message.
			if ( e instanceof WrappedException )
				e = ((WrappedException)e).getWrappedException();
			if ( e instanceof TestcaseFailure )
				throw (TestcaseFailure)e;
			throw new TestcaseFailure(e.getMessage(), e);
		}
	}
	
	/**
	 * The source itself is always reported; dataset references are added only when its value can
	 * be resolved without a running test.
	 */
	public void getDatasources(Collection<DataSource<RealBrowser>> result)
	{
		result.add(_source);
		DataSourceAssembler assembler = new DataSourceAssembler(new UserState());
		String script;
		try
		{
			// Resolved with a fresh assembler and empty user state, so a source needing run-time
			// data raises OutOfDataError and the scan stops after logging it.
			script = DataSourceAssembler.getValueAsString(assembler, _source);
		}
		catch ( OutOfDataError e )
		{
			Debug.log.out("ScriptedAction.getDatasources()", e);
			return;
		}
		VUActionScript actionScript = new VUActionScript("script", script);
		for ( String name : actionScript.getDatasetsRequired() )
		{
			// Makes datasets referenced only inside the script text visible to callers collecting
			// data sources.
			ParamID paramId = new ParamID(name, "abc");
			result.add(new DatasetParameterSource(paramId));
		}
	}

	public void replaceDatasources(DataSourceReplacementContext replaceLogic)
	{
		_source = _source.replaceReferences(replaceLogic);
	}
	
	public String toString()
	{
		return TranslatableTemplate.format(StepDescriptor.EXECUTE_SCRIPT.getTranslatableTemplate(),
				new Object[]{StringUtils.limit(_source.toString(), 80)});
	}

	public DataSource getSource()
	{
		return _source;
	}

	public void setSource(DataSource source)
	{
		_source = source;
	}
	
	private DataSource _source;
	
    private static final long serialVersionUID = 2731739793940574895L;

	/**
	 * Assumes the step is a SingleActionStep whose action is a ScriptedAction; any other step
	 * fails with ClassCastException.
	 */
	public static final Selector<Step, DataSource<RealBrowser>> DATASOURCE = new Selector<Step, DataSource<RealBrowser>>()
	{
		public DataSource<RealBrowser> get(Step element)
		{
			ScriptedAction action = (ScriptedAction)((SingleActionStep)element).getAction();
			return action.getSource();
		}
		
		public Step set(Step element, DataSource<RealBrowser> value)
		{
			ScriptedAction action = (ScriptedAction)((SingleActionStep)element).getAction();
			action.setSource(value);
			return element;
		}
	};
	
	public static FixedValueSource getDefaultSource()
	{
		try
		{
			// A missing or unreadable template does not fail construction; the fallback message
			// text becomes the script instead.
			File file = new File(SystemProperties.getConfigFileLocation(), "scripts/vuaction_template.js");
			return new FixedValueSource(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), FileUtilities.loadTextFile(file));
		}
		catch ( IOException e )
		{
			return new FixedValueSource(DataSourceInitializer.createNewContext(new HumanDataSourceAuthor()), "Unable to load script template.");
		}
	}
}
