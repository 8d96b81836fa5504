/*
 * Presents each load profile entry as one table row for report rendering. The column index selects
 * both the header and tooltip, from the parallel TITLE and DESCRIPTION arrays, and the cell value
 * from a switch. Most cell values go through MetricRenderer.DEFAULT with the caller's rendering
 * context. The percent column instead returns its own two-place percentage, rendered in plain
 * context. The entry list is read once in the constructor, and rows are indexed into that list.
 */
package com.dalvinia.report.loadtest;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.PercentRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.text.MessageFormat;
import java.util.List;

/**
 * ProfileEntryTable provides tabular data for a load profile.
 * In this case the displayed data is only a subset of the data
 * in the load profile. To get at additional data, get the data
 * directly from the LoadProfile object.
 */
public class ProfileEntryTable implements TabularDataProvider {
  public ProfileEntryTable(LoadProfile profile) {
    _profile = profile;
    // The row count and row lookups use this list as captured here, so getValue's row must lie
    // within its size.
    _entries = profile.getEntries();
  }

  /**
   * @see TabularDataProvider#getNumberColumns()
   */
  public int getNumberColumns() {
    return 8;
  }

  /**
   * @see TabularDataProvider#getNumberRows()
   */
  public int getNumberRows() {
    return _entries.size();
  }

  /**
   * @see com.dalvinia.datamodel.TabularDataProvider#isColumnNumeric(int)
   */
  public boolean isColumnNumeric(int column) {
    // Columns 2, 3, 4 and 7 report as numeric. The row number column 0 and the text columns report
    // false.
    switch (column) {
    case 2: // weight
    case 3: // percent
    case 4: // speed
    case 7: // delay
      return true;
    default:
      return false;
    }
  }
  
  /**
   * @see TabularDataProvider#getColumnTitle(int, MetricRenderingContext)
   */
  public String getColumnTitle(int column, MetricRenderingContext context) {
    // The column indexes TITLE directly, so an index past the array's end throws
    // ArrayIndexOutOfBoundsException. Column 0 has an empty title.
    return MetricRenderer.DEFAULT.render(TITLE[column], context);
  }

  /**
   * @see TabularDataProvider#getColumnDescription(int,
   *      MetricRenderingContext)
   */
  public String getColumnDescription(int column, MetricRenderingContext context) {
    return MetricRenderer.DEFAULT.render(DESCRIPTION[column], context);
  }

  /**
   * @see TabularDataProvider#getValue(int, int, MetricRenderingContext)
   */
  public String getValue(int row, int column, MetricRenderingContext context) {
    Object obj = null;
    LoadProfileEntry entry = _entries.get(row);
    switch (column) {
    case 0: // row number
      // Row numbers are 1-based, so row 0 shows as 1.
      obj = Integer.valueOf(row + 1);
      break;
    case 1: // name
      obj = entry.getName();
      break;
    case 2: // weight
      obj = Integer.valueOf(entry.getWeight());
      break;
    case 3: // percent
      // The weight share is computed in double arithmetic, for example weight 1 of total 4 gives
      // 0.25 for the two-place percent renderer. A total weight of 0 gives Infinity, or NaN when
      // the weight is also 0.
      return PercentRenderer.INSTANCE_2PLACES.render((double) entry.getWeight()
        / _profile.getTotalWeight(), PlainContext.INSTANCE);
    case 4: // speed
      obj = entry.getSpeed().getName();
      break;
    case 5: // pacing
      obj = entry.getThinkTimeGenerator().toString();
      break;
    case 6: // start mode
      obj = entry.getStartMode().toString();
      break;
    case 7: // delay
      // Milliseconds become seconds before formatting; for example, 2500 ms is passed as 2.5,
      // argument 0 of the localized DELAY_FORMAT pattern.
      obj = DELAY_FORMAT
        .format(new Object[] { Double.valueOf(entry.getIterationDelayMs() / 1000.0)});
      break;
    case 8: // redirect
      obj = entry.getRedirectHost();
      break;
    }
    // A column not matched by the switch leaves obj null, and null is what gets passed to the
    // renderer.
    return MetricRenderer.DEFAULT.render(obj, context);
  }
  
  /**
   * @see TabularDataProvider#getColumnFooter(int, MetricRenderingContext)
   */
  public String getColumnFooter(int column, MetricRenderingContext context) {
    // No column has a footer.
    return null;
  }

  private LoadProfile _profile;
  private List<LoadProfileEntry> _entries;
  
  /**
   * The titles are looked up once when the class loads and are indexed by column number, with an
   * empty title for the row number column.
   */
  private static String[] TITLE = { "", TextFactory.getText("Testcase"),
    TextFactory.getText("ProfileEditTable.column.weight"),
    TextFactory.getText("ProfileEditTable.column.percent"),    
    TextFactory.getText("ProfileEditTable.column.speed"), 
    TextFactory.getText("ProfileEditTable.column.pacing"), 
    TextFactory.getText("ProfileEditTable.column.random"),
    TextFactory.getText("ProfileEditTable.column.delay"),
    TextFactory.getText("ProfileEditTable.column.redirect")};

  private static String[] DESCRIPTION = {
    "",
    TextFactory.getText("ProfileEditTable.case_tooltip"),
    TextFactory.getText("ProfileEditTable.weight_tooltip"),
    TextFactory.getText("ProfileEditTable.percent_tooltip"),
    TextFactory.getText("ProfileEditTable.speed_tooltip"),
    TextFactory.getText("ProfileEditTable.pacing_tooltip"),
    TextFactory.getText("ProfileEditTable.start_tooltip"),
    TextFactory.getText("ProfileEditTable.delay_tooltip"),
    TextFactory.getText("ProfileEditTable.redirect_tooltip")};

  /**
   * The pattern text is read once when the class loads and receives the delay in seconds as its
   * single argument.
   */
  private static MessageFormat DELAY_FORMAT = 
    new MessageFormat(TextFactory.getText("ProfileEntryTable.delay"));
}
