/*
 * Undoable command that removes every data source a selector picks from a set of HTTP test cases.
 * The command is its own replacement filter: map returns null for selected sources. execute runs
 * three passes in order. The first replaces request data sources per transaction, the second
 * updates extractor, validator and transaction-processor actors, and the third updates stored
 * identities. Replacements found in the first pass are merged into a shared actor context, which
 * the later passes use. doUndo restores the remembered request sources and actors in reverse
 * order, then writes back the copied identity maps.
 */
package com.dalvinia.trainer.playback.datasource2.management;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class RemoveDataSourceCommand extends Command 
	implements DataSourceReplacementContext.ReplacementFilter
{
    /**
     * Undo state filled by execute and cleared by doUndo.
     */
    List<RememberedDataSource> _remembered_sources;
    List<ActorAssociation<?>> _changed_actors;
    /**
     * Copies of each test case's identity map, taken before its identities are rewritten.
     */
    HashMap<HTTPTestCase, HashMap<String, Identity>> _remembered_identities;
    
    private final DataSourceSelector<DataSource> _selector;
    private final Collection<HTTPTestCase> _testcases;

    
    public RemoveDataSourceCommand(HTTPTestCase testcase, DataSourceSelector<DataSource> selector)
    {
        this(Collections.singleton(testcase), selector);
    }

    public RemoveDataSourceCommand(Collection<HTTPTestCase> testcases,
            DataSourceSelector<DataSource> selector)
    {
        super("Remove DataSources", HTTPTestCase.class);
        // Null arguments fail at construction rather than during execute.
        if (testcases == null) { throw new NullPointerException("testcases"); }
        _testcases = testcases;
        if (selector == null) { throw new NullPointerException("selector"); }
        _selector = selector;
    }
    
    @Override
    public DataSource map(DataSource value,
            DataSourceReplacementContext context)
    {
        // Returning null marks the source for removal; any other source passes through.
        if (_selector.select(value)) {
            return null;
        } else {
            return value;
        }
    }

    @Override
    public void execute()
    {
        execute(new CommandEvent(this, CommandEvent.EXECUTE, getTargetClass()));
        // Reset on every execute, so undo only covers the latest run.
        _remembered_sources = new ArrayList<RememberedDataSource>();
        //the replacements made in each request's context are collected here
        //and then applied to the actors and identities of the testcases
        final DataSourceReplacementContext actorcontext = new
            DataSourceReplacementContext(
                this,
                DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,
                null);

        new TestCaseEnumerator(_testcases, new TestCaseEnumerationAdapter() {
            @Override
            public void transaction(HttpTransaction txn,
                    int ordinal)
            {
                // Transactions without a request data source are skipped.
                RequestDataSource rds = txn.peekRequestDataSource();
                if (rds == null) {
                    // skip this one - no remembered or current datasource
                    return;
                }
                // Each request gets its own context, with a removal context built from that
                // request.
                DataSourceReplacementContext context = new
                    DataSourceReplacementContext(
                        RemoveDataSourceCommand.this,
                        DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,
                        new DataSourceRemovalContext(txn.getRequest()));
                RequestDataSource newrds = (RequestDataSource) rds.replaceReferences(context);
                
                // Unchanged requests are not remembered, so undo only touches transactions that
                // were modified.
                if (newrds == rds) {
                    return;
                }
                // Must come before setRequestDataSource, because RememberedDataSource captures the
                // current source when it is built.
                _remembered_sources.add(new RememberedDataSource(txn));
                txn.setRequestDataSource(newrds);
                // Merges this request's replacements into the actor context, so actors and
                // identities that refer to the replaced sources are updated later.
                actorcontext.suggestReplacements(context);
            }
                
        }).enumerate();
        
        _changed_actors = new ArrayList<ActorAssociation<?>>();
        // Runs after the first pass, because only then does the actor context hold every request's
        // replacements.
        new TestCaseEnumerator(_testcases,
            new TestCaseEnumerationAdapter() {
                @Override
                public void transaction(HttpTransaction txn,
                        int ordinal)
                {
                    processActors(txn, ActorListAccessor.EXTRACTORS);
                    processActors(txn, ActorListAccessor.VALIDATORS);
                    processActors(txn, ActorListAccessor.TRANSACTION_PROCESSORS);
                }
                
                 private <A extends Actor> void processActors(
                        HttpTransaction txn,
                        ActorListAccessor<A> accessor)
                {
                    ActorList<A> actors = accessor.getListFrom(txn);
                    // Walks backwards so that removeActor(i) shifts only actors already visited;
                    // removing index 2 of 5 leaves indexes 0 and 1 in place.
                    for (int i = actors.size()-1; i >= 0; --i) {
                        A actor = actors.get(i);
                        if (actor == null) {
                            continue;
                        }
                        // The cast checks the replacement's type; a null passes through it
                        // unchanged.
                        A replacement = accessor.getActorType().cast(actor.replaceReferences(actorcontext));
                        if (replacement == actor) {
                            continue;
                        }
                        if (replacement == null) {
                            // Index -1 records a removal; on undo the actor is appended at the end
                            // of the list.
                            _changed_actors.add(new ActorAssociation<A>(actors, -1, actor));
                            actors.removeActor(i);
                        } else {
                            _changed_actors.add(new ActorAssociation<A>(actors, i, actor));
                            actors.setActor(i, replacement);
                        }
                    }
                }
            }).enumerate();
        
        //now replace the references in the stored identities
        
        _remembered_identities = new HashMap<HTTPTestCase, HashMap<String, Identity>>();
        for (HTTPTestCase tc : _testcases) {
            HashMap<String, Identity> map = 
                new HashMap<String, Identity>(tc.getIdentities());
            _remembered_identities.put(tc, map);
            for (Map.Entry<String, Identity> entry : tc.getIdentities().entrySet() ) {
                // Keys are kept and only each identity value is replaced, using the same actor
                // context.
                tc.setIdentity(entry.getKey(), entry.getValue().replaceReferences(actorcontext));
            }
        }
        
    }

    @Override
    public void doUndo()
    {
        // Restores in reverse order of recording, so the earliest remembered state is applied
        // last.
        for (ListIterator<RememberedDataSource> it = _remembered_sources
            .listIterator(_remembered_sources.size()); it.hasPrevious();)
        {
            it.previous().restore();
        }
        _remembered_sources = null;
        for (ListIterator<ActorAssociation<?>> it = _changed_actors
            .listIterator(_changed_actors.size()); it.hasPrevious();)
        {
            it.previous().restore();
        }
        _changed_actors = null;
        
        // Writes every identity back from the copy taken in execute.
        for (Map.Entry<HTTPTestCase, HashMap<String, Identity>> entry : _remembered_identities.entrySet()) {
            for (Map.Entry<String, Identity> identity_entry : entry.getValue().entrySet()) {
                entry.getKey().setIdentity(identity_entry.getKey(), identity_entry.getValue());
            }
        }
    }

    @Override
    public boolean referencesObject(Object obj)
    {
        // Matches either the whole collection or any one test case in it.
        return _testcases == obj || _testcases.contains(obj);
    }
    
    /**
     * Records an actor that was replaced or removed, so undo can put it back. A negative index
     * stands for a removal.
     */
    static class ActorAssociation<A extends Actor> {
        private final int _index;
        private final ActorList<A> _actors;
        private final A _actor;
        ActorAssociation(ActorList<A> actors, final int index, A actor) {
            _actors = actors;
            _index = index;
            _actor = actor;
        }
        public void restore() {
            // A removed actor is appended rather than reinserted at its former position.
            if (_index<0) {
                _actors.addActor(_actor);
            } else {
                _actors.setActor(_index, _actor);
            }
        }
    }

}
