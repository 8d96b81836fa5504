package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.AddDynatraceHeaderFilter;

/**
 * This command removes the Dynatrace Client Agent header 
 * from an HTTP Testcase.
 */
public class RemoveDynatraceHeadersCommand extends TestcaseTraversalCommand  {

 /**
  * @param httptc to process
  */
 public RemoveDynatraceHeadersCommand(HTTPTestCase httptc) {
     super("Remove Dynatrace Headers", httptc);
 }

 protected void doUndo() {
 }
 
 /**
  * Removes every Dynatrace header filter, looking again after each removal until none is left;
  * undo does nothing, so the removed filters are lost.
  */
 public void transaction(HttpTransaction txn, int index) throws RuntimeException {
     
     AddDynatraceHeaderFilter filter = txn.getFilters().findDynatraceHeaderFilter();
     while (filter != null) {
         txn.getFilters().removeFilter(filter);
         filter = txn.getFilters().findDynatraceHeaderFilter();
     }
 }
   
}
