package com.dalvinia.report.testcase;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.report.loadtest.ErrorModel;
import com.dalvinia.report.testcase2.PageAnalysisFacade;
import com.dalvinia.report.testcase2.TestcaseAnalysisFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Report model for one test case or one replay; the trend and replay lists always refer to the
 * original recording so both forms show the same table.
 */
public class TestcaseReportModel {
    /**
     * Constructor
     */
    public TestcaseReportModel(HTTPTestCase testcase) {
        _testcase = testcase;
        _replay = null;
    }
    
    /**
     * Constructor
     * @param replay
     */
    public TestcaseReportModel(HTTPTestCaseReplay replay) {
        _replay = replay;
        // For a replay, _testcase is the replayed test case, while the original is reached through
        // getParent().
        _testcase = _replay.getTestcase();
    }
    
    /**
     * Get testcase object for this report
     * @return
     */
    public HTTPTestCase getTestcase() {
        return _testcase;
    }
    
    // general
    /**
     * Get testcase name.
     * @return
     */
    public String getName() {
    	return _testcase.getName();
    }
    
    /**
     * Get testcase parent name
     * @return
     */
    public String getParentName() {
        return _replay == null ? null : _replay.getParent().getName();
    }
    
    /**
     * Is this report for a replay?
     * @return
     */
    public boolean isReplay() {
        return _replay == null ? false : true;
    }
    
    /**
     * Get total duration of the testcase.
     * @return
     */
    public String getTotalDuration() {
    	return _testcase.getDurationString();
    }
    
    /**
     * Get number of pages in a HTTP testcase.
     * @return
     */
    public String getNumberPages() {
    	return NumberUtil.formatInteger(_testcase.getCompositeSize());
    }
    
    /**
     * Get number of errors.
     * @return
     */
    public String getNumberErrors() {
        return NumberUtil.formatInteger(getErrors().size());
    }    
    
    /**
     * Get total number of transactions.
     * @return
     */
    public String getNumberTransactions() {
        return NumberUtil.formatInteger(_testcase.getNumHits());
    }

    /**
     * Get total number of images.
     * @return
     */
    public String getNumberImages() {
        return NumberUtil.formatInteger(calculateNumberImages());
    }
    
    /**
     * Calculate total number of images.
     * @return
     */
    public long calculateNumberImages() {
        // -1 marks the count as not yet computed; the result is cached after the first
        // enumeration.
        if (_number_images >= 0) {
            return _number_images;
        }
        ImageCounter counter = new ImageCounter();
        TestCaseEnumerator enumerator = new TestCaseEnumerator(_testcase, counter);
        enumerator.enumerate();
        _number_images = counter._count;
        return _number_images;
    }

    /**
     * Get total size.
     * @return
     */
    public String getTotalSize() {
        return NumberUtil.formatBytes(_testcase.getSize());
    }
    
    /**
     * get average page size
     * @return
     */
    public String getAveragePageSize() {
        // Divides by the page count; with no pages the float division gives NaN rather than
        // throwing.
        return NumberUtil.formatBytes((float)_testcase.getSize()/_testcase.getCompositeSize());
    }
    
    /**
     * Get total size of images.
     * @return
     */
    public String getTotalImageSize() {
        return NumberUtil.formatBytes(calculateTotalImageSize());
    }
    
    /**
     * Calculate total size of images.
     * @return
     */
    public long calculateTotalImageSize() {
        if (_total_image_size >= 0) {
            return _total_image_size;
        }
        ImageTotalSizeCalculator counter = new ImageTotalSizeCalculator();
        TestCaseEnumerator enumerator = new TestCaseEnumerator(_testcase, counter);
        enumerator.enumerate();
        _total_image_size = counter._size;
        return _total_image_size;
    }    
    
    /**
     * Get average size of an image.
     * @return
     */
    public String getAverageImageSize() {
        long images = calculateNumberImages();
        // Guards the zero-image case, which would otherwise give NaN.
        float average = images == 0 ? 0 : (float)calculateTotalImageSize()/images;
        return NumberUtil.formatBytes(average);
    }

    /**
     * Update according to settings change
     */
    public void settingsUpdated() {
    }     
    
    /**
     * Analysis facade for testcase.
     * @return
     */
    public TestcaseAnalysisFacade getTestcaseAnalysisFacade() {
        // A new facade is created on each call, unlike the cached lists below.
        return TestcaseAnalysisFacade.createAnalysisFacade(_testcase);
    }
    
    /**
     * Get page Analysis facades
     * @return
     */
    public List<PageAnalysisFacade> getPageAnalysisFacades() {
        if (_page_analyses == null) {
            _page_analyses = new ArrayList<PageAnalysisFacade>(_testcase.getNumberPages());
            // Uses getNumberPages()/getPage(), whereas getPages() walks children with
            // getCompositeSize()/childAt().
            for (int i=0; i<_testcase.getNumberPages(); i++) {
                WebPage page = _testcase.getPage(i);
                _page_analyses.add(new PageAnalysisFacade(_testcase, page));
            }
        }
        return _page_analyses;
    }

    /**
     * Get pages
     * @return
     */
    public List<PageModel> getPages() {
        if (_pages == null) {
            _pages = new ArrayList<PageModel>();
            for (int i=0; i<_testcase.getCompositeSize(); i++) {
                _pages.add(new PageModel(_testcase, (WebPage)_testcase.childAt(i), i));
            }          
        }

        return _pages;
    }
    
    /**
     * Get number of replays
     * @return
     */
    public int getNumberReplays() {
        return _replay == null ? _testcase.getNumberReplays() : _replay.getParent().getNumberReplays(); 
    }
    
    /**
     * Get sorted list of replay numbers
     * @return
     */
    public List<Integer> getReplayNumbers() {
        HTTPTestCase original = _replay == null ? _testcase : _replay.getParent();
        // One more than the replay count so the list covers the original as 0 followed by replays
        // 1..n.
        int number = original.getNumberReplays() + 1;
        List<Integer> list = new ArrayList<Integer>(number);        
        for (int i=0; i<number; i++) {
            list.add(i);
        }
        return list;
    }
    
    /**
     * Get list of replays. Used to form a table header where one column is a replay.
     * @return
     */
    public List<ReplayModel> getReplays() {
        if (_replays == null) {
            HTTPTestCase original = _replay == null ? _testcase : _replay.getParent();
            ArrayList<ReplayModel> list = new ArrayList<ReplayModel>(original.getNumberReplays()+1);
            // add original testcase
            list.add(new ReplayModel(original, 0));
            // add replay testcases
            for (int i=0; i<original.getNumberReplays(); i++) {
                list.add(new ReplayModel(original.getReplay(i), i+1));
            }
            _replays = list;
        }
        return _replays;
    }
    
    /**
     * Get page duration for all replays. (one model includes data for all replays)
     * @return
     */
    public List<ReplayPageTrendModel> getPageDurationTrend() {
        if (_duration_trend == null) {
            HTTPTestCase original = _replay == null ? _testcase : _replay.getParent();
            _duration_trend = new ArrayList<ReplayPageTrendModel>();
            for (int i=0; i<original.getCompositeSize(); i++) {
                _duration_trend.add(new ReplayPageTrendModel(original, ReplayPageTrendModel.TREND_DURATION, i));
            }
        }
        return _duration_trend;
    }

    /**
     * Get page size for all replays. (one model includes data for all replays)
     * @return
     */
    public List<ReplayPageTrendModel> getPageSizeTrend() {
        if (_size_trend == null) {
            HTTPTestCase original = _replay == null ? _testcase : _replay.getParent();
            _size_trend = new ArrayList<ReplayPageTrendModel>();
            for (int i=0; i<original.getCompositeSize(); i++) {
                _size_trend.add(new ReplayPageTrendModel(original, ReplayPageTrendModel.TREND_SIZE, i));
            }
        }
        return _size_trend;
    }
    
    /**
     * Get errors
     * @return
     */
    public List<Object> getErrors() {
        if (_errors == null) {
            _errors = new ArrayList<Object>();
            // A replay takes its errors from its result; the original instead collects every
            // transaction that has an error.
            if (isReplay()) {
                for (ErrorModel error : ErrorModel.createErrorList(_replay.getResult())) {
                    _errors.add(error);
                }                
            } else {
                TestCaseEnumerationAdapter listener = new TestCaseEnumerationAdapter() {
                    @Override
                    public void transaction(HttpTransaction txn, int idx) {
                        if (txn.getError() != null) {
                            _errors.add(new TestcaseErrorModel(_testcase, txn));
                        }                        
                    }                    
                };
                TestCaseEnumerator enumerator = new TestCaseEnumerator(_testcase, listener);
                enumerator.enumerate();                
            }
        }
        return _errors;
    }

    // data members
    private HTTPTestCase _testcase;
    private HTTPTestCaseReplay _replay;
    private List<PageAnalysisFacade> _page_analyses;
    
    /**
     * -1 means not yet computed; real totals are never negative.
     */
    private long _total_image_size = -1;
    private long _number_images = -1;
    private List<PageModel> _pages = null;
    private List<ReplayModel> _replays = null;
    private List<ReplayPageTrendModel> _duration_trend = null;
    private List<ReplayPageTrendModel> _size_trend = null;
    private List<Object> _errors = null;
}
