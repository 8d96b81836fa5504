/*
 * Kinds that a parsed field or facade can be tagged with, each displayed through localized text.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

public enum FieldType
{
	UrlPathSegment, MessageBody, Name, Value,
	Attributes, NameValuePair, QueryParameter, FormField, UserDefined, FileUpload,
	Header, HostPort,
	JSON, XML;

	@Override
	public String toString()
	{
		// Tries the bare constant name first, then FieldType.name. plus the name, and falls back
		// to the name itself.
		if (TextFactory.isTextExists(name()))
			return TextFactory.getText(name());
		else if (TextFactory.isTextExists("FieldType.name." + name()))
			return TextFactory.getText("FieldType.name." + name());
		else
			return name();
	}
}
