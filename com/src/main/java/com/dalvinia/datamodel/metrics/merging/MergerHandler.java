/*
 * Wires a list of MetricSetMerger objects to engine events. The constructor wraps each merger in a
 * MergeListener that shares one save priority. activateListeners switches those listeners on and
 * then registers an engine activation listener with the EngineConfigurationManager singleton;
 * deactivateListeners undoes both steps in reverse order. Of the engine callbacks, only a forced
 * disable does anything: it schedules an EngineFailureEvent on MetricStorageService. When that
 * event runs, it walks the disabled engine's test summary definition and its nested subsets and
 * asks every MergeListener to drop each of them as a source.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LockedMetricEvent;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;

import java.util.ArrayList;
import java.util.List;

public class MergerHandler {

    /**
     * The same priority is given to every MergeListener and to each scheduled EngineFailureEvent.
     * It is assigned at the end of the constructor, before activateListeners can register the
     * engine listener that creates such events.
     */
    final SaveSchedulingPriority _merge_priority;
    // class definition
    /*------------------------------------------------------------------------------------------*/
    class EngineFailureEvent extends LockedMetricEvent {

        private final EngineMetricSetDefinition _engine_definition;

        public EngineFailureEvent(EngineMetricSetDefinition definition) {
            super(_merge_priority);
            _engine_definition = definition;
        }

        @Override
        protected void runLocked()  {
            // The base locked behaviour runs first; only then are the engine's sets removed from
            // the listeners.
            super.runLocked();

            unsubscribeSetDef(_engine_definition.getTestSummaryDefinition());
        }
    }
    /*------------------------------------------------------------------------------------------*/

    // member variables
    /*------------------------------------------------------------------------------------------*/
    final List<MergeListener> _listeners;

    // constructor
    /*------------------------------------------------------------------------------------------*/
    MergerHandler(SaveSchedulingPriority priority, List<MetricSetMerger> list) {
        // Presized to the merger count, with listeners kept in the same order as the supplied
        // mergers.
        _listeners = new ArrayList<MergeListener>(list.size());
        for (MetricSetMerger merger : list) {
            _listeners.add(new MergeListener(priority, merger));
        }
        _merge_priority = priority;
    }

    // public methods
    /*------------------------------------------------------------------------------------------*/
    void activateListeners() {
        for (MergeListener ml : _listeners) {
            ml.activateListeners();
        }
        // Registered last and removed first in deactivateListeners, so forced-disable callbacks
        // arrive only while the merge listeners are active.
        EngineConfigurationManager.INSTANCE.addListener(_engine_listener);
    }

    /*------------------------------------------------------------------------------------------*/
    public void deactivateListeners() {
        EngineConfigurationManager.INSTANCE.removeListener(_engine_listener);
        for (MergeListener ml : _listeners) {
            ml.destroyListeners();
        }
    }


    // Utility methods
    /*------------------------------------------------------------------------------------------*/
    private void unsubscribeSetDef(MetricSetDefinition definition) {
        for (MergeListener ml : _listeners) {
            ml.removeSourceSet(definition);
        }
        if (definition instanceof CompositeMetricSetDefinition) {
            CompositeMetricSetDefinition composite = (CompositeMetricSetDefinition)definition;

            for (MetricSetDefinition subset : composite.getSubsets()) {
                unsubscribeSetDef(subset);
            }
        }
    }
    /*------------------------------------------------------------------------------------------*/
    // EngineActivationListener
    /*------------------------------------------------------------------------------------------*/
    private final EngineActivationListener _engine_listener = new EngineActivationListener() {

        @Override
        public void engineConfigurationAdded(EngineConfiguration configuration) { }

        @Override
        public void engineConfigurationRemoved(EngineConfiguration configuration) { }

        @Override
        public void engineActivationStateChanged(EngineConfiguration configuration) { }

        @Override
        public void engineAutoActivationFailed(EngineConfiguration configuration, Exception exception) { }

        @Override
        public void engineConfigurationStateChanged(CloudEngineConfiguration configuration) { }

        @Override
        public void engineConfigurationStateChangeFailed(CloudEngineConfiguration configuration, Exception exception) { }

        @Override
        public void engineForcablyDisabled(EngineConfiguration config, final EngineMetricSetDefinition engineMetricSetDefinition, Exception exception) {
            // An engine that reports no metric set definition has nothing to unsubscribe, so no
            // event is scheduled.
            if (engineMetricSetDefinition == null) { return; }
            // The unsubscription does not run on the callback thread. It is handed to
            // MetricStorageService and runs inside the event's runLocked.
            MetricStorageService.schedule(new EngineFailureEvent(engineMetricSetDefinition));
        }

    };
}
