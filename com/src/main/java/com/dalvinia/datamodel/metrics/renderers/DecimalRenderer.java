/*
 * Formats numbers with java.text.DecimalFormat to a fixed count of decimal places in every
 * context. The pattern is built once, in the constructor, from the place count and a leading-zero
 * choice. When no choice is given, that choice comes from the system-wide setting.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

import java.text.DecimalFormat;

public class DecimalRenderer extends MetricRenderer {
    public DecimalRenderer() {
        this(0);
    }
    
    public DecimalRenderer(int places_in) {
        this(places_in, SystemProperties.getInstance().isShowLeadingZeroesEnabled());
    }
    
    public DecimalRenderer(int places_in, boolean leading_zero_in) {
        _number_places = places_in;
        StringBuffer pattern = null;
        // E.g. 2 places with a leading zero builds "0.00", so 0.5 prints "0.50"; without it the
        // pattern is "#.00" and 0.5 prints ".50".
        if (leading_zero_in) {
            pattern = new StringBuffer("0.");
        }
        else {
            pattern = new StringBuffer("#.");
        }
        for(int loop = 0; loop < places_in; loop++) {
            pattern.append('0');
        }
    	_formatter = new DecimalFormat(pattern.toString());
    }
    
    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        // No context check, so CSV, plain and report contexts all get the same text.
        return _formatter.format(value_in);
    }
    
    public int getNumberPlaces() {
        return _number_places;
    }
    
    private int _number_places;
	private DecimalFormat _formatter;

	@Override
    protected Class getRequiredMetricType() {
        return Number.class;
    }
	
	/**
	 * Shared instances read the leading-zero setting once, when this class is initialized.
	 */
	public static final DecimalRenderer INSTANCE_1PLACE = new DecimalRenderer(1);
	public static final DecimalRenderer INSTANCE_2PLACES = new DecimalRenderer(2);
	public static final DecimalRenderer INSTANCE_4PLACES = new DecimalRenderer(4);
}
