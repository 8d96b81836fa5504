/*
 * Wires cookie handling into each HTTP transaction of a test case as it is enumerated. For every
 * transaction it swaps in one shared cookie filter and one shared cookie extractor when cookies
 * are on. It adds a meta-cookie extractor only when that extractor finds cookies in the recorded
 * text response. When individual cookie settings exist, it counts how often each configured cookie
 * name has been sent so far in the test case. Matching occurrences get a constant or dataset
 * extractor on the previous transaction, so testCase() must run before a test case's transactions
 * to reset the count and the previous transaction.
 */
package com.dalvinia.net.http;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.extractor.AbstractCookieExtractor;
import com.dalvinia.net.http.extractor.CookieConstantExtractor;
import com.dalvinia.net.http.extractor.CookieDatasetExtractor;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.extractor.MetaCookieExtractor;
import com.dalvinia.net.http.filter.CookieFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.SecureCookieFilter;

import java.util.HashMap;

public class CookieApplicator extends LoadProfileEnumerationAdapter {
    
	/** Constructor 
	  * @param cookiesOn indicates whether testcases should automatically gather cookies
	  */
	   public CookieApplicator( boolean cookiesOn ) {
	        // All four shared actors carry TAG so that they can be told apart from actors added
	        // elsewhere.
	        _new_cookie_filter.setTag( TAG );
	        _new_secure_cookie_filter.setTag( TAG );
	        _new_cookie_extractor.setTag( TAG );
	        _meta_cookie_extractor.setTag( TAG );
	        _cookies_on = cookiesOn;
	        //are there preferences for individual cookies?
	        CookiePreferences lcp = CookiePreferences.getPrefs();
	        // _cookie_instances is created only when at least one individual setting exists, and
	        // transaction() and testCase() treat a null map as "no individual settings".
	        if ( lcp != null && lcp.getNumberCookieSettings() > 0 ) {
	            int n = lcp.getNumberCookieSettings();
	            _cookie_settings = new IndividualCookieSettings[ n ];
	            for ( int i=0; i<n; i++ ) {
	                // Settings are copied once at construction, so preferences added later do not
	                // reach this applicator.
	                _cookie_settings[i] = lcp.getCookieSettings( i );
	            }
	            _cookie_instances = new HashMap();
	        }
	    }
	    
	    /**
	     * Starts per-test-case state over, so occurrence counts restart at 1 and the first
	     * transaction of each test case has no previous transaction.
	     */
	    public void testCase( HTTPTestCase tc, int index ) {
	        if ( _cookie_instances != null ) {
	            _cookie_instances.clear();
	        }
		_last_transaction = null;
	    }
    
	    /** Removes cookie extractors because they'll be added later if needed */
	    private static void removeExtractors( ActorList list ) {
	        // Walks backwards so that removing an actor does not shift the indices still to be
	        // visited.
	        for ( int k=list.size()-1; k>=0; k-- ) {
	            if ( list.get(k) instanceof AbstractCookieExtractor ) {
	                list.removeActor( k );
	            }
	        }
	    }
    
	    /**
	     * Called once per transaction in order, and uses _last_transaction to reach the one before
	     * it.
	     */
	    public void transaction( HttpTransaction t, int index ) {
	        // Apply CookieFilters.
	        if ( !SystemProperties.getInstance().getVirtualUserRunWithDatasources() ) {
	            HttpFilterList targetList = t.getFilters();
	            //remove existing cookie filters (they're Singletons)
	            for ( int k=targetList.size()-1; k>=0; k-- ) {
	                HttpFilter f = targetList.getFilter( k );
	                if ( f instanceof CookieFilter ) {
	                    targetList.removeFilter( f );
	                }
	            }
	            if ( _cookies_on ) {
	                if ( t.isSecure() ) {
	                    targetList.addFilter( _new_secure_cookie_filter );
	                }
	                else {
	                    targetList.addFilter( _new_cookie_filter );
	                }
	                if (_debug_apply) Debug.log.out( "CookieApplicator.transaction() - applying CookieFilter to "+t.getRequest().getDescription() );
	            }
	        }
            
	        // Remove existing cookie extractors; they are re-added below as needed.
	        removeExtractors( t.getExtractors() );
	        // Extractor removal runs even when datasources are on, unlike the filter step above.
	        removeExtractors( t.getPostProcessors() );
            
	        // Add cookie actors.
	        if ( _cookies_on ) {
	            t.getPostProcessors().addActor( _new_cookie_extractor );
	            if (_debug_apply) Debug.log.out( "CookieApplicator.transaction() - applying CookieExtractor to "+t.getRequest().getDescription() );
	        }
            
	        // meta cookies
	        if ( t.getResponse()!=null && t.getResponse().getBodyLength() > 0 && 
	             t.getResponse().getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE ) != null &&
                    	t.getResponse().getHeaders().getHeaderValueByID( HeaderID.CONTENT_TYPE ).startsWith("text/") ) {
                
	            // The throwaway user state only shows whether the meta extractor finds any cookie;
	            // it is added only for text responses that yield at least one.
	            UserState dummyUser = new UserState();
	            _meta_cookie_extractor.extractData( t.getRequest(), t.getResponse(), dummyUser, null ); //throw it away, but test if anything found
	            if ( dummyUser.getCookieJar().size() > 0 ) {
	                t.getPostProcessors().addActor( _meta_cookie_extractor );
	            }
	        }
            
	        // Apply individual cookie settings to the previous transaction, counting cookie instances by name.
	        if (_cookie_instances != null) {
	            CookieJar j = t.getRequest().getCookies();
	            String last_name = null;
	            // These track the current request cookie: the name it matched and its occurrence
	            // number within the test case, with -1 meaning no setting matched yet.
	            int last_instance = -1;
	            if ( j != null ) {
	                int k = j.size();
	                for ( int r=0; r<k; r++ ) {
	                    Cookie c = j.getCookie( r );
	                    last_instance = -1;
	                    last_name = null;
	                    for ( int q=0; q<_cookie_settings.length; q++ ) {
	                        IndividualCookieSettings cp = _cookie_settings[q];
	                        // Several settings may share a name with different _instance values,
	                        // and each is checked against the same occurrence number.
	                        if ( ByteArrayUtils.equals( c.getName(), cp._name ) ) {
	                            // The occurrence number is worked out once per cookie, at its
	                            // first matching setting: the stored count plus one, or 1 if the
	                            // name was not seen before.
	                            if ( last_instance == -1) {
	                                last_name = cp._name;
	                                last_instance = 1;
	                                Integer actualInstance = (Integer)_cookie_instances.get( last_name );
	                                if (actualInstance!=null) {
	                                    last_instance = actualInstance.intValue() + 1;
	                                }
	                            }
	                            // A setting applies only to the occurrence whose number equals its
	                            // configured _instance, and only when a previous transaction exists.
	                            if ( last_instance == cp._instance && _last_transaction != null ) {
	                                // Example: a setting for a cookie with _instance 2, where that
	                                // cookie is sent in requests 1, 2 and 3; only while handling
	                                // request 2 is last_instance 2, so the extractor goes on
	                                // transaction 1.
	                                if ( cp._set_cookie_mode == IndividualCookieSettings.SET_COOKIE_MODE_CONSTANT ) {
	                                    CookieConstantExtractor extractor = new CookieConstantExtractor( cp._name, cp._set_cookie_constant );
	                                    // The extractor goes on the previous transaction, the
	                                    // response that sets the cookie before this request sends
	                                    // it. On the first transaction of a test case,
	                                    // _last_transaction is null and no extractor is added.
	                                    _last_transaction.getPostProcessors().addActor( extractor );
	                                    if (_debug_apply) Debug.log.out( "CookieApplicator.transaction() - applying CookieConstantExtractor to "+t.getRequest().getDescription() );
	                                }
	                                else if ( cp._set_cookie_mode == IndividualCookieSettings.SET_COOKIE_MODE_DATASET ) {
	                                    // The dataset mode adds to the previous transaction's
	                                    // extractors, while the constant mode above adds to its
	                                    // post-processors.
	                                    CookieDatasetExtractor extractor = new CookieDatasetExtractor( cp._name, new ParamID( cp._set_cookie_dataset, cp._set_cookie_field ) );
	                                    _last_transaction.getExtractors().addActor( extractor );
	                                    if (_debug_apply) Debug.log.out( "CookieApplicator.transaction() - applying CookieDatasetExtractor to "+t.getRequest().getDescription() );
	                                }
	                            }
	                        }
	                    }
	                    // The count is stored even when no setting applied. If one request carries
	                    // the same name twice, the second copy therefore counts as the next
	                    // occurrence.
	                    if ( last_name != null ) {
	                        _cookie_instances.put( last_name, last_instance );
	                    }
	                }
	            }
	        }
	        // Recorded last, so the settings loop above still sees the transaction before this
	        // one.
	        _last_transaction = t;
	    }
        
	    IndividualCookieSettings[] _cookie_settings = null;
	    /**
	     * Maps a configured cookie name to how many times it has been seen so far in the current
	     * test case.
	     */
	    HashMap _cookie_instances = null;
	    // singletons
	    private HttpFilter _new_cookie_filter = new CookieFilter();
	    /**
	     * One instance of each actor is shared by every transaction that receives it.
	     */
	    private HttpFilter _new_secure_cookie_filter = new SecureCookieFilter();
	    private CookieExtractor _new_cookie_extractor = new CookieExtractor();
	    private MetaCookieExtractor _meta_cookie_extractor = new MetaCookieExtractor();
	    private boolean _cookies_on;
	    private HttpTransaction _last_transaction = null;
    
	    /** Tag applied to the actors and filters added by this class */
	    public static final String TAG = "CookieApplicator";
	    /** Debugging toggles */
	    public static boolean _debug_apply     = DebugProperties.getDebugState( "CookieApplicator.apply" );
    
	}
