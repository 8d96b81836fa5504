package com.aldelix.trainer.model;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Encapsulates utility functions for finding where a user
 * variable appears in a test case.
 */
public abstract class 
UserVariableUsageLocator 
{
    /**
     * 
     * @param tc        Testcase to search
     * @return          Names of all variables referenced, sorted 
     *                  alphabetically for user convenience
     */
    public static SortedSet<String> 
    findReferencedUserVariables(HTTPTestCase tc)
    {
        // TreeSet removes duplicates and keeps the names sorted.
        SortedSet<String> varNames = new TreeSet<String>();
        
        gatherReferencedUserVariables(tc, varNames);
        
        return varNames;
    }
    
    /**
     * 
     * @param tc        Test case to search.  
     * @param varNames  Collection of names to add to (if a new
     *                  variable, it's not currently in the collection).
     */
    public static void 
    gatherReferencedUserVariables(HTTPTestCase tc, Collection<String> varNames)
    {        
        // Each data source of type UserStateSource yields its variable name; the caller's
        // collection decides whether duplicates are kept.
        for(Object source : DataSourceAnalyzer.findReferencedDataSourcesOfType(tc, UserStateSource.class))
        {
            varNames.add(((UserStateSource)source).getVariableName());
        }
        
    }
    
    /**
     * 
     * @param tc        Testcase to search
     * @return          Names of all variables extracted, sorted 
     *                  alphabetically for user convenience
     */
    public static SortedSet<String> 
    findExtractedUserVariables(HTTPTestCase tc)
    {
        SortedSet<String> varNames = new TreeSet<String>();
        
        gatherExtractedUserVariables(tc, varNames);
        
        return varNames;
    }

    /**
     * 
     * @param tc        Test case to search.  
     * @param varNames  Collection of names to add to (if a new
     *                  variable, it's not currently in the collection).
     */
    public static void 
    gatherExtractedUserVariables(HTTPTestCase tc, Collection<String> varNames)
    {
        var ti = new TransactionIterator(tc);
        // Iteration starts from the first transaction so the whole test case is covered.
        ti.seekToBeginningOfTestcase();
        while(ti.next())
        {
            HttpExtractorList xactors = ti.getTransaction().getExtractors();
            
            for(int i=0; i<xactors.size(); i++)
            {
                HttpExtractor x = xactors.get(i);
                // Null slots in the extractor list are skipped.
                if(x != null)
                   varNames.addAll(x.getUserVariableNames());
            }
        }        
    }    

    /**
     * 
     * @param tc        Testcase to search
     * @return          Names of all variables extracted or referenced, sorted 
     *                  alphabetically for user convenience
     */
    public static SortedSet<String> 
    findAllKnownUserVariables(HTTPTestCase tc)
    {
        SortedSet<String> varNames = new TreeSet<String>();
        
        // Both passes add to one set, so a variable that is both referenced and extracted appears
        // only once.
        gatherReferencedUserVariables(tc, varNames);
        gatherExtractedUserVariables(tc, varNames);
        
        return varNames;
    }

}
