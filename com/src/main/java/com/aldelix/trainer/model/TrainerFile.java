package com.aldelix.trainer.model;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.io.FileProgressAdapter;
import com.aldelix.io.InterruptPollingOutputStream;
import com.aldelix.io.ProgressInputStream;
import com.aldelix.io.RedirectableOutputStream;
import com.aldelix.net.WebPage;
import com.aldelix.param.ParamID;
import com.aldelix.param.SetParameters;
import com.aldelix.process.ProcessEvent;
import com.aldelix.process.iProcessListener;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.auth.AuthenticationApplicator;
import com.dalvinia.net.http.auth.AuthenticationOrganizer;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.extractor.BaseContentUrlExtractor;
import com.dalvinia.net.http.extractor.ContentFormFieldExtractor;
import com.dalvinia.net.http.extractor.DecodingExtractor;
import com.dalvinia.net.http.extractor.FormBodyExtractor;
import com.dalvinia.net.http.extractor.HeaderUrlPartialPathExtractor;
import com.dalvinia.net.http.extractor.HeaderValueExtractor;
import com.dalvinia.net.http.extractor.HtmlInputFieldExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RedirectExtractor;
import com.dalvinia.net.http.extractor.RedirectPathSegmentExtractor;
import com.dalvinia.net.http.extractor.RedirectQueryParameterExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.filter.AuthorizationHeaderFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.extended.WptObjectStreamFactory;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;
import com.dalvinia.util.ClassSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stores the building blocks for a file which contains the essential data
 * to define a workload definition and store test results for a given tuning
 * exercise.
 */
public class TrainerFile
{

   public void restoreFromDisk( File f ) throws IOException, ClassNotFoundException
   {
      restoreFromDisk( f, null, null );
   }

   /**
    * Restores a file from a given filename.
    * 
    * @param  f   fully qualified filename
    * @param  l   iProcessListener is called to provide updates on the
    *             progress of reading the file
    * @throws ClassNotFoundException
    */
   public void restoreFromDisk( File f, iProcessListener l ) throws IOException, ClassNotFoundException
   {
      restoreFromDisk( f, l, null );
   }

   /**
    * Restores a file from a given filename.
    * 
    * @param  f the File to be read from disk
    * @param  lis a FileInputProgressListener  to get progress reports while
    *             while the file is being read from disk
    * @throws ClassNotFoundException
    */
   public void restoreFromDisk( File f, FileInputProgressListener lis )
                                throws IOException, ClassNotFoundException
   {
      restoreFromDisk( f, null, lis );
   }

   /**
    * An InputStream that can be used to replace its input stream on the fly.
    * This is useful to construct a nested set of InputStreams for reading an
    * input stream with different options (buffering, compression,
    * tracing/instrumentation, etc.).
    */
   static class RedirectableInputStream extends FilterInputStream
   {
      RedirectableInputStream( InputStream in )
      {
         super( in );
      }

      /** @return the InputStream to which reads are currently being delegated */
      InputStream getCurrentInput()
      {
         return in;
      }

      /** Replaces the input stream to which this stream delegates requests. */
      void redirectInput( InputStream in )
      {
         // The new stream takes effect for every later read, including reads made through any
         // stream that wraps this one.
         this.in = in;
      }

      /** Wraps the existing input source with a BufferedInputStream */
      void buffer()
      {
         redirectInput( new BufferedInputStream( getCurrentInput(), IO_BUFFER_SIZE ) );
      }
   }

   /**
    * Restores a file from a given filename.
    * 
    * @param  f the File to be read from disk
    * @param  l a iProcessListener which will be called to provide updates
    *           on the progress of reading the file
    * @param  lis a FileInputProgressListener to get progress reports
    * @throws FileNotFoundException
    * @throws IOException
    * @throws ClassNotFoundException
    */
   private void restoreFromDisk( File f,
                                 iProcessListener l,
                                 FileInputProgressListener lis )
      throws IOException, ClassNotFoundException
   {
      if( l != null )
      {
         l.update( new ProcessEvent( null, 0, 0, "opening file" ) );
      }

      if( lis != null )
      {
         // First report: 0 bytes read out of f.length().
         lis.bytesRead( 0, 0, f.length() );
      }

      FileInputStream fis = new FileInputStream( f );

      // An IOException from reading wins over one from closing. Any other exception passes through
      // after the close, and a close failure is then lost.
      IOException ioe = null;

      try
      {
         InputStream is = fis;

         // Progress is counted on the raw file bytes, below any decompression, so the counts match
         // f.length().
         if( lis != null )
            is = new ProgressInputStream( is,
                                          new FileProgressAdapter( lis, f ) );

         restoreFromAndCloseUnbufferedStream( is, l );
      }
      catch( IOException e )
      {
         // save the exception to throw after closing the FileInputStream
         ioe = e;
      }
      finally
      {
         try
         {
            fis.close();
         }
         catch( IOException fe )
         {
            // if an exception is in progress, previous exception e,
            // that is more important
            if( ioe == null )
               ioe = fe;
         }
      }

      // if an exception happened in try or in finally,
      // throw it instead
      if( ioe != null )
      {
         throw ioe;
      }
   }

   /**
    * Restores workload objects from the given unbuffered stream and then
    * closes the stream.
    * 
    * @param  unbuffered_stream  an unbuffered InputStream, usually from a File
    * @param  p                  ProcessListener to notify as progress is being made
    * @throws IOException
    * @throws ClassNotFoundException
    */
   private void
      restoreFromAndCloseUnbufferedStream(
                                           InputStream unbuffered_stream,
                                           iProcessListener p
   )
         throws IOException, ClassNotFoundException
   {
      RedirectableInputStream ris = new RedirectableInputStream( unbuffered_stream );
      // The ObjectInputStream reads through ris, so every later redirect of ris changes where all
      // following readObject calls get their bytes. The header is read while ris is still
      // unbuffered, so a buffer cannot pull bytes past the header before decompression is put in
      // place.
      ObjectInputStream s = getStreamFactory().createInstream( ris );
      Object o = s.readObject();

      if( o instanceof TrainerFileID )
      {
         _file_id = (TrainerFileID) o;

         if( _file_id.isCompressed() )
         {
            // These layers mirror serializeToStream. The header is plain bytes, the rest is GZIP
            // when the header says so, and a buffer sits on top of the decompressor.
            ris.redirectInput( new GZIPInputStream( ris.getCurrentInput(), IO_BUFFER_SIZE ) );
         }

         ris.buffer();

         o = s.readObject();
      }
      else
      {
         // files without a TrainerFileID header are treated as version 23
         _file_id = new TrainerFileID( 23 );

         // stream is unbuffered at this point;
         // add buffering
         ris.buffer();
      }

      if( _file_id.getVersion() > getCurrentVersion() )
      {
         s.close();
         throw new FutureVersionException();
      }

      if( _file_id.getVersion() < 27 )
      {
         s.close();
         throw new ObsoleteVersionException();
      }

      if( p != null )
      {
         p.update( new ProcessEvent( null, 0, 5, "reading Business Cases" ) );
      }

      restoreTestCases( o );

      // the next object is either the browser testcases or the load profiles
      Object oo = s.readObject();
      Object listfirst = null;

      try
      {
         // This probes the object's type. A non-list throws ClassCastException and an empty list
         // throws IndexOutOfBoundsException; both leave listfirst null.
         listfirst = ( (List) oo ).get( 0 );
      }
      catch( ClassCastException cce )
      {
         // not a list
      }
      catch( IndexOutOfBoundsException iobe )
      {
         // ok, an empty list.
      }

      // browser testcases are present in newer files, or when the list holds them
      if( getVersion() >= 60 || ( listfirst != null && listfirst instanceof BrowserTestcase ) )
      {
         // From version 60 this slot always holds the browser testcases, matching the
         // unconditional write in serializeToStream. Older files have them only when the first
         // element is a BrowserTestcase. An older file with an empty list here passes that list on
         // to restoreLoadProfiles.
         restoreBrowserTestcases( oo );
         oo = s.readObject();
      }

      if( p != null )
      {
         p.update( new ProcessEvent( null, 0, 20, "reading Profiles" ) );
      }

      restoreLoadProfiles( oo );

      if( p != null )
      {
         p.update( new ProcessEvent( null, 0, 40, "reading DataSets" ) );
      }

      restoreParameters( s.readObject() );

      if( p != null )
      {
         p.update( new ProcessEvent( null, 0, 50, "reading Test Results" ) );
      }

      // _loadtest_result is cleared and registered as partial-result storage. Results deserialized
      // before an IOException are then kept when partial recovery is enabled, and loading goes on
      // with what was read.
      _loadtest_result.clear();

      LoadtestResult.setPartialResultStorage( _loadtest_result );

      try
      {
         restoreTestResults( s.readObject() );
      }
      catch( IOException e )
      {
         if( SystemProperties.getInstance().isPartialTestResultsRecoverEnabled() == false )
         {
            throw e;
         }
      }
      finally
      {
         // The storage is registered through a static method, so it is reset here on every path,
         // including ClassNotFoundException and runtime errors.
         LoadtestResult.setPartialResultStorage( null );
      }

      s.close();
      s = null;

      // Upgrades run only after every object has been read, since they touch test cases, profiles,
      // parameters and results together.
      upgrade();

      if( SystemProperties.getInstance().reAnalyzeWptFileOnOpen() )
      {
         reAnalyzeFile();
      }
   }

   /**
    * Steps are cumulative and run oldest first; a version 27 file goes through every block.
    * Returns true when any step applied, and rc also decides the version 43 step.
    */
   private boolean upgrade()
   {
      boolean rc = false;

      if( _file_id.getVersion() < 31 )
      {
         // Versions below 27 are rejected earlier, so this step only sees versions 27 to 30.
         _test_cases.upgrade31();
         rc = true;
      }

      if( _file_id.getVersion() < 34 )
      {
         // This must precede upgrade3x, which walks _loadtest_result to collect parent profiles.
         // _test_results is dropped afterwards because the converted list replaces it.
         _loadtest_result = LoadtestResultUpgrader.convert( _test_results );
         _test_cases.upgrade34();
         // upgrade3x populates _profiles from the converted results.
         upgrade3x();
         _test_results = null;
         rc = true;
      }

      if( _file_id.getVersion() < 35 )
      {
         upgrade35();
         rc = true;
      }

      if( _file_id.getVersion() < 42 )
      {
         reconfigureAuthentication( true );

         rc = true;
      }

      // Every version below 42 already set rc in the step above, so rc is false here only for a
      // version 42 file. That file gets the filter-only reconfiguration before upgrade43. rc is
      // still true when the bypass property skipped the version 42 step.
      if( _file_id.getVersion() < 43 )
      {
         // if not yet upgraded
         if( rc == false )
         {
            // update filters.
            reconfigureAuthentication( false );
         }

         upgrade43();
         rc = true;
      }

      // No work is done for 51; this step only marks the file as upgraded.
      if( _file_id.getVersion() < 51 )
      {
         // here to add code for updating from V50 to V51 if needed
         rc = true;
      }

      if( _file_id.getVersion() < 53 )
      {
         upgrade53();
         rc = true;
      }


      return rc;
   }

   /**
    * Adds the parent LoadProfile of each LoadtestResult to the profiles,
    * unless it is already there.
    */
   private void upgrade3x()
   {
      for( LoadtestResult r : _loadtest_result )
      {
         // pick up the LoadProfile that parents the LoadtestResult
         LoadProfile lp = r.getParentProfile();

         // if not already there (2 or more results can have the same parent),
         if( _profiles.indexOf( lp ) == -1 )
            _profiles.addElement( lp );
      }
   }

   /**
    * Re-analyzes the pages of every test case and of each of its replays.
    */
   private void upgrade35()
   {
      for( Enumeration tcs = _test_cases.elements(); tcs.hasMoreElements(); )
      {
         HTTPTestCase tc = (HTTPTestCase) tcs.nextElement();

         reAnalyzePageTransactionsIn( tc );

         for( int r = 0; r < tc.getNumberReplays(); r++ )
         {
            HTTPTestCase replay = tc.getReplayTestcase( r );

            reAnalyzePageTransactionsIn( replay );
         }
      }
   }


   private void reconfigureAuthentication( boolean bWithNewFunctionality )
   {
      // the upgrade can be bypassed by a system property
      if( SystemProperties.getInstance().getBypassWptAuthenticationUpgrade() )
      {
         return;
      }

      Map<ParamID, Identity> shared_identities = new HashMap<ParamID, Identity>();

      for( Enumeration tcs = _test_cases.elements(); tcs.hasMoreElements(); )
      {
         HTTPTestCase tc = (HTTPTestCase) tcs.nextElement();

         // The organizer runs on the test case before createIdentity scans its filters.
         // shared_identities lives for the whole pass, so every test case gets the same map.
         AuthenticationOrganizer a = new AuthenticationOrganizer( tc, bWithNewFunctionality );
         a.run();

         // create an Identity object if the filters allow it
         createIdentity( tc, shared_identities );
      }
   }

   /**
    * A test case that already has an identity is left alone. Otherwise the identity comes from the
    * first AuthorizationHeaderFilter, in transaction and filter order, that yields one, and the
    * search stops there.
    */
   private void createIdentity( HTTPTestCase tc, Map<ParamID, Identity> shared_identities )
   {
      // if the testcase uses some other scheme
      Identity identity = tc.getIdentity( null );

      // keep it.
      if( identity != null )
      {
         return;
      }

      // look for authorization header filters in the intercepted transactions;
      // the first one yielding an Identity is attached to the testcase.
      TransactionIterator iTA = new TransactionIterator( tc );

      while( iTA.next() )
      {
         HttpTransaction t = iTA.getTransaction();

         List<HttpTransaction> itrans = t.getInterceptedTransactions();

         if( itrans == null || itrans.isEmpty() )
         {
            continue;
         }

         for( HttpTransaction it : itrans )
         {
            HttpFilterList filters = it.getFilters();

            for( int i = 0; i < filters.size(); i++ )
            {
               HttpFilter f = filters.get( i );

               if( f instanceof AuthorizationHeaderFilter == false )
               {
                  continue;
               }

               identity = ( (AuthorizationHeaderFilter) f ).createIdentity( _parameters, shared_identities );

               if( identity != null )
               {
                  // Speculative authentication is enabled only for the exact
                  // AuthorizationHeaderFilter class, never for a subclass.
                  tc.setIdentity( null, identity );
                  // if plain Auth, then enable speculative authorization
                  tc.setSpeculativeAuthentication( f.getClass() == AuthorizationHeaderFilter.class );
                  return;
               }
            }
         }
      }
   }


   /**
    * Applies the AuthenticationApplicator to all test cases.
    */
   private void upgrade43()
   {
      new TestCaseEnumerator( _test_cases, new AuthenticationApplicator() ).enumerate();
   }

   /**
    * Replaces references in request data sources and actors of all test cases,
    * wrapping user variables with a URL decoder unless the extractor that
    * produced them is known to decode, and fixes zero request/response sizes
    * in replays.
    */
   private void upgrade53()
   {
      // technically, other extractors could decode, but leave them alone, for now.
      final ClassSet<Object> KNOWN_DECODING_EXTRACTORS = new ClassSet<Object>();
      KNOWN_DECODING_EXTRACTORS.add( BaseContentUrlExtractor.class );
      KNOWN_DECODING_EXTRACTORS.add( RedirectExtractor.class );
      KNOWN_DECODING_EXTRACTORS.add( RedirectPathSegmentExtractor.class );
      KNOWN_DECODING_EXTRACTORS.add( RedirectQueryParameterExtractor.class );

      final ClassSet<Object> KNOWN_NON_DECODING_EXTRACTORS = new ClassSet<Object>();
      KNOWN_NON_DECODING_EXTRACTORS.add( ContentFormFieldExtractor.class );
      KNOWN_NON_DECODING_EXTRACTORS.add( FormBodyExtractor.class );
      KNOWN_NON_DECODING_EXTRACTORS.add( HtmlInputFieldExtractor.class );
      KNOWN_NON_DECODING_EXTRACTORS.add( HeaderUrlPartialPathExtractor.class );
      KNOWN_NON_DECODING_EXTRACTORS.add( HeaderValueExtractor.class );
      KNOWN_NON_DECODING_EXTRACTORS.add( ScriptedExtractor.class );
      KNOWN_NON_DECODING_EXTRACTORS.add( DecodingExtractor.class );

      new TestCaseEnumerator( _test_cases, new TestCaseEnumerationAdapter()
      {
         @Override
         public void testCase( HTTPTestCase tc, int num )
         {
            // A new context and an empty map for each test case keep decoding facts from one test
            // case's extractors out of another.
            super.testCase( tc, num );
            
            // fresh replacement context for each testcase
            _replacement_context = createReplacementContext();

            // flush variables from the last testcase
            _extractor_decoded_variables.clear();

            // Sizes are fixed only in replays. The test case's own transactions are handled by
            // transaction() instead.
            List<HTTPTestCaseReplay> replays = tc.getReplays();
            if( replays != null )
            {
               for( HTTPTestCaseReplay replay: replays )
               {
                  TransactionIterator ti;
                  ti = new TransactionIterator( replay.getTestcase() );

                  while( ti.next() )
                  {
                     fixSizes(  ti.getTransaction() );
                  }
               }
            }
         }

         @Override
         public void transaction( HttpTransaction t, int num )
         {
            // process request data source carried by the transaction
            RequestDataSource ds = t.peekRequestDataSource();
            // The request data source is replaced before this transaction's extractors are
            // recorded. A variable is left undecoded only if an extractor known to decode it was
            // already visited in this test case.
            if( ds != null )
            {
               // handle nested data sources
               t.setRequestDataSource( (RequestDataSource)
                     ds.replaceReferences( _replacement_context ) );
            }

            processActors( t, ActorListAccessor.VALIDATORS );
            processActors( t, ActorListAccessor.EXTRACTORS );
            processActors( t, ActorListAccessor.TRANSACTION_PROCESSORS );
         }

         /**
          * Copies the real request/response length to the metrics where the
          * metrics size is zero, including intercepted transactions.
          * 
          * @param t
          */
         private void fixSizes( HttpTransaction t )
         {
            HttpTransactionMetrics rm = t.getMetrics();

            HttpRequest q = t.getRequest();
            // Only zero sizes are filled, from the request or response length. A missing request
            // or response leaves the zero in place.
            if( rm.getRequestSize() == 0 && q != null )
            {
               rm.setRequestSize( q.getLength() );
            }

            HttpResponse r = t.getResponse();
            if( rm.getResponseSize() == 0 && r != null )
            {
               rm.setResponseSize( r.getLength() );
            }

            List<HttpTransaction> its = t.getInterceptedTransactions();
            if( its != null )
            {
               for( HttpTransaction it: its )
               {
                  fixSizes(  it );
               }
            }
         }

         private void markExtractorUsage( HttpExtractor e )
         {
            Set<String> vars = e.getUserVariableNames();

            if( vars.isEmpty() )
               return;

            Boolean decodes = doesExtractorUrlDecodeValue( e );

            for( String var: vars )
            {
               // A later extractor for the same variable overwrites the earlier entry. null is
               // stored for extractors of unknown kind.
               _extractor_decoded_variables.put( var, decodes );
            }
         }

         /**
          * @param e a HttpExtractor
          * @return TRUE if extractor is known to URL-decode the value, FALSE if
          *         known not to, null if unknown.
          */
         private Boolean doesExtractorUrlDecodeValue( HttpExtractor e )
         {
            // The decoding set is checked first, so a class matching both sets counts as decoding.
            if( KNOWN_DECODING_EXTRACTORS.isInstanceOfAny( e ) )
            {
               return Boolean.TRUE;
            }

            if( KNOWN_NON_DECODING_EXTRACTORS.isInstanceOfAny( e ) )
            {
               return Boolean.FALSE;
            }

            return null;
         }

         @SuppressWarnings("unchecked")
         private <A extends Actor> void processActors( HttpTransaction t, ActorListAccessor<A> la )
         {
            ActorList<A> list = la.getListFrom( t );
            if( list == null )
               return;

            for( int idx = 0; idx < list.size(); idx++ )
            {
               A a = list.get( idx );

               if( a == null )
                  continue;

               // An actor is written back only when replaceReferences returns a different object.
               // The usage mark is taken from the original actor a.
               A replacement = (A) a.replaceReferences( _replacement_context );

               if( replacement != a )
               {
                  list.setActor( idx, replacement );
               }

               if( a instanceof HttpExtractor )
               {
                  markExtractorUsage( (HttpExtractor) a );
               }
            }
         }

         private DataSourceReplacementContext<Http> createReplacementContext()
         {
            return new DataSourceReplacementContext<Http>(
            new DataSourceReplacementContext.ReplacementFilter()
            {
               @Override
               public DataSource map
               (
                  DataSource ds,
                  DataSourceReplacementContext ctx
               )
               {
                  // only user variables are affected
                  if( ds instanceof UserStateSource == false )
                  {
                     return ds;
                  }

                  UserStateSource uss = (UserStateSource) ds;

                  // if variable originates from an extractor which URL decoded
                  if( Boolean.TRUE.equals( _extractor_decoded_variables.get( uss.getVariableName() ) ) )
                  {
                     // use the variable as is.
                     return uss;
                  }

                  // otherwise, wrap the UserStateSource with URL decoder
                  return new TransformedDataSource<Http>
                  (
                     DataSourceInitializer.createAutomaticContext(),
                     uss,
                     URLDecoder.INSTANCE
                  );
               }
            },

            DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH,

            null );
         }

         /**
          * records, per variable name, whether its extractor URL-decoded the value.
          */
         final Map<String, Boolean> _extractor_decoded_variables = new HashMap<String, Boolean>();
         private DataSourceReplacementContext<Http> _replacement_context;

      } ).enumerate();
   }

   /**
    * Applies page reAnalysis() to all web pages in the file.
    * Should be called only after all elements are restored.
    */
   private void reAnalyzeFile()
   {
      // Unlike upgrade35, replays are not re-analyzed here.
      for( Enumeration tcs = _test_cases.elements(); tcs.hasMoreElements(); )
      {
         HTTPTestCase tc = (HTTPTestCase) tcs.nextElement();

         reAnalyzePageTransactionsIn( tc );
      }
   }

   /**
    * Applies page reAnalysis() to all web pages in the given TestCase.
    * 
    * @param tc the HTTPTestCase containing the pages needing reanalysis
    */
   private void reAnalyzePageTransactionsIn( HTTPTestCase tc )
   {
      for( Enumeration pages = tc.getChildren(); pages.hasMoreElements(); )
      {
         WebPage pg = (WebPage) pages.nextElement();

         pg.reAnalyzePageTransaction();
      }
   }

   private void restoreTestCases( Object o )
   {
      if( o instanceof SetTestCases )
      {
         _test_cases = (SetTestCases) o;
      }
      else if( o instanceof com.aldelix.model.Set )
      {
         _test_cases = new SetTestCases( (com.aldelix.model.Set) o );
      }
      else
      {
         String err = "Unexpected object found while restoring Trainer file."
                      + "\nExpected SetTestCases or Set.\nFound "
                      + o.getClass().getName();
         Debug.log.out( err );
         throw new IllegalArgumentException( err );
      }
   }

   private void restoreBrowserTestcases( Object o )
   {
      if( o instanceof ArrayList )
      {
         _browser_testcases = (ArrayList) o;
      }
      else
      {
         String err = "Unexpected object found while restoring Trainer file."
                      + "\nExpected List<BrowserTestcase>.\nFound "
                      + o.getClass().getName();
         Debug.log.out( err );
         throw new IllegalArgumentException( err );
      }
   }

   private void restoreLoadProfiles( Object o )
   {
      if( o instanceof SetLoadProfiles )
      {
         _profiles = (SetLoadProfiles) o;
      }
      else if( o instanceof com.aldelix.model.Set )
      {
         _profiles = new SetLoadProfiles( (com.aldelix.model.Set) o );
      }
      else
      {
         String err = "Unexpected object found while restoring Trainer file."
                      + "\nExpected SetLoadProfiles or Set.\nFound "
                      + o.getClass().getName();
         Debug.log.out( err );
         throw new IllegalArgumentException( err );
      }
   }

   private void restoreParameters( Object o )
   {
      if( o instanceof SetParameters == false )
      {
         String err = "Unexpected object found while restoring Trainer file."
                      + "\nExpected SetParameters.\nFound "
                      + o.getClass().getName();
         Debug.log.out( err );
         throw new IllegalArgumentException( err );
      }
      _parameters = (SetParameters) o;
   }

   private void restoreTestResults( Object o )
   {
      if( o instanceof SetTestResults )
      {
         _test_results = (SetTestResults) o;
      }
      else if( o instanceof com.aldelix.model.Set )
      {
         _test_results = new SetTestResults( (com.aldelix.model.Set) o );
      }
      else if( o instanceof ArrayList )
      {
         // When the results slot holds an ArrayList, the field is replaced by the deserialized
         // list, not by the cleared list registered for partial storage.
         _loadtest_result = (ArrayList) o;
      }
      else
      {
         String err = "Unexpected object found while restoring Trainer file."
                      + "\nExpected SetTestResults or Set.\nFound "
                      + o.getClass().getName();
         Debug.log.out( err );
         throw new IllegalArgumentException( err );
      }
   }

   public void saveToDisk( File f, iProcessListener l ) throws IOException
   {
      if( l != null )
      {
         l.update( new ProcessEvent( null, 0, 0, "opening file" ) );
      }

      // open file
      FileOutputStream fou = new FileOutputStream( f );

      try
      {
         serializeToStream( new RedirectableOutputStream( fou ), l );
      }
      catch( Throwable t )
      {
         // Only the failure path closes fou here; on success, closing is left to
         // serializeToStream.
         try
         {
            fou.close();
         }
         catch( Throwable ex )
         {
            // report any problems while closing, but throw original exception
            Debug.log.out (
                             "TrainerFile.saveToDisk - save failed - unable to close file output stream",
                             ex );
         }

         // IOException, Error and RuntimeException keep their type. Any other Throwable leaves as
         // a RuntimeException.
         rethrowSaveException( t );
      }
   }

   /**
    * Throws an exception that is one of the following:
    * <ul>
    *    <li>IOException - as is
    *    <li>Error - as is
    *    <li>RuntimeException - as is
    *    <li>RuntimeException - wrapping any other Throwable.
    * </ul>
    * @param t Throwable
    * @throws IOException
    */
   public static void rethrowSaveException( Throwable t ) throws IOException
   {
      if( t instanceof IOException )
      {
         throw (IOException) t;
      }
      else if( t instanceof Error )
      {
         throw (Error) t;
      }
      else if( t instanceof RuntimeException )
      {
         throw (RuntimeException) t;
      }
      else
      {
         throw new RuntimeException( t );
      }
   }

   private void
      serializeToStream(
                         RedirectableOutputStream rouos,
                         iProcessListener l
   )
         throws IOException
   {
      ObjectOutputStream s = getStreamFactory().createOutstream( rouos );

      // header object carrying the version and compression flag
      TrainerFileID file_id = new TrainerFileID(
                                                 getCurrentVersion(),
                                                 SystemProperties.getInstance().isFileCompressionPreferred()
      );

      s.writeObject( file_id );
      s.flush(); // push header out before redirecting the output

      // The interrupt-polling layer sits below GZIP, so it sees compressed bytes. The order of
      // layers must mirror restoreFromAndCloseUnbufferedStream.
      rouos.redirectOutput( new InterruptPollingOutputStream( rouos.getCurrentOutput() ) );

      if( file_id.isCompressed() )
      {
         rouos.redirectOutput( new GZIPOutputStream( rouos.getCurrentOutput(), IO_BUFFER_SIZE ) );
      }

      rouos.redirectOutput( new BufferedOutputStream( rouos.getCurrentOutput(), IO_BUFFER_SIZE ) );

      if( l != null )
      {
         l.update( new ProcessEvent( null, 1, 5,
                                     "writing Business Cases" ) );
      }

      // Write order is the read order: test cases, browser testcases, profiles, parameters,
      // results. getBrowserTestcases never returns null, so the browser slot that version 60 and
      // later readers expect is always written.
      s.writeObject( _test_cases );
      s.writeObject( getBrowserTestcases() );

      if( l != null )
      {
         l.update( new ProcessEvent( null, 1, 30,
                                     "writing Profiles" ) );
      }

      s.writeObject( _profiles );

      if( l != null )
      {
         l.update( new ProcessEvent( null, 1, 45,
                                     "writing DataSets" ) );
      }

      s.writeObject( _parameters );

      if( l != null )
      {
         l.update( new ProcessEvent( null, 1, 60,
                                     "writing Test Results" ) );
      }

      s.writeObject( _loadtest_result );

      if( l != null )
      {
         l.update( new ProcessEvent( null, 1, 100, "done" ) );
      }

      s.close();
   }

   public SetTestCases getTestCases()
   {
      return _test_cases;
   }

   public ArrayList<SteppedTestcase> getBrowserTestcases()
   {
      if( _browser_testcases == null )
      {
         _browser_testcases = new ArrayList();
      }
      return _browser_testcases;
   }

   public SetLoadProfiles getProfiles()
   {
      return _profiles;
   }

   public SetParameters getParameters()
   {
      return _parameters;
   }

   public ArrayList<LoadtestResult> getLoadtestResults()
   {
      return _loadtest_result;
   }

   public int getVersion()
   {
      return _file_id.getVersion();
   }

   /**
    * Returns the file format version written by the currently running
    * implementation.
    * 
    * @return the current file format version
    */
   public static int
      getCurrentVersion()
   {
      // Files above this version are rejected as future versions, and upgrade steps key on
      // versions below it. Raise it whenever the written layout changes.
      return 66;
   }

   public WptObjectStreamFactory getStreamFactory()
   {
      if( _stream_factory != null )
      {
         return  _stream_factory;
      }
      else
      {
         // Without a factory set, each call builds a new one.
         return new WptObjectStreamFactory();
      }
   }

   public void setStreamFactory( WptObjectStreamFactory fac )
   {
      _stream_factory = fac;
   }

   // ------
   // MEMBERS
   // ------

   private TrainerFileID _file_id              = new TrainerFileID( getCurrentVersion() );

   private SetTestCases  _test_cases           = new SetTestCases();

   private SetLoadProfiles _profiles             = new SetLoadProfiles();

   private SetParameters _parameters           = new SetParameters();

   private SetTestResults             _test_results         = new SetTestResults();

   private ArrayList<LoadtestResult> _loadtest_result     = new ArrayList<LoadtestResult>();

   private ArrayList<SteppedTestcase> _browser_testcases  = new ArrayList<SteppedTestcase>();

   private WptObjectStreamFactory _stream_factory =  null;

   /**
    * Size of I/O buffers used to improve read/write performance when saving/opening
    * a file.
    */
   static final int IO_BUFFER_SIZE = SystemProperties.getInstance().getWptIoBufferSize();
}
