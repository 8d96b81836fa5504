/*
 * Decides whether a response body must be kept by asking a transaction's extractors, then its
 * post-processors, then its validators whether any of them needs the content. The first yes ends
 * the scan and returns true, so validators run only when no extractor or post-processor asked for
 * the content.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.playback.ReplayContext;

public class OptimizedSaveDelegate implements NetworkContext.ContentSaveDelegate
{
	public OptimizedSaveDelegate(UserState userstate, ReplayContext replay_context)
	{
		super();
		_userstate = userstate;
		_replay_context = replay_context;
	}


	@Override
	public boolean checkSaveContentFor(HttpTransaction transaction, HttpResponse response)
	{
		// Content is saved if any extractor needs it.
		HttpExtractorList extractors = transaction.getExtractors();
		// Scanning back to front does not change the result, because any single match returns true
		// at once.
		for (int i = extractors.size() - 1; i >= 0; --i)
		{
			if (extractors.getExtractor(i).requiresContent() == true)
				return true;
		}
		
		TransactionProcessorList post_processors = transaction.getPostProcessors();
		for (int i = post_processors.size() - 1; i >= 0; --i)
		{
			if (post_processors.getProcessor(i).requiresContent() == true)
				return true;
		}
		
		// If error page saving has been enabled, content is also saved when a validator
		// reports a failure for this response.
		HttpValidatorList validators = transaction.getValidators();
		for (int i = validators.size() - 1; i >= 0; --i)
		{
			HttpValidator validator = validators.getValidator(i);
			if (validator.requiresContent() == true)
				return true;
			else if (_replay_context.isErrorPageSavingEnabled() == true)
			{
				// Validation runs here only when error page saving is on. A validator that itself
				// requires content has already returned true above without being run.
				if (validator.validate(transaction, _userstate, response) != null)
					return true;
			}
		}
		
		return false;
	}


	private UserState _userstate;
	private ReplayContext _replay_context;
}
