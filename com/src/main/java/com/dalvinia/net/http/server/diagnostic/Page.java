/*
 * Splits a recorded web page into its main transaction at index 0 and the remaining element
 * transactions, each with a usage count that findResponse raises when served.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

class Page
{
    public Page(WebPage page)
    {
        _txn = page.getTransaction(0);
        int page_size = page.getCompositeSize();
        _elements = new PageElement[page_size - 1];
        for (int i = 1; i < page_size; i++)
        {
            HttpTransaction txn = page.getTransaction(i);
            _elements[i - 1] = new PageElement(txn);
        }
    }
    public HttpTransaction _txn;
    public int _usage_count = 0;
    public PageElement[] _elements;
}
