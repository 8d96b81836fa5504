package com.aldelix.param;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorAssignment;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentityField;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Identifies actors which use any of a given set of Datasets.
 */
public final class DataSetUsageLocator
  extends LoadProfileEnumerationAdapter
{
  /**
   * The targets still to be reported; in find-once mode entries are removed as they are reported,
   * so this set shrinks during a walk.
   */
  private final Collection<DataSet> _datasets;
  private final DatasetUsageProcessor   _processor;
  private final boolean _find_once;
  
  /**
   * Default private constructor.
   * @param dataset_list The set of datasets to find usage of.
   * @param find_once If true, then any reference to a dataset will be reported only once.
   * 	Thus, if a HttpTransaction uses two fields from a dataset, only one report will be generated.
   * 	Or, if a dataset is used twice in a profile, the dataset will be reported only for
   * 	the first it is encountered.
   * @param processor Callback which will be notified for each reference to a dataset that is to be interrogated.
   */
  private DataSetUsageLocator(Set<DataSet> dataset_list, boolean find_once, DatasetUsageProcessor processor)
  {
  	// Copied so that removals made in find-once mode never touch the caller's set, which may be an
  	// immutable singleton.
  	_datasets = new HashSet<DataSet>(dataset_list);
  	_find_once = find_once;
  	_processor = processor;
  }

  /**
   * Interrogate a testcase for dataset usage.
   * @param httptc The testcase to inspect.
   * @param iterations Passed on to the superclass.
   */
  public void testCase(HTTPTestCase httptc, int iterations)
  {
    // The superclass is called first so its own per-testcase handling runs before identities are
    // examined.
    super.testCase(httptc, iterations);

    // Identities are checked here, once per testcase, because they belong to no single
    // transaction.
    for(Identity identity : httptc.getIdentities().values()) {
      analyzeIdentity(identity);
    }
  }

  /**
   * Examine a transaction for references to the targeted datasets, and if found,
   * alert the listener appropriately.
   */
  public void transaction(HttpTransaction transaction, int iteration)
    throws RuntimeException
  {
  	// Once find-once mode has reported every target, further transactions need no inspection.
  	if(_datasets.isEmpty()) {
  		return;
  	}
  	
    analyzeDataSource(transaction, transaction.getRequestDataSource());
    analyzeActors(transaction.getValidators());
    analyzeActors(transaction.getExtractors());
    analyzeActors(transaction.getPostProcessors());
  } // end transaction

  /**
   * Identify dataset references in an identity.
   * @param identity To identity to inspect.  May be <code>null</code>.
   */
  private void analyzeIdentity(Identity identity)
  {
  	if(identity == null) {
  		return;
  	}

  	for(DataSource ds : IdentityField.mapFields(identity).values()) {
  		// Passing a null transaction is what tells the processor that the reference came from an
  		// identity.
  		analyzeDataSource(null, ds);
  	}
  }
  
  /**
   * Obtain the set of dataset names referenced by an instance of DatasetParameterSource.
   * @param references The set of DataSource instances referenced by some entity.
   * @return A set of the dataset names, as possibly-empty set.
   */
  private static Set<String> getDatasetNames(Collection<DatasetParameterSource> references)
  {
    // Returns a shared immutable empty set, so callers must not add to the result.
    if(references.isEmpty()) {
      return Collections.emptySet();
    } else {
      Set<String> names = new HashSet<String>(references.size());
      for(DatasetParameterSource ds : references) {
        names.add(ds.getParamID().getDataset());
      }
      return names;
    }
  } // end getDatasetNames(Collection<DataSource>)

  /**
   * Reports the data source when it references any remaining target; the transaction is null for
   * identity references.
   */
  private void analyzeDataSource(HttpTransaction transaction, DataSource data_source)
  {
    // The references collection is narrowed in place below, so the processor receives only
    // references to targets.
    Collection<DatasetParameterSource> references = DataSourceAnalyzer.findReferencedDataSourcesOfType(data_source, DatasetParameterSource.class);
    
    /*
     *  We now have the "data_source" object's dependencies.  Filter this list
     *  to remove any references that do not use the target dataset; then determine
     *  which of the identified datasets are still being referenced.
     */
    Collection<String> names_of_live_datasets = new HashSet<String>();
    // Matching is by dataset name, because a reference holds only the name through its ParamID.
    for(DataSet ds : _datasets) {
    	names_of_live_datasets.add(ds.getName());
    }

    Collection<String> names_of_referenced_sets = new HashSet<String>();
    for(Iterator itor = references.iterator(); itor.hasNext(); ) {
      DatasetParameterSource dps = (DatasetParameterSource) itor.next();
      String name = dps.getParamID().getDataset();

      if(names_of_live_datasets.contains(name)) {
      	names_of_referenced_sets.add(name);
      } else {
      	// Filter irrelevent references from the list;
      	itor.remove();
      }
    } // end for(iterator over reference names)
    
    // Limit the set of reported datasets to those still in use.
    Collection<DataSet> referenced_datasets = new HashSet<DataSet>(_datasets);
    Iterator<DataSet> itor = referenced_datasets.iterator();
    while(itor.hasNext()) {
    	DataSet ds = itor.next();
    	if(!names_of_referenced_sets.contains(ds.getName())) {
    		itor.remove();
    	}
    }
    
    // Filter out sets which have already been reported, if configured for that mode of operation.
    if(_find_once) {
    	// Removal happens before the report, so a later source using the same dataset is not
    	// reported again.
    	_datasets.removeAll(referenced_datasets);
    }
    
    // An empty result means either nothing was referenced or none of the references named a
    // target.
    if(referenced_datasets.size() == 0 || references.size() == 0) {
      // The "data_source" is unused or does not reference any of the targeted dataset(s).
    } else {
      _processor.foundDataSourceUsages(referenced_datasets, transaction, references);
    }
  } // end analyzeDataSource(HttpTransaction, DataSource)


  /**
   * Analyze the actors invoked after execution of an HTTP transaction
   * (validators, extractors, etc) for dataset references made through
   * their declared dependencies.
   *
   * @param actors The Actors to inspect.
   */
  private <A extends Actor> void analyzeActors(ActorList<A> actors)
  {
    // A transaction may have no list of a given actor kind.
    if(actors == null) {
      return;
    }
    
    // Walks backward so that a processor deleting or recreating the assignment at index i does not
    // shift the actors still to be visited.
    for(int i = actors.size() - 1; i >= 0; i--) {
      Actor actor = (Actor) actors.get(i);
      
      if(actor == null) {
      	continue;
      }

      // Actors with no dependencies cannot reference a dataset.
      Set dependencies = actor.getDependencies();
      if(dependencies == null || dependencies.isEmpty()) {
        continue;
      }
      
      Set<String> names_of_referenced_sets = getDatasetNames(DataSourceAnalyzer.findReferencedDataSourcesOfType(dependencies, DatasetParameterSource.class));
      if(names_of_referenced_sets.isEmpty()) {
        continue;
      } else {
      	Set<DataSet> referenced_datasets = new HashSet<DataSet>();

      	// Limit the set of reported datasets to those still in use.
    		Iterator<DataSet> itor = _datasets.iterator();
    		while(itor.hasNext()) {
    			DataSet ds = itor.next();
    			if(!names_of_referenced_sets.contains(ds.getName())) {
    				continue;
    			}
    			
    			referenced_datasets.add(ds);

    			// Filter out sets which have already been reported, if configured for that mode of operation.
    			if(_find_once) {
    				// In find-once mode each dataset is reported by the first actor found, and
    				// later actors will not report it.
    				itor.remove();
    			}
    		}
      	
      	if(!referenced_datasets.isEmpty()) {
      		// The assignment records the list and index, so the processor can delete or replace
      		// that exact actor.
      		_processor.foundActorUsage(referenced_datasets, new ActorAssignment(actors, i));
      	}
      }
    } // end for(i)
  } // end analyzeActor((ActorList<A>)

  /**
   * Determine whether the given dataset is being used by any testcase or browser testcase in 
   * the given list.
   * @param target The dataset to seek.
   * @param testcases The HTTP testcases to inspect.
   * @param browsertcs The browser testcases to inspect.
   * @return true If the dataset is in use, otherwise false.
   */
  public static boolean isInUse(DataSet target, List<HTTPTestCase> testcases, List<SteppedTestcase> browsertcs) 
  {
  	// An AtomicReference is used because the anonymous processor can only capture a final
  	// variable.
  	final AtomicReference<Boolean> result = new AtomicReference<Boolean>(Boolean.FALSE);
  	
  	DatasetUsageProcessor processor = new DatasetUsageProcessor() {
  		public void foundActorUsage(Collection<DataSet> referenced_datasets, ActorAssignment<? extends Actor> assignment) {
  			result.set(Boolean.TRUE);
  		}
  		public void foundDataSourceUsages(Collection<DataSet> referenced_datasets, HttpTransaction transaction, Collection<DatasetParameterSource> references) {
  			result.set(Boolean.TRUE);
  		}
  	};
  	
    // Find-once mode is enough here, since one hit settles the answer.
    DataSetUsageLocator locator = new DataSetUsageLocator(Collections.singleton(target), true, processor); // Report each dataset reference only one time

  	new TestCaseEnumerator(testcases, locator).enumerate();

		// Browser testcases are scanned directly; DatasetParameterSource instances are checked,
		// including those nested in compound sources.
		for(SteppedTestcase stc: browsertcs) {
			Set<DataSource<RealBrowser>> data_sources = new HashSet<DataSource<RealBrowser>>();
			stc.getDatasources(data_sources);
			
			for(DatasetParameterSource dps: DataSourceAnalyzer.findReferencedDataSourcesOfType(data_sources, DatasetParameterSource.class)) {
				if(dps.getParamID().usesDataSet(target)) {
					result.set(Boolean.TRUE);
				}
			} // end loop over data elements
		}	// end loop over browser testcases
		
	  return result.get();
  } // end isInUse(DataSet, List<HTTPTestCase>, List<SteppedTestcase>)
  
  /**
   * Interface providing hook for re-writing references to a ParamID instance
   * referencing a dataset or one of it fields.
   */
  public interface RewriteParamIDRule 
  {
  	/**
  	 * Map the given source ParamID instance to a new object.  Implements must guarantee
  	 * that the returned ParamID will reference the dataset identified in the source
  	 * object, and that this dataset will identify the same dataset that is being renamed
  	 * or the field whose name is being changed.
  	 * @param param_id A ParamID to evaluate according to whether the renaming target is 
  	 * 	referenced.
  	 * @return A new ParamID instance or <code>null</code> if the input requires no replacement.
  	 */
  	ParamID map(ParamID param_id);
  } // end interface RewriteParamIDRule
  
  /**
   * Obtain a rule which will replace any reference to the given dataset with a new name.
   * Intended for use with the rewriteReferencesToDataSet() methods of this class.
   * @param orig_name The original name of the dataset to be renamed.
   * @param new_name The new name by which the dataset must be referenced.
   * @return The rule.
   */
  public static RewriteParamIDRule rewriteDatasetName(final String orig_name, final String new_name)
  {
  	return new RewriteParamIDRule() {
			public ParamID map(ParamID source) {
				// Only the dataset name changes; the field is kept.
				if(source.getDataset().equals(orig_name)) {
					return new ParamID(new_name, source.getField());
				} else {
					return null;
				}
			}  		
  	}; // end rule
  } // end rewriteDatasetName(String, String)
  
  /**
   * Return a rule which will replace references to a field in a dataset with a new field name.
   * Intended for use with the rewriteReferencesToDataSet() methods of this class.
   * @param dataset_name The name of the dataset that is receiving the field with a changed name.
   * @param orig_name The original name of the field in the dataset.
   * @param new_name The new name of the field.
   * @return The rule.
   */
  public static RewriteParamIDRule rewriteFieldName(final String dataset_name, final String orig_name, final String new_name)
  {
  	return new RewriteParamIDRule() {
			public ParamID map(ParamID source) {
				// Both the dataset and the field must match, so a field of the same name in
				// another dataset is left alone.
				if(source.getDataset().equals(dataset_name) && source.getField().equals(orig_name)) {
					return new ParamID(dataset_name, new_name);
				} else {
					return null;
				}
			}  		
  	}; // end rule
  } // end rewriteFieldName(String, String, String);
  
  /**
   * Return a rule that can be passed to a ReplacementContext in order to cause a DatasetParameterSource
   * to be rewritten.  The rule applies only to instances of DatasetParameterSource.
   * @param rewrite_rule The rule to be applied to the ParamID in any DatasetParameterSource.
   * @return The replacement filter.
   */
  public static DataSourceReplacementContext.ReplacementFilter rewriteDatasourcesUsing(final RewriteParamIDRule rewrite_rule)
  {
  	return new DataSourceReplacementContext.ReplacementFilter() {
			public DataSource map(DataSource source, DataSourceReplacementContext context) {
				if(!(source instanceof DatasetParameterSource)) {
					return source;
				} else {
					DatasetParameterSource dps = (DatasetParameterSource) source;
					ParamID new_param_id = rewrite_rule.map(dps.getParamID());
					// Returning the source unchanged tells the replacement context that no rewrite
					// is needed.
					if(new_param_id == null || new_param_id == dps.getParamID()) {
						return source;
					} else {
						// A new instance is built rather than mutating the old one, so the
						// replacement context sees the changed source.
						return new DatasetParameterSource(DataSourceInitializer.createCopyContext(dps), new_param_id);
					}
				}
			}
  	};
  } // end rewriteDatasourcesUsing(RewriteParamIDRule)
  
  /**
   * <p>
   * Replace all references to a dataset, regardless of source object within the given repository.
   * This method is especially suitable for rewriting the repository after a dataset is renamed.
   * <p>
   * This method does not support identification of references where the DataSource instance does
   * not handle the rewriting of its own state properly; this situation can only arise where an 
   * implementation manages a delgate instance of DataSource and that reference must be replaced.
   * 
   * @param repository The repository to rewrite.
   * @param rewrite_rule The rule that will be applied to each instance of ParamID identifying
   * 	the renamed objects.
   */
  public static void rewriteReferencesToDataSet(Repository repository, RewriteParamIDRule rewrite_rule)
  {
  	rewriteReferencesToDataSet(
  			new HashSet<DataSet>(repository.getDatasetList()), 
  			repository.getTestcaseList(), 
  			repository.getBrowserTestcaseList(), 
  			rewrite_rule
  	);
  } // end rewriteReferencesToDataSet(Repository, RewriteParamIDRule)
  
  /**
   * Rewrite all references to a dataset within a set of test cases and browser test cases.
   * 
   * <p> This method does not support identification of references where the DataSource instance does
   * not handle the rewriting of its own state properly; this situation can only arise where an 
   * implementation manages a delgate instance of DataSource and that reference must be replaced.
   * 
   * @param target The dataset to be renamed.
   * @param testcases The HTTP testcases to rewrite.
   * @param browserTestcases The browser testcases to rewrite.
   * @param rewrite_rule The rule that will be applied to each instance of ParamID identifying
   * 	the renamed objects.
   */
  public static void rewriteReferencesToDataSet(DataSet target, List<HTTPTestCase> testcases, List<SteppedTestcase> browserTestcases, RewriteParamIDRule rewrite_rule)
  {
  	rewriteReferencesToDataSet(Collections.singleton(target), testcases, browserTestcases, rewrite_rule);
  } // end rewriteReferencesToDataSet(DataSet, List<HTTPTestCase>, List<SteppedTestcase>, RewriteParamIDRule)
  
  /**
   * Rewrite all references to the given datasets within a set of test cases and browser test cases.
   * @param targets The datasets whose references are rewritten.
   * @param testcases The HTTP testcases to rewrite.
   * @param browserTestcases The browser testcases to rewrite.
   * @param rewrite_rule The rule that will be applied to each instance of ParamID.
   */
  public static void rewriteReferencesToDataSet(
  		Set<DataSet> targets, 
  		List<HTTPTestCase> testcases, 
  		List<SteppedTestcase> browserTestcases, 
  		RewriteParamIDRule rewrite_rule)
  {
    /*
     *  We are going to work with anonymous inner classes, so we have to mark this object 
     *  as final.
     */
    final DataSourceReplacementContext replacement_context = new DataSourceReplacementContext(
    		rewriteDatasourcesUsing(rewrite_rule), 
    		DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH, 
    		null
    );
    
    /*
     * Take care of web user identities
     */
    for(HTTPTestCase tc : testcases) {
      // The map is copied because setIdentity below changes the testcase's map while it is being
      // iterated.
      Map<String, Identity> identities = new HashMap<String, Identity>(tc.getIdentities());
      for(Map.Entry<String, Identity> entry : identities.entrySet()) {
      	String login_url = entry.getKey();
      	Identity orig_identity = entry.getValue();
      	
      	// Replace the identity with a copy, holding active references.
      	Identity new_identity = orig_identity.replaceReferences(replacement_context);
      	
      	// An identical instance returned by replaceReferences means nothing changed.
      	if(orig_identity != new_identity) {
      		tc.setIdentity(login_url, new_identity);
      	}
      }
    } // end loop over HTTPTestcase instances

    /*
     * Take care of data references embedded in HTTP transactions and their
     * respective actor assignments.
     */
  	new TestCaseEnumerator(testcases, new DataSetUsageLocator(
          targets, 
          false, // Report all references, not just the first
          new DatasetUsageProcessor() {
            // The actor is replaced by deleting its assignment and creating a new one with the
            // rewritten actor.
            public void foundActorUsage(Collection<DataSet> referenced_datasets, ActorAssignment<? extends Actor> usage) {
              Actor orig_actor = usage._actor;
              Actor new_actor = orig_actor.replaceReferences(replacement_context);
              // An unchanged instance means the actor held no matching references.
              if(new_actor == orig_actor) {
              	return;
              }
              
              usage.delete();
            	ActorAssignment replacement = new ActorAssignment(usage._actors, new_actor);
            	replacement.create();
            }

            public void foundDataSourceUsages(Collection<DataSet> referenced_datasets, HttpTransaction transaction, Collection<DatasetParameterSource> references) {
            	// Identity references were already rewritten in the loop above, so nothing is left
            	// to do here.
            	if(transaction == null) {
            		// This case occurs when the set is referenced in a user identity
            		Debug.log.out("DataSetUsageLocator.rewriteReferencesToDataSet - Unable to rewrite reference to datasets " + referenced_datasets + " - present in user identity?");
            		return;
            	}
            	
            	// The whole request data source is rewritten, which covers every reference found
            	// in this transaction.
            	RequestDataSource rds = (RequestDataSource) transaction.getRequestDataSource().replaceReferences(replacement_context);
            	transaction.setRequestDataSource(rds);
            }
          } // end processor
  	)).enumerate();
  	
  	/*
  	 * Take care of browser testcases.
  	 */
		for(SteppedTestcase stc : browserTestcases) {
			// Browser testcases rewrite their own sources through the same context.
			stc.replaceDatasources(replacement_context);
		}
  } // end rewriteReferencesToDataSet

  /**
   * Identify the datasets of the given repository that are referenced by the given load profile.
   * 
   * @param repository The repository to inspect.
   * @param loadprofile The load profile to interrogate.
   * @return The set of datasets used or an empty set if there are no datasets.
   */
  public static Set<DataSet> findReferencedDatasets(Repository repository, LoadProfile loadprofile)
  {
  	Collection<DataSet> dataset_list = repository.getDatasetList();
  	// With no datasets in the repository, nothing can be referenced, so the profile is not walked.
  	if(dataset_list.isEmpty()) {
  		return Collections.emptySet();
  	} else {
  		DatasetUsageAccumulator dataset_finder = new DatasetUsageAccumulator();
    	DataSetUsageLocator finder = new DataSetUsageLocator(new HashSet<DataSet>(dataset_list), true, dataset_finder);

    	new LoadProfileEnumerator(loadprofile, finder).enumerate();

    	/*
    	 * Take care of any referenced datasets in the browser testcases.
    	 */
  		Set<DataSet> found_sets = dataset_finder.getFoundSets();
  		// Browser testcases in the profile are not covered by the enumerator, so they are scanned
  		// here and add to the same result set.
  		for(LoadProfileEntry entry : loadprofile.getEntries()) {
  			if(entry.getITestcase() instanceof BrowserTestcase) {
  				Set<DataSource<RealBrowser>> data_sources = new HashSet<DataSource<RealBrowser>>();
  				((BrowserTestcase) entry.getITestcase()).getDatasources(data_sources);
  				for(DataSource ds : data_sources) {
  					findReferencedDatasets(repository, ds, found_sets);
  				}
  			}
  		}
  		return found_sets;
  	}
  } // end findReferencedDatasets(Repository, LoadProfile)

  /**
   * Update the set of detected datasets with any dataset references that are embedded
   * in the given datasource.  The dataset is obtained from the <code>repository</code>.
   * 
   * @param repository The repository to resolve the dataset from.
   * @param datasource The datasource to inspect.
   * @param dataset_response The set of DataSets found thus far.  This set is modified if any 
   * 	references to datasets are detected in the <code>datasource</code> and if resolution
   * 	of the reference to an instance of DataSet is successfully resolved.
   */
	private static <Implementation extends IDataSourceAssembler> void findReferencedDatasets(Repository repository, DataSource<Implementation> datasource, Set<DataSet> dataset_response) {
		// Datasets are resolved by name; a name missing from the repository is skipped.
		if(datasource instanceof DatasetParameterSource) {
			String dataset_name = ((DatasetParameterSource) datasource).getParamID().getDataset();
			DataSet dataset = repository.getDataset(dataset_name);
			if(dataset != null) {
				dataset_response.add(dataset);
			}
		} else if(datasource instanceof CompoundDataSource) {
			// Recurses so that references nested in compound sources are found.
			Collection<DataSource<Implementation>> composites = ((CompoundDataSource) datasource).getReferences();
			for(DataSource<Implementation> ds : composites) {
				findReferencedDatasets(repository, ds, dataset_response);
			}
		}
	} // end findReferencedDatasets(Repository, DataSource, Set<DataSet)
  
  /**
   * Return the set of datasets used by a browser test case.
   * @param repository The repository to search.
   * @param testcase The testcase to inspect.
   * @return Set of datasets, empty if no such datasets are in use.  
   * 	The members reflect references nested within compound data sources.
   */
  public static Set<DataSet> findReferencedDataset(Repository repository, BrowserTestcase testcase)
  {
  	HashSet<DataSet> response = new HashSet<DataSet>();

  	// Take care of datasets referenced by the testcase's data sources
  	Set<DataSource<RealBrowser>> datasources = new HashSet<DataSource<RealBrowser>>();
  	testcase.getDatasources(datasources);
  	for(DataSource ds : datasources) {
  		findReferencedDatasets(repository, ds, response);
  	}
  	
  	return response;
  } // end findReferencedDatasets(BrowserTestcase)
  
  /**
   * Return the set of datasets used by a test case.
   * @param repository The repository to search.
   * @param testcase The testcase to inspect.
   * @return Set of datasets, empty if no such datasets are in use.
   */
  public static Set<DataSet> findReferencedDatasets(Repository repository, HTTPTestCase testcase)
  {
  	Collection<DataSet> dataset_list = repository.getDatasetList();
  	if(dataset_list.isEmpty()) {
  		return Collections.emptySet();
  	} else {
  		DatasetUsageAccumulator dataset_finder = new DatasetUsageAccumulator();
    	DataSetUsageLocator finder = new DataSetUsageLocator(new HashSet<DataSet>(dataset_list), true, dataset_finder);
    	new TestCaseEnumerator(testcase, finder).enumerate();
  		return dataset_finder.getFoundSets();
  	}
  } // end findDatasets(Repository, HTTPTestCase)

  /**
   * Hook allowing client code to handle reports emitted by an instance of 
   * DataSetUsageLocator.
   */
  public static interface DatasetUsageProcessor {
    /**
     * This method is invoked for each actor of an HTTPTransaction
     * (extractors, validators, etc) whose dependencies use a dataset.
     *
     * @param datasets The dataset(s) used by the given <code>assignment</code>.
     * @param assignment The actor-to-HttpTransaction assignment being interrogated.
     */
    public void foundActorUsage(Collection<DataSet> datasets, ActorAssignment<? extends Actor> assignment);

    /**
     * Invoked for data sources that reference at least one of the given datasets.
     *
     * @param datasets The dataset(s) being used.
     * @param transaction The transaction using the given data source element.
     * 	This arugment may be null, in the case of a reference to a dataset only from
     * 	the Identity instance associated with a testcase.
     * @param data_source The data source entity that makes reference to at least one of the
     * 	given <code>datasets</code>
     */
    public void foundDataSourceUsages(Collection<DataSet> datasets, HttpTransaction transaction, Collection<DatasetParameterSource> data_source);
  } // end static interface

  /**
   * Dataset usage accumulator.  This processor collects all datasets used by
   * one or more testcases or actor states.
   */
  static class DatasetUsageAccumulator
    implements DatasetUsageProcessor
  {
  	/**
  	 * Collects datasets regardless of which actor or transaction used them.
  	 */
  	public void foundActorUsage(Collection<DataSet> datasets, ActorAssignment<? extends Actor> assignment) {
  		_found_sets.addAll(datasets);
  	} // end foundActorUsage(Collection<DataSet>, ActorAssignment<? extends Actor>)
  	public void foundDataSourceUsages(Collection<DataSet> datasets, HttpTransaction transaction, Collection<DatasetParameterSource> data_sources) {
  		_found_sets.addAll(datasets);
  	} // end foundDataSourceUsages(Collection<DataSet>, HttpTransaction, Collection<DatasetParameterSource)
  	
  	public Set<DataSet> getFoundSets() { return _found_sets; }
  	
  	private final Set<DataSet> _found_sets = new HashSet<DataSet>();
  } // end static class
} // end class DataSetUsageLocator
