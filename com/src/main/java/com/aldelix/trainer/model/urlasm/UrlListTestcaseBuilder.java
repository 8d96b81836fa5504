/*
 * Builds, post-processes and stores a testcase from URLs given either as an array or as one
 * newline-separated string. build feeds the URLs into a UrlAssemblyRequest and lets UrlAssembler
 * fetch them. It then gives every page a think time, a status-code validator and a response-size
 * validator before naming the testcase and adding it to the repository.
 */
package com.aldelix.trainer.model.urlasm;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.SizeValidator;
import com.dalvinia.net.http.validator.global.StatusCodeValidationRule;
import com.dalvinia.repository.Repository;

import java.net.MalformedURLException;

/**
 * Builds a testcase from a list of urls.
 * 
 */
public class UrlListTestcaseBuilder {

    private static final long DEFAULT_THINK_TIME = 10000;

    private Repository _repository;
    private String _name;
    private String[] _url_list = null;
    private String _urls = null;

    public UrlListTestcaseBuilder(Repository repository, String name, String[] urlList) {
        _repository = repository;
        _name = name;
        _url_list = urlList;
    }

    public UrlListTestcaseBuilder(Repository repository, String name, String urls) {
        _repository = repository;
        _name = name;
        _urls = urls;
    }

    public HTTPTestCase build() throws MalformedURLException {
        UrlAssemblyRequest request = new UrlAssemblyRequest();
        // Each constructor sets only one of the two URL sources; a string source is split into
        // lines and blank lines are skipped.
        if (_urls == null) {
            for (String url : _url_list) {
                request.addUrl(url);
            }
        } else {
            request.addUrlList(_urls);
        }
        HTTPTestCase httptc = UrlAssembler.createTestcaseFromURLs(request);
        StatusCodeValidationRule status_rule = new StatusCodeValidationRule();
        //post-process the testcase
        for (WebPage webPage : httptc.getWebPages()) {
            //10sec thinktime
            webPage.setTimeDelay(DEFAULT_THINK_TIME);
            // Each page from UrlAssembler holds exactly one transaction, so index 0 is the fetched
            // URL.
            HttpTransaction trx = webPage.getTransactions().get(0);
            //validate the status code
            trx.getValidators().addActor(status_rule.getValidatorFor(trx));
            //content length +/- 5%
            int contentLength = trx.getResponse().getContentLength();
            // Both bounds are truncated to int: a 1000-byte response gives 950 to 1050, and a
            // 1001-byte one gives 950 to 1051.
            SizeValidator sizeValidator = new SizeValidator((int) (contentLength * 0.95), (int) (contentLength * 1.05));

            trx.getValidators().addValidator(sizeValidator);
        }
        httptc.setName(_name);
        //store in the repository
        _repository.addTestcase(httptc);
        return httptc;
    }

}
