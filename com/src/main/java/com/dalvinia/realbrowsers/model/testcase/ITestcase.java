/*
 * Contract shared by testcases: name, page and stat counts, metadata, duration estimates, page
 * duration goals, pro-content checks, and deep cloning.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.iNamed;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.util.ResourceMetadata;

public interface ITestcase extends iNamed
{

	  public String getName();
	  
	  public int getNumberPages();
	  
	  /** Prepare this testcase for sending out to a new trainer
	   */
	  public void prepareForTest() ;
	  
	  public boolean hasDataSourceAuthor(Object obj);
	  public ResourceMetadata getMetadata();
	  
	  public long estimateDuration(double targetBandwidth, double recordedBandwidth, ThinkTimeGenerator ttg);
	  
	  public int getNumberStats();
	  
	  public boolean lastReplayIsSuccessful();
	  
	  public boolean scanForProContent();
	  public boolean getProContentSupport();
	  
	  

	  /**
	   * Takes any Object, and a separate default goal can be read and replaced.
	   */
	  public PageDurationGoal getDurationGoal(Object o);
	  public PageDurationGoal getDefaultDurationGoal();
	  public void setDefaultDurationGoal(PageDurationGoal g);
	  
	  /**
	   * Declares CloneNotSupportedException, so callers must handle a testcase that cannot be
	   * copied.
	   */
	  public Object deepClone() throws CloneNotSupportedException;
}
