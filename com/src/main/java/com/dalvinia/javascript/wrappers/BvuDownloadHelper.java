/*
 * Gives a script access to the browser's downloads folder: it resolves the folder through the
 * execution context, picks the most recently modified entry in it, and moves files, reporting each
 * failure as a TestcaseFailure. The constructor rejects any context whose browser instance is not
 * a ChromeBrowserInstance, and this check runs before _context is set.
 */
package com.dalvinia.javascript.wrappers;

import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BvuDownloadHelper
{
   private SteppedTestcaseExecutionContext _context;
   

   public BvuDownloadHelper( SteppedTestcaseExecutionContext context ) throws TestcaseFailure
   {
      if ( !(context.getBrowserInstance() instanceof ChromeBrowserInstance) )
         throw new TestcaseFailure( "The DownloadHelper is only supported on Chrome at this time :(" );
      _context = context;
   }

   public File getDownloadFolder()
   {
      return _context.getBrowserContext().getDownloadsFolder();
   }

   public String getDownloadFolderPath()
   {
      return getDownloadFolder().getAbsolutePath();
   }

   public String getLastDownloadedFilePath() throws TestcaseFailure
   {
      // listFiles returns null when the path is not a readable directory, and that case is
      // reported as a failure; an empty folder instead yields null to the caller.
      File[] files = getDownloadFolder().listFiles();
      if ( files == null )
         throw new TestcaseFailure( "download folder is not a folder: " + getDownloadFolderPath() );
      if ( files.length == 0 )
         return null;
      if ( files.length == 1 )
         return files[0].getAbsolutePath();
      List<File> sorted_list = new ArrayList<File>();
      Collections.addAll( sorted_list, files );
      // Sorts newest first because the time comparison is negated: files modified at 100 and 200
      // ms come out as 200, then 100, so index 0 is the latest.
      Collections.sort( sorted_list, new Comparator<File>()
      {
         public int compare( File f1, File f2 )
         {
            return -1 * new Long( f1.lastModified() ).compareTo( f2.lastModified() );
         }
         
      } );
      return sorted_list.get( 0 ).getAbsolutePath();
   }

   public void moveFile( String from, String to ) throws TestcaseFailure
   {
      try
      {
         FileUtilities.moveDataFile( new File( from ), new File( to ) );
      }
      catch ( Exception e )
      {
         // The exception's class name and message are copied into the failure text because the
         // original exception is not attached as a cause.
         throw new TestcaseFailure( "Unable to move file " + from + " to " + to + " due to " + e.getClass().getSimpleName() + ": " + e.getMessage() );
      }
   }

}
