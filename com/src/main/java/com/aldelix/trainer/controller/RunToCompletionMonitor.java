/*
 * Measures the progress of a run-to-completion load test from live metrics. The constructor
 * subscribes counters to the active live metric service: a cumulative pages-completed count when
 * the summary defines one, and a completions count for each profile entry. It also totals the
 * pages and repeats required. Polling compares those counters with the totals and takes the higher
 * of its own figure and a stepped test plan monitor's. Completion is reached when that monitor
 * finishes or every profile entry has run its maximum repeats.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.CumulativeLongSampleSynchronizer;
import com.dalvinia.datamodel.metrics.helpers.LastSampleIntegerSynchronizer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitors load test progress for {@link RunToCompletionConfiguration}.
 * Progress is monitored using the {@link PredefinedMetricDefinition#PAGES_COMPLETED}
 * counter from the test summary metrics.  If that counter is undefined, 
 * falls back to profile entry repeat counts.
 */
public class RunToCompletionMonitor extends TestCompletionMonitor {

  public RunToCompletionMonitor(LoadtestResult test) {
    LiveMetricService metrics = LiveMetricService.getActiveInstance();
    // The monitor only works against the test the live metric service is currently following, and
    // any other test is rejected.
    if (!metrics.getTest().equals(test)) {
      throw new IllegalStateException("LiveMetricService not configured to monitor requested test");
    }
    TestSummaryMetricDefinition summary = test.getDefinition().getTestSummaryDefinition();
    
    AtomicLong pages_completed = null;
    int pcidx = summary.findDefinitionIndex(PredefinedMetricDefinition.PAGES_COMPLETED);
    if (pcidx >= 0) {
      pages_completed = new AtomicLong();
      metrics.subscribeTo(summary.getSetId(), 
          new CumulativeLongSampleSynchronizer(pcidx, pages_completed));
    } else {
      Debug.log.out("RunToCompletionMonitor - test " + test.getName() + " does not define PAGES_COMPLETED counter, using repeats");
    }
    // A null field here marks that polling must fall back to profile entry repeats.
    this._pages_completed = pages_completed;
    
    // Fallback - look at profile entry repeats.
    List profile_def = summary.getProfileEntryDefinitions();
    long required_page_completions = 0;
    this._required_profile_repeats = new int[profile_def.size()];
    this._completed_profile_repeats = new AtomicInteger[_required_profile_repeats.length];
    ListIterator pi = profile_def.listIterator();
    while (pi.hasNext()) {
      ProfileEntryMetricSetDefinition pemsd = (ProfileEntryMetricSetDefinition) pi.next();
      LoadProfileEntry entry = pemsd.getProfileEntry();
      int repeats = entry.getMaximumRepeats();
      // After next(), previousIndex() is the position of the entry just returned, so both arrays
      // stay aligned with the definition list.
      int idx = pi.previousIndex();
      this._required_profile_repeats[idx] = repeats;
      AtomicInteger completed = new AtomicInteger(); 
      this._completed_profile_repeats[idx] = completed;
      // The cast to long keeps the product from overflowing int before it is added. Example: 3
      // pages repeated 10 times adds 30 required pages.
      required_page_completions += ((long) entry.getITestcase().getNumberPages() * repeats);
      LastSampleIntegerSynchronizer profile_synchronizer = 
          new LastSampleIntegerSynchronizer(pemsd, PredefinedMetricDefinition.TOTAL_COMPLETIONS, completed);
      metrics.subscribeTo(pemsd.getSetId(), profile_synchronizer);
    }
    this._required_page_completions = required_page_completions;
    this._alternate_monitor = new SteppedTestPlanCompletionMonitor(test);
  }
  
  @Override
  public int pollPercentComplete() {
    long required_pages = _required_page_completions;
    long completed_pages;
    if (_pages_completed != null) {
      completed_pages = _pages_completed.get();
    } else {
      // In the fallback, both totals are counted in repeats rather than pages. Example: required
      // repeats of 10 and 5, with 6 and 5 done, give 11*100/15 = 73 percent.
      required_pages = ArrayUtils.longSum(_required_profile_repeats);
      completed_pages = ArrayUtils.longSum(_completed_profile_repeats);
    }
    int local_percent = (int) (completed_pages * 100 / required_pages);
    // Example with the page counter: 45 required and 30 completed give 66 percent, and a higher
    // figure from the stepped monitor wins.
    return Math.max(_alternate_monitor.pollPercentComplete(), local_percent);
  }

  @Override
  public boolean isComplete() {
    if (_alternate_monitor.isComplete()) return true;
    // Returns false at the first entry below its required repeats; reaching the end of the loop
    // means all entries are done.
    for (int i = _required_profile_repeats.length -1; i >= 0; --i) {
      if (_completed_profile_repeats[i].get() < _required_profile_repeats[i]) return false;
    }
    return true;
  }

  @Override
  public TestDurationConfiguration getSource() {
    return new RunToCompletionConfiguration();
  }
  
  private final AtomicLong _pages_completed;
  private final long _required_page_completions;
  private final int[] _required_profile_repeats;
  private final AtomicInteger[] _completed_profile_repeats;
  
  private final SteppedTestPlanCompletionMonitor _alternate_monitor;
}
