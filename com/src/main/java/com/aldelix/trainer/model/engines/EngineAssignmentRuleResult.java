package com.aldelix.trainer.model.engines;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.controller.engines.EngineConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Object used to encapsulate the result of {@link EngineAssignmentRule#applyConfiguration} calls as a collection of unaffected {@link EngineConfiguration} instances and
 * results created by enabling disabled or {@link #add(EngineAssignmentRuleResult)}.
 * 
 */
public class EngineAssignmentRuleResult implements Iterable<ListenableFuture<List<EngineConfigurationResult>>> {

    /**
     * Add the provided {@link EngineConfiguration} to this {@link EngineConfigurationResult} instance, returning this instance to support call chaining.
     * 
     * @param aConfiguration
     *            {@link EngineConfiguration} to be added to this {@link EngineAssignmentRuleResult}.
     * @return this {@link EngineAssignmentRuleResult} instance.
     */
    public EngineAssignmentRuleResult add(EngineConfiguration aConfiguration) {
        return add(new EngineConfigurationResult(aConfiguration));
    }

    /**
     * Add the provided {@link EngineConfigurationResult} to this {@link EngineConfigurationResult} instance, returning this instance to support call chaining.
     * 
     * @param aResult
     *            {@link EngineConfigurationResult} to be added to this {@link EngineAssignmentRuleResult}.
     * @return this {@link EngineAssignmentRuleResult} instance.
     */
    public EngineAssignmentRuleResult add(EngineConfigurationResult aResult) {
        // Each add overload ends in a completed or pending future, so every entry can be combined
        // the same way.
        return add(Collections.singletonList(aResult));
    }

    /**
     * Add the provided list of {@link EngineConfigurationResult} to this {@link EngineConfigurationResult} instance, returning this instance to support call chaining.
     * 
     * @param aResults
     *            list of {@link EngineConfigurationResult} instances to be added to this {@link EngineAssignmentRuleResult}.
     * @return this {@link EngineAssignmentRuleResult} instance.
     */
    public EngineAssignmentRuleResult add(List<EngineConfigurationResult> aResults) {
        return add(Futures.<List<EngineConfigurationResult>> immediateFuture(aResults));
    }

    /**
     * Add the provided future list of {@link EngineConfigurationResult} to this {@link EngineConfigurationResult} instance, returning this instance to support call chaining.
     * 
     * @param aResultFuture
     *            future list of {@link EngineConfigurationResult} instances to be added to this {@link EngineAssignmentRuleResult}.
     * @return this {@link EngineAssignmentRuleResult} instance.
     */
    public EngineAssignmentRuleResult add(ListenableFuture<List<EngineConfigurationResult>> aResultFuture) {
        _results.add(aResultFuture);
        return this;
    }

    /**
     * Add all {@link EngineConfigurationResult} instances in the provided collection to this {@link EngineConfigurationResult} instance, returning this instance to support call
     * chaining.
     * 
     * @param aResult
     *            {@link EngineAssignmentRuleResult} instance containing list of {@link EngineConfigurationResult} instances to be added to this
     *            {@link EngineAssignmentRuleResult}.
     * @return this {@link EngineAssignmentRuleResult} instance.
     */
    public EngineAssignmentRuleResult add(EngineAssignmentRuleResult aResult) {
        // Only the futures are copied over; the other result keeps its own list.
        _results.addAll(aResult._results);
        return this;
    }

    /**
     * A {@link ListenableFuture} providing all configuration results for this collection.
     * 
     * @return {@link ListenableFuture} list of configuration results.
     */
    public ListenableFuture<List<EngineConfigurationResult>> getAllConfigurations() {
        // The combined future fails if any single future fails, and then validate treats the whole
        // assignment as invalid.
        return Futures.transform(Futures.allAsList(_results), new Function<List<List<EngineConfigurationResult>>, List<EngineConfigurationResult>>() {
            // The lists are flattened in the order they were added, which is the order the rules
            // ran.
            public List<EngineConfigurationResult> apply(List<List<EngineConfigurationResult>> aInput) {
                List<EngineConfigurationResult> results = new ArrayList<EngineConfigurationResult>();
                for(List<EngineConfigurationResult> result : aInput)
                    results.addAll(result);

                return results;
            }
        });
    }

    /**
     * Get an iterator over the {@link ListenableFuture} instances defining asynchronous results in this collection.
     * 
     * @return an iterator over the {@link ListenableFuture} instances defining asynchronous results in this collection.
     */

    public Iterator<ListenableFuture<List<EngineConfigurationResult>>> iterator() {
        return _results.iterator();
    }

    /**
     * List of {@link ListenableFuture} instances defining configured engines or error messages.
     */
    private List<ListenableFuture<List<EngineConfigurationResult>>> _results = new ArrayList<ListenableFuture<List<EngineConfigurationResult>>>();
}
