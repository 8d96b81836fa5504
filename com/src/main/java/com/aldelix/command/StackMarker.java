package com.aldelix.command;

/**
 * The undo stack depth recorded by Command.mark(); Command.undo(Object) undoes back to it.
 */
class StackMarker
{
	/**
	 * Undo stack depth when mark() was called; 0 until it is set.
	 */
	int index = 0;
}
