/*
 * Turns each class name in the element's class attribute into its own CSS class locator, in
 * attribute order; with no class attribute the list is empty.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementCssClassLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CssClassLocatorFactory implements LocatorFactory {

    @Override
    public List<ElementLocator> createLocators(Element e) {
        List<ElementLocator> list = new ArrayList<ElementLocator>();
        String classAttribute = e.attributes.get("class");
        if(classAttribute != null) {
            // Splits on spaces only and skips empty tokens, so "btn  primary" gives "btn" and
            // "primary", while an empty or all-space attribute gives nothing.
            StringTokenizer st = new StringTokenizer(classAttribute, " ");
            while(st.hasMoreTokens()) {
                list.add(new ElementCssClassLocator(new FixedValueSource<>(st.nextToken().getBytes())));
            }
        }
        return list;
    }

}
