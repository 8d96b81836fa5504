/*
 * Wraps load-test errors for report display and builds the display list from a test result.
 * createErrorList applies the result's analysis settings: it caps the number of entries shown and,
 * when duplicate hiding is enabled, merges errors with the same key into one entry whose count
 * grows. Each entry picks a title, description and elapsed-time text from its underlying error.
 */
package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ErrorModel {
 
  public ErrorModel(com.aldelix.util.Error error, LoadtestResult result) {
    _error = error;
    _result = result;
  }
  
  /**
   * -1 marks an entry that was never merged. The first duplicate sets the count to 2, the original
   * plus one copy, and later duplicates add one each.
   */
  public void incrementCount() {
    if(_count == -1) {
      _count = 2;
    } else {
      _count++;
    }
  }
  
  public long getTime() {
    return _error.getTime();
  }
  
  public int getCount() {
    return _count;
  }
  
  /**
   * Example: with a count of 2, the text gets " (1 " plus the looked-up text for "times" plus ")".
   * An unmerged entry at -1 gets no suffix.
   */
  public String getTimeNoHTML() {
    String s = DateUtil.toElapsedTimeString(_error.getTime(), 1);
    if(_count > 0) {
      s += " (" + (_count-1) + " " + TextFactory.getText("times") + ")";
    }
    return s;
  }
  
  /**
   * The long description is preferred; the short one is used only when the long one is null or
   * empty.
   */
  public String getDescription() {
    String detail = _error.getLongDescription();
    if(detail == null || detail.length() < 1) {
      return _error.getDescription();
    } else {
      return detail;
    }
  }
  
  /**
   * For playback errors, the transaction title is used, falling back to the URL when the title is
   * null or empty. Other errors have no title.
   */
  public String getTitle() {
    if(_error instanceof PlaybackError) {
      final PlaybackError pberr = (PlaybackError) _error;
      String title = pberr.getTxnTitle(_result);
      if(title == null || title.length() == 0) {
        title = pberr.getURL(_result);
      } 
      return title;
    } else {
      return "";
    }
  }
  
  private com.aldelix.util.Error _error;
  private LoadtestResult _result;
  private int _count = -1;

  public static List<ErrorModel> createErrorList(LoadtestResult result) {
    List<ErrorModel> errors = new ArrayList<ErrorModel>();
    int count = 0;
    
    // Without a display limit, the cap is Integer.MAX_VALUE, which in effect means no cap.
    int limit = Integer.MAX_VALUE;
    LoadtestAnalysisSettings this_las = result.getAnalysisSettings();
    if(this_las.isLimitDisplayedErrors()) {
      limit = this_las.getLimitErrorDisplay();
    }
    
    HashMap<String,ErrorModel> errormap = null;
    if(this_las.isHideDuplicateErrors()) {
      errormap = new HashMap<String,ErrorModel>();
    }
    
    // The limit counts distinct entries added, not raw errors. Example: with limit 2 and errors A,
    // A, B, C, A is added, the second A raises its count to 2, B is added, and the loop stops
    // before C.
    for (Iterator iter = result.getErrors().iterator(); iter.hasNext()
        && count < limit;) {
      com.aldelix.util.Error error = (com.aldelix.util.Error) iter
          .next();
      if(this_las.isHideDuplicateErrors() && errormap != null) {
        String key;
        // Playback errors are treated as duplicates only when both description and URL match.
        // Other errors are matched by description alone.
        if(error instanceof PlaybackError) {
          PlaybackError pberr = (PlaybackError) error;
          key = pberr.getDescription() + pberr.getURL(result);
        } else {
          key = error.getDescription();
        }
        ErrorModel existing = errormap.get(key); 
        if(existing == null) {
          existing = new ErrorModel(error, result);
          errormap.put(key, existing);
          errors.add(existing);
          count++;
        } else {
          existing.incrementCount();
        }
      } else {
        errors.add(new ErrorModel(error, result));
        count++;
      }
    }
    return errors;
  }
}
