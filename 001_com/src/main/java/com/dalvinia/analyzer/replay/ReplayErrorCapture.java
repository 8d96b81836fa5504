package com.dalvinia.analyzer.replay;

import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.IVirtualUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects every error the virtual user records from construction on.
 */
public class ReplayErrorCapture
{
    
    public ReplayErrorCapture(IVirtualUser vu)
    {
	vu.addVUEventListener(new BaseVUListener() {
	    @Override
	    public void errorRecorded(com.aldelix.util.Error error)
	    {
		// Added from whatever thread fires the VU event; the list itself is not synchronized.
		_errors.add(error);
	    }
	});
    }

    public List<com.aldelix.util.Error> getErrors()
    {
	// A read-only view of the live list, so later errors still show up in it.
	return Collections.unmodifiableList(_errors);
    }
    
    private List<com.aldelix.util.Error> _errors = new ArrayList<com.aldelix.util.Error>();
}
