/*
 * Singleton chain of title extractors tried in order: the HTML title, the Content-Disposition
 * filename, then a title built from the request URL. extractTitle returns the first non-empty
 * result, skipping null entries and logging and ignoring runtime exceptions from any extractor.
 * The list is a CopyOnWriteArrayList, so setHtmlTitleExtractor can swap the first slot while other
 * threads iterate.
 */
package com.dalvinia.net.http.naming;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpTitleExtractors implements HttpTitleExtractor
{
    private final List<HttpTitleExtractor> _titlers;

    private HttpTitleExtractors()
    {
        HttpTitleExtractor htmlTitler;
        try
        {
            htmlTitler = new InnerHtmlTitleExtractor();
        }
        catch(RuntimeException ex)
        {
            Debug.log.out("HttpTitleExtractors: Unable to initialize html title extractor", ex);
            // A failed HTML extractor leaves a null in slot 0; extractTitle skips it, and
            // setHtmlTitleExtractor can still fill it later.
            htmlTitler = null;
        }

        _titlers = new CopyOnWriteArrayList<HttpTitleExtractor>(new HttpTitleExtractor[] {
            htmlTitler,
            new FileDownloadTitler(),
            new RequestTitleGenerator() });
    }

    @Override
    public String extractTitle(HttpTransaction txn, boolean pageTitle)
    {
        // Finds the first title used by a title extractor
        // Failures of individual titlers do not abort the title search
        String title = null;
        Iterator<HttpTitleExtractor> it = _titlers.iterator();
        // Stops at the first non-null, non-empty title; if none succeeds, the last result is
        // returned, which may be null or empty.
        while((title == null || title.length() == 0) && it.hasNext())
        {
            HttpTitleExtractor titler = it.next();
            if(titler != null)
            {
                try { title = titler.extractTitle(txn, pageTitle); }
                catch(RuntimeException ex) { Debug.log.out("HttpTitleExtractors.extractTitle - title extractor failed", ex); }
            }
        }
        return title;
    }


    public static HttpTitleExtractor getTitleExtractor()
    {
        return INSTANCE;
    }

    /**
     * Set custom html title extractor.
     */
    public static void setHtmlTitleExtractor(HttpTitleExtractor htmlTitleExtractor){
        INSTANCE._titlers.set(0, htmlTitleExtractor);
    }


    private static final HttpTitleExtractors INSTANCE = new HttpTitleExtractors();
}
