/*
 * Builds a JFreeChart line chart from a chart descriptor and an array of item descriptors.
 * createChart turns each item into its own single-series dataset by walking the samples of the
 * item's metric sets. It gives dataset i the renderer the subclass makes for index i and maps it
 * to the range axis the item names, creating missing axes on demand with tick units chosen from
 * the items' metric renderers. Every sample passes through addSampleToChartSeries, which filters
 * by a control metric, scales the value, and may relax a fixed axis range or drop the percentage
 * flag. Rolling charts register a DataUpdater per series, which destroy releases, and tick unit
 * sets are built once and cached in static fields.
 */
package com.dalvinia.chart;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.BandwidthFormat;
import com.aldelix.util.DurationFormat;
import com.aldelix.util.DurationFormat2;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.NumericMetric;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.DecimalRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.util.SparseArrayList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.RangeType;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.Layer;
import org.jfree.ui.LengthAdjustmentType;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public abstract class LineChart implements WpiChart
{
    /**
     * One descriptor per plotted series. Index i is also the dataset and renderer index in the
     * plot, and each _axis value indexes a four-element array in createChart, so it must lie in 0
     * to 3.
     */
    protected ChartItemDescriptor[] _item;
    protected ChartDescriptor _chart_descriptor;

    public LineChart(ChartDescriptor chart_descriptor, ChartItemDescriptor[] item_descriptors)
    {
        _chart_descriptor = chart_descriptor;
        _item = item_descriptors;
    }

    public ChartDescriptor getChartDescriptor()
    {
        return _chart_descriptor;
    }

    public int getNumberChartItemDescriptors()
    {
        return _item.length;
    }

    public ChartItemDescriptor getChartItemDescriptor(int index)
    {
        return _item[index];
    }

    /**
     * Indicates the number of datasources for this chart.
     *
     * @return the number of datasources
     */
    public int getNumberDatasources()
    {
        return 1;
    }

    /**
     * Returns the largest _decimal_places among the items on the given axis, or 0 when no item
     * uses it; items with 1 and 3 places on axis 0 give 3.
     */
    public int getNumberDecimalPlaces(int axis_index)
    {
        int number_decimal_places = 0;

        for (int i = 0; i < _item.length; i++)
        {
            if (_item[i]._axis == axis_index && _item[i]._decimal_places > number_decimal_places)
            {
                number_decimal_places = _item[i]._decimal_places;
            }
        }

        return number_decimal_places;
    }

    /**
     * Chooses tick units from the renderers of the items on the axis: duration units only if all
     * of them render durations, bandwidth units only if all render bandwidth, then decimal units
     * for the largest DecimalRenderer place count, then whole numbers. If no item maps to the
     * axis, both flags stay true and duration units are returned.
     */
    private TickUnitSource getTickUnits(int axis_index)
    {
        boolean needs_time_tick_units = true;
        boolean needs_bandwidth_tick_units = true;
        int need_max_decimal_places = 0;

        for (int i = 0; i < _item.length; i++)
        {
            ChartItemDescriptor item_descriptor = _item[i];

            if (item_descriptor._axis == axis_index)
            {
                MetricRenderer renderer = item_descriptor._metric_def.getRenderer();

                if (!(renderer instanceof DurationRenderer))
                    needs_time_tick_units = false;
                if (!(renderer instanceof BandwidthRenderer))
                    needs_bandwidth_tick_units = false;
                if (renderer instanceof DecimalRenderer)
                {
                    DecimalRenderer decimal_renderer = (DecimalRenderer) renderer;

                    if (decimal_renderer.getNumberPlaces() > need_max_decimal_places)
                        need_max_decimal_places = decimal_renderer.getNumberPlaces();
                }
            }
        }

        if (needs_time_tick_units)
            return createDurationTickUnits();
        if (needs_bandwidth_tick_units)
            return createBandwidthTickUnits();
        if (need_max_decimal_places > 0)
            return createDecimalTickUnits(need_max_decimal_places);
        return NumberAxis.createIntegerTickUnits();
    }

    protected abstract String getAxisLabel(int axis_index);

    /**
     * Called once per dataset with the item index, which is also the plot's renderer index for
     * that item.
     */
    protected abstract XYItemRenderer createRenderer(int location_index);

    public JFreeChart createChart(Color backgroundColor)
    {
        XYDataset[] datasets = createDatasets();

        // No items means createDatasets returns an empty array, and then no chart is built.
        if (datasets.length == 0)
            return null;

        JFreeChart chart;

        // An elapsed-time x metric gets a time series chart, whose domain axis is later given a
        // duration format; any other metric gets a plain XY chart whose domain axis is labelled
        // with the metric's name.
        if (_chart_descriptor.getXAxisMetric().equals(PredefinedMetricDefinition.ELAPSED_TIME))
        {
            chart = ChartFactory.createTimeSeriesChart
                    (
                            null,
                            null,
                            null,
                            datasets[0],
                            _chart_descriptor.isShowLegend(),
                            true,
                            false
                    );
        }
        else
        {
            chart = ChartFactory.createXYLineChart
                    (
                            null,
                            _chart_descriptor.getXAxisMetric().getName(),
                            null,
                            datasets[0],
                            PlotOrientation.VERTICAL,
                            _chart_descriptor.isShowLegend(),
                            true,
                            false
                    );
        }

        chart.setBackgroundPaint(backgroundColor);

        // getLegend returns null when the descriptor turns the legend off, hence the check.
        LegendTitle legend = chart.getLegend();

        if (legend != null)
        {
            legend.setItemPaint(FONT_COLOR);
            legend.setItemFont(BOLD_FONT);
            legend.setBorder(new BlockBorder(FONT_COLOR));
        }

        XYPlot plot = (XYPlot) chart.getPlot();

        plot.setBackgroundPaint(Color.white);
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);

        // Range axis 0 is created by the chart factory, so it is set up here; the dataset loop
        // below only builds axes that are still missing.
        NumberAxis axis = (NumberAxis) plot.getRangeAxis(0);

        if (_chart_descriptor.getAxes().size() > 0)
        {
            ChartAxisDescriptor axis_descriptor = _chart_descriptor.getAxes().get(0);

            // A fixed range pins the axis to its min and max; otherwise the axis auto-ranges over
            // positive values, optionally forced to include zero.
            if (axis_descriptor.isFixedRange())
            {
                axis.setAutoRange(false);
                axis.setRange(axis_descriptor.getRangeMin(), axis_descriptor.getRangeMax());
            }
            else
            {
                axis.setRangeType(RangeType.POSITIVE);
                axis.setAutoRangeIncludesZero(axis_descriptor.isIncludeZero());
            }
        }
        else
            axis.setRangeType(RangeType.POSITIVE);

        if (_chart_descriptor.isShowAxisLabels())
            axis.setLabel(getAxisLabel(0));

        axis.setStandardTickUnits(getTickUnits(0));
        setAxisAppearance(axis);

        for (MarkerDescriptor marker_descriptor : _chart_descriptor.getMarkers())
        {
            Marker marker = new ValueMarker(marker_descriptor._value.doubleValue());

            marker.setLabelOffsetType(LengthAdjustmentType.EXPAND);

            marker.setPaint(marker_descriptor._color);
            marker.setLabel(marker_descriptor._description);
            // Labels of range markers are anchored at the top left of the marker line, those of
            // domain markers at the top right.
            if (marker_descriptor._y_axis)
            {
                marker.setLabelAnchor(RectangleAnchor.TOP_LEFT);
                marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
            }
            else
            {
                marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
                marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
            }
            // Dashed line of width 1 with dash and gap length 5 and rounded caps and joins.
            marker.setStroke(
                    new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[]{5.0f}, 0.0f));

            if (marker_descriptor._y_axis)
            {

                // The marker is attached to the renderer of the first item whose axis matches the
                // marker's axis, since item, dataset and renderer share one index; with no match
                // it goes to renderer 0.
                int axis_index = 0;
                for (int i = 0; i < _item.length; i++)
                {
                    if (_item[i]._axis == marker_descriptor._yaxis_index)
                    {
                        axis_index = i;
                        break;
                    }
                }

                plot.addRangeMarker(axis_index, marker, Layer.FOREGROUND);
            }
            else
                plot.addDomainMarker(marker);
        }

        org.jfree.chart.axis.ValueAxis domain_axis = plot.getDomainAxis();

        if (_chart_descriptor.getXAxisMetric().equals(PredefinedMetricDefinition.ELAPSED_TIME))
        {
            if (domain_axis instanceof DateAxis)
                ((DateAxis) domain_axis).setDateFormatOverride(new DurationFormat(4));
            else if (domain_axis instanceof NumberAxis)
                ((NumberAxis) domain_axis).setNumberFormatOverride
                        (new DurationFormat2(4));
        }
        else
        {
            // Other x metrics get whole-number tick steps on the domain axis.
            domain_axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        }
        setAxisAppearance(domain_axis);
        boolean[] percentage_axes = {false, false, false, false};
        // Auto range is turned off while datasets and axes are attached and turned back on once
        // they are all in place, unless axis 0 has a fixed range.
        plot.getRangeAxis().setAutoRange(false);

        // Every dataset and its renderer are attached before any range axis is mapped.
        for (int i = 0; i < datasets.length; i++)
        {
            plot.setDataset(i, datasets[i]);
            plot.setRenderer(i, createRenderer(i));
        }
        for (int i = 0; i < datasets.length; i++)
        {
            XYDataset dataset = datasets[i];
            int axis_index = _item[i]._axis;

            // Only the first item that reaches a new axis index configures that axis; later items
            // on the same axis are just mapped to it.
            if (plot.getRangeAxis(axis_index) == null)
            {
                axis = new NumberAxis();
                // A new axis starts with auto range off and turns it on only for a non-fixed range
                // or when the descriptor has no entry for that axis.
                axis.setAutoRange(false);
                axis.setStandardTickUnits(getTickUnits(axis_index));
                if (_chart_descriptor.getAxes().size() > axis_index)
                {
                    ChartAxisDescriptor axis_descriptor = _chart_descriptor.getAxes().get(axis_index);

                    if (axis_descriptor.isFixedRange())
                    {
                        axis.setAutoRange(false);
                        axis.setRange(axis_descriptor.getRangeMin(), axis_descriptor.getRangeMax());
                    }
                    else
                    {
                        axis.setAutoRange(true);
                        axis.setRangeType(RangeType.POSITIVE);
                        axis.setAutoRangeIncludesZero(axis_descriptor.isIncludeZero());
                    }
                }
                else
                {
                    axis.setAutoRange(true);
                    axis.setRangeType(RangeType.POSITIVE);
                }
                plot.setRangeAxis(axis_index, axis, false);

                // Axes 1 and 3 go on the right side of the plot, axes 0 and 2 on the left.
                if (axis_index == 1 || axis_index == 3)
                {
                    plot.setRangeAxisLocation(axis_index, AxisLocation.BOTTOM_OR_RIGHT);
                }
                else
                    plot.setRangeAxisLocation(axis_index, AxisLocation.TOP_OR_LEFT);
                // With axis labels shown, an explicit descriptor label wins over the item's name;
                // with them hidden, the subclass label is still applied when it is not null.
                if (_chart_descriptor.isShowAxisLabels())
                {
                    if (_chart_descriptor.getAxes() != null &&
                            _chart_descriptor.getAxes().size() > axis_index &&
                            _chart_descriptor.getAxes().get(axis_index) != null &&
                            _chart_descriptor.getAxes().get(axis_index).getLabel() != null)
                        axis.setLabel(_chart_descriptor.getAxes().get(axis_index).getLabel());
                    else
                        axis.setLabel(_item[i]._name);
                }
                else
                {
                    String label = getAxisLabel(axis_index);

                    if (label != null)
                        axis.setLabel(label);
                }
            }
            if (!_item[i]._percentage)
                percentage_axes[axis_index] = false;

            setAxisAppearance(plot.getRangeAxis(axis_index));
            // Dataset i is drawn against the axis its item names, so several items can share one
            // axis.
            plot.mapDatasetToRangeAxis(i, axis_index);
        }
        for (int i = 0; i < percentage_axes.length; i++)
        {
            if (percentage_axes[i])
            {
                org.jfree.chart.axis.ValueAxis axis0 = plot.getRangeAxis(i);

                if (axis0 != null)
                    axis0.setRange(0.0, 100.0);
            }
        }
        if (_chart_descriptor.getAxes().size() == 0 || !_chart_descriptor.getAxes().get(0).isFixedRange())
            plot.getRangeAxis().setAutoRange(true);
        return chart;
    }

    /**
     * Paints the label, axis line, tick labels and tick marks in one color, using the bold font
     * for the label and the plain font for tick labels.
     */
    public static void setAxisAppearance(Axis axis, Color c)
    {
        axis.setLabelPaint(c);
        axis.setLabelFont(BOLD_FONT);
        axis.setAxisLinePaint(c);
        axis.setTickLabelPaint(c);
        axis.setTickLabelFont(FONT);
        axis.setTickMarkPaint(c);
    }

    public static void setAxisAppearance(Axis axis)
    {
        setAxisAppearance(axis, FONT_COLOR);
    }

    /**
     * Returns one collection with one series per item, so the array length equals _item.length and
     * index i matches item i.
     */
    private XYDataset[] createDatasets()
    {
        XYSeriesCollection[] result = new XYSeriesCollection[_item.length];

        for (int i = 0; i < _item.length; i++)
        {
            result[i] = new XYSeriesCollection();

            XYSeries series = new XYSeries(_item[i]._name);

            // A rolling chart caps the series length, so XYSeries drops its oldest points once the
            // cap is reached.
            if (_chart_descriptor.isRollingChart())
                series.setMaximumItemCount(_chart_descriptor.getMaxRollingPoints());

            /*
             * Add the samples of all metric sets, index by index, until no set has a sample
             * at the current index.
             */
            for (int j = 0; ; j++)
            {
                int successful_add = 0;

                // Samples are interleaved across sets by index: index 0 of every set, then index
                // 1, and so on; a shorter set stops contributing while the longer ones continue.
                for (IMetricSet set : _item[i]._set)
                {
                    try
                    {
                        // An index past the end of this set's sample list is simply skipped.
                        ISample sample = set.getSampleList().get(j);

                        // Counted before the add, so a sample whose add throws still keeps the
                        // loop going; the exception is swallowed and only that sample is lost.
                        successful_add++;

                        addSampleToChartSeries(this, sample, _item[i], series, true);
                    }
                    catch (Exception e)
                    {
                    }
                }
                if (successful_add == 0)
                    break;
            }

            // Only rolling charts register an updater for new data.
            if (_chart_descriptor.isRollingChart())
                attachListener(series, _item[i]);

            result[i].addSeries(series);
        }

        return result;
    }

    /*
    Adds every detail point of the sample's duration metric. Only the last point of the set passes
    the notify flag on to the series.
     */
    public static void addDetailedDurationsToChartSeries(
            ISample sample,
            ChartItemDescriptor item,
            XYSeries series,
            boolean need_notify)
    {
        DurationDetailMetric detail = (DurationDetailMetric) sample.getMetric(item._y_metric_index);

        if (detail == null)
        {
            // The sample has no detail metric, so there is nothing to add.
            return;
        }

        boolean needed_notify = false;

        // Detail points go straight to addValueToChartSeries, skipping the fixed-range and
        // percentage checks that addSampleToChartSeries applies to plain values.
        for (int i = 0; i < detail.getNumberDetails(); i++)
        {
            int x = detail.getTimestamp(i);
            int y = detail.getDuration(i);

            // With three details this turns true only at i = 2, so only the final point can fire a
            // series change event, and only when the caller asked for one.
            needed_notify |= (i >= detail.getNumberDetails() - 1);

            addValueToChartSeries(sample, item, series, x, y, need_notify && needed_notify);
        }
    }

    /**
     * Adds one sample to the series. A DurationDetailMetric y value is expanded into its detail
     * points; otherwise x must be a Number or NumericMetric, or an IllegalArgumentException is
     * thrown, and y is cast to Number.
     */
    public static void addSampleToChartSeries(
            WpiChart controller,
            ISample sample,
            ChartItemDescriptor item,
            XYSeries series,
            boolean need_notify)
    {
        Object object_y = sample.getMetric(item._y_metric_index);

        if (object_y instanceof DurationDetailMetric)
        {
            addDetailedDurationsToChartSeries(sample, item, series, need_notify);
            return;
        }

        Object object_x = sample.getMetric(item._x_metric_index);
        Number x;

        if (object_x instanceof Number)
            x = (Number) object_x;
        else if (object_x instanceof NumericMetric)
            x = ((NumericMetric) object_x).getValue();
        else
        {
            throw new IllegalArgumentException("The x-axis metric values must be Number or NumericMetric objects.");
        }

        Number y = (Number) object_y;

        if (x == null || y == null)
        {
            /*
             * A missing value is not an error; the sample is skipped.
             */
            return;
        }

        /*
         * If the y-axis has a fixed range and the y-value lies outside it, switch that axis
         * descriptor to auto range.
         */
        try
        {
            // setAutoRange changes the controller's shared axis descriptor, so later createChart
            // calls auto-range that axis. With a fixed range of 0 to 100, y = 120 makes the
            // switch.
            ArrayList<ChartAxisDescriptor> axes = controller.getChartDescriptor().getAxes();

            if (axes.size() > item._axis)
            {
                ChartAxisDescriptor axis = axes.get(item._axis);

                if (axis.isFixedRange() && (y.doubleValue() > axis.getRangeMax() || y.doubleValue() < axis
                        .getRangeMin())) axis.setAutoRange();
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            /*
             * The descriptor has no entry for this axis.
             */
        }
        // A single value outside 0 to 100, such as -1 or 150, clears the item's percentage flag
        // for good.
        if (item._percentage && (y.doubleValue() < 0.0d || y.doubleValue() > 100.0d))
            item._percentage = false;

        addValueToChartSeries(sample, item, series, x, y, need_notify);
    }

    private static void addValueToChartSeries(
            ISample sample,
            ChartItemDescriptor item,
            XYSeries series,
            Number x,
            Number y,
            boolean need_notify)
    {
        // A negative control index turns the check off; otherwise the value is added only when the
        // control metric is present and positive, so a control of 0 or -2 drops it.
        if (item._control_metric_index >= 0)
        {
            Number control = (Number) sample.getMetric(item._control_metric_index);

            if (control == null)
            {
                /*
                 * A missing control value is not an error; the sample is skipped.
                 */
                return;
            }
            if (control.floatValue() <= 0)
            {
                // We will not handle this sample value, as it failed the control metric check.
                return;
            }
        }
        Number value_y = y;

        // Scaling yields a float: y = 250 with scale 0.5 stores 125.0.
        if (item._scale != 1.0f)
            value_y = y.floatValue() * item._scale;
        // With need_notify false the series fires no change event, so many adds can happen before
        // one notification.
        series.add(x, value_y, need_notify);
    }

    /**
     * The listener list is created on first use; each updater is given this chart, the series and
     * its item.
     */
    private void attachListener(XYSeries series, ChartItemDescriptor item)
    {
        if (_listeners == null)
            _listeners = new ArrayList<DataUpdater>();
        synchronized (_listeners)
        {
            _listeners.add(new DataUpdater(this, series, item));
        }
    }

    /**
     * Calls destroy on every registered updater while holding the list's lock; a chart that never
     * registered updaters does nothing.
     */
    public void destroy()
    {
        if (_listeners != null)
        {
            synchronized (_listeners)
            {
                for (DataUpdater updater : _listeners)
                    updater.destroy();
            }
        }
    }

    public Object getModificationLock()
    {
        return _modification_lock;
    }

    /*
    The modification lock is handed out by getModificationLock().
     */
    private Collection<DataUpdater> _listeners = null;
    private final Object _modification_lock = new Object();

    private static final Font FONT = new Font("verdana", Font.PLAIN, 14);
    private static final Font BOLD_FONT = new Font("verdana", Font.BOLD, 14);
    private static final Color FONT_COLOR = new Color(102, 102, 102);
    /**
     * Decimal tick unit sets cached by their number of decimal places.
     */
    private static SparseArrayList<TickUnits> DECIMAL_TICK_UNITS = new SparseArrayList<TickUnits>();

    /**
     * Returns the cached set for the place count or builds it: whole-number steps of 1, 5 and 25
     * times powers of ten with grouping separators, then for each decimal place p the steps 1, 2.5
     * and 5 divided by 10 to the power p.
     */
    private static synchronized TickUnitSource createDecimalTickUnits(int number_decimal_places)
    {
        TickUnits result;

        // A place count that was never stored may throw or give null; both mean the set has not
        // been built yet.
        try
        {
            result = DECIMAL_TICK_UNITS.get(number_decimal_places);
        }
        catch (Exception e)
        {
            result = null;
        }
        if (result != null)
            return result;

        result = new TickUnits();

        DecimalFormat format1 = new DecimalFormat("#,##0");
        DecimalFormat format2 = new DecimalFormat("#,###,##0");
        DecimalFormat format3 = new DecimalFormat("#,###,###,##0");

        result.add(new NumberTickUnit(1, format1));
        result.add(new NumberTickUnit(10, format1));
        result.add(new NumberTickUnit(100, format1));
        result.add(new NumberTickUnit(1000, format1));
        result.add(new NumberTickUnit(10000, format1));
        result.add(new NumberTickUnit(100000, format1));
        result.add(new NumberTickUnit(1000000, format2));
        result.add(new NumberTickUnit(10000000, format2));
        result.add(new NumberTickUnit(100000000, format2));
        result.add(new NumberTickUnit(1000000000, format3));
        result.add(new NumberTickUnit(10000000000L, format3));
        result.add(new NumberTickUnit(100000000000L, format3));
        result.add(new NumberTickUnit(25, format1));
        result.add(new NumberTickUnit(250, format1));
        result.add(new NumberTickUnit(2500, format1));
        result.add(new NumberTickUnit(25000, format1));
        result.add(new NumberTickUnit(250000, format1));
        result.add(new NumberTickUnit(2500000, format2));
        result.add(new NumberTickUnit(25000000, format2));
        result.add(new NumberTickUnit(250000000, format2));
        result.add(new NumberTickUnit(2500000000L, format3));
        result.add(new NumberTickUnit(25000000000L, format3));
        result.add(new NumberTickUnit(250000000000L, format3));
        result.add(new NumberTickUnit(5, format1));
        result.add(new NumberTickUnit(50, format1));
        result.add(new NumberTickUnit(500, format1));
        result.add(new NumberTickUnit(5000, format1));
        result.add(new NumberTickUnit(50000, format1));
        result.add(new NumberTickUnit(500000, format1));
        result.add(new NumberTickUnit(5000000, format2));
        result.add(new NumberTickUnit(50000000, format2));
        result.add(new NumberTickUnit(500000000, format2));
        result.add(new NumberTickUnit(5000000000L, format3));
        result.add(new NumberTickUnit(50000000000L, format3));
        result.add(new NumberTickUnit(500000000000L, format3));

        // Create the formats and tick units based on number of decimal places.
        String format_text;

        // The setting decides whether 0.5 prints as 0.5 or as .5; it is read only when the set for
        // this place count is first built.
        if (SystemProperties.getInstance().isShowLeadingZeroesEnabled())
            format_text = "0.";
        else
            format_text = "#.";

        float unit_1 = 1.0f;
        float unit_25 = 25.0f;
        float unit_5 = 5.0f;

        // For 2 places this adds units 0.1, 2.5 and 0.5 with format #.0, then 0.01, 0.25 and 0.05
        // with #.00 (or 0.0 and 0.00 with leading zeroes).
        for (int i = 1; i <= number_decimal_places; i++)
        {
            format_text += "0";
            DecimalFormat decimal_format = new DecimalFormat(format_text);

            unit_1 /= 10.0f;
            unit_25 /= 10.0f;
            unit_5 /= 10.0f;
            result.add(new NumberTickUnit(unit_1, decimal_format));
            result.add(new NumberTickUnit(unit_25, decimal_format));
            result.add(new NumberTickUnit(unit_5, decimal_format));
        }

        DECIMAL_TICK_UNITS.set(number_decimal_places, result);
        return result;
    }

    /**
     * Built once by createDurationTickUnits and then shared by every chart.
     */
    private static TickUnits DURATION_TICK_UNITS = null;

    /**
     * Each band of step sizes gets its own DurationFormat2 argument only when leading zeroes are
     * disabled; when they are enabled, every step uses the format made with 2. The setting is read
     * on the first call only, as the result is cached.
     */
    private static synchronized TickUnitSource createDurationTickUnits()
    {
        if (DURATION_TICK_UNITS != null)
            return DURATION_TICK_UNITS;

        TickUnits result = new TickUnits();

        DurationFormat2 format = new DurationFormat2(2);

        result.add(new NumberTickUnit(1, format));
        result.add(new NumberTickUnit(2, format));
        result.add(new NumberTickUnit(5, format));

        if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
            format = new DurationFormat2(0);
        result.add(new NumberTickUnit(10, format));
        result.add(new NumberTickUnit(20, format));
        result.add(new NumberTickUnit(50, format));

        if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
            format = new DurationFormat2(5);
        result.add(new NumberTickUnit(100, format));
        result.add(new NumberTickUnit(200, format));
        result.add(new NumberTickUnit(500, format));

        if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
            format = new DurationFormat2(3);
        result.add(new NumberTickUnit(1000, format));
        result.add(new NumberTickUnit(2000, format));
        result.add(new NumberTickUnit(5000, format));
        result.add(new NumberTickUnit(10000, format));
        result.add(new NumberTickUnit(20000, format));
        result.add(new NumberTickUnit(30000, format));

        if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
            format = new DurationFormat2(4);
        result.add(new NumberTickUnit(60000, format));
        result.add(new NumberTickUnit(120000, format));
        result.add(new NumberTickUnit(360000, format));
        result.add(new NumberTickUnit(600000, format));

        if (!SystemProperties.getInstance().isShowLeadingZeroesEnabled())
            format = new DurationFormat2(1);
        result.add(new NumberTickUnit(3600000, format));
        result.add(new NumberTickUnit(12000000, format));
        result.add(new NumberTickUnit(36000000, format));
        result.add(new NumberTickUnit(60000000, format));
        DURATION_TICK_UNITS = result;
        return DURATION_TICK_UNITS;
    }

    private static TickUnits BANDWIDTH_TICK_UNITS = null;

    /**
     * Builds twelve steps, 1, 10 and 100 times each of four bases, and caches them after the first
     * call.
     */
    private static synchronized TickUnitSource createBandwidthTickUnits()
    {
        if (BANDWIDTH_TICK_UNITS != null)
            return BANDWIDTH_TICK_UNITS;

        TickUnits result = new TickUnits();
        boolean convert_to_bits = SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled();
        BandwidthFormat format = new BandwidthFormat(!convert_to_bits);

        // These are the ranges that we support.
        // 1 B to 999 B, 1 KB to 999 KB, 1 MB to 999 MB, 1 GB to 999 GB
        // we will have 3 numbers per range (0-999).
        long base = 1;

        for (int i = 0; i <= 3; i++)
        {
            long start_number = base;

            for (int j = 0; j <= 2; j++)
            {
                result.add(new NumberTickUnit(start_number, format));
                start_number *= 10;
            }
            // Bases grow by 1000 when bytes are shown as bits and by 1024 otherwise, so the byte
            // steps run 1, 10, 100, 1024, 10240, 102400, 1048576 and on.
            if (convert_to_bits)
                base *= 1000;
            else
                base <<= 10;
        }
        BANDWIDTH_TICK_UNITS = result;
        return BANDWIDTH_TICK_UNITS;
    }
}
