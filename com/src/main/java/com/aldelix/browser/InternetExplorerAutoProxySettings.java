package com.aldelix.browser;

import java.io.ObjectStreamException;

/**
 * Obsolete {@link BrowserProxySettings} variant, kept so that serialized
 * instances can still be read; they are replaced by plain
 * {@link BrowserProxySettings} on deserialization.
 */
@Deprecated
public class InternetExplorerAutoProxySettings
extends BrowserProxySettings
{
	
	/**
	 * Replace this instance with a plain {@link BrowserProxySettings}.
	 * 
	 * @return the replacement {@link BrowserProxySettings}.
	 * @throws ObjectStreamException declared by the serialization contract.
	 */
	private Object readResolve()
	throws ObjectStreamException
	{
		// Every deserialized instance is swapped for a plain copy, so this class never reaches
		// code that reads settings.
		return new BrowserProxySettings(this);
	}
	
	/**
	 * Constructs a new instance copying the given settings.
	 * 
	 * @param settings The settings to base these settings off of.
	 */
	private InternetExplorerAutoProxySettings(BrowserProxySettings settings) {
		// Private, so new instances can come only from deserialization.
		super(settings);
	}
	
	private static final long serialVersionUID = 3908038875153491623L;
	
}
