package com.dalvinia.datamodel.analysis;

import com.dalvinia.util.PropertyMap;

/**
 * This is the interface that describes the basics components of
 * a chart that can be displayed and stored.
 */
public interface ChartModel
	{
	/**
	 * This returns a short name that identifies the chart.
	 * @return
	 */
	public String getShortName();
	
	/**
	 * This returns a long description that describes the chart.
	 * @return
	 */
	public String getLongName();
	
	/**
	 * This returns a title of the chart suitable for putting on the chart.
	 * @return
	 */
	public String getTitle();
	
	/**
	 * This returns a subtitle of the chart suitable for putting on the chart.
	 * e.g. "Testcase: ABC"
	 * @return
	 */
	public String getSubtitle();
	
	// String.GETDOMAINLEGEND.
	public String getDomainLegend();
	
	// String.GETRANGELEGEND.
	public String getRangeLegend();
	
	// void.SETDATASOURCE
	public void setDatasource(TabularDatasource datasource);
	
	/**
	 * Get the datasource for this chart.
	 * @return
	 */
	public TabularDatasource getDatasource();
	
	// void.SAVEPROPERTIES
	public void saveProperties(PropertyMap propertyMap);
	
	// void.INITIALIZEPROPERTIES
	public void initializeProperties(PropertyMap propertyMap);
	
	/**
	 * This returns the unique name of the group where the properties
	 * should be persisted for the entire ChartModel.
	 * @return
	 */
	public String getSettingsGroupName();
	}
