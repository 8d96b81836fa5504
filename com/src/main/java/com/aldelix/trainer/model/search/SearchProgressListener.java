package com.aldelix.trainer.model.search;

/**
 * Hears the progress of a search run by {@link SearchResult} on its own thread.
 */
public interface SearchProgressListener
{
	/**
	 * Called before the search starts (with 0 complete) and after each transaction searched.
	 */
	public void progressUpdate(int complete_transactions, int total_transactions);

	/**
	 * Called once when the search is finished; the hits are then complete.
	 */
	public void searchComplete(SearchResult result);
}
