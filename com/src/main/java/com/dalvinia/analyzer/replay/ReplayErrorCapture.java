package com.dalvinia.analyzer.replay;

import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.IVirtualUser;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
		// Added from whatever thread fires the VU event; the list is safe for concurrent use.
		_errors.add(error);
	    }
	});
    }

    public List<com.aldelix.util.Error> getErrors()
    {
	// A read-only view of the live list, so later errors still show up in it.
	return Collections.unmodifiableList(_errors);
    }
    
    private List<com.aldelix.util.Error> _errors = new CopyOnWriteArrayList<com.aldelix.util.Error>();
}
