/*
 * Static registry pairing locator classes with localized labels, filled once when the class loads.
 * Callers can list the descriptors, find one by exact class, test whether an object belongs to
 * one, and create a new single-datasource locator reflectively from a datasource.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class ElementLocatorDescriptor
{
    public ElementLocatorDescriptor (Class<? extends ElementLocator> clz, String description)
    {
        _class = clz;
        // The argument is a message key; the localized text is looked up once, here.
        _description = TextFactory.getText(description);
    }

    public boolean recognize (Object o)
    {
        // Uses isInstance, so subclasses match too: a ButtonByTextLocator is recognized by the
        // ByTextLocator descriptor.
        return (_class.isInstance(o));
    }
    
    public String getDescription()
    {
        return _description;
    }
    
    public ElementLocatorWithSingleDatasource create (DataSource src)
    {
        try {
            // Requires a public constructor taking a DataSource; a missing one, or a class that is
            // not ElementLocatorWithSingleDatasource, ends in the catch below.
            Constructor ctor = _class.getConstructor(DataSource.class);
            ElementLocatorWithSingleDatasource loc
                = (ElementLocatorWithSingleDatasource)ctor.newInstance(src);
            loc.setDatasource(src);
            return loc;
        }
        catch (Exception ex)
        {
            Debug.log.out("Failed to create datasource.", ex);
            // Logs and then rethrows wrapped in a RuntimeException, so callers never get null.
            throw new RuntimeException(ex);
        }
    }
    
    public static List<ElementLocatorDescriptor> getDescriptors()
    {
        // Returns the static list itself, not a copy.
        return DESCRIPTORS;
    }

    /**
     * Obtains descriptor for class.
     */
    public static ElementLocatorDescriptor getDescriptor (Class<? extends ElementLocator> clz)
    {
        for (int i = 0; i < DESCRIPTORS.size(); i++)
        {
            ElementLocatorDescriptor l = DESCRIPTORS.get(i);
            // Exact class equality, unlike recognize, so a subclass finds no descriptor here and
            // null is returned.
            if (l._class.equals(clz))
                return l;
        }
        return null;
    }
    
    private static List<ElementLocatorDescriptor> DESCRIPTORS = new ArrayList<ElementLocatorDescriptor>();
    
    private Class _class;
    private String _description;

    static
    {
        DESCRIPTORS.add(new ElementLocatorDescriptor(ElementIdLocator.class, "locator.id"));
        DESCRIPTORS.add(new ElementLocatorDescriptor(FieldNameLocator.class, "locator.field"));
        DESCRIPTORS.add(new ElementLocatorDescriptor(LinkByTextLocator.class, "locator.link"));
        DESCRIPTORS.add(new ElementLocatorDescriptor(ElementXPathLocator.class, "locator.xpath"));
        DESCRIPTORS.add(new ElementLocatorDescriptor(ByTextLocator.class, "locator.text"));
        DESCRIPTORS.add(new ElementLocatorDescriptor(ElementCssSelectorLocator.class, "locator.css_sel"));
        DESCRIPTORS.add(new ElementLocatorDescriptor(ElementCssClassLocator.class, "locator.css"));
    }
}
