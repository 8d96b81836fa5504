/*
 * Walks each transaction of the testcase through the traversal base class, removes every filter
 * whose tag matches, and records each removal as a transaction/filter pair so doUndo can add them
 * back. With a null tag all filters match; a tag ending in "." is by default treated as a prefix,
 * otherwise the tag must be equal. _removed and _restored count removals and re-additions across
 * calls.
 */
package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;

import java.util.ArrayList;

/**
 * Removes filters, optionally selected by tag, from the transactions of an
 * HTTPTestCase.
 */

public class RemoveFiltersCommand extends TestcaseTraversalCommand {

    public RemoveFiltersCommand(HTTPTestCase httptc) {
        this(null, httptc);
    }

    public RemoveFiltersCommand(String tag, HTTPTestCase httptc) {
        // For example, tag "auth." sets subtag true and then matches "auth.login", while "auth"
        // matches only a filter tag equal to "auth".
        this(tag, (null!=tag&&tag.endsWith(".")), httptc);
    }
    
    public RemoveFiltersCommand(String tag, boolean subtag, HTTPTestCase httptc) {
        super("Remove filters", httptc);
        this._tag = tag;
        this._testcase = httptc;
        this._is_subtag = subtag;
    }

    private boolean removeFilter(String tag) {

        if (null == _tag) {
            return true;
        }
        else if (_is_subtag) {
            // A null filter tag never matches a prefix.
            return (null != tag && tag.startsWith(_tag));
        }
        else {
            return _tag.equals(tag);
        }
    }

    public void transaction(HttpTransaction txn, int id) {
        HttpFilterList fl = txn.getFilters();
        ArrayList filter_list = new ArrayList();

        // Matches are gathered first so fl is not changed while this index loop walks it.
        for (int filter_iter = 0; filter_iter < fl.size(); ++filter_iter) {
            HttpFilter f = fl.getFilter(filter_iter);
            if (removeFilter(f.getTag())) {
                filter_list.add(f);
            }
        }
        
        // The matching filters are removed in a separate step from the find step.

        for (int filter_iter = 0; filter_iter < filter_list.size(); ++filter_iter) {
            HttpFilter f = (HttpFilter) filter_list.get(filter_iter);
            fl.removeFilter(f);
            // Entry i of _txn_list and entry i of _removed_filter_list describe one removal;
            // doUndo relies on this pairing.
            _txn_list.add(txn);
            _removed_filter_list.add(f);
            ++_removed;
        }
    }

    public void doUndo() {

        for (int iter=0; iter<_txn_list.size(); ++iter) {
            HttpTransaction t = (HttpTransaction) _txn_list.get(iter);
            HttpFilter f = (HttpFilter) _removed_filter_list.get(iter);
            t.getFilters().addFilter(f);
            ++_restored;
        }
        // Clearing the pairs makes a repeated doUndo add nothing, and _restored stops growing.
        _txn_list.clear();
        _removed_filter_list.clear();
    }

    public int getNumberRemoved() {
        return _removed;
    }

    public int getNumberApplied() {
        return 0;
    }

    public int getRestored() {
        return _restored;
    }

    public boolean referencesObject(Object o) {
        return o == _testcase;
    }

    private String _tag = null;
    private boolean _is_subtag;
    private HTTPTestCase _testcase = null;
    private ArrayList _txn_list = new ArrayList();
    private ArrayList _removed_filter_list = new ArrayList();
    private int _removed = 0;
    private int _restored = 0;

}
