package com.aldelix.trainer.model.urlasm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Request for the URLAssembler to create a testcase.
 * 
 */
public class UrlAssemblyRequest implements Iterable<URL> {

    private List<URL> _urls = new ArrayList<URL>();

    public UrlAssemblyRequest() {

    }

    /**
     * Add a URL to the request.
     * 
     * @param spec
     * @return this request
     * @throws MalformedURLException
     */
    public UrlAssemblyRequest addUrl(String spec) throws MalformedURLException {
        //trim whitespace
        String str = spec.trim();
        // Throws MalformedURLException for a bad spec; URLs added before it stay in the list.
        URL url = new URL(str);
        _urls.add(url);
        return this;
    }

    /**
     * Add a list of urls.
     * 
     * @param urls Each line is a URL string.
     * @return this request
     * @throws MalformedURLException
     */
    public UrlAssemblyRequest addUrlList(String urls) throws MalformedURLException {
        // Any run of CR and LF characters counts as one separator, so CRLF endings and blank lines
        // produce no empty entries.
        String[] lines = urls.split("[\\n\\r]++");
        for (String line : lines) {
            String str = line.trim();
            // Lines that are only whitespace are skipped instead of failing URL parsing.
            if (str.isEmpty() == false) {
                addUrl(str);
            }
        }
        return this;
    }

    @Override
    public Iterator<URL> iterator() {
        // Iteration follows insertion order, which becomes the page order of the testcase.
        return _urls.iterator();
    }

}
