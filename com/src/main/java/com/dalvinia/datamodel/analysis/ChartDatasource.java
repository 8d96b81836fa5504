/*
 * Declares how a chart data source saves its settings to, and restores them from, a property map.
 */
package com.dalvinia.datamodel.analysis;

import com.dalvinia.util.PropertyMap;

public interface ChartDatasource
	{
	// void.SAVEPROPERTIES
	public void saveProperties(PropertyMap propertyMap);
	
	// void.RESTOREPROPERTIES
	public void restoreProperties(PropertyMap propertyMap);
	}
