/*
 * Callback for walks over name/value XML nodes, attributes included; its result steers traversal.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

public interface XmlDescendantAndAttributeVisitor
{
	NodeVisitorResult visit(NameValueFieldFacade node);
}
