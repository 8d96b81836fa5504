package com.dalvinia.net.http.processor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.BaseActor;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Duration.Unit;

import java.io.Serializable;
import java.util.Set;

/**
 * <p>Implements Meta Refresh processing.</p>
 *
 */
public class PageRefreshProcessor
extends BaseActor
implements TransactionProcessor, Serializable {

	/**
	 * Constructs an instance using seconds as units and default flags.
	 *
	 * @param extractor The extractor that will retrieve the numeric delay from a HTTP response
	 */
	public PageRefreshProcessor(EditableHttpExtractor extractor) {
		// The delay defaults to seconds, with the download held during the delay and resources not
		// reloaded.
		this(extractor, Unit.SECONDS, false, false);
	}
	
	/**
	 * Constructs an instance with a delay for the refresh.
	 *
	 * @param extractor The extractor that will retrieve the delay from a HTTP response
	 * @param result_units The units the extracted value is in - if null seconds will be assumed 
	 * @param continue_download_during_delay flag to determine wether or not to apply delay 
	 * 		after response has downloaded or before the browser downloads the response body  
	 * @param reload_all_downloaded_resources flag to determine wether existing resources
	 * 		should be reloaded after refresh			
	 */
	public PageRefreshProcessor(EditableHttpExtractor extractor, 
								Unit result_units, 
								boolean continue_download_during_delay, 
								boolean reload_all_downloaded_resources) {

		_extractor = extractor;
		// The extractor must be non-null here; the variable name is read once and fixed for the
		// life of this processor.
		_variable_name = _extractor.getVariableName();
		_result_units = result_units;
		_continue_download_during_delay = continue_download_during_delay;
		_reload_all_downloaded_resources = reload_all_downloaded_resources;
	}

	@Override
	public boolean processTransaction(HttpTransaction transaction,
			HttpResponse response,
			UserState user_state,
			ServerConnectionHandler server_handler,
			VirtualUser user,
			DataSourceAssembler data_source)
	{
		String value = null;
		
		try {
			// The extractor stores its result in the user variable named by _variable_name, which
			// is read and then cleared.
			_extractor.extractData(transaction.getRequest(), response, user_state, data_source);
			value = new String(user_state.getVariable(_variable_name));
			// Clearing the variable stops a stale delay from being reused on a later response that
			// does not match.
			user_state.clearVariable(_variable_name);
			
			// For example, an extracted "5" with default units schedules a refresh after 5
			// seconds; a value like "5.0" or "" goes to the NumberFormatException handler.
			user.refreshCurrentTransaction(transaction, 
							server_handler, 
							Integer.parseInt(value), 
							getResultUnits(), 
							!_continue_download_during_delay, // if we're not continuing it isn't background, so flag as foreground
							_reload_all_downloaded_resources
							);
			// True reports that this processor has made the user wait.
			return true;
		} catch (ExtractorSourceNotFoundException e) {
			// variable does not exist - don't refresh the current page
		} catch (OutOfDataError e) {
			// configuration problem - log it in playback log
			Debug.log.out("RefreshPageProcessor.postProcessTransaction() - configuration problem", e);
		}
		catch (NumberFormatException e) {
			// refresh was set to non-numeric value - just log it in the playback log
			Debug.log.out("PageRefreshProcessor.postProcessTransaction() - non-numeric refresh found: " + value);
		}
		
		// extractor has not matched or there was a problem with the refresh schedule or both
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.processor.TransactionProcessor#getPriorityClass()
	 */
	@Override
	public int getPriorityClass() {
		// Runs in the first priority class, right after the transaction completes.
		return TransactionProcessor.AFTER_TRANSACTION;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.processor.TransactionProcessor#requiresContent()
	 */
	@Override
	public boolean requiresContent() {
		// Whether the body must be fully downloaded first is decided by the extractor.
		return _extractor.requiresContent();
	}

	/** tag accessor */
	public String getTag() {
		return _tag;
	}
	
	/** tag setter */
	public void setTag(String tag) {
		_tag = tag;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.actors.Actor#getDescription()
	 */
	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("PageRefreshProcessor.description", new Object[]{ _extractor.getDescription() });
	}

    
    
    /* (non-Javadoc)
     * @see com.dalvinia.net.http.actors.Actor#getDependencies()
     */
	@Override
    public Set<DataSource<Http>> getDependencies() {
           return _extractor.getDependencies();
	}

	/**
	 * @return fully configured extractor for this refresh 
	 */
	public EditableHttpExtractor getExtractor() {
		return _extractor;
	}
	
	/**
	 * @return the units the refresh interval is in ({@link Duration.Unit} enumeration)
	 */
	public Unit getResultUnits() {
		// provide a default in case things are not fully configured 
		return (_result_units == null) ? Unit.SECONDS : _result_units;
	}
	
	/**
	 * @return true if the refresh is set as a background task, false otherwise
	 */
	public boolean willContinueDownloadDuringDelay() {
		return _continue_download_during_delay;
	}
	
	/**
	 * @return true if all cached resources should be reloaded, false otherwise
	 */
    public boolean willReloadResourcesOnRefresh() {
    	return _reload_all_downloaded_resources;
    }
    
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch(CloneNotSupportedException cnse)
        {
            // should never get here
            throw new RuntimeException("Clone not supported.");
        }
    }
    	
    /**
     * <p>Replaces all data sources in the extractor with new clones.  If changes are made, then 
     * a clone will be returned that has the new extractor set, otherwise a reference to this
     * will be returned.  Returns null if the extractor was replaced by null.</p>
     *
     * @param dsReplacementContext
     */
    public Actor replaceReferences (DataSourceReplacementContext dsReplacementContext)
    {
		// Null, the same extractor or a new one can come back; each case is handled below.
		EditableHttpExtractor new_extractor = (EditableHttpExtractor) 
        						 	_extractor.replaceReferences(dsReplacementContext);
		
		// if matcher does not have to change, then neither does this
		if(new_extractor == _extractor) {
			return this;
		}
		
		// the extractor was removed, so return null
		// as this processor no longer makes sense
		if(new_extractor == null) {
			// Callers must allow for null, meaning this processor should be dropped.
			return null;
		}
		
		// the extractor was replaced, so this clone will reference the new one
		PageRefreshProcessor new_object = (PageRefreshProcessor) this.clone();
		// The clone is shallow, so the units, flags and variable name stay shared with this
		// object.
		new_object._extractor = new_extractor;
		return new_object;
    }

    	
	private String _tag;
	private EditableHttpExtractor _extractor;
    private final String _variable_name;
	private final Unit _result_units;
	private final boolean _continue_download_during_delay;
	private final boolean _reload_all_downloaded_resources;
    
	/** default serial identifier */
	private static final long serialVersionUID = -1620470278523408922L;
}
