package com.dalvinia.net.http.processor;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * Defines the interface for a processor.  Processors
 * can attach themselves to a VirtualUser to take
 * an action the arbitrary current location (current
 * HTTP transaction).
 * <p>
 * The VirtualUser is responsible for deciding when
 * to run all of the processors during playback,
 * based on their priority class:
 * <ol>
 * <li> AFTER_TRANSACTION
 * <li> AFTER_EXTRACTORS
 * <li> BEFORE_REQUEST
 * </ol>
 * 
 */
public interface TransactionProcessor extends Actor
{

     /** Priority level for processors to run after a transaction. */
    public static final int AFTER_TRANSACTION = 0;
     
     
     /** Priority level for processors to run after extractors run on a transaction but before embedded resources are loaded */
     public static final int AFTER_EXTRACTORS = 2;
     
     /** Priority level for processors to run before a request (or before embedded resources are loaded) */
     public static final int BEFORE_REQUEST = 3;

     /**
      * Processor action to perform on a running VirtualUser.
      *
      * @return true if the processor has made the current user wait, false otherwise
      */
     public boolean processTransaction(HttpTransaction transaction,
										HttpResponse response,
										UserState user_state,
										ServerConnectionHandler server_handler,
										VirtualUser user, 
										DataSourceAssembler data_source);

     /** 
      * Determine the priority of this transaction
      * processor from the list above.
      */
     public int getPriorityClass();
     
     /**
      * <p>Specifies whether or not this processor requires the response to be fully parsed or not.
      * If any processor attached to a transaction returns true from this method, 
      * a full download will be done and all content extractors processed before any processors are
      * invoked</p>
      *
      * @return true if the processor requires content and false otherwise.
      */
     public boolean requiresContent();
     

}
