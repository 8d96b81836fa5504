package com.dalvinia.net.http.processor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.actors.NtlmActor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.BCState;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Post processor for after the NTLM authentication has completed.  It marks the two transactions following the
 * NTLM transaction as completed in the BC state unless the response was a 401 (authentication failure).
 *
 * @deprecated
 */
@Deprecated
public class NtlmPostProcessor
extends BaseActor
implements NtlmActor, TransactionProcessor, Serializable
{


     /**
      * Transaction processor to be used during playback to post-process (process after the server response has come back) NTLM
      * transactions.  Nothing is marked as completed if the response status is 401 or no transaction index has been set.
      */
     public boolean processTransaction(HttpTransaction transaction, HttpResponse response, UserState user_state,
    		 							ServerConnectionHandler server_handler, VirtualUser user,
    		 							DataSourceAssembler data_source)
    {
    	// An index of -1 is the unset default, so an unconfigured processor marks nothing.
    	if(_iTransactionIndex == -1)
        {
            return false;
        }
    	
    	// only override left nav if the response wasn't a 401 error
    	// (note we don't mark things as completed if we've had an
    	// authentication failure)
    	if(response.getStatusLine().getStatusCode() != 401)
    	{
	    	BCState bc_state = user.getBCState();
	        // The two transactions right after the NTLM transaction are marked, so for index 5
	        // these are 6 and 7.
	        bc_state.markCompleted(_iTransactionIndex + 1,  true);
	        bc_state.markCompleted(_iTransactionIndex + 2,  true);
    	}	
        return false;
    }
	
	

     public int getPriorityClass()
     {
          // This runs once extractors have run on the response, ahead of BEFORE_REQUEST
          // processors.
          return AFTER_EXTRACTORS;
     }

     public boolean requiresContent()
     {
          return false;
     }

     public int getNtlmTransactionIndex()
     {
          return _iTransactionIndex;
     }

     public void setNtlmTransactionIndex(int iTransactionIndex)
     {
          _iTransactionIndex = iTransactionIndex;
     }
    
     public String getTag()
     {
          return _tag;
     }

     public void setTag(String tag)
     {
          _tag = tag;
     }

     public CharSequence getDescription()
     {
          return TextFactory.getText("NtlmPostProcessor.description");
     }

     /**
      * Returns always a reference to this transaction processor.
      *
      * @param dsReplacementContext
      */
     public Actor replaceReferences(DataSourceReplacementContext dsReplacementContext)
     {
          // No data sources are held, so there is nothing to replace and this is returned
          // unchanged.
          return this;
     }
    	

     private int _iTransactionIndex = -1;
     private String _tag = null;

     static final long serialVersionUID = -5434548138540739233L;
}
