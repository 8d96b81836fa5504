/*
 * Models a recorded web testcase as an ordered list of pages. A hostname filter hides some pages,
 * and most page indices refer to the visible pages only. Each mutator takes the modification lock,
 * changes the full page list and clears the cached visible-page snapshot. It then notifies
 * observers and composite listeners outside the lock. storeElement and unstoreElement take indices
 * into the full list and turn them into visible positions before notifying. The class also keeps
 * the replays, which are trimmed to a retention limit and mirrored into a repository attached
 * during deserialization. Many settings are created on first access: the connection count, loop
 * exit condition, goals, id and lock.
 */
package com.aldelix.trainer.model;

import com.aldelix.model.CompositeEvent;
import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.ElementEvent;
import com.aldelix.model.iComposite;
import com.aldelix.model.iCompositeListener;
import com.aldelix.model.iFilteredComposite;
import com.aldelix.net.HTTPTestCaseHints;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.trainer.model.tcloops.FixedIterationLoopCondition;
import com.aldelix.trainer.model.tcloops.LoopExitCondition;
import com.aldelix.trainer.model.tcloops.LoopForTestDurationCondition;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.FastVector;
import com.aldelix.util.FilteredList;
import com.aldelix.util.TextFactory;
import com.aldelix.util.Timeable;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptObjectInputStream;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.storage.UuidItemId;
import com.dalvinia.trainer.playback.SavedSslConnectionPreferences;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.threads.UILockableObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * A HTTP_Testcase consists of an ordered collection of {@link WebPage web pages}.
 */

public class HTTPTestCase extends TestCase
    implements Serializable, iComposite, iFilteredComposite, UILockableObject, ITestcase, RepositoryItemReferrer {

  private static final long serialVersionUID = -6237470293053500404L;

  public HTTPTestCase(String name)
  {
    // The name is set before init so that toString, which returns the name, works straight away.
    // init creates and empties the page list.
    setName(name);
    init();
    // A positive default in seconds becomes a real goal, and zero or less becomes the "no goal"
    // variant. For example, a page default of 8 gives new PageDurationGoal(8), while 0 gives
    // NoPageDurationGoal.
    final SystemProperties systemProperties = SystemProperties.getInstance();
    final int defPageDgSec = systemProperties.getDefaultPageDurationGoal();
    if(defPageDgSec > 0) {
      setDefaultDurationGoal(new PageDurationGoal(defPageDgSec));
    } else {
      setDefaultDurationGoal(new NoPageDurationGoal());
    }
    final int defTxnDgSec = systemProperties.getDefaultTransactionDurationGoal();
    if(defTxnDgSec > 0) {
      setTransactionDurationGoal(new TransactionDurationGoal(defTxnDgSec));
    } else {
      setTransactionDurationGoal(new NoTransactionDurationGoal());
    }
  }

  public void init() {
    // Clears the full list, so pages hidden by the hostname filter are dropped too. The first call
    // also creates the list.
    internalGetUnfilteredWebPages().clear();
  }

  @Override
  public String toString()
  {
    return getName();
  }

  @Override
  public void add(iComposite composite) {
    // The cast in the next call throws ClassCastException for anything that is not a WebPage.
    _filtered_pages_snapshot = null;
    add((WebPage)composite);
  }
  
  public int getNumHits() {
    // Only visible pages are counted, and each one adds the number of its child elements.
    int hits = 0;
    for(WebPage page : internalGetWebPages()) {
      hits += page.getCompositeSize();
    }
    return hits;
  }
  
  @Override
  public int getNumberPages()
  {
    return getCompositeSize();
  }
  
  @Override
  public int getCompositeSize() {
    // Reads the size from the cached filtered snapshot, so it matches what getWebPages() returns.
    return getWebPages().size();
  }

  public int getNumberTransactions()
  {
    // Gives the same total as getNumHits, reached through visible page indices instead of the
    // iterator.
    int num=0;
    for(int i=0;i<getNumberPages();i++) {
      WebPage page=getPage(i);
      num+=page.getCompositeSize();
    }
    return num;
  }

  public void add(WebPage page)
  {
    int index;

    // The index is read before the append, so it is the visible position the new page takes,
    // provided the filter does not hide it.
    synchronized(internalGetModificationLock()) {
      index=getNumberPages();
      _filtered_pages_snapshot = null;
      // The page shares this testcase's lock and monitored thread, so edits to the page pass the
      // same thread check.
      page.setModificationLock(getModificationLock(), _exclusively_modified_by);
      internalGetWebPages().add(page);
    }

    // Calling setConfigured(true) again pushes fresh hints to every page, which reaches the newly
    // added one too.
    if(isConfigured())
      setConfigured(true);

    // Events are fired after the lock is released, so listeners that read the testcase do not run
    // while it is held.
    notify(new ElementEvent(this,0,page));
    notifyListeners(new CompositeEvent(this,page,1,Integer.valueOf(index)));
  }

  public void set(WebPage page,int nIndex)
  {
    _filtered_pages_snapshot = null;
    WebPage oldPage;
    // nIndex is a visible position. The old page is fetched inside the lock so the removal event
    // names the page that was actually replaced.
    synchronized(internalGetModificationLock()) {
      page.setModificationLock(getModificationLock(), _exclusively_modified_by);
      oldPage=getPage(nIndex);
      internalGetWebPages().set(nIndex,page);
    }
    
    if(isConfigured())
      setConfigured(true);

    notify(new ElementEvent(this,0,page));
    // The old page is reported with the same code 2 that postRemove uses, and the new page with
    // the code 1 used by add. Neither event carries an index.
    notifyListeners(new CompositeEvent(this,oldPage,2));
    notifyListeners(new CompositeEvent(this,page,1));
  }


  @Deprecated
  private void adjustTimeForInsertion(int nIndex)
  {
    // Lays the pages from nIndex onward back to back. Each page starts where the previous one ends
    // and keeps its own duration. At index 0 the page itself serves as the previous one.
    Timeable prev,cur=null;
    if(nIndex==0) {
      if(internalGetWebPages().isEmpty())
        return;
      prev=(Timeable)internalGetWebPages().get(0);
    } else
      prev=(Timeable)internalGetWebPages().get(nIndex-1);

    WebPage page=internalGetWebPages().get(nIndex);
    // The testcase stop time grows by the inserted page's duration plus its think delay.
    long delta=page.getDuration()+page.getTimeDelay();
    setStopTime(getStopTime()+delta);

    for(int i=nIndex;i<internalGetWebPages().size();i++) {
      cur=(Timeable)internalGetWebPages().get(i);
      // For example, if prev starts at 100 with duration 50 and cur lasts 30, cur is moved to
      // 150–180 and becomes the next prev.
      long prevStart=prev.getStartTime() + prev.getDuration();
      long dur=cur.getDuration();
      cur.setStartTime(prevStart);
      cur.setStopTime(cur.getStartTime()+dur);
      prev=cur;
    }
   
  }

  @Deprecated
  private void adjustTimeForRemoval(int nIndex,WebPage removedPage)
  {
    long delta;
    Timeable cur,prev;

    // The stop time first shrinks by the removed page's duration plus delay. Then the gap left
    // behind is measured.
    delta=removedPage.getDuration()+removedPage.getTimeDelay();
    setStopTime(getStopTime()-delta);
    if(nIndex==0) {
      if(internalGetWebPages().isEmpty())
        return;
      // When the first page is removed, delta is the new first page's start, so the whole list
      // shifts down to start at zero.
      delta=((Timeable)internalGetWebPages().get(0)).getStartTime();
    } else {
      if(nIndex>=internalGetWebPages().size())
        return;
      prev=(Timeable)internalGetWebPages().get(nIndex-1);
      cur=(Timeable)internalGetWebPages().get(nIndex);
      // For example, if the previous page stops at 200 and the page now at nIndex starts at 260,
      // delta is 60 and every later page moves 60 earlier.
      delta=cur.getStartTime()-prev.getStopTime();

    }

    for(int i=nIndex;i<internalGetWebPages().size();i++) {
      cur=(Timeable)internalGetWebPages().get(i);
      cur.setStartTime(cur.getStartTime()-delta);
      cur.setStopTime(cur.getStopTime()-delta);
    }
  }

  @Override
  public void add(iComposite newPage,int nNewIndex)
  {
    // nNewIndex is a position in the visible list, unlike storeElement, which takes an index into
    // the full list.
    synchronized(internalGetModificationLock()) {
      ((WebPage)newPage).setModificationLock(getModificationLock(), _exclusively_modified_by);
      _filtered_pages_snapshot = null;
      internalGetWebPages().add(nNewIndex,(WebPage)newPage);
    }
    adjustTimeForInsertion(nNewIndex);

    notify(new ElementEvent(this));
    notifyListeners(new CompositeEvent(this,newPage,1,Integer.valueOf(nNewIndex)));
  }

  /**
   * Unlike {@link #add(iComposite,int)}, the index refers to the unfiltered page list;
   * listeners are only notified if the page is visible after filtering.
   */
  @Override
  public void storeElement(int index, iComposite composite) {
    // Throws ClassCastException for a non-WebPage composite.
    final WebPage newPage = (WebPage) composite;
    synchronized(internalGetModificationLock()) {
      _filtered_pages_snapshot = null;
      newPage.setModificationLock(getModificationLock(), _exclusively_modified_by);
      internalGetUnfilteredWebPages().add(index, newPage);
    }
    // The visible position is looked up after the insert. A negative value means the filter hides
    // the page, so timing and events are skipped.
    final int filteredIndex = indexOf(newPage);
    if(filteredIndex < 0) {
      return;
    }
    adjustTimeForInsertion(filteredIndex);
    notify(new ElementEvent(this));
    notifyListeners(new CompositeEvent(this,newPage,1,Integer.valueOf(filteredIndex)));
  }

  @Override
  public void remove(iComposite composite)
  {
    _filtered_pages_snapshot = null;
    final WebPage oldPage;
    final int index;
    synchronized(internalGetModificationLock()) {
      // Only visible pages are found here. A hidden page gives -1 and the call does nothing.
      index=internalGetWebPages().indexOf(composite);
      if(index>=0) {
        oldPage = doRemoveByIndex(index);
      } else {
        oldPage = null;
      }
    }

    if(index >= 0 && oldPage != null) {
      postRemove(index, oldPage);
    }
  }

  public void remove(int nIndex)
  {
    _filtered_pages_snapshot = null;
    final WebPage oldPage;
    synchronized(internalGetModificationLock()) {
      // nIndex is a visible position, and it is also the index reported to postRemove.
      oldPage = doRemoveByIndex(nIndex);
    }

    postRemove(nIndex, oldPage);
  }

  @Override
  public iComposite unstoreElement(final int index) {
    final WebPage oldPage;
    final int filteredIndex;
    synchronized(internalGetModificationLock()) {
      final List<WebPage> unfilteredList = internalGetUnfilteredWebPages();
      // The page is fetched from the full list, and its visible position is read before the
      // removal, because indexOf would return -1 afterwards.
      oldPage = unfilteredList.get(index);
      filteredIndex = indexOf(oldPage);
      unfilteredList.remove(index);
      _filtered_pages_snapshot = null;
    }

    // A page that was hidden from the start was never announced, so its removal is not announced
    // either.
    if(filteredIndex >= 0) {
      postRemove(filteredIndex, oldPage);
    }
    return oldPage;
  }


  @Override
  public boolean unstoreElement(final iComposite composite) {
    final WebPage oldPage = (WebPage) composite;
    // The visible position is taken before the lock and before removal. A composite that is not in
    // the list makes the method return false without firing events.
    final int filteredIndex = indexOf(composite);
    synchronized(internalGetModificationLock()) {
      final List<WebPage> unfilteredList = internalGetUnfilteredWebPages();
      if(!unfilteredList.remove(composite)) {
        return false;
      }
      _filtered_pages_snapshot = null;
    }

    if(filteredIndex >= 0) {
      postRemove(filteredIndex, oldPage);
    }
    return true;
  }

  /**
   * @return The page that was removed
   */
  private WebPage doRemoveByIndex(final int index) {
    _filtered_pages_snapshot = null;
    // A page whose transactions all exist but are all filtered out stays in the full list and is
    // only flagged as hostname-filtered. Every other page, including one with no transactions, is
    // removed. In both cases it leaves the visible list.
    final WebPage oldPage = internalGetWebPages().get(index);
    if(oldPage.getTransactions(/*filtered*/true).size() == 0 && oldPage.getTransactions(/*filtered*/false).size() > 0) {
      oldPage.setFilteredByHostname(true);
    } else {
      internalGetWebPages().remove(index);
    }
    return oldPage;
  }

  private void postRemove(final int filteredIndex, final WebPage removedPage) {
    // filteredIndex is the visible position the page had before removal, so listeners can find
    // where it was.
    adjustTimeForRemoval(filteredIndex, removedPage);
    setChanged();
    notifyListeners(new CompositeEvent(this, removedPage, 2, Integer.valueOf(filteredIndex)));
    notify(new ElementEvent(this));
  }

  @Override
  public Enumeration<WebPage> getChildren() {
    // Enumerates only visible pages, through a new filtered view.
    return internalGetWebPages().elements();
  }
  
  @Override
  public iComposite childAt(final int index) {
    return internalGetWebPages().get(index);
  }
  
  @Override
  public int indexOf(iComposite child) {
    return internalGetWebPages().indexOf(child);
  }


  //
  //  TimeDuration methods
  //
  /** Override of {@link Timeable}
    * @see com.aldelix.util.Timeable
    */
  @Override
  protected Long predictDuration()
  {
    // An unconfigured testcase has no prediction. Otherwise the same value is passed as target and
    // recorded bandwidth, with recorded think times.
    if(! isConfigured())
      return null;
    return Long.valueOf(estimateDuration(1E06,1E06,new RecordedTTG()));
  }

  /** @return The estimated wall clock duration of the entire testcase,
    * within the limits of the timing data available to the recording application.
    * May return zero
    */
  @Override
  public long estimateDuration(double targetBandwidth,double recordedBandwidth,ThinkTimeGenerator ttg)
  {
    // Each visible page adds its estimated load time, using this testcase's per-host connection
    // count, plus the generator's average think time for that page's recorded delay.
    int len=internalGetWebPages().size();
    if(len<1)
      return 0;

    long dur=0;
    for(int i=0;i<len;i++) {
      dur+=internalGetWebPages().get(i).estimateDuration(
          targetBandwidth,recordedBandwidth,getNumberConnectionsPerHost(),ttg)
          + ttg.getAverageThinkTime( internalGetWebPages().get(i).getTimeDelay() );
    }

    return dur;
  }

  @Override
  public int getNumberStats()
  {
    // Each visible page adds its own stat count.
    int n=0;
    for(WebPage page : internalGetWebPages())
      n+=page.getNumberStats();
    return n+1;  //minimum of 1 stat for the HTTPTestCase
  }


  /** @return Whether the last replay was successful */
  @Override
  public boolean lastReplayIsSuccessful()
  {
    // Only the most recent replay is checked.
    int nPriorReplays=getNumberReplays();

    if(nPriorReplays<=0)
      return false;

    HTTPTestCaseReplay replay=getReplay(nPriorReplays-1);
    LoadtestResult result=replay.getResult();
    if(result==null)
      return false;

    // A null error list counts as success. Any error that is more than a warning counts as
    // failure.
    List<com.aldelix.util.Error> results=result.getErrors();
    if(results!=null) for(com.aldelix.util.Error error: results) {
      if(! error.isWarningOnly())
        return false;
    }

    return true;
  }

  @Override
  public void prepareForTest()
  {
    // Each bit marks a transaction id already seen. A duplicate is logged and skipped, and its id
    // is left unchanged.
    BitSet bitSet = new BitSet();

    for(WebPage page : internalGetWebPages()) {
      for(HttpTransaction txn : page.getTransactions()) {
        int nTestId=txn.getTransactionId();
        // Id 0 means no id has been assigned yet. The transaction gets the next number above any
        // handed out so far.
        if(nTestId==0) {
          nTestId=getNextTxnId();
          txn.setTestId(nTestId);
        }
        if(bitSet.get(nTestId)) {
          Debug.log.out("HTTPTestCase - duplicate transaction id (" +
          nTestId + ") detected on URL :" + txn.getRequest().getFullURL(txn.isSecure()));
          continue;
        } else
          bitSet.set(nTestId);
      }
    }
  }

  @Override
  public String getDurationString()
  {
    return DateUtil.toDurationString(getDuration(),0);
  }


  //
  // Size methods
  //
  public long getSize()
  {
    // Sums the total sizes of the visible pages.
    long size=0;
    for(WebPage page : internalGetWebPages()) {
      size+=page.getTotalSize();
    }
    return size;
  }

  /**
   * @return Whether the users' state at the end of a loop iteration
   * is carried over into the next iteration.
   */
  public boolean isKeepUserStateAfterLoop()
  {
    return _keep_user_state;
  }

  public void setKeepUserStateAfterLoop(boolean state)
  {
    _keep_user_state=state;
  }

  /**
   * See {@link #isKeepUserStateAfterLoop()} - this applies after the completion of the
   * test case.
   * @return true if state changes made at the end of the testcase should be reflected
   * into the next execution of the testcase.
   */
  public boolean isKeepUserStateAfterTestcase()
  {
    return _keep_user_state_after_bc_completion;
  }

  public void setKeepUserStateAfterTestcase(boolean state)
  {
    _keep_user_state_after_bc_completion = state;
  }

  public boolean isOverrideRestartPage() {
    return _override_restart_page;
  }

  public void setOverrideRestartPage(boolean state) {
    _override_restart_page = state;
  }

  public int getRestartPageIndex()
  {
    // If the stored index no longer matches the stored page's position, the index wins and the
    // page is fetched again. For example, with index 2 and the page moved to 3, the page at 2
    // becomes the restart page and 2 is returned.
    try {
      if(_restart_page_index != indexOf(_restart_page)) {
        _restart_page = _restart_page_index >= 0 ? getPage(_restart_page_index) : null;
      }
    } catch(Throwable t) {
      // If fetching by index throws, for instance when the index is past the end, the old page's
      // current position is returned. That is -1 if the page is gone.
      return indexOf(_restart_page);
    }
    return indexOf(_restart_page);
  }

  public void setRestartPageIndex(int nPage)
  {
    // A negative index clears the page reference. Otherwise getPage must accept the index.
    _restart_page_index = nPage;
    _restart_page = nPage >= 0 ? getPage(nPage) : null;
  }
  
  public int getRuntoPageIndex() {
    // Uses the same index-then-page resolution as getRestartPageIndex. Here the default index of
    // -1 means no run-to page.
    try {
      if(_runto_page_index != indexOf(_runto_page)) {
        _runto_page = _runto_page_index >= 0 ? getPage(_runto_page_index) : null;
      }
    } catch(Throwable t) {
      return indexOf(_runto_page);
    }
    return indexOf(_runto_page);
  }
  
  public void setRuntoPageIndex(int nPage) {
    _runto_page_index = nPage;
    _runto_page = (nPage >= 0 ? getPage(nPage) : null);
  }
  
  public boolean isOverrideRuntoPage() {
    return _override_runto_page;
  }
  
  public void setOverrideRuntoPage(boolean state) {
    _override_runto_page = state;
  }

  public String getTitle(HttpTransaction txn) {
    // A null transaction gets a localized placeholder text.
    if(txn == null)
      return TextFactory.getText("HTTPTestCase.no_txn");
    String title = txn.getTitle();
    if(title != null)
      return title;
    
    // A missing title causes every transaction in the testcase to be retitled, after which this
    // one has a title.
    renumberTitles();
    return txn.getTitle();
  }
    
  public String getTitle(WebPage page) {
    // A title set by the user on the page takes precedence over the title of the page's main
    // transaction.
    final String userDefinedTitle = page.getUserDefinedTitle();
    if(userDefinedTitle != null) {
      return userDefinedTitle;
    }

    return getTitle(page.getTransaction(page.findPageTransaction()));
  }

  /** Assigns numbered titles to all transactions of the testcase, including intercepted ones. */
  private void renumberTitles() {
    // Runs under the modification lock so that pages and transactions do not change while titles
    // are assigned.
    synchronized(getModificationLock()) {
      final class Renumberer extends TestCaseEnumerationAdapter {
        @Override
        public void webPage(final WebPage page, final int index) {
          // Remembers the page's main transaction so that transaction() can treat it differently
          // from the page's other requests.
          _current_page_transaction = page.getTransaction(page.findPageTransaction());
        }
        
        @Override
        public void transaction(final HttpTransaction txn, final int index) {
          final boolean is_current_page = txn == _current_page_transaction;
          // Determine... then synchronize the correct title on the parent & child
          String title = txn.extractTitle(is_current_page);
          // _titles is shared across the whole enumeration, so each title is renumbered against
          // every title assigned before it.
          title = Recorder.renumberTitle(txn, title, _titles);
          txn.setTitle(title);
          examineInterceptedTransactions(title, is_current_page, txn);
        }
        
        private void examineInterceptedTransactions(final String title, final boolean is_current_page, final HttpTransaction txn) {
          final List<HttpTransaction> intercepted_txns = txn.getInterceptedTransactions();
          if(intercepted_txns == null || intercepted_txns.isEmpty()) {
            return;
          }
         
          final List<HttpTransaction> to_process;
          // For the page's main transaction, the last intercepted transaction takes the same title
          // and the others are retitled on their own. Otherwise the first one takes the title. The
          // -1 index marks these recursive calls.
          if(is_current_page) {
            final int inner_txn_index = intercepted_txns.size() - 1;
            final HttpTransaction inner_txn = intercepted_txns.get(inner_txn_index);
            inner_txn.setTitle(title);
            to_process = intercepted_txns.subList(0, inner_txn_index);
          } else {
            final HttpTransaction inner_txn = intercepted_txns.get(0);
            inner_txn.setTitle(title);
            to_process = intercepted_txns.subList(1, intercepted_txns.size());
          }
          
          for(final HttpTransaction intercept : to_process) {
            transaction(intercept, -1);
          }
        }
        
        /**
         * Titles seen so far in this enumeration, passed to Recorder.renumberTitle.
         */
        HashMap<String, Object> _titles = new HashMap<String, Object>();
        HttpTransaction _current_page_transaction;
      }
  
      new TestCaseEnumerator(this, new Renumberer()).enumerate();
    }
  }

  //
  // Cloneable implementation
  //
  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone copies fields by reference, so lists, listeners and the lock are replaced to
    // keep the two testcases independent.
    final HTTPTestCase newTestCase = (HTTPTestCase)super.clone();
    newTestCase._replays = null;
    newTestCase._replays = new ArrayList<>();
    newTestCase._web_pages = new ArrayList<>();
    newTestCase._filtered_pages_snapshot = null;
    newTestCase._vecFastListeners = new FastVector();
    // With a null lock, the clone creates its own lock on first use instead of sharing this one.
    newTestCase._modification_lock = null;
    try {
      newTestCase._strName=_strName;  //we can merely copy a String since it's immutable
      // Hidden pages are cloned too. Replays are not copied. A page that cannot be cloned makes
      // the method print the error and return null.
      for(final WebPage page : internalGetUnfilteredWebPages()) {
        newTestCase._web_pages.add((WebPage) page.clone());
      }
      return newTestCase;
    } catch(CloneNotSupportedException e) {
      System.err.println(e);
      return null;
    }
  }

  /*
   * Clones the testcase together with deep copies of all of its pages; replays are not copied.
   */
  @Override
  public Object deepClone() throws CloneNotSupportedException {
    // Matches clone() except that each page, hidden ones included, is deep-cloned. A failure is
    // logged and null is returned.
    final HTTPTestCase newTestCase=(HTTPTestCase)super.clone();
    newTestCase._replays = new ArrayList<>();
    newTestCase._vecFastListeners = new FastVector();
    newTestCase._modification_lock = null;
    try {
      newTestCase._web_pages = new ArrayList<>();
      newTestCase._filtered_pages_snapshot = null;
      for(final WebPage page : internalGetUnfilteredWebPages()) {
        newTestCase._web_pages.add((WebPage) page.deepClone());
      }
      return newTestCase;
    } catch(CloneNotSupportedException e) {
      Debug.log.out("HTTPTestCase.deepClone()",e);
      return null;
    }
  }

  //
  //iCompositeListener support methods
  //
  protected void notifyListeners(CompositeEvent event) {
    // The listener count is read once. A listener that throws is logged and skipped, so the
    // remaining listeners still receive the event.
    if(_vecFastListeners == null) {
      return;
    }
    final int nListeners=_vecFastListeners.size();
    for(int i=0;i<nListeners;i++) {
      iCompositeListener listener=(iCompositeListener)_vecFastListeners.elementAt(i);
      try {
        listener.compositeEventOccurred(event);
      } catch(Exception e) {
        Debug.log.out("Exception thrown from a listener - ", e);
      }
    }

  }

  @Override
  public void addCompositeListener(final iCompositeListener listener) {
    // The listener vector is created lazily because it is transient and may be null.
    if(_vecFastListeners == null) {
      _vecFastListeners = new FastVector();
    }
    _vecFastListeners.addElement(listener);
  }

  @Override
  public void removeCompositeListener(final iCompositeListener listener) {
    if(_vecFastListeners == null) {
      _vecFastListeners = new FastVector();
    }
    _vecFastListeners.removeElement(listener);
  }
  
  private void readObject(final ObjectInputStream in) throws IOException,ClassNotFoundException  {
    // The listener list is transient, so it is re-created. Legacy replay entries are then wrapped.
    in.defaultReadObject();
    _vecFastListeners=new FastVector();

    cleanupReplayList();

    // Sends hints to every page again, based on the configured flag that was just read.
    setConfigured(isConfigured());

    // The repository is known only when the testcase is read through the extended stream, and it
    // is transient. Without that stream, replay changes are not mirrored.
    if(in instanceof ExtendedWptObjectInputStream) {
      _repository = ((ExtendedWptObjectInputStream)in).getRepository();
    }
  }

  private void writeObject(final ObjectOutputStream out) throws IOException,ClassNotFoundException{
    /*
     * Ensures the testcase id is assigned before it is written
     */
    getId();
    
    // With the extended stream, the default serialization is bracketed by startObject and
    // finishObject calls on the stream context.
    if(out instanceof ExtendedWptObjectOutputStream) {
      ((ExtendedWptObjectOutputStream)out).getContext().startObject(this);
    }

    out.defaultWriteObject();

    if(out instanceof ExtendedWptObjectOutputStream) {
      ((ExtendedWptObjectOutputStream)out).getContext().finishObject(this);
    }
  }

  //------------------------------------------------------------------------
  // Getter and setter methods below
  //------------------------------------------------------------------------

  /** @return Whether any transaction of the testcase is secure. */
  public boolean usesSSL() {
    // Visible page children are CompositeWrappers around transactions. The search stops at the
    // first secure transaction.
    final Enumeration<WebPage> pageEnum = getChildren();
    while(pageEnum.hasMoreElements()) {
      WebPage webPage = pageEnum.nextElement();
      final Enumeration txnEnum = webPage.getChildren();
      while(txnEnum.hasMoreElements()) {
        HttpTransaction txn= (HttpTransaction) ((CompositeWrapper) txnEnum.nextElement()).getWrappedObject();
        if(txn.isSecure())
          return true;
      }
    }
    return false;
  }
  
  public List<HTTPTestCaseReplay> getReplays() {
    // Returns a read-only view. Changes must go through the replay methods so that the repository
    // stays in step.
    if(_replays == null) {
      _replays = new ArrayList<HTTPTestCaseReplay>(2);
    }
    return Collections.unmodifiableList(_replays);
  }
  
  public Object peekReplayList() {
    // Returns the raw list itself, without wrapping it.
    return _replays;
  }
  
  public void setReplays(final List<HTTPTestCaseReplay> replays) {
    if(replays == null) {
      throw new NullPointerException("replays");
    }
    else if(replays == _replays) {
      return;
    }
    // ELSE, replace all former replays so that the repository is kept up to date:
    final List<HTTPTestCaseReplay> newReplays = new ArrayList<HTTPTestCaseReplay>(replays);
    removeAllReplays();
    for(final HTTPTestCaseReplay replay : newReplays) {
      _replays.add(replay);
      if(_repository != null) {
        _repository.addReplay(replay);
      }
    }
  }
  
  public void removeAllReplays() {
    // Replays are removed from the end, and each one is also removed from the repository if there
    // is one.
    while(_replays.size() > 0) {
      final HTTPTestCaseReplay replay = _replays.remove(_replays.size() - 1);
      if(_repository != null) {
        _repository.removeReplay(replay);
      }
    }
  }
  
  public void removeReplay(final HTTPTestCaseReplay replay) {
    // Replays not held here are ignored. The repository is updated before the local list.
    if(_replays.contains(replay)) {
      if(_repository != null) {
        _repository.removeReplay(replay);
      }
      _replays.remove(replay);
    }
  }

  public int getNumberReplays() {
    if(_replays == null) {
      return 0;
    }
    return _replays.size();
  }

  public HTTPTestCase getReplayTestcase(int replay)
  {
    // Valid indices run from 0 to size-1. Anything else throws IllegalArgumentException instead of
    // IndexOutOfBoundsException.
    if(_replays == null || (replay < 0 || replay >= _replays.size())) {
      throw new IllegalArgumentException("Replay " + replay+" does not exist for this testcase.");
    }
    return _replays.get(replay).getTestcase();
  }

  public HTTPTestCase getReplayTestcase(String name)
  {
    // Returns the first replay whose testcase name matches, or null if none does.
    for(int i=0;i<_replays.size();i++) {
      HTTPTestCaseReplay cur=_replays.get(i);
      HTTPTestCase testcase=cur.getTestcase();
      if(testcase.getName().equals(name))
        return testcase;
    }
    return null;
  }


  public HTTPTestCaseReplay getReplay(int replay)
  {
    if(_replays == null || (replay < 0 || replay >= _replays.size())) {
      throw new IllegalArgumentException("Replay " + replay+" does not exist for this testcase.");
    }
    return _replays.get(replay);
  }

  public HTTPTestCaseReplay getReplay(final String name)
  {
    for(int i=0;i<_replays.size();i++) {
      HTTPTestCaseReplay cur = _replays.get(i);
      if(cur.getTestcase().getName().equals(name)) {
        return cur;
      }
    }
    return null;
  }

  public HTTPTestCaseReplay getReplay(final HTTPTestCase testcase)
  {
    // Matches the testcase by identity, not by name.
    for(int i=0;i<_replays.size();i++) {
      final HTTPTestCaseReplay replay = _replays.get(i);
      if(replay.getTestcase() == testcase)
        return replay;
    }
    return null;
  }

  public boolean replayExists(final String strTestcase)
  {
    HTTPTestCase replay=getReplayTestcase(strTestcase);
    return replay != null;
  }

  /**
   * Creates a replay, drops the oldest replays beyond the retention limit
   *  and saves the new one to the repository (if any).
   */
  public HTTPTestCaseReplay addReplay(HTTPTestCase testcase)
  {
    // Trims with room for one more, so the count equals the limit after the add. For example, with
    // a limit of 3 and 3 replays, the oldest is dropped and the new one makes 3 again.
    removeUnnecessaryReplays(1);
    HTTPTestCaseReplay replay = new HTTPTestCaseReplay(testcase,this);
    _replays.add(replay);
    if(_repository != null) {
      _repository.addReplay(replay);
    }
    return replay;
  }
  
  private void removeUnnecessaryReplays(final int preparingToAdd) {
    if(preparingToAdd < 0) {
      throw new IllegalArgumentException(Integer.toString(preparingToAdd));
    }
    
    // A limit of zero or less means no limit, so nothing is trimmed.
    final int effectiveLimit = getEffectiveReplayRetentionLimit();
    if(effectiveLimit <= 0) {
      return;
    }

    // For example, 5 replays, a limit of 3 and preparingToAdd 1 give 3, so the three oldest are
    // removed.
    final int tooManyReplays = _replays.size() - effectiveLimit + preparingToAdd;
    if(tooManyReplays > 0) {
      for(int i=0;i<tooManyReplays;i++) {
        // always drop the oldest remaining replay
        final HTTPTestCaseReplay replay = _replays.remove(0);
        if(_repository != null) {
          _repository.removeReplay(replay);
        }
      }
    }
  }
  
  public void setReplayRetentionLimit(int limit) {
    // Lowering the limit trims the existing replays straight away, with no pending add.
    _max_replays_retained = limit;
    removeUnnecessaryReplays(0);
  }
  
  /** Positive limit sets a limit for this module, 0 sets no limit for this module, and -1 will
   * defer to the system property. */
  public int getEffectiveReplayRetentionLimit() {
    // A negative value defers to the system default limit, and 0 is passed through as no limit.
    if(_max_replays_retained < 0) {
      return SystemProperties.getInstance().getDefaultReplayRententionLimit();
    }
    return _max_replays_retained;
  }
  
  private void cleanupReplayList()
  {
    // Entries stored as bare HTTPTestCase objects are wrapped in HTTPTestCaseReplay in place. The
    // list's generic type is not checked at runtime, so such objects can be present.
    if(_replays==null) {
      _replays=new ArrayList<HTTPTestCaseReplay>();
      return;
    }

    for(int i=0;i<_replays.size();i++) {
      Object next=_replays.get(i);
      if(next instanceof HTTPTestCase) {
        HTTPTestCaseReplay replay=new HTTPTestCaseReplay((HTTPTestCase)next,this);
        _replays.set(i,replay);
      }
    }
  }

  @Override
  public PageDurationGoal getDefaultDurationGoal() {
    return _page_duration_goal;
  }

  public PageDurationGoal getPageDurationGoal(final WebPage page) {
    // The page's own goal wins. Otherwise the testcase default is used, built on first need from
    // the system threshold multiplied by 1000.
    final PageDurationGoal pdg = page.getPerformanceGoal();
    if(pdg != null) {
      return pdg;
    }
    if(_page_duration_goal == null) {
      _page_duration_goal = new PageDurationGoal(SystemProperties.getInstance().getUCDurationThreshold() * 1000);
    }
    return _page_duration_goal;
  }

  @Override
  public PageDurationGoal getDurationGoal(Object element) {
    // Only pages have a goal here, and any other element gets null.
    if(element instanceof WebPage) {
      return getPageDurationGoal((WebPage)element);
    }
    return null;
  }

  @Override
  public void setDefaultDurationGoal(PageDurationGoal goal) {
    _page_duration_goal = goal;
  }

  public TransactionDurationGoal getDefaultTransactionDurationGoal() {
    return _txn_duration_goal;
  }

  public TransactionDurationGoal getTransactionDurationGoal(final HttpTransaction txn) {
    // The transaction's own goal wins. Otherwise the default is used, which is
    // NoTransactionDurationGoal when none is set.
    final TransactionDurationGoal tdg = txn.getPerformanceGoal();
    if(tdg != null) {
      return tdg;
    }
    if(_txn_duration_goal == null) {
      _txn_duration_goal = new NoTransactionDurationGoal();
    }
    return _txn_duration_goal;
  }

  public void setTransactionDurationGoal(TransactionDurationGoal goal) {
    _txn_duration_goal = goal;
  }

  public WebPage getPage(int i) {
    // The index is a visible position.
    return (WebPage)childAt(i);
  }

  /** @return The index of the page containing the transaction, or -1 if no page contains it. */
  public int findContainingPageIndex(HttpTransaction txn) {
    // Compares by identity and counts visible pages only, so the result is a visible index.
    int index = 0;
    for(WebPage page : internalGetWebPages()) {
      for(Enumeration en = page.getChildren(); en.hasMoreElements();) {
        CompositeWrapper wrapper = (CompositeWrapper) en.nextElement();
        if(wrapper.getWrappedObject()==txn) {
          return index;
        }
      }
      ++index;
    }
    return -1;
  }

  public boolean isConfigured() {
    return _configured;
  }

  /**
   * Sets the configured state and passes the matching hints (or none) to all pages,
   *  notably the number of connections per host.
   */
  public void setConfigured(final boolean configured)
  {
    // Unconfigured pages get null hints. Configured pages share one hints object, which reads
    // _configured on every call.
    _configured=configured;
    HTTPTestCaseHints hints = ! configured ? null : new HTTPTestCaseHints() {
      @Override
      public boolean testcaseHasBeenConfigured() {
        return _configured;
      }

      @Override
      public int numberOfConcurrentConnections() {
        // A connection count of 0 means not yet set. The hints store 2 in that case, which also
        // stops getNumberConnectionsPerHost from inspecting the user agent.
        if(_number_connections_per_host == 0) {
          _number_connections_per_host = 2;
        }
        return _number_connections_per_host;
      }
    };
    // Hidden pages get the hints too, so they are ready if the filter later shows them.
    for(final WebPage page : internalGetUnfilteredWebPages()) {
      page.setTestcaseHints(hints);
    }
  }

  /**
   * @deprecated use {@link #setLoopExitCondition(LoopExitCondition)}
   * @param iter the number to loop. Cannot be negative. 
   */
  @Deprecated
  public void setLoopIterationLimit(final int iter)
  {
    if(iter < 0) {
      throw new IllegalArgumentException("Invalid limit " + iter);
    }
    // Clearing the condition makes getLoopExitCondition rebuild it from this limit. A limit of 0
    // gives looping for the test duration.
    _loop_iteration_limit=iter;
    _loop_exit_condition = null;
  }

  /**
   * @deprecated Use {@link #getLoopExitCondition()}
   * @return 0 is unlimited, positive integers are a limit on the number of iterations.
   */
  @Deprecated
  public int getLoopIterationLimit()
  {
    return _loop_iteration_limit;
  }
  
  public void setLoopExitCondition(final LoopExitCondition cond) {
    // Keeps the iteration-count field in step: a fixed-iteration condition copies its count, and
    // any other condition sets it to 0.
    _loop_exit_condition = cond;
    // Maintain the COMPATIBILITY with deprecated method:
    if(cond instanceof FixedIterationLoopCondition) {
      _loop_iteration_limit = ((FixedIterationLoopCondition)cond).getLoopIterations();
    } else {
      _loop_iteration_limit = NO_LOOP_ITERATION_LIMIT;
    }
  }
  
  public synchronized LoopExitCondition getLoopExitCondition() {
    // Built once from the count: 0 gives the shared duration condition, and for example 5 gives a
    // fixed condition of 5 iterations.
    if(_loop_exit_condition == null) {
      if(_loop_iteration_limit == NO_LOOP_ITERATION_LIMIT) {
        _loop_exit_condition = LoopForTestDurationCondition.INSTANCE;
      } else {
        _loop_exit_condition = new FixedIterationLoopCondition(_loop_iteration_limit);
      }
    }
    return _loop_exit_condition;
  }
  
  /** @return A number above and beyond any previously-used test ID's , which the transaction can use unfettered. */
  public int getNextTxnId() {
    // Pre-increment, so the first id is 1 and 0 stays free to mean unassigned.
    return ++_nextTestId;
  }

  public HttpTransaction findTransactionById(final int testId) {
    // Searches visible pages only and returns the first match.
    final Enumeration<WebPage> pageEnum = getChildren();
    while(pageEnum.hasMoreElements()) {
      final WebPage webPage = pageEnum.nextElement();
      final int txnIndex = webPage.findTransactionIndexByTestId(testId);
      if(txnIndex >= 0) {
        return webPage.getTransaction(txnIndex);
      }
    }
    return null;
  }
  
  public ContentReplacementToken importTransactions(HTTPTestCase newPages) {
    // Adopts the other testcase's full page list object itself, not a copy, so both then hold the
    // same list.
    return replacePageList(newPages.internalGetUnfilteredWebPages());
  }
  
  ContentReplacementToken replacePageList(List<WebPage> newPages) {
    // The token must be created before the swap, because its constructor records the list that is
    // about to be replaced. No listener events are fired.
    final ContentReplacementToken undoToken = new ContentReplacementToken();
    _web_pages = newPages;
    _filtered_pages_snapshot = null;
    return undoToken;
  }
  
  public class ContentReplacementToken {
    ContentReplacementToken() {
      // Captures the full list current at creation.
      _unfiltered_pages = internalGetUnfilteredWebPages();
    }
    
    public ContentReplacementToken undo() {
      // Undo swaps back and returns a new token that holds the list just replaced, so the undo can
      // itself be undone.
      return replacePageList(_unfiltered_pages);
    }
    private final List<WebPage> _unfiltered_pages;
  }

  public int getNumberConnectionsPerHost() {
    // Zero means not yet determined. The first call derives the count and caches it.
    if(_number_connections_per_host == 0) {
      _number_connections_per_host = analyzeNumberConnections();
    }
    return _number_connections_per_host;
  }
  
  private int analyzeNumberConnections() {
    String strUserAgent=null;
    try {
      // Reads the User-Agent of the first transaction on the first visible page. Any missing step
      // gives null, and so the fallback of 2.
      if(getNumberPages()>0 && getPage(0).getTransactions().size()>0 && getPage(0).getTransaction(0).getRequest()!=null)
        strUserAgent=getPage(0).getTransaction(0).getRequest().getHeaders().getHeaderValueByID(HeaderID.USER_AGENT);
    } catch(IndexOutOfBoundsException e) {
      strUserAgent=null;
    }

    if(strUserAgent==null)
      return 2;  // assume no more than two connections

    Properties map = getBrowserConnectionMap();
    if(map == null) {
      return 2;  //"fail safe"
    }

    // The first key contained in the user agent decides the count. Properties enumeration order is
    // unspecified, so it is undefined which of several matching keys wins. A non-numeric value
    // throws NumberFormatException.
    for(Enumeration<?> en = map.propertyNames(); en.hasMoreElements(); ) {
      String key = (String) en.nextElement();
      if(strUserAgent.contains(key)) {
        return Integer.parseInt(map.getProperty(key));
      }
    }

    // No matching browser found, so fall back to 2 connections
    return 2;

  }
  
  public void setUseSNI(boolean useSNI) {
    _use_sni = useSNI;
  }
  
  public boolean getUseSNI() {
    return _use_sni;
  }
  
  /** If non-zero, use this as the socket receive buffer size. */
  public int getSocketReceiveBufferSize() {
    return _socket_receive_buffer_size;
  }
  
  public void setSocketReceiveBufferSize(int ssize) {
    // Negative sizes are rejected, and 0 means the size is not overridden.
    if(ssize < 0) {
      throw new IllegalArgumentException(Integer.toString(ssize));
    }
    _socket_receive_buffer_size = ssize;
  }
  
  private synchronized static Properties getBrowserConnectionMap() {
    // Loaded once for all testcases. After an I/O failure the map stays null, so later calls try
    // again and callers fall back to 2.
    if(  BROWSER_CONNECTION_MAP == null) {
      File file = new File(SystemProperties.getConfigFile(
        "DefaultBrowserConnections.properties"));
      try {
        FileInputStream in = new FileInputStream(file) ;
        try {
          Properties props = new Properties() ;
          props.load(new BufferedInputStream(in)) ;
          BROWSER_CONNECTION_MAP = props;
        } finally {
          in.close() ;
        }
      } catch(IOException e) {
        Debug.log.out("HTTPTestCase.analyzeNumberConnections()",e);
      }
    }
    return BROWSER_CONNECTION_MAP;
  }
  

  /** @return an Identity, trying for the related resource if there is a match, otherwise the "default" resource. */
  public Identity getIdentity(final String resource) {
    // The null key holds the default identity, which HashMap allows. A resource with no entry
    // falls back to it.
    if(_identities == null) {
      return null;
    }
    Identity id = _identities.get(resource);
    if(id == null && resource != null) {
      id = _identities.get(null);
    }
    return id;
  }
  
  public void setIdentity(String resource, Identity id) {
    if(_identities == null) {
      // A null id removes the entry. The map is not created just to remove from it.
      if(id == null) {
        return;
      }
      _identities = new HashMap<String, Identity>(5);
    }
    if(id != null) {
      _identities.put(resource, id);
    } else {
      _identities.remove(resource);
    }
  }
  
  public Map<String, Identity> getIdentities() {
    if(_identities == null) {
      // Read-only views, so callers cannot bypass setIdentity.
      return Collections.emptyMap();
    }
    return Collections.unmodifiableMap(_identities);
  }
  
  public int getNumberIdentities() {
    if(_identities == null) {
      return 0;
    }
    return _identities.size();
  }
  
  /** @return the _use_speculative_authentication */
  public boolean useSpeculativeAuthentication() {
    return _use_speculative_authentication;
  }

  /** @param state the use_speculative_authentication to set */
  public void setSpeculativeAuthentication(boolean state) {
    this._use_speculative_authentication = state;
  }
  
  public boolean useIdentitiesForProxies() {
    return _use_identities_for_proxy;
  }

  public void setUseIdentitiesForProxy(boolean state) {
    this._use_identities_for_proxy = state;
  }

  public void setNumberConnectionsPerHost(int n)
  {
    // Zero is reserved to mean "derive from the user agent", so only positive counts are accepted.
    if(n <= 0) {
      throw new IllegalArgumentException("Must allow at least one connection per host: " + n);
    }
    _number_connections_per_host=n;
  }

  @Deprecated
  @Override
  public boolean getProContentSupport() {
    // The result is cached in a transient field, so it is scanned again after deserialization.
    Debug.log.out("This method is discouraged.", new UnsupportedOperationException());
    if(_dynamic_content_support == null) {
      scanForProContent();
    }
    return _dynamic_content_support;
  }
  
  @Override
  @Deprecated
  public boolean scanForProContent() {
    Debug.log.out("HTTPTestCase.scanForProContent() - Use of this method is discouraged");
    // Pro content in either a transaction or an identity counts.
    boolean has_pro_content = hasTransactionsWithProContent() || hasIdentitiesWithProContent();
    _dynamic_content_support = has_pro_content;
    return has_pro_content;
  }

  @Override
  public boolean hasDataSourceAuthor(final Object author) {
    for (HttpTransaction txn : getTransactions()) {
      if (txn.hasDataSourceAuthor(author)) {
        return true;
      }
    }
    return false;
  }

  @Deprecated
  private boolean hasTransactionsWithProContent() {
    // Checks visible transactions only.
    for(HttpTransaction txn : getTransactions()) {
      if(txn.hasProContent()) {
        return true;
      }
    }
    return false;
  }
  
  @Deprecated
  private boolean hasIdentitiesWithProContent() {
    if(_identities == null) {
      return false;
    }
    final Collection<Identity> identities = _identities.values();
    for(Identity id : identities) {
      if(id.hasProContent()) {
        return true;
      }
    }
    return false;
  }

  public void resetAllContent() {
    // Transactions on hidden pages are reset too, and every identity is removed. The map stays,
    // now empty.
    for(HttpTransaction txn : getTransactions(false)) {
      txn.resetAllContent();
    }
    if(_identities != null) {
      for(Iterator<Identity> idIter = _identities.values().iterator(); idIter.hasNext(); ) {
        idIter.next();
        idIter.remove();
      }
    }
  }
  
  @Deprecated
  public void downgradeToLite() {
    // Works on all transactions. Only identities with pro content are removed.
    for(HttpTransaction txn : getTransactions(false)) {
      txn.downgradeToLite();
    }
    if(_identities != null) {
      for(Iterator<Identity> idIter = _identities.values().iterator(); idIter.hasNext(); ) {
        Identity identity = idIter.next();
        if(identity.hasProContent()) {
          idIter.remove();
        }
      }
    }
  }

  public List<WebPage> getWebPages() {
    return getWebPages(/*filtered*/true);
  }
  
  public List<WebPage> getWebPages(final boolean filtered) {

    // The visible list is copied into a snapshot that is reused until a mutator clears it. The
    // full list is returned as a live read-only view.
    if(filtered) {
      if(_filtered_pages_snapshot == null) {
        _filtered_pages_snapshot = 
          Collections.unmodifiableList(new ArrayList<WebPage>(internalGetWebPages()));
      }
    } else {
      return Collections.unmodifiableList(internalGetUnfilteredWebPages());
    }
    return _filtered_pages_snapshot;
  }
  
  @Override
  public List<WebPage> getAllElements(boolean filtered) {
    return getWebPages(filtered);
  }

  public Collection<HttpTransaction> getTransactions() {
    return getTransactions(/*filtered*/true);
  }
  
  public Collection<HttpTransaction> getTransactions(boolean filtered) {
    // The filtered flag is applied to both the page list and each page's own transactions.
    ArrayList<HttpTransaction> txns=new ArrayList<HttpTransaction>();
    List<WebPage> pages  = getWebPages(filtered);
    for(WebPage page : pages) {
      txns.addAll(page.getTransactions(filtered));
    }
    return Collections.unmodifiableCollection(txns);
  }
  
  private FilteredList<WebPage> internalGetWebPages() {
    // Builds a new filtered view on every call, and every index passed through it is a visible
    // position.
    return new FilteredList<WebPage>(
        internalGetUnfilteredWebPages(),
        new HostnameFilter());
  }
  
  private List<WebPage> internalGetUnfilteredWebPages() {
    // The list is created lazily. When _web_pages is null, the pages held in _vecFast are copied
    // in once.
    if(_web_pages == null) {
      _web_pages = new ArrayList<WebPage>();
      if(_vecFast != null) {
        // Carry over the pages from the legacy vector:
        final Enumeration<WebPage> pageEnum = _vecFast.elements();
        while(pageEnum.hasMoreElements()) {
          _web_pages.add(pageEnum.nextElement());
        }
      }
    }
    return _web_pages;
  }

  /**
   * @return The set of recorded hostnames in all transactions, filtered as requested.
   */
  public Set<String> getRecordedHostnames(final boolean filtered) {
    // Duplicate recorded hostnames collapse in the set.
    final HashSet<String> hostnames = new HashSet<String>();
    for(HttpTransaction txn : getTransactions(filtered)) {
      hostnames.add(txn.getRequest().getRecordedHostname());
    }
    return hostnames;
  }

  /**
   * @param hosts to be filtered, or all if null
   */
  public void setFilteredHostnames(Set<String> hosts) {
    // Resolves the restart and run-to pages against their stored indices before visibility
    // changes. Afterwards the indices are re-derived from the pages.
    getRestartPageIndex();
    getRuntoPageIndex();
    // Scan the list in REVERSE order, handing the time delays of filtered pages
    // to the nearest unfiltered page before them:
    long pending_delay = 0;
    final List<WebPage> pages = internalGetUnfilteredWebPages();
    // For example, with A shown, B hidden (delay 3) and C hidden (delay 4), the backward walk
    // collects 4 and then 7, and A is given 7.
    for(int i=pages.size()-1;i>=0;--i) {
      (pages.get(i)).setGiftedTimeDelay(0L);
      boolean prev_filtered_state = (pages.get(i)).getFilteredByHostname();
      // The snapshot is cleared around each page update, so any read during the update rebuilds
      // it.
      _filtered_pages_snapshot = null;
      (pages.get(i)).setFilteredHostnames(hosts);
      _filtered_pages_snapshot = null;
      if((pages.get(i)).getFilteredByHostname()) {
        pending_delay += (pages.get(i)).getTimeDelay();
        // Pages that become hidden are announced with code 2, and pages that become visible with
        // code 1.
        if(!prev_filtered_state) {
          notifyListeners(new CompositeEvent(this, pages.get(i), 2));
        }
      } else {
        (pages.get(i)).setGiftedTimeDelay(pending_delay);
        pending_delay = 0;
        if(prev_filtered_state) {
          notifyListeners(new CompositeEvent(this, pages.get(i), 1));
        }
      }
    }
    // A restart or run-to page that is now hidden resolves to -1, which clears it.
    setRestartPageIndex(indexOf(_restart_page));
    setRuntoPageIndex(indexOf(_runto_page));
  }

  /**
   * Returns the modification lock after checking that the caller is the thread
   * allowed to modify this testcase.
   */
  public Object internalGetModificationLock() {
    // The check only logs the first unexpected thread and never blocks the caller.
    checkConcurrentModification();
    return getModificationLock();
  }

  @Override
  public Object getModificationLock() {
    // Created lazily because it is transient, and cleared in clones so that each copy gets its own
    // lock.
    if(_modification_lock == null) {
      _modification_lock = new Object();
    }
    return _modification_lock;
  }
  
  public void monitorThreadAccess(Thread whichThread) {
    // Every page, including hidden ones, watches the same thread. A null thread turns the check
    // off.
    _exclusively_modified_by = whichThread;
    Collection<WebPage> pages = getWebPages(false);
    for(WebPage page : pages) {
      page.monitorThreadAccess(whichThread);
    }
  }

  public void checkConcurrentModification() {
    // The flag is static, so only the first unexpected modification across all testcases is
    // logged.
    if(!_has_warned_about_modification_once) {
      if(_exclusively_modified_by != null && Thread.currentThread() != _exclusively_modified_by) {
        _has_warned_about_modification_once = true;
        Debug.log.out("Unexpected modification from: " + Thread.currentThread() + " - ", new Exception());
      }
    }
  }

  @Override
  public ResourceMetadata getMetadata() {
    // Computed once, with the testcase start time as the creation timestamp.
    if (_metadata == null) {
      _metadata = super.getMetadata();
      _metadata.setCreationTimestamp(getStartTime());
    }
    return _metadata;
  }
  
  public void setDynaTraceVUPropertyHint(DataSource dataSource) {
    _dynatrace_vu_datasource_hint = dataSource;
  }
  
  public DataSource getDynaTraceVUPropertyHint() {
    return _dynatrace_vu_datasource_hint;
  }

  @Override
  public RepositoryItemID getId() {
    // A random UUID is assigned on first call and kept, so the id stays stable and is serialized.
    // Each call returns a new wrapper.
    if(_testcase_id == null) {
      _testcase_id = UUID.randomUUID();
    }
    return new UuidItemId(_testcase_id);
  }
  
  public SavedSslConnectionPreferences getSslConnectionPreferences() {
    // Created empty on first request.
    if(_ssl_connection_preferences == null) {
      _ssl_connection_preferences = new SavedSslConnectionPreferences();
    }
    return _ssl_connection_preferences;
  }
  
  public void setSslConnectionPreferences(SavedSslConnectionPreferences prefs) {
    this._ssl_connection_preferences = prefs;
  }

  @Deprecated
  private FastVector     _vecFast=null;
  /**
   * All pages, hidden ones included, in recorded order.
   */
  private List<WebPage>   _web_pages = null;
  /**
   * Read-only copy of the visible pages, rebuilt after any mutator sets it to null.
   */
  private transient List<WebPage> _filtered_pages_snapshot=null;
  /**
   * Composite listeners. Transient, so they are re-created empty after deserialization and in
   * clones.
   */
  private transient FastVector _vecFastListeners=new FastVector();

  // Loop settings
  private boolean _keep_user_state=false;
  private boolean _keep_user_state_after_bc_completion = false;
  
  private boolean _override_restart_page=false;
  /** @deprecated Use {@link #_restart_page} */
  @Deprecated
  private int _restart_page_index=0;
  /**
   * The page the restart index referred to when last resolved. It lets the index follow the page
   * when the filter changes.
   */
  private WebPage _restart_page;
  
  private boolean _override_runto_page=false;
  /** @deprecated Use {@link #_runto_page} */
  @Deprecated
  private int _runto_page_index=-1;
  /**
   * The run-to counterpart of _restart_page. With the default index of -1 it stays null.
   */
  private WebPage _runto_page;
  
  /** 0 is unlimited, positive integers are a limit on the number of iterations. */
  private int _loop_iteration_limit=0;
  public static final int NO_LOOP_ITERATION_LIMIT = 0;
  
  /**
   * Condition for ending the loop.
   * If null, it is derived from the iteration limit on first access.
   */
  private LoopExitCondition _loop_exit_condition;

  /** The known replays of this testcase */
  private ArrayList<HTTPTestCaseReplay> _replays = new ArrayList<HTTPTestCaseReplay>(2);

  private PageDurationGoal _page_duration_goal;
  private TransactionDurationGoal _txn_duration_goal;

  private boolean _configured=false;

  // Configuration settings (where applicable) arising from the authentication activity
  private Map<String, Identity> _identities;
  private boolean _use_speculative_authentication;
  private boolean _use_identities_for_proxy;
  /**
   * 0 means not yet determined. See getNumberConnectionsPerHost.
   */
  private int _number_connections_per_host=0;
  
  private transient Boolean _dynamic_content_support = null;
  private boolean _use_sni;

  /** If non-zero, use this socket receive buffer size. */
  private int _socket_receive_buffer_size;
  
  /** if < 0, use the system default. */
  private int _max_replays_retained = -1;
  
  /** Tracks a DataSource used as the dynaTrace VU property hint.
   * <p>
   * If null, this is not used. */
  private DataSource _dynatrace_vu_datasource_hint;
  
  private SavedSslConnectionPreferences _ssl_connection_preferences;

  public static final int MAX_CONNECTIONS_PER_HOST = 100;
  
  /** The last test ID handed out to a transaction. */
  private int _nextTestId=0;
  
  /**
   * Created on the first getId call and written with the testcase.
   */
  private UUID _testcase_id;

  private transient Object _modification_lock = null;
  /**
   * The only thread expected to modify this testcase. Null disables the check.
   */
  private transient Thread _exclusively_modified_by = null;

  /**
   * Set only when the testcase is read through the extended stream, and used to mirror replay
   * changes.
   */
  private transient Repository _repository;
  
  /**
   * Browser key to connection count, shared by all testcases and loaded on first use.
   */
  private static Properties BROWSER_CONNECTION_MAP = null;
  
  private static boolean _has_warned_about_modification_once = false;
  
}
