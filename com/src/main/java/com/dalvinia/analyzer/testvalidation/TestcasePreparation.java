package com.dalvinia.analyzer.testvalidation;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerationListener;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.CookieApplicator;
import com.dalvinia.net.http.DefaultFilterApplicator;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.List;

public abstract class TestcasePreparation
{
	/**
	 * The repository argument is not used by this method.
	 */
	private static void addLoadtestListeners(List<LoadProfileEnumerationListener> listeners, Repository repo, boolean preparation)
	{
		addPreparationListeners(listeners, preparation);
	}
	
	/**
	 * Listener order is the dispatch order; with datasource-driven virtual users, default filters
	 * and the filter-map check are skipped. Without preparation, only the filter-map check can be
	 * added.
	 */
	private static void addPreparationListeners( List<LoadProfileEnumerationListener> listeners, boolean preparation )
	{
		if( preparation && !(SystemProperties.getInstance().getVirtualUserRunWithDatasources()))
		{
		   listeners.add( new DefaultFilterApplicator() );
		}
		if( preparation )
		{
   	       listeners.add( new CookieApplicator(true) );
		}
		if(!(SystemProperties.getInstance().getVirtualUserRunWithDatasources()))
		{
  	       listeners.add( new ReplayStatusValidator() );
		}
		if( preparation )
		{
			listeners.add( new DependencyAnalyzer() );
		}
	}
	
	private static LoadProfileEnumerationListener createListener( List<LoadProfileEnumerationListener> listeners )
	{
		// Combines all listeners into one proxy; rethrowing lets a ReplayValidationFailure from
		// any listener reach the caller.
		MethodDispatcher mdisp = 
			new MethodDispatcher(LoadProfileEnumerationListener.class);
		mdisp.setRethrowExceptions(true);
		
		for( LoadProfileEnumerationListener listener : listeners )
		{
			mdisp.addTarget(listener);
		}
		return (LoadProfileEnumerationListener)MethodDispatcher.getImplementation(mdisp);
	}
	
	/**
	 * Prepare the specified test case for replay
	 * @param testcase Testcase to prepare
	 * @throws ReplayValidationFailure A fault was encountered during the enumeration preparing
	 * the testcase for replay
	 */
	public static void prepareForReplay( ITestcase testcase )
		throws ReplayValidationFailure
	{
		List<LoadProfileEnumerationListener> listeners = 
			new ArrayList<LoadProfileEnumerationListener>();
		addPreparationListeners(listeners, true);
		// Enumeration must finish before prepareForTest, which only runs if no listener threw.
		new TestCaseEnumerator(testcase, createListener(listeners) ).enumerate();
		testcase.prepareForTest();
	}
	
	/**
	 * Prepare the specified load testcase for testing
	 * @param repo Repository containing the profile
	 * @param load_profile Loadtest to test
	 * @throws ReplayValidationFailure A fault occurred while preparing the test
	 */
	public static void preflightForLoadTest( Repository repo, LoadProfile load_profile )
		throws ReplayValidationFailure
	{
		List<LoadProfileEnumerationListener> listeners = new ArrayList<LoadProfileEnumerationListener>();
		addLoadtestListeners( listeners, repo, true );
		LoadProfileEnumerator lpe =
			new LoadProfileEnumerator( load_profile, createListener(listeners) );
		lpe.enumerate();
		load_profile.prepareForTest();
	}
	
	/**
	 * Validate the specified profile.
	 * @param repo Repository containing the profile
	 * @param load_profile Profile to validate
	 * @throws ReplayValidationFailure A fault occurred while validating the profile
	 */
	public static void validateForLoadTest( Repository repo, LoadProfile load_profile )
		throws ReplayValidationFailure
	{
		List<LoadProfileEnumerationListener> listeners =
			new ArrayList<LoadProfileEnumerationListener>();
		// Validation only: no filters, cookies or dependency analysis are applied, and the profile
		// is not prepared for test.
		addLoadtestListeners( listeners, repo, false );
		new LoadProfileEnumerator( load_profile, createListener(listeners) ).enumerate();
	}
	
}
