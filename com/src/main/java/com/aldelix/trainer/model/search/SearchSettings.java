package com.aldelix.trainer.model.search;

/**
 *         <p/>
 *         This class defines the search parameters for an upcoming HTTP search.
 */
public class SearchSettings
{
    /**
     * Constructor
     *
     * @param search_text The text to search for.
     */
    public SearchSettings(String search_text)
    {
        // With this constructor every location flag keeps its default of false, so the settings
        // match nothing until a caller turns some flag on.
        _search_text = search_text;
    }

    /**
     * Constructor
     *
     * @param search_text   The text to search for.
     * @param all_locations Whether or not to search all possible locations for matching text.
     */
    public SearchSettings(String search_text, boolean all_locations)
    {
        _search_text = search_text;

        // When all_locations is false, every flag stays false, the same as with the one-argument
        // constructor.
        if (all_locations)
        {
            _search_request_body = true;
            _search_response_body = true;

            _search_request_headers = true;
            _search_response_headers = true;

            _search_cookies = true;

            // URLs are checked in the same operation as request headers, so this flag is set here
            // alongside the header flags.
            _search_urls = true;
        }
    }

    /**
     * The text to search for.
     */
    public String _search_text;

    /**
     * Should this search look in HTTP request bodies?
     */
    public boolean _search_request_body;

    /**
     * Should this search look in HTTP response bodies?
     */
    public boolean _search_response_body;

    /**
     * Should this search look in HTTP request headers?
     * (This does not include cookies).
     */
    public boolean _search_request_headers;

    /**
     * Should this search look in HTTP response headers?
     * (This does not include cookies).
     */
    public boolean _search_response_headers;

    /**
     * Should this search look in cookie headers (request and response)?
     */
    public boolean _search_cookies;

    /**
     * Should this search look in URLs?
     * Note: URLs are checked in the same operation as request headers.
     */
    public boolean _search_urls;
}
