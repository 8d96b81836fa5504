package com.dalvinia.report.testcase;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.NumberUtil;
import com.dalvinia.chart.WpiChartFactory;

/**
 * Model of page performance trends for replays. Used for form a table where one column is page names and other columns are replay durations or sizes.
 */
public class ReplayPageTrendModel {
    /**
     * Constructor
     * @param testcase original testcase
     * @param trend type (duration or size?)
     * @param page index
     */
    public ReplayPageTrendModel(HTTPTestCase testcase, int trend_type, int page_index) {
        _testcase = testcase;
        _trend_type = trend_type;
        _page_index = page_index;
    }
    
    /**
     * Get color of the trend
     * @return
     */
    public String getColor() {
        return WpiChartFactory.getDefaultColorHtmlCode(_page_index);
    }
    
    /**
     * Get page name
     * @return
     */
    public String getPageName() {
        // Page names always come from the original test case, even when values are read from
        // replays.
        return _testcase.getTitle((WebPage)_testcase.childAt(_page_index));
    }
    
    /**
     * Get page value
     * @param replay index (0 for the original test case, 1+ for replay)
     * @return
     */
    public String getValue(int replay) {
        try {
            if (_trend_type == TREND_DURATION) {
                // Durations are left as raw numbers while sizes are formatted as integers.
                return Long.toString(getValueLong(replay));
            } else {
                return NumberUtil.formatInteger(getValueLong(replay));
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // replay or page not available
            return "";
        }
        
    }
    
    /**
     * Get value. Same as getValue(int) but returns &nbsp; instead of empty string.
     * @param replay
     * @return
     */
    public String getValueTC(int replay) {
        String val = getValue(replay);
        if (val.length() == 0) {
            // An empty cell becomes a non-breaking space so the HTML table keeps its cell
            // rendered.
            val = "&nbsp;";
        }
        return val;
    }
    
    /**
     * Get value
     * @param replay index
     * @return
     */
    public long getValueLong(int replay) {
        HTTPTestCase tc;
        if (replay == 0) {
            tc = _testcase;
        } else {
            tc = _testcase.getReplay(replay-1).getTestcase();
        }
        // Throws ArrayIndexOutOfBoundsException when the page index is beyond this test case's
        // pages; getValue() relies on that.
        WebPage page = (WebPage)tc.childAt(_page_index);
        if (_trend_type == TREND_DURATION) {
            return page.getDuration();
        } else {
            return page.getTotalSize();
        }
    }

    private HTTPTestCase _testcase;
    private int _trend_type;
    private int _page_index;
    
    /**
     * Any value other than TREND_DURATION is treated as a size trend.
     */
    public static final int TREND_DURATION = 1;
    public static final int TREND_SIZE = 2;
}
