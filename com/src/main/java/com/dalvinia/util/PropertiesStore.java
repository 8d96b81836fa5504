/*
 * Gives typed get and set access to string-keyed properties; each getter takes the default to use
 * when the key has no usable value, and PropertiesFile is one implementation.
 */
package com.dalvinia.util;

public interface PropertiesStore
{
    public int getIntProperty(String property_key, int default_value);
    public void setIntProperty(String property_key, int value);

    public boolean getBooleanProperty(String property_key, boolean default_value);
    public void setBooleanProperty(String property_key, boolean value);

    public String getStringProperty(String property_key, String default_value);
    public void setStringProperty(String property_key, String value);

	public void removeProperty(String property_key);

}
