package com.dalvinia.privilege;

import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseEvent;
import jtools.license.LicenseEventListener;
import jtools.license.LicenseMonitorMemento;
import jtools.net.MulticastMessage;

/**
 * Utility class to monitor for demo-related test conflicts.
 */
public class DemoConflictMonitor implements iProcessListener, LicenseEventListener
{
   private static DemoConflictMonitor INSTANCE;
   
   /**
    * @see iProcessListener#update(ProcessEvent)
    */
   @Override
   public void update( ProcessEvent process_event )
   {
      switch( process_event.getType() )
      {
         // Announces the test start over multicast only on the first start event. The serial tells
         // peers whether this is a demo run or a licensed one.
         case 0: // test started
            if( ! _in_test )
            {

               try{
               LicenseMonitorMemento memento;
               if (PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet() == null){// demo is running
                  memento = new LicenseMonitorMemento("CONTROLLER", "0", PrivilegeManager.DEMO_LICENSE);
               }else{
                  memento = new LicenseMonitorMemento("CONTROLLER", "0", PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet().getSerial());
               }
               
               MulticastMessage msg = new MulticastMessage( "TestStart:" + memento );
               msg.send();
            }catch (IOException e) {
               Debug.log.out("ControllerLicenseMonitor.licenseEventReceived()", e);
            }
               // Set even if the announcement failed, so conflict handling still applies to this
               // test.
               _in_test = true;
               _kill_test = false;
            }
            break;
         case 1: // test progress
            // The halt is done here on the process thread, not on the license event thread;
            // _kill_test is reset so the halt and the notice happen once.
            if( _in_test && _kill_test )
            {
               LoadtestController.getInstance().halt();
               
               _listener.demoConflictDetected(_address);
               
               _kill_test = false;
            }
            break;
         case 2: // test ended
            _in_test = false;
            _kill_test = false;
            break;
      }
   }
   
   /**
    * Start listening to processes that start up
    */
   public static void setup(){
      // Not synchronized; concurrent first calls could register the monitor twice.
      if (INSTANCE == null){
         INSTANCE = new DemoConflictMonitor();
         LoadtestController.getInstance().addListener( INSTANCE );
         ControllerLicenseMonitor.getInstance().addLicenseEventListener( INSTANCE );
      }
   }
   
   public static DemoConflictMonitor getInstance()
   {
      setup();
      
      return INSTANCE;
   }

   public void announceReceived(LicenseEvent event)
   {
      
   }

   public void conflictDiscovered(LicenseEvent event){}

   public void terminateReceived(LicenseEvent event)
   {
      
   }

   public void demoStarted( LicenseEvent event )
   {
      // Events carrying this controller's own demo license are ignored.
      if (event.getMemento().getLicense().equals(PrivilegeManager.DEMO_LICENSE)){
         return;
      }
      
      if( _in_test )
      {
         try
         {
            Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - a demo test started on " + event.getMemento().getAddress());

            boolean demo_has_started = (event.getMemento().getLicense().startsWith("demo-"));
            PrivilegeSet private_set = PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet();
            boolean no_loadtester_license = private_set == null;
            // Nothing is done when both sides are fully licensed.
            if(no_loadtester_license || demo_has_started)
            {
               // A local demo meeting a licensed peer's test stops itself. A local demo meeting
               // another demo, or a licensed local test meeting a demo, multicasts a conflict
               // report instead.
               if (no_loadtester_license){
                  if (demo_has_started){
                     //I have demo test running
                     //Other demo in the network has started
                     //There is no full license present
                     //Report demo conflict
                     LicenseMonitorMemento memento = new LicenseMonitorMemento("CONTROLLER", "0", PrivilegeManager.DEMO_LICENSE);
                     MulticastMessage msg2 = new MulticastMessage( "DemoTestConflict:" + memento );
                     msg2.send();
                  }else{
                     //No full license present on my side
                     //Stop the local test
                     _kill_test = true;
                  }
               }else{
                  //I have full test running
                  //Other demo in the network has started
                  //There is full license present
                  //Report conflict
                  LicenseMonitorMemento memento = new LicenseMonitorMemento("CONTROLLER", "0", private_set.getSerial());
                  MulticastMessage msg2 = new MulticastMessage( "DemoTestConflict:" + memento );
                  msg2.send();
               }
            }
         }
         catch (IOException e)
         {
            Debug.log.out("ControllerLicenseMonitor.licenseEventReceived()", e);
         }
      }
   }

   public void demoConflictDiscovered( LicenseEvent event )
   {
      if (event.getMemento().getLicense().equals(PrivilegeManager.DEMO_LICENSE)){
         return;
      }
      
      if( ! _in_test ) return;
      
      // Only an unlicensed controller reacts to conflict reports; licensed controllers ignore
      // them.
      boolean no_loadtester_license = (PrivilegeManager.getInstance().getValidLoadtestPrivilegeSet() == null);
      if(!no_loadtester_license){
         return;
      }
      
      Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - a demo test conflict was received from " + event.getMemento().getAddress());
      
      //check the local controller status
      if(LoadtestController.getInstance().isActive() &&
         ( ( ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.DEMO ) ) )
      {
         Debug.log.out("ControllerLicenseMonitor.licenseEventReceived() - halting the test.");
         _kill_test = true;
         _address = event.getMemento().getAddress();
      }
   }
   
   public void addDemoConflictListener(DemoConflictListener listener){
      _listener_manger.addTarget( listener );
   }
   
   private MethodDispatcher _listener_manger = new MethodDispatcher(DemoConflictListener.class);
   
   /**
    * Proxy that forwards each call to every listener added through addDemoConflictListener. It
    * must be initialized after _listener_manger.
    */
   protected DemoConflictListener _listener = (DemoConflictListener) MethodDispatcher.getImplementation(_listener_manger);
   
   /**
    * True between the start and the end of a test. False in
    * all other situations, including startup.
    */
   private boolean _in_test = false;

   /**
    * True when a demo test in progress should be stopped as soon as possible.
    */
   private boolean _kill_test = false;
   
   /**
    * Address of the controller which reported the conflict.
    */
   private String _address = null;
   
}
