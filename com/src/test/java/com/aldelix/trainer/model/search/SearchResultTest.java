/*
 * Records a testcase from one local page, then searches it for "ontent-" with only request headers
 * and response bodies switched on. It checks that no hit is a response header. The search reports
 * back through a listener; a latch makes the test wait for searchComplete before it reads the
 * hits.
 */
package com.aldelix.trainer.model.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.urlasm.UrlAssembler;
import com.aldelix.trainer.model.urlasm.UrlAssemblyRequest;
import com.dalvinia.testsupport.LocalSite;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A search of a recorded testcase looks only where its settings ask.
 */
public class SearchResultTest
{
	@Test(timeout = 30000)
	public void requestHeadersAndResponseBodiesLeaveResponseHeadersOut() throws Exception
	{
		try (LocalSite site = new LocalSite("/a.html"))
		{
			UrlAssemblyRequest recording = new UrlAssemblyRequest();
			recording.addUrl(site.url("/a.html"));
			HTTPTestCase testcase = UrlAssembler.createTestcaseFromURLs(recording);
			// the response has Content-type and Content-length headers; the GET request has none
			SearchSettings settings = new SearchSettings("ontent-");
			settings._search_request_headers = true;
			settings._search_response_body = true;

			CountDownLatch done = new CountDownLatch(1);
			// A one-element array, because the anonymous listener can only write into an
			// effectively final local.
			SearchResult[] result = new SearchResult[1];
			SearchResult.search(testcase, settings, new SearchProgressListener() {
				public void progressUpdate(int complete_transactions, int total_transactions)
				{
				}

				public void searchComplete(SearchResult search)
				{
					result[0] = search;
					done.countDown();
				}
			});
			// await returns false on timeout and fails the test; its 20 s fits inside the 30 s
			// test timeout.
			assertTrue(done.await(20, TimeUnit.SECONDS));

			List<SearchHit> hits = result[0].getHits();
			// An empty hit list passes, since the test only checks that response-header hits are
			// absent.
			for (SearchHit hit : hits)
				assertFalse("no response header is searched", hit instanceof HeaderHit && hit._response);
		}
	}
}
