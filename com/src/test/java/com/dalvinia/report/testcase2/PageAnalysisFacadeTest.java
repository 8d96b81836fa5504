package com.dalvinia.report.testcase2;

import static org.junit.Assert.assertEquals;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import org.junit.Test;

/**
 * The per-page table of a testcase report, one row per transaction of the page.
 */
public class PageAnalysisFacadeTest
{
	/**
	 * A transaction that got no response, as after a connection failure, still gets its row.
	 */
	@Test
	public void transactionWithoutResponseHasARow()
	{
		// Only a title is set and no response, as after a connection failure.
		HttpTransaction txn = new HttpTransaction();
		txn.setTitle("Home");
		WebPage page = new WebPage(txn);
		HTTPTestCase testcase = new HTTPTestCase("case");
		testcase.add(page);

		PageAnalysisFacade facade = new PageAnalysisFacade(testcase, page);
		assertEquals(1, facade.getTableModel().getNumberRows());
	}
}
