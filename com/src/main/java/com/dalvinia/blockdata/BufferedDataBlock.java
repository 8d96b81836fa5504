package com.dalvinia.blockdata;

import java.nio.ByteBuffer;

/**
 * A data block which exposes an underlying ByteBuffer
 */
public interface BufferedDataBlock
	extends DataBlock
{
	/**
	 * Get a bytebuffer for the content.
	 */
	ByteBuffer getBuffer();
}
