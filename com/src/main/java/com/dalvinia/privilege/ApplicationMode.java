/*
 * Works out which product mode to run in from the privilege sets held by PrivilegeManager, and
 * reports that mode to registered listeners. Modes rank load tester first, then QA tester, then
 * demo, which is always licensed. The window title text follows the same ranking. One lazily
 * created instance holds the listener list.
 */
package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Current application mode being run, which is a function of the privileges
 * which have been applied to the application.
 * 
 * 
 */
public class ApplicationMode
{
   public static enum Mode {
      QATESTER,
      LOADTESTER,
      @Deprecated
      LITE,
      DEMO
   }
   
   private ApplicationMode() {
      
   }
   
   /**
    * Creates the shared instance on the first call; later calls return that same instance and its
    * listener list.
    */
   public static ApplicationMode getInstance() {
      if (INSTANCE == null) {
         INSTANCE = new ApplicationMode();
      }

      return INSTANCE;
   }
   
   /**
    * Get all application modes for which a license is held.
    * 
    * @return
    *    all modes for which corresponding software is licensed
    */
   private static Collection<Mode> getLicensedModes() {
      Collection<Mode> modes = new ArrayList<Mode>();
      
      if (PrivilegeManager.getInstance().getLoadTestPrivilegeSet() != null) {
         modes.add(Mode.LOADTESTER);
      }
      
      if (PrivilegeManager.getInstance().getFunctionalTestPrivilegeSet() != null) {
         modes.add(Mode.QATESTER);
      }
      
      // demo mode is always licensed
      modes.add(Mode.DEMO);

      // Read-only view: callers can test membership but cannot change the collection.
      return Collections.unmodifiableCollection(modes);
   }
   
   public Mode getBestLicensedMode() {
      Collection<Mode>  licensed_modes;
      
      licensed_modes = getLicensedModes();

      // The order of these checks sets the ranking. With both load-test and functional-test sets
      // present, LOADTESTER wins; with neither, the result is DEMO.
      if (licensed_modes.contains(Mode.LOADTESTER)) {
         return Mode.LOADTESTER;
      } else if (licensed_modes.contains(Mode.QATESTER)) {
         return Mode.QATESTER;
      } else { 
         return Mode.DEMO;
      }

   }

   /**
    * The mode is recomputed for each listener, so each one sees the privileges as they stand at
    * its own call.
    */
   public void notifyNewMode(){
      for(ApplicationModeListener listener : _listeners){
         listener.modeChanged(getBestLicensedMode());
      }
   }

   public void addListener(ApplicationModeListener listener){
      _listeners.add(listener);
   }
   
   public String getApplicationTitle() {
      Mode current_mode = ApplicationMode.getInstance().getBestLicensedMode();
      
      // The title key follows the best licensed mode; for example, holding only a functional-test
      // set gives QATESTER and the qa_title text.
      switch (current_mode) {
      case LOADTESTER:
         return TextFactory.getText("WorkbenchTitleManager.load_title");
      case QATESTER:
         return TextFactory.getText("WorkbenchTitleManager.qa_title");
      case DEMO:
         return TextFactory.getText("WorkbenchTitleManager.demo_title");
      case LITE:
         return TextFactory.getText("WorkbenchTitleManager.lite_title");
      default:
         throw new RuntimeException("unreachable code");
      }
   }
   
   /**
    * Listeners are appended in order and are not removed here, so one added twice is notified
    * twice.
    */
   private List<ApplicationModeListener> _listeners = new ArrayList<ApplicationModeListener>();

   /**
    * See getInstance()
    */
   private static ApplicationMode INSTANCE;
}
