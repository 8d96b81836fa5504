/*
 * Collects CSS selector locators in three groups, in this order: tag plus class for each class
 * name, then tag plus attribute equality for each remaining non-empty attribute, then the paths
 * CssSelectorPathSuggestor proposes. Each selector string becomes a fixed value source of bytes.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.realbrowsers.model.locators.ElementCssSelectorLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.css.CssSelectorPathSuggestor;
import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class CssSelectorLocatorFactory implements LocatorFactory {

    public List<ElementLocator> createLocators(Element e) {
        List<ElementLocator> list = new ArrayList<ElementLocator>();

        String classAttribute = e.attributes.get("class");
        if(classAttribute != null) {
            StringTokenizer st = new StringTokenizer(classAttribute, " ");
            while(st.hasMoreTokens()) {
                // For an a element with class="nav item" this yields "a.nav" then "a.item".
                String selector = e.getTagName() + "." + st.nextToken();
                list.add(new ElementCssSelectorLocator(new FixedValueSource<>(selector.getBytes())));
            }
        }

        // A HashSet gathers the names, so attribute selectors come out in no fixed order.
        Set<String> attributeNames = new HashSet<String>();

        for (String attrib : e.attributes.keySet()) {
            if (ArrayUtils.indexOf(IGNORED_ATTRIBUTES, new AttributeName(attrib)) < 0)
                attributeNames.add(attrib);
        }

        for (String key : attributeNames) {
            String value = e.attributes.get(key);
            if (value.length() > 0) {
                // Values go between single quotes as they are, e.g. href="/x" on an a element
                // gives "a[href='/x']".
                String selector = e.getTagName() + "[" + key + "='" + value + "']";
                list.add(new ElementCssSelectorLocator(new FixedValueSource<>(selector.getBytes())));
            }
        }

        for(String path : CssSelectorPathSuggestor.suggestCssSelectorPaths(e)) {
            list.add(new ElementCssSelectorLocator(new FixedValueSource<>(path.getBytes())));
        }

        return list;
    }

    /**
     * Skipped by the attribute loop: class is covered by the first loop, and id and name by their
     * own factories in this package.
     */
    public static AttributeName[] IGNORED_ATTRIBUTES = { AttributeName.ID, AttributeName.CLASS, AttributeName.NAME };

}
