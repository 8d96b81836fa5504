package com.dalvinia.report.testcase;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.http.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Page model. Mainly used for dsplaying data on a report.
 */
public class PageModel {
    /**
     * Constructor.
     * @param testcase
     * @param page
     * @param index
     */
    public PageModel(HTTPTestCase testcase, WebPage page, int index) {
        _testcase = testcase;
        _page = page;
        _index = index;
    }
    
    /**
     * Get page index
     * @return
     */
    public int getIndex() {
        return _index;
    }
    
    /**
     * Get page title
     * @return
     */
    public String getTitle() {
        return _testcase.getTitle(_page);
    }
    
    /**
     * Get total size of the page
     * @return
     */
    public String getTotalSize() {
        // Formatted total of the page and everything loaded with it, unlike getPageSize() which
        // covers only the main page transaction.
        return NumberUtil.formatBytes(_page.getSize());
    }
    
    /**
     * Get total size of the page. For sorting purpose.
     * @return
     */
    public long getTotalSizeLong() {
        return _page.getSize();
    }
    
    /**
     * Get page load duration
     * @return
     */
    public String getDuration() {
        return DateUtil.toDurationString(_page.getDuration(),2);
    }
    
    /**
     * Get page load duration. For sorting purpose.
     * @return
     */
    public long getDurationValue() {
        return _page.getDuration();
    }
    
    /**
     * Get page status
     * @return
     */
    public int getStatus() {
        // Status of the transaction chosen by findPageTransaction(), not of the resources loaded
        // with it.
        // Returns 0 when that transaction has no response, such as after a network failure.
        HttpResponse response = _page.getTransaction(_page.findPageTransaction()).getResponse();
        return response == null ? 0 : response.getStatusLine().getStatusCode();
    }
    
    /**
     * Get number of URLs loaded to display the page
     * @return
     */
    public int getNumberUrls() {
        return _page.getCompositeSize();
    }
    
    /**
     * Get page size
     * @return
     */
    public String getPageSize() {
        return NumberUtil.formatBytes(getPageSizeLong());
    }

    /**
     * Get page size as a long number
     * @return
     */
    public long getPageSizeLong() {
        return _page.getTransaction(_page.findPageTransaction()).getMetrics().getSize();
    }
    
    
    /**
     * Get think time after the page load
     */
    public String getThinkTime() {
        return DateUtil.toDurationString(_page.getTimeDelay(),2);
    }
    
    /**
     * Get think time after the page load. For sorting purpose.
     * @return
     */
    public long getThinkTimeValue() {
        return _page.getTimeDelay();
    }
    
    /**
     * Get list of transactions for the page
     * @return
     */
    public List<TransactionModel> getTransactions() {
        // Built on first call and cached, so later changes to the page are not reflected.
        if (_txns == null) {
            _txns = new ArrayList<TransactionModel>();
            for (int i=0; i<_page.getCompositeSize(); i++) {
                _txns.add(new TransactionModel(_testcase, _page.getTransaction(i)));
            }
        }
        return _txns;
    }
    
    private HTTPTestCase _testcase;
    private WebPage _page;
    private int _index;
    private List<TransactionModel> _txns;
}
