/*
 * Visitor replies that steer a document-tree walk: stop, skip descendants, or continue.
 */
package com.dalvinia.trainer.playback.fields.asm2.soap;

public enum NodeVisitorResult
{
	COMPLETE,
	NEXT_SIBLING,
	NEXT_CHILD_OR_SIBLING
}
