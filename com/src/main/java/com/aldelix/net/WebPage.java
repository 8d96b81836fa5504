package com.aldelix.net;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.model.iFilteredComposite;
import com.aldelix.trainer.model.HostnameFilter;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.aldelix.util.FastVector;
import com.aldelix.util.FilteredList;
import com.aldelix.util.Timeable;
import com.aldelix.util.iCloneable;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalTarget;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.trainer.playback.ITestcaseStep;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.UILockableObject;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Class that represents a web page.
 */
public class WebPage
extends Timeable
implements Serializable, iCloneable, iComposite, PerformanceGoalTarget,
	UILockableObject, iFilteredComposite, ITestcaseStep
{

	public WebPage(HttpTransaction t) {
		setStartTime(System.currentTimeMillis());

	    CompositeWrapper wrapper = new CompositeWrapper(t);
	    add(wrapper);
	}


    /**
     * Construct a WebPage with the title/performance goal of the specified
     * web page, and the specified (first) transaction. This allows cloning
     * a page except for the HTTP Transactions, as when building an alternative
     * series of web pages, grouped differently.
     */
    public WebPage(HttpTransaction t, long start, WebPage wpOldGroup) {
    	// Only the page duration goal is carried over; other goals on the old page are dropped.
    	if (wpOldGroup.getPerformanceGoal() != null) {
    		_performance_goals = new ArrayList<PerformanceGoal>();
    		_performance_goals.add(wpOldGroup.getPerformanceGoal());
    	}
	    setUserDefinedTitle(wpOldGroup.getUserDefinedTitle());
	    add(new CompositeWrapper(t));
	    // The start time is set after add, because add stamps the current time on an empty page.
	    setStartTime(start);
    }


	@Override
	public Object deepClone() throws CloneNotSupportedException {
    	WebPage wp = (WebPage) super.clone();
    	
    	// The clone must not share listeners or the cached snapshot with the source page, so all
    	// are reset and rebuilt lazily.
    	wp._listeners = null;
    	wp._listener = null;
    	wp._transactions = new ArrayList<CompositeWrapper>();
    	wp._filtered_transactions_snapshot = null;
    	
    	wp._performance_goals = new ArrayList<PerformanceGoal>();
    	wp._performance_goals.addAll(getGoals());

    	// Copies all transactions, including filtered ones. Each clone records the source
    	// transaction's ID as its test ID so it can be traced back.
    	for (HttpTransaction trans
    			: getTransactions(false)) {
    		if (trans == null) {
    			Debug.log.out("deepClone: null pointer, skipping");
    			continue;
    		}
    		HttpTransaction trans_cloned =
    			HttpTransactionFactory.cloneTransaction(trans);

    		trans_cloned.setTestId(trans.getTransactionId());

    		// Fills the clone's own fresh list directly, without add, so no events fire and no
    		// start time is reset.
    		wp.internalGetUnfilteredHttpTransactions().add(new CompositeWrapper(trans_cloned));
    	}

    	wp.setStartTime(getStartTime());
    	// The primary index is copied by super.clone, not reanalysed. The user-specified page
    	// transaction still refers to the source's object.
    	wp.setStopTime(getStopTime());
    	
    	return wp;
    }


	/**
     * Shallow clone - the list of transactions is copied, but the
     * transactions themselves are shared with this WebPage.
     */
    @Override
	public Object clone() throws CloneNotSupportedException {
    	WebPage wp = (WebPage) super.clone();
    	
    	wp._listeners = null;
    	wp._listener = null;
    	// The new list holds the same wrapper objects, so changes to transactions show in both
    	// pages.
    	wp._transactions =
    		new ArrayList<CompositeWrapper>(
    				internalGetUnfilteredHttpTransactions());
    	wp._filtered_transactions_snapshot = null;
    	
    	wp._performance_goals = new ArrayList<PerformanceGoal>();
    	wp._performance_goals.addAll(getGoals());
    	
    	return wp;
    	
    }


	/**
     * Return the 0-based index of the specified transaction in the
     * list of transactions in this WebPage, or -1 if it's not found.
     * Transactions are compared by identity.
     */
    public int findTransaction(HttpTransaction t) {
        // Compares by identity over the filtered transactions, so the index returned is a filtered
        // index.
        int l = getCompositeSize();
        for (int i=0; i<l; i++)
            if (t == getTransaction(i))
                return i;
        return -1;
    }


    /**
     * Return the index of the last transaction with the specified test ID,
     * or -1 if there is none. A test ID of zero is rejected.
     */
    public int findTransactionIndexByTestId(int test_id) {
        int l = getCompositeSize();

        // Test ID 0 is rejected outright rather than matched. The search runs from the end, so the
        // last match wins.
        if (test_id == 0)
            throw new IllegalArgumentException();

        for (int i=l-1; i>=0; i--) {
        	// Relies on the filtered transactions never being null, because add refuses null
        	// wrapped objects.
        	HttpTransaction tr = getTransaction(i);
            if (tr.getTransactionId() == test_id) {
                return i;
            }
        }

        return -1;
    }


	/**
	 * Return the primary transaction for this WebPage - ie., the transaction
	 * where the start of this web page occurs.
	 */
	public HttpTransaction getPageTransaction() {
		// Returns null when the page is empty, because getTransaction returns null out of range.
		return getTransaction(findPageTransaction());
	}
    
    
    /**
     * @return the index in the transaction array of the URL that
     *  has been identified as the primary page URL corresponding
     *  to this web page.
     */
    public int findPageTransaction() {
        return _page_url_index;
    }
    
    
    /**
     * Re-determine the primary transaction, searching backwards from
     * the specified index. If the index is out of range, the whole
     * page is re-analyzed.
     */
    public void reAnalyzePageTransaction(final int origIndex) {
    	synchronized (internalGetModificationLock()) {
    		
    		final List<HttpTransaction> transactions = getTransactions();
    		
    		// An index at or past the end cannot be used as a search start, so fall back to
    		// analysing the whole page.
    		if (transactions.size() <= origIndex) {
    			reAnalyzePageTransaction();
    			return;
    		}

    		// Start the iterator one past origIndex so that the first previous() returns the
    		// transaction at origIndex itself.
    		ListIterator<HttpTransaction> it = transactions.listIterator(origIndex + 1);

    		HttpTransaction previous = it.previous();
    		PrimaryPageAnalysis prevAnalysis = analyzeAsPrimaryTransaction(previous);
    		int firstCandidate  = origIndex;

    		// Walk backwards, keeping the earliest transaction with the strongest classification
    		// seen so far. Stop as soon as the current best is a web page, since nothing ranks
    		// above IS_WEBPAGE.
    		while (it.hasPrevious() && prevAnalysis != PrimaryPageAnalysis.IS_WEBPAGE) {
    			HttpTransaction current = it.previous();
    			final PrimaryPageAnalysis curAnalysis = analyzeAsPrimaryTransaction(current);

    			// Only a strictly better rank moves the candidate, so among equal ranks the one
    			// found first, nearest origIndex, is kept. nextIndex() after previous() is the
    			// index of the element just returned.
    			if (curAnalysis.compareTo(prevAnalysis) > 0) {
    				firstCandidate = it.nextIndex();
    				prevAnalysis = curAnalysis;
    			}
    		}

    		_page_url_index = firstCandidate;
    	}
    }


	/**
	 * Determine the primary transaction of this page. A user specified
	 * page transaction wins if it is still present; otherwise the first
	 * known web page is used, or else the first text response, or else
	 * the first transaction.
	 */
	public void reAnalyzePageTransaction() {
		synchronized (internalGetModificationLock()) {
			
			final List<HttpTransaction> transactions = getTransactions();

			// A user's choice is used only while it is still among the filtered transactions.
			// Otherwise it is forgotten for good, not just for this pass.
			if (_user_specified_page_transaction != null) {
				int index = transactions.indexOf(_user_specified_page_transaction);
				if (index >= 0) {
					_page_url_index = index;
					return;
				} else {
					// The page may have been filtered out. The incorrectly
					// specified transaction should be removed.
					_user_specified_page_transaction = null;
					// Fall through to the re-analysis code
				}
			}

			int first_url = 0;

			ListIterator<HttpTransaction> it = getTransactions().listIterator();

			if (!it.hasNext()) {
				_page_url_index = 0;
				return;
			} else {
				// Obtain the first web page
				HttpTransaction previous = it.next();
				PrimaryPageAnalysis prevAnalysis =
					analyzeAsPrimaryTransaction(previous);
				
				// Forward scan: keep the first transaction of the highest rank, stopping early
				// once a web page is found. With an empty list the index stays 0.
				while (it.hasNext() && prevAnalysis != PrimaryPageAnalysis.IS_WEBPAGE) {
					HttpTransaction current = it.next();
					final PrimaryPageAnalysis curAnalysis =
						analyzeAsPrimaryTransaction(current);
					
					if (curAnalysis.compareTo(prevAnalysis) > 0) {
						// previousIndex() after next() is the index of the transaction just
						// examined.
						first_url = it.previousIndex();
						prevAnalysis = curAnalysis;
					}
				}
			}

			_page_url_index = first_url;
		}
	}
	private static PrimaryPageAnalysis analyzeAsPrimaryTransaction(HttpTransaction html_t) {
		PrimaryPageAnalysis analysis = PrimaryPageAnalysis.NOT_PRIMARY;
		if (WebPageGrouper.isWebPage(html_t)) {
			analysis = PrimaryPageAnalysis.IS_WEBPAGE;
		// Any other content type? We'll consider 'text' to be the main
		// page for now.
		} else {
			HttpResponse resp = html_t.getResponse();
			if (resp != null) {
				int response_code = HttpTypeClassifier.getResponseType(resp);
				// Responses classified as 300 are never taken as a text page, even when their
				// content type is text.
				if (response_code != 300) {
					HeaderValueAttributesMap content_type_header =
						resp.getHeaders().getHeaderValueMap(HeaderID.CONTENT_TYPE);
					if (content_type_header != null) {
						String base_content_type = content_type_header.getBaseValue();
						// This is a substring test, so any base content type containing "text"
						// qualifies.
						if (base_content_type.contains("text"))
							analysis = PrimaryPageAnalysis.TEXT;
					}
				}	
			}
		}
		return analysis;
	}
	/**
	 * The declaration order is the ranking used by compareTo: NOT_PRIMARY is lowest and IS_WEBPAGE
	 * is highest. Reordering these constants changes which transaction becomes primary.
	 */
	private static enum PrimaryPageAnalysis {
		NOT_PRIMARY,
		TEXT,
		IS_WEBPAGE;
	}

    
    /**
     * Return the ith HttpTransaction in this WebPage, or null if the
     * index is out of range.
     * 
     * For standard usage, use getTransactions()
     */
	@Deprecated
    public HttpTransaction getTransaction(int i) {
        if (i<getCompositeSize() && i>=0)
            return (HttpTransaction)internalGetHttpTransactions().get(i).getWrappedObject();
        else
            return null;
    }

    
    /**
     * Get a URL/URI for this page.
     */
    public String getURL() {
    	// With no visible transactions there is no page URL, so an empty string is returned.
    	if (getCompositeSize() == 0) {
    		return "";
    	} else {
	    	HttpTransaction trans =
	            (HttpTransaction)internalGetHttpTransactions().get(findPageTransaction()).getWrappedObject();
	        return trans.getRequest().getFullURL(trans.isSecure());
    	}
    }


	@Override
	protected Long predictDuration() {
		// Returns null when there are no configured hints, so callers must handle an unknown
		// prediction.
		if (_testcase_hints != null
				&& _testcase_hints.testcaseHasBeenConfigured()) {
			
			/*
			 * Equal target and recorded bandwidths keep the recorded
			 * transaction times; think times follow the recorded timing.
			 */
			return estimateDuration(
					1000000, 1000000,
					_testcase_hints.numberOfConcurrentConnections(), new RecordedTTG());

		} else {
			return null;
		}
	}

    
    public long estimateDuration(
    		final double nTargetBandwidth, final double nRecordedBandwidth,
    		final int nNumConnections, final ThinkTimeGenerator ttg) {
    	if (getCompositeSize() < 1)
    		return 0;
    	
    	/* Break up the duration by page dependencies and number of
    	 * concurrent connections.
    	 */
    	long nDurationDependencies = 0;
    	long nDurationConcurrent = 0;
    	long nLongestAfterPage = 0;
    	
    	boolean got_main_html = false;
        // Transactions up to and including the page transaction add their times serially. After
        // it, only the longest single one counts toward the dependency chain. For example, with
        // durations 100, 200 (page), 50 and 80, the dependency part is 100+200+80=380 and the
        // concurrent part is 430/connections.
        for (Enumeration<CompositeWrapper> links = internalGetHttpTransactions().elements();
            links.hasMoreElements();) {
            HttpTransaction http_trans = (HttpTransaction) links.nextElement().getWrappedObject();
            long nDuration =
            	http_trans.estimateDuration(nTargetBandwidth, nRecordedBandwidth);
            if (got_main_html) {
            	// TODO: This is _NOT_ perfect, ultimately we want
            	// to create and parse a dependency tree. But
            	// for now this works.
            	nLongestAfterPage = Math.max(
            			nLongestAfterPage,
            			nDuration);
            } else {
            	nDurationDependencies += nDuration;
            }
            nDurationConcurrent += nDuration;
            // Set after the duration is counted, so the page transaction itself still adds
            // serially. The test is by identity.
            got_main_html |= http_trans == getPageTransaction();
        }
        
    	// Integer division. nNumConnections must be at least 1, or this throws
    	// ArithmeticException.
    	return nDurationDependencies + nLongestAfterPage +
    		nDurationConcurrent / nNumConnections;
    }
    
    
    /**
     * Fetch the number of statistics for this object.
     * For the web page, this provides the total size of
     * all URLs contained as well as the total elapsed time
     * for this page. 
     *
     * @return The number of statistics for this object.
     */
    public int getNumberStats() {
        // One statistic for each visible transaction plus one for the page as a whole.
        return getCompositeSize() + 1;
    }
    
    
    @Override
    public long getElapsedTime() {
        return getDuration();
    }

    
    public long getSize() { return getTotalSize(); }

    
    /**
     * Get the total size of all requests contained
     * in this page.
     */
    public long getTotalSize() {
        Enumeration<CompositeWrapper> links = internalGetHttpTransactions().elements();
        
        long total_size = 0;
            
        while (links.hasMoreElements()) {
        	HttpTransaction http_trans = (HttpTransaction)links.nextElement().getWrappedObject();
            total_size += http_trans.getMetrics().getSize();
        }
        
        return total_size;
    }

    
    /**
     * Any iComposite that is not a CompositeWrapper fails here with ClassCastException.
     */
    private static void checkAdd(iComposite c) {
	    // Can't add a null pointer!
	    Object toWrap = ((CompositeWrapper)c).getWrappedObject(); 
        if (toWrap == null)
	        throw new NullPointerException ("WP Cannot have null URLs");	    
    }

    
    @Override
    public void add(iComposite c) {
    	synchronized (internalGetModificationLock()) {
    		checkAdd(c);

    		// Clear the snapshot before changing the list so that the size and indexes used below
    		// are recomputed.
    		_filtered_transactions_snapshot = null;
    		// Only the first transaction resets the start time to the present.
    		if (internalGetHttpTransactions().size() == 0)
    			setStartTime(System.currentTimeMillis());
    		
    		internalGetHttpTransactions().add((CompositeWrapper) c);
    		reAnalyzePageTransaction();
    	}

        notifyListeners(new CompositeEvent(this, c, CompositeEvent.cElementAdded));
    }

    
    @Override
    public void add(iComposite c, int idx) {
    	synchronized (internalGetModificationLock()) {
    		checkAdd(c);

    		_filtered_transactions_snapshot = null;
    		// idx is a position in the filtered view, not in the backing list.
    		internalGetHttpTransactions().add(idx, (CompositeWrapper) c);
    	}
    	// Runs after the lock is released, though reAnalyzePageTransaction takes the same lock
    	// itself.
    	reAnalyzePageTransaction();

        notifyListeners(new CompositeEvent(this, c, 1, Integer.valueOf(idx)));
    }

    

    @Override
    public void storeElement(int index, iComposite c) {
    	checkAdd(c);
    	
    	final CompositeWrapper wrapper = (CompositeWrapper) c;
    	synchronized (internalGetModificationLock()) {
    		_filtered_transactions_snapshot = null;
    		// index is a position in the unfiltered list, unlike add(c, idx).
    		internalGetUnfilteredHttpTransactions().add(index, wrapper);
			reAnalyzePageTransaction();
    	}
    	
    	// Only notify if the element isn't filtered.
    	final int filteredIndex = indexOf(c);
    	// An element hidden by the hostname filter was never visible to listeners, so no event is
    	// sent.
    	if (filteredIndex < 0) {
    		return;
    	}
    	notifyListeners(new CompositeEvent(this, c, 1, Integer.valueOf(filteredIndex)));
    }


    @Override
    public void remove(iComposite c) {
    	_filtered_transactions_snapshot = null;
    	synchronized (internalGetModificationLock()) {
    		internalGetHttpTransactions().remove(c);
	        reAnalyzePageTransaction();
    	}
        // -1 leaves the event without an index argument.
        sendRemovalNotification(c, -1);
    }
    
    
    /**
     * Remove the specified transaction, throwing NoSuchElementException
     * if it isn't part of this page.
     */
    public void remove(HttpTransaction trans) {
    	_filtered_transactions_snapshot = null;
    	iComposite toRemove = null;
    	int filteredIndex = -1;
    	synchronized (internalGetModificationLock()) {
    		// indexOf(HttpTransaction) compares with equals, not identity, and returns a filtered
    		// index.
    		filteredIndex = indexOf(trans);
    		if (filteredIndex < 0) {
    			throw new NoSuchElementException();
    		}
    		toRemove = doRemoveByFilteredIndex(filteredIndex);
		}
    	sendRemovalNotification(toRemove, filteredIndex);
    }
    
    
    public iComposite remove(int idx) {
		_filtered_transactions_snapshot = null;
		// idx is a filtered index. An out-of-range value throws before any notification is sent.
		final iComposite c = doRemoveByFilteredIndex(idx);
		sendRemovalNotification(c, idx);
    	return c;
    }

	
	private iComposite doRemoveByFilteredIndex(final int index) {
		iComposite c;
		_filtered_transactions_snapshot = null;
		synchronized (internalGetModificationLock()) {
            c = (iComposite)internalGetHttpTransactions().get(index);
            internalGetHttpTransactions().remove(index);
            reAnalyzePageTransaction();
        }
		return c;
	}
	
	
	@Override
	public iComposite unstoreElement(int index) {
		iComposite c;
		final int filteredIndex;
		synchronized (internalGetModificationLock()) {
			List<CompositeWrapper> unfiltered = internalGetUnfilteredHttpTransactions();
			c = (iComposite)unfiltered.get(index);
			// A probably rare case, but it is possible that we could
			// unstore an element that was filtered before.
			filteredIndex = indexOf(c);
			unfiltered.remove(index);
			
			_filtered_transactions_snapshot = null;
			reAnalyzePageTransaction();
		}
        
        // A filtered element was never shown, so there is nothing to notify.
    	if (filteredIndex < 0) {
    		return c;
    	}

        sendRemovalNotification(c, filteredIndex);
        return c;
	}

	
	@Override
	public boolean unstoreElement(iComposite c) {
		final int filteredIndex;
		synchronized (internalGetModificationLock()) {
			// A probably rare case, but it is possible that we could
			// unstore an element that was filtered before.
			filteredIndex = indexOf(c);
			// Nothing is notified or reanalysed when the element was not present.
			if (!internalGetUnfilteredHttpTransactions().remove(c)) {
				return false;
			}
			
			_filtered_transactions_snapshot = null;
			reAnalyzePageTransaction();
		}
        
        // A filtered element was never shown, so there is nothing to notify.
    	if (filteredIndex < 0) {
    		return true;
    	}

        sendRemovalNotification(c, filteredIndex);
		return true;
	}
    
	
    /**
     * Event type 2 marks a removal and 1 an addition. The index argument is attached only when it
     * is known.
     */
    private void sendRemovalNotification(iComposite c, int idx) {
        CompositeEvent e = new CompositeEvent(this, c, CompositeEvent.cElementRemoved);
        if (idx >= 0)
            e.setArgs(idx);
        notifyListeners(e);    	
    }
    

    @Override
    public Enumeration getChildren() {
        return internalGetHttpTransactions().elements();
    }
    
    
    @Override
    public List<CompositeWrapper> getAllElements(boolean excludeFiltered) {
    	// Both views are read-only. The filtered one is a fresh wrapper, so it is not kept in step
    	// with later filter changes.
    	return Collections.unmodifiableList(
    			excludeFiltered ?
    				internalGetHttpTransactions() : 
    				internalGetUnfilteredHttpTransactions());
    }
   

    
    @Override
    public iComposite childAt(int i) {
        return (iComposite)internalGetHttpTransactions().get(i);
    }
    
    
    @Override
    public int indexOf(iComposite c) {
    	return internalGetHttpTransactions().indexOf(c);
    }

    
    public int indexOf(HttpTransaction trans) {
        int l = getCompositeSize();
        for (int i=0; i<l; i++)
            if (trans.equals(getTransaction(i)))
                return i;
        return -1;
    }

    
    /**
     * Get the number of transactions that are contained within this page.
     * 
     * This may be filtered.
     */
    @Override
    public int getCompositeSize() {
        return getTransactions().size();
    }

    
    /**
     * Return a string that represents the errors that have occured in the transactions
     * contained within this web page.
     */
    public String getErrors() {
        StringBuffer sbErrors = new StringBuffer();
        for (Enumeration<CompositeWrapper> e = internalGetHttpTransactions().elements();
            e.hasMoreElements();) {
            HttpTransaction trans = (HttpTransaction)e.nextElement().getWrappedObject();
            com.aldelix.util.Error err = trans.getError();
            if (err != null)
                sbErrors.append(err.getDescription());
        }
        return sbErrors.toString();
    }
    
    
    /**
     * Return a count of the number of error that have occured in the urls
     * contained within this page.
     */
    public int getErrorCount() {
        int count = 0;
        for (Enumeration<CompositeWrapper> e = internalGetHttpTransactions().elements();
            e.hasMoreElements();) {
            HttpTransaction trans = (HttpTransaction)e.nextElement().getWrappedObject();
            com.aldelix.util.Error err = trans.getError();
            if (err != null)
                count++;
        }
        return count;
    }
    
    
    
    ////////////////////////////////////////////////////
    // Event management.
    ////////////////////////////////////////////////////
        
    protected void notifyListeners(CompositeEvent evt)
    {
      // Listeners are transient, so a deserialized or cloned page sends no events until one is
      // added.
      if(_listener != null)
        _listener.compositeEventOccurred(evt);
    }

    
    @Override
    public void addCompositeListener(iCompositeListener listener) {
      if(_listeners == null) {
        _listeners = new ConcurrentMethodDispatcher(iCompositeListener.class);
        _listener = (iCompositeListener)(MethodDispatcher.getImplementation(_listeners));
      }
      _listeners.addTarget(listener);
    }

    
    @Override
    public void removeCompositeListener(iCompositeListener listener) {
      if(_listeners != null) {
        _listeners.removeTarget(listener);
      }
    }

    
    ////////////////////////////////////////////////////
    // Content management.
    ////////////////////////////////////////////////////

    public void setTimeDelay(long lDelay) {
        // Negative delays are clamped to zero. The stored delay excludes the gifted part, so
        // getTimeDelay returns the original total. For example, setting 500 with a gift of 200
        // stores 300.
        if (lDelay < 0)
            lDelay = 0;
        // If the "gifted" time delay is no longer valid, reset
        // it to zero.
        if (lDelay < _gifted_time_delay)
        	_gifted_time_delay = 0;
        _lTimeDelay = lDelay - _gifted_time_delay;
    }
    
    
    public long getTimeDelay() {
        return _lTimeDelay + _gifted_time_delay;
    }
    
    
    /**
     * "Gift" this time delay to me.
     */
    public void setGiftedTimeDelay(final long nGiftedTimeDelay) {
    	_gifted_time_delay = nGiftedTimeDelay;
    }


    /**
     * Set the title supplied by the person doing the recording.
     */
    public void setUserDefinedTitle(String userTitle) {
        _title = userTitle;
    }


    /**
     * Get the title supplied by the person doing the recording.
     * Return null if this has not been supplied by the user.
     */
    public String getUserDefinedTitle() {
        return _title;
    }


	////////////////////////////////////////////////////
	// Performance Goal management
	////////////////////////////////////////////////////

	@Override
	public List<PerformanceGoal> getGoals() {
		if (_performance_goals == null) {
			_performance_goals = new ArrayList<PerformanceGoal>();
		}
		return _performance_goals;
	}
	
	
	public PageDurationGoal getPerformanceGoal() {
        if (_performance_goals == null) {
	        _performance_goals = new ArrayList<PerformanceGoal>();
        }
		return PageDurationGoal.find(_performance_goals);
	}

	
	public void setPerformanceGoal(final PageDurationGoal goal) {
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_EDIT_GOALS);
		if (_performance_goals == null) {
	        _performance_goals = new ArrayList<PerformanceGoal>();
        }
        _performance_goals.clear();
        _performance_goals.add(goal);
	}


	//////////////////////////////////////////////////////
	// Transaction management
	//////////////////////////////////////////////////////
    
    public List<HttpTransaction> getTransactions() {
    	return getTransactions(true);
    }
    
    public List<HttpTransaction> getTransactions(boolean filtered) {
    	// The unfiltered view is never cached and is rebuilt on each call. The filtered snapshot
    	// stays valid only until the next add, remove, store or filter change.
    	if (filtered && _filtered_transactions_snapshot != null) {
    		return _filtered_transactions_snapshot;
    	} else {
	    	final ArrayList<HttpTransaction> result = new ArrayList<HttpTransaction>();
	    	
	    	for (Iterator<CompositeWrapper> it =
	    			(filtered ?
	    					internalGetHttpTransactions() :
	    					internalGetUnfilteredHttpTransactions()).iterator(); it.hasNext();) {
	    		final CompositeWrapper cw = it.next();
	    		final HttpTransaction trans = (HttpTransaction)cw.getWrappedObject();
	    		result.add(trans);
	    	}
	    	
	    	if (filtered) {
	    		_filtered_transactions_snapshot = result;
	    	}
	    	
	    	return Collections.unmodifiableList(result);
    	}
    }
    
        
    /**
     * A new filtered view over the backing list is built on every call, so indexes from it are
     * filtered positions. Those differ from positions in the unfiltered list wherever a
     * hostname-filtered transaction sits in between.
     */
    private FilteredList<CompositeWrapper> internalGetHttpTransactions() {
    	return new FilteredList<CompositeWrapper>(
    			internalGetUnfilteredHttpTransactions(),
    			new HostnameFilter());
    }

    
    /**
     * The list is built on first use from the older _vecContained field. Elements there are taken
     * as they are when already wrapped and wrapped when they are bare HttpTransactions; anything
     * else is dropped.
     */
    private List<CompositeWrapper> internalGetUnfilteredHttpTransactions() {
    	// Lazily build the transaction list from the legacy _vecContained field.
    	if (_transactions == null) {
    		_transactions = new ArrayList<CompositeWrapper>();
    		if (_vecContained != null) {
    			for (Enumeration e = _vecContained.elements(); e.hasMoreElements(); ) {
    				Object o = e.nextElement();
					if (o instanceof CompositeWrapper) {
    					_transactions.add((CompositeWrapper) o);
    				} else if (o instanceof HttpTransaction) {
    					_transactions.add(new CompositeWrapper(o));
    				}
    			}
    		}
    	}
      
    	return _transactions;
    }


	/**
	 * A page counts as filtered only if every one of its transactions is filtered. An empty page
	 * therefore counts as filtered.
	 */
	public void setFilteredHostnames(final Set<String> hostnames) {
		
		// The filtered status of this page overall relies on the status
		// of all the underlying HttpTransactions, so iterate over all of
		// our unfiltered HttpTransactions.
		boolean isFilteredByHostname = true;
		synchronized (internalGetModificationLock()) {
			for (CompositeWrapper wrapper : internalGetUnfilteredHttpTransactions()) {
				final HttpTransaction trans = (HttpTransaction)wrapper.getWrappedObject();
				final boolean oldFiltered = trans.getFilteredByHostname();
				final boolean filter = hostnames.contains(trans.getRequest().getRecordedHostname());
				trans.setFilteredByHostname(filter);
				_filtered_transactions_snapshot = null;
				isFilteredByHostname &= filter;

				// Listeners hear only of real changes: type 2 when a transaction becomes hidden,
				// type 1 when it reappears.
				if (oldFiltered != filter) {
					reAnalyzePageTransaction();
					notifyListeners(new CompositeEvent(this, wrapper, filter ?
							2 : 1));
				}
			}
			reAnalyzePageTransaction();
		}
		_is_filtered_by_hostname = isFilteredByHostname;				
		// Always clear our snapshot whenever filtering by hostnames.
		_filtered_transactions_snapshot = null;
	}
	
	
	public boolean getFilteredByHostname() {
		return _is_filtered_by_hostname;
	}


	public void setFilteredByHostname(boolean filtered) {
		_is_filtered_by_hostname = filtered;				
	}


	@Override
	public Object getModificationLock() {
		// The lock is transient, so it is created lazily after deserialization or cloning. This
		// lazy creation is not itself synchronized.
		if (_modification_lock == null) {
			_modification_lock = new Object();
		}
		return _modification_lock;
	}

	
	/**
	 * Return the modification lock, after checking for access
	 * from an unexpected thread.
	 */
	private Object internalGetModificationLock() {
		checkConcurrentModification();
		return getModificationLock();
	}


	/**
	 * If necessary, set the modification lock. Also stores the
	 * thread that is responsible for maintaining that lock, so
	 * that we can help catch programming errors. 
	 */
	public void setModificationLock(Object theLock, Thread modifiedByThisThread) {
		_modification_lock = theLock;
		monitorThreadAccess(modifiedByThisThread);
	}


	/**
	 * Tell this object who should normally be modifying it, and
	 * we'll warn on the console if that behaves differently, to
	 * help catch problems.
	 * 
	 * @param modifiedByThisThread
	 */
	public void monitorThreadAccess(Thread modifiedByThisThread) {
		_exclusively_modified_by  = modifiedByThisThread;
	}
	
	
	/**
	 * Log a warning, only once, if this object is modified from a
	 * thread other than the one being monitored.
	 */
	public void checkConcurrentModification()
	{
		// The warning flag is static, so only the first unexpected-thread access across all pages
		// is logged.
		if (!_has_warned_about_modification_once &&
				_exclusively_modified_by != null && Thread.currentThread() != _exclusively_modified_by) {
			_has_warned_about_modification_once = true;
			Debug.log.out("Unexpected modification from: " + Thread.currentThread() + " - ", new Exception());
		}
	}

	
	public void setPageTransaction(final HttpTransaction transaction) {
		// Only transactions in the current filtered view may be chosen; null clears the user's
		// choice.
		synchronized (getModificationLock()) {
			if (transaction != null && !getTransactions().contains(transaction)) {
				throw new IllegalArgumentException();
			}
			_user_specified_page_transaction = transaction;
			reAnalyzePageTransaction();
		}
	}
	
	public HttpTransaction getUserSpecifiedPageTransaction() {
		return _user_specified_page_transaction;
	}


	public void setTestcaseHints(HTTPTestCaseHints hints) {
		_testcase_hints = hints;
	}


    @Deprecated
    private FastVector _vecContained = null;

	private List<CompositeWrapper> _transactions = null;

	private transient List<HttpTransaction> _filtered_transactions_snapshot = null;
    
	private transient MethodDispatcher _listeners = null;
    private transient iCompositeListener _listener = null;

    static private final long serialVersionUID = 1527556915302718178L;
    private long _lTimeDelay;

    private String _title = null;
    
    /**
     * An index into the filtered transactions, kept current by reAnalyzePageTransaction after
     * every change.
     */
    private int _page_url_index = 0;
    
    /**
     * May be null after deserialization, which is why the goal accessors recreate it.
     */
    private List<PerformanceGoal> _performance_goals = new ArrayList<PerformanceGoal>();

	private boolean _is_filtered_by_hostname;

	private long _gifted_time_delay;

	/**
	 * The transaction chosen by the user as the primary transaction
	 * of this WebPage, or null.
	 */
	private HttpTransaction _user_specified_page_transaction;

	private transient Object _modification_lock = null;
	
	private transient Thread _exclusively_modified_by = null;

	private transient HTTPTestCaseHints _testcase_hints = null;
	
	/**
	 * Shared by every WebPage and never reset.
	 */
	private static boolean _has_warned_about_modification_once = false;

}
