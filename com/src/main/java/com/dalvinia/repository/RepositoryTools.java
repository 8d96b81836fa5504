/*
 * Helpers over the Repository interface: one builds a load profile for chosen testcases after
 * checking they belong to the repository, the other copies every content category from one
 * repository into another through the target's add methods.
 */
package com.dalvinia.repository;

import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.util.NameManager;
import com.dalvinia.util.NameUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RepositoryTools {
    /**
     * Each repository testcase removes one matching occurrence from a working copy of the input,
     * so a leftover means a testcase not in the repository; an input listing a testcase more often
     * than the repository holds it also fails. The profile gets a name unused among existing
     * profiles, is added to the repository before its entries, and gets one entry per input
     * testcase in input order.
     */
    public static LoadProfile createNewLoadProfile(Repository repo, Collection<ITestcase> testcases) {
        Collection<ITestcase> testcases_notfound = new ArrayList<ITestcase>();
        testcases_notfound.addAll(testcases);
        
        for (HTTPTestCase tx: repo.getTestcaseList()) {
            if (testcases_notfound.contains(tx)) {
                testcases_notfound.remove(tx);
            }
        }
        
        for (ITestcase tx: repo.getBrowserTestcaseList()) {
            if (testcases_notfound.contains(tx)) {
                testcases_notfound.remove(tx);
            }
        }
        
        if (testcases_notfound.size() > 0) {
            throw new IllegalArgumentException("testcases must be present in repository");
        }

        List<String> names = NameUtils.getNames(repo.getProfileList());
        
        String name = NameManager.synthesizeName(TextFactory.getText("New_Load_Configuration"),names);
        LoadProfile profile = new LoadProfile(name);
        repo.addProfile(profile);
        
        for (ITestcase c: testcases) {
            profile.add(new LoadProfileEntry(c));
        }
        
        return profile;
    }
    
    /**
     * Copies testcases, browser testcases, datasets, load profiles and results in that order; the
     * target's add methods decide duplicates and events, so a WptRepository target skips only
     * datasets it already contains.
     */
    public static void copyContents(Repository fromRepo, Repository toRepo) {
        for (HTTPTestCase httptc: fromRepo.getTestcaseList()) {
            toRepo.addTestcase(httptc);
        }
        
        for (SteppedTestcase btx: fromRepo.getBrowserTestcaseList()) {
            toRepo.addBrowserTestcase(btx);
        }        
        
        for (DataSet ds: fromRepo.getDatasetList()) {
            toRepo.addDataset(ds);
        }   
        
        for (LoadProfile lp: fromRepo.getProfileList()) {
            toRepo.addProfile(lp);
        }          
        
        for (LoadtestResult ltr: fromRepo.getTestResultList()) {
            toRepo.addLoadtestResult(ltr);
        }                                             
    }
}
