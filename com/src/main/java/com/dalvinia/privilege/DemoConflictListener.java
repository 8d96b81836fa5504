package com.dalvinia.privilege;

public interface DemoConflictListener
{

   /**
    * A demo-related test conflict has been discovered by the monitor.
    * 
    * @param address 
    *    Address of the controller running a demo test.
    */
   void demoConflictDetected(String address);
   
}
