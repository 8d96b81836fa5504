package com.dalvinia.report.builder;

import static org.junit.Assert.assertEquals;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.report.testcase2.PageAnalysisFacade;

import org.junit.Test;

/**
 * The resources that the sections of a report register, such as the exports of their tables.
 */
public class ReportResourceManagerTest
{
	/**
	 * Two sections export a table under the name "export"; when the second section is shown again,
	 * its export keeps its ID instead of being added once more.
	 */
	@Test
	public void aSecondExportOfTheSameNameKeepsItsIdWhenRegisteredAgain()
	{
		HTTPTestCase testcase = new HTTPTestCase("case");
		WebPage home = page("Home");
		WebPage cart = page("Cart");
		testcase.add(home);
		testcase.add(cart);
		MetricSetTabularModel home_table = new PageAnalysisFacade(testcase, home).getTableModel();
		MetricSetTabularModel cart_table = new PageAnalysisFacade(testcase, cart).getTableModel();

		ReportResourceManager manager = new ReportResourceManager();
		manager.registerResource(new ExportResource(null, "export", home_table));
		String id = manager.registerResource(new ExportResource(null, "export", cart_table));
		assertEquals(id, manager.registerResource(new ExportResource(null, "export", cart_table)));
		assertEquals(2, manager.getNumberResources());
	}

	private static WebPage page(String title)
	{
		HttpTransaction txn = new HttpTransaction();
		txn.setTitle(title);
		return new WebPage(txn);
	}
}
