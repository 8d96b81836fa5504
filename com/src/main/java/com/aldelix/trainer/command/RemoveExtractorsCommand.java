package com.aldelix.trainer.command;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;

import java.util.ArrayList;

/**
 * Extends a TestcaseTraversalCommand to remove extractors, optionally
 * selected by tag, from the transactions of an HTTPTestCase.
 */
public class RemoveExtractorsCommand extends TestcaseTraversalCommand {

    /**
     * @param httptc HTTPTestCase to remove all extractors from
     */
    public RemoveExtractorsCommand(HTTPTestCase httptc) {
        this(null, httptc);
    }

    /**
     * @param httptc HTTPTestCase to remove extractors from
     */
    public RemoveExtractorsCommand(String tag, HTTPTestCase httptc) {
        // A tag ending in "." is a prefix: for example "Var." matches "Var.x" but not "Va".
        this(tag, (null!=tag&&tag.endsWith(".")), httptc);
    }

    /**
     * @param httptc HTTPTestCase to remove extractors from. 
     */
    public RemoveExtractorsCommand(String tag, boolean subtag, HTTPTestCase httptc) {
        super("Remove extractors", httptc);
        this._tag = tag;
        this._is_subtag = subtag;
        this._testcase = httptc;
    }    
    
    //Override base methods
    public void testCase(TestCase testcase, int id) {
        //Do nothing, all work is done in the transaction method
    }
           
    public void webPage(WebPage webPage, int id) {
        //Do nothing, all work is done in the transaction method
    }


    private boolean removeFilter(String tag) {

        // A null tag removes every extractor, including those with no tag.
        if (null == _tag) {
            return true;
        }
        else if (_is_subtag) {
            // In prefix mode an extractor without a tag never matches.
            return (null != tag && tag.startsWith(_tag));
        }
        else {
            return _tag.equals(tag);
        }
    }    
    
    
    public void transaction(HttpTransaction txn, int id) {
        
            HttpExtractorList extractor_list = txn.getExtractors();
                        
            // Collect the matching extractors first, separate from the container.
            ArrayList rm_extractor_list = new ArrayList();
            // Matches are gathered first so removing them does not shift the indexes of this loop.
            for (int iter = 0; iter<extractor_list.size(); ++iter) {
                HttpExtractor e = extractor_list.getExtractor(iter);
                if (removeFilter(e.getTag())) {
                    rm_extractor_list.add(e);
                }
            }
            
            // Remove the extractors from their container
            for (int iter=0; iter<rm_extractor_list.size(); ++iter){
                
                HttpExtractor e = (HttpExtractor)rm_extractor_list.get(iter);
                extractor_list.removeExtractor(e);
                
                // The transaction is recorded once per removed extractor so the two lists stay
                // paired by index for undo.
                _txn_list.add(txn);
                _removed_extractor_list.add(e);
                _removed++;
            }
    }

    public void doUndo() {

        // Each removed extractor is added back to its own transaction; where it sits in the list
        // afterwards depends on addExtractor.
        for (int iter=0; iter<_txn_list.size(); ++iter) {
            
            HttpTransaction t = (HttpTransaction) _txn_list.get(iter);
            HttpExtractor e = (HttpExtractor) _removed_extractor_list.get(iter);
            t.getExtractors().addExtractor(e);
            _restored++;
        }
        _txn_list.clear();
        _removed_extractor_list.clear();
    }

    public int getNumberRemoved() {
        return _removed;
    }

    public int getRestored() {
        return _restored;
    }

    public boolean referencesObject(Object o) {
        // Only the testcase counts as referenced, not its transactions or removed extractors.
        return o == _testcase;
    }

    private String _tag = null;
    private boolean _is_subtag;
    private HTTPTestCase _testcase = null;
    private ArrayList _txn_list = new ArrayList();
    private ArrayList _removed_extractor_list = new ArrayList();
    private int _removed = 0;
    private int _restored = 0;

}
