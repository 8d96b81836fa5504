/*
 * Checks, while a test case is enumerated, that dataset parameters name existing datasets and
 * fields. It also checks that datasets read by response validators, extractors and post-processors
 * were first referenced by a request in the same scope. Request references are recorded in
 * _used_datasets. The end of a test case, the end of a web page and the start of each transaction
 * drop recorded entries with lifespan at least 0, 1 and 2 respectively. Problems go to the
 * ReplayInvalidationListener, whose base class throws.
 */
package com.dalvinia.analyzer.testvalidation;

import com.aldelix.net.WebPage;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DatasetConfigurationValidator
	extends TestCaseEnumerationAdapter
{
	public DatasetConfigurationValidator( Repository repo, ReplayInvalidationListener listener )
	{
		_repo = repo;
		_listener = listener;
	}
	
	@Override
	public void testCaseCompleted( HTTPTestCase testcase )
	{
		// Every lifespan is at least 0, so no reference carries into the next test case.
		clearDatasetUsage(0);
		super.testCaseCompleted(testcase);
	}
	@Override
	public void webPageCompleted(WebPage webpage)
	{
		// Drops lifespan 1 and 2 entries; lifespan 0 entries stay until the test case ends.
		clearDatasetUsage(1);
		super.webPageCompleted(webpage);
	}
	
	@Override
	public void transaction( HttpTransaction transaction, int exchange_index )
	{
		// Clearing runs before the request scan, so a lifespan 2 dataset counts only if this
		// transaction's own request references it. A lifespan 1 dataset referenced in one
		// transaction's request still satisfies a later response on the same page.
		clearDatasetUsage(2);
		
		if(SystemProperties.getInstance().getVirtualUserRunWithDatasources())
		{
		   examineDatasetUsagesInRequest(transaction.getRequestDataSource());
		}
		else
		{
		   examineDatasetUsagesInRequest(transaction.getFilters());
		}
		examineDatasetUsagesInResponse(transaction.getValidators());
		examineDatasetUsagesInResponse(transaction.getExtractors());
		examineDatasetUsagesInResponse(transaction.getPostProcessors());
	}
	
	
	/**
	 * Returns null when the dataset is missing, and the dataset itself even when only its field is
	 * missing; callers record only non-null results.
	 */
	private DataSet verifyParam( ParamID param )
	{
		String dataset = param.getDataset();
		DataSet ds = _repo.getDataset(dataset);
		if( ds == null )
		{
			_listener.replayConditionFailed(
				TextFactory.getText(
					"DatasetConfigurationValidator.no_dataset",
					new Object[]{ _current_testcase.getName(), dataset }) );
		}
		else if( ds.getFieldIndex( param.getField() ) < 0 ) // Field does not exist
		{
			_listener.replayConditionFailed(
				TextFactory.getText( 
						"DatasetConfigurationValidator.no_field",
						new Object[]{ _current_testcase.getName(), dataset, param.getField() }) );
		}
		
		
		
		return ds;
	}
	
	
	
	private void examineDatasetUsagesInRequest(HttpFilterList filters)
	{
		// Skips null filters and filters without dependencies, and scans every dependency for
		// dataset parameters.
		for(int idx = filters.size() - 1; idx >= 0; --idx)
		{
			HttpFilter filter = filters.getFilter(idx);
			if( filter == null )
			{
				continue;
			}
			Set<? extends DataSource> deps = filter.getDependencies();
			if( deps == null )
			{
				continue;
			}			
			for( DataSource ds : deps )
			{
				examineDatasetUsagesInRequest(ds);
			}
		}
	}	
	
	private void examineDatasetUsagesInRequest( DataSource source )
	{
		Set<DatasetParameterSource> params =
			DataSourceAnalyzer.findReferencedDataSourcesOfType( source, DatasetParameterSource.class);
		for( DatasetParameterSource dps : params )
		{
			DataSet ds = verifyParam( dps.getParamID() );
			if( ds != null )
			{
				referenceDataset(ds);
			}
		}
	}
	/**
	 * Returns true when the dataset was not yet recorded in this scope or has lifespan 3, and
	 * false when it was already present.
	 */
	private boolean referenceDataset(DataSet dataset)
	{
		if( dataset.getLifespan() == 3 )
		{
			return true; // Datasets with lifespan 3 are not tracked and may be referenced any number of times
		}
		
		return _used_datasets.add(dataset);
	}
	
	private void examineDatasetUsagesInResponse(ActorList<?> actors)
	{
		int nactors = actors.size();
		if( nactors == 0 )
		{
			return;
		}

		// Sources from all actors are gathered into one set first, so a parameter source reached
		// from several actors is checked once.
		Set<DatasetParameterSource> matched_sources = new HashSet<DatasetParameterSource>();
		
		do
		{
			Actor e = actors.get(--nactors);
			if( e == null )
			{
				continue;
			}
			Set<? extends DataSource> deps = e.getDependencies();
			if( deps == null )
			{
				continue;
			}
			for( DataSource source : deps )
			{
				DataSourceAnalyzer.findReferencedDataSourcesOfType(source, DatasetParameterSource.class, matched_sources);
			}
		}
		while(nactors > 0);
		
		for( DatasetParameterSource dps : matched_sources )
		{
			DataSet dataset=verifyParam(dps.getParamID());
			// True means no request in scope referenced the dataset. The call also records it, so
			// later sources for the same dataset pass.
			if( dataset != null && referenceDataset(dataset) )
			{
				_listener.replayConditionFailed(
					TextFactory.getText( 
							"DatasetConfigurationValidator.no_prior_usage",
							new Object[]{ dataset.getName() }) );
			}
		}
	}

	
	/**
	 * Removes each tracked dataset whose lifespan is at or above the given level, deleting through
	 * the iterator while iterating.
	 */
	private void clearDatasetUsage( int lifespan )
	{
		Iterator<DataSet> itr = _used_datasets.iterator();
		while( itr.hasNext() )
		{
			DataSet ds = itr.next();
			if( ds.getLifespan()>=lifespan)
			{
				itr.remove();
			}
		}
	}
	private final Set<DataSet> _used_datasets = new HashSet<DataSet>();
	
	private final ReplayInvalidationListener _listener;

	
	private final Repository _repo;
}
