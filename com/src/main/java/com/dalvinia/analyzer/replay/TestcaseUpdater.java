/*
 * Applies changes to one test case on its own worker thread. Callers on other threads wrap each
 * change (add a page, add or replace a transaction, re-analyze a page transaction) as a
 * TestcaseUpdate and queue it in a concurrent queue. scheduleUpdate then signals the worker, which
 * drains the queue in FIFO order and applies each update to the test case.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.WorkerThread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class TestcaseUpdater extends WorkerThread
{
  private final HTTPTestCase _testcase;

  public TestcaseUpdater(HTTPTestCase httptc)
  {
    super("TestcaseUpdater", 1);
    _testcase = httptc;
    _testcase.monitorThreadAccess(getWorkerThread());
  }

  public void addPage(WebPage page)
  {
    TestcaseUpdate update = new AddPage(page);
    scheduleUpdate(update);
  }

  public void addTransaction(WebPage page, HttpTransaction txn, HttpTransaction previous)
  {
    final TestcaseUpdate update = new AddTransaction(page, txn, previous);
    scheduleUpdate(update);
  }

  public void replaceTransaction(WebPage page, HttpTransaction txn, HttpTransaction orig_txn)
  {
    TestcaseUpdate update = new ReplaceTransaction(page, txn, orig_txn);
    scheduleUpdate(update);
  }

  @Override
  public boolean haveWorkToDo()
  {
    return !_updates.isEmpty();
  }

  @Override
  public void doWork()
  {
    TestcaseUpdate update;
    // Loops until poll returns null, so updates queued while draining are applied in the same
    // pass. A RuntimeException from one update is logged and the loop goes on to the next.
    while ((update = _updates.poll()) != null)
    {
      if (_debug_progress)
        Debug.log.out("TestcaseUpdater.doWork() " + update);
      try
      {
        update.update(_testcase);
      }
      catch (RuntimeException ex)
      {
        Debug.log.out("TestcaseUpdater.doWork() - exception during update:", ex);
      }
    }
  }

  public void setPageTransaction(final WebPage page, final HttpTransaction txn)
  {
    // The index is looked up when the update runs on the worker thread, not when it is scheduled,
    // so earlier queued additions or replacements on this page are already applied.
    TestcaseUpdate update = new TestcaseUpdate(page)
    {
      @Override
      public void update(HTTPTestCase httptc)
      {
        final int idx = page.indexOf(txn);
        page.reAnalyzePageTransaction(idx);
      }
    };
    scheduleUpdate(update);
  }

  void scheduleUpdate(TestcaseUpdate update)
  {
    // Queuing before receivedWork means haveWorkToDo already sees a non-empty queue when the
    // worker is signalled.
    _updates.add(update);
    receivedWork();
  }

  @Override
  protected void finish()
  {
    // Applies any updates still queued when the worker finishes, so nothing scheduled is dropped.
    doWork();
  }

  /**
   * A concurrent queue because scheduleUpdate is called from the caller's thread while doWork
   * polls on the worker thread.
   */
  private final Queue<TestcaseUpdate> _updates = new ConcurrentLinkedQueue<TestcaseUpdate>();

  protected static boolean _debug_progress = DebugProperties.getDebugState("TestcaseUpdater.progress");
}
