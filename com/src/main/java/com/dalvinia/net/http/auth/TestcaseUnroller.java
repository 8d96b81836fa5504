/*
 * Flattens a test case by walking its transactions and, for each one that carries intercepted
 * transactions, inserting those into the same page right after it, in their list order, then
 * removing the original.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.List;

public class TestcaseUnroller
{
	/** Replaces each transaction that has intercepted transactions with those intercepted transactions.
	 */
	public static void unroll(HTTPTestCase testcase)
	{ TransactionIterator it = new TransactionIterator(testcase);
	  for(it.seekToBeginningOfTestcase(); it.next(); )
	  { List<HttpTransaction> li = it.getTransaction().getInterceptedTransactions();
	    if(li==null || li.isEmpty())
	      continue;
	    WebPage page = it.getPage();
	    int txn_index = it.getCursor().txn_index;
	    for(HttpTransaction txn : li)
	      page.add(new CompositeWrapper(txn), ++txn_index);
	    it.remove();
	  }
	}
}
