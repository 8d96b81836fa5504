package com.dalvinia.net.encoding;

/**
 * A decoder that hands what it decodes on to a further decoder.
 */
public interface IChainedDecoder extends IVariableDecoder
{
	/**
	 * @return the decoder this one passes its output to, or null at the end of a chain
	 */
	public IVariableDecoder getSubDecoder();
}
