package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 *         <p/>
 *         UrlHit is a type of search hit that denotes
 *         a request that matched a search criteria by
 *         virtue of its URL.
 */
public class UrlHit extends SearchHit
{
    /**
     * Constructor
     *
     * @param container     The WebPage containing this hit.
     * @param request       The HTTP request that matched the search criteria.
     * @param url           The URL that matched the search criteria.
     * @param request_index The index of <tt>request</tt> within its WebPage.
     */
    public UrlHit(WebPage container, HttpTransaction request, String url, int request_index)
    {
        // Construct the SearchHit.
        super(container, request, false);

        // Store the incoming information
        _url = url;
        // The index is kept both for the hit's display text and as an argument to trimForDisplay.
        _index = request_index;
    }

    /**
     * Overrides SearchHit.getDisplaySnippet.
     *
     * @see SearchHit#getDisplaySnippet
     */
    public void getDisplaySnippet(int max_length, StringBuffer output)
    {
        // Get a display string for the URL
        String display_url = trimForDisplay(_url, _index, max_length);

        // Determine whatever snippet we will eventually give back.
        String snippet = TextFactory.getText("UrlHit.request", new Object[]{Integer.valueOf(_index), display_url});

        // Return our snippet
        output.append(snippet);
    }

    /**
     * The URL that matched the search criteria.
     */
    private String _url;

    /**
     * The index of this request within its WebPage.
     */
    private int _index;
}
