/*
 * Callback for walks over XML element nodes; its result steers the depth-first walk.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;

public interface XmlDescendantVisitor
{
	NodeVisitorResult visit(NameValueAttributeFieldFacade node);
}
