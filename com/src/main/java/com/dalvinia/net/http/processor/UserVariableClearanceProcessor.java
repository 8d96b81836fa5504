package com.dalvinia.net.http.processor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Clears a user variable from the user state of a VirtualUser.
 *
 */
public class UserVariableClearanceProcessor
extends BaseActor
implements TransactionProcessor, Serializable
{


     /**
      * Creates a new instance with the specified variable to clear after a 
      * specific transaction.
      *
      * @param variable The variable name to clear.
      * @throws IllegalArgumentException If no variable is specified.
      */
     public UserVariableClearanceProcessor(String variable)
     {
          // Only null is rejected; an empty name is accepted.
          if(variable == null)
          {
               throw new IllegalArgumentException("Variable must be defined");
          }
          _variable = variable;
     }

     public boolean processTransaction(HttpTransaction transaction,
			 							HttpResponse response,
			 							UserState user_state,
			 							ServerConnectionHandler server_handler,
			 							VirtualUser user,
			 							DataSourceAssembler data_source) 
	{
          // Runs at AFTER_EXTRACTORS, so a value extracted from this response is cleared before
          // BEFORE_REQUEST processors run.
          user_state.clearVariable(_variable);
          return false;
     }
	
	

	public int getPriorityClass() 
	{
		return TransactionProcessor.AFTER_EXTRACTORS;
	}

	
	public boolean requiresContent() 
	{
		return false;
	}

    /**
     *  hashCode override consistent with equals: processors
     *  clearing the same variable share a hash code
     */
    public int hashCode()
    {
        // Mixing in the class hash keeps these hashes apart from a bare string hash of the same
        // name.
        return UserVariableClearanceProcessor.class.hashCode() ^ _variable.hashCode();
    }

    /**
     *  equals override: processors clearing the same variable
     *  are considered equal
     */
    public boolean equals(Object o)
    {
        if(o == this)
        {
            return true;
        }
        else if(!(o instanceof UserVariableClearanceProcessor))
        {
            return false;
        }
        else
        {
            // The tag is ignored, so processors with different tags but the same variable are
            // equal.
            return _variable.equals(((UserVariableClearanceProcessor)o)._variable);
        }
    }
    
    
    public String getVariable()
    {
        return _variable;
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
    
    public CharSequence getDescription()
    {
        return TextFactory.getText("UserVariableClearanceProcessor.description", 
                                                                    new Object[] {_variable});
    }
	
    public Actor replaceReferences (DataSourceReplacementContext dsReplacementContext)
    {
    	// Holds only a variable name and no data sources, so nothing needs replacing.
    	return this;
    }
    
    private String _tag = null;
	private final String _variable;

	static final long serialVersionUID = 5065380948409798970L;
}
