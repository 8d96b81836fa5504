/*
 * Listens to a virtual user's playback events and builds a new test case from the replayed
 * traffic, page by page. responseCompleted and transactionFailure turn each replayed exchange into
 * a new HttpTransaction, using the connection handler's captured requests and responses plus
 * timing and size metrics. recordTransaction files it in the slot of its original transaction and
 * hands page and transaction changes to a TestcaseUpdater. started must run before page events,
 * because pages are looked up in the original test case it captures. Timing snapshots taken at
 * response start are kept per original transaction and consumed later.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerSSL;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.UrlState;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.Clock;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VUTestcaseBuilder implements VUEventListener
{
  public VUTestcaseBuilder(VirtualUser user, HTTPTestCase httptc)
  {
    _user = user;
    _new_testcase = httptc;
    _updater = new TestcaseUpdater(_new_testcase);
    _updater.start();

    _user.addVUEventListener(this);
  }

  /**
   * Returns the request at index, else the nearest non-null one before it, else the nearest after
   * it, else null. For [null, A, null, B]: index 2 gives A and index 0 gives A via the forward
   * search.
   */
  private static HttpRequest getBaseRequest(List<HttpRequest> requests, final int index)
  {
    HttpRequest ret = requests.get(index);
    if (ret != null)
      return ret;

    ListIterator<HttpRequest> iter = requests.listIterator(index);
    while (iter.hasPrevious())
    {
      ret = iter.previous();
      if (ret != null)
        return ret;
    }

    iter = requests.listIterator(index);
    while (iter.hasNext())
    {
      ret = iter.next();
      if (ret != null)
        return ret;
    }
    return null;
  }

  /**
   * The handler must be a ServerConnectionHandler. Returns null when every captured request is
   * null. The outer transaction pairs the base request with the final response.
   */
  private HttpTransaction createTransaction(HttpTransaction origTxn,
    ChannelConnectionHandler chndlr, Error error)
  {
    ServerConnectionHandler sch = (ServerConnectionHandler)chndlr;
    HttpAssembler assembler = sch.getAssembler();
    final int expected = assembler.countHeldMessages();
    List<HttpRequest> expected_requests = new ArrayList<HttpRequest>(expected);
    for (int idx = 0; idx < expected; ++idx)
    {
      HttpRequest request = (HttpRequest)assembler.captureWrittenMessage(idx);
      expected_requests.add(request);
    }
    final int base_request_index = assembler.captureIndexOfBaseMessage();
    HttpRequest base_request = getBaseRequest(expected_requests, base_request_index);
    if (base_request == null)
      return null;
    HttpTransaction txn = new HttpTransaction(origTxn, base_request,
      sch instanceof ServerConnectionHandlerSSL);

    final HttpResponse response;
    // Extraction and validation errors still have a real server response, so it is cloned; other
    // errors get a synthetic error response.
    if (error == null || error instanceof ExtractionError || error instanceof ValidationError)
      response = HttpResponseFactory.cloneResponse(sch.peekResponse());
    else
      response = HttpResponseFactory.createErrorResponse(error, 0, error.getDescription());
    txn.setResponse(response);

    List<HttpResponse> icrs = sch.peekInterceptedResponses();
    if (icrs != null && !icrs.isEmpty())
    {
      List<HttpResponse> all_responses = new ArrayList<HttpResponse>(icrs);
      all_responses.add(response);
      // Sub-transactions are built only when intercepted responses plus the final one match the
      // captured requests one to one. For example, 3 requests with base index 2 and 2 intercepted
      // responses give 3 pairs, and only pair 2 is secure on SSL.
      if (all_responses.size() == expected_requests.size())
      {
        final HttpTransaction[] intxns = new HttpTransaction[all_responses.size()];
        for (int idx = 0; idx < intxns.length; ++idx)
        {
          HttpTransaction intxn = new HttpTransaction();
          intxn.setSecure(txn.isSecure() && idx >= base_request_index);

          HttpRequest request = expected_requests.get(idx);
          intxn.setRequest(request);
          HttpResponse in_response = all_responses.get(idx);
          intxn.setResponse(all_responses.get(idx));
          intxns[idx] = intxn;

          HttpTransactionMetrics metrics = _can_metrics_map.remove(in_response);
          if (metrics == null)
          {
            // the last response takes its timing from the measurements cloned at response start
            if (idx == intxns.length - 1)
            {
              // The final response has no CAN entry, so its timing comes from the snapshot taken
              // at response start, marked complete here.
              UrlState us = _cloned_timing_measurements.remove(origTxn);
              us.markComplete();
              metrics = collectTimingMetrics(us);
            }
          }
          if (metrics != null)
          {
            addSizingMetrics(metrics, request, in_response);
            intxn.setMetrics(metrics);
          }
        }
        txn.setInterceptedTransactions(intxns);
      }
    }

    txn.setError(error);
    // Drops the snapshot whether or not it was used, so the map keeps no entry for a finished
    // transaction.
    _cloned_timing_measurements.remove(origTxn);

    // The outer transaction takes its timing from the handler's live UrlState rather than from a
    // snapshot.
    HttpTransactionMetrics metrics = collectTimingMetrics(_user.getBCState().getUrlState(chndlr));
    addSizingMetrics(metrics, base_request, response);
    txn.setMetrics(metrics);
    return txn;
  }

  /**
   * Each timing is set only once its phase has been reached; the others stay at the
   * HttpTransactionMetrics defaults.
   */
  private static HttpTransactionMetrics collectTimingMetrics(UrlState urlState)
  {
    HttpTransactionMetrics metrics = new HttpTransactionMetrics();
    if (urlState.isRequestCompleted())
      metrics.setRequestDuration(urlState.getRequestDurationMs());

    if (urlState.isResponseStarted())
      metrics.setTimeToFirstByte(urlState.getTTFBMs());
    if (urlState.isResponseCompleted())
      metrics.setResponseDuration(urlState.getResponseDurationMs());
    return metrics;
  }

  private void addSizingMetrics(HttpTransactionMetrics metrics, HttpRequest request, HttpResponse response)
  {
    if (request != null)
      metrics.setRequestSize(request.getLength());
    if (response != null)
      metrics.setResponseSize(response.getLength());
  }

  private void recordTransaction(HttpTransaction txn, HttpTransaction origTxn)
  {
    final long now = System.nanoTime();
    if (_current_page == null && _page_start_NT == 0)
      _page_start_NT = now;

    final WebPage page = lookupActiveOriginalPage();

    // The slot is the original transaction's position in the active original page. A slot that is
    // already filled means this is a replacement.
    int idx = page.findTransaction(origTxn);

    HttpTransaction prev_txn = _current_txns[idx];
    _current_txns[idx] = txn;
    if (_current_page == null)
    {
      // The first transaction recorded on a page creates the new page, which is queued to the
      // updater before it is started.
      _current_page = new WebPage(txn, System.currentTimeMillis(), page);
      _updater.addPage(_current_page);
      _current_page.start(_page_start_NT, Clock.PROCESSOR_TIME);
    }
    else
    {
      if (prev_txn != null)
        _updater.replaceTransaction(_current_page, txn, prev_txn);
      else
      {
        // find the nearest earlier transaction already recorded on this page
        int prev_idx = idx - 1;
        // With slots [A, null, C] and a new transaction at index 1, the search finds A at index 0.
        // The new transaction is then added after A; with no earlier slot filled, the anchor stays
        // null.
        while (prev_idx >= 0 && prev_txn == null)
          prev_txn = _current_txns[prev_idx--];
        _updater.addTransaction(_current_page, txn, prev_txn);
      }
    }
  }

  public void errorRecorded(Error error)
  {
  }

  public void paused()
  {
  }

  public void thinking(boolean beginning)
  {
  }

  public void bcStarted()
  {
  }

  public void loopStarted()
  {
  }

  public void loopEnded(boolean loopingStopped)
  {
  }

  public void bcEnded(boolean loopingStopped)
  {
  }

  /**
   * Captures the original test case that page lookups need and starts the new test case's clock.
   */
  public void started()
  {
    _stopped = false;
    _original_testcase = (HTTPTestCase)_user.getTestCase();
    _new_testcase.start(System.nanoTime(), Clock.PROCESSOR_TIME);
  }

  /**
   * Closes any open page before stopping the new test case, then unregisters. The updater thread
   * is left running.
   */
  public void stop()
  {
    _stopped = true;
    if (_current_page != null)
      finishPage();
    _new_testcase.stop();
    _user.removeVUEventListener(this);
  }

  public void pageStarted(Object rbcPage)
  {
    if (_stopped)
      return;
    // One slot per transaction of the original page, filled by recordTransaction.
    _current_txns = new HttpTransaction[lookupActiveOriginalPage().getCompositeSize()];
    _page_start_NT = System.nanoTime();

    if (_last_page != null)
    {
      // The previous page's delay is the gap from its stop to this start, converted from
      // nanoseconds; 250,000,000 ns becomes 250 ms.
      long delta_t = _page_start_NT - _last_page.getStopTime(Clock.PROCESSOR_TIME);
      _last_page.setTimeDelay(TimeUnit.NANOSECONDS.toMillis(delta_t));
    }
  }

  private WebPage lookupActiveOriginalPage()
  {
    return _original_testcase.getPage(_user.getBCState().getCurrentPageIndex());
  }

  public void pageEnded(Object rbcPage, boolean forced)
  {
    if (_stopped)
      return;
    if (_current_page != null)
    {
      finishPage();
      _current_page = null;
    }
  }

  /**
   * Queues re-analysis of the page transaction using the new transaction in the original page
   * transaction's slot. It keeps the page so the next pageStarted can set its delay.
   */
  private void finishPage()
  {
    _current_page.stop();
    int idx = lookupActiveOriginalPage().findPageTransaction();
    HttpTransaction txn = _current_txns[idx];
    _updater.setPageTransaction(_current_page, txn);
    _last_page = _current_page;
    _current_page = null;
  }

  public void connectionInitiated(ChannelConnectionHandler chndlr)
  {
  }

  public void connectionOpened(ChannelConnectionHandler chndlr)
  {
  }

  public void connectionClosed(ChannelConnectionHandler chndlr, Error error)
  {
  }

  public void requestStarted(HttpTransaction origTxn, ChannelConnectionHandler chndlr)
  {
  }

  public void requestCompleted(HttpTransaction origTxn, ChannelConnectionHandler chndlr)
  {
  }

  public void responseStarted(HttpTransaction origTxn, ChannelConnectionHandler chndlr)
  {
    // Cloned so later measurements on the same handler do not alter the values kept for this
    // transaction.
    UrlState us = _user.getBCState().getUrlState(chndlr);
    us = us.clone();
    _cloned_timing_measurements.put(origTxn, us);
  }

  public void transactionRestartedForCAN(HttpTransaction origTxn, ChannelConnectionHandler chndlr)
  {
    ServerConnectionHandler sch = (ServerConnectionHandler)chndlr;
    List<HttpResponse> icrList = sch.peekInterceptedResponses();
    // The most recent intercepted response takes the snapshot's timing. createTransaction looks it
    // up in _can_metrics_map when it builds the sub-transactions.
    HttpResponse response = CollectionUtils.last(icrList);
    UrlState us = _cloned_timing_measurements.remove(origTxn);
    us.markComplete();
    HttpTransactionMetrics metrics = collectTimingMetrics(us);
    _can_metrics_map.put(response, metrics);
  }

  public void responseCompleted(HttpTransaction origTxn, ChannelConnectionHandler chndlr)
  {
    if (_stopped)
      return;
    final Error error = null;
    HttpTransaction txn = createTransaction(origTxn, chndlr, error);
    recordTransaction(txn, origTxn);
  }

  public void transactionFailure(HttpTransaction origTxn, ChannelConnectionHandler chndlr, Error error)
  {
    if (_stopped)
      return;
    if (error != null)
    {
      // Done before createTransaction attaches the error to the new transaction.
      _user.getAccumulator().makeErrorTimeRelative(error);
    }
    HttpTransaction txn = createTransaction(origTxn, chndlr, error);
    if (txn != null)
      recordTransaction(txn, origTxn);
  }

  TestcaseUpdater getUpdater()
  {
    return _updater;
  }

  private HTTPTestCase _original_testcase;
  private HTTPTestCase _new_testcase;

  /**
   * Keyed by intercepted response object and consumed by createTransaction.
   */
  private final Map<HttpResponse, HttpTransactionMetrics> _can_metrics_map = new HashMap<HttpResponse, HttpTransactionMetrics>();
  private final Map<HttpTransaction, UrlState> _cloned_timing_measurements = new HashMap<HttpTransaction, UrlState>();

  /**
   * Page start in nanoseconds. pageStarted resets it, and recordTransaction sets it only when no
   * page is open and the value is zero.
   */
  private long _page_start_NT = System.nanoTime() - 20000;

  private WebPage _current_page = null;
  /**
   * Indexed in parallel with the active original page's transactions.
   */
  private HttpTransaction[] _current_txns = null;

  private boolean _stopped;

  private VirtualUser _user;
  private final TestcaseUpdater _updater;
  private WebPage _last_page = null;
}
