/*
 * Converts a DOM element to text by reading one of its attributes. The attribute name is itself
 * supplied by a data source and evaluated on each call. That name source is the only reference
 * reported to collectors and the only part rebuilt on replacement. The ATTRIBUTE_NAME selector
 * likewise builds a new instance rather than changing this one.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;
import java.util.Collection;

public class GetDomAttributeText 
	implements DOMElementToText, Serializable
{
	private DataSource<RealBrowser> _attribute_name;
	
	public GetDomAttributeText(DataSource<RealBrowser> attr_name) {
		_attribute_name = attr_name;
	}
	

	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> collection) {
		collection.add(_attribute_name);
	}
	
	@Override
	public GetDomAttributeText replaceReferences(
			DataSourceReplacementContext<RealBrowser> context) {
		// Always builds a new instance, even when the name source comes back unchanged, so an
		// identity comparison with the original reports a change.
		return new GetDomAttributeText(_attribute_name.replaceReferences(context));
	}

	@Override
	public String getText(SteppedTestcaseExecutionContext context,
			DOMElement element) throws TestcaseFailure 
	{
		// Selenium's getAttribute returns null when the element lacks the attribute, and that null
		// is returned as is.
		return element.getWebElement().getAttribute(context.getValueAsString(_attribute_name));
	}
	
	@Override
	public String toString() {
    	// The template is filled with the name source itself, rendered through its own toString.
    	return TranslatableTemplate.format(getTemplateString(),
                _attribute_name);
	}
	
	public static String getTemplateString() {
		return TextFactory.getText("GetDomAttributeText.description");
	}

	private static final long serialVersionUID = -2298556738427808596L;

    public static Selector<GetDomAttributeText, DataSource<RealBrowser>> ATTRIBUTE_NAME =
    	new Selector<GetDomAttributeText, DataSource<RealBrowser>>() {
            @Override
            public DataSource<RealBrowser> get(GetDomAttributeText bean) {
                return bean._attribute_name;
            }
            @Override
            public GetDomAttributeText set(GetDomAttributeText bean, DataSource<RealBrowser> value) {
                // The name source is the only state, so the bean is not needed to build the new
                // value.
                return new GetDomAttributeText(value);
            }
    	};

}
