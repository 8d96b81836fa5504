package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.NameValueAttributeFieldFacade;

/**
 * Callback for walking from a node up through its ancestors, visiting the nearer node first.
 */
public interface XmlAncestorVisitor
{
	/**
	 * Visit a node before visiting any of its parent nodes.
	 */
	void visit(NameValueAttributeFieldFacade node);
}
