/*
 * Tracks when the demo period ends and keeps that point in a properties file in the preferences
 * folder. Providers are registered by priority. getInstance runs them once on a background thread,
 * highest priority first, keeps the first that succeeds and writes its result back to the file. It
 * caches the resulting Future until a provider change or reset clears it. If every provider
 * throws, a default status with thirty days left is used.
 */
package com.dalvinia.privilege;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.util.Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DemoStatus
{
   //2592000000 = 1000*60*60*24*30 - 1 month (30 days)
   public static final long DEFAULT_TIME_LEFT = 2592000000L;
   
   /**
    * Every new instance starts with thirty days counted from the moment it is created.
    */
   private long _demo_terminates_at = System.currentTimeMillis() + DEFAULT_TIME_LEFT;
   
   /**
    * Keyed by priority, so a second provider with the same priority replaces the first. The map is
    * static and shared by all callers.
    */
   private static TreeMap<Integer, Callable<DemoStatus>> PROVIDERS = new TreeMap<>();
      
   protected static Future<DemoStatus> _demo = null;
   
   public synchronized static Future<DemoStatus> getInstance(){
      if (PROVIDERS.isEmpty()){
         throw new RuntimeException("Tried to call getInstance() without setting " +
                                    "up any DemoStatusProviders. New unit test? Call " +
                                    "DemoStatus.setupDemoStatusProvidersForTesting");
      }
      
      // A cancelled Future is rebuilt, but a completed one is reused, so providers run only once
      // per change to the provider set.
      if (_demo == null || _demo.isCancelled()){
         _demo = Executors.newSingleThreadExecutor().submit(new Callable<DemoStatus>() {

            @Override
            public DemoStatus call() throws Exception {
               // descendingMap walks priorities from highest to lowest; with providers at 1 and 5,
               // the one at 5 is tried first.
               Set<Map.Entry<Integer, Callable<DemoStatus>>> entrySet = PROVIDERS.descendingMap().entrySet();
               
               for (Map.Entry<Integer, Callable<DemoStatus>> entry : entrySet) {
                  //Try to execute them in reverse order - the first one wins
                  try{
                     DemoStatus status = entry.getValue().call();
                     // Storing inside the try means a failed file write counts as that provider
                     // failing, and the next provider is tried.
                     status.storeFile();
                     return status;
                  }catch (Exception ex){
                     Debug.log.out("While determining demo status - " + ex);
                  }
               }
               
               //All providers failed - fall back to a default demo status
               return new DemoStatus();
            }
         });
      }
      return _demo;
   }
   
   public static DemoStatus waitForInstance() {
      Future<DemoStatus> future = getInstance();
      
      try {
         // Blocks the calling thread until the background providers have finished.
         return future.get();
      } catch (Exception ex) {
         Debug.log.out("Error while updating demo status - ", ex);
         // fall back to a default demo status
         return new DemoStatus(); 
      }
   }
   
   public static final Callable<DemoStatus> FROM_DEFAULT = new Callable<DemoStatus>() {
      @Override
      public DemoStatus call() throws Exception
      {
         DemoStatus status = new DemoStatus();
         //Let the demo run
         status.setTimeLeft(DEFAULT_TIME_LEFT);
         return status;
      }
   };
   
   public static final Callable<DemoStatus> FROM_FILE = new Callable<DemoStatus>()
   {
      @Override
      public DemoStatus call() throws Exception
      {
         Properties prop = new Properties();
         Reader reader = new BufferedReader(new FileReader(getDemoTimeFile()));
         try{
            prop.load(reader);
         }finally{
            reader.close();
         }
         
         // "v" records the license version the file was written with. An older version throws,
         // which moves on to the next provider, and a missing "v" makes parseLong throw with the
         // same effect.
         long demo_version = Long.parseLong(prop.getProperty("v"));

         if (demo_version < CurrentLicenseVersion.get()){
            throw new Exception("version.txt is old.");
         }
         
         DemoStatus status = new DemoStatus();
         // "t" holds the absolute end time in milliseconds, written in base 36 by storeFile.
         // Unlike setTimeLeft, which counts from now, it keeps the same end point across restarts.
         status.setTerminationTimestamp(Long.parseLong(prop.getProperty("t"), 36));
         return status;
      }
   };   
   
   public static File getDemoTimeFile(){
      File prefsFolder = WPTFileUtilities.getPrefsFolder();
      return new File(prefsFolder, "version.txt");
   }

   public boolean hasAnyAmountOfDemoTimeRemaining(){
      // Any mode other than demo always counts as having time left, whatever end time is stored.
      return getTimeLeft() > 0 || ApplicationMode.getInstance().getBestLicensedMode() != ApplicationMode.Mode.DEMO;
   }

   /**
    * With 3 days left in demo mode this gives true; with 10 days left it gives false.
    */
   public boolean isDemoTimeAboutToRunOut(){
      return hasAnyAmountOfDemoTimeRemaining() &&
            getTimeLeft() < 604800000 && //1000*60*60*24*7 - 1 week
            ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.DEMO;
   }
   
   private void storeFile() throws Exception {
      Properties prop = new Properties();
      prop.setProperty("v", Long.toString(CurrentLicenseVersion.get()));
      // Base 36 here matches the parse in FROM_FILE.
      prop.setProperty("t", Long.toString(_demo_terminates_at, 36));
      Writer writer = new BufferedWriter(new FileWriter(getDemoTimeFile()));
      try{
         prop.store(writer, "");
      }finally{
         writer.close();
      }
   }
   
   public void setTimeLeft(long l){
      _demo_terminates_at  = System.currentTimeMillis() + l;
   }

   public long getTimeLeft(){
      return _demo_terminates_at - System.currentTimeMillis();
   }
   
   public void setTerminationTimestamp(long l){
      _demo_terminates_at  = l;
   }
   
   public long getTerminationTimestamp(){
      return _demo_terminates_at;
   }
   
   public Date getTerminationDate(){
      return new Date(_demo_terminates_at);
   }

   /**
    * Clearing the cached Future makes the next getInstance run the providers again with the new
    * set.
    */
   public static void setDemoStatusProvider( int priority, Callable<DemoStatus> provider ) {
      PROVIDERS.put( priority, provider );
      _demo = null;
   }
   
   public static void setupDemoStatusProvidersForTesting(){
      resetForTesting();
      setDemoStatusProvider( Integer.MAX_VALUE, FROM_DEFAULT );
   }
   
   /**
    * With all providers cleared, getInstance throws until another provider is registered.
    */
   public static void resetForTesting(){
      PROVIDERS.clear();
      _demo = null;
   }
}
