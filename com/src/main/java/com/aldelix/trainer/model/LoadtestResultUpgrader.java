/*
 * Converts legacy load-test results into LoadtestResult objects. A legacy result is a ProfileTest
 * holding ProfileTestStatistic samples, with BusinessCaseTest children holding URLStatistic
 * samples. For each test, a LoadtestResultDefinition is built first: summary metrics, one set per
 * HTTP profile entry with nested page and transaction sets, and one set per monitored server and
 * engine, each taking its ID from getNextSetID. The result is then created from that definition
 * and filled in three passes (summary with the testcase tree, then servers, then engines), each
 * fetching its metric set by the ID the definition assigned. In every sample the slot index is the
 * metric's position in its set definition, so the order of addDefinition calls fixes the sample
 * layout.
 */
package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.aldelix.util.Debug;
import com.aldelix.util.TimeSeriesEnumeration;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.AllEnginesMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.servers.ServerMonitorType;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static; the only state passed between steps is the definition and the result
 * being built.
 */
public class LoadtestResultUpgrader {

	/**
	 * convert()
	 * 
	 * Converts legacy SetTestResults to LoadtestResult objects.
	 * 
	 * @param results
	 * @return ArrayList
	 */
	public static ArrayList<LoadtestResult> convert(SetTestResults results) {
		// A test that fails to convert is logged and left out, so the returned list can be shorter
		// than the input while keeping the input order.
		ArrayList<LoadtestResult> list = new ArrayList<LoadtestResult>();
		for ( int i = 0 ; i < results.size() ; i++ ) {
			// The cast sits outside the try, so an element that is not a ProfileTest ends the
			// whole loop with a ClassCastException rather than being logged and skipped.
			ProfileTest oldresult = (ProfileTest) results.elementAt(i);
			try {
				list.add(convert(oldresult));
			} catch ( Exception e ) {
				Debug.log.out("Unable to upgrade test result " + oldresult.getName(), e);
			}
		}
		return list;
	}
	
	/**
	 * Unlike the list overload, this lets any exception from the conversion steps reach the
	 * caller.
	 */
	public static LoadtestResult convert(ProfileTest oldresult) {
		
		// Create a new result object
		LoadtestResult newresult = new LoadtestResult(createResultDefinition(oldresult), oldresult.getLoadProfile(), oldresult.getParentProfile());
		// The old result's start time is also the zero point for elapsed-time values in the
		// summary, server and engine passes, which read it from oldresult directly.
		newresult.setStartTime(oldresult.getStartTime());
		newresult.setStopTime(oldresult.getStopTime());
		newresult.setName(oldresult.getName());
		
		// Convert old result's data into new one
		convertSummaryResults(newresult, oldresult);
		// The server and engine passes only fill sets created by createServerDefinition and
		// createEngineDefinition, one per monitored name, so a test with no monitored servers or
		// engines adds nothing here.
		convertServerResults(newresult, oldresult);
		convertEngineResults(newresult, oldresult);
		
		return newresult;
	}
	
	/**
	 * getNextSetID hands out IDs in call order, so the testcase tree sets are numbered first, then
	 * servers, then engines.
	 */
	private static LoadtestResultDefinition createResultDefinition(ProfileTest oldresult) {
		LoadtestResultDefinition def = createTestSummaryDefinition(oldresult);
		createServerDefinition(oldresult, def);
		createEngineDefinition(oldresult, def);
		return def;
	}
	
	/**
	 * Thin wrapper: the summary definition, including the testcase tree, comes from the public
	 * createLoadtestResultDefinition.
	 */
	private static LoadtestResultDefinition createTestSummaryDefinition(ProfileTest oldresult) {
		return createLoadtestResultDefinition(oldresult);
	}
	
	/**
	 * Builds one new sample per legacy ProfileTestStatistic, filling each slot by matching the
	 * definition at that index against the predefined metrics; ERROR_LIST has no branch here and
	 * is left to convertErrors.
	 */
	private static void convertSummaryResults(LoadtestResult newresult, ProfileTest oldresult) {
		
		// Get metric sets
		MetricSetDefinition metricset = newresult.getDefinition().getTestSummaryDefinition();
		// The set is looked up by the summary definition's set ID, so metricset describes the
		// layout and set receives the samples of the same series.
		IMetricSet set = newresult.getMetricSetMap().getSet(newresult.getDefinition().getTestSummaryDefinition().getSetId());
		
		// Convert each sample
		int len = oldresult.length();
		for ( int i = 0 ; i < len ; i++ ) {
			ProfileTestStatistic oldsample = (ProfileTestStatistic) oldresult.elementAt(i);
			int metrics = metricset.getNumberDefinitions();
			ISample newsample = new Sample(metrics);
			for ( int j = 0 ; j < metrics ; j++ ) {
				MetricDefinition def = metricset.getDefinition(j);
				if ( def.equals(PredefinedMetricDefinition.ELAPSED_TIME) ) {
					// Elapsed time is relative to the test start: a sample taken at 65000 with a
					// start of 60000 stores 5000.
					newsample.setMetric(j, oldsample.getTime()-oldresult.getStartTime());
				} else if ( def.equals(PredefinedMetricDefinition.HITS) ){
					newsample.setMetric(j, oldsample.getTotalHits());
				} else if ( def.equals(PredefinedMetricDefinition.TOTAL_USERS) ) {
					newsample.setMetric(j, oldsample.getUsers());
				} else if ( def.equals(PredefinedMetricDefinition.HITS_SEC) ) {
					newsample.setMetric(j, oldsample.getHitsPerSec());
				} else if ( def.equals(PredefinedMetricDefinition.TOTAL_ERRORS) ) {
					newsample.setMetric(j, oldsample.getNumErrors());
				} else if ( def.equals(PredefinedMetricDefinition.CASES_PER_MIN) ) {
					newsample.setMetric(j, oldsample.getCasesPerMin());
				} else if ( def.equals(PredefinedMetricDefinition.BANDWIDTH_OUT) ) {
					newsample.setMetric(j, oldsample.getBytesPerSec());
				}
			}
			set.addSample(newsample);
			
			// Convert errors
			if ( i == 0 ) {
				// The error list goes into the first sample only; a test with no samples stores no
				// error list at all.
				convertErrors(oldresult, metricset, newsample);
			}
		}
		
		// Convert testcase data
		convert(newresult.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions(), newresult.getMetricSetMap(), oldresult);
		
	}
	
	/**
	 * Fills the sets of one level of the testcase tree from the matching children of parent, then
	 * recurses one level down. Definitions and children are paired by position; a null definition
	 * (a non-HTTP entry) is skipped but still advances count so later positions stay aligned.
	 */
	private static void convert(List<? extends MetricSetDefinition> testcasemets, MetricSetMap map, TimedDataSource parent) {
		
		// If testcase data order isn't what we expect, search for the testcase.
		boolean iderror = false;
		int count = 0;
		// The identity check runs only when parent is the whole test; for deeper levels iderror
		// stays false and pairing is always by position.
		if ( parent instanceof ProfileTest ) {
			for ( MetricSetDefinition definition : testcasemets ) {
				if ( definition == null ) {
					count++;
					continue;
				}
				// Only the order is checked here: each definition is compared against the child at
				// the same position, and any mismatch makes the second pass search by testcase
				// identity instead of by position.
				BusinessCaseTest oldtc = (BusinessCaseTest) parent.childAt(count);	
				// The comparison is by reference, so a match needs the legacy child and the load
				// profile entry to share the same business case object.
				if ( oldtc.getBusinessCase() != ((ProfileEntryMetricSetDefinition)definition).getProfileEntry().getITestcase() ) {
					iderror = true;
				}
				count++;
			}
		}
		
		// Second pass reuses count from zero so each non-null definition pairs with the child at
		// its own index.
		count = 0;
		for ( MetricSetDefinition testcaseset : testcasemets ) {
			if ( testcaseset == null ) {
				count++;
				continue;
			}
			IMetricSet set = map.getSet(testcaseset.getSetId());
			TimedDataSource oldtc = null;
			
			// Hunt for the correct case
			if ( iderror ) {
				// With iderror set, every child is searched by business case identity and the
				// first match wins, regardless of position.
				for ( int i = 0 ; i < parent.getCompositeSize() ; i ++ ) {
					BusinessCaseTest test = (BusinessCaseTest) parent.childAt(i);
					if ( test.getBusinessCase() == ((ProfileEntryMetricSetDefinition)testcaseset).getProfileEntry().getITestcase() ) {
						oldtc = test;
						break;
					}
				}
				if ( oldtc == null ) {
					// If no child matches, oldtc stays null and only this log line records it.
					Debug.log.out("LoadtestResultUpgrader.convert() - uh ohhh.");
				}
				
			// Correct Case!
			} else {
				// Positional pairing: with entries [HTTP, non-HTTP, HTTP], the third definition
				// takes child 2 because the null entry still moved count on.
				oldtc = (TimedDataSource) parent.childAt(count);
			}
			
			// Convert samples
			int len = oldtc.length();
			for ( int i = 0 ; i < len ; i++ ) {
				URLStatistic oldstats = (URLStatistic) oldtc.elementAt(i);
				int metrics = testcaseset.getNumberDefinitions();
				ISample newsample = new Sample(metrics);
				for ( int j = 0 ; j < metrics ; j++ ) {
					MetricDefinition def = testcaseset.getDefinition(j);
					if ( def.equals(PredefinedMetricDefinition.ELAPSED_TIME) ) {
						// Elapsed time here is relative to this child's own start time, not the
						// whole test's, so each testcase, page or transaction series starts from
						// its own zero.
						newsample.setMetric(j, oldstats.getTime()-oldtc.getStartTime());
					} else if ( def.equals(PredefinedMetricDefinition.REPEATS) ) {
						newsample.setMetric(j,oldstats.getRepeats());
					} else if ( def.equals(PredefinedMetricDefinition.TOTAL_REPEATS) ) {
						newsample.setMetric(j,oldstats.getTotalRepeats());
					} else if ( def.equals(PredefinedMetricDefinition.USERS) || def.equals(PredefinedMetricDefinition.PAGE_USERS) || def.equals(PredefinedMetricDefinition.TXN_USERS) ) {
						newsample.setMetric(j,oldstats.getUsers());
					} else if ( def.equals(PredefinedMetricDefinition.SIZE_TOTAL) ) {
						newsample.setMetric(j,oldstats.getBytes());
					} else if ( def.equals(PredefinedMetricDefinition.SIZE_AVG) ) {
						newsample.setMetric(j,oldstats.getAverageBytes());
					} else if ( def.equals(PredefinedMetricDefinition.AVG_SPEED) ) {
						// Average speed has no named getter and is read through the generic
						// statistic accessor.
						newsample.setMetric(j, oldstats.getStatistic(9));
					} else if ( def.equals(PredefinedMetricDefinition.ERRORS) ) {
						newsample.setMetric(j,oldstats.getNumErrors());
					} else if ( def.equals(PredefinedMetricDefinition.MIN_DUR) ) {
						newsample.setMetric(j,oldstats.getMinDuration());
					} else if ( def.equals(PredefinedMetricDefinition.AVG_DUR) ) {
						newsample.setMetric(j,oldstats.getAverageDuration());
					} else if ( def.equals(PredefinedMetricDefinition.MAX_DUR) ) {
						newsample.setMetric(j,oldstats.getMaxDuration());
					} else if ( def.equals(PredefinedMetricDefinition.MIN_TTFB) ) {
						// The TTFB branches only match for transaction sets, the only definitions
						// that include those metrics.
						newsample.setMetric(j,oldstats.getMinTTFB());
					} else if ( def.equals(PredefinedMetricDefinition.AVG_TTFB) ) {
						newsample.setMetric(j,oldstats.getAverageTTFB());
					} else if ( def.equals(PredefinedMetricDefinition.MAX_TTFB) ) {
						newsample.setMetric(j,oldstats.getMaxTTFB());
					}
				}
				set.addSample(newsample);
			}
			
			// Convert testcase sub-metrics
			if ( testcaseset instanceof CompositeMetricSetDefinition ) {
				// The subsets are converted with oldtc as the new parent, one level deeper, again
				// paired by position.
				CompositeMetricSetDefinition childset = (CompositeMetricSetDefinition) testcaseset;
				convert(childset.getSubsets(), map, oldtc);
			}
			
			// count advances for every non-null definition as well, keeping it equal to the list
			// index.
			count++;
		}
	}
	
	
	/**
	 * Adds one LEGACY server set per monitored server name, holding elapsed time, CPU and memory
	 * percentages in that order.
	 */
	private static void createServerDefinition(ProfileTest oldresult, LoadtestResultDefinition result) {
		AllServersMetricDefinition def = result.getServerDefinition();
		for ( String name : oldresult.getMonitoredServers() ) {
			ServerMetricDefinition server = new ServerMetricDefinition(result.getNextSetID(), name, ServerMonitorType.LEGACY);
			server.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
			server.addDefinition(PredefinedMetricDefinition.CPU_PCT);
			server.addDefinition(PredefinedMetricDefinition.MEMORY_PCT);
			def.getServerMetricDefinitions().add(server);
		}
	}
	
	/**
	 * For each server set, reads that server's columns out of the test-level samples, which hold
	 * statistics for all servers side by side.
	 */
	private static void convertServerResults(LoadtestResult newresult, ProfileTest oldresult) {
		
		// Convert each server
		for ( ServerMetricDefinition server : newresult.getDefinition().getServerDefinition().getServerMetricDefinitions() ) {
			
			// Get statistic IDs
			int timestatid = oldresult.getServerStatisticId(server.getName(), 2);
			// The second argument picks which of the server's statistics to locate; the code below
			// uses index 2 as its timestamp, 0 as CPU and 1 as memory.
			int cpustatid = oldresult.getServerStatisticId(server.getName(), 0);
			int memstatid = oldresult.getServerStatisticId(server.getName(), 1);
			
			// Get metric sets
			IMetricSet set = newresult.getMetricSetMap().getSet(server.getSetId());
			
			// Convert each sample
			int len = oldresult.length();
			long starttime = oldresult.getStartTime();
			for ( int i = 0 ; i < len ; i++ ) {
				ProfileTestStatistic oldsample = (ProfileTestStatistic) oldresult.elementAt(i);
				// Server rows are timed by the server's own timestamp column, not the sample time;
				// with a start of 60000, a timestamp of 59000 skips the row and 62000 stores
				// elapsed 2000.
				long time = oldsample.getStatistic(timestatid).longValue();
				if ( time < starttime ) {
					continue;
				}
				int metrics = server.getNumberDefinitions();
				ISample newsample = new Sample(metrics);
				for ( int j = 0 ; j < metrics ; j++ ) {
					MetricDefinition def = server.getDefinition(j);
					if ( def.equals(PredefinedMetricDefinition.ELAPSED_TIME) ) {
						newsample.setMetric(j, time-starttime);
					} else if ( def.equals(PredefinedMetricDefinition.CPU_PCT) ){
						newsample.setMetric(j, oldsample.getStatistic(cpustatid));
					} else if ( def.equals(PredefinedMetricDefinition.MEMORY_PCT) ){
						newsample.setMetric(j, oldsample.getStatistic(memstatid));
					}
				}
				set.addSample(newsample);
				
			}
		}
	}
	
	
	/**
	 * Engine sets get five metrics, whose order fixes slots 0 to 4 in each engine sample.
	 */
	private static void createEngineDefinition(ProfileTest oldresult, LoadtestResultDefinition result) {
		AllEnginesMetricDefinition def = result.getEngineDefinition();
		for ( String name : oldresult.getMonitoredEngines() ) {
			EngineMetricSetDefinition engine = new EngineMetricSetDefinition(result.getNextSetID(), name);
			engine.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
			engine.addDefinition(PredefinedMetricDefinition.CPU_PCT);
			engine.addDefinition(PredefinedMetricDefinition.MEMORY_PCT);
			engine.addDefinition(PredefinedMetricDefinition.ENGINE_USERS);
			engine.addDefinition(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
			def.addEngineDefinition(engine);
		}
	}
	
	/**
	 * Works like the server pass, but takes each row's time from the sample itself rather than
	 * from an engine column.
	 */
	private static void convertEngineResults(LoadtestResult newresult, ProfileTest oldresult) {
		
		// Convert each engine
		for ( EngineMetricSetDefinition engine : newresult.getDefinition().getEngineDefinition().getEngineList() ) {
			
			// Get statistic IDs
			int cpustatid = oldresult.getEngineStatisticId(engine.getName(), 0);
			// The code below uses indexes 0 to 3 as CPU, memory, users and total capacity for this
			// engine.
			int memstatid = oldresult.getEngineStatisticId(engine.getName(), 1);
			int usersstatid = oldresult.getEngineStatisticId(engine.getName(), 2);
			int totalcapstatid = oldresult.getEngineStatisticId(engine.getName(), 3);
			
			// Get metric sets
			IMetricSet set = newresult.getMetricSetMap().getSet(engine.getSetId());
			
			// Convert each sample
			int len = oldresult.length();
			long starttime = oldresult.getStartTime();
			for ( int i = 0 ; i < len ; i++ ) {
				ProfileTestStatistic oldsample = (ProfileTestStatistic) oldresult.elementAt(i);
				long time = oldsample.getTime();
				// Rows stamped before the test start are dropped, so elapsed time is never
				// negative.
				if ( time < starttime ) {
					continue;
				}
				int metrics = engine.getNumberDefinitions();
				ISample newsample = new Sample(metrics);
				for ( int j = 0 ; j < metrics ;j++ ) {
					MetricDefinition def = engine.getDefinition(j);
					if ( def.equals(PredefinedMetricDefinition.ELAPSED_TIME) ) {
						newsample.setMetric(j, time-starttime);
					} else if ( def.equals(PredefinedMetricDefinition.CPU_PCT) ) {
						// A negative reading ends the metric loop for this sample: the remaining
						// slots stay unset but the sample is still added, so a CPU value of -1
						// leaves a sample holding only elapsed time.
						if ( oldsample.getStatistic(cpustatid).floatValue()  < 0 ) {
							break;
						}
						newsample.setMetric(j, oldsample.getStatistic(cpustatid));
					} else if ( def.equals(PredefinedMetricDefinition.MEMORY_PCT) ) {
						if ( oldsample.getStatistic(memstatid).floatValue()  < 0 ) {
							break;
						}
						newsample.setMetric(j, oldsample.getStatistic(memstatid));
					} else if ( def.equals(PredefinedMetricDefinition.ENGINE_USERS) ) {
						if ( oldsample.getStatistic(usersstatid).floatValue()  < 0 ) {
							break;
						}
						newsample.setMetric(j, oldsample.getStatistic(usersstatid));
					} else if ( def.equals(PredefinedMetricDefinition.ENGINE_TOTAL_CAP) ) {
						if ( oldsample.getStatistic(totalcapstatid).floatValue()  < 0 ) {
							break;
						}
						newsample.setMetric(j, oldsample.getStatistic(totalcapstatid));
					}
				}
				set.addSample(newsample);
			}
		}
	}
	
	/**
	 * Copies every entry of the test's error series, in enumeration order, into one list stored in
	 * the ERROR_LIST slot; the index lookup finds a slot because createLoadtestResultDefinition
	 * adds ERROR_LIST to the summary definition.
	 */
	private static void convertErrors(ProfileTest oldresult, MetricSetDefinition metricset, ISample newsample) {
		List<Object> errors = new ArrayList<Object>();
		TimeSeriesEnumeration en = oldresult.getErrors().getDataVector();
		while ( en.hasMoreElements() ) {
			// Each element is cast to com.aldelix.util.Error, so an entry of any other type throws
			// ClassCastException.
			errors.add((com.aldelix.util.Error)en.nextElement());
		}
		newsample.setMetric(metricset.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST), errors);
	}
	
	/**
	 * Public entry for building the definition alone: eight summary metrics whose order sets the
	 * summary sample layout, then one entry per load profile entry in profile order.
	 */
	public static LoadtestResultDefinition createLoadtestResultDefinition(ProfileTest oldresult) {
		
		// Create a new definition
		LoadtestResultDefinition result = new LoadtestResultDefinition();
		TestSummaryMetricDefinition testresult = result.getTestSummaryDefinition();
		
		// Create test summary metrics
		testresult.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		testresult.addDefinition(PredefinedMetricDefinition.HITS);
		testresult.addDefinition(PredefinedMetricDefinition.TOTAL_USERS);
		testresult.addDefinition(PredefinedMetricDefinition.HITS_SEC);
		testresult.addDefinition(PredefinedMetricDefinition.TOTAL_ERRORS);
		testresult.addDefinition(PredefinedMetricDefinition.CASES_PER_MIN);
		testresult.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT);
		testresult.addDefinition(PredefinedMetricDefinition.ERROR_LIST);
		// The summary set is named directly here, while every other set takes its name from its
		// entry, page or transaction.
		testresult.setName("Test Summary");
		
		// Create testcase metrics
		for ( LoadProfileEntry entry : oldresult.getLoadProfile().getEntries() ) {
			// Null results for non-HTTP entries are kept in the list, so each definition's index
			// matches its entry's position, which the positional pairing in convert relies on.
			testresult.getProfileEntryDefinitions().add(createTestcaseDataDefinition(entry, result));
		}
		return result;
	}
	
	/**
	 * Builds the testcase set, then one page set per child with its transaction sets. IDs are
	 * taken depth-first: testcase, first page, that page's transactions, then the next page.
	 */
	private static ProfileEntryMetricSetDefinition createTestcaseDataDefinition(LoadProfileEntry entry, LoadtestResultDefinition profiletest) {
		
		// Only HTTP testcases are supported
		if ( !(entry.getITestcase() instanceof HTTPTestCase)  ) {
			return null;
		}
		HTTPTestCase testcase = (HTTPTestCase) entry.getITestcase();
		
		// Create a new testcase metric definition
		ProfileEntryMetricSetDefinition result = new ProfileEntryMetricSetDefinition(profiletest.getNextSetID(), entry);
		// The testcase level has eleven metrics, without TTFB.
		result.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		result.addDefinition(PredefinedMetricDefinition.REPEATS);
		result.addDefinition(PredefinedMetricDefinition.TOTAL_REPEATS);
		result.addDefinition(PredefinedMetricDefinition.USERS);
		result.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
		result.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
		result.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
		result.addDefinition(PredefinedMetricDefinition.ERRORS);
		result.addDefinition(PredefinedMetricDefinition.MIN_DUR);
		result.addDefinition(PredefinedMetricDefinition.AVG_DUR);
		result.addDefinition(PredefinedMetricDefinition.MAX_DUR);
		result.setName(entry.getName());
		
		// Add page step metrics.
		for ( int i = 0 ; i < testcase.getCompositeSize() ; i++ ) {
			// Every child of the testcase is cast to WebPage, so any other child type throws
			// ClassCastException.
			WebPage page = (WebPage) testcase.childAt(i);
			result.getPageStepMetricDefinitions().add(createPageDataDefinition(testcase, page, profiletest));
		}
		return result;
	}
	
	/**
	 * Mirrors the testcase metrics except that users are PAGE_USERS; the set is named by the
	 * testcase's title for this page.
	 */
	private static PageMetricSetDefinition createPageDataDefinition(HTTPTestCase testcase, WebPage page, LoadtestResultDefinition profiletest) {
		PageMetricSetDefinition result = new PageMetricSetDefinition(profiletest.getNextSetID(), page);
		result.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		result.addDefinition(PredefinedMetricDefinition.REPEATS);
		result.addDefinition(PredefinedMetricDefinition.TOTAL_REPEATS);
		result.addDefinition(PredefinedMetricDefinition.PAGE_USERS);
		result.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
		result.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
		result.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
		result.addDefinition(PredefinedMetricDefinition.ERRORS);
		result.addDefinition(PredefinedMetricDefinition.MIN_DUR);
		result.addDefinition(PredefinedMetricDefinition.AVG_DUR);
		result.addDefinition(PredefinedMetricDefinition.MAX_DUR);
		result.setName(testcase.getTitle(page));
	
		// Add transaction metrics
		for ( int i = 0 ; i < page.getCompositeSize() ; i++ ) {
			// Transactions are fetched by index up to the page's composite size, so one
			// transaction set is created per child of the page.
			HttpTransaction transaction = page.getTransaction(i);
			result.getTransactionDefinitions().add(createTransactionDataDefinition(testcase, transaction, profiletest));
		}
		return result;
	}
	
	/**
	 * Transaction sets are the only ones carrying minimum, average and maximum TTFB, fourteen
	 * metrics in all; the set is named by the testcase's title for the transaction.
	 */
	private static TransactionMetricSetDefinition createTransactionDataDefinition(HTTPTestCase testcase, HttpTransaction transaction, LoadtestResultDefinition profiletest) {
		TransactionMetricSetDefinition result = new TransactionMetricSetDefinition(profiletest.getNextSetID(), transaction);
		result.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		result.addDefinition(PredefinedMetricDefinition.REPEATS);
		result.addDefinition(PredefinedMetricDefinition.TOTAL_REPEATS);
		result.addDefinition(PredefinedMetricDefinition.TXN_USERS);
		result.addDefinition(PredefinedMetricDefinition.SIZE_TOTAL);
		result.addDefinition(PredefinedMetricDefinition.SIZE_AVG);
		result.addDefinition(PredefinedMetricDefinition.AVG_SPEED);
		result.addDefinition(PredefinedMetricDefinition.ERRORS);
		result.addDefinition(PredefinedMetricDefinition.MIN_DUR);
		result.addDefinition(PredefinedMetricDefinition.AVG_DUR);
		result.addDefinition(PredefinedMetricDefinition.MAX_DUR);
		result.addDefinition(PredefinedMetricDefinition.MIN_TTFB);
		result.addDefinition(PredefinedMetricDefinition.AVG_TTFB);
		result.addDefinition(PredefinedMetricDefinition.MAX_TTFB);
		result.setName(testcase.getTitle(transaction));
		return result;
	}
	
}
