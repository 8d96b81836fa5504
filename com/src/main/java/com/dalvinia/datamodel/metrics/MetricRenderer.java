package com.dalvinia.datamodel.metrics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.util.StringUtils;

import java.text.NumberFormat;

/**
 * Renders metric values as text for a context: empty for null, "???" for a wrong type, and
 * per-context formatting otherwise.
 */
public class MetricRenderer
{
	/**
	 * Returns the default renderer.
	 * @return {@link #DEFAULT}
	 */
	public static MetricRenderer getDefaultRenderer()
	{
		return DEFAULT;
	}
	
	/**
	 * Render a value which has been determined to be the correct type.
	 * This method will never be passed a value that is null.
	 * 
	 * <p>Subclasses should explicitly override {@link #getRequiredMetricType()}
	 * to specify what type of metric the renderer can process. If
	 * a compatible type is provided, this method will be invoked. If the
	 * type is not expected, "???" will be rendered instead, and a warning 
	 * will be logged. If the subclass does not provide a type, 
	 * {@link #renderDefault(Object, MetricRenderingContext)} will be used.</p>
	 * 
	 * @param value	The non-null value to render.
	 * @param context The rendering context
	 * @return the rendered String, or null to use 
	 * {@link #renderDefault(Object, MetricRenderingContext)}.
	 */
	protected String performTypesafeRender( 
		Object value,
		MetricRenderingContext context )
	{
		return value.toString();
	}
	
	/**
	 * Specify the runtime type of the metric accepted by this renderer.
	 * Every subclass that wants {@link #performTypesafeRender(Object, MetricRenderingContext)}
	 * to be called must override this method and return the required type. If this
	 * method returns null {@link #performTypesafeRender(Object, MetricRenderingContext)} will not
	 * be called.
	 * @return
	 */
	protected Class<?> getRequiredMetricType()
	{
		return null;
	}
	

	/**
	 * This method is called to render a metric in text form.
	 * @param value - the value to render, may be null
	 * @param context	The rendering context
	 * @return
	 */
	public String render(
		Object value,
		MetricRenderingContext context )
	{
		// Null is handled before any type check, so performTypesafeRender never receives null.
		if ( value == null )
		{
			return renderNull( context );
		}
		Class<?> required_type = getRequiredMetricType(); 
		if ( required_type != null )
		{
			// if the requeried metric type isn't there, don't process it
			if ( ! required_type.isAssignableFrom( value.getClass() ) )
			{
				Debug.log.out( "MetricRenderer.renderError()", new IllegalArgumentException(
					"Unexpected metric type rendered: " + value.getClass().getSimpleName()
						+ " in a " + context.getClass().getSimpleName() 
						+ ". Was expecting a " + required_type.getSimpleName() + "\nvalue=" + value ) );
				return "???";
			}
			// exceptions in the renderer are logged and the default rendering is used
			try
			{
				String rendered_value = performTypesafeRender( value, context );
				// A null result or an exception from the subclass falls through to renderDefault.
				if ( rendered_value != null )
				{
					return rendered_value;
				}
			}catch ( Exception e )
			{
				Debug.log.out( "MetricRenderer.render() - unable to render a " + value.getClass().getSimpleName()
					+ " with a " + getClass().getSimpleName()
					+ " in a " + context.getClass().getSimpleName()
					+ "\nvalue=" + value, e );
			}
		}
		return renderDefault( value, context );
	}
	
	/**
	 * Produce a default representation for the metric value.
	 *  
	 * @param value	The non-null value to render
	 * @param context	The rendering context
	 * @return The formatted value
	 */
	protected String renderDefault(
		Object value,
		MetricRenderingContext context )
	{
		// we are here because:
		//	the subclass didn't anticipate the type it must render (required type is null)
		//	the subclass completed, but didn't return rendered text
		//	the subclass failed with an exception
		if ( value instanceof Number )
		{
			// use locale dependent formatting
			return renderDefaultNumber( (Number)value, context );
		}

		// escape text for the target context
		return renderDefaultString( value.toString(), context );
	}
	
	/**
	 * Renders a string for the given context: quoted for CSV, HTML-escaped for reports.
	 * @param s
	 * @param context
	 * @return
	 */
	protected String renderDefaultString(
		String s,
		MetricRenderingContext context )
	{
		// CSV doubles embedded quotes and wraps the field in quotes; a null string becomes the
		// text "null" in quotes.
		if ( context instanceof CsvContext )
		{
			// double embedded quotes so the field stays intact
			return "\"" + String.valueOf( s ).replace( "\"", "\"\"" ) + "\"";
		}
		if ( context instanceof ReportContext )
		{
			// replace with &nbsp; in tables for empty cells
			if ( s == null || s.length() == 0 )
			{
				// Inside a report table an empty value becomes a non-breaking space so the cell
				// still renders; outside a table it stays empty.
				if ( ( (ReportContext)context ).isInTable() )
				{
					return "&nbsp;";
				}else
				{
					return "";
				}
			}
			return StringUtils.escapeForHTML( s );
		}
		return s;
	}

	/**
	 * Provide a default representation for a Number metric.
	 * @param number	The number to render
	 * @param context	The context. For CsvContext values, the default number representation will be used.
	 * @return
	 */
	protected String renderDefaultNumber(
		Number number,
		MetricRenderingContext context )
	{
		if ( context instanceof CsvContext )
		{
			// for CSV values, keep the numbers unadulterated
			return number.toString();
		}
		// Only integral types get locale grouping, e.g. 1234567 may become "1,234,567"; floating
		// values use toString.
		if ( number instanceof Long
			|| number instanceof Integer
			|| number instanceof Short
			|| number instanceof Byte )
		{
			// only integral numbers use the integer formatter
			synchronized ( DEFAULT_INTEGER_FORMATTER )
			{
				return DEFAULT_INTEGER_FORMATTER.format( number.longValue() );
			}
		}
		return number.toString();
	}
	
	/**
	 * Renders a null in its target context.
	 * @param context	The context
	 * @return
	 */
	public static String renderNull(
		MetricRenderingContext context )
	{
		if ( context instanceof ReportContext )
		{
			return "&nbsp;";
		}
		return "";
	}

	/**
	 * Provides an error rendering as ??? and log a message
	 * @param value The value to render
	 * @param context The rendering context
	 * @return "???"
	 */
	public static String renderError(
		Object value,
		MetricRenderingContext context )
	{
		IllegalArgumentException err = new IllegalArgumentException(
			"Unable to render a " + value.getClass().getSimpleName() + " in a " + context.getClass().getSimpleName()
			+ "\nvalue=" + value );
		Debug.log.out( "MetricRenderer.renderError()", err );
		return "???";
	}
	
	/**
	 * The minimum preferred width fo the cell.
	 * The default is 10, e.g. "9999:59:59" or any 10-character string really.
	 * 
	 * @return
	 */
	public int getMinimumWidth()
	{
		return 10;
	}
	
	
	
	public static final MetricRenderer DEFAULT = new MetricRenderer();
	/**
	 * NumberFormat is not thread-safe, and this single shared instance is used by all renderers.
	 */
	private static final NumberFormat DEFAULT_INTEGER_FORMATTER = NumberFormat.getIntegerInstance();
}
