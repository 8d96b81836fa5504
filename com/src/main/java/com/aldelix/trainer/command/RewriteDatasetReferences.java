package com.aldelix.trainer.command;

import com.aldelix.param.DataSet;
import com.aldelix.param.DataSetUsageLocator;
import com.dalvinia.repository.Repository;

import java.util.List;

/**
 * Rewrites the testcases to match the desired data-set name and/or field
 * name changes.
 */
public class RewriteDatasetReferences {
    /**
     * Creates a command for renaming all dataset usages that match the
     * <code>set</code>'s current name to the desired <code>newName</code>.
     *
     * @param repo The repository used lookup testcases in.
     * @param set The dataset to rename.
     * @param newName The new dataset name.
     *
     * @return A command (disconnected from UI components).
     */
    public static RewriteDatasetReferences renameDataset(Repository repo, DataSet set, String newName) {
        RewriteDatasetReferences command = new RewriteDatasetReferences(repo, set);

        // The undo rule is the reverse rename, from newName back to the name the set has now,
        // taken while building the command.
        command._redo_rule = DataSetUsageLocator.rewriteDatasetName(set.getName(), newName);
        command._undo_rule = DataSetUsageLocator.rewriteDatasetName(newName, set.getName());

        return command;
    }

    /**
     * Creates a command for renaming all field usages within the dataset
     * <code>set</code> that are identified by <code>oldName</code> to the
     * desired name.
     *
     * @param repo The repository used lookup testcases in.
     * @param set The dataset containing the field to rename.
     * @param oldName The original name of the field.
     * @param newName The new field name.
     * 
     * @return A command (disconnected from UI components).
     */
    public static RewriteDatasetReferences renameDatasetField(Repository repo, DataSet set, String oldName, String newName) {
        RewriteDatasetReferences command = new RewriteDatasetReferences(repo, set);

        command._redo_rule = DataSetUsageLocator.rewriteFieldName(set.getName(), oldName, newName);
        command._undo_rule = DataSetUsageLocator.rewriteFieldName(set.getName(), newName, oldName);
        
        return command;
    }

    private RewriteDatasetReferences(Repository repo, DataSet set) {
        _repo = repo;
        _set = set;
    }

    public void execute() {
        List http = _repo.getTestcaseList();
        List web = _repo.getBrowserTestcaseList();
        
        // Rewrites usages in both the HTTP and browser testcase lists of the repository.
        DataSetUsageLocator.rewriteReferencesToDataSet(_set, http, web, _redo_rule);
        
        // Swap the rules for undo purposes
        DataSetUsageLocator.RewriteParamIDRule swap = _redo_rule;
        
        // After each run the rules swap, so the next execute, whether redo or undo, applies the
        // reverse rewrite; calls must alternate.
        _redo_rule = _undo_rule;
        _undo_rule = swap;
    }    
    
    public void redo() {
        execute();
    }

    public void undo() {
        execute();
    }

    public boolean referencesObject(Object o) {
        return _set.equals(o);
    }

    private Repository _repo;
    private final DataSet _set;
    private DataSetUsageLocator.RewriteParamIDRule _redo_rule;
    private DataSetUsageLocator.RewriteParamIDRule _undo_rule;
}
