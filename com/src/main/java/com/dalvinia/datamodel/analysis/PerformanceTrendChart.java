package com.dalvinia.datamodel.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.PropertyMap;

/**
 * The chart model for the performance trend of a testcase.  It has
 * all of the configuration parameters and datasources needed to
 * draw a chart on a panel.  
 */
public class PerformanceTrendChart implements ChartModel
	{
	// PerformanceTrendChart.CONSTRUCT
	public PerformanceTrendChart(int type, PropertyMap propertyMap, HTTPTestCase testcase)
		{
		// The type must be set before initializeProperties, which switches on it.
		_type = type;
		_testcase = testcase;
		initializeProperties(propertyMap);
		// The datasource is built after the labels, with the same type and map.
		_datasource =  new PerformanceTrendDatasource(_type, propertyMap, testcase);
		}

	// String.GETSHORTNAME
	/**
	 * This returns a short name that identifies the chart.
	 * @return
	 */
	public String getShortName()
		{
		// Any type other than TYPE_DURATION is named as a size chart here.
		if (_type == TYPE_DURATION)
			{
			return(_testcase.getName() + TextFactory.getText("PerformanceTrendChart.name.short.duration"));
			}
		else
			{
			return(_testcase.getName() + TextFactory.getText("PerformanceTrendChart.name.short.size"));
			}
		}
	
	// String.GETLONGNAME
	/**
	 * This returns a long description that describes the chart.
	 * @return
	 */
	public String getLongName()
		{
		if (_type == TYPE_DURATION)
			{
			return(TextFactory.getText("PerformanceTrendChart.name.long.duration") + " " + _testcase.getName());
			}
		else
			{
			return(TextFactory.getText("PerformanceTrendChart.name.long.size") + " " + _testcase.getName());
			}
		}
	
	// String.GETTITLE
	/**
	 * This returns a title of the chart suitable for putting on the chart.
	 * @return
	 */
	public String getTitle()
		{
		return(_title);
		}

	// String.GETSUBTITLE
	/**
	 * This returns a subtitle of the chart suitable for putting on the chart.
	 * e.g. "Testcase: ABC"
	 * @return
	 */
	public String getSubtitle()
		{
		// Computed lazily once and cached; later test case renames are not reflected.
		if (_subtitle == null)
			{
			_subtitle = TextFactory.getText("Testcase:") + " " + _testcase.getName();
			}
		return(_subtitle);
		}

	// String.GETDOMAINLEGEND
	public String getDomainLegend()
		{
		return(_domain_legend);
		}

	// String.GETRANGELEGEND
	public String getRangeLegend()
		{
		return(_range_legend);
		}

	// void.SETDATASOURCE
	public void setDatasource(TabularDatasource datasource)
		{
		// Throws ClassCastException unless a PerformanceTrendDatasource is passed.
		_datasource = (PerformanceTrendDatasource)datasource;
		}
	
	// TabularDatasource.GETDATASOURCE
	/**
	 * Get the datasource for this chart.
	 * @return
	 */
	public TabularDatasource getDatasource()
		{
		return(_datasource);
		}
	
	// void.SAVEPROPERTIES
	public void saveProperties(PropertyMap propertyMap)
		{
		_datasource.saveProperties(propertyMap);
		}
	
	// void.INITIALIZEPROPERTIES
	public void initializeProperties(PropertyMap propertyMap)
		{
		// With a null map the title and legends stay null.
		if (propertyMap == null)
			{
			return;
			}
		initializeProperties();
		}

	// void.INITIALIZEPROPERTIES
	public void initializeProperties()
		{
		String key = "Performance_Trend";
		switch(_type)
			{
			case TYPE_DURATION:
				_title = TextFactory.getText(key) + ": " + TextFactory.getText("Page_Duration");
				_range_legend = TextFactory.getText("axis.range.label.duration");
				break;
			case TYPE_SIZE:
				_title = TextFactory.getText(key) + ": " + TextFactory.getText("Page_Size");
				_range_legend = TextFactory.getText("axis.range.label.size");
				break;
			default:
				// Only TYPE_DURATION and TYPE_SIZE are valid; other types fail on construction
				// when a map is given.
				throw(new IllegalArgumentException("type must be TYPE_DURATION or TYPE_SIZE"));
			}
		_domain_legend = TextFactory.getText("PerformanceTrendChart.axis.domain.label");
		}

	// String.GETSETTINGSGROUPNAME
	/**
	 * This returns the unique name of the group where the properties
	 * should be persisted for the entire ChartModel.
	 * @return
	 */
	public String getSettingsGroupName()
		{
		return(PerformanceTrendChart.getSettingsGroupName(_type));
		}
	
	private int _type;
	private HTTPTestCase _testcase;
	private PerformanceTrendDatasource _datasource;
	private String _title;
	private String _domain_legend;
	private String _range_legend;
	private String _subtitle;

	public static final int TYPE_DURATION = 1;
	public static final int TYPE_SIZE = 2;
	/**
	 * Indexed by type, so index 0 is a placeholder and types 1 and 2 map to their names.
	 */
	private static final String[] GROUP_TYPE_NAME = 
		{
		null,
		"duration",
		"size",
		};
	public static final String CHART_TYPE_DURATION = "perftrend.duration";
	public static final String CHART_TYPE_SIZE = "perftrend.size";
	
	// String.GETSETTINGSGROUPNAME
	public static String getSettingsGroupName(int type)
		{
		// For example, type 1 gives "editor.chart.performance.duration"; type 0 gives a name
		// ending in "null".
		return("editor.chart.performance" + "." + GROUP_TYPE_NAME[type]);
		}
	}
