package com.dalvinia.net.http.processor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.TransactionLocalUserState;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/** 
 * <code>CookieProcessor</code> implements the ability to set a 
 * new cookie into the specified State object's CookieJar.
 *
 */
public class CookieProcessor extends BaseActor
implements TransactionProcessor, Serializable
{
     

     /**
      * Constructor for a cookie-setting transaction processor.
      * with the given priority.  
      *
      * @param setCookie The data source producing the set-cookie header value.
      * @param priority Priority class in which this should be done.
	  * @throws NullPointerException When the data source is null. 
      */
     public CookieProcessor(DataSource setCookie, int priority)
     {
          if(setCookie == null)
          {
               throw new NullPointerException("cookie");
          }
          _cookie = setCookie;
          _priority = priority;
     }

     public boolean processTransaction(HttpTransaction transaction,
			   							HttpResponse response,
			   							UserState user_state,
			   							ServerConnectionHandler server_handler,
			   							VirtualUser user,
			   							DataSourceAssembler data_source) 
	 {	
	  
	  // creates a DataSourceAssembler over a TransactionLocalUserState
	  try
	  {
		  // The cookie value is read through the assembler built here, so values local to this
		  // transaction's response are available.
		  DataSourceAssembler internal_data_source = new DataSourceAssembler(
				  									new TransactionLocalUserState(user_state, 
				  																response), 
				  									transaction);
		  
		  // A data source that runs out of values raises OutOfDataError, which is caught below, so
		  // no cookie is set for this transaction.
		  byte[] cookie = DataSourceAssembler.getValueAsByteArray(internal_data_source, _cookie);
		  
		  // The host of the outgoing request is passed so the cookie jar can scope a cookie that
		  // names no domain of its own.
		  user_state.getCookieJar().parseSetCookieHeader(cookie, 
				  										0, 
				  										cookie.length, 
				  										transaction.getRequest().getHeaders().getHostBytes());
	  }
	  catch (OutOfDataError e)
	  {
		  // The error is logged and swallowed, so playback of the transaction goes on without the
		  // cookie.
		  Debug.log.out("CookieProcessor: This should have been thrown - ", e); 
	  }	  
	 	  
	  // Setting a cookie never makes the user wait, so this always reports false.
	  return false;
    }
    
    /**
     * Returns a reference to the data source this cookie processor
     * uses to generate the cookie.
     *
     * @return A reference to a data source for this cookie processor.
     */
    public DataSource getDataSource()
    {
         return _cookie;
    }

     public int getPriorityClass() 
     {   
          return _priority;
     }

     public boolean requiresContent()
     {
          return false;
     }

     public CharSequence getDescription()
     {
          return TextFactory.getText("CookieProcessor.description", 
                                                            new Object[] {_cookie.toString()});
     }

    /** Tag associated with this object */
    public String getTag()
    {
        return _tag;
    }
        
    /** Sets tag associated with this object */
    public void setTag(String tag)
    {
        _tag = tag;
    }
    
     public Set<DataSource<Http>> getDependencies()
     {
          // The one cookie data source is the only dependency; the constructor rejects null, so
          // the set never holds null.
          return Collections.singleton(_cookie);
     }
    
    public Object clone()
    {
    	try
    	{
    		return super.clone();
    	}
    	catch (CloneNotSupportedException e)
    	{
    		// this should never happen
    		throw new RuntimeException(e); 
    	}
    }
        
    public Actor replaceReferences(DataSourceReplacementContext dsReplacementContext) 
     {
          // Replacement returns the same instance when nothing changed, which lets the identity
          // test below skip the clone.
          DataSource<Http> new_cookie = _cookie.replaceReferences(dsReplacementContext);
          
          // return object with no updates if possible
          if(new_cookie == _cookie)
          {
               return this;
          }
          
          // return clone with cookie change
          CookieProcessor new_cp = (CookieProcessor) clone();
          new_cp._cookie = new_cookie;
          return new_cp;
    }

     private String _tag = null;
     private DataSource<Http> _cookie;
     /**
      * Callers of the constructor always overwrite this default with the priority they pass.
      */
     private int _priority = TransactionProcessor.BEFORE_REQUEST;
     
     private static final long serialVersionUID = 8035630442943967967L;
}
