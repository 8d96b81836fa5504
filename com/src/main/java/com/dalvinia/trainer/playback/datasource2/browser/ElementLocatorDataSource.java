/*
 * Produces data by locating a DOM element with an ElementLocator and converting it to text with a
 * DOMElementToText strategy. The resulting text is written as bytes to the browser context's
 * assembler. getReferences gathers child sources from both parts, and replaceReferences rebuilds
 * the pair only when the replacement context reports replacements beneath this source. The LOCATOR
 * and FN_TO_TEXT selectors never change the fields; they return a new instance with one part
 * swapped. toString fills a translatable template with both parts.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocators;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.CompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceMetaData;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ElementLocatorDataSource
	implements Serializable, CompoundDataSource<RealBrowser>
{

	    private ElementLocator _locator;
	    private DOMElementToText _get_text;
	    
	    public ElementLocatorDataSource(ElementLocator locator, DOMElementToText text) {
	    	_locator = locator;
	    	_get_text = text;
	    }

	    @Override
	    public void write(RealBrowser context) throws OutOfDataError
	    {
	        try {
	            // A TestcaseFailure from locating the element or reading its text becomes
	            // OutOfDataError, the failure type the DataSource contract declares.
	            DOMElement element = ElementLocators.locate(_locator, context.getContext());
	            context.getAssembler().write(_get_text.getText(context.getContext(), element).getBytes());
	        } catch (TestcaseFailure e) {
	            throw new OutOfDataError(e);
	        }
	    }

	    @Override
	    public Collection<DataSource<RealBrowser>> getReferences() {
	        // Locator sources are added first, then those of the text strategy; duplicates are not
	        // removed.
	        List<DataSource<RealBrowser>> datasources = new ArrayList<DataSource<RealBrowser>>();
	        _locator.getDatasources(datasources);
	        _get_text.getDatasources(datasources);
	        return datasources;
	    }

	    @Override
	    public DataSource<RealBrowser> replaceReferences(DataSourceReplacementContext<RealBrowser> context)
	    {
	        DataSource<RealBrowser> ds = context.lookupReplacedValue(this);
	        // A direct replacement of this whole source wins and skips the rebuild of its parts.
	        if (ds != this) {
	            return ds;
	        }
	        // Without replacements below this source, ds is still this, and the same instance is
	        // returned unchanged.
	        if (context.hasDeepReplacementsFor(this)) {
	             ds = new ElementLocatorDataSource(_locator.replaceReferences(context),
	            		_get_text.replaceReferences(context));
	            // Registering the rebuilt instance makes later lookups of this source in the same
	            // context resolve to it.
	            context.suggestReplacement(this, ds);
	        }
	        return ds;
	    }

	    @Override
	    public DataSourceMetaData getMetaData() {
	        return new DataSourceMetaData();
	    }

	    private static final long serialVersionUID = -2030466538584893310L;


	    public static String getTemplateString() {
	    	return TextFactory.getText("ElementLocatorDatasourceEditor.description");
	    }

	    @Override
	    public String toString() {
	    	return TranslatableTemplate.format(getTemplateString(),
	                LOCATOR.get(this),
	                FN_TO_TEXT.get(this));
	    }
	    
	    /**
	     * Reads or swaps the locator; set keeps the bean's text strategy and returns a new
	     * instance.
	     */
	    public static Selector<ElementLocatorDataSource, ElementLocator> LOCATOR = 
	        new Selector<ElementLocatorDataSource, ElementLocator>() {
	            @Override
	            public ElementLocator get(ElementLocatorDataSource bean)
	            {
	                return bean._locator;
	            }
	            @Override
	            public ElementLocatorDataSource set(ElementLocatorDataSource bean,
	            		ElementLocator value)
	            {
	                return new ElementLocatorDataSource(value, bean._get_text);
	            }            
	        };

	    /**
	     * Reads or swaps the text strategy; set keeps the bean's locator and returns a new
	     * instance.
	     */
	    public static final Selector<ElementLocatorDataSource, DOMElementToText> FN_TO_TEXT =
	        new Selector<ElementLocatorDataSource, DOMElementToText>() {
	            @Override
	            public DOMElementToText get(ElementLocatorDataSource bean)
	            {
	                return bean._get_text;
	            }
	            @Override
	            public ElementLocatorDataSource set(ElementLocatorDataSource bean,
	                    DOMElementToText value)
	            {
	                return new ElementLocatorDataSource(bean._locator, value);
	            }
	        };

	    /**
	     * Starting value for editing: an id locator fed by a user-initiated fixed value, with the
	     * element's plain text as output.
	     */
	    public static final ElementLocatorDataSource NICE_DEFAULT_VALUE = 
	    	new ElementLocatorDataSource(
	    		new ElementIdLocator(
	    			new FixedValueSource<RealBrowser>(
	    				DataSourceInitializer.createUserInitiatedContext(),
	    				"")
	    		),
	    		GetDomElementText.TEXT
	    	);
}
