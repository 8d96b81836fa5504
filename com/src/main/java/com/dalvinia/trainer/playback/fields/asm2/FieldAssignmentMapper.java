/*
 * Finds, for the fields of each request in a test case, assignments that can fill them on
 * playback, and then applies them. findAssignments walks the transactions with a
 * TransactionIterator and calls the recursive collectAssignments on each request field, either
 * inline or on a fixed thread pool, reporting one progress step per transaction into the shared
 * FieldAssignmentMap. collectAssignments runs the harness detectors on a field unless the ignore
 * lists exclude it, then descends into its children to try a compound assignment. assignFields
 * needs that map and runs findAssignments first if it was never called, then hands the map to a
 * FieldAssignmentApplicator.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.model.CompositeTools;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FieldAssignmentMapper extends FieldAssignmentHarness {

    public FieldAssignmentMapper(FieldAssignmentDetectorContext context, HTTPTestCase httptc) {
        super(context.getConfigurationDetector(), 
                context.getParserConfiguration().getParserRegistry(), httptc);
        _ignored_names = toIgnoreCheck(context.getIgnoredFieldNames());
        _ignored_values = toIgnoreCheck(context.getIgnoredFieldValues());
    }
    
    /**
     * Takes its total from CompositeTools with a depth argument of 2; findAssignments reports one
     * stepCompleted for each transaction it visits.
     */
    public int countAssignmentProgressSteps() {
        return CompositeTools.getChildCount(_testcase, 2);
    }
    
    /**
     * Example of the automatic thread count: 8 processors and 300 MiB free give min(8, 300/75) = 4
     * threads; under 150 MiB free the quotient is at most 1 and the single-threaded loop runs
     * instead.
     */
    public FieldAssignmentMap findAssignments() {
        int max_threads = SystemProperties.getInstance().getAsmThreadCount();
        // 0 means: choose a thread count from the processors and the free memory
        if(max_threads == 0) {
            Runtime rt = Runtime.getRuntime();
            long free_memory = rt.freeMemory();
            max_threads = Math.min(rt.availableProcessors(), (int)(free_memory/SUGGESTED_MEMORY_PER_THREAD));
        }
        // One thread or fewer: fields are collected on the calling thread, in transaction order.
        if(max_threads <= 1) {
            _assignments = new FieldAssignmentMap(false);
            TransactionIterator ti = new TransactionIterator(_testcase);
            while(ti.next()) {
                collectAssignments(getRequestField(ti.getTransaction()), ti.getCursor(), _assignments);
                _progress_listener.stepCompleted();
            }
        } else {
            // Every worker task adds into this one map; the single-threaded path builds its map
            // with false instead.
            _assignments = new FieldAssignmentMap(true);
            SimpleThreadFactory stf = new SimpleThreadFactory();
            // Workers run in their own ThreadGroup named ASM, under the utilities group.
            ThreadGroup tg = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "ASM");
            stf.setThreadGroup(tg);
            ExecutorService exes = Executors.newFixedThreadPool(max_threads, stf);
            boolean succeeded = false;
            try {
                TransactionIterator ti = new TransactionIterator(_testcase);
                while(ti.next()) {
                    // Field and cursor are read on this thread before submitting, because the
                    // iterator moves on to the next transaction while the task waits in the pool.
                    final HttpRequestFieldFacade requestField = getRequestField(ti.getTransaction());
                    final TransactionCursor cursor = ti.getCursor();
                    exes.submit(new Runnable() {
                        public void run() {
                            try {
                                collectAssignments(requestField, cursor, _assignments);
                                _progress_listener.stepCompleted();
                            } catch (RuntimeException re) {
                                Debug.log.out("FieldAssignmentMapper.findAssignments$run() - ", re);
                                throw re;
                            } catch (Error e) {
                                Debug.log.out("FieldAssignmentMapper.findAssignments$run() - ", e);
                                throw e;
                            }
                        }
                    });
                    // Cancellation is checked after each submit; if it throws, succeeded stays
                    // false and the finally block stops queued and running tasks.
                    _progress_listener.checkForCancellation();
                }
                exes.shutdown();
                // Polls every 750 ms so that a cancellation is noticed while waiting for the
                // queued tasks to finish.
                while(!exes.awaitTermination(750, TimeUnit.MILLISECONDS)) {
                    _progress_listener.checkForCancellation();
                }
                succeeded = true;
                _progress_listener.checkForCancellation();
            } catch (InterruptedException ie) {
                // An interrupt while waiting is reported as a cancellation.
                throw new CancelledOperationException(ie);
            } finally {
                // The JVM destroys a daemon thread group once its last thread ends, so the pool's
                // group does not linger after the workers exit.
                tg.setDaemon(true);
                if(!succeeded) {
                    exes.shutdownNow();
                }
            }
        }
        return _assignments;
    }
    
    public void setMapAllFields(boolean enabled) {
        _map_all = enabled;
    }
    
    public void assignFields() {
        if(_assignments == null) {
            findAssignments();
        }
        FieldAssignmentApplicator ap = new FieldAssignmentApplicator();
        _assignments.assignFields(ap);
        
        ap.resolveWithUnsatisfiedDependencies();
    }
    
    /**
     * When true, fields with no assignment are still added to the map together with their empty
     * collector.
     */
    private boolean _map_all = false;
    private FieldAssignmentMap _assignments;
    
    private final IgnoreCheck _ignored_names;
    private final IgnoreCheck _ignored_values;

    /**
     * 75 MiB (75 × 1024 × 1024) of free memory budgeted per worker thread when the thread count is
     * chosen automatically.
     */
    private static final int SUGGESTED_MEMORY_PER_THREAD = 78643200;

    /**
     * Null stands for no check, so shouldIgnore skips an empty list without a lookup; the
     * IgnoreCheck constructor therefore always sees at least one string.
     */
    private static IgnoreCheck toIgnoreCheck(Set<String> set) {
        if(set == null || set.isEmpty()) return null;
        return new IgnoreCheck(set);
    }
    
    private boolean shouldIgnore(FieldFacade field) {
        // A request field never gets an assignment of its own, but collectAssignments still
        // descends into its children.
        if(field instanceof HttpRequestFieldFacade) return true;
        if(_ignored_values != null && _ignored_values.shouldIgnore(field)) return true;
        if(_ignored_names != null) {
            // The name check applies to the field paired as this field's name, when FieldFacades
            // finds one.
            FieldFacade name_facade = FieldFacades.lookupNameField(field);
            if(name_facade != null) {
                if(_ignored_names.shouldIgnore(name_facade)) return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the best confidence found for field, or null when there is none; the parent uses
     * that value to decide whether a compound assignment over its children is good enough.
     */
    protected AssignmentConfidence collectAssignments(FieldFacade field, TransactionCursor cursor, FieldAssignmentMap target) {
        FieldSource fsrc = new FieldSource(field, cursor);
        AssignmentCollector acol = new SingleAssignmentCollector();
        boolean ignored = shouldIgnore(field);
        if(!ignored) {
            collectAssignments(fsrc, acol);
        }
        // Starts at the harness maximum and is lowered to the worst confidence among the children.
        AssignmentConfidence max_confidence = getMaxConfidence();
        
        // Children are tried only while the collector still takes assignments at the maximum
        // confidence.
        if(acol.willAcceptAssignments(max_confidence)) {
            Collection<? extends FieldFacade> children = field.getChildren();
            if(children != null && !children.isEmpty()) {
                // Children collect into a private map, so their results can either be wrapped as
                // one compound assignment or merged into target individually.
                FieldAssignmentMap child_map = new FieldAssignmentMap(false);
                for(FieldFacade child : children) {
                    AssignmentConfidence child_conf = collectAssignments(child, cursor, child_map);
                    if(max_confidence != null) {
                        // A null child result marks a child with no assignment and rules out the
                        // compound; otherwise the worst child confidence wins. Example: children
                        // returning a strong and a weaker confidence give the compound the weaker
                        // one.
                        if(child_conf == null || child_conf.isWorseThan(max_confidence)) {
                            max_confidence = child_conf;
                        }
                    }
                }
                if(max_confidence != null) {
                    Assignment compound_assignment = new CompoundFieldAssignment(child_map);
                    acol.addAssignment(compound_assignment, max_confidence);
                } else {
                    FieldAssignment best_simple_assignment = acol.getBestAssignment();
                    // Neither a compound nor a simple assignment exists, so the children's own
                    // assignments go straight into target and this field is left out, even when
                    // all fields are mapped.
                    if(best_simple_assignment == null) {
                        target.mergeAssignments(child_map);
                        return null;
                    }
                }
            }
        }
        AssignmentConfidence best_confidence = acol.getBestConfidence();
        if(best_confidence != null || _map_all) {
            // only put this into the assignment map if a mapping could be formed, unless all fields are mapped
            target.addAssignment(field, acol);
        }
        return best_confidence;
    }

    // binary values longer than anything on the ignore list could encode are never compared
    static class IgnoreCheck {
        IgnoreCheck(Set<String> ignored) {
            _ignored = ignored;
            int max_length = -1;
            for(String s : ignored) {
                int length = s.length();
                if(length > max_length) {
                    max_length = length;
                }
            }
            // Example: ignore strings of at most 5 characters give a limit of 20, so a binary
            // value with 21 or more remaining is reported as not ignored without being converted
            // to a string.
            _max_binary_length_on_ignore_list = max_length * 4;
        }

        public boolean shouldIgnore(FieldFacade field) {
            if(field instanceof BaseBinaryFieldFacade
                    && ((BaseBinaryFieldFacade) field).getField().getValue().remaining() > _max_binary_length_on_ignore_list) {
                return false;
            }
            return _ignored.contains(field.getStringValue());
        }

        private final Set<String> _ignored;
        private final int _max_binary_length_on_ignore_list;
    }
    
}
