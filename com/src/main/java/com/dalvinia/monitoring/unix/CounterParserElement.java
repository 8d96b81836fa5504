/*
 * Contract for leaves and nodes of the counter parser tree: count, locate, activate, clone and
 * flatten active behaviors.
 */
package com.dalvinia.monitoring.unix;

import java.util.List;
import java.util.Set;

interface CounterParserElement {

   int numberOfActiveCounters();
   int activeIndexOfCounter(LinuxRawCounter counter);

   boolean activateCounters(Set<LinuxRawCounter> activationCandidates);

   CounterParserElement cloneState();

   void flattenActiveBehaviorsInto(List<CounterBehavior> behaviors);
}
